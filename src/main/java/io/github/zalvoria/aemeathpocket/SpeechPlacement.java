/*
 * Finds where a speech bubble of a given size can sit next to the pet without leaving the bounds.
 */
package io.github.zalvoria.aemeathpocket;

/** Speech-bubble placement around the pet within given bounds. */
public final class SpeechPlacement {
    private SpeechPlacement() {}

    /** Returns [x, y] for the bubble, or null when no fully visible placement exists. */
    public static int[] place(int petX, int petY, int petWidth, int petHeight,
                              int bubbleWidth, int bubbleHeight,
                              int minX, int minY, int maxX, int maxY, int margin) {
        // A bubble with no size, or one larger than the bounds on either axis, can never be fully
        // visible.
        if (bubbleWidth <= 0 || bubbleHeight <= 0
                || bubbleWidth > maxX - minX || bubbleHeight > maxY - minY) return null;
        // The position centred on the pet is used along the other axis of each side placement,
        // clamped so the bubble stays inside.
        int centeredX = petX + petWidth / 2 - bubbleWidth / 2;
        int centeredY = petY + petHeight / 2 - bubbleHeight / 2;
        int clampedX = Motion.clamp(centeredX, minX, maxX - bubbleWidth);
        int clampedY = Motion.clamp(centeredY, minY, maxY - bubbleHeight);
        // Sides are tried above, below, left, then right, and the first whose outer edge stays in
        // bounds wins; with petY 50, margin 8, height 40 and minY 0, above is 2 and is chosen.
        int above = petY - margin - bubbleHeight;
        if (above >= minY) return new int[]{clampedX, above};
        int below = petY + petHeight + margin;
        if (below + bubbleHeight <= maxY) return new int[]{clampedX, below};
        int left = petX - margin - bubbleWidth;
        if (left >= minX) return new int[]{left, clampedY};
        int right = petX + petWidth + margin;
        if (right + bubbleWidth <= maxX) return new int[]{right, clampedY};
        return null;
    }
}
