package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BackDrawable;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;

import java.util.ArrayList;

/**
 * The chat screen: the chat's title, its history (newest at the bottom) and a field that sends
 * a text message. Arguments: "user_id" for a chat with a user, or "chat_id" for a group or channel.
 */
public class ChatActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {

    private long dialogId;
    private TLRPC.User currentUser;
    private TLRPC.Chat currentChat;
    /** The loaded messages, newest first. */
    private final ArrayList<MessageObject> messages = new ArrayList<>();

    private RecyclerListView chatListView;
    private ChatAdapter chatAdapter;
    private EditTextBoldCursor messageEditText;
    private ChatDictationHost dictation;

    public ChatActivity(Bundle args) {
        super(args);
    }

    /** The chat of a dialog: a user's for a positive id, a group's or channel's for a negative one. */
    public static ChatActivity of(long dialogId) {
        Bundle args = new Bundle();
        if (DialogObject.isUserDialog(dialogId)) {
            args.putLong("user_id", dialogId);
        } else {
            args.putLong("chat_id", -dialogId);
        }
        return new ChatActivity(args);
    }

    @Override
    public boolean onFragmentCreate() {
        long userId = arguments.getLong("user_id", 0);
        long chatId = arguments.getLong("chat_id", 0);
        MessagesController controller = MessagesController.getInstance(currentAccount);
        if (userId != 0) {
            dialogId = userId;
            currentUser = controller.getUser(userId);
        } else if (chatId != 0) {
            dialogId = -chatId;
            currentChat = controller.getChat(chatId);
        } else {
            return false;
        }
        NotificationCenter center = getNotificationCenter();
        center.addObserver(this, NotificationCenter.messagesDidLoad);
        center.addObserver(this, NotificationCenter.didReceiveNewMessages);
        center.addObserver(this, NotificationCenter.messageSendError);
        controller.loadMessages(dialogId, 50, 0, classGuid);
        return true;
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        NotificationCenter center = getNotificationCenter();
        center.removeObserver(this, NotificationCenter.messagesDidLoad);
        center.removeObserver(this, NotificationCenter.didReceiveNewMessages);
        center.removeObserver(this, NotificationCenter.messageSendError);
        if (dictation != null) {
            dictation.getController().onDestroy();
        }
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonDrawable(new BackDrawable(false));
        actionBar.setTitle(DialogObject.getName(currentAccount, dialogId));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setBackgroundColor(getThemedColor(Theme.key_windowBackgroundGray));
        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        frameLayout.addView(contentLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        chatListView = new RecyclerListView(context, getResourceProvider());
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, true);
        chatListView.setLayoutManager(layoutManager);
        chatListView.setAdapter(chatAdapter = new ChatAdapter());
        contentLayout.addView(chatListView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1f));

        LinearLayout inputLayout = new LinearLayout(context);
        inputLayout.setOrientation(LinearLayout.HORIZONTAL);
        inputLayout.setGravity(Gravity.CENTER_VERTICAL);
        inputLayout.setBackgroundColor(getThemedColor(Theme.key_windowBackgroundWhite));
        contentLayout.addView(inputLayout, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        messageEditText = new EditTextBoldCursor(context);
        messageEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        messageEditText.setHint(LocaleController.getString(R.string.Message));
        messageEditText.setTextColor(getThemedColor(Theme.key_chat_messagePanelText));
        messageEditText.setHintTextColor(getThemedColor(Theme.key_chat_messagePanelHint));
        messageEditText.setCursorColor(getThemedColor(Theme.key_chat_messagePanelText));
        messageEditText.setBackground(null);
        messageEditText.setMaxLines(6);
        messageEditText.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(12), AndroidUtilities.dp(8), AndroidUtilities.dp(12));
        ImageView attachButton = new ImageView(context);
        attachButton.setImageResource(R.drawable.input_attach);
        attachButton.setColorFilter(getThemedColor(Theme.key_chat_messagePanelHint));
        attachButton.setScaleType(ImageView.ScaleType.CENTER);
        attachButton.setContentDescription(LocaleController.getString(R.string.AttachMedia));
        attachButton.setOnClickListener(v -> openAttachMenu());
        inputLayout.addView(attachButton, LayoutHelper.createLinear(48, 48));
        inputLayout.addView(messageEditText, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));

        ImageView sendButton = new ImageView(context);
        sendButton.setImageResource(R.drawable.send_plane_24);
        sendButton.setColorFilter(getThemedColor(Theme.key_chat_messagePanelSend));
        sendButton.setScaleType(ImageView.ScaleType.CENTER);
        sendButton.setContentDescription(LocaleController.getString(R.string.Send));
        sendButton.setBackground(Theme.createSelectorDrawable(getThemedColor(Theme.key_listSelector), Theme.RIPPLE_MASK_CIRCLE_20DP));
        sendButton.setOnClickListener(v -> sendMessage());
        inputLayout.addView(sendButton, LayoutHelper.createLinear(48, 48));
        ImageView micButton = new ImageView(context);
        micButton.setImageResource(R.drawable.input_mic_pressed);
        micButton.setColorFilter(getThemedColor(Theme.key_chat_messagePanelSend));
        micButton.setScaleType(ImageView.ScaleType.CENTER);
        micButton.setContentDescription(LocaleController.getString(R.string.SpeechToTextPlateTitle));
        inputLayout.addView(micButton, inputLayout.indexOfChild(sendButton), LayoutHelper.createLinear(48, 48));
        dictation = new ChatDictationHost(this, dialogId, frameLayout, messageEditText, chatListView, micButton, sendButton, this::sendMessage);
        micButton.setOnClickListener(v -> dictation.toggle());

        messageEditText.requestFocus();
        fragmentView = frameLayout;
        return fragmentView;
    }

    /** The attach sheet: photos picked in it are sent to this chat. */
    private void openAttachMenu() {
        org.telegram.ui.Components.ChatAttachAlert alert = new org.telegram.ui.Components.ChatAttachAlert(getParentActivity(), this, getResourceProvider());
        alert.setDelegate(photos -> org.telegram.messenger.SendMessagesHelper.getInstance(currentAccount).sendMedia(photos, dialogId));
        alert.setOnPollClick(() -> presentFragment(new PollCreateActivity()));
        alert.setOnDocumentPick(path -> org.telegram.messenger.SendMessagesHelper.getInstance(currentAccount).sendDocument(path, dialogId));
        showDialog(alert);
    }

    private void sendMessage() {
        if (MessagesController.getInstance(currentAccount).sendMessage(messageEditText.getText().toString(), dialogId)) {
            messageEditText.setText("");
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.messagesDidLoad) {
            if ((Integer) args[2] != classGuid) {
                return;
            }
            messages.clear();
            messages.addAll((ArrayList<MessageObject>) args[1]);
            if (chatAdapter != null) {
                chatAdapter.notifyDataSetChanged();
            }
        } else if (id == NotificationCenter.didReceiveNewMessages) {
            if ((Long) args[0] != dialogId) {
                return;
            }
            ArrayList<MessageObject> arr = (ArrayList<MessageObject>) args[1];
            for (MessageObject messageObject : arr) {
                messages.add(0, messageObject);
            }
            if (chatAdapter != null) {
                chatAdapter.notifyItemRangeInserted(0, arr.size());
                chatListView.scrollToPosition(0);
            }
        } else if (id == NotificationCenter.messageSendError) {
            if ((Long) args[0] != dialogId || fragmentView == null) {
                return;
            }
            BulletinFactory.of(this).showForError((TLRPC.TL_error) args[1]);
        }
    }

    public long getDialogId() {
        return dialogId;
    }

    /** Only the plain history is shown: no scheduled messages or threads. */
    public int getChatMode() {
        return 0;
    }

    public TLRPC.User getCurrentUser() {
        return currentUser;
    }

    public TLRPC.Chat getCurrentChat() {
        return currentChat;
    }

    private class ChatAdapter extends RecyclerListView.SelectionAdapter {

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return false;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ChatMessageCell cell = new ChatMessageCell(parent.getContext(), getResourceProvider());
            cell.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new RecyclerListView.Holder(cell);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((ChatMessageCell) holder.itemView).setMessageObject(messages.get(position));
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    }
}
