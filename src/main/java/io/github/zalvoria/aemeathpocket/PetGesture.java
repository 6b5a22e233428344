/*
 * Classifies one touch sequence. begin records the start time and point, move marks the sequence
 * as a drag once the finger leaves a slop circle around the start, and end reports a long-press
 * only for a sequence that stayed inside the circle for at least MENU_HOLD_MS.
 */
package io.github.zalvoria.aemeathpocket;

/** Touch classifier: tells a long-press apart from a drag. */
public final class PetGesture {
    public static final long MENU_HOLD_MS = 600L;

    private boolean active;
    private boolean dragging;
    private long started;
    private float x;
    private float y;
    private float slopSquared;

    public void begin(long timeMs, float touchX, float touchY, float slopPx) {
        active = true;
        dragging = false;
        started = timeMs;
        x = touchX;
        y = touchY;
        // The slop is squared so move can compare squared distances without a square root; a
        // negative slop counts as 0, making any movement a drag.
        slopSquared = Math.max(0f, slopPx) * Math.max(0f, slopPx);
    }

    public void move(float touchX, float touchY) {
        if (!active) return;
        float dx = touchX - x;
        float dy = touchY - y;
        // Once set, dragging stays true until begin or cancel.
        if (dx * dx + dy * dy > slopSquared) dragging = true;
    }

    public boolean isDragging() { return dragging; }

    /** Returns true when this sequence should be interpreted as a long-press menu. */
    public boolean end(long timeMs, float touchX, float touchY) {
        // The release point is checked too, so a finger that moves only on lift still counts as a
        // drag.
        move(touchX, touchY);
        // For example, begin at 1000 ms and end at 1600 ms without moving returns true, while
        // ending at 1599 ms returns false.
        boolean longPress = active && !dragging && timeMs - started >= MENU_HOLD_MS;
        active = false;
        return longPress;
    }

    public void cancel() {
        active = false;
        dragging = false;
    }
}
