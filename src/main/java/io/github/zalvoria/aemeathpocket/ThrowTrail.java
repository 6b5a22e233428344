/*
 * Collects recent drag samples and turns the end of a drag into a launch velocity. add keeps
 * samples strictly increasing in time and drops those older than 200 ms, and release looks at the
 * last 150 ms. It blends the average speed with the fastest segment, boosts speeding-up drags, and
 * maps the result through a saturating curve scaled by strength. It returns null when the drag is
 * stale, too short or too slow.
 */
package io.github.zalvoria.aemeathpocket;

import java.util.ArrayList;
import java.util.List;

/** Holds recent drag samples and turns them into a bounded throw velocity. */
public final class ThrowTrail {
    private final List<Sample> trail = new ArrayList<>();

    public void clear() { trail.clear(); }

    public void add(long timeMs, double x, double y) {
        if (!Double.isFinite(x) || !Double.isFinite(y)) return;
        // A sample that is not later than the last one is ignored.
        if (!trail.isEmpty() && timeMs <= trail.get(trail.size() - 1).time) return;
        // After adding, samples more than 200 ms older than the new one are dropped from the
        // front.
        trail.add(new Sample(timeMs, x, y));
        while (!trail.isEmpty() && trail.get(0).time < timeMs - 200) trail.remove(0);
    }

    /** Return {vx, vy} in px/s, or null for a normal release. */
    public double[] release(long now) {
        return release(now, 1.0);
    }

    /** Return {vx, vy} in px/s after applying the configured throw strength. */
    public double[] release(long now, double strength) {
        // Reuses the PhysicsOptions clamp, so strength stays within 0.25 to 2.5 and NaN becomes
        // 1.0.
        double clampedStrength = new PhysicsOptions(strength, 0.78, 1400.0, 2.5).strength;
        // A finger that stopped moving more than 150 ms before release gives a normal release.
        if (trail.isEmpty() || now - trail.get(trail.size() - 1).time > 150) return null;
        List<Sample> window = new ArrayList<>();
        for (Sample sample : trail) {
            long age = now - sample.time;
            if (age >= 0 && age <= 150) window.add(sample);
        }
        if (window.size() < 2) return null;
        Sample first = window.get(0);
        Sample last = window.get(window.size() - 1);
        long duration = last.time - first.time;
        // Windows shorter than 20 ms give too noisy a velocity.
        if (duration < 20) return null;
        // The average velocity over the window also fixes the launch direction.
        double vx = (last.x - first.x) * 1000.0 / duration;
        double vy = (last.y - first.y) * 1000.0 / duration;
        double speed = Math.hypot(vx, vy);
        if (speed < 1e-6) return null;

        double peak = 0.0, initialSpeed = 0.0, latestSpeed = 0.0;
        int segments = 0;
        long initialTime = 0, latestTime = 0;
        Sample previous = first;
        for (int i = 1; i < window.size(); i++) {
            Sample current = window.get(i);
            long segmentTime = current.time - previous.time;
            // Segments under 8 ms are skipped, and because previous does not advance, their
            // distance is merged into the next segment.
            if (segmentTime < 8) continue;
            latestSpeed = Math.hypot(current.x - previous.x, current.y - previous.y)
                    * 1000.0 / segmentTime;
            peak = Math.max(peak, latestSpeed);
            latestTime = current.time;
            if (segments == 0) { initialSpeed = latestSpeed; initialTime = current.time; }
            segments++;
            previous = current;
        }
        // Without any qualifying segment, the average speed stands in for the peak.
        if (segments == 0) peak = speed;

        // Change of segment speed between the first and the latest segment.
        double acceleration = 0.0;
        if (segments >= 2) {
            // The time between the first and latest segment counts as at least 20 ms.
            double seconds = Math.max((latestTime - initialTime) / 1000.0, 0.02);
            acceleration = (latestSpeed - initialSpeed) / seconds;
        }
        double blendedSpeed = speed * 0.5 + peak * 0.5;
        // Only speeding up adds a boost: an acceleration of 4000 gives 1 + 0.5 * 0.6 = 1.3 times,
        // and it is capped at 1.6 times.
        double estimatedSpeed = blendedSpeed * (1.0 + Math.min(Math.max(acceleration, 0.0) / 8000.0, 1.0) * 0.6);
        // The curve approaches but never reaches 3600 * strength; an estimate of 3600 gives about
        // 2276 at strength 1.
        double launchSpeed = (1.0 - Math.exp(-estimatedSpeed / 3600.0)) * 3600.0 * clampedStrength;
        // At strength 1, estimates below about 538 px/s fall under this threshold.
        if (launchSpeed < 500.0) return null;
        // The average direction, as a unit vector, is scaled to the launch speed.
        return new double[]{vx / speed * launchSpeed, vy / speed * launchSpeed};
    }

    private static final class Sample {
        final long time;
        final double x;
        final double y;
        Sample(long time, double x, double y) {
            this.time = time;
            this.x = x;
            this.y = y;
        }
    }
}
