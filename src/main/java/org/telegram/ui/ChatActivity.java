/*
 * Runs one chat's screen. onFragmentCreate resolves the dialog from the arguments, registers
 * notifications and starts the history and full-info loads. createView builds the header, the
 * wallpapered history list (reversed, so position 0 is the newest message at the bottom), the
 * group-call bar, the reply-quote strip and the input row. The input row wires dictation, AI
 * compose, voice and round recorders and the send/record button swap. didReceivedNotification
 * feeds loaded and new messages into the shared messages list, which the adapter reads directly,
 * and rebuilds the album map. Text selection in message cells drives the Quote button, which
 * attaches a rich quote to the next sent reply.
 */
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
import org.telegram.messenger.FeedReports;
import org.telegram.messenger.FeedTelemetry;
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
import org.telegram.ui.Cells.ChatActionCell;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.messenger.ChatObject;
import org.telegram.utils.wallpaper.WallpaperMaskLoader;
import org.telegram.utils.wallpaper.WallpaperImageStore;
import org.telegram.utils.wallpaper.drawable.WallpaperDrawable;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.ChannelMembershipMenu;
import org.telegram.ui.Components.ChatAvatarContainer;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.chat.ChatActivityMessageMetricsView;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory;
import org.telegram.ui.Components.blur3.drawable.color.impl.BlurredBackgroundProviderImpl;
import org.telegram.ui.Components.chat.ChatInputViewsContainer;
import org.telegram.utils.glass.source.GlassSourceColor;

import java.util.ArrayList;

/**
 * The chat screen: the chat's title, its history (newest at the bottom) and a field that sends
 * a text message. Arguments: "user_id" for a chat with a user, or "chat_id" for a group or channel.
 */
public class ChatActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {

    /**
     * Positive for a user chat and negative for a group or channel; onFragmentCreate sets it from
     * the arguments, and of() turns it back into arguments.
     */
    private long dialogId;
    private TLRPC.User currentUser;
    private TLRPC.Chat currentChat;
    /** The loaded messages, newest first. */
    private final ArrayList<MessageObject> messages = new ArrayList<>();

    /**
     * Created in createView, and null until then; callbacks that can arrive earlier check for null
     * first.
     */
    private RecyclerListView chatListView;
    private ChatAdapter chatAdapter;
    private EditTextBoldCursor messageEditText;
    private ChatDictationHost dictation;
    private ChatAiCompose aiCompose;
    private ChatVoiceRecorder voiceRecorder;
    private ChatAvatarContainer avatarContainer;
    private ChannelMembershipMenu membershipMenu;
    private ChatActivityMessageMetricsView metricsView;
    /** Set when the chat was opened from a feed post: the recommendation the chat's reads are credited to. */
    public FeedTelemetry.Visit feedVisit;
    /** Opened as a channel post's comments; this screen shows only plain histories. */
    public boolean isComments;
    /** The loaded albums by grouped_id. */
    private final androidx.collection.LongSparseArray<MessageObject.GroupedMessages> groupedMessagesMap = new androidx.collection.LongSparseArray<>();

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
        // A missing key reads as 0, which is how the branches below tell the two kinds of chat
        // apart.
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
            // Neither id was given, so the fragment refuses to open.
            return false;
        }
        NotificationCenter center = getNotificationCenter();
        // Registered before the load below, so the messagesDidLoad reply for this classGuid is not
        // missed.
        center.addObserver(this, NotificationCenter.messagesDidLoad);
        center.addObserver(this, NotificationCenter.didReceiveNewMessages);
        center.addObserver(this, NotificationCenter.messageSendError);
        center.addObserver(this, NotificationCenter.userInfoDidLoad);
        // Asks for 50 messages; didReceivedNotification picks the result up by matching this
        // classGuid.
        controller.loadMessages(dialogId, 50, 0, classGuid);
        if (currentUser != null) {
            // the user's full info carries the chat's wallpaper; a bot's its profile widget and whether it is stopped
            controller.loadFullUser(currentUser, classGuid, false);
        }
        if (currentChat != null) {
            // the chat's full info names its voice chat
            center.addObserver(this, NotificationCenter.chatInfoDidLoad);
            // Group-call updates matter only for groups and channels; the bar they refresh lives
            // only there.
            center.addObserver(this, NotificationCenter.groupCallUpdated);
            controller.loadFullChat(currentChat.id, classGuid);
        }
        // Paired with closeChat in onFragmentDestroy.
        FeedReports.openChat(currentAccount, this);
        return true;
    }

    @Override
    public void onFragmentDestroy() {
        // The base teardown runs first, and this screen's own parts are released after it.
        super.onFragmentDestroy();
        FeedReports.closeChat(currentAccount, this);
        if (metricsView != null) {
            // Null when createView never ran; otherwise it is finished here, before the observers
            // go.
            metricsView.finish();
        }
        NotificationCenter center = getNotificationCenter();
        center.removeObserver(this, NotificationCenter.messagesDidLoad);
        center.removeObserver(this, NotificationCenter.didReceiveNewMessages);
        center.removeObserver(this, NotificationCenter.messageSendError);
        center.removeObserver(this, NotificationCenter.userInfoDidLoad);
        // These two are removed unconditionally, although only chats registered them.
        center.removeObserver(this, NotificationCenter.chatInfoDidLoad);
        center.removeObserver(this, NotificationCenter.groupCallUpdated);
        if (dictation != null) {
            dictation.getController().onDestroy();
        }
        if (aiCompose != null) {
            aiCompose.onDestroy();
        }
        if (voiceRecorder != null) {
            voiceRecorder.onDestroy();
        }
        // Each helper is null-checked, since a fragment destroyed before createView never built
        // any of them.
        if (roundRecorder != null) {
            roundRecorder.close();
        }
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonDrawable(new BackDrawable(false));
        // A title is still set, although the avatar container below replaces the visible title
        // view.
        actionBar.setTitle(DialogObject.getName(currentAccount, dialogId));
        // the header shows the avatar, title and subtitle, and opens the profile
        actionBar.getTitleTextView().setVisibility(View.GONE);
        avatarContainer = new ChatAvatarContainer(context, this, getResourceProvider());
        // The container fills the bar from 56dp in, after the back button.
        actionBar.addView(avatarContainer, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, 56, 0, 0, 0));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    // -1 is the back button's id in this bar, so it closes the chat.
                    finishFragment();
                }
            }
        });

        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setBackgroundColor(getThemedColor(Theme.key_windowBackgroundGray));
        // The grey colour is in place at once; setWallpaper replaces it with a cached image or
        // with the pattern once the mask arrives.
        setWallpaper(frameLayout);
        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        frameLayout.addView(contentLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        chatListView = new RecyclerListView(context, getResourceProvider());
        // reverseLayout=true puts adapter position 0 at the bottom; with messages kept
        // newest-first, the newest message sits just above the input.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, true);
        chatListView.setLayoutManager(layoutManager);
        chatListView.setAdapter(chatAdapter = new ChatAdapter());
        // Added before the list, so the vertical layout places the call bar above the history.
        contentLayout.addView(groupCallBar = createGroupCallBar(context), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 40));
        chatListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Each scroll re-checks whether a playing round video's cell is still on screen.
                checkRoundVisible();
            }
        });
        // Height 0 with weight 1 makes the history take all the height the other rows leave.
        contentLayout.addView(chatListView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1f));
        // reports the rows read and the time spent with the chat's messages
        metricsView = new ChatActivityMessageMetricsView(context);
        // Given the root and the list, so it can follow which rows are on screen.
        metricsView.init(this, dialogId, frameLayout, chatListView);
        frameLayout.addView(metricsView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        // the quote a reply will carry, over the input
        replyQuoteView = new android.widget.TextView(context);
        replyQuoteView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        replyQuoteView.setTextColor(getThemedColor(Theme.key_chat_messagePanelText));
        replyQuoteView.setBackgroundColor(getThemedColor(Theme.key_windowBackgroundWhite));
        replyQuoteView.setMaxLines(3);
        replyQuoteView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        replyQuoteView.setPadding(AndroidUtilities.dp(14), AndroidUtilities.dp(8), AndroidUtilities.dp(14), AndroidUtilities.dp(8));
        replyQuoteView.setVisibility(View.GONE);
        // Tapping the quote strip drops the pending quote.
        replyQuoteView.setOnClickListener(v -> setReplyQuote(null, null));
        contentLayout.addView(replyQuoteView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        quoteButton = new android.widget.TextView(context);
        quoteButton.setText(LocaleController.getString(R.string.Quote));
        quoteButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        quoteButton.setTextColor(getThemedColor(Theme.key_featuredStickers_buttonText));
        quoteButton.setGravity(Gravity.CENTER);
        quoteButton.setPadding(AndroidUtilities.dp(18), 0, AndroidUtilities.dp(18), 0);
        quoteButton.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(18), getThemedColor(Theme.key_featuredStickers_addButton)));
        quoteButton.setVisibility(View.GONE);
        quoteButton.setOnClickListener(v -> quoteSelection());
        // The Quote button floats 8dp under the top of the screen and shows only while a selection
        // exists.
        frameLayout.addView(quoteButton, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 36, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 8, 0, 0));

        LinearLayout inputLayout = new LinearLayout(context);
        inputLayout.setOrientation(LinearLayout.HORIZONTAL);
        inputLayout.setGravity(Gravity.CENTER_VERTICAL);
        // The glow around the input bubble reaches past the row, over the history; the history keeps to its own bounds.
        contentLayout.setClipChildren(false);
        // Since contentLayout no longer clips, the list clips itself to its own size; each layout
        // pass resets the rect, e.g. a 1080x1600 list gets Rect(0, 0, 1080, 1600).
        chatListView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> v.setClipBounds(new android.graphics.Rect(0, 0, r - l, b - t)));
        inputLayout.setClipChildren(false);
        contentLayout.addView(inputLayout, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        // The input bubble: the field on glass over the chat's background; its left slot is where
        // dictation shows its cancel bin; the field leaves it free only while dictation listens.
        GlassSourceColor glassSource = new GlassSourceColor();
        glassSource.setColor(getThemedColor(Theme.key_windowBackgroundGray));
        BlurredBackgroundDrawableViewFactory glassFactory = new BlurredBackgroundDrawableViewFactory(glassSource);
        ChatInputViewsContainer inputContainer = new ChatInputViewsContainer(context);
        inputContainer.blurredBackgroundDrawable = glassFactory.create(inputContainer, BlurredBackgroundProviderImpl.simpleActionBar(getResourceProvider()))
                .setRadius(AndroidUtilities.dp(22)).setPadding(AndroidUtilities.dp(6));
        View cancelSlot = new View(context);
        // A 40dp slot 6dp from the left edge; dictation draws its cancel bin here.
        inputContainer.addView(cancelSlot, LayoutHelper.createFrame(40, 44, Gravity.LEFT | Gravity.BOTTOM, 6, 6, 0, 6));
        // Width 0 with weight 1 lets the bubble take the row's width left over by the fixed
        // 40/48dp buttons.
        inputLayout.addView(inputContainer, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));
        ImageView aiButton = new ImageView(context);
        aiButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        aiButton.setPadding(AndroidUtilities.dp(9), AndroidUtilities.dp(13), AndroidUtilities.dp(9), AndroidUtilities.dp(13));
        inputLayout.addView(aiButton, LayoutHelper.createLinear(40, 48));

        messageEditText = new EditTextBoldCursor(context);
        messageEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        messageEditText.setHint(LocaleController.getString(R.string.Message));
        messageEditText.setTextColor(getThemedColor(Theme.key_chat_messagePanelText));
        messageEditText.setHintTextColor(getThemedColor(Theme.key_chat_messagePanelHint));
        messageEditText.setCursorColor(getThemedColor(Theme.key_chat_messagePanelText));
        messageEditText.setBackground(null);
        messageEditText.setMaxLines(6);
        messageEditText.setPadding(AndroidUtilities.dp(4), AndroidUtilities.dp(12), AndroidUtilities.dp(14), AndroidUtilities.dp(12));
        // The field's 16dp left margin is its resting inset; onActiveChanged widens it to clear
        // the cancel slot.
        inputContainer.addView(messageEditText, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL, 16, 6, 6, 6));
        ImageView attachButton = new ImageView(context);
        attachButton.setImageResource(R.drawable.input_attach);
        attachButton.setColorFilter(getThemedColor(Theme.key_chat_messagePanelHint));
        attachButton.setScaleType(ImageView.ScaleType.CENTER);
        attachButton.setContentDescription(LocaleController.getString(R.string.AttachMedia));
        attachButton.setOnClickListener(v -> openAttachMenu());
        inputLayout.addView(attachButton, LayoutHelper.createLinear(48, 48));

        ChatAiCompose.SendButton sendButton = new ChatAiCompose.SendButton(context, getThemedColor(Theme.key_chat_messagePanelSend));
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
        // Inserted at send's index, so the order becomes mic then send, rather than the mic going
        // at the end.
        inputLayout.addView(micButton, inputLayout.indexOfChild(sendButton), LayoutHelper.createLinear(48, 48));
        // send shows once the field has text (or while dictation fills it), the record button while it is empty
        Runnable checkSend = () -> {
            boolean empty = messageEditText.length() == 0;
            // An empty field hides send, unless dictation is active, because dictated text may
            // still arrive.
            sendButton.setVisibility(empty && !dictation.getController().isActive() ? View.GONE : View.VISIBLE);
            // The record button shows exactly when the field is empty, the reverse of send outside
            // dictation.
            voiceRecorder.getRecordButton().setVisibility(empty ? View.VISIBLE : View.GONE);
        };
        dictation = new ChatDictationHost(this, dialogId, frameLayout, inputContainer, glassFactory, messageEditText, chatListView, cancelSlot, micButton, sendButton, this::sendMessage) {
            @Override
            public void onActiveChanged() {
                super.onActiveChanged();
                checkSend.run();
                ((FrameLayout.LayoutParams) messageEditText.getLayoutParams()).leftMargin = AndroidUtilities.dp(getController().isListening() ? 46 : 16);
                messageEditText.requestLayout();
            }
        };
        micButton.setOnClickListener(v -> dictation.toggle());
        aiCompose = new ChatAiCompose(this, dialogId, messageEditText, sendButton, aiButton);
        voiceRecorder = new ChatVoiceRecorder(this, dialogId, frameLayout, contentLayout, inputLayout, inputContainer, messageEditText, dictation.getController());
        // Added last, so the record button is the row's final item and takes send's place when the
        // field is empty.
        inputLayout.addView(voiceRecorder.getRecordButton(), LayoutHelper.createLinear(48, 48));
        messageEditText.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(android.text.Editable s) { checkSend.run(); }
        });
        // Sets the buttons right for the empty field before any text change happens.
        checkSend.run();
        roundRecorder = new ChatRoundRecorder(this, dialogId, frameLayout);
        // The round recorder is linked to the voice recorder, which owns the record button.
        roundRecorder.attach(voiceRecorder);

        // Shown only for a chat the account cannot write to; users' chats never get it.
        if (currentChat != null && !ChatObject.canWriteToChat(currentChat)) {
            // a channel's reader gets the membership pill over the bottom of the history
            membershipMenu = new ChannelMembershipMenu(this, dialogId);
            // 64dp above the bottom keeps the 44dp pill clear of the input row.
            frameLayout.addView(membershipMenu.getView(), LayoutHelper.createFrame(200, 44, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0, 0, 64));
        }
        // the glass of a menu opened over the chat (the AI button's) shows the history under it
        getBaseSimpleGlass().setViews(frameLayout, null, getResourceProvider());
        // The glass of an opened menu samples the history list, drawn relative to the root frame.
        getBaseSimpleGlass().setCapture((canvas, rect) -> org.telegram.ui.Components.blur3.utils.Blur3Utils.captureRelativeParent(chatListView, canvas, rect, chatListView, frameLayout));
        messageEditText.requestFocus();
        // Set only here; wallpaper callbacks compare against it to tell whether their view is
        // still this screen's.
        fragmentView = frameLayout;
        return fragmentView;
    }

    /** The default theme's wallpaper pattern, which the app bundles. */
    private static final String DEFAULT_WALLPAPER_SLUG = "fqv01SQemVIBAAAApND8LDRUhRU";

    /** The wallpaper: its pattern mask over the background colour, once the loader has the mask. */
    private void setWallpaper(View view) {
        // Read once, so the colour, the intensity and the cached-image choice below all use the
        // same mode.
        boolean dark = Theme.isCurrentThemeDark();
        // at night the pattern is cut in black out of a lighter colour than the plain background
        int color = getThemedColor(dark ? Theme.key_windowBackgroundWhite : Theme.key_windowBackgroundGray);
        // the chat's own wallpaper from the user's full info, else the default one
        TLRPC.UserFull full = currentUser != null ? getMessagesController().getUserFull(currentUser.id) : null;
        // Updates the field and keeps a local copy; the callback compares the two to drop a mask
        // from a replaced wallpaper.
        TLRPC.WallPaper wallPaper = chatWallPaper = full != null ? full.wallpaper : null;
        // the day look drawn last time at this screen width shows until the mask is read
        String photo = wallPaper != null && !dark ? WallpaperImageStore.photoName(wallPaper.id) : null;
        // The cached image exists only for a custom wallpaper in day mode, since photo stays null
        // otherwise.
        android.graphics.Bitmap cached = photo != null ? WallpaperImageStore.load(photo) : null;
        if (cached != null) {
            view.setBackground(new android.graphics.drawable.BitmapDrawable(view.getResources(), cached));
        }
        org.telegram.messenger.Utilities.Callback<org.telegram.utils.wallpaper.WallpaperBitmapHolder> show = mask -> {
            // A mask is applied only while this view is still the fragment's view and no newer
            // setWallpaper call has changed chatWallPaper.
            if (mask != null && fragmentView == view && chatWallPaper == wallPaper) {
                // Pattern intensity is 1 at night and 0.15 by day.
                view.setBackground(new WallpaperDrawable(color, mask.bitmap, dark ? 1f : 0.15f, dark));
                // Saved only when nothing was cached and the view has been laid out: a 0x0 bitmap
                // could not be made. The copy saved is always the day look, which is the only one
                // the cache serves.
                if (photo != null && cached == null && view.getWidth() > 0 && view.getHeight() > 0) {
                    savePhoto(photo, new WallpaperDrawable(color, mask.bitmap, 0.15f, false), view.getWidth(), view.getHeight());
                }
            }
        };
        if (wallPaper != null) {
            WallpaperMaskLoader.load(currentAccount, wallPaper, show);
        } else {
            // No custom wallpaper, so the default pattern is loaded by its slug.
            WallpaperMaskLoader.load(currentAccount, DEFAULT_WALLPAPER_SLUG, null, null, show);
        }
    }

    /** The attach sheet: photos picked in it are sent to this chat. */
    private void openAttachMenu() {
        org.telegram.ui.Components.ChatAttachAlert alert = new org.telegram.ui.Components.ChatAttachAlert(getParentActivity(), this, getResourceProvider());
        // Photos picked in the sheet are sent straight to this dialog.
        alert.setDelegate(photos -> org.telegram.messenger.SendMessagesHelper.getInstance(currentAccount).sendMedia(photos, dialogId));
        alert.setOnPollClick(() -> presentFragment(new PollCreateActivity(dialogId)));
        alert.setOnDocumentPick(path -> org.telegram.messenger.SendMessagesHelper.getInstance(currentAccount).sendDocument(path, dialogId));
        // Gram transfers are offered only to a person who is neither a bot nor the account itself,
        // and only when the config enables the wallet.
        if (currentUser != null && !currentUser.bot && !currentUser.self && getMessagesController().config.walletAvailable.get()) {
            // grams to the user: the amount screen, which comes back here to the transfer's card;
            // it reads the wallet's balance, which loads while this sheet shows, as the wallet screen loads it
            org.telegram.ui.Wallet.GramWallet.getInstance(currentAccount).invalidateState();
            alert.setOnGramClick(() -> presentFragment(new org.telegram.ui.Wallet.WalletSendEnterAmount(currentUser).setAllowOpenChat()));
        }
        showDialog(alert);
    }

    private void sendMessage() {
        // When AI compose takes the send, nothing else happens here.
        if (aiCompose != null && aiCompose.send()) {
            return;
        }
        // Stays null with no pending quote, so a plain send carries no reply.
        TLRPC.TL_inputReplyToMessage replyTo = null;
        if (replyQuote != null) {
            replyTo = new TLRPC.TL_inputReplyToMessage();
            replyTo.reply_to_msg_id = replyQuoteMessage.getId();
            replyTo.quote_rich = replyQuote.fragments;
            replyTo.quote_offset = replyQuote.offset;
            replyTo.flags |= 16;
        }
        // Field and quote are cleared only when sendMessage accepts the message, so a rejected
        // send keeps both.
        if (MessagesController.getInstance(currentAccount).sendMessage(messageEditText.getText().toString(), dialogId, replyTo)) {
            messageEditText.setText("");
            setReplyQuote(null, null);
        }
    }

    /**
     * One helper is shared by every message cell, so at most one message holds a selection at a
     * time.
     */
    private final org.telegram.ui.Cells.TextSelectionHelper textSelection = new org.telegram.ui.Cells.TextSelectionHelper(0x4d3a8ccf);
    private android.widget.TextView quoteButton;
    private android.widget.TextView replyQuoteView;
    /**
     * Set and cleared together with replyQuoteMessage, always through setReplyQuote.
     */
    private org.telegram.messenger.RichQuote replyQuote;
    private MessageObject replyQuoteMessage;

    /** Quote: the selected part of a rich message, cut to the config's quote length, goes into the reply. */
    private void quoteSelection() {
        MessageObject messageObject = textSelection.messageObject;
        // No selected message gives a null quote, and setReplyQuote then clears any old quote.
        org.telegram.messenger.RichQuote quote = messageObject == null ? null : org.telegram.messenger.RichQuote.fromSelection(messageObject, textSelection.selectionStart, textSelection.selectionEnd);
        // The selection is cleared before the redraw below, so the cells drop their highlight.
        textSelection.clear();
        quoteButton.setVisibility(View.GONE);
        chatListView.invalidate();
        for (int i = 0; i < chatListView.getChildCount(); i++) {
            // The list and each attached cell are invalidated, so every visible cell repaints
            // without the shade.
            chatListView.getChildAt(i).invalidate();
        }
        // The message is kept only alongside a quote; a null quote also leaves no reply target.
        setReplyQuote(quote, quote != null ? messageObject : null);
    }

    /** Shows the reply's quote over the input, or none; a tap on it drops it. */
    private void setReplyQuote(org.telegram.messenger.RichQuote quote, MessageObject messageObject) {
        replyQuote = quote;
        replyQuoteMessage = messageObject;
        // The fields are already set, so a quote chosen before the view exists still goes with the
        // next send.
        if (replyQuoteView == null) {
            return;
        }
        replyQuoteView.setVisibility(quote != null ? View.VISIBLE : View.GONE);
        if (quote != null) {
            // The flattened quote text is shown through the ReplyQuote format string.
            replyQuoteView.setText(LocaleController.formatString(R.string.ReplyQuote, org.telegram.messenger.RichQuote.flatText(quote.fragments, null)));
        }
    }

    private final ChatMessageCell.ChatMessageCellDelegate cellDelegate = new ChatMessageCell.ChatMessageCellDelegate() {
        @Override
        public void forceUpdate(ChatMessageCell cell, boolean anchorScroll, boolean keepTop) {
            // Adapter positions equal indexes in messages, so indexOf gives the row; -1 means the
            // message is not loaded and nothing is refreshed.
            int position = messages.indexOf(cell.getMessageObject());
            if (position >= 0 && chatAdapter != null) {
                chatAdapter.notifyItemChanged(position);
            }
        }

        @Override
        public void forceUpdateNoAnimation(ChatMessageCell cell, boolean anchorScroll, boolean keepTop) {
            // Only re-lays out the cell, with no adapter change, so no item animation plays.
            cell.requestLayout();
        }

        @Override
        public void didChangeTextSelection(ChatMessageCell cell) {
            // A selection in a message that cannot be quoted is dropped right away, so the Quote
            // button never appears for it.
            if (textSelection.messageObject != null && !org.telegram.messenger.RichQuote.canQuote(textSelection.messageObject)) {
                textSelection.clear();
            }
            quoteButton.setVisibility(textSelection.messageObject != null ? View.VISIBLE : View.GONE);
        }

        @Override
        public void didPressUrl(ChatMessageCell cell, String url) {
            // The click is recorded before the browser opens, and the pending link is marked
            // opened after.
            metricsView.feedLink(cell.getMessageObject(), url);
            org.telegram.messenger.browser.Browser.openUrl(getParentActivity(), url);
            FeedReports.pendingLink.opened(url);
        }

        @Override
        public void didOpenMedia(ChatMessageCell cell) {
            metricsView.feedAction(cell.getMessageObject(), "open_media", FeedReports.mediaKind(cell.getMessageObject()), null);
        }

        @Override
        public void didPlayMedia(ChatMessageCell cell) {
            metricsView.feedPlay(cell.getMessageObject());
        }

        @Override
        public void didPressForwardHeader(ChatMessageCell cell) {
            // the channel the message was forwarded from
            TLRPC.MessageFwdHeader fwd = cell.getMessageObject().messageOwner.fwd_from;
            // Looked up by the forward header's channel id; an unknown channel ends the tap
            // without doing anything.
            TLRPC.Chat source = getMessagesController().getChat(fwd.from_id.channel_id);
            if (source == null) {
                return;
            }
            Bundle args = new Bundle();
            args.putLong("chat_id", source.id);
            // The forward click is recorded with the same arguments the new chat screen receives.
            metricsView.feedForwardHeader(cell.getMessageObject(), source, args);
            presentFragment(new ChatActivity(args));
            FeedReports.pendingLink.opened(args);
        }
    };

    @Override
    @SuppressWarnings("unchecked")
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.chatInfoDidLoad || id == NotificationCenter.groupCallUpdated) {
            // Both notifications only refresh the call bar, which re-reads the full chat and the
            // call service.
            updateGroupCallBar();
        } else if (id == NotificationCenter.messagesDidLoad) {
            // args[2] carries the requesting classGuid, so loads meant for other screens are
            // ignored.
            if ((Integer) args[2] != classGuid) {
                return;
            }
            // The loaded page replaces the list, so the album map is rebuilt from scratch; group()
            // appends, and keeping the old map would add each album's messages twice.
            messages.clear();
            messages.addAll((ArrayList<MessageObject>) args[1]);
            groupedMessagesMap.clear();
            for (MessageObject message : messages) {
                group(message);
            }
            if (chatAdapter != null) {
                chatAdapter.notifyDataSetChanged();
                // the newest message (or the feed post the chat was opened from) stays in view once the shown widgets know their heights
                int position = 0;
                // The loop runs only when the chat was opened from a feed post; it finds the first
                // message whose role for that visit is opened.
                for (int i = 0; feedVisit != null && i < messages.size(); i++) {
                    if ("opened".equals(feedVisit.of(messages.get(i).getId(), messages.get(i).messageOwner.grouped_id).role)) {
                        position = i;
                        break;
                    }
                }
                // A final copy of the position, for use inside the lambdas.
                int shown = position;
                org.telegram.utils.twidget.WidgetMedia.whenShownHeightsKnown(() -> {
                    // The screen may have been torn down before the heights became known.
                    if (chatListView == null) return;
                    chatListView.scrollToPosition(shown);
                    // the reversed list lines a row's bottom up with its own: a post taller than the list is shown from its top
                    chatListView.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The listener removes itself, so the correction runs on the first
                            // layout only.
                            chatListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            View post = chatListView.getLayoutManager().findViewByPosition(shown);
                            // A negative top means the post's top is above the list; e.g. top -300
                            // gives scrollBy(0, -300), which brings its top to the list's top.
                            if (feedVisit != null && post != null && post.getTop() < 0) chatListView.scrollBy(0, post.getTop());
                        }
                    });
                }, 1000);
            }
        } else if (id == NotificationCenter.didReceiveNewMessages) {
            // args[0] is the dialog id; messages for other chats are skipped.
            if ((Long) args[0] != dialogId) {
                return;
            }
            ArrayList<MessageObject> arr = (ArrayList<MessageObject>) args[1];
            int added = 0;
            for (MessageObject messageObject : arr) {
                // An id already in the list is skipped, so a message is never added twice.
                if (isShown(messageObject.getId())) {
                    // a sending message that the server's took the place of
                    continue;
                }
                // Each one is inserted at 0, so for an array [A, B], B ends up newest at 0 and A
                // at 1.
                messages.add(0, messageObject);
                group(messageObject);
                added++;
            }
            if (chatAdapter != null && added > 0) {
                // All the new rows sit at positions 0 to added-1, so one range insert covers them;
                // then the list scrolls to the newest.
                chatAdapter.notifyItemRangeInserted(0, added);
                chatListView.scrollToPosition(0);
            }
        } else if (id == NotificationCenter.messageSendError) {
            // Without a view there is nowhere to show the bulletin.
            if ((Long) args[0] != dialogId || fragmentView == null) {
                return;
            }
            BulletinFactory.of(this).showForError((TLRPC.TL_error) args[1]);
        } else if (id == NotificationCenter.userInfoDidLoad) {
            TLRPC.UserFull full = (TLRPC.UserFull) args[1];
            // Compared by reference with the last wallpaper applied, so the background is rebuilt
            // only when the user record carries a different object.
            if ((Long) args[0] == dialogId && fragmentView != null && full.wallpaper != chatWallPaper) {
                setWallpaper(fragmentView);
            }
        }
    }

    public long getDialogId() {
        return dialogId;
    }

    /**
     * A linear scan of the loaded messages, by id.
     */
    private boolean isShown(int id) {
        for (MessageObject message : messages) {
            if (message.getId() == id) {
                return true;
            }
        }
        return false;
    }

    private void group(MessageObject message) {
        long id = message.messageOwner.grouped_id;
        // Grouped id 0 means no album, so 0 is never a key in the map.
        if (id == 0) {
            return;
        }
        MessageObject.GroupedMessages group = groupedMessagesMap.get(id);
        if (group == null) {
            group = new MessageObject.GroupedMessages();
            group.groupId = id;
            // Starts true and is ANDed with each member below, so it stays true only if every
            // message in the album is a document.
            group.isDocuments = true;
            groupedMessagesMap.put(id, group);
        }
        group.messages.add(message);
        group.isDocuments &= message.isDocument();
    }

    public androidx.collection.LongSparseArray<MessageObject.GroupedMessages> getGroupedMessagesMap() {
        return groupedMessagesMap;
    }

    /** The chat has no message search, so no search list covers it. */
    public boolean isSearchListShown() {
        return false;
    }

    /** No preview of a feed post waits to open over this chat. */
    public boolean isNewsPreviewPending() {
        return false;
    }

    /** Only the plain history is shown: no scheduled messages or threads. */
    public int getChatMode() {
        return 0;
    }

    public ChatAvatarContainer getAvatarContainer() {
        return avatarContainer;
    }

    public TLRPC.User getCurrentUser() {
        return currentUser;
    }

    public TLRPC.Chat getCurrentChat() {
        return currentChat;
    }

    /** The visible service message of the sent transfer, where its diamond lands; or null. */
    public ChatActionCell findWalletSendLanding(org.telegram.tgnet.tl.TL_wallet.walletTransaction transaction) {
        for (int i = 0; chatListView != null && i < chatListView.getChildCount(); i++) {
            View child = chatListView.getChildAt(i);
            if (child instanceof ChatActionCell && org.telegram.ui.Wallet.GramWallet.messageMatchesTransaction(((ChatActionCell) child).getMessageObject(), transaction)) {
                return (ChatActionCell) child;
            }
        }
        return null;
    }

    private class ChatAdapter extends RecyclerListView.SelectionAdapter {

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            // Rows are never selectable through the list; taps are left to the cells themselves.
            return false;
        }

        @Override
        public int getItemViewType(int position) {
            // Service messages (those with an action) use type 1 and a ChatActionCell; everything
            // else is a normal bubble.
            return messages.get(position).messageOwner.action != null ? 1 : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View cell;
            if (viewType == 1) {
                cell = new ChatActionCell(parent.getContext(), getResourceProvider());
            } else {
                ChatMessageCell messageCell = new ChatMessageCell(parent.getContext(), getResourceProvider());
                // Only bubbles get the delegate and the shared selection helper; service cells
                // take part in neither.
                messageCell.setDelegate(cellDelegate);
                messageCell.setTextSelectionHelper(textSelection);
                cell = messageCell;
            }
            cell.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new RecyclerListView.Holder(cell);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder.itemView instanceof ChatActionCell) {
                ((ChatActionCell) holder.itemView).setMessageObject(messages.get(position));
                // Service cells take only the message object and no album.
                return;
            }
            ((ChatMessageCell) holder.itemView).setMessageObject(messages.get(position));
            ((ChatMessageCell) holder.itemView).setCurrentMessagesGroup(groupedMessagesMap.get(messages.get(position).messageOwner.grouped_id));
        }

        @Override
        public int getItemCount() {
            // The adapter reads messages directly, so every change to the list must be followed by
            // a notify call.
            return messages.size();
        }
    }

    private EditTextBoldCursor searchField;

    /** Searches the loaded messages from the header: the newest one containing the text scrolls into view. */
    public void openSearchWithText(String text) {
        // Does nothing before createView has built the bar and the list.
        if (actionBar == null || chatListView == null) return;
        // The field is made once and then reused; later calls just reset its text.
        if (searchField == null) {
            searchField = new EditTextBoldCursor(getContext());
            searchField.setSingleLine(true);
            searchField.setHint(LocaleController.getString(R.string.Search));
            searchField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            searchField.setBackground(null);
            searchField.setBackgroundColor(getThemedColor(Theme.key_windowBackgroundWhite));
            searchField.addTextChangedListener(new android.text.TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(android.text.Editable s) {
                    String query = s.toString().trim().toLowerCase();
                    // An empty query never scrolls; the scan goes newest-first, so the first hit
                    // is the newest match.
                    for (int i = 0; !query.isEmpty() && i < messages.size(); i++) {
                        CharSequence message = messages.get(i).messageText;
                        // Messages without text are skipped, and the match ignores case on both
                        // sides.
                        if (message != null && message.toString().toLowerCase().contains(query)) {
                            chatListView.scrollToPosition(i);
                            break;
                        }
                    }
                }
            });
            actionBar.addView(searchField, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, 56, 0, 0, 0));
        }
        // The field takes the header's place, so the avatar container is hidden.
        avatarContainer.setVisibility(View.GONE);
        searchField.setText(text);
        searchField.requestFocus();
        AndroidUtilities.showKeyboard(searchField);
    }

    /** The chat's wallpaper as last set by setWallpaper, null for the default one. */
    private TLRPC.WallPaper chatWallPaper;

    /** Keeps the wallpaper drawn at the view's size, to show at once the next time the chat opens. */
    private static void savePhoto(String name, WallpaperDrawable drawable, int width, int height) {
        // Drawing and saving run on the global queue, away from the UI thread.
        org.telegram.messenger.Utilities.globalQueue.postRunnable(() -> {
            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(new android.graphics.Canvas(bitmap));
            WallpaperImageStore.save(name, bitmap);
            // The bitmap is recycled once save returns.
            bitmap.recycle();
        });
    }

    /** The bar over the messages while the group's voice chat runs: a tap joins it, or opens it once joined. */
    private android.widget.TextView groupCallBar;

    private android.widget.TextView createGroupCallBar(Context context) {
        android.widget.TextView bar = new android.widget.TextView(context);
        bar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        bar.setTypeface(AndroidUtilities.bold());
        bar.setTextColor(getThemedColor(Theme.key_featuredStickers_buttonText));
        bar.setBackgroundColor(getThemedColor(Theme.key_featuredStickers_addButton));
        bar.setGravity(Gravity.CENTER);
        // over the messages the list draws past its top
        bar.setElevation(AndroidUtilities.dp(1));
        bar.setVisibility(View.GONE);
        bar.setOnClickListener(v -> {
            // The bar is visible only when a chat has a call, so currentChat is set whenever this
            // runs.
            TLRPC.ChatFull full = getMessagesController().getChatFull(currentChat.id);
            // A broadcast channel's call opens as a stream instead of being joined.
            if (ChatObject.isChannelAndNotMegaGroup(currentChat) && full != null && full.call != null) {
                // a channel's call is its live stream
                RtmpStreamActivity.open(getParentActivity(), currentAccount, currentChat, full.call);
                return;
            }
            org.telegram.messenger.voip.VoIPService service = org.telegram.messenger.voip.VoIPService.getSharedInstance();
            // Joined means the call service is running for this same chat.
            boolean joined = service != null && service.getChat() != null && service.getChat().id == currentChat.id;
            if (!joined && full != null && full.call != null) {
                if (service != null) {
                    // joinGroupCall keeps a running call, so the other one is left first
                    service.hangUp();
                }
                // Joins only when not already in this chat's call and the full info names one.
                org.telegram.messenger.voip.VoIPService.joinGroupCall(currentAccount, currentChat, full.call);
            }
            // The call screen opens whether the user just joined or was already in the call.
            GroupCallActivity.create(LaunchActivity.instance, org.telegram.messenger.AccountInstance.getInstance(currentAccount), null, null, false, null);
        });
        updateGroupCallBar(bar);
        return bar;
    }

    private void updateGroupCallBar() {
        if (groupCallBar != null) {
            updateGroupCallBar(groupCallBar);
        }
    }

    private void updateGroupCallBar(android.widget.TextView bar) {
        // Null for a user chat, which keeps the bar hidden below.
        TLRPC.ChatFull full = currentChat != null ? getMessagesController().getChatFull(currentChat.id) : null;
        org.telegram.messenger.voip.VoIPService service = org.telegram.messenger.voip.VoIPService.getSharedInstance();
        boolean joined = service != null && service.getChat() != null && currentChat != null && service.getChat().id == currentChat.id;
        // The label: a channel's live stream, or, in a group, "voice chat" once joined and "join
        // voice chat" otherwise.
        bar.setText(LocaleController.getString(ChatObject.isChannelAndNotMegaGroup(currentChat) ? R.string.LiveStream : joined ? R.string.VoipGroupVoiceChat : R.string.VoipGroupJoinVoiceChat));
        // Shown only while the full chat names a call, so the label set above stays hidden
        // otherwise.
        bar.setVisibility(full != null && full.call != null ? View.VISIBLE : View.GONE);
    }

    private ChatRoundRecorder roundRecorder;

    /** Tells MediaController whether the playing round video's cell is in view. */
    private void checkRoundVisible() {
        org.telegram.messenger.MediaController media = org.telegram.messenger.MediaController.getInstance();
        MessageObject playing = media.getPlayingMessageObject();
        // Only a playing round video needs this check.
        if (playing == null || !playing.isRoundVideo() || chatListView == null) {
            return;
        }
        boolean visible = false;
        for (int i = 0; i < chatListView.getChildCount(); i++) {
            View child = chatListView.getChildAt(i);
            if (child instanceof ChatMessageCell && media.isPlayingMessage(((ChatMessageCell) child).getMessageObject())) {
                // Visible if any part of the cell overlaps the list: a bottom of 0 or less means
                // it is fully above, and a top at or past the height means it is fully below.
                visible |= child.getBottom() > 0 && child.getTop() < chatListView.getHeight();
            }
        }
        // Reported even when no matching cell is attached, in which case it reports not visible.
        media.setRoundVideoVisible(visible, getParentActivity());
    }
}
