/*
 * Builds a chat header from its ChatActivity's current user or chat: a 42dp round avatar on the
 * left, with the title and a one-line subtitle stacked 54dp to its right. The constructor fills
 * the views once through update, then sends a request for the dialog's stories. When the reply
 * holds a story, the avatar gets its own tap handler and dispatchDraw draws a ring around it.
 * update reads the fragment afresh on each call, so it must run again after the fragment's user or
 * chat changes for the header to follow.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.Vector;
import org.telegram.tgnet.tl.TL_stories;
import org.telegram.ui.ActionBar.SimpleTextView;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.BotProfileWidgetActivity;
import org.telegram.ui.ChatActivity;
import org.telegram.ui.ProfileActivity;
import org.telegram.ui.Stories.StoryViewer;

/**
 * A chat's header in its action bar: the avatar, the title and a subtitle (the username, "bot",
 * "group" or "channel"). A tap opens the chat's profile; the avatar of a peer with an active story
 * has a ring, and a tap on it opens the story.
 */
public class ChatAvatarContainer extends FrameLayout {

    public final BackupImageView avatarImageView;
    private final SimpleTextView titleTextView;
    private final TextView subtitleTextView;
    private final ChatActivity parentFragment;
    /**
     * One paint serves every ring draw; dispatchDraw sets its style, width and colour each time.
     */
    private final android.graphics.Paint ringPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
    /**
     * Stays null until loadStory's reply brings a story; a non-null value is what turns the ring
     * on.
     */
    private TL_stories.TL_storyItem story;

    public ChatAvatarContainer(Context context, ChatActivity chatActivity, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        parentFragment = chatActivity;
        avatarImageView = new BackupImageView(context);
        // A 21dp radius on the 42dp frame makes the avatar a full circle.
        avatarImageView.setRoundRadius(AndroidUtilities.dp(21));
        avatarImageView.setContentDescription(LocaleController.getString(R.string.AccDescrProfilePicture));
        addView(avatarImageView, LayoutHelper.createFrame(42, 42, Gravity.LEFT | Gravity.CENTER_VERTICAL));

        titleTextView = new SimpleTextView(context);
        titleTextView.setTextSize(18);
        titleTextView.setTypeface(AndroidUtilities.bold());
        titleTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        addView(titleTextView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP, 54, 6, 0, 0));

        subtitleTextView = new TextView(context);
        subtitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        subtitleTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
        subtitleTextView.setSingleLine();
        addView(subtitleTextView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP, 54, 30, 0, 0));

        // A tap anywhere on the header opens the profile.
        setOnClickListener(v -> openProfile(false));
        // update runs first, so names show before any network reply; loadStory only adds to the
        // header later.
        update();
        loadStory();
    }

    /** The peer's active story, asked of the server; found, it rings the avatar. */
    private void loadStory() {
        int account = parentFragment.getCurrentAccount();
        long dialogId = parentFragment.getDialogId();
        TL_stories.TL_getPeerStories req = new TL_stories.TL_getPeerStories();
        req.peer = MessagesController.getInstance(account).getInputPeer(dialogId);
        // The reply's handling is posted to the UI thread with runOnUIThread before it touches
        // views or the story field.
        ConnectionsManager.getInstance(account).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            // An error, a reply that is not a Vector, or an empty list leaves story null, so there
            // is no ring and no avatar handler; only the first object is kept.
            if (response instanceof Vector && !((Vector<?>) response).objects.isEmpty()) {
                story = (TL_stories.TL_storyItem) ((Vector<?>) response).objects.get(0);
                // This listener sits on the avatar itself, so a tap on the avatar opens the story
                // instead of the header's profile tap.
                avatarImageView.setOnClickListener(v -> StoryViewer.open(getContext(), account, dialogId, story));
                // Clears the no-draw flag that FrameLayout sets by default and asks for a redraw,
                // so the ring appears.
                setWillNotDraw(false);
                invalidate();
            }
        }));
    }

    @Override
    protected void dispatchDraw(android.graphics.Canvas canvas) {
        // The children draw first, so the ring lies over the avatar's edge.
        super.dispatchDraw(canvas);
        if (story != null) {
            ringPaint.setStyle(android.graphics.Paint.Style.STROKE);
            ringPaint.setStrokeWidth(AndroidUtilities.dp(2));
            ringPaint.setColor(Theme.getColor(Theme.key_featuredStickers_addButton));
            // The radius is half the avatar's width plus 1dp, and the 2dp stroke is centred on it;
            // a 42dp avatar gives a 22dp radius, so the ring runs from the avatar's edge to 2dp
            // beyond it.
            canvas.drawCircle(avatarImageView.getLeft() + avatarImageView.getWidth() / 2f, avatarImageView.getTop() + avatarImageView.getHeight() / 2f, avatarImageView.getWidth() / 2f + AndroidUtilities.dp(1), ringPaint);
        }
    }

    /** Reads the chat's avatar, title and subtitle again. */
    public void update() {
        // A user wins when the fragment has both; with neither, the views keep what they showed
        // before.
        TLRPC.User user = parentFragment.getCurrentUser();
        TLRPC.Chat chat = parentFragment.getCurrentChat();
        AvatarDrawable avatarDrawable = new AvatarDrawable();
        if (user != null) {
            avatarDrawable.setInfo(user);
            avatarImageView.setForUserOrChat(user, avatarDrawable);
            titleTextView.setText(UserObject.getUserName(user));
            subtitleTextView.setText(subtitleOf(user, null));
        } else if (chat != null) {
            avatarDrawable.setInfo(chat);
            avatarImageView.setForUserOrChat(chat, avatarDrawable);
            titleTextView.setText(chat.title);
            subtitleTextView.setText(subtitleOf(null, chat));
        }
    }

    /** The line under a user's or a chat's name: the username, "bot", "channel" or "group". */
    public static String subtitleOf(TLRPC.User user, TLRPC.Chat chat) {
        if (user != null) {
            String username = UserObject.getPublicUsername(user);
            // A bot always reads "Bot", even with a username; a user without a public username
            // gets an empty string, and one named "example" gets "@example".
            return UserObject.isBot(user) ? LocaleController.getString(R.string.Bot) : username != null ? "@" + username : "";
        }
        // Reached only when user is null; a broadcast channel reads Channel, and a supergroup or
        // plain group reads Group.
        return LocaleController.getString(ChatObject.isChannelAndNotMegaGroup(chat) ? R.string.Channel : R.string.Group);
    }

    /** Opens the profile of the chat's user, group or channel; a bot with a profile widget opens its widget page. */
    public void openProfile(boolean byAvatar) {
        long dialogId = parentFragment.getDialogId();
        // A positive dialog id goes to BotProfileWidgetActivity.profileOf with the current
        // account; zero or negative goes to ProfileActivity.of.
        parentFragment.presentFragment(dialogId > 0 ? BotProfileWidgetActivity.profileOf(parentFragment.getCurrentAccount(), dialogId) : ProfileActivity.of(dialogId));
    }

    /**
     * Handed out so the owner can restyle the title; update overwrites its text on each call.
     */
    public SimpleTextView getTitleTextView() {
        return titleTextView;
    }

    public TextView getSubtitleTextView() {
        return subtitleTextView;
    }
}
