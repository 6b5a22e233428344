/*
 * Holds immutable throw-physics settings: strength, elasticity, gravity and friction, each clamped
 * into a fixed range, with a non-finite input replaced by that setting's default.
 */
package io.github.zalvoria.aemeathpocket;

/** Bounded physics settings for the throw simulation. */
public final class PhysicsOptions {
    public final double strength;
    public final double elasticity;
    public final double gravity;
    public final double friction;

    public PhysicsOptions() { this(1.0, 0.78, 1400.0, 2.5); }

    public PhysicsOptions(double strength, double elasticity, double gravity, double friction) {
        this.strength = valid(strength, 0.25, 2.5, 1.0);
        this.elasticity = valid(elasticity, 0.0, 0.95, 0.78);
        this.gravity = valid(gravity, 400.0, 2800.0, 1400.0);
        this.friction = valid(friction, 0.5, 6.0, 2.5);
    }

    private static double valid(double value, double min, double max, double fallback) {
        // For example, an elasticity of 1.2 becomes 0.95 and NaN becomes 0.78.
        if (!Double.isFinite(value)) return fallback;
        return Math.max(min, Math.min(value, max));
    }
}
