/*
 * ThemeBind applies theme colors to views and records, for each view, which theme key and
 * transform produced each color it set, so that later theme changes can reapply them. Every bind
 * call resolves a color, writes it to the view or drawable, and stores a Binding in a Bindings
 * object kept in the view's R.id.theme_bind tag. update(view) resolves each Binding again and
 * writes the new color only when the view still shows the last color written or already shows the
 * new one, so colors changed by other code are left alone. updateTree, updateAll and
 * collectColorKeys walk view hierarchies, including RecyclerView children, with a Walker that is
 * reused unless it is already busy.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.core.util.Consumer;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.R;
import org.telegram.ui.Components.AnimatedTextView;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.RadioButton;
import org.telegram.ui.Components.RecyclerListView;

public final class ThemeBind {

    /**
     * Operation codes that resolve uses to derive the final color from the base key. Only OP_BLEND
     * and OP_BLEND_OVER read key2. The float value is an alpha for OP_ALPHA, a multiplier for
     * OP_MULT_ALPHA and a blend fraction for OP_BLEND.
     */
    private static final int OP_NONE = 0;
    private static final int OP_ALPHA = 1;
    private static final int OP_MULT_ALPHA = 2;
    private static final int OP_BLEND = 3;
    private static final int OP_BLEND_OVER = 4;
    private static final int OP_ADAPTIVE_RIPPLE = 5;

    /**
     * Indices into Bindings.slots, the fixed array of per-view bindings; SLOTS is the array
     * length. A new fixed slot must stay below SLOTS and be handled in apply, or update will
     * silently skip it.
     */
    private static final int TEXT = 0;
    private static final int HINT = 1;
    private static final int LINK = 2;
    private static final int HIGHLIGHT = 3;
    private static final int BACKGROUND = 4;
    private static final int COLOR_FILTER = 5;
    private static final int SLOTS = 6;

    /**
     * Identifiers for the built-in bindings held in the Bindings.custom list. custom() takes
     * caller-chosen slot numbers from the same number space, and customBinding matches on slot
     * alone. A custom call using one of these values therefore reuses and overwrites the built-in
     * binding for that view.
     */
    private static final int SLOT_AB_ITEMS = 1;
    private static final int SLOT_AB_ITEMS_AM = 2;
    private static final int SLOT_AB_SELECTOR = 3;
    private static final int SLOT_AB_SELECTOR_AM = 4;
    private static final int SLOT_AB_TITLE = 5;
    private static final int SLOT_AB_SUBTITLE = 6;
    private static final int SLOT_LIST_SELECTOR = 20;
    private static final int SLOT_LIST_GLOW = 21;
    private static final int SLOT_THEMED_BACKGROUND = 22;
    private static final int SLOT_RADIO = 23;
    private static final int SLOT_RADIO_CHECKED = 24;
    private static final int SLOT_CURSOR = 30;
    private static final int SLOT_LINE = 31;
    private static final int SLOT_LINE_ACTIVE = 32;
    private static final int SLOT_LINE_ERROR = 33;
    private static final int SLOT_EDIT_HINT = 34;
    private static final int SLOT_EDIT_HEADER_HINT = 35;
    private static final int SLOT_EDIT_HANDLES = 36;

    /**
     * Walker modes. VISIT_UPDATE reapplies colors on each view; VISIT_KEYS only adds each view's
     * color keys to a set.
     */
    private static final int VISIT_UPDATE = 0;
    private static final int VISIT_KEYS = 1;

    private ThemeBind() {}

    /**
     * Immutable description of how to derive a color: a base key, an optional second key (-1 when
     * unused), an operation and its parameter. The factory methods below are the only way to build
     * one.
     */
    public static final class Spec {
        final int key;
        final int key2;
        final int op;
        final float value;

        private Spec(int key, int key2, int op, float value) {
            this.key = key;
            this.key2 = key2;
            this.op = op;
            this.value = value;
        }
    }

    /**
     * The value is truncated to int in resolve and replaces the base color's alpha rather than
     * scaling it. For example, alpha(key, 0x33) turns 0xFF2196F3 into 0x332196F3.
     * ColorUtils.setAlphaComponent rejects values outside 0 to 255 when the color is resolved.
     */
    public static Spec alpha(int key, int alpha) {
        return new Spec(key, -1, OP_ALPHA, alpha);
    }

    /**
     * The multiplier is kept as a float and handed to Theme.multAlpha each time the color is
     * resolved.
     */
    public static Spec multAlpha(int key, float multiplier) {
        return new Spec(key, -1, OP_MULT_ALPHA, multiplier);
    }

    /**
     * At resolve time the base key's color is passed to Theme.AdaptiveRipple.calcRippleColor.
     */
    public static Spec adaptiveRipple(int key) {
        return new Spec(key, -1, OP_ADAPTIVE_RIPPLE, 0);
    }

    public static Spec of(int key) {
        return new Spec(key, -1, OP_NONE, 0);
    }

    /**
     * Argument order matters: bgKey becomes the first argument of Theme.blendOver and overlayKey
     * the second.
     */
    public static Spec blendOver(int bgKey, int overlayKey) {
        return new Spec(bgKey, overlayKey, OP_BLEND_OVER, 0);
    }

    /**
     * amount is the ColorUtils.blendARGB ratio: 0 yields key's color, 1 yields key2's color, and
     * 0.5 averages each channel, so 0xFF000000 and 0xFFFFFFFF give about 0xFF7F7F7F.
     */
    public static Spec blend(int key, int key2, float amount) {
        return new Spec(key, key2, OP_BLEND, amount);
    }

    /**
     * A provider counts as a lambda when its class is synthetic or its name contains either marker
     * checked here. Binding.set uses this result to choose a strong reference instead of a weak
     * one.
     */
    private static boolean isLambda(Object provider) {
        final Class<?> c = provider.getClass();
        return c.isSynthetic() || c.getName().contains("$$Lambda") || c.getName().contains("$$ExternalSynthetic");
    }

    /**
     * Central color derivation used by every bind path and by every later update. key is always
     * looked up. key2 is looked up only for the two blend operations. Any unknown op falls through
     * to the plain color, so a Spec built with a bad op still yields key's color.
     */
    private static int resolve(int key, int key2, int op, float value, Theme.ResourcesProvider resourcesProvider) {
        final int color = Theme.getColor(key, resourcesProvider);
        switch (op) {
            case OP_ALPHA:
                return ColorUtils.setAlphaComponent(color, (int) value);
            case OP_MULT_ALPHA:
                return Theme.multAlpha(color, value);
            case OP_BLEND:
                return ColorUtils.blendARGB(color, Theme.getColor(key2, resourcesProvider), value);
            case OP_BLEND_OVER:
                return Theme.blendOver(color, Theme.getColor(key2, resourcesProvider));
            case OP_ADAPTIVE_RIPPLE:
                return Theme.AdaptiveRipple.calcRippleColor(color);
            case OP_NONE:
            default:
                return color;
        }
    }

    /**
     * Overloads without a provider pass null, and each overload ends in bindText with a fixed or
     * Spec-derived key, key2, op and value.
     */
    public static void textColor(TextView view, int key) {
        textColor(view, key, null);
    }

    public static void textColor(TextView view, int key, Theme.ResourcesProvider resourcesProvider) {
        bindText(view, key, -1, OP_NONE, 0, resourcesProvider);
    }

    public static void textColor(TextView view, Spec spec) {
        textColor(view, spec, null);
    }

    public static void textColor(TextView view, Spec spec, Theme.ResourcesProvider resourcesProvider) {
        bindText(view, spec.key, spec.key2, spec.op, spec.value, resourcesProvider);
    }

    public static void textColor(SimpleTextView view, int key) {
        textColor(view, key, null);
    }

    public static void textColor(SimpleTextView view, int key, Theme.ResourcesProvider resourcesProvider) {
        bindText(view, key, -1, OP_NONE, 0, resourcesProvider);
    }

    public static void textColor(SimpleTextView view, Spec spec) {
        textColor(view, spec, null);
    }

    public static void textColor(SimpleTextView view, Spec spec, Theme.ResourcesProvider resourcesProvider) {
        bindText(view, spec.key, spec.key2, spec.op, spec.value, resourcesProvider);
    }

    public static void textColor(AnimatedTextView view, int key) {
        textColor(view, key, null);
    }

    public static void textColor(AnimatedTextView view, int key, Theme.ResourcesProvider resourcesProvider) {
        bindText(view, key, -1, OP_NONE, 0, resourcesProvider);
    }

    public static void textColor(AnimatedTextView view, Spec spec) {
        textColor(view, spec, null);
    }

    public static void textColor(AnimatedTextView view, Spec spec, Theme.ResourcesProvider resourcesProvider) {
        bindText(view, spec.key, spec.key2, spec.op, spec.value, resourcesProvider);
    }

    /**
     * The final else casts to AnimatedTextView, so this method depends on the public overloads
     * passing only TextView, SimpleTextView or AnimatedTextView. The color is written to the view
     * before it is recorded, so the TEXT binding's applied value is exactly what the view
     * received. A repeated call replaces the key but reuses the same Binding object.
     */
    private static void bindText(View view, int key, int key2, int op, float value, Theme.ResourcesProvider resourcesProvider) {
        final int color = resolve(key, key2, op, value, resourcesProvider);
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        } else if (view instanceof SimpleTextView) {
            ((SimpleTextView) view).setTextColor(color);
        } else {
            ((AnimatedTextView) view).setTextColor(color);
        }
        // appliedObject is null here because text bindings are checked by comparing color values,
        // not object identity.
        put(view, TEXT, key, key2, op, value, resourcesProvider, color, null);
    }

    public static void hintTextColor(TextView view, int key) {
        hintTextColor(view, key, null);
    }

    public static void hintTextColor(TextView view, int key, Theme.ResourcesProvider resourcesProvider) {
        bindTextView(view, HINT, key, -1, OP_NONE, 0, resourcesProvider);
    }

    public static void hintTextColor(TextView view, Spec spec) {
        hintTextColor(view, spec, null);
    }

    public static void hintTextColor(TextView view, Spec spec, Theme.ResourcesProvider resourcesProvider) {
        bindTextView(view, HINT, spec.key, spec.key2, spec.op, spec.value, resourcesProvider);
    }

    public static void linkTextColor(TextView view, int key) {
        linkTextColor(view, key, null);
    }

    public static void linkTextColor(TextView view, int key, Theme.ResourcesProvider resourcesProvider) {
        bindTextView(view, LINK, key, -1, OP_NONE, 0, resourcesProvider);
    }

    public static void linkTextColor(TextView view, Spec spec) {
        linkTextColor(view, spec, null);
    }

    public static void linkTextColor(TextView view, Spec spec, Theme.ResourcesProvider resourcesProvider) {
        bindTextView(view, LINK, spec.key, spec.key2, spec.op, spec.value, resourcesProvider);
    }

    public static void highlightColor(TextView view, int key) {
        highlightColor(view, key, null);
    }

    public static void highlightColor(TextView view, int key, Theme.ResourcesProvider resourcesProvider) {
        bindTextView(view, HIGHLIGHT, key, -1, OP_NONE, 0, resourcesProvider);
    }

    public static void highlightColor(TextView view, Spec spec) {
        highlightColor(view, spec, null);
    }

    public static void highlightColor(TextView view, Spec spec, Theme.ResourcesProvider resourcesProvider) {
        bindTextView(view, HIGHLIGHT, spec.key, spec.key2, spec.op, spec.value, resourcesProvider);
    }

    /**
     * HINT, LINK and HIGHLIGHT each have their own fixed slot, so all three can be bound on one
     * TextView at once. A slot value outside those three writes nothing but is still recorded.
     */
    private static void bindTextView(TextView view, int slot, int key, int key2, int op, float value, Theme.ResourcesProvider resourcesProvider) {
        final int color = resolve(key, key2, op, value, resourcesProvider);
        switch (slot) {
            case HINT:
                view.setHintTextColor(color);
                break;
            case LINK:
                view.setLinkTextColor(color);
                break;
            case HIGHLIGHT:
                view.setHighlightColor(color);
                break;
        }
        put(view, slot, key, key2, op, value, resourcesProvider, color, null);
    }

    public static void backgroundColor(View view, int key) {
        backgroundColor(view, key, null);
    }

    public static void backgroundColor(View view, int key, Theme.ResourcesProvider resourcesProvider) {
        bindBackground(view, key, -1, OP_NONE, 0, resourcesProvider);
    }

    public static void backgroundColor(View view, Spec spec) {
        backgroundColor(view, spec, null);
    }

    public static void backgroundColor(View view, Spec spec, Theme.ResourcesProvider resourcesProvider) {
        bindBackground(view, spec.key, spec.key2, spec.op, spec.value, resourcesProvider);
    }

    /**
     * Writing through setBackgroundColor matters: for ordinary views, apply later reads the
     * current color back only when the background is a ColorDrawable.
     */
    private static void bindBackground(View view, int key, int key2, int op, float value, Theme.ResourcesProvider resourcesProvider) {
        final int color = resolve(key, key2, op, value, resourcesProvider);
        view.setBackgroundColor(color);
        put(view, BACKGROUND, key, key2, op, value, resourcesProvider, color, null);
    }

    public static void colorFilter(ImageView view, int key, PorterDuff.Mode mode) {
        colorFilter(view, key, null, mode);
    }

    public static void colorFilter(ImageView view, int key, Theme.ResourcesProvider resourcesProvider, PorterDuff.Mode mode) {
        bindColorFilter(view, key, -1, OP_NONE, 0, resourcesProvider, mode);
    }

    public static void colorFilter(ImageView view, Spec spec, PorterDuff.Mode mode) {
        colorFilter(view, spec, null, mode);
    }

    public static void colorFilter(ImageView view, Spec spec, Theme.ResourcesProvider resourcesProvider, PorterDuff.Mode mode) {
        bindColorFilter(view, spec.key, spec.key2, spec.op, spec.value, resourcesProvider, mode);
    }

    /**
     * The filter object itself is kept as appliedObject. apply then treats any other filter found
     * on the ImageView as an outside change. The mode is stored so apply can build an equivalent
     * filter with the new color.
     */
    private static void bindColorFilter(ImageView view, int key, int key2, int op, float value, Theme.ResourcesProvider resourcesProvider, PorterDuff.Mode mode) {
        final int color = resolve(key, key2, op, value, resourcesProvider);
        final PorterDuffColorFilter filter = new PorterDuffColorFilter(color, mode);
        view.setColorFilter(filter);
        final Binding binding = put(view, COLOR_FILTER, key, key2, op, value, resourcesProvider, color, filter);
        binding.mode = mode;
    }

    public static void drawableColorFilter(View owner, Drawable drawable, int key, PorterDuff.Mode mode) {
        drawableColorFilter(owner, drawable, key, null, mode);
    }

    public static void drawableColorFilter(View owner, Drawable drawable, int key, Theme.ResourcesProvider resourcesProvider, PorterDuff.Mode mode) {
        bindDrawable(owner, drawable, key, -1, OP_NONE, 0, resourcesProvider, mode);
    }

    public static void drawableColorFilter(View owner, Drawable drawable, Spec spec, PorterDuff.Mode mode) {
        drawableColorFilter(owner, drawable, spec, null, mode);
    }

    public static void drawableColorFilter(View owner, Drawable drawable, Spec spec, Theme.ResourcesProvider resourcesProvider, PorterDuff.Mode mode) {
        bindDrawable(owner, drawable, spec.key, spec.key2, spec.op, spec.value, resourcesProvider, mode);
    }

    /**
     * The filter is applied even when owner is null, but with no owner nothing is recorded, so
     * such a drawable never follows theme changes.
     */
    private static void bindDrawable(View owner, Drawable drawable, int key, int key2, int op, float value, Theme.ResourcesProvider resourcesProvider, PorterDuff.Mode mode) {
        final int color = resolve(key, key2, op, value, resourcesProvider);
        final PorterDuffColorFilter filter = new PorterDuffColorFilter(color, mode);
        drawable.setColorFilter(filter);
        if (owner == null) {
            return;
        }
        final Bindings bindings = bindings(owner, true);
        if (bindings.drawables == null) {
            bindings.drawables = new ArrayList<>(2);
        }
        Binding binding = null;
        // drop bindings whose drawable is gone or whose filter was replaced elsewhere
        for (int i = bindings.drawables.size() - 1; i >= 0; i--) {
            // Iterating from the end lets remove(i) drop stale entries without skipping entries
            // that have not been visited yet.
            Binding b = bindings.drawables.get(i);
            Drawable d = b.drawable.get();
            // Drawables are matched by identity, so binding the same drawable again updates its
            // existing entry instead of adding a second one.
            if (d == drawable) {
                binding = b;
            } else if (d == null || (!b.untracked && d.getColorFilter() != b.appliedObject)) {
                bindings.drawables.remove(i);
            }
        }
        // The drawable is held weakly so that the view tag does not keep it alive; entries whose
        // drawable has been collected are pruned on the next bind and ignored by applyDrawable.
        if (binding == null) {
            binding = new Binding();
            binding.drawable = new WeakReference<>(drawable);
            bindings.drawables.add(binding);
        }
        binding.set(key, key2, op, value, resourcesProvider);
        binding.applied = color;
        binding.appliedObject = filter;
        binding.mode = mode;
        // When the drawable does not hand back the exact filter object just set, identity checks
        // cannot detect outside changes. The binding is then marked untracked, and both the
        // pruning loop above and applyDrawable skip the identity test for it.
        binding.untracked = drawable.getColorFilter() != filter;
    }

    /**
     * Callback pair for colors held outside any view. During update the getter reports the current
     * color for the override check, and the setter receives the new color.
     */
    public interface ColorGetter {
        int get();
    }

    public interface ColorSetter {
        void set(int color);
    }

    /**
     * slot is a caller-chosen identifier; each owner view keeps at most one custom binding per
     * slot, and a later call with the same slot replaces the key, provider and callbacks.
     */
    public static void custom(View owner, int slot, int key, Theme.ResourcesProvider resourcesProvider, ColorGetter getter, ColorSetter setter) {
        bindCustom(owner, slot, key, -1, OP_NONE, 0, resourcesProvider, getter, setter);
    }

    public static void custom(View owner, int slot, Spec spec, Theme.ResourcesProvider resourcesProvider, ColorGetter getter, ColorSetter setter) {
        bindCustom(owner, slot, spec.key, spec.key2, spec.op, spec.value, resourcesProvider, getter, setter);
    }

    /**
     * The view variants receive the owner view at update time, so the callbacks do not need to
     * capture it.
     */
    public interface ViewColorGetter<V extends View> {
        int get(V view);
    }

    public interface ViewColorSetter<V extends View> {
        void set(V view, int color);
    }

    public static <V extends View> void custom(V owner, int slot, int key, Theme.ResourcesProvider resourcesProvider, ViewColorGetter<V> getter, ViewColorSetter<V> setter) {
        bindViewCustom(owner, slot, key, -1, OP_NONE, 0, resourcesProvider, getter, setter);
    }

    public static <V extends View> void custom(V owner, int slot, Spec spec, Theme.ResourcesProvider resourcesProvider, ViewColorGetter<V> getter, ViewColorSetter<V> setter) {
        bindViewCustom(owner, slot, spec.key, spec.key2, spec.op, spec.value, resourcesProvider, getter, setter);
    }

    /**
     * The unchecked casts hold because update only ever passes back the view whose tag holds this
     * binding, which is the owner. The non-view getter and setter are cleared, so update uses the
     * view callbacks.
     */
    @SuppressWarnings("unchecked")
    private static <V extends View> void bindViewCustom(V owner, int slot, int key, int key2, int op, float value, Theme.ResourcesProvider resourcesProvider, ViewColorGetter<V> getter, ViewColorSetter<V> setter) {
        final int color = resolve(key, key2, op, value, resourcesProvider);
        setter.set(owner, color);
        final Binding binding = customBinding(owner, slot);
        binding.set(key, key2, op, value, resourcesProvider);
        binding.getter = null;
        binding.setter = null;
        binding.viewGetter = (ViewColorGetter<View>) getter;
        binding.viewSetter = (ViewColorSetter<View>) setter;
        binding.builtin = false;
        binding.applied = color;
    }

    /**
     * The color is resolved through binding.resolve, so it uses the provider reference the binding
     * has just stored. applied is assigned only after setSlot, because setSlot for
     * SLOT_THEMED_BACKGROUND compares the new color with the previous applied value.
     */
    private static void bindSlot(View owner, int slot, int key, int key2, int op, float value, Theme.ResourcesProvider resourcesProvider) {
        Binding binding = slotBinding(owner, slot, key, key2, op, value, resourcesProvider);
        int color = binding.resolve();
        setSlot(owner, binding, color);
        binding.applied = color;
    }

    /**
     * Marks the binding as built-in, so update reads and writes it through getSlot and setSlot,
     * and clears any custom callbacks left from an earlier call. applied is left untouched, so
     * every caller must set it.
     */
    private static Binding slotBinding(View owner, int slot, int key, int key2, int op, float value, Theme.ResourcesProvider resourcesProvider) {
        Binding binding = customBinding(owner, slot);
        binding.set(key, key2, op, value, resourcesProvider);
        binding.getter = null;
        binding.setter = null;
        binding.viewGetter = null;
        binding.viewSetter = null;
        binding.builtin = true;
        return binding;
    }

    // returns ~applied when the slot cannot be read, so the binding is treated as overridden
    private static int getSlot(View view, Binding binding) {
        // ~applied differs from applied for every int, so an unreadable slot fails the update
        // check unless the new color happens to equal ~applied. For example, with applied
        // 0xFF000000 only a new color of 0x00FFFFFF would pass.
        switch (binding.slot) {
            case SLOT_AB_ITEMS:
                return view instanceof ActionBar ? ((ActionBar) view).itemsColor : ~binding.applied;
            case SLOT_AB_ITEMS_AM:
                return view instanceof ActionBar ? ((ActionBar) view).itemsActionModeColor : ~binding.applied;
            case SLOT_AB_SELECTOR:
                return view instanceof ActionBar ? ((ActionBar) view).itemsBackgroundColor : ~binding.applied;
            case SLOT_AB_SELECTOR_AM:
                return view instanceof ActionBar ? ((ActionBar) view).itemsActionModeBackgroundColor : ~binding.applied;
            case SLOT_AB_TITLE:
                return view instanceof ActionBar ? ((ActionBar) view).getTitleColorToSet() : ~binding.applied;
            case SLOT_AB_SUBTITLE:
                return view instanceof ActionBar ? ((ActionBar) view).getSubtitleColorInternal() : ~binding.applied;
            case SLOT_LIST_SELECTOR:
                return view instanceof RecyclerListView ? ((RecyclerListView) view).getSelectorDrawableColor() : ~binding.applied;
            case SLOT_LIST_GLOW:
                return view instanceof RecyclerView ? ((RecyclerView) view).getGlowColor() : ~binding.applied;
            // The drawable's color cannot be read back. When the view still shows the bound
            // drawable, the slot reports applied and is treated as unchanged; once the background
            // has been replaced, it reports ~applied and is treated as overridden.
            case SLOT_THEMED_BACKGROUND:
                Drawable drawable = binding.drawable != null ? binding.drawable.get() : null;
                return drawable != null && view.getBackground() == drawable ? binding.applied : ~binding.applied;
            case SLOT_RADIO:
                return view instanceof RadioButton ? ((RadioButton) view).getColor() : ~binding.applied;
            case SLOT_RADIO_CHECKED:
                return view instanceof RadioButton ? ((RadioButton) view).getCheckedColor() : ~binding.applied;
            // The remaining known slots belong to EditTextBoldCursor. Any other view type, or a
            // slot number no case handles, reports ~applied.
            default:
                if (view instanceof EditTextBoldCursor) {
                    EditTextBoldCursor edit = (EditTextBoldCursor) view;
                    switch (binding.slot) {
                        case SLOT_CURSOR:
                            return edit.getCursorColor();
                        case SLOT_LINE:
                            return edit.getLineColor();
                        case SLOT_LINE_ACTIVE:
                            return edit.getActiveLineColor();
                        case SLOT_LINE_ERROR:
                            return edit.getErrorLineColor();
                        case SLOT_EDIT_HINT:
                            return edit.getHintColor();
                        case SLOT_EDIT_HEADER_HINT:
                            return edit.getHeaderHintColor();
                        case SLOT_EDIT_HANDLES:
                            return edit.getHandlesColor();
                    }
                }
                return ~binding.applied;
        }
    }

    /**
     * Writes color into the slot's target. When the view is not of the type the slot expects,
     * nothing is written and no error is raised.
     */
    private static void setSlot(View view, Binding binding, int color) {
        switch (binding.slot) {
            case SLOT_AB_ITEMS:
            case SLOT_AB_ITEMS_AM:
                if (view instanceof ActionBar) ((ActionBar) view).setItemsColor(color, binding.slot == SLOT_AB_ITEMS_AM);
                break;
            case SLOT_AB_SELECTOR:
            case SLOT_AB_SELECTOR_AM:
                if (view instanceof ActionBar) ((ActionBar) view).setItemsBackgroundColor(color, binding.slot == SLOT_AB_SELECTOR_AM);
                break;
            case SLOT_AB_TITLE:
                if (view instanceof ActionBar) ((ActionBar) view).setTitleColor(color);
                break;
            case SLOT_AB_SUBTITLE:
                if (view instanceof ActionBar) ((ActionBar) view).setSubtitleColor(color);
                break;
            case SLOT_LIST_SELECTOR:
                if (view instanceof RecyclerListView) ((RecyclerListView) view).setSelectorDrawableColor(color);
                break;
            case SLOT_LIST_GLOW:
                if (view instanceof RecyclerView) ((RecyclerView) view).setGlowColor(color);
                break;
            // Skipping the write when the color equals applied avoids creating and setting an
            // identical filter. This depends on applied still holding the previous color when
            // setSlot runs.
            case SLOT_THEMED_BACKGROUND:
                Drawable drawable = binding.drawable != null ? binding.drawable.get() : null;
                if (drawable != null && color != binding.applied) {
                    drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
                    view.invalidate();
                }
                break;
            case SLOT_RADIO:
                if (view instanceof RadioButton) ((RadioButton) view).setBackgroundColor(color);
                break;
            case SLOT_RADIO_CHECKED:
                if (view instanceof RadioButton) ((RadioButton) view).setCheckedColor(color);
                break;
            default:
                if (view instanceof EditTextBoldCursor) {
                    EditTextBoldCursor edit = (EditTextBoldCursor) view;
                    switch (binding.slot) {
                        case SLOT_CURSOR:
                            edit.setCursorColor(color);
                            break;
                        case SLOT_LINE:
                            edit.setLineColor(color);
                            break;
                        case SLOT_LINE_ACTIVE:
                            edit.setActiveLineColor(color);
                            break;
                        case SLOT_LINE_ERROR:
                            edit.setErrorLineColor(color);
                            break;
                        case SLOT_EDIT_HINT:
                            edit.setHintColor(color);
                            break;
                        case SLOT_EDIT_HEADER_HINT:
                            edit.setHeaderHintColor(color);
                            break;
                        case SLOT_EDIT_HANDLES:
                            edit.setHandlesColor(color);
                            break;
                    }
                }
        }
    }

    /**
     * Linear search by slot, creating and appending a binding when none exists. An existing
     * binding keeps all its earlier fields, so callers overwrite whatever they rely on.
     */
    private static Binding customBinding(View owner, int slot) {
        final Bindings bindings = bindings(owner, true);
        if (bindings.custom == null) {
            bindings.custom = new ArrayList<>(2);
        }
        for (int i = 0; i < bindings.custom.size(); i++) {
            if (bindings.custom.get(i).slot == slot) {
                return bindings.custom.get(i);
            }
        }
        final Binding binding = new Binding();
        binding.slot = slot;
        bindings.custom.add(binding);
        return binding;
    }

    /**
     * The setter runs before the binding is stored. If it throws, nothing is recorded, and no
     * earlier binding for this slot is changed.
     */
    private static void bindCustom(View owner, int slot, int key, int key2, int op, float value, Theme.ResourcesProvider resourcesProvider, ColorGetter getter, ColorSetter setter) {
        // Finds or creates the slot's binding by the same slot-only lookup that customBinding
        // uses.
        final int color = resolve(key, key2, op, value, resourcesProvider);
        setter.set(color);
        final Bindings bindings = bindings(owner, true);
        if (bindings.custom == null) {
            bindings.custom = new ArrayList<>(2);
        }
        Binding binding = null;
        for (int i = 0; i < bindings.custom.size(); i++) {
            if (bindings.custom.get(i).slot == slot) {
                binding = bindings.custom.get(i);
                break;
            }
        }
        if (binding == null) {
            binding = new Binding();
            binding.slot = slot;
            bindings.custom.add(binding);
        }
        binding.set(key, key2, op, value, resourcesProvider);
        binding.getter = getter;
        binding.setter = setter;
        binding.viewGetter = null;
        binding.viewSetter = null;
        binding.builtin = false;
        binding.applied = color;
    }

    /**
     * actionMode selects a separate slot, so the normal and action-mode item colors can both be
     * bound on one ActionBar and updated independently.
     */
    public static void actionBarItemsColor(ActionBar actionBar, int key, boolean actionMode) {
        actionBarItemsColor(actionBar, key, null, actionMode);
    }

    public static void actionBarItemsColor(ActionBar actionBar, int key, Theme.ResourcesProvider resourcesProvider, boolean actionMode) {
        bindSlot(actionBar, actionMode ? SLOT_AB_ITEMS_AM : SLOT_AB_ITEMS, key, -1, OP_NONE, 0, resourcesProvider);
    }

    public static void actionBarItemsBackgroundColor(ActionBar actionBar, int key, boolean actionMode) {
        actionBarItemsBackgroundColor(actionBar, key, null, actionMode);
    }

    /**
     * Also split by actionMode, into SLOT_AB_SELECTOR and SLOT_AB_SELECTOR_AM.
     */
    public static void actionBarItemsBackgroundColor(ActionBar actionBar, int key, Theme.ResourcesProvider resourcesProvider, boolean actionMode) {
        bindSlot(actionBar, actionMode ? SLOT_AB_SELECTOR_AM : SLOT_AB_SELECTOR, key, -1, OP_NONE, 0, resourcesProvider);
    }

    public static void actionBarTitleColor(ActionBar actionBar, int key) {
        actionBarTitleColor(actionBar, key, null);
    }

    /**
     * Later updates read the current value back with ActionBar.getTitleColorToSet in getSlot.
     */
    public static void actionBarTitleColor(ActionBar actionBar, int key, Theme.ResourcesProvider resourcesProvider) {
        bindSlot(actionBar, SLOT_AB_TITLE, key, -1, OP_NONE, 0, resourcesProvider);
    }

    public static void actionBarSubtitleColor(ActionBar actionBar, int key) {
        actionBarSubtitleColor(actionBar, key, null);
    }

    public static void actionBarSubtitleColor(ActionBar actionBar, int key, Theme.ResourcesProvider resourcesProvider) {
        bindSlot(actionBar, SLOT_AB_SUBTITLE, key, -1, OP_NONE, 0, resourcesProvider);
    }

    public static void editHintColor(EditTextBoldCursor editText, int key) {
        editHintColor(editText, key, null);
    }

    /**
     * The edit-text setters below all use built-in slots that getSlot and setSlot handle only for
     * EditTextBoldCursor.
     */
    public static void editHintColor(EditTextBoldCursor editText, int key, Theme.ResourcesProvider resourcesProvider) {
        bindSlot(editText, SLOT_EDIT_HINT, key, -1, OP_NONE, 0, resourcesProvider);
    }

    public static void editHeaderHintColor(EditTextBoldCursor editText, int key) {
        editHeaderHintColor(editText, key, null);
    }

    public static void editHeaderHintColor(EditTextBoldCursor editText, int key, Theme.ResourcesProvider resourcesProvider) {
        bindSlot(editText, SLOT_EDIT_HEADER_HINT, key, -1, OP_NONE, 0, resourcesProvider);
    }

    public static void editHandlesColor(EditTextBoldCursor editText, int key) {
        editHandlesColor(editText, key, null);
    }

    public static void editHandlesColor(EditTextBoldCursor editText, int key, Theme.ResourcesProvider resourcesProvider) {
        bindSlot(editText, SLOT_EDIT_HANDLES, key, -1, OP_NONE, 0, resourcesProvider);
    }

    public static void cursorColor(EditTextBoldCursor editText, int key) {
        cursorColor(editText, key, null);
    }

    public static void cursorColor(EditTextBoldCursor editText, int key, Theme.ResourcesProvider resourcesProvider) {
        bindSlot(editText, SLOT_CURSOR, key, -1, OP_NONE, 0, resourcesProvider);
    }

    public static void lineColors(EditTextBoldCursor editText, int key, int activeKey, int errorKey) {
        lineColors(editText, key, activeKey, errorKey, null);
    }

    /**
     * All three colors are set with one setLineColors call, and applied is then read back from the
     * edit's getters rather than taken from the resolved values. Later updates therefore compare
     * against what the view actually reports.
     */
    public static void lineColors(EditTextBoldCursor editText, int key, int activeKey, int errorKey, Theme.ResourcesProvider resourcesProvider) {
        editText.setLineColors(Theme.getColor(key, resourcesProvider), Theme.getColor(activeKey, resourcesProvider), Theme.getColor(errorKey, resourcesProvider));
        slotBinding(editText, SLOT_LINE, key, -1, OP_NONE, 0, resourcesProvider).applied = editText.getLineColor();
        slotBinding(editText, SLOT_LINE_ACTIVE, activeKey, -1, OP_NONE, 0, resourcesProvider).applied = editText.getActiveLineColor();
        slotBinding(editText, SLOT_LINE_ERROR, errorKey, -1, OP_NONE, 0, resourcesProvider).applied = editText.getErrorLineColor();
    }

    public static void radioColors(RadioButton radioButton, int key, int checkedKey) {
        radioColors(radioButton, key, checkedKey, null);
    }

    /**
     * setColor first sets both colors together. The two bindSlot calls then resolve the same keys
     * again and write each color through setBackgroundColor and setCheckedColor before recording
     * them.
     */
    public static void radioColors(RadioButton radioButton, int key, int checkedKey, Theme.ResourcesProvider resourcesProvider) {
        radioButton.setColor(Theme.getColor(key, resourcesProvider), Theme.getColor(checkedKey, resourcesProvider));
        bindSlot(radioButton, SLOT_RADIO, key, -1, OP_NONE, 0, resourcesProvider);
        bindSlot(radioButton, SLOT_RADIO_CHECKED, checkedKey, -1, OP_NONE, 0, resourcesProvider);
    }

    public static void themedBackground(View view, Context context, int drawableRes, int key) {
        themedBackground(view, context, drawableRes, key, null);
    }

    /**
     * When the drawable is null, the background is cleared and no binding is made. Any earlier
     * SLOT_THEMED_BACKGROUND binding stays, but getSlot reports it as overridden because the
     * background no longer matches. applied is the plain key color, which setSlot compares
     * against.
     */
    public static void themedBackground(View view, Context context, int drawableRes, int key, Theme.ResourcesProvider resourcesProvider) {
        Drawable drawable = Theme.getThemedDrawableByKey(context, drawableRes, key, resourcesProvider);
        view.setBackground(drawable);
        if (drawable == null) {
            return;
        }
        Binding binding = slotBinding(view, SLOT_THEMED_BACKGROUND, key, -1, OP_NONE, 0, resourcesProvider);
        binding.drawable = new WeakReference<>(drawable);
        binding.applied = Theme.getColor(key, resourcesProvider);
    }

    public static void listSelectorColor(RecyclerListView listView, int key) {
        listSelectorColor(listView, key, null);
    }

    public static void listSelectorColor(RecyclerListView listView, int key, Theme.ResourcesProvider resourcesProvider) {
        bindSlot(listView, SLOT_LIST_SELECTOR, key, -1, OP_NONE, 0, resourcesProvider);
    }

    public static void listGlowColor(RecyclerView listView, int key) {
        listGlowColor(listView, key, null);
    }

    public static void listGlowColor(RecyclerView listView, int key, Theme.ResourcesProvider resourcesProvider) {
        bindSlot(listView, SLOT_LIST_GLOW, key, -1, OP_NONE, 0, resourcesProvider);
    }

    /**
     * The content Spec drives the inner fill color found by contentColor. The ripple Spec drives
     * the RippleDrawable's color, but only when the background passed in is itself a
     * RippleDrawable.
     */
    public static void selectorBackground(View view, Drawable drawable, Spec content, Spec ripple, Theme.ResourcesProvider resourcesProvider) {
        view.setBackground(drawable);
        bindBackground(view, drawable, content, ripple, resourcesProvider);
    }

    public static void selectorBackground(View view, Drawable drawable, Spec content, Spec ripple) {
        selectorBackground(view, drawable, content, ripple, null);
    }

    public static void fillBackground(View view, Drawable drawable, Spec fill, Theme.ResourcesProvider resourcesProvider) {
        view.setBackground(drawable);
        bindBackground(view, drawable, fill, null, resourcesProvider);
    }

    public static void fillBackground(View view, Drawable drawable, Spec fill) {
        fillBackground(view, drawable, fill, null);
    }

    /**
     * Each call discards any earlier content and ripple bindings, and a null drawable leaves none.
     * The content binding's applied value is read from the drawable, so the first update compares
     * against what is actually drawn. The ripple binding records its resolved color without
     * writing it, so the ripple changes only once the theme color moves away from that value.
     */
    private static void bindBackground(View view, Drawable drawable, Spec content, Spec ripple, Theme.ResourcesProvider resourcesProvider) {
        Bindings bindings = bindings(view, true);
        bindings.background = drawable;
        bindings.backgroundContent = null;
        bindings.backgroundRipple = null;
        if (drawable == null) {
            return;
        }
        if (content != null) {
            Binding binding = bindings.backgroundContent = new Binding();
            binding.set(content.key, content.key2, content.op, content.value, resourcesProvider);
            binding.applied = contentColor(drawable);
        }
        if (ripple != null) {
            Binding binding = new Binding();
            bindings.backgroundRipple = binding;
            binding.set(ripple.key, ripple.key2, ripple.op, ripple.value, resourcesProvider);
            binding.applied = binding.resolve();
        }
    }

    /**
     * Unwraps at most one InsetDrawable, then uses a RippleDrawable's first layer unless that
     * layer is the mask. Only ShapeDrawable and ColorDrawable are read; anything else reports 0,
     * and setContentColor writes nothing for such drawables.
     */
    private static int contentColor(Drawable drawable) {
        Drawable d = drawable;
        if (d instanceof InsetDrawable) {
            d = ((InsetDrawable) d).getDrawable();
        }
        if (d instanceof RippleDrawable) {
            RippleDrawable ripple = (RippleDrawable) d;
            d = ripple.getNumberOfLayers() > 0 && ripple.getId(0) != android.R.id.mask ? ripple.getDrawable(0) : null;
        }
        if (d instanceof ShapeDrawable) {
            return ((ShapeDrawable) d).getPaint().getColor();
        }
        if (d instanceof ColorDrawable) {
            return ((ColorDrawable) d).getColor();
        }
        return 0;
    }

    /**
     * Walks the same unwrapping path as contentColor, so it reads and writes the same inner
     * drawable. For a ShapeDrawable the paint color is changed directly, and the outer drawable is
     * invalidated to redraw it.
     */
    private static void setContentColor(Drawable drawable, int color) {
        Drawable d = drawable;
        if (d instanceof InsetDrawable) {
            d = ((InsetDrawable) d).getDrawable();
        }
        if (d instanceof RippleDrawable) {
            RippleDrawable ripple = (RippleDrawable) d;
            d = ripple.getNumberOfLayers() > 0 && ripple.getId(0) != android.R.id.mask ? ripple.getDrawable(0) : null;
        }
        if (d instanceof ShapeDrawable) {
            ((ShapeDrawable) d).getPaint().setColor(color);
            drawable.invalidateSelf();
        } else if (d instanceof ColorDrawable) {
            ((ColorDrawable) d).setColor(color);
        }
    }

    /**
     * Does nothing once the view's background is no longer the bound drawable. The content color
     * follows the usual check: it changes only if it still equals applied or already equals the
     * new color. The ripple color is not read back and is compared only with applied.
     */
    private static void applyBackground(View view, Bindings bindings) {
        if (bindings.background == null || view.getBackground() != bindings.background) {
            return;
        }
        Binding binding = bindings.backgroundContent;
        if (binding != null && !binding.providerGone()) {
            int newColor = binding.resolve();
            int current = contentColor(bindings.background);
            if (current == binding.applied || current == newColor) {
                if (current != newColor) {
                    setContentColor(bindings.background, newColor);
                }
                binding.applied = newColor;
            }
        }
        binding = bindings.backgroundRipple;
        // The ripple binding applies only when the bound background itself is a RippleDrawable; a
        // ripple wrapped in an InsetDrawable is not recolored here.
        if (binding != null && !binding.providerGone() && bindings.background instanceof RippleDrawable) {
            int newColor = binding.resolve();
            if (newColor != binding.applied) {
                ((RippleDrawable) bindings.background).setColor(ColorStateList.valueOf(newColor));
                binding.applied = newColor;
            }
        }
    }

    /**
     * Removing the tag drops every binding for the view at once. Colors already set stay as they
     * are, and later updates and key collection skip the view.
     */
    public static void clear(View view) {
        if (view != null) {
            view.setTag(R.id.theme_bind, null);
        }
    }

    /**
     * One recorded color derivation and its target. Depending on where it is stored, it represents
     * a fixed slot, a drawable filter, a custom or built-in slot, or a background part. Only the
     * fields its path uses are meaningful.
     */
    private static final class Binding {
        int key;
        int key2 = -1;
        int op;
        float value;
        int slot;
        /**
         * Last color this class wrote or recorded. update compares the view's current color with
         * this value to decide whether someone else has changed it since.
         */
        int applied;

        ColorGetter getter;
        ColorSetter setter;
        ViewColorGetter<View> viewGetter;
        ViewColorSetter<View> viewSetter;
        boolean builtin;
        /**
         * For filter bindings, the exact filter object last set. Identity, not equality, is
         * compared against the target's current filter.
         */
        Object appliedObject;
        WeakReference<Drawable> drawable;
        PorterDuff.Mode mode;
        boolean untracked;
        /**
         * At most one of providerRef and providerStrong is set; both are null when no provider was
         * given.
         */
        WeakReference<Theme.ResourcesProvider> providerRef;
        Theme.ResourcesProvider providerStrong;

        /**
         * Replaces the derivation and provider but leaves applied, slot and the target fields as
         * they were. Each caller sets those itself.
         */
        void set(int key, int key2, int op, float value, Theme.ResourcesProvider provider) {
            this.key = key;
            this.key2 = key2;
            this.op = op;
            this.value = value;
            if (provider == null) {
                providerRef = null;
                providerStrong = null;
            } else if (isLambda(provider)) {
                // lambda providers have no other owner, so a weak reference would lose them
                providerRef = null;
                providerStrong = provider;
            } else {
                providerRef = new WeakReference<>(provider);
                providerStrong = null;
            }
        }

        /**
         * True only when a weakly held provider has been collected. A binding made with a null
         * provider is never gone, and update skips gone bindings instead of resolving them without
         * their provider.
         */
        boolean providerGone() {
            return providerRef != null && providerRef.get() == null;
        }

        /**
         * Prefers the strong reference, then the weak one; a collected weak provider yields null,
         * but callers check providerGone first.
         */
        int resolve() {
            Theme.ResourcesProvider rp = providerStrong != null ? providerStrong : (providerRef != null ? providerRef.get() : null);
            return ThemeBind.resolve(key, key2, op, value, rp);
        }
    }

    /**
     * Per-view container stored in the view tag: fixed slots indexed by TEXT through COLOR_FILTER,
     * drawable filter bindings, custom and built-in slot bindings, and the bound background with
     * its content and ripple bindings.
     */
    private static final class Bindings {
        final Binding[] slots = new Binding[SLOTS];
        ArrayList<Binding> drawables;
        ArrayList<Binding> custom;
        Drawable background;
        Binding backgroundContent;
        Binding backgroundRipple;
    }

    /**
     * With create false, views without bindings return null, so walks over the whole hierarchy do
     * not allocate a Bindings object for every view.
     */
    private static Bindings bindings(View view, boolean create) {
        Object tag = view.getTag(R.id.theme_bind);
        if (tag instanceof Bindings) {
            return (Bindings) tag;
        }
        if (!create) {
            return null;
        }
        Bindings b = new Bindings();
        view.setTag(R.id.theme_bind, b);
        return b;
    }

    /**
     * Reuses the Binding already in the slot, so rebinding a view overwrites it. appliedObject is
     * always overwritten, with null for bindings that compare colors rather than filter objects.
     */
    private static Binding put(View view, int slot, int key, int key2, int op, float value, Theme.ResourcesProvider provider, int applied, Object appliedObject) {
        Bindings b = bindings(view, true);
        Binding binding = b.slots[slot];
        if (binding == null) {
            binding = b.slots[slot] = new Binding();
        }
        binding.set(key, key2, op, value, provider);
        binding.applied = applied;
        binding.appliedObject = appliedObject;
        return binding;
    }

    /**
     * Processing order is fixed slots, drawable filters (with one invalidate of the view if any
     * changed), the bound background, then the custom list. Views with no Bindings return
     * immediately.
     */
    public static void update(View view) {
        final Bindings bindings = bindings(view, false);
        if (bindings == null) {
            return;
        }
        for (int slot = 0; slot < SLOTS; ++slot) {
            Binding binding = bindings.slots[slot];
            if (binding != null) {
                apply(view, slot, binding);
            }
        }
        if (bindings.drawables != null) {
            boolean invalidate = false;
            for (int i = 0; i < bindings.drawables.size(); ++i) {
                invalidate |= applyDrawable(bindings.drawables.get(i));
            }
            if (invalidate) {
                view.invalidate();
            }
        }
        applyBackground(view, bindings);
        if (bindings.custom != null) {
            for (int i = 0; i < bindings.custom.size(); ++i) {
                Binding binding = bindings.custom.get(i);
                if (binding.providerGone()) {
                    continue;
                }
                int newColor = binding.resolve();
                int current;
                if (binding.builtin) {
                    current = getSlot(view, binding);
                } else {
                    // The current color comes from viewGetter if set, otherwise from getter. A
                    // binding with neither reports ~applied and is treated as overridden.
                    current = binding.viewGetter != null ? binding.viewGetter.get(view) : (binding.getter != null ? binding.getter.get() : ~binding.applied);
                }
                // only touch colors that were not changed by someone else since the last apply
                if (current == binding.applied || current == newColor) {
                    // When the current color already equals the new one, nothing is written, but
                    // applied is still brought up to date below.
                    if (current != newColor) {
                        if (binding.builtin) {
                            setSlot(view, binding, newColor);
                        } else if (binding.viewSetter != null) {
                            binding.viewSetter.set(view, newColor);
                        } else if (binding.setter != null) {
                            binding.setter.set(newColor);
                        }
                    }
                    binding.applied = newColor;
                }
            }
        }
    }

    /**
     * Recomputes one fixed-slot color and writes it only if the target still shows the previously
     * applied color. Every early return also skips the final applied assignment, so an overridden
     * binding keeps its old applied value, and it resumes if the view later shows that value
     * again.
     */
    private static void apply(View view, int slot, Binding binding) {
        if (binding.providerGone()) {
            return;
        }
        final int newColor = binding.resolve();
        switch (slot) {
            case TEXT:
                if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    // A stateful ColorStateList cannot be described by one current color, so text
                    // set that way is left untouched.
                    if (textView.getTextColors().isStateful()) return;
                    int current = textView.getCurrentTextColor();
                    if (current != binding.applied && current != newColor) return;
                    if (current != newColor) {
                        textView.setTextColor(newColor);
                    }
                } else if (view instanceof SimpleTextView || view instanceof AnimatedTextView) {
                    int current = view instanceof SimpleTextView ? ((SimpleTextView) view).getTextColor() : ((AnimatedTextView) view).getTextColor();
                    // For these two view types alpha is ignored in the comparison. A current color
                    // of 0x80FF0000 matches an applied 0xFFFF0000, and the new color is then
                    // written in full.
                    if (!sameRgb(current, binding.applied) && !sameRgb(current, newColor)) return;
                    if (current != newColor) {
                        if (view instanceof SimpleTextView) {
                            ((SimpleTextView) view).setTextColor(newColor);
                        } else {
                            ((AnimatedTextView) view).setTextColor(newColor);
                        }
                    }
                } else {
                    return;
                }
                break;
            case HINT: {
                // HINT, LINK and HIGHLIGHT are filled only by bindTextView, so the unchecked cast
                // to TextView holds here.
                TextView textView = (TextView) view;
                if (textView.getHintTextColors() == null || textView.getHintTextColors().isStateful()) return;
                int current = textView.getCurrentHintTextColor();
                if (current != binding.applied && current != newColor) return;
                if (current != newColor) {
                    textView.setHintTextColor(newColor);
                }
                break;
            }
            case LINK: {
                TextView textView = (TextView) view;
                if (textView.getLinkTextColors() == null || textView.getLinkTextColors().isStateful()) return;
                // The link color is read as the list's default color; stateful link lists were
                // skipped above.
                int current = textView.getLinkTextColors().getDefaultColor();
                if (current != binding.applied && current != newColor) return;
                if (current != newColor) {
                    textView.setLinkTextColor(newColor);
                }
                break;
            }
            case HIGHLIGHT: {
                TextView textView = (TextView) view;
                int current = textView.getHighlightColor();
                if (current != binding.applied && current != newColor) return;
                if (current != newColor) {
                    textView.setHighlightColor(newColor);
                }
                break;
            }
            case BACKGROUND: {
                int current;
                // ActionBar with a blurred background, and action-mode menus of such bars, report
                // their color through their own getters. Every other view must have a
                // ColorDrawable background, or it is treated as overridden. In all three cases the
                // new color is written through setBackgroundColor.
                if (view instanceof ActionBar && ((ActionBar) view).blurredBackground) {
                    current = ((ActionBar) view).getBackgroundColor();
                } else if (view instanceof ActionBarMenu && ((ActionBarMenu) view).parentActionBar != null && ((ActionBarMenu) view).parentActionBar.blurredBackground && ((ActionBarMenu) view).parentActionBar.isActionModeView(view)) {
                    current = ((ActionBarMenu) view).parentActionBar.getActionModeColorFor(view);
                } else {
                    Drawable drawable = view.getBackground();
                    if (!(drawable instanceof ColorDrawable)) return;
                    current = ((ColorDrawable) drawable).getColor();
                }
                if (current != binding.applied && current != newColor) return;
                if (current != newColor) {
                    view.setBackgroundColor(newColor);
                }
                break;
            }
            case COLOR_FILTER: {
                ImageView imageView = (ImageView) view;
                // Unlike the other cases, this case checks filter identity rather than comparing
                // colors. Any filter set by other code, including a null filter, stops the update.
                if (imageView.getColorFilter() != binding.appliedObject) return;
                if (newColor != binding.applied) {
                    PorterDuffColorFilter filter = new PorterDuffColorFilter(newColor, binding.mode);
                    imageView.setColorFilter(filter);
                    binding.appliedObject = filter;
                }
                break;
            }
        }
        // Reached when the new color was written or was already present. applied now equals
        // newColor.
        binding.applied = newColor;
    }

    /**
     * Compares only the red, green and blue bytes. For example, 0x80FF0000 and 0xFFFF0000 are
     * equal here.
     */
    private static boolean sameRgb(int color, int applied) {
        return (color & 0x00FFFFFF) == (applied & 0x00FFFFFF);
    }

    /**
     * Returns true only when a new filter was set, so update can invalidate the owner view once
     * for all of its drawables. Collected drawables, gone providers, filters replaced by other
     * code and unchanged colors all return false.
     */
    private static boolean applyDrawable(Binding binding) {
        Drawable drawable = binding.drawable.get();
        if (drawable == null || binding.providerGone()) {
            return false;
        }
        if (!binding.untracked && drawable.getColorFilter() != binding.appliedObject) {
            return false;
        }
        final int newColor = binding.resolve();
        if (newColor == binding.applied) {
            return false;
        }
        PorterDuffColorFilter filter = new PorterDuffColorFilter(newColor, binding.mode);
        drawable.setColorFilter(filter);
        binding.appliedObject = filter;
        binding.applied = newColor;
        return true;
    }

    /**
     * Depth-first hierarchy visitor. It is also the Consumer passed to RecyclerView.forEveryChild,
     * so children reported that way re-enter walk.
     */
    private static final class Walker implements Consumer<View> {
        /**
         * Identity map of visited views. A view reachable twice, for example the focused view
         * inside a root, is processed only once per walk.
         */
        final IdentityHashMap<Object, Boolean> seen = new IdentityHashMap<>();
        boolean withPool;
        /**
         * Set between begin and end. Callers check it so that a nested walk, such as one started
         * from an updateColors callback, gets a fresh Walker instead of resetting this one in the
         * middle of a walk.
         */
        boolean busy;

        int mode;
        HashSet<Integer> keys;

        /**
         * Clears the visited set so every walk starts from nothing. end clears it again so visited
         * views are not kept referenced after the walk.
         */
        void begin(boolean withPool, int mode, HashSet<Integer> keys) {
            this.busy = true;
            this.withPool = withPool;
            this.mode = mode;
            this.keys = keys;
            this.seen.clear();
        }

        void end() {
            this.seen.clear();
            this.keys = null;
            this.busy = false;
        }

        void walk(View view) {
            // The view is marked as seen before it is visited, so a cycle back to it ends the
            // recursion. Null views, such as a missing focused view, are ignored.
            if (view == null || seen.put(view, true) != null) {
                return;
            }
            if (mode == VISIT_UPDATE) {
                visitUpdate(view);
            } else {
                addKeys(view, keys);
            }
            // RecyclerView children are enumerated only through forEveryChild with withPool; the
            // else branch keeps them from also being walked through getChildAt.
            if (view instanceof RecyclerView) {
                ((RecyclerView) view).forEveryChild(withPool, this);
            } else if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); ++i) {
                    walk(group.getChildAt(i));
                }
            }
        }

        @Override
        public void accept(View child) {
            walk(child);
        }
    }

    /**
     * Single Walker reused across calls to avoid allocating a new one each time; busy guards it
     * against nested use.
     */
    private static final Walker sharedWalker = new Walker();

    /**
     * Walks one subtree without changing generation, unlike updateAll.
     */
    public static void updateTree(View root, boolean withPool) {
        Walker w = sharedWalker;
        boolean borrowed = w.busy;
        if (borrowed) {
            w = new Walker();
        }
        w.begin(withPool, VISIT_UPDATE, null);
        try {
            w.walk(root);
        } finally {
            w.end();
        }
    }

    /**
     * generation is incremented before the walk, so code that reads generation() during
     * updateColors already sees the new value. focusedView is walked after all roots and is
     * skipped if a root already contained it.
     */
    public static void updateAll(boolean withPool, View focusedView) {
        generation++;
        Walker w = sharedWalker;
        boolean borrowed = w.busy;
        if (borrowed) {
            w = new Walker();
        }
        w.begin(withPool, VISIT_UPDATE, null);
        try {
            List<View> roots = roots();
            for (int i = 0; i < roots.size(); ++i) {
                w.walk(roots.get(i));
            }
            w.walk(focusedView);
        } finally {
            w.end();
        }
    }

    public static void updateAll() {
        updateAll(true, null);
    }

    /**
     * Starts at 1 and is incremented once per updateAll call, including each one made by
     * updateAllForFrame.
     */
    public static int generation() {
        return generation;
    }

    private static int generation = 1;

    private static long lastFrameTime = -1;
    private static float lastFrameProgress;

    /**
     * Coalesces repeated calls within one animation frame. For example, two calls at the same
     * timestamp with progress 0.4 run the update once, while progress 1 always runs and is the
     * only case that includes the pool. When a call is coalesced, an overlay without a window
     * token is still refreshed on its own.
     */
    public static void updateAllForFrame(float progress, View overlay) {
        long now = AnimationUtils.currentAnimationTimeMillis();
        if (progress >= 1f || now != lastFrameTime || progress != lastFrameProgress) {
            lastFrameTime = now;
            lastFrameProgress = progress;
            updateAll(progress >= 1f, overlay);
        } else if (overlay != null && overlay.getWindowToken() == null) {
            updateTree(overlay, false);
        }
    }

    /**
     * Adds keys into the caller's set without clearing it, so several roots can be gathered into
     * one set.
     */
    public static void collectColorKeys(View root, HashSet<Integer> out) {
        Walker w = sharedWalker;
        boolean borrowed = w.busy;
        if (borrowed) {
            w = new Walker();
        }
        w.begin(true, VISIT_KEYS, out);
        try {
            w.walk(root);
        } finally {
            w.end();
        }
    }

    /**
     * Collects the keys of every global root into a new set, with the pool always included.
     */
    public static HashSet<Integer> collectColorKeys() {
        HashSet<Integer> out = new HashSet<>();
        Walker w = sharedWalker;
        boolean borrowed = w.busy;
        if (borrowed) {
            w = new Walker();
        }
        w.begin(true, VISIT_KEYS, out);
        try {
            List<View> roots = roots();
            for (int i = 0; i < roots.size(); ++i) {
                w.walk(roots.get(i));
            }
        } finally {
            w.end();
        }
        return out;
    }

    /**
     * AndroidUtilities.allGlobalViews may return null here; an empty list keeps the walk loops
     * simple.
     */
    private static List<View> roots() {
        List<View> roots = AndroidUtilities.allGlobalViews();
        return roots != null ? roots : new ArrayList<>();
    }

    /**
     * Colorable.updateColors runs first, then the stored bindings. Each is wrapped separately so a
     * failing view is logged and the walk continues. Background and, on API 23 and later,
     * foreground drawables are then refreshed, and every visited view is invalidated whether or
     * not anything changed.
     */
    private static void visitUpdate(View view) {
        if (view instanceof Theme.Colorable) {
            try {
                ((Theme.Colorable) view).updateColors();
            } catch (Exception e) {
                FileLog.e(e);
            }
        }
        try {
            update(view);
        } catch (Exception e) {
            FileLog.e(e);
        }
        updateDrawable(view.getBackground());
        if (Build.VERSION.SDK_INT >= 23) {
            updateDrawable(view.getForeground());
        }
        view.invalidate();
    }

    /**
     * Only Colorable drawables are touched, and invalidateSelf runs even when updateColors threw,
     * because it sits outside the try.
     */
    private static void updateDrawable(Drawable drawable) {
        if (drawable instanceof Theme.Colorable) {
            try {
                ((Theme.Colorable) drawable).updateColors();
            } catch (Exception e) {
                FileLog.e(e);
            }
            drawable.invalidateSelf();
        }
    }

    /**
     * A Colorable view reports its own keys even when it has no stored bindings. The bindings are
     * then scanned in the same groups that update uses.
     */
    private static void addKeys(View view, HashSet<Integer> out) {
        if (view instanceof Theme.Colorable) {
            ((Theme.Colorable) view).addColorKeys(out);
        }
        final Bindings bindings = bindings(view, false);
        if (bindings == null) {
            return;
        }
        for (int s = 0; s < SLOTS; ++s) {
            if (bindings.slots[s] != null) {
                addKeys(bindings.slots[s], out);
            }
        }
        if (bindings.drawables != null) {
            for (int i = 0; i < bindings.drawables.size(); ++i) {
                addKeys(bindings.drawables.get(i), out);
            }
        }
        if (bindings.custom != null) {
            for (int i = 0; i < bindings.custom.size(); ++i) {
                addKeys(bindings.custom.get(i), out);
            }
        }
        if (bindings.backgroundContent != null) {
            addKeys(bindings.backgroundContent, out);
        }
        if (bindings.backgroundRipple != null) {
            addKeys(bindings.backgroundRipple, out);
        }
    }

    /**
     * key2 is added only when it is not negative, since -1 marks it as unused. key is always
     * added, whatever the operation.
     */
    private static void addKeys(Binding binding, HashSet<Integer> out) {
        out.add(binding.key);
        if (binding.key2 >= 0) {
            out.add(binding.key2);
        }
    }

}
