/*
 * Drives a running PetService directly, without the settings screen. start() marks the pet
 * enabled, grants the overlay permission and builds the service from a plain intent. wait()
 * advances the main looper's fake clock so the pet's timers run. touch() sends MotionEvents to the
 * pet view, sharing one down time per gesture. The tests cover walking, acting, dragging,
 * throwing, the long-press menu, the speech bubble, the notification actions, hiding while the
 * screen is off or locked, a change of screen shape, and stopping once the overlay permission is
 * lost. Positions assume Robolectric's default screen, 320 by 470 px at density 1, with a
 * 128-px-wide, 133-px-high pet.
 */
package io.github.zalvoria.aemeathpocket;

import static io.github.zalvoria.aemeathpocket.MainActivityTest.pet;
import static io.github.zalvoria.aemeathpocket.MainActivityTest.petWindow;
import static io.github.zalvoria.aemeathpocket.MainActivityTest.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 4 to 9 and 13: the running pet, driven by its clock, touches, menu, notification and the system. */
@RunWith(RobolectricTestRunner.class)
public class PetServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("pet", Context.MODE_PRIVATE);
	private ServiceController<PetService> service;
	/**
	 * Down time of the current gesture; MOVE and UP events reuse it so the view treats them as one
	 * gesture.
	 */
	private long down;

	@Before
	public void reset() { PetService.running = false; }

	/** Starts the pet as the app does: enabled, the overlay permission granted, PetService built from its intent. */
	private void start() {
		prefs.edit().putBoolean("enabled", true).apply();
		ShadowSettings.setCanDrawOverlays(true);
		service = Robolectric.buildService(PetService.class, new Intent(app, PetService.class)).create().startCommand(0, 1);
	}

	/** The system's part: an intent that the app started reaches the service. */
	private void deliver(Intent intent) {
		assertNotNull(intent);
		service.withIntent(intent).startCommand(0, 1);
	}

	private static void wait(int milliseconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
	}

	private String playing() {
		// Reads PetView's private field "action" by reflection, so renaming that field breaks this
		// helper.
		return ((PetAssets.Action) ReflectionHelpers.getField(pet(), "action")).id;
	}

	private TextView bubble() {
		// Null when no bubble window is shown.
		for (View view : windows()) if (view instanceof TextView) return (TextView) view;
		return null;
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) down = now;
		pet().dispatchTouchEvent(MotionEvent.obtain(down, now, action, x, y, 0));
	}

	private static View find(Dialog dialog, String text) {
		return MainActivityTest.find(dialog.getWindow().getDecorView(), text);
	}

	private Dialog openMenu() {
		touch(MotionEvent.ACTION_DOWN, 200, 300);
		// A 600 ms hold with no movement, released in place, is expected to open the menu dialog.
		wait(600);
		touch(MotionEvent.ACTION_UP, 200, 300);
		Dialog menu = ShadowDialog.getLatestDialog();
		assertTrue(menu.isShowing());
		return menu;
	}

	@Test
	public void actsAndWalksByItself() {
		// A 256-px pet on the 320-px screen can only sit between the 4-px margin and 320 − 256 − 4
		// = 60.
		prefs.edit().putInt("size", 256).putFloat("x", 0.5f).apply();
		start();
		List<String> actions = Arrays.asList("wave", "jump", "ponder", "groove", "happy",
				"blush", "look", "daydream", "nap", "peek");
		int minX = 4, maxX = 60, atEdge = 0;
		boolean acted = false, turned = false;
		// Runs up to 12000 steps of 50 ms, ten minutes of fake time, stopping early once the pet
		// has played a named action and turned at an edge.
		for (int step = 0; step < 12000 && !(acted && turned); step++) {
			wait(50);
			acted |= actions.contains(playing());
			int x = petWindow().x;
			assertTrue(x >= minX && x <= maxX);
			if (x == minX || x == maxX) {
				atEdge++;
			} else {
				// A turn counts when the pet leaves an edge after at most two ticks there, meaning
				// it walked back instead of resting.
				turned |= atEdge > 0 && atEdge <= 2;
				atEdge = 0;
			}
		}
		assertTrue(acted);
		assertTrue(turned);

		prefs.edit().putBoolean("roam", false).apply();
		int still = petWindow().x;
		// With roam off, five minutes pass without the pet moving.
		wait(300000);
		assertEquals(still, petWindow().x);
	}

	@Test
	public void dragsThePetWithinTheScreen() {
		start();
		// The default place fits fractions 0.85 and 0.65: 4 + round(0.85 × 184) = 160 and 4 +
		// round(0.65 × 329) = 218.
		assertEquals(160, petWindow().x);
		assertEquals(218, petWindow().y);
		touch(MotionEvent.ACTION_DOWN, 200, 300);
		wait(100);
		touch(MotionEvent.ACTION_MOVE, 150, 200);
		// The window follows the finger's movement, −50 and −100, one for one.
		assertEquals(110, petWindow().x);
		assertEquals(118, petWindow().y);
		wait(100);
		touch(MotionEvent.ACTION_MOVE, 100, -200);
		wait(100);
		touch(MotionEvent.ACTION_UP, 100, -200);
		// A further −50 in x gives 60, and y is clamped to the 4-px margin.
		assertEquals(60, petWindow().x);
		assertEquals(4, petWindow().y);
		// Saved as fractions: (60 − 4) / 184 across, 0 down.
		assertEquals(56 / 184f, prefs.getFloat("x", 0f), 1e-6f);
		assertEquals(0f, prefs.getFloat("y", 1f), 0f);

		service.destroy();
		// A fresh service restores the saved fractions to the same place.
		start();
		assertEquals(60, petWindow().x);
		assertEquals(4, petWindow().y);
	}

	/** A quick upward swipe of 200 px, 40 px a frame. */
	private void flingUp() {
		// Four moves of 40 px every 16 ms, about 2500 px/s upward, fast enough for ThrowTrail.
		touch(MotionEvent.ACTION_DOWN, 100, 300);
		for (int y = 260; y >= 140; y -= 40) {
			wait(16);
			touch(MotionEvent.ACTION_MOVE, 100, y);
		}
		wait(16);
		touch(MotionEvent.ACTION_UP, 100, 100);
	}

	@Test
	public void throwsThePet() {
		prefs.edit().putBoolean("throw", true).putBoolean("chatter", true).putFloat("physics.strength", 0.25f).apply();
		start();
		wait(13000);
		flingUp();
		wait(500);
		assertEquals(18, petWindow().y);

		prefs.edit().putFloat("physics.strength", 1f).apply();
		flingUp();
		// The floor is 470 − 133 − 4 = 333.
		int floor = 333;
		boolean landed = false, bounced = false;
		// Steps in 16 ms frames until the landing line's bubble appears; a bounce is any rise
		// above the floor after first touching it.
		for (int step = 0; step < 800 && bubble() == null; step++) {
			wait(16);
			int y = petWindow().y;
			bounced |= landed && y < floor;
			landed = y == floor || landed;
		}
		assertTrue(bounced);
		assertEquals(floor, petWindow().y);
		assertEquals(1f, prefs.getFloat("y", 0f), 0f);
		assertEquals("哇！轻一点嘛……", bubble().getText().toString());
	}

	@Test
	public void opensTheMenuOnALongPress() {
		prefs.edit().putBoolean("chatter", true).apply();
		start();
		wait(12000);
		Dialog menu = openMenu();
		View hint = find(menu, "选个动作，或继续向下滑动");
		ViewGroup parent = (ViewGroup) hint.getParent();
		ListView actions = (ListView) parent.getChildAt(parent.indexOfChild(hint) + 1);
		// One row per action, with the 挥手 row at position 3.
		assertEquals(PetAssets.get(app).actions.size(), actions.getCount());
		assertEquals("挥手", actions.getItemAtPosition(3));
		actions.performItemClick(null, 3, 3);
		assertFalse(menu.isShowing());
		assertEquals("wave", playing());
		assertEquals("你好呀！", bubble().getText().toString());

		find(openMenu(), "暂停走动").performClick();
		assertFalse(prefs.getBoolean("roam", true));
		find(openMenu(), "设置").performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		menu = openMenu();
		find(menu, "×").performClick();
		assertFalse(menu.isShowing());
		find(openMenu(), "退出").performClick();
		assertFalse(prefs.getBoolean("enabled", true));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void saysLinesInABubble() throws Exception {
		start();
		deliver(new Intent(app, PetService.class).setAction(PetService.SAY));
		String text = bubble().getText().toString();
		// The spoken text must be one of the "idle" lines in chatter.json.
		assertTrue(text, PetAssets.read(app, "chatter.json").contains("\"idle\", \"text\": \"" + text + "\""));
		WindowManager.LayoutParams place = (WindowManager.LayoutParams) bubble().getLayoutParams();
		WindowManager.LayoutParams pet = petWindow();
		// The bubble sits 6 px above the pet and is centred on it.
		assertEquals(pet.y - 6 - place.height, place.y);
		assertEquals(pet.x + pet.width / 2 - place.width / 2, place.x);
		// Still shown at 4400 ms and gone by 4600 ms.
		wait(4400);
		assertNotNull(bubble());
		wait(200);
		assertNull(bubble());

		prefs.edit().putBoolean("chatter", true).apply();
		// With chatter on, a line must appear by itself within 1820 × 50 ms = 91 s.
		for (int step = 0; step < 1820 && bubble() == null; step++) wait(50);
		assertNotNull(bubble());
	}

	@Test
	public void notificationOpensTheAppTogglesClickThroughAndHides() throws Exception {
		start();
		Notification shown = shadowOf(service.get()).getLastForegroundNotification();
		// Tapping the notification is expected to open the settings screen.
		shown.contentIntent.send();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals("点击穿透", shown.actions[0].title);
		shown.actions[0].actionIntent.send();
		// The action's PendingIntent only queues a service intent; deliver runs it.
		deliver(shadowOf(app).getNextStartedService());
		assertTrue((petWindow().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
		assertEquals(0.75f, petWindow().alpha, 0f);
		// Notification id 1 is replaced in place, with new text and the opposite action.
		Notification updated = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
		assertEquals("点击穿透已开启，可从通知恢复触控", updated.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("恢复触控", updated.actions[0].title);

		updated.actions[1].actionIntent.send();
		deliver(shadowOf(app).getNextStartedService());
		assertFalse(prefs.getBoolean("enabled", true));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void hidesWhileTheScreenIsOffOrLockedAndKeepsItsPlace() {
		prefs.edit().putBoolean("roam", false).apply();
		start();
		PowerManager power = app.getSystemService(PowerManager.class);
		KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
		// Screen off needs both the power state and the broadcast; the pet hides and a SAY request
		// shows no bubble.
		shadowOf(power).setIsInteractive(false);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		wait(50);
		assertEquals(View.INVISIBLE, pet().getVisibility());
		deliver(new Intent(app, PetService.class).setAction(PetService.SAY));
		assertNull(bubble());
		shadowOf(power).setIsInteractive(true);
		// The screen being on is not enough while the keyguard is locked; the pet returns only at
		// USER_PRESENT.
		shadowOf(keyguard).setKeyguardLocked(true);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		wait(50);
		assertEquals(View.INVISIBLE, pet().getVisibility());
		shadowOf(keyguard).setKeyguardLocked(false);
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		wait(50);
		assertEquals(View.VISIBLE, pet().getVisibility());

		// In the 470 × 320 landscape shape, the same fractions give 4 + round(0.85 × 334) = 288
		// and 4 + round(0.65 × 179) = 120.
		RuntimeEnvironment.setQualifiers("w470dp-h320dp");
		service.get().onConfigurationChanged(app.getResources().getConfiguration());
		wait(200);
		assertEquals(288, petWindow().x);
		assertEquals(120, petWindow().y);

		// Revoking the permission while running makes the service stop itself within one tick.
		ShadowSettings.setCanDrawOverlays(false);
		wait(50);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}
}
