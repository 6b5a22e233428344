/*
 * Simulates a flung pet as a point moving inside a rectangle. start checks the input, caps the
 * launch speed by strength and sets the bounds, and it must succeed before step does anything.
 * Each step applies gravity in substeps, bounces off the edges with elasticity, slows on the floor
 * with friction, and ends the motion once it settles or after 12 seconds of simulated time. Speed
 * and distance thresholds are multiplied by the density scale, and callers read the rounded
 * position through x() and y().
 */
package io.github.zalvoria.aemeathpocket;

/** Projectile motion of a thrown pet, bounced inside a rectangle. */
public final class ThrowMotion {
    private double x;
    private double y;
    private double vx;
    private double vy;
    /**
     * The density factor applied to every speed and distance threshold.
     */
    private double scale;
    private double minX;
    private double maxX;
    private double minY;
    private double maxY;
    private double elapsed;
    private boolean active;
    private PhysicsOptions options = new PhysicsOptions();

    /** Start with default physics options. */
    public boolean start(double fromX, double fromY, double velocityX, double velocityY,
                         int left, int right, int top, int bottom, double density) {
        return start(fromX, fromY, velocityX, velocityY, left, right, top, bottom,
                density, new PhysicsOptions());
    }

    /** Start a fling, capping its speed by the configured strength. */
    public boolean start(double fromX, double fromY, double velocityX, double velocityY,
                         int left, int right, int top, int bottom, double density,
                         PhysicsOptions physics) {
        // Clearing active first means a rejected start leaves the simulation stopped.
        active = false;
        if (!Double.isFinite(fromX) || !Double.isFinite(fromY)
                || !Double.isFinite(velocityX) || !Double.isFinite(velocityY)) return false;
        scale = Double.isFinite(density) && density > 0 ? density : 1.0;
        options = physics != null ? physics : new PhysicsOptions();
        minX = left;
        // Inverted bounds collapse to a zero-size range at left or top.
        maxX = Math.max(left, right);
        minY = top;
        maxY = Math.max(top, bottom);
        x = clamp(fromX, minX, maxX);
        y = clamp(fromY, minY, maxY);
        // For example, density 2 and strength 1 cap the speed at 7200; a fling of (9000, 0) gets
        // ratio 0.8 and becomes (7200, 0).
        double maximum = scale * 3600.0 * options.strength;
        double speed = Math.hypot(velocityX, velocityY);
        double ratio = speed > maximum ? maximum / speed : 1.0;
        vx = velocityX * ratio;
        vy = velocityY * ratio;
        // An axis with no room cannot move.
        if (minX == maxX) vx = 0;
        if (minY == maxY) vy = 0;
        elapsed = 0;
        // Slow flings do not start; at density 2, a fling under 1000 px/s returns false.
        active = Math.hypot(vx, vy) >= scale * 500.0;
        return active;
    }

    /** Advance using smaller internal substeps so fast throws do not pass through the bounds. */
    public boolean step(double deltaSeconds) {
        if (!active || !Double.isFinite(deltaSeconds) || deltaSeconds <= 0) return active;
        // Long frame stalls are clamped.
        deltaSeconds = Math.min(deltaSeconds, 0.05);
        // Elapsed time counts the clamped step, so the 12 second limit is simulated time.
        elapsed += deltaSeconds;
        double speed = Math.hypot(vx, vy);
        // Substeps keep each move to about 8 * scale pixels; at speed 6000, 0.016 s and scale 2,
        // that is 96 / 16 = 6 substeps, and never more than 64.
        int substeps = Math.min(64, Math.max(1, (int) Math.ceil(speed * deltaSeconds / (scale * 8.0))));
        double subDt = deltaSeconds / substeps;
        for (int step = 0; step < substeps && active; step++) {
            // Gravity only acts when there is vertical room.
            if (maxY > minY) vy += options.gravity * scale * subDt;
            x += vx * subDt;
            y += vy * subDt;
            boolean wall = false;
            // A hit edge pins the position and turns the velocity back inside, reduced by
            // elasticity.
            if (x < minX) { x = minX; vx = Math.abs(vx) * options.elasticity; wall = true; }
            else if (x > maxX) { x = maxX; vx = -Math.abs(vx) * options.elasticity; wall = true; }
            if (y < minY) { y = minY; vy = Math.abs(vy) * options.elasticity; wall = true; }
            else if (y >= maxY) {
                y = maxY;
                vx *= Math.max(0.0, 1.0 - options.friction * subDt);
                vy = Math.abs(vy) < scale * 40.0 ? 0 : -Math.abs(vy) * options.elasticity;
                wall = true;
            }
            // A zero-height range keeps the point on its single row.
            if (maxY == minY) { y = minY; vy = 0; }
            // The motion settles when resting on the floor with little horizontal speed, or when
            // an edge hit leaves it nearly still with no vertical speed.
            boolean floorStopped = y >= maxY - scale && Math.abs(vy) < scale
                    && Math.abs(vx) < scale * 15.0;
            boolean wallStopped = wall && Math.hypot(vx, vy) < scale * 40.0
                    && Math.abs(vy) < scale;
            active = !floorStopped && !wallStopped;
        }
        // Settling or the time limit both end the motion with zero velocity.
        if (!active || elapsed >= 12.0) {
            active = false;
            vx = vy = 0;
        }
        return active;
    }

    public void stop() { active = false; vx = vy = 0; }
    public boolean isActive() { return active; }
    /**
     * Positions are rounded to the nearest pixel.
     */
    public int x() { return (int) Math.round(x); }
    public int y() { return (int) Math.round(y); }
    private static double clamp(double value, double min, double max) { return Math.max(min, Math.min(value, max)); }
}
