/*
 * Shows the account's dialogs straight from MessagesController's shared allDialogs list, rebuilds
 * the rows whenever dialogsNeedReload is posted, and opens a chat when a row is tapped. It also
 * reports which channel rows sit still on screen. When scrolling comes to rest, when the fragment
 * resumes, or when a reload lands while the list is idle, the visible channel rows go to
 * FeedTelemetry.ListViews.still. Any scroll or pause calls moved instead. The two observers added
 * in onFragmentCreate are removed in onFragmentDestroy. The adapter reads the shared list live
 * rather than keeping its own copy.
 */
package org.telegram.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.FeedReports;
import org.telegram.messenger.FeedTelemetry;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;

import java.util.ArrayList;

/**
 * The chats tab: the account's dialogs, newest first, each with its name, last message and unread
 * count. Tapping a dialog opens its chat.
 */
public class DialogsActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {

    private RecyclerListView listView;
    private DialogsAdapter adapter;
    /** Channel rows that stay still on screen are reported once each as seen in the chats list. */
    private FeedTelemetry.ListViews listViews;

    @Override
    public boolean onFragmentCreate() {
        // Both observers are registered before loading starts, so the reload posted when dialogs
        // arrive reaches this fragment.
        getNotificationCenter().addObserver(this, NotificationCenter.dialogsNeedReload);
        getNotificationCenter().addObserver(this, NotificationCenter.needDeleteDialog);
        // Starts the dialog load with 100 as its count; the rows appear once the dialogsNeedReload
        // notification comes back.
        MessagesController.getInstance(currentAccount).loadDialogs(100);
        return true;
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        // Removes exactly the two observers added in onFragmentCreate.
        getNotificationCenter().removeObserver(this, NotificationCenter.dialogsNeedReload);
        getNotificationCenter().removeObserver(this, NotificationCenter.needDeleteDialog);
    }

    @Override
    public View createView(Context context) {
        actionBar.setTitle(LocaleController.getString(R.string.Chats));
        // Menu item id 1 is the only id the click callback below handles, and it opens the story
        // recorder.
        actionBar.createMenu().addItem(1, R.drawable.pip_camera_on).setContentDescription(LocaleController.getString(R.string.StoryNew));
        actionBar.setActionBarMenuOnItemClick(new org.telegram.ui.ActionBar.ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == 1) {
                    presentFragment(new org.telegram.ui.Stories.recorder.StoryRecorder());
                }
            }
        });

        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setBackgroundColor(getThemedColor(Theme.key_windowBackgroundWhite));
        listView = new RecyclerListView(context, getResourceProvider());
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.setAdapter(adapter = new DialogsAdapter());
        // The adapter shows one row per allDialogs entry in the same order, so the clicked
        // position is also the index of the dialog to open.
        listView.setOnItemClickListener((view, position) -> presentFragment(ChatActivity.of(getDialogs().get(position).id)));
        // listViews is first set here, so reportStill and onPause do nothing for a fragment whose
        // view was never built.
        listViews = FeedReports.listViews(currentAccount);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Only an idle list counts as still, so rows are reported when a scroll settles.
                // Dragging or flinging tells the tracker the rows have moved.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    reportStill();
                } else {
                    listViews.moved();
                }
            }
        });
        frameLayout.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        fragmentView = frameLayout;
        return fragmentView;
    }

    /**
     * Builds one entry per visible channel row and hands the whole set to still. Only attached
     * children are examined, so off-screen dialogs never count. Example: if rows 0 to 7 are on
     * screen and rows 2 and 5 are channels, still gets two entries, each {dialog id, top message
     * id, 0}.
     */
    private void reportStill() {
        if (listViews == null) {
            return;
        }
        ArrayList<long[]> rows = new ArrayList<>();
        for (int i = 0; i < listView.getChildCount(); i++) {
            int position = listView.getChildAdapterPosition(listView.getChildAt(i));
            // A child that is animating out can report NO_POSITION (-1), and a list that has just
            // shrunk can leave a position past its end; both are skipped rather than indexed.
            if (position < 0 || position >= getDialogs().size()) {
                continue;
            }
            TLRPC.Dialog dialog = getDialogs().get(position);
            // The chat is looked up under the negated dialog id, and megagroups are excluded, so
            // only broadcast channel rows are reported.
            if (ChatObject.isChannelAndNotMegaGroup(MessagesController.getInstance(currentAccount).getChat(-dialog.id))) {
                rows.add(new long[]{dialog.id, dialog.top_message, 0});
            }
        }
        listViews.still(rows);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to the screen counts as coming to rest on the rows now shown.
        reportStill();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (listViews != null) {
            // Leaving the screen ends any still period that was running.
            listViews.moved();
        }
    }

    private ArrayList<TLRPC.Dialog> getDialogs() {
        // Returns MessagesController's own list, not a copy, so the adapter and click handler
        // always see the latest dialogs.
        return MessagesController.getInstance(currentAccount).allDialogs;
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.needDeleteDialog && args[1] instanceof TLRPC.User && ((TLRPC.User) args[1]).bot) {
            // a bot stopped from its profile (dialog id, user, chat, revoke)
            MessagesController.getInstance(currentAccount).blockPeer((Long) args[0]);
        }
        if (id == NotificationCenter.dialogsNeedReload && adapter != null) {
            adapter.notifyDataSetChanged();
            // The post runs after the list has rebound its rows, so reportStill reads the new
            // children. It is skipped while paused or mid-scroll, where onResume or the idle
            // callback reports instead.
            listView.post(() -> {
                if (!isPaused && listView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                    reportStill();
                }
            });
        }
    }

    /** A dialog's row: its name and unread count above its last message. */
    private class DialogCell extends LinearLayout {

        private final TextView nameTextView;
        private final TextView counterTextView;
        private final TextView messageTextView;

        DialogCell(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(10), AndroidUtilities.dp(16), AndroidUtilities.dp(10));

            LinearLayout topLayout = new LinearLayout(context);
            topLayout.setGravity(Gravity.CENTER_VERTICAL);
            addView(topLayout, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

            nameTextView = new TextView(context);
            nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            nameTextView.setTypeface(AndroidUtilities.bold());
            nameTextView.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
            nameTextView.setSingleLine();
            nameTextView.setEllipsize(TextUtils.TruncateAt.END);
            // Zero width with weight 1 lets the name take whatever the counter leaves and
            // ellipsize, which keeps the counter at the right end.
            topLayout.addView(nameTextView, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));

            counterTextView = new TextView(context);
            counterTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            counterTextView.setTypeface(AndroidUtilities.bold());
            counterTextView.setTextColor(getThemedColor(Theme.key_featuredStickers_buttonText));
            counterTextView.setGravity(Gravity.CENTER);
            counterTextView.setMinWidth(AndroidUtilities.dp(22));
            counterTextView.setPadding(AndroidUtilities.dp(6), 0, AndroidUtilities.dp(6), 0);
            // An 11 dp radius on the 22 dp high badge gives it fully round ends.
            counterTextView.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(11), getThemedColor(Theme.key_featuredStickers_addButton)));
            topLayout.addView(counterTextView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 22));

            messageTextView = new TextView(context);
            messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            messageTextView.setTextColor(getThemedColor(Theme.key_chats_message));
            messageTextView.setSingleLine();
            messageTextView.setEllipsize(TextUtils.TruncateAt.END);
            addView(messageTextView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 2, 0, 0));
        }

        /**
         * Every view is rebound, so a recycled cell keeps nothing from its previous dialog. A
         * dialog with no dialogMessage entry gets an empty message line, and an unread count of 0
         * hides the badge.
         */
        void setDialog(TLRPC.Dialog dialog) {
            nameTextView.setText(DialogObject.getName(currentAccount, dialog.id));
            MessageObject message = MessagesController.getInstance(currentAccount).dialogMessage.get(dialog.id);
            messageTextView.setText(message != null ? message.messageText : "");
            counterTextView.setText(String.valueOf(dialog.unread_count));
            counterTextView.setVisibility(dialog.unread_count > 0 ? VISIBLE : GONE);
        }
    }

    private class DialogsAdapter extends RecyclerListView.SelectionAdapter {

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            // Every dialog row is clickable.
            return true;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            DialogCell cell = new DialogCell(parent.getContext());
            cell.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new RecyclerListView.Holder(cell);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((DialogCell) holder.itemView).setDialog(getDialogs().get(position));
        }

        @Override
        public int getItemCount() {
            // One row per dialog, with nothing before or after, which keeps positions equal to
            // list indexes.
            return getDialogs().size();
        }
    }
}
