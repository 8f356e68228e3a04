/*
 * Shows a search result as a round avatar, a bold name and a grey line under it, inside a row that
 * is always 60dp tall. setData picks the avatar and fills in missing texts from the user record,
 * and it hides the second line and re-centres the name when that line is empty. The nested Factory
 * plugs the cell into the universal list: it creates the view, binds an item's object, text and
 * subtext through setData, and compares items for diffing.
 */
package org.telegram.ui.Cells;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalRecyclerView;

/** A person or chat found by a search: avatar, name and, below it, the username or a status. */
public class ProfileSearchCell extends FrameLayout {

    private final BackupImageView avatarImageView;
    private final AvatarDrawable avatarDrawable = new AvatarDrawable();
    private final TextView nameTextView;
    private final TextView statusTextView;

    public ProfileSearchCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        avatarImageView = new BackupImageView(context);
        avatarImageView.setRoundRadius(dp(23));
        // 46dp avatar with a 23dp round radius, which makes it a full circle; 14dp from the edge
        // and vertically centred in the 60dp row.
        addView(avatarImageView, LayoutHelper.createFrame(46, 46, (LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL, 14, 0, 14, 0));
        nameTextView = new TextView(context);
        nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        nameTextView.setTypeface(AndroidUtilities.bold());
        nameTextView.setSingleLine(true);
        nameTextView.setEllipsize(TextUtils.TruncateAt.END);
        nameTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        // The name starts 72dp in, which is 14dp margin + 46dp avatar + 12dp gap. It is 9dp from
        // the top while a status line is shown.
        addView(nameTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | (LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT), LocaleController.isRTL ? 14 : 72, 9, LocaleController.isRTL ? 72 : 14, 0));
        statusTextView = new TextView(context);
        statusTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        statusTextView.setSingleLine(true);
        statusTextView.setEllipsize(TextUtils.TruncateAt.END);
        statusTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
        addView(statusTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | (LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT), LocaleController.isRTL ? 14 : 72, 32, LocaleController.isRTL ? 72 : 14, 0));
    }

    /** Shows the user or chat; a null name or status falls back to its name and @username. */
    public void setData(TLObject object, Object encryptedChat, CharSequence name, CharSequence status, boolean needCount, boolean savedMessages) {
        // Only a user can fill missing texts. For a chat, a null name or status stays null and
        // shows as empty.
        if (object instanceof TLRPC.User) {
            TLRPC.User user = (TLRPC.User) object;
            avatarDrawable.setInfo(user);
            if (name == null) {
                // A caller-supplied name always wins; the user's display name is used only when
                // none was passed.
                name = UserObject.getUserName(user);
            }
            if (status == null) {
                String username = UserObject.getPublicUsername(user);
                // A user without a public username gets a null status, which hides the second line
                // below.
                status = TextUtils.isEmpty(username) ? null : "@" + username;
            }
        } else if (object instanceof TLRPC.Chat) {
            avatarDrawable.setInfo((TLRPC.Chat) object);
        }
        // The drawable set up above is the placeholder the image view shows until the real avatar
        // loads.
        avatarImageView.setForUserOrChat(object, avatarDrawable);
        nameTextView.setText(name);
        statusTextView.setText(status);
        // An empty status removes the line (GONE, not INVISIBLE) and moves the name's top margin
        // from 9dp to 20dp, so the single name line sits near the row's middle.
        statusTextView.setVisibility(TextUtils.isEmpty(status) ? GONE : VISIBLE);
        ((LayoutParams) nameTextView.getLayoutParams()).topMargin = dp(TextUtils.isEmpty(status) ? 20 : 9);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Forces a 60dp height whatever the parent allows; the children are then measured inside
        // that exact height.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(dp(60), MeasureSpec.EXACTLY));
    }

    /**
     * The static block registers one Factory instance when the class initialises; the list can
     * only build these cells once it has done so.
     */
    public static class Factory extends UItem.UItemFactory<ProfileSearchCell> {
        static { setup(new Factory()); }

        @Override
        public ProfileSearchCell createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
            return new ProfileSearchCell(context, resourcesProvider);
        }

        @Override
        public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
            ((ProfileSearchCell) view).setData((TLObject) item.object, null, item.text, item.subtext, false, false);
        }

        @Override
        public boolean equals(UItem a, UItem b) {
            // Two items are the same row only when they hold the very same object reference; equal
            // contents in different objects count as different rows.
            return a.object == b.object;
        }

        @Override
        public boolean contentsEquals(UItem a, UItem b) {
            // A row is redrawn only when the object, text or subtext changed; TextUtils.equals
            // treats two nulls as equal.
            return a.object == b.object && TextUtils.equals(a.text, b.text) && TextUtils.equals(a.subtext, b.subtext);
        }
    }
}
