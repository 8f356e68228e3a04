package org.telegram.ui.Cells;

/** How a message cell's bubble moves while the list animates a change of its size. */
public class ChatMessageTransitionParams {
    public boolean animateBackgroundBoundsInner;
    /** How far the bubble's top and bottom still are from where they end, in px. */
    public float deltaTop;
    public float deltaBottom;
}
