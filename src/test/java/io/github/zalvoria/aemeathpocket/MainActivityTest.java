/*
 * Tests MainActivity and PetService together under Robolectric, in the same way the app joins
 * them. A test clicks views found by their text. deliver() then takes the next service intent the
 * app started and runs it on one shared ServiceController, doing the system's part. Both sides use
 * the real "pet" preferences and the static PetService.running flag, which is reset before each
 * test. Overlay windows are read from the shadow window manager. find(View, String), windows(),
 * pet() and petWindow() are static so that PetServiceTest can reuse them.
 */
package io.github.zalvoria.aemeathpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Switch;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Jobs 1, 2, 3, 10, 11 and 12: the settings screen and the pet it starts, joined as the app joins them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Same file as MainActivity uses, so tests seed settings before opening the screen and read
	 * back what it saved.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("pet", Context.MODE_PRIVATE);
	/**
	 * Built on the first deliver() and reused afterwards, so later intents reach the same running
	 * service, as on a device.
	 */
	private ServiceController<PetService> service;

	@Before
	public void reset() { PetService.running = false; }

	private static Activity open() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static View find(Activity activity, String text) {
		return find(activity.getWindow().getDecorView(), text);
	}

	/** The one view under root that shows text. */
	static View find(View root, String text) {
		ArrayList<View> found = new ArrayList<>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Demands exactly one match, so a missing or duplicated label fails with the text as its
		// message.
		assertEquals(text, 1, found.size());
		return found.get(0);
	}

	/** The system's part: the service that the app started is built from its intent and started. */
	private void deliver() {
		// Under Robolectric, startService only records the intent; nothing runs until this method
		// delivers it.
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull(intent);
		if (service == null) {
			service = Robolectric.buildService(PetService.class, intent).create();
		}
		service.withIntent(intent).startCommand(0, 1);
	}

	private Activity showPet() {
		// Grants the overlay permission, so the toggle takes its start branch instead of opening
		// the permission page.
		ShadowSettings.setCanDrawOverlays(true);
		Activity activity = open();
		find(activity, "显示桌宠").performClick();
		deliver();
		return activity;
	}

	/** The overlay windows' views, the activities' own included. */
	static List<View> windows() {
		ShadowWindowManagerImpl manager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
		return manager.getViews();
	}

	static PetView pet() {
		// Returns the first PetView, or null once the pet's window has been removed.
		for (View view : windows()) if (view instanceof PetView) return (PetView) view;
		return null;
	}

	static WindowManager.LayoutParams petWindow() {
		return (WindowManager.LayoutParams) pet().getLayoutParams();
	}

	@Test
	public void opensTheSettingsScreenWithEverySetting() {
		// Seeds three values; the others show their defaults, and the expected texts 1.00, 0.78,
		// 1400.00 and 2.50 match the slider fallbacks.
		prefs.edit().putBoolean("roam", false).putBoolean("chatter", true).putInt("size", 200).apply();
		Activity activity = open();
		find(activity, "显示桌宠");
		assertFalse(((Switch) find(activity, "允许走动")).isChecked());
		assertFalse(((Switch) find(activity, "可以抛出")).isChecked());
		assertTrue(((Switch) find(activity, "偶尔说话")).isChecked());
		assertFalse(((Switch) find(activity, "点击穿透")).isChecked());
		find(activity, "大小（dp）：200");
		find(activity, "抛出力度：1.00");
		find(activity, "弹性：0.78");
		find(activity, "重力：1400.00");
		find(activity, "摩擦：2.50");
		find(activity, "回到角落");
		find(activity, "说句话");
		for (PetAssets.Action action : PetAssets.get(app).actions) find(activity, action.label);
	}

	@Test
	public void showsThePetAskingForTheOverlayPermissionFirst() {
		// With the permission denied, the first click must only open the permission page for this
		// package and leave enabled false.
		ShadowSettings.setCanDrawOverlays(false);
		Activity activity = open();
		find(activity, "显示桌宠").performClick();
		Intent asked = shadowOf(app).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
		assertEquals("package:" + app.getPackageName(), asked.getDataString());
		assertFalse(prefs.getBoolean("enabled", false));

		// Fractions 0 and 1 put the pet in the bottom-left corner: x is the 4-px margin and y is
		// the screen height minus the window height minus 4.
		prefs.edit().putFloat("x", 0f).putFloat("y", 1f).apply();
		showPet();
		assertTrue(prefs.getBoolean("enabled", false));
		assertTrue(PetService.running);
		assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
		WindowManager.LayoutParams window = petWindow();
		assertEquals(128, window.width);
		assertEquals(133, window.height);
		assertEquals(4, window.x);
		int bottom = service.get().getResources().getDisplayMetrics().heightPixels;
		assertEquals(bottom - window.height - 4, window.y);

		View pet = pet();
		pet.layout(0, 0, window.width, window.height);
		Bitmap picture = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888);
		pet.draw(new Canvas(picture));
		assertEquals(0xFFE06C9F, picture.getPixel(window.width / 2, window.height / 2));
	}

	@Test
	public void hidesThePet() {
		showPet();
		Activity activity = open();
		// The label now reads 收起桌宠 because showPet left running true.
		find(activity, "收起桌宠").performClick();
		deliver();
		assertFalse(prefs.getBoolean("enabled", true));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		// Destroying the service is expected to remove the pet window and clear running.
		service.destroy();
		assertNull(pet());
		assertFalse(PetService.running);
	}

	@Test
	public void sendsThePetHome() {
		// Starts near the top-left so that HOME, which stores 0.85 and 0.65, visibly moves the pet
		// right.
		prefs.edit().putFloat("x", 0.1f).putFloat("y", 0.1f).apply();
		Activity activity = showPet();
		int farX = petWindow().x;
		find(activity, "回到角落").performClick();
		deliver();
		assertEquals(0.85f, prefs.getFloat("x", 0f), 0f);
		assertEquals(0.65f, prefs.getFloat("y", 0f), 0f);
		assertTrue(petWindow().x > farX);
	}

	@Test
	public void playsAnActionFromTheScreen() {
		Activity activity = showPet();
		int startX = petWindow().x;
		find(activity, "向左走").performClick();
		// peek leaves the intent queued, so deliver() can still take it afterwards.
		Intent play = shadowOf(app).peekNextStartedService();
		assertEquals(PetService.PLAY, play.getAction());
		assertEquals("walk-left", play.getStringExtra("animation"));
		deliver();
		// Advances the main looper's clock by one second so the walking animation can move the
		// window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(petWindow().x < startX);
	}

	@Test
	public void appliesSettingsToTheRunningPet() {
		Activity activity = showPet();
		// Only the switch is clicked, with no deliver(), so the running window must pick up the
		// changed preference by itself.
		find(activity, "点击穿透").performClick();
		assertTrue((petWindow().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
		assertEquals(0.75f, petWindow().alpha, 0f);

		// Progress 100 is the range maximum, size 256; progress 0 is gravity's minimum, 400.
		slider(activity, "大小（dp）").setProgress(100);
		assertEquals(256, prefs.getInt("size", 0));
		assertEquals(256, petWindow().width);
		slider(activity, "重力").setProgress(0);
		assertEquals(400f, prefs.getFloat("physics.gravity", 0f), 0f);
	}

	private static SeekBar slider(Activity activity, String label) {
		// Relies on slider() adding each title directly before its bar, so the bar is the next
		// child.
		View title = find(activity, label);
		ViewGroup parent = (ViewGroup) title.getParent();
		return (SeekBar) parent.getChildAt(parent.indexOfChild(title) + 1);
	}
}
