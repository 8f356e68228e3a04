/*
 * Builds a dialog whose content is assembled only in onCreate, from fields that the Builder or the
 * setters fill in beforehand. Style 3 makes a rounded card holding a spinner. Any other style
 * makes a card that stacks an optional coloured top, a title, a scrollable message, a custom view
 * and a right-aligned row of buttons. The card sits centred in a full-screen transparent container
 * with a dim behind it, and taps on the container cancel the dialog except in style 3. A delayed
 * show is tracked through one Runnable, so dismiss can cancel it before the dialog appears.
 */
package org.telegram.ui.ActionBar;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.ui.Components.LayoutHelper;

/**
 * A dialog with an optional coloured top, a title, a message or a custom view and up to two
 * buttons. Type 3 is a small progress spinner with no text.
 */
public class AlertDialog extends Dialog {

    public static final int BUTTON_POSITIVE = DialogInterface.BUTTON_POSITIVE;
    public static final int BUTTON_NEGATIVE = DialogInterface.BUTTON_NEGATIVE;

    private final int progressViewStyle;
    private final Theme.ResourcesProvider resourcesProvider;
    private CharSequence title, message;
    private View customView;
    /**
     * Top margin above the custom view, passed to LayoutHelper.createLinear.
     */
    private int customViewOffset = 12;
    /**
     * Any value not above 0, such as the default -1, lets onCreate choose the width; a positive
     * value is used as it is.
     */
    private int width = -1;
    private CharSequence positiveText, negativeText;
    private DialogInterface.OnClickListener positiveListener, negativeListener;
    /**
     * Zero means no coloured top; Builder.setTopAnimation sets it.
     */
    private int topHeight;
    private int topBackgroundColor;
    /**
     * When true, each button click dismisses the dialog after calling that button's listener.
     */
    private boolean dismissDialogByButtons = true;
    private LinearLayout buttonsLayout;
    /**
     * A single shared instance, so showDelayed and dismiss can cancel the same pending post.
     */
    private final Runnable showRunnable = this::show;

    public AlertDialog(Context context, int progressStyle) {
        this(context, progressStyle, null);
    }

    public AlertDialog(Context context, int progressStyle, Theme.ResourcesProvider resourcesProvider) {
        // The translucent, title-less theme lets onCreate draw its own card and dim.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.progressViewStyle = progressStyle;
        this.resourcesProvider = resourcesProvider;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Dialog runs onCreate once, on the first show, so the title, message, buttons and other
        // fields must be set before then. Setters called later do not rebuild the views.
        super.onCreate(savedInstanceState);
        final int background = Theme.getColor(Theme.key_dialogBackground, resourcesProvider);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // Style 3 is an 86 by 86 spinner on an 18dp rounded card. It cannot be cancelled with the
        // back key or by tapping outside.
        if (progressViewStyle == 3) {
            root.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(18), background));
            root.addView(new ProgressBar(getContext()), LayoutHelper.createLinear(86, 86));
            setCancelable(false);
        } else {
            root.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(12), background));
            // The top band is a rounded view topHeight + 40 tall. Example: a size of 72 gives 112.
            if (topHeight > 0) {
                View top = new View(getContext());
                top.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(12), topBackgroundColor));
                root.addView(top, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, topHeight + 40));
            }
            if (title != null) {
                TextView titleView = new TextView(getContext());
                titleView.setText(title);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                titleView.setTypeface(AndroidUtilities.bold());
                titleView.setTextColor(Theme.getColor(Theme.key_dialogTextBlack, resourcesProvider));
                titleView.setGravity(LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT);
                root.addView(titleView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 24, 19, 24, 0));
            }
            if (message != null) {
                TextView messageView = new TextView(getContext());
                messageView.setText(message);
                messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                messageView.setTextColor(Theme.getColor(Theme.key_dialogTextBlack, resourcesProvider));
                messageView.setLinkTextColor(Theme.getColor(Theme.key_dialogTextBlue, resourcesProvider));
                messageView.setMovementMethod(LinkMovementMethod.getInstance());
                ScrollView scroll = new ScrollView(getContext());
                scroll.addView(messageView);
                // Weight 1 makes the message scroll take only the space that is left, so a long
                // message scrolls while the buttons stay visible. Its top margin is 19 without a
                // title and 10 below one.
                root.addView(scroll, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 1f, 24, title == null ? 19 : 10, 24, 0));
            }
            if (customView != null) {
                AndroidUtilities.removeFromParent(customView);
                root.addView(customView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, customViewOffset, 0, 0));
            }
            buttonsLayout = new LinearLayout(getContext());
            buttonsLayout.setGravity(Gravity.RIGHT);
            // The negative button is added before the positive one in a right-aligned row, so when
            // both are set the positive button ends up rightmost. A null text skips that button.
            addButton(negativeText, negativeListener, BUTTON_NEGATIVE);
            addButton(positiveText, positiveListener, BUTTON_POSITIVE);
            root.addView(buttonsLayout, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 8, 8, 8, 8));
        }
        FrameLayout container = new FrameLayout(getContext());
        // The container fills the window, so taps outside the card land here and cancel the
        // dialog, except in style 3.
        container.setOnClickListener(v -> {
            if (progressViewStyle != 3) cancel();
        });
        // A clickable root consumes taps on the card itself, so they do not reach the container's
        // cancel listener.
        root.setClickable(true);
        // The width is wrapped in style 3; otherwise it is the set width, or else the screen width
        // minus 48dp, capped at 356dp. Example at density 3 on a 1080px screen: min(1080 − 144,
        // 1068) = 936px.
        int w = progressViewStyle == 3 ? LayoutHelper.WRAP_CONTENT : width > 0 ? width : Math.min(AndroidUtilities.displaySize.x - AndroidUtilities.dp(48), AndroidUtilities.dp(356));
        container.addView(root, new FrameLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(container);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0));
        // The full-screen layout lets the container cover everything behind the card, and that
        // area is dimmed to half.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(0.5f);
    }

    private void addButton(CharSequence text, DialogInterface.OnClickListener listener, int which) {
        if (text == null) return;
        TextView button = new TextView(getContext());
        // The text is shown upper-cased; toString drops any spans in the given text.
        button.setText(text.toString().toUpperCase());
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        button.setTypeface(AndroidUtilities.bold());
        button.setTextColor(Theme.getColor(Theme.key_dialogTextBlue, resourcesProvider));
        button.setGravity(Gravity.CENTER);
        button.setMinWidth(AndroidUtilities.dp(64));
        button.setPadding(AndroidUtilities.dp(10), 0, AndroidUtilities.dp(10), 0);
        button.setBackground(Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector, resourcesProvider), Theme.RIPPLE_MASK_ALL));
        // The tag is the button constant, which getButton searches for.
        button.setTag(which);
        button.setOnClickListener(v -> {
            // The listener runs first, with this dialog and the button constant. The dialog then
            // closes unless setDismissDialogByButtons(false) was called.
            if (listener != null) listener.onClick(this, which);
            if (dismissDialogByButtons) dismiss();
        });
        buttonsLayout.addView(button, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 36));
    }

    public View getButton(int which) {
        // Returns null before onCreate has built the buttons, or when that button's text was null.
        return buttonsLayout != null ? buttonsLayout.findViewWithTag(which) : null;
    }

    public void setDismissDialogByButtons(boolean value) {
        dismissDialogByButtons = value;
    }

    /** Shows the dialog after the delay unless it is dismissed before that. */
    public void showDelayed(long delay) {
        // Removing any pending show first means repeated calls restart the delay instead of
        // queueing several shows.
        AndroidUtilities.cancelRunOnUIThread(showRunnable);
        AndroidUtilities.runOnUIThread(showRunnable, delay);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Only stores the title for onCreate. It neither updates a title view that is already
        // built nor sets Dialog's own window title.
        this.title = title;
    }

    public void setMessage(CharSequence message) {
        this.message = message;
    }

    @Override
    public void dismiss() {
        // Cancelling the pending show lets dismiss stop a delayed dialog that has not appeared
        // yet. super.dismiss runs only while the dialog is showing.
        AndroidUtilities.cancelRunOnUIThread(showRunnable);
        if (isShowing()) super.dismiss();
    }

    public static class Builder {

        /**
         * Each Builder creates one dialog in its constructor, and every setter writes that
         * dialog's fields directly. create and show return the same instance.
         */
        protected final AlertDialog alertDialog;

        public Builder(Context context) {
            this(context, 0, null);
        }

        public Builder(Context context, Theme.ResourcesProvider resourcesProvider) {
            this(context, 0, resourcesProvider);
        }

        public Builder(Context context, int progressViewStyle, Theme.ResourcesProvider resourcesProvider) {
            alertDialog = new AlertDialog(context, progressViewStyle, resourcesProvider);
        }

        public Builder setTitle(CharSequence title) {
            alertDialog.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            alertDialog.message = message;
            return this;
        }

        public Builder setView(View view) {
            alertDialog.customView = view;
            return this;
        }

        public Builder setCustomViewOffset(int offset) {
            alertDialog.customViewOffset = offset;
            return this;
        }

        public Builder setWidth(int width) {
            alertDialog.width = width;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            alertDialog.positiveText = text;
            alertDialog.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            alertDialog.negativeText = text;
            alertDialog.negativeListener = listener;
            return this;
        }

        /** The animation itself is not drawn here; its size and colour make the dialog's top. */
        public Builder setTopAnimation(int resId, int size, boolean autoRepeat, int backgroundColor) {
            // Only size and backgroundColor are kept. A size of 0 or less leaves the dialog
            // without a top band.
            alertDialog.topHeight = size;
            alertDialog.topBackgroundColor = backgroundColor;
            return this;
        }

        public Builder setTopBackgroundColorKey(int key, Theme.ResourcesProvider resourcesProvider) {
            // Replaces only the colour. The band appears only if setTopAnimation gave a positive
            // size, and whichever of the two methods is called last sets the colour.
            alertDialog.topBackgroundColor = Theme.getColor(key, resourcesProvider);
            return this;
        }

        public AlertDialog create() {
            return alertDialog;
        }

        public AlertDialog show() {
            // The first show runs onCreate, which builds the views from the fields set so far.
            alertDialog.show();
            return alertDialog;
        }
    }
}
