/*
 * Converts between integer positions and fractions of a range, so a position can be stored as a
 * fraction of a range and later mapped back onto a range of a different size.
 */
package io.github.zalvoria.aemeathpocket;

/** Small clamping and fraction helpers for positions. */
public final class Motion {
    private Motion() {}

    public static int clamp(int value, int min, int max) {
        // An inverted range is collapsed onto min, so clamp(5, 10, 3) returns 10.
        max = Math.max(min, max);
        return Math.max(min, Math.min(value, max));
    }

    public static int restore(float fraction, int min, int max) {
        // A non-finite fraction falls back to the middle; then, for example, fraction 0.25 over
        // min 100 and max 300 gives 100 + 0.25 * 200 = 150.
        if (!Float.isFinite(fraction)) fraction = 0.5f;
        float clamped = Math.max(0f, Math.min(1f, fraction));
        return clamp(Math.round(min + clamped * Math.max(0, max - min)), min, max);
    }

    public static float fraction(int value, int min, int max) {
        // An empty or inverted range has no meaningful position, so the middle is reported.
        if (max <= min) return 0.5f;
        return Math.max(0f, Math.min(1f, (value - min) / (float) (max - min)));
    }
}
