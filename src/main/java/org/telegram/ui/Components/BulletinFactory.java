/*
 * Builds short bottom notices (Bulletin) over either a fragment or a bare FrameLayout container,
 * and shows error text over the screen on top. The static of methods pick the host, and global
 * looks up the top fragment through LaunchActivity. Each instance method builds a layout, usually
 * a LottieLayout from layout, and hands it to create, which attaches it to the fragment when there
 * is one and to the container otherwise. The create methods return an unshown Bulletin, so the
 * caller must call show(). showError and showForError call it themselves.
 */
package org.telegram.ui.Components;

import android.text.TextUtils;
import android.widget.FrameLayout;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.LaunchActivity;

/**
 * Builds the common bulletins for a fragment or a container.
 */
public final class BulletinFactory {

    /**
     * The static of methods set one of fragment and containerLayout and leave the other null;
     * create prefers the fragment, while layout and createPillBulletin take their Context from the
     * container first.
     */
    private final BaseFragment fragment;
    private final FrameLayout containerLayout;
    private final Theme.ResourcesProvider resourcesProvider;

    private BulletinFactory(BaseFragment fragment, FrameLayout containerLayout, Theme.ResourcesProvider resourcesProvider) {
        this.fragment = fragment;
        this.containerLayout = containerLayout;
        this.resourcesProvider = resourcesProvider;
    }

    public static BulletinFactory of(BaseFragment fragment) {
        // The fragment's own resources provider themes every layout built here, and is null when
        // the fragment is null.
        return new BulletinFactory(fragment, null, fragment != null ? fragment.getResourceProvider() : null);
    }

    public static BulletinFactory of(FrameLayout containerLayout, Theme.ResourcesProvider resourcesProvider) {
        return new BulletinFactory(null, containerLayout, resourcesProvider);
    }

    /** A factory over the screen on top, or null when there is none. */
    public static BulletinFactory global() {
        // Null here makes global return null, so every caller of global must check for it, as
        // showError does.
        BaseFragment fragment = LaunchActivity.getSafeLastFragment();
        return fragment == null ? null : of(fragment);
    }

    /**
     * With no fragment on top the error is dropped without any notice.
     */
    public static void showError(String error) {
        BulletinFactory factory = global();
        if (factory != null) {
            factory.createErrorBulletin(error).show();
        }
    }

    /** Shows the server's error text over the screen on top. */
    public static void showError(TLRPC.TL_error error) {
        // A null TL_error passes a null text on instead of failing here.
        showError(error == null ? null : error.text);
    }

    /** Shows the error over the given container (e.g. a sheet's top bulletin container). */
    public static void showError(String error, FrameLayout containerLayout, Theme.ResourcesProvider resourcesProvider) {
        of(containerLayout, resourcesProvider).createErrorBulletin(error).show();
    }

    public static Bulletin createMuteBulletin(BaseFragment fragment, boolean muted, Theme.ResourcesProvider resourcesProvider) {
        // Icon 0 is the same icon that the error and copy bulletins use; the muted flag picks the
        // hint text, so passing the new state shows "muted" right after muting.
        return of(fragment).createSimpleBulletin(0, LocaleController.getString(muted ? R.string.NotificationsMutedHint : R.string.NotificationsUnmutedHint));
    }

    private Bulletin create(Bulletin.Layout layout, int duration) {
        // Bulletin.make has an overload for each host, and this picks the one that matches how the
        // factory was built.
        return fragment != null ? Bulletin.make(fragment, layout, duration) : Bulletin.make(containerLayout, layout, duration);
    }

    private Bulletin.LottieLayout layout(int iconRawId, CharSequence text) {
        Bulletin.LottieLayout layout = new Bulletin.LottieLayout(containerLayout != null ? containerLayout.getContext() : fragment.getContext(), resourcesProvider);
        layout.setIcon(iconRawId);
        layout.textView.setText(text);
        return layout;
    }

    public Bulletin createSimpleBulletin(int iconRawId, CharSequence text) {
        // Plain bulletins use the short duration; the versions with a button further down default
        // to the long one.
        return create(layout(iconRawId, text), Bulletin.DURATION_SHORT);
    }

    public Bulletin createSimpleBulletin(CharSequence title, CharSequence text) {
        // Title and text become one two-line text, e.g. "Saved" and "3 items" give "Saved\n3
        // items".
        return createSimpleBulletin(0, TextUtils.concat(title, "\n", text));
    }

    public Bulletin createSimpleBulletin(int iconRawId, CharSequence title, CharSequence text) {
        return createSimpleBulletin(iconRawId, TextUtils.concat(title, "\n", text));
    }

    public Bulletin createSimpleBulletin(int iconRawId, CharSequence text, CharSequence button, Runnable onButtonClick) {
        return createSimpleBulletin(iconRawId, text, button, Bulletin.DURATION_LONG, onButtonClick);
    }

    public Bulletin createSimpleBulletin(int iconRawId, CharSequence text, CharSequence button, int duration, Runnable onButtonClick) {
        Bulletin.LottieLayout layout = layout(iconRawId, text);
        // The button is an UndoButton whose undo action is the caller's Runnable, so tapping it
        // runs onButtonClick.
        layout.setButton(new Bulletin.UndoButton(layout.getContext(), true, resourcesProvider).setText(button).setUndoAction(onButtonClick));
        return create(layout, duration);
    }

    public Bulletin createSimpleBulletin(int iconRawId, CharSequence title, CharSequence subtitle, CharSequence button, Runnable onButtonClick) {
        return createSimpleBulletin(iconRawId, TextUtils.concat(title, "\n", subtitle), button, Bulletin.DURATION_LONG, onButtonClick);
    }

    /** A pill-shaped notice with an icon, as the glass screens show them. */
    public Bulletin createPillBulletin(int iconResId, CharSequence text) {
        // Unlike layout, this takes a drawable resource id through ContextCompat and not a raw
        // Lottie id.
        android.content.Context context = containerLayout != null ? containerLayout.getContext() : fragment.getContext();
        return create(new PillBulletinLayout(context, resourcesProvider, androidx.core.content.ContextCompat.getDrawable(context, iconResId), text), Bulletin.DURATION_SHORT);
    }

    public Bulletin createErrorBulletin(CharSequence text) {
        return createSimpleBulletin(0, text);
    }

    public Bulletin createErrorBulletin(CharSequence text, Theme.ResourcesProvider resourcesProvider) {
        return createSimpleBulletin(0, text);
    }

    public Bulletin createCopyBulletin(String text) {
        return createSimpleBulletin(0, text);
    }

    public void showForError(TLRPC.TL_error error) {
        showForError(error == null ? null : error.text);
    }

    public void showForError(String error) {
        // The server text is put into the UnknownErrorCode string; a null error formats a null
        // argument.
        createErrorBulletin(LocaleController.formatString(R.string.UnknownErrorCode, error)).show();
    }

    /** A bulletin with the sticker (document) as its icon. */
    public Bulletin createEmojiBulletin(TLRPC.Document document, CharSequence text) {
        // The text layout is built with icon 0 and the sticker image is added on top of it as a
        // separate child.
        Bulletin.LottieLayout layout = layout(0, text);
        BackupImageView image = new BackupImageView(layout.getContext());
        image.setImage(org.telegram.messenger.ImageLocation.getForDocument(document), "28_28", (android.graphics.drawable.Drawable) null, document);
        // The image is 28dp square at the left, vertically centred, with 14dp margins at the sides
        // and 10dp above and below.
        layout.addView(image, LayoutHelper.createFrame(28, 28, android.view.Gravity.LEFT | android.view.Gravity.CENTER_VERTICAL, 14, 10, 14, 10));
        return create(layout, Bulletin.DURATION_SHORT);
    }
}
