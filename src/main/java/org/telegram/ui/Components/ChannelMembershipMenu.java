/*
 * Gives a channel reader a "Joined" glass pill; tapping it builds a fresh PillMenu in the
 * fragment's menu overlay with a mute toggle row and a leave row. The mute row reads the dialog's
 * mute state when the menu opens and flips it. The leave row sends a leave request and, on
 * success, closes the chat, reloads the dialogs and shows a notice on whatever fragment is then on
 * top. The inner Pill is both the clickable view and the PillGlass the menu is given, so the menu
 * can hide the pill's glass.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationsController;
import org.telegram.messenger.R;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBarMenuSubItem;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.SimpleActionBarMenuOverlay;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;
import org.telegram.ui.Components.blur3.drawable.color.impl.BlurredBackgroundProviderImpl;
import org.telegram.utils.glass.BaseFragmentSimpleGlass;

/**
 * The channel join/leave pill's menu: in a channel the reader can't post in, a glass pill over
 * the bottom of the history ("Joined") opens a {@link PillMenu} with the channel's rows (mute or
 * unmute, leave), which act once the menu has closed.
 */
public class ChannelMembershipMenu {

    /** The glass pill a {@link PillMenu} grows out of. */
    public interface PillGlass {
        /** The pill's glass rect, in the owner view's coordinates. */
        void getGlassRect(RectF out);

        /** The view that draws the pill. */
        View getGlassOwner();

        /** Hides the pill's own glass while the menu's glass stands in for it. */
        void setGlassHidden(boolean hidden);
    }

    /**
     * menu stays null until the first tap and is replaced by a new PillMenu on each open.
     */
    private final BaseFragment fragment;
    private final long dialogId;
    private final Pill pill;
    private PillMenu menu;

    public ChannelMembershipMenu(BaseFragment fragment, long dialogId) {
        this.fragment = fragment;
        this.dialogId = dialogId;
        pill = new Pill(fragment.getContext());
        // Every tap goes through open, which ignores taps while a menu is already up.
        pill.setOnClickListener(v -> open());
    }

    /** The pill, for the chat to place where its input field would be. */
    public View getView() {
        return pill;
    }

    public boolean isMenuShowing() {
        return menu != null && menu.isShowing();
    }

    private void open() {
        SimpleActionBarMenuOverlay overlay = fragment.getMenuOverlay();
        // With no overlay the menu has nowhere to draw; the showing check stops a second tap from
        // stacking two menus.
        if (overlay == null || isMenuShowing()) {
            return;
        }
        Theme.ResourcesProvider resourcesProvider = fragment.getResourceProvider();
        BaseFragmentSimpleGlass glass = fragment.getBaseSimpleGlass();
        BlurredBackgroundColorProvider colors = BlurredBackgroundProviderImpl.simpleActionBar(resourcesProvider);
        // The pill is passed twice, once as a view and once as the PillGlass, together with the
        // fragment's glass factory and the same colour provider for both colour slots.
        menu = new PillMenu(pill.getContext(), pill, pill, overlay, glass.factoryColor, null, colors, colors, resourcesProvider);
        // The mute state is read once here; the row's label, icon and action all use this copy, so
        // the row always offers the opposite of the state it had when the menu opened.
        boolean muted = MessagesController.getInstance(fragment.getCurrentAccount()).isDialogMuted(dialogId, 0);
        ActionBarMenuSubItem row = new ActionBarMenuSubItem(pill.getContext(), false, false, resourcesProvider);
        row.setTextAndIcon(LocaleController.getString(muted ? R.string.Unmute : R.string.Mute), muted ? R.drawable.msg_unmute : R.drawable.msg_mute);
        menu.addRow(row, 48, () -> {
            // Sets the dialog to !muted and shows the matching hint for the new state.
            NotificationsController.getInstance(fragment.getCurrentAccount()).muteDialog(dialogId, 0, !muted);
            BulletinFactory.createMuteBulletin(fragment, !muted, resourcesProvider).show();
        });
        ActionBarMenuSubItem leave = new ActionBarMenuSubItem(pill.getContext(), false, false, resourcesProvider);
        leave.setTextAndIcon(LocaleController.getString(R.string.LeaveChannel), R.drawable.msg_leave);
        menu.addRow(leave, 48, this::leave);
        menu.show();
    }

    /** Leaves the channel; its chat closes and the chats list reloads without it. */
    private void leave() {
        int account = fragment.getCurrentAccount();
        TLRPC.TL_channels_leaveChannel req = new TLRPC.TL_channels_leaveChannel();
        req.peer = MessagesController.getInstance(account).getInputPeer(dialogId);
        // The network callback is moved onto the UI thread before it touches fragments or
        // bulletins.
        ConnectionsManager.getInstance(account).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (error != null) {
                // On failure the chat stays open and the server error is shown over it.
                BulletinFactory.of(fragment).showForError(error);
                return;
            }
            // The fragment is finished before the notice is built, so global resolves to the
            // screen now on top and the notice shows over it and not over the closed chat.
            fragment.finishFragment();
            MessagesController.getInstance(account).loadDialogs(100);
            BulletinFactory factory = BulletinFactory.global();
            if (factory != null) {
                factory.createSimpleBulletin(0, LocaleController.getString(R.string.ChannelLeft)).show();
            }
        }));
    }

    private class Pill extends TextView implements PillGlass {

        /**
         * The pill keeps its glass background so setGlassHidden can fade it without hiding the
         * text.
         */
        private final BlurredBackgroundDrawable glassDrawable;

        Pill(Context context) {
            super(context);
            setGravity(Gravity.CENTER);
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            setTypeface(AndroidUtilities.bold());
            setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, fragment.getResourceProvider()));
            setText(LocaleController.getString(R.string.ChannelJoined));
            // The 22dp radius gives the pill fully rounded ends at its usual height.
            glassDrawable = fragment.getBaseSimpleGlass().factoryColor.create(this)
                .setColorProvider(BlurredBackgroundProviderImpl.simpleActionBar(fragment.getResourceProvider()))
                .setRadius(AndroidUtilities.dp(22));
            setBackground(glassDrawable);
        }

        @Override
        public void getGlassRect(RectF out) {
            // The pill is its own glass owner, so its rect is simply its own bounds starting at
            // 0,0.
            out.set(0, 0, getWidth(), getHeight());
        }

        @Override
        public View getGlassOwner() {
            return this;
        }

        @Override
        public void setGlassHidden(boolean hidden) {
            // Alpha 0 hides only the glass background, and the "Joined" text stays visible under
            // the menu.
            glassDrawable.setAlpha(hidden ? 0 : 255);
            invalidate();
        }
    }
}
