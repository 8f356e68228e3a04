/*
 * onFragmentCreate resolves the user or chat from the arguments and sets dialogId, the user id or
 * the negated chat id. It then registers three notifications, which onFragmentDestroy removes.
 * createView makes buttonsGlass first, since createHeader, called from fillItems, uses it; it adds
 * the overflow menu once and syncs the mute state. fillItems rebuilds the rows on each update: the
 * cached header, a username or phone row, the notifications check, an earnings row for bots and
 * channels, and one row per unique gift. Mute state is always read fresh from MessagesController,
 * and clearViews drops the cached views so the next build makes new ones.
 */
package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.NotificationsController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.ChatAvatarContainer;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.ProfileBalanceView;
import org.telegram.ui.Components.ProfileButtonsGlass;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.Components.blur3.drawable.color.impl.BlurredBackgroundProviderImpl;
import org.telegram.ui.Wallet.GramWallet;

import java.util.ArrayList;

/**
 * The profile of a user, a bot, a group or a channel, under the glass header: the avatar, the
 * name, action buttons on profile glass (message, mute), the username or phone, and the
 * notifications switch. The header's menu mutes or unmutes. Arguments: "user_id" or "chat_id".
 */
public class ProfileActivity extends UniversalFragment implements NotificationCenter.NotificationCenterDelegate {

    /**
     * Menu ids, kept apart from -1, which is the back button.
     */
    private static final int MENU_MUTE = 1;
    private static final int MENU_UNMUTE = 2;
    private static final int MENU_QR = 31;
    /**
     * Row ids matched in onClick; ROW_GIFT is shared by every gift row, and each row's gift is
     * carried in item.object.
     */
    private static final int ROW_USERNAME = 1;
    private static final int ROW_PHONE = 2;
    private static final int ROW_NOTIFICATIONS = 3;
    private static final int ROW_EARNINGS = 4;
    private static final int ROW_GIFT = 5;

    /**
     * The user id for a user, or the negated chat id for a group or channel; set in
     * onFragmentCreate.
     */
    private long dialogId;
    private TLRPC.User user;
    private TLRPC.Chat chat;
    /**
     * Created on the first createView and left alone by clearViews, so later builds reuse it.
     */
    private ActionBarMenuItem menuItem;
    /**
     * The text view inside the mute pill; null until createHeader runs and again after clearViews.
     */
    private TextView muteButton;
    private ProfileButtonsGlass buttonsGlass;

    public ProfileActivity(Bundle args) {
        arguments = args;
    }

    /** The profile of a dialog: a user's for a positive id, a group's or channel's for a negative one. */
    public static ProfileActivity of(long dialogId) {
        // For example, 12345 stores user_id 12345, and -100 stores chat_id 100.
        Bundle args = new Bundle();
        if (DialogObject.isUserDialog(dialogId)) {
            args.putLong("user_id", dialogId);
        } else {
            args.putLong("chat_id", -dialogId);
        }
        return new ProfileActivity(args);
    }

    @Override
    protected boolean useSimpleActionBar() {
        return true;
    }

    @Override
    public boolean onFragmentCreate() {
        MessagesController controller = MessagesController.getInstance(currentAccount);
        long userId = arguments.getLong("user_id", 0);
        long chatId = arguments.getLong("chat_id", 0);
        // When both keys are present, user_id wins.
        if (userId != 0) {
            user = controller.getUser(userId);
            dialogId = userId;
        } else if (chatId != 0) {
            chat = controller.getChat(chatId);
            dialogId = -chatId;
        }
        // Neither the user nor the chat is in MessagesController, so the fragment declines to
        // open.
        if (user == null && chat == null) {
            return false;
        }
        getNotificationCenter().addObserver(this, NotificationCenter.notificationsSettingsUpdated);
        getNotificationCenter().addObserver(this, NotificationCenter.starUserGiftsLoaded);
        getNotificationCenter().addObserver(this, NotificationCenter.walletUpdate);
        if (user != null) {
            // Only users get a gift refresh; the gift rows appear once starUserGiftsLoaded for
            // this dialog triggers a rebuild.
            org.telegram.ui.Stars.StarsController.getInstance(currentAccount).invalidateProfileGifts(dialogId);
        }
        return true;
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        // Removes the same three observers that onFragmentCreate added.
        getNotificationCenter().removeObserver(this, NotificationCenter.notificationsSettingsUpdated);
        getNotificationCenter().removeObserver(this, NotificationCenter.starUserGiftsLoaded);
        getNotificationCenter().removeObserver(this, NotificationCenter.walletUpdate);
    }

    @Override
    public View createView(Context context) {
        buttonsGlass = new ProfileButtonsGlass(glassEngine, getBaseSimpleGlass());
        View view = super.createView(context);
        simpleActionBar.setSubtitle(ChatAvatarContainer.subtitleOf(user, chat));
        simpleActionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                } else if (id == MENU_MUTE || id == MENU_UNMUTE) {
                    setMuted(id == MENU_MUTE);
                } else if (id == MENU_QR) {
                    openQrCode();
                }
            }
        });
        if (menuItem == null) {
            // the glass header outlives a rebuild of the views (a theme change), and its menu with it
            menuItem = simpleActionBar.createMenu().addItem(0, R.drawable.ic_ab_other);
            menuItem.setContentDescription(LocaleController.getString(R.string.AccDescrMoreOptions));
            menuItem.addSubItem(MENU_MUTE, R.drawable.msg_mute, LocaleController.getString(R.string.Mute));
            menuItem.addSubItem(MENU_UNMUTE, R.drawable.msg_unmute, LocaleController.getString(R.string.Unmute));
            if (user != null) {
                menuItem.addSubItem(MENU_QR, R.drawable.msg_qr_scan, LocaleController.getString(R.string.QrCode));
            }
        }
        // Brings the menu items and the mute pill in line with the current state right after the
        // views are built.
        updateMute();
        return view;
    }

    @Override
    protected CharSequence getTitle() {
        // chat is non-null whenever user is null, because onFragmentCreate returns false when both
        // are null.
        return user != null ? UserObject.getUserName(user) : chat.title;
    }

    private boolean isMuted() {
        // Topic 0 asks about the dialog as a whole.
        return MessagesController.getInstance(currentAccount).isDialogMuted(dialogId, 0);
    }

    private void setMuted(boolean mute) {
        // No view is updated here; updateMute runs from didReceivedNotification when
        // notificationsSettingsUpdated names this dialog.
        NotificationsController.getInstance(currentAccount).muteDialog(dialogId, 0, mute);
        BulletinFactory.of(this).createPillBulletin(mute ? R.drawable.msg_mute : R.drawable.msg_unmute,
            LocaleController.getString(mute ? R.string.NotificationsMutedHint : R.string.NotificationsUnmutedHint)).show();
    }

    /** Shows the menu item, the button and the switch for the current mute state. */
    private void updateMute() {
        boolean muted = isMuted();
        if (menuItem != null) {
            // Only the opposite action is offered: a muted dialog shows Unmute, an unmuted one
            // shows Mute.
            if (muted) {
                menuItem.hideSubItem(MENU_MUTE);
                menuItem.showSubItem(MENU_UNMUTE);
            } else {
                menuItem.showSubItem(MENU_MUTE);
                menuItem.hideSubItem(MENU_UNMUTE);
            }
        }
        if (muteButton != null) {
            muteButton.setText(LocaleController.getString(muted ? R.string.Unmute : R.string.Mute));
        }
        if (listView != null && listView.adapter != null) {
            // The rebuild calls fillItems again, which recomputes the notifications check from
            // isMuted.
            listView.adapter.update(true);
        }
    }

    @Override
    protected void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        // createHeader returns its cached view, so a rebuild reuses the same header.
        items.add(UItem.asCustom(createHeader(getContext())));
        // A public username takes the place of the phone, so at most one of the two shows, and
        // chats show neither.
        if (user != null && UserObject.getPublicUsername(user) != null) {
            items.add(UItem.asHeader(LocaleController.getString(R.string.Username)));
            items.add(UItem.asButton(ROW_USERNAME, "@" + UserObject.getPublicUsername(user)));
        } else if (user != null && user.phone != null && !user.phone.isEmpty()) {
            items.add(UItem.asHeader(LocaleController.getString(R.string.PhoneMobile)));
            items.add(UItem.asButton(ROW_PHONE, "+" + user.phone));
        }
        items.add(UItem.asShadow(null));
        // Checked when the dialog is not muted.
        items.add(UItem.asCheck(ROW_NOTIFICATIONS, LocaleController.getString(R.string.Notifications)).setChecked(!isMuted()));
        // a channel's and a bot's TON revenue reaches the account's earnings
        if (user != null && user.bot || ChatObject.isChannelAndNotMegaGroup(chat)) {
            // Reached for a bot user or for a channel that is not a megagroup, since && binds
            // before ||.
            items.add(UItem.asButton(ROW_EARNINGS, LocaleController.getString(R.string.GramEarningsTitle)));
        }
        // the user's unique gifts, each opening its sheet (buy, offer; or sell when it is the own one)
        ArrayList<org.telegram.tgnet.tl.TL_stars.TL_starGiftUnique> gifts = user != null ? org.telegram.ui.Stars.StarsController.getInstance(currentAccount).getProfileGifts(dialogId) : null;
        // Always null for chats, since only users have profile gifts here; no header is added
        // while the list is empty.
        if (gifts != null && !gifts.isEmpty()) {
            items.add(UItem.asHeader(LocaleController.getString(R.string.ProfileGifts)));
            for (org.telegram.tgnet.tl.TL_stars.TL_starGiftUnique gift : gifts) {
                UItem item = UItem.asButton(ROW_GIFT, org.telegram.ui.Gifts.ResaleGiftsFragment.giftRow(gift));
                // onClick reads the gift back from item.object, since every gift row shares
                // ROW_GIFT.
                item.object = gift;
                items.add(item);
            }
        }
    }

    /**
     * Cached by createHeader and cleared by clearViews; balanceView exists only on the own
     * profile.
     */
    private View header;
    private ProfileBalanceView balanceView;

    /** The avatar, the name and the row of glass action buttons; made once per view. */
    private View createHeader(Context context) {
        // Reused across adapter rebuilds until clearViews resets it.
        if (header != null) {
            return header;
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(0, AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16));

        AvatarDrawable avatarDrawable = new AvatarDrawable();
        BackupImageView avatar = new BackupImageView(context);
        avatar.setRoundRadius(AndroidUtilities.dp(45));
        if (user != null) {
            avatarDrawable.setInfo(user);
            avatar.setForUserOrChat(user, avatarDrawable);
        } else {
            avatarDrawable.setInfo(chat);
            avatar.setForUserOrChat(chat, avatarDrawable);
        }
        layout.addView(avatar, LayoutHelper.createLinear(90, 90));

        TextView name = new TextView(context);
        name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        name.setTypeface(AndroidUtilities.bold());
        name.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        name.setText(getTitle());
        layout.addView(name, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 0, 12, 0, 0));

        if (user != null && user.self) {
            // the own profile shows the wallet's balance, which opens the wallet
            ProfileBalanceView balance = balanceView = new ProfileBalanceView(context, getResourceProvider());
            GramWallet wallet = GramWallet.getInstance(currentAccount);
            // The balance is filled in once the wallet is ready; later changes come through
            // walletUpdate.
            wallet.whenReady(() -> balance.setBalance(wallet.getBalance()));
            balance.setOnClickListener(v -> presentFragment(new org.telegram.ui.Wallet.WalletActivity()));
            layout.addView(balance, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 28, 0, 8, 0, 0));
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // The pills are tinted with the avatar's color.
        buttonsGlass.setButtonColor(avatarDrawable.getColor(), true);
        addButton(buttons, LocaleController.getString(R.string.Message), v -> openChat());
        muteButton = addButton(buttons, "", v -> openMuteMenu());
        // The label names the action to take, so a muted dialog reads Unmute.
        muteButton.setText(LocaleController.getString(isMuted() ? R.string.Unmute : R.string.Mute));
        // Call is offered only for other users who are not bots.
        if (user != null && !user.self && !user.bot) {
            addButton(buttons, LocaleController.getString(R.string.Call), v -> VoIPFragment.startCall(this, user));
        }
        layout.addView(buttons, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 56, 12, 16, 12, 0));
        // Caches and returns the header in one step.
        return header = layout;
    }

    /** A glass pill holding the button's text. */
    private TextView addButton(LinearLayout row, String text, View.OnClickListener onClick) {
        android.widget.FrameLayout pill = new android.widget.FrameLayout(getContext());
        TextView button = new TextView(getContext());
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        button.setTypeface(AndroidUtilities.bold());
        button.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        button.setText(text);
        pill.setBackground(buttonsGlass.actionsFactory.create(pill)
            .setColorProvider(BlurredBackgroundProviderImpl.simpleActionBar(getResourceProvider()))
            .setRadius(AndroidUtilities.dp(14)));
        button.setOnClickListener(onClick);
        pill.addView(button, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        // A width of 0 with weight 1 makes the pills share the row equally, with 4 dp on each
        // side.
        row.addView(pill, LayoutHelper.createLinear(0, LayoutHelper.MATCH_PARENT, 1f, 4, 0, 4, 0));
        // Returns the text view, not the pill; openMuteMenu gets back to the pill through
        // getParent.
        return button;
    }

    /** The mute pill's menu over the pill: notifications on or muted, the current one checked. */
    private void openMuteMenu() {
        android.widget.FrameLayout pill = (android.widget.FrameLayout) muteButton.getParent();
        // The state is read once when the menu opens, and each option acts only if it would change
        // that state, so choosing the checked option does nothing.
        boolean muted = isMuted();
        org.telegram.ui.Components.ItemOptions options = org.telegram.ui.Components.ItemOptions.makeOptions(this, pill, false)
            .addChecked(!muted, LocaleController.getString(R.string.Unmute), () -> { if (muted) setMuted(false); })
            .addChecked(muted, LocaleController.getString(R.string.Mute), () -> { if (!muted) setMuted(true); });
        new org.telegram.ui.ActionBar.GlassPillMenuHost(getBaseSimpleGlass(), BlurredBackgroundProviderImpl.simpleActionBar(getResourceProvider()), getResourceProvider(), 0)
            .show(pill, muteButton, true, getMenuOverlay(), options);
    }

    /** Back to the chat below if it is this dialog's, else the chat opens over the profile. */
    private void openChat() {
        java.util.List<BaseFragment> stack = parentLayout.getFragmentStack();
        // The fragment directly under this one, or null when the profile is at the bottom of the
        // stack.
        BaseFragment previous = stack.size() > 1 ? stack.get(stack.size() - 2) : null;
        // For example, opening a profile from its own chat and tapping Message returns to that
        // chat instead of stacking a second one.
        if (previous instanceof ChatActivity && ((ChatActivity) previous).getDialogId() == dialogId) {
            finishFragment();
        } else {
            presentFragment(ChatActivity.of(dialogId));
        }
    }

    /** The QR code of this user's link: the own one through QrShareActivity.self. */
    private void openQrCode() {
        // Only MENU_QR leads here, and that item is added only when user is non-null.
        if (user.self) {
            presentFragment(org.telegram.ui.QrShare.QrShareActivity.self(currentAccount));
        } else {
            Bundle args = new Bundle();
            args.putLong("user_id", user.id);
            presentFragment(new org.telegram.ui.QrShare.QrShareActivity(args));
        }
    }

    @Override
    protected void onClick(UItem item, View view, int position, float x, float y) {
        if (item.id == ROW_NOTIFICATIONS) {
            // Tapping the check flips the current mute state.
            setMuted(!isMuted());
        } else if (item.id == ROW_EARNINGS) {
            presentFragment(new org.telegram.ui.TON.GramEarningsActivity());
        } else if (item.id == ROW_GIFT) {
            // The cast holds because only gift rows carry ROW_GIFT.
            org.telegram.ui.Stars.StarGiftSheet.open(this, (org.telegram.tgnet.tl.TL_stars.TL_starGiftUnique) item.object);
        }
    }

    @Override
    protected boolean onLongClick(UItem item, View view, int position, float x, float y) {
        return false;
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // args[0] is the dialog id; events for other dialogs are ignored.
        if (id == NotificationCenter.notificationsSettingsUpdated && (Long) args[0] == dialogId) {
            updateMute();
        } else if (id == NotificationCenter.starUserGiftsLoaded && (Long) args[0] == dialogId && listView != null) {
            // A rebuild picks up the freshly loaded gift rows in fillItems.
            listView.adapter.update(true);
        } else if (id == NotificationCenter.walletUpdate && balanceView != null && GramWallet.getInstance(currentAccount).isReady()) {
            // the own balance follows the wallet (a send, an incoming transfer)
            balanceView.setBalance(GramWallet.getInstance(currentAccount).getBalance());
        }
    }

    @Override
    public void clearViews() {
        super.clearViews();
        // Clears the cached views so the next build makes new ones; menuItem is kept.
        header = null;
        balanceView = null;
        muteButton = null;
    }
}
