/*
 * Plain JUnit checks of the pet's pure rules, called directly with numbers and no Android runtime:
 * Motion, PhysicsOptions, PetGesture, SpeechPlacement, ThrowTrail, ThrowMotion and
 * PetAssets.Action. Each assertion pins one branch, such as in range, below, above, inverted
 * bounds, NaN, too slow, too old or too few points.
 */
package io.github.zalvoria.aemeathpocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** The rules under the pet's jobs, each with its branches. */
public class PetRulesTest {
	@Test
	public void motionClampsRestoresAndMeasuresFractions() {
		assertEquals(5, Motion.clamp(5, 0, 10));
		assertEquals(0, Motion.clamp(-3, 0, 10));
		assertEquals(10, Motion.clamp(12, 0, 10));
		// When the minimum is above the maximum, the minimum wins: 5.
		assertEquals(5, Motion.clamp(7, 5, 2));
		// restore maps a fraction into the range: 4 + 0.5 × (188 − 4) = 96; NaN gives the middle
		// and values above 1 give the top.
		assertEquals(96, Motion.restore(0.5f, 4, 188));
		assertEquals(50, Motion.restore(Float.NaN, 0, 100));
		assertEquals(100, Motion.restore(2f, 0, 100));
		assertEquals(10, Motion.restore(0.3f, 10, 5));
		// fraction is restore's inverse; a zero-width range gives 0.5 rather than dividing by
		// zero.
		assertEquals(0.5f, Motion.fraction(96, 4, 188), 0f);
		assertEquals(0.5f, Motion.fraction(5, 10, 10), 0f);
		assertEquals(1f, Motion.fraction(200, 0, 100), 0f);
	}

	@Test
	public void physicsOptionsKeepToTheirBoundsAndFallBack() {
		// Values below range rise to the minimums, values above fall to the maximums, and
		// non-finite ones take the defaults 1.0, 0.78, 1400 and 2.5, the same bounds and defaults
		// as MainActivity's sliders.
		assertPhysics(new PhysicsOptions(0, -1, 0, 0), 0.25, 0, 400, 0.5);
		assertPhysics(new PhysicsOptions(9, 2, 9000, 99), 2.5, 0.95, 2800, 6);
		assertPhysics(new PhysicsOptions(Double.NaN, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NaN),
				1.0, 0.78, 1400, 2.5);
	}

	private static void assertPhysics(PhysicsOptions options, double strength, double elasticity, double gravity,
			double friction) {
		assertEquals(strength, options.strength, 0);
		assertEquals(elasticity, options.elasticity, 0);
		assertEquals(gravity, options.gravity, 0);
		assertEquals(friction, options.friction, 0);
	}

	@Test
	public void petGestureTellsALongPressFromADrag() {
		PetGesture gesture = new PetGesture();
		// A 3-4 move, 5 px, stays a press, and a hold of exactly MENU_HOLD_MS opens the menu; one
		// millisecond less does not.
		gesture.begin(0, 0, 0, 10);
		gesture.move(3, 4);
		assertFalse(gesture.isDragging());
		assertTrue(gesture.end(PetGesture.MENU_HOLD_MS, 3, 4));

		gesture.begin(0, 0, 0, 10);
		assertFalse(gesture.end(PetGesture.MENU_HOLD_MS - 1, 0, 0));

		gesture.begin(0, 0, 0, 10);
		// A 20 px move turns the press into a drag, and a drag never opens the menu; neither does
		// a cancelled gesture.
		gesture.move(20, 0);
		assertTrue(gesture.isDragging());
		assertFalse(gesture.end(1000, 0, 0));

		gesture.begin(0, 0, 0, 10);
		gesture.cancel();
		assertFalse(gesture.end(1000, 0, 0));
	}

	@Test
	public void speechPlacementTriesAboveBelowLeftRightThenNone() {
		// Cases in the order the name gives: above, below when the pet is at the top, left, right,
		// then two layouts that expect null.
		assertArrayEquals(new int[]{110, 64}, SpeechPlacement.place(100, 100, 100, 100, 80, 30, 0, 0, 300, 300, 6));
		assertArrayEquals(new int[]{110, 106}, SpeechPlacement.place(100, 0, 100, 100, 80, 30, 0, 0, 300, 300, 6));
		assertArrayEquals(new int[]{64, 135}, SpeechPlacement.place(150, 0, 100, 300, 80, 30, 0, 0, 300, 300, 6));
		assertArrayEquals(new int[]{116, 135}, SpeechPlacement.place(10, 0, 100, 300, 80, 30, 0, 0, 300, 300, 6));
		assertNull(SpeechPlacement.place(0, 0, 300, 300, 80, 30, 0, 0, 300, 300, 6));
		assertNull(SpeechPlacement.place(100, 100, 100, 100, 301, 30, 0, 0, 300, 300, 6));
	}

	@Test
	public void throwTrailThrowsOnlyFastFreshTrailsScaledByStrength() {
		// The trail below moves 40 px every 16 ms, 2500 px/s upward; the expected launch speed is
		// 3600 × (1 − e^(−2500/3600)), always under 3600.
		double launch = (1 - Math.exp(-2500 / 3600.0)) * 3600;
		ThrowTrail trail = trail(40);
		double[] velocity = trail.release(64);
		assertEquals(0, velocity[0], 1e-9);
		assertEquals(-launch, velocity[1], 1e-6);
		// Strength 2 exactly doubles the launch speed.
		assertEquals(-2 * launch, trail.release(64, 2)[1], 1e-6);
		// Released 151 ms after the last point, the trail counts as stale and gives null.
		assertNull(trail.release(64 + 151));
		// At 1 px per 16 ms, 62.5 px/s, the trail is too slow to throw.
		assertNull(trail(1).release(64));
		ThrowTrail few = new ThrowTrail();
		few.add(64, 0, 0);
		assertNull(few.release(64));
	}

	private static ThrowTrail trail(double step) {
		ThrowTrail trail = new ThrowTrail();
		// Five points 16 ms apart, from 0 to 64 ms, each step higher on screen by step pixels.
		for (int index = 0; index <= 4; index++) trail.add(index * 16, 0, -index * step);
		return trail;
	}

	@Test
	public void throwMotionCapsBouncesStopsAndEnds() {
		ThrowMotion motion = new ThrowMotion();
		// Both starts are expected to be refused: the first for low speed, the second for a NaN
		// value.
		assertFalse(motion.start(0, 0, 400, 0, 0, 100, 0, 100, 1));
		assertFalse(motion.start(Double.NaN, 0, 4000, 0, 0, 100, 0, 100, 1));

		assertTrue(motion.start(50000, 50000, 10000, 0, 0, 100000, 0, 100000, 1, new PhysicsOptions(0.5, 0.78, 1400, 2.5)));
		motion.step(0.01);
		// 18 px in 10 ms is 1800 px/s, half of 3600, so a speed of 10000 is capped before strength
		// 0.5 scales it.
		assertEquals(50018, motion.x());

		motion.start(90, 0, 2000, 0, 0, 100, 0, 100000, 1);
		motion.step(0.05);
		// Started 10 px from the right edge moving right, the pet must bounce back below its start
		// within one step.
		assertTrue(motion.x() < 90);

		motion.start(50, 0, 0, 600, 0, 100, 0, 100, 1);
		int steps = 0;
		while (motion.step(0.05)) steps++;
		assertTrue(steps < 240);
		assertEquals(100, motion.y());

		motion.start(50, 100000, 0, -3600, 0, 100, 0, 100000, 1, new PhysicsOptions(1, 0.78, 400, 2.5));
		// With weak gravity, a high throw is still in flight after 230 steps, 11.5 s, and ends
		// within the next 20.
		for (int step = 0; step < 230; step++) assertTrue(motion.step(0.05));
		for (int step = 0; step < 20; step++) motion.step(0.05);
		assertFalse(motion.isActive());
		assertTrue(motion.y() < 90000);
	}

	@Test
	public void actionFramesFollowTheirDurationsAndLoop() throws Exception {
		PetAssets.Action wave = new PetAssets.Action(new JSONObject(
				"{\"id\": \"wave\", \"label\": \"挥手\", \"frames\": [6, 7], \"durations\": [200, 300]}"));
		// Times before 0 show the first frame, 0–199 ms frame 6, 200–499 ms frame 7, and 500, the
		// total, loops back to frame 6.
		assertEquals(6, wave.frame(-5));
		assertEquals(6, wave.frame(199));
		assertEquals(7, wave.frame(200));
		assertEquals(6, wave.frame(500));
	}
}
