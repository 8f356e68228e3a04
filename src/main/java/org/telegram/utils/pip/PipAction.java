package org.telegram.utils.pip;

/**
 * Description of a picture-in-picture system action. Immutable.
 */
public final class PipAction {
    /** Action id. */
    public final int id;
    /** Icon drawable resource id. */
    public final int iconRes;
    /** Display title. */
    public final CharSequence title;
    public final boolean enabled;

    /**
     * The title reference is stored as given, so a mutable CharSequence can still change later.
     */
    public PipAction(int id, int iconRes, CharSequence title, boolean enabled) {
        this.id = id;
        this.iconRes = iconRes;
        this.title = title;
        this.enabled = enabled;
    }
}
