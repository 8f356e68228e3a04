/*
 * Creates BlurredBackgroundDrawable instances for views from three glass sources and wires each
 * one into the optional engine and link lists. The setters only store values that create reads, so
 * they must be called before making the drawables they should affect; drawables made earlier keep
 * what they got. The one-source constructor passes the same source three times, so a source that
 * is a DrawableOwner then makes every drawable itself.
 */
package org.telegram.ui.Components.blur3;

import android.view.View;

import me.vkryl.core.reference.ReferenceList;

import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;
import org.telegram.utils.glass.GlassEngine;
import org.telegram.utils.glass.source.GlassSource;

/**
 * Makes glass drawables for views from one set of sources (glass, frosted, static), registers
 * them with the screen's engine and links them to the lists that get invalidated together.
 */
public class BlurredBackgroundDrawableViewFactory {

    /**
     * A source that makes its own drawables, or wants to know the drawables drawing it.
     */
    public interface DrawableOwner {
        /**
         * Is used by create only when one owner serves as all three sources.
         */
        BlurredBackgroundDrawable createDrawable();

        /**
         * Is called once for each distinct owner source of a drawable that the factory built
         * itself.
         */
        default void attachDrawable(BlurredBackgroundDrawable drawable) {}
    }

    private final GlassSource source;
    private final GlassSource frostedSource;
    private final GlassSource staticSource;

    private GlassEngine glassEngine;
    private boolean liquidGlassEffectAllowed;
    /**
     * Each create that has a view adds that view here, while each create adds its drawable to
     * linkedDrawables whether or not there is a view.
     */
    private ReferenceList<View> linkedViews;
    private ReferenceList<BlurredBackgroundDrawable> linkedDrawables;

    public BlurredBackgroundDrawableViewFactory(GlassSource source) {
        this(source, source, source);
    }

    public BlurredBackgroundDrawableViewFactory(GlassSource source, GlassSource frostedSource, GlassSource staticSource) {
        this.source = source;
        this.frostedSource = frostedSource;
        this.staticSource = staticSource;
    }

    public void setGlassEngine(GlassEngine glassEngine) {
        this.glassEngine = glassEngine;
    }

    public void setLiquidGlassEffectAllowed(boolean allowed) {
        this.liquidGlassEffectAllowed = allowed;
    }

    public void setLinkedViewsRef(ReferenceList<View> views) {
        this.linkedViews = views;
    }

    public void setLinkedDrawablesRef(ReferenceList<BlurredBackgroundDrawable> drawables) {
        this.linkedDrawables = drawables;
    }

    public GlassSource getSource() {
        return source;
    }

    public GlassSource getFrostedSource() {
        return frostedSource;
    }

    public GlassSource getStaticSource() {
        return staticSource;
    }

    public BlurredBackgroundDrawable create(View view) {
        final BlurredBackgroundDrawable drawable;
        // Hands creation to the source only when all three slots hold the same DrawableOwner; in
        // that case no attach call is made.
        if (source == frostedSource && source == staticSource && source instanceof DrawableOwner) {
            drawable = ((DrawableOwner) source).createDrawable();
        } else {
            drawable = new BlurredBackgroundDrawable(source, frostedSource, staticSource);
            // Attaches each distinct source once even when slots repeat, e.g. source A, frosted A
            // and static B attach A and then B.
            attach(source, drawable);
            if (frostedSource != source) attach(frostedSource, drawable);
            if (staticSource != source && staticSource != frostedSource) attach(staticSource, drawable);
        }
        // Only turns the effect on, so a factory left at false adds nothing to the drawable.
        if (liquidGlassEffectAllowed) {
            drawable.setLiquidGlassEffectAllowed();
        }
        // Without a view the drawable gets no callback, no engine registration and no view link,
        // but it is still added to linkedDrawables.
        if (view != null) {
            drawable.setCallback(view);
            if (glassEngine != null) {
                glassEngine.registerDrawable(view, drawable);
            }
            if (linkedViews != null) {
                linkedViews.add(view);
            }
        }
        if (linkedDrawables != null) {
            linkedDrawables.add(drawable);
        }
        return drawable;
    }

    /**
     * Goes through create(View), so the drawable gets the same registration and linking, and then
     * the provider's colours.
     */
    public BlurredBackgroundDrawable create(View view, BlurredBackgroundColorProvider colorProvider) {
        return create(view).setColorProvider(colorProvider);
    }

    private static void attach(GlassSource source, BlurredBackgroundDrawable drawable) {
        if (source instanceof DrawableOwner) {
            ((DrawableOwner) source).attachDrawable(drawable);
        }
    }
}
