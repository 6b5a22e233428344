/*
 * Runs a foreground service that shows an animated pet in a floating overlay window, lets it idle,
 * walk and play random actions, and lets the user drag, throw or long-press it. One tick Runnable
 * on the main looper drives walking, timed actions, speech bubbles and the throw simulation; touch
 * handling, the menu and notification intents only set flags and uptime deadlines that the tick
 * reads. Position is stored in the "pet" preferences as fractions of the allowed range, so
 * applyLayout can rebuild bounds after size, display or configuration changes and restore the
 * spot. Screen and keyguard broadcasts pause or resume the tick through updateVisibility, and
 * onDestroy undoes what onCreate and onStartCommand set up.
 */
package io.github.zalvoria.aemeathpocket;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens to its own preferences so that toggles made in the settings screen or the notification
 * reach the live overlay without a restart.
 */
public final class PetService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Intent actions read by onStartCommand; PASS and STOP are also sent by the notification
	 * buttons.
	 */
	public static final String PASS = "pet.pass";
	public static final String HOME = "pet.home";
	public static final String PLAY = "pet.play";
	public static final String SAY = "pet.say";
	public static final String STOP = "pet.stop";
	/**
	 * Set true once the overlay is added and false in onDestroy; volatile so reads from other
	 * threads see the latest value.
	 */
	public static volatile boolean running;

	private static final String CHANNEL = "pet_presence";
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Random random = new Random();
	private WindowManager windows;
	private DisplayManager displays;
	private SharedPreferences prefs;
	private PetView pet;
	private WindowManager.LayoutParams layout;
	private WindowManager.LayoutParams bubbleLayout;
	private TextView bubble;
	private Dialog menu;
	/**
	 * Objects with "context" and "text" keys loaded from chatter.json; if parsing fails it stays
	 * empty, and showChatter then never shows a bubble.
	 */
	private JSONArray chatter = new JSONArray();
	/**
	 * Index of the last shown line, left out of the next pick when other lines match; -1 means
	 * none yet.
	 */
	private int lastLine = -1;
	private boolean dragging, paused, pressed, receiverRegistered;
	private final PetGesture gesture = new PetGesture();
	private final ThrowMotion fling = new ThrowMotion();
	private final ThrowTrail trail = new ThrowTrail();
	private float downX, downY;
	private int originX, originY, minX, minY, maxX, maxY;
	/**
	 * Deadlines in SystemClock.uptimeMillis; a zero moveUntil or manualUntil means no walk or
	 * manual action is running.
	 */
	private long nextAction, moveUntil, manualUntil, lastTick, nextChatter, lastChatter, bubbleUntil;
	/**
	 * +1 walks right and -1 walks left.
	 */
	private int direction = 1;
	/**
	 * Fractional x used while walking so small steps are not lost to rounding: at density 2, 38
	 * dp/s is 76 px/s, or 3.8 px per 50 ms tick.
	 */
	private double motionX;
	/**
	 * Ids looked up in PetAssets when the tick picks an idle action.
	 */
	private final String[] randomActions = {
			"wave", "jump", "ponder", "groove", "happy",
			"blush", "look", "daydream", "nap", "peek"
	};
	/**
	 * Main loop: reschedules itself every 50 ms, or every 16 ms while a throw is moving, until
	 * paused or the pet is gone.
	 */
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			// Stops rescheduling; updateVisibility posts the tick again when the pet becomes
			// visible.
			if (pet == null || paused) { return; }
			// Overlay permission was revoked while running, so the service shuts down.
			if (!Settings.canDrawOverlays(PetService.this)) { stopSelf(); return; }
			long now = SystemClock.uptimeMillis();
			// Elapsed time is capped at 0.1 s so a late tick does not jump the pet; a 400 ms gap
			// still counts as 0.1 s.
			double seconds = Math.min(0.1, Math.max(0, (now - lastTick) / 1000.0));
			lastTick = now;
			if (bubble != null && now >= bubbleUntil) { hideBubble(); }
			// showChatter pushes nextChatter forward even when it shows nothing, so this does not
			// fire again on the next tick.
			if (prefs.getBoolean("chatter", false)
					&& !pressed && menu == null && !fling.isActive() && now >= nextChatter) { showChatter("idle", false); }
			// While thrown, the fling owns the position and the walking and action logic below is
			// skipped.
			if (fling.isActive()) {
				boolean moving = fling.step(seconds);
				layout.x = fling.x();
				layout.y = fling.y();
				updateWindow();
				// The throw has settled: keep the landing spot, go idle, wait 5 s before the next
				// random action and try a "throw" line.
				if (!moving) {
					savePosition();
					pet.play("idle", true);
					nextAction = now + 5000;
					showChatter("throw", false);
				}
				handler.postDelayed(this, 16);
				return;
			}
			// A timed action has run out, so it returns to idle.
			if (!pressed && menu == null && manualUntil != 0 && now >= manualUntil) {
				manualUntil = 0;
				pet.play("idle", true);
			}
			// Autonomous behaviour runs only when no finger is down, no menu is open and no timed
			// action is playing.
			if (!pressed && menu == null && now >= manualUntil) {
				if (moveUntil > now) {
					// Advances 38 dp per second in the current direction.
					motionX += direction * dp(38) * seconds;
					int x = (int) Math.round(motionX);
					layout.x = Motion.clamp(x, minX, maxX);
					// The walk hit an edge, so it turns around, snaps the fractional x to the edge
					// and swaps the walk animation.
					if (layout.x != x) {
						direction = -direction;
						motionX = layout.x;
						pet.play(direction > 0 ? "walk-right" : "walk-left", true);
					}
					updateWindow();
				} else if (moveUntil != 0) {
					moveUntil = 0;
					savePosition();
					pet.play("idle", true);
					nextAction = now + 2500 + random.nextInt(4000);
				} else if (now >= nextAction) {
					// The following choice comes 5000 to 9999 ms later.
					nextAction = now + 5000 + random.nextInt(5000);
					// With roaming on and room to move, one pick in three is a walk of 1.6 to 3.6
					// s.
					if (prefs.getBoolean("roam", true) && maxX > minX && random.nextInt(3) == 0) {
						direction = random.nextBoolean() ? 1 : -1;
						motionX = layout.x;
						moveUntil = now + 1600 + random.nextInt(2000);
						pet.play(direction > 0 ? "walk-right" : "walk-left", true);
					} else {
						String id = randomActions[random.nextInt(randomActions.length)];
						PetAssets.Action action = PetAssets.get(PetService.this).action(id);
						// An action is held for twice its total length but at least 1.8 s; a total
						// of 1200 gives 2400 ms.
						manualUntil = now + Math.max(1800, action.total * 2);
						pet.play(id, true);
					}
				}
			}
			handler.postDelayed(this, 50);
		}
	};
	/**
	 * When the display changes, stops any walk and recomputes size and bounds for the new metrics.
	 */
	private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
		@Override
		public void onDisplayAdded(int id) {}
		@Override
		public void onDisplayRemoved(int id) {}
		@Override
		public void onDisplayChanged(int id) {
			if (pet != null) {
				moveUntil = 0;
				applyLayout();
			}
		}
	};
	/**
	 * Screen off, screen on and unlock broadcasts all re-check whether the pet should be shown.
	 */
	private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) { updateVisibility(); }
	};

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = getSharedPreferences("pet", MODE_PRIVATE);
		windows = (WindowManager) getSystemService(WINDOW_SERVICE);
		// A missing or malformed file leaves chatter empty.
		try {
			chatter = new JSONObject(PetAssets.read(this, "chatter.json")).getJSONArray("lines");
		} catch (Exception ignored) {}
		// The first idle line can appear no sooner than 15 s after creation.
		nextChatter = SystemClock.uptimeMillis() + 15000;
		getSystemService(NotificationManager.class).createNotificationChannel(
				new NotificationChannel(CHANNEL, "桌宠运行", NotificationManager.IMPORTANCE_LOW));
		prefs.registerOnSharedPreferenceChangeListener(this);
		displays = getSystemService(DisplayManager.class);
		// Callbacks arrive on the main handler, the same thread as the tick, so shared fields need
		// no locking.
		displays.registerDisplayListener(displayListener, handler);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		// Android 13 and later need the not-exported flag given explicitly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(screenReceiver, filter, RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(screenReceiver, filter);
		}
		// Remembered so onDestroy unregisters only a receiver that was registered.
		receiverRegistered = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart can deliver a null intent; the action is then null and the existing or
		// new overlay is simply shown.
		String action = intent == null ? null : intent.getAction();
		if (STOP.equals(action)) {
			// Clearing "enabled" keeps later starts from showing the pet again.
			prefs.edit().putBoolean("enabled", false).apply();
			stopSelf();
			return START_NOT_STICKY;
		}
		// The pet runs only while enabled and allowed to draw overlays.
		if (!prefs.getBoolean("enabled", false) || !Settings.canDrawOverlays(this)) {
			stopSelf();
			return START_NOT_STICKY;
		}
		startForeground(1, notification());
		try {
			// The overlay is built once; later start commands reuse it and only handle their
			// action.
			if (pet == null) {
				pet = new PetView(this);
				// Starts at 1x1 and applyLayout sets the real size before addView; not focusable
				// keeps keys going to other apps, and not touch modal sends touches outside the
				// pet to the windows behind.
				layout = new WindowManager.LayoutParams(
						1, 1,
						WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
								| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
								| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
						PixelFormat.TRANSLUCENT);
				layout.gravity = Gravity.TOP | Gravity.LEFT;
				layout.setTitle("AemeathPet");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					// Window insets are not applied to the overlay; applyLayout keeps the pet
					// clear of bars and cutouts itself.
					layout.setFitInsetsTypes(0);
				}
				// The touch listener consumes every event, so the long-click listener runs only
				// through performLongClick in the ACTION_UP branch.
				pet.setOnTouchListener(this::touch);
				pet.setOnLongClickListener(view -> { showMenu(); return true; });
				applyLayout();
				windows.addView(pet, layout);
				running = true;
				// updateVisibility below replaces this with 3 s when the pet is visible, and
				// starts the tick.
				nextAction = SystemClock.uptimeMillis() + 3500;
				updateVisibility();
			}
			if (PLAY.equals(action)) {
				play(intent.getStringExtra("animation"));
			} else if (PASS.equals(action)) {
				// Flipping "pass" fires onSharedPreferenceChanged, which reapplies touchability
				// and rebuilds the notification.
				prefs.edit().putBoolean("pass", !prefs.getBoolean("pass", false)).apply();
			} else if (HOME.equals(action)) {
				cancelThrow();
				// Writing the default fractions alone does not move the pet, since x and y are not
				// keys the preference listener reacts to, so applyLayout is called here.
				prefs.edit().putFloat("x", 0.85f).putFloat("y", 0.65f).apply();
				moveUntil = 0;
				applyLayout();
			} else if (SAY.equals(action)) {
				showChatter("idle", true);
			}
			return START_STICKY;
		} catch (RuntimeException ignored) {
			Toast.makeText(this, "桌宠暂时无法显示，请重新检查悬浮窗权限", Toast.LENGTH_LONG).show();
			stopSelf();
			return START_NOT_STICKY;
		}
	}

	private Notification notification() {
		// Request codes 0, 1 and 2 keep the three pending intents apart, and the pass action's
		// label and the text follow the current "pass" value.
		PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent stop = PendingIntent.getService(this, 1,
				new Intent(this, PetService.class).setAction(STOP),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent passthrough = PendingIntent.getService(this, 2,
				new Intent(this, PetService.class).setAction(PASS),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		return new Notification.Builder(this, CHANNEL)
				.setSmallIcon(R.drawable.pet_icon)
				.setContentTitle("爱弥斯在陪着你")
				.setContentText(prefs.getBoolean("pass", false)
						? "点击穿透已开启，可从通知恢复触控"
						: "原地长按后松手，选择动作或退出")
				.setContentIntent(open)
				.setOngoing(true)
				.setOnlyAlertOnce(true)
				.setCategory(Notification.CATEGORY_SERVICE)
				.addAction(new Notification.Action.Builder(null,
						prefs.getBoolean("pass", false) ? "恢复触控" : "点击穿透", passthrough).build())
				.addAction(new Notification.Action.Builder(null, "收起桌宠", stop).build())
				.build();
	}

	/**
	 * Converts dp to pixels with the current density, rounding to the nearest pixel.
	 */
	private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

	/**
	 * Recomputes the usable area, the pet size and the min and max position, then restores the
	 * saved position inside them.
	 */
	private void applyLayout() {
		if (pet == null || layout == null) { return; }
		// Bounds may change, so a running throw is stopped at its current spot first.
		cancelThrow();
		Rect screen;
		int left = 0, top = 0, right = 0, bottom = 0;
		// Android 11 and later use the window's bar and cutout insets even when hidden; older
		// versions fall back to status and navigation bar heights and reserve no side insets.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			screen = windows.getCurrentWindowMetrics().getBounds();
			Insets insets = windows.getCurrentWindowMetrics().getWindowInsets()
					.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars()
							| WindowInsets.Type.displayCutout());
			left = insets.left;
			top = insets.top;
			right = insets.right;
			bottom = insets.bottom;
		} else {
			DisplayMetrics metrics = new DisplayMetrics();
			windows.getDefaultDisplay().getRealMetrics(metrics);
			screen = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
			int statusId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			int navId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
			if (statusId > 0) { top = getResources().getDimensionPixelSize(statusId); }
			if (navId > 0) { bottom = getResources().getDimensionPixelSize(navId); }
		}
		// Keeps a 4 dp margin inside the insets on each side.
		minX = left + dp(4);
		minY = top + dp(4);
		int availableW = Math.max(1, screen.width() - left - right - dp(8));
		int availableH = Math.max(1, screen.height() - top - bottom - dp(8));
		// Width is the chosen size, default 128 dp, limited by the free width and by the free
		// height converted at 200:208; at density 2 that is 256 px wide and 266 px tall.
		int desired = Math.min(dp(prefs.getInt("size", 128)), Math.min(availableW, Math.round(availableH * 200f / 208f)));
		layout.width = Math.max(1, desired);
		layout.height = Math.max(1, Math.round(desired * 208f / 200f));
		// Max never drops below min, so the range stays valid on screens smaller than the pet.
		maxX = Math.max(minX, screen.width() - right - layout.width - dp(4));
		maxY = Math.max(minY, screen.height() - bottom - layout.height - dp(4));
		// Stored fractions, written through Motion.fraction in savePosition, are mapped back onto
		// the new range.
		layout.x = Motion.restore(prefs.getFloat("x", 0.85f), minX, maxX);
		layout.y = Motion.restore(prefs.getFloat("y", 0.65f), minY, maxY);
		motionX = layout.x;
		boolean passthrough = prefs.getBoolean("pass", false);
		// Pass mode makes the window ignore touches and dims it to 75 percent so the state is
		// visible.
		layout.flags = passthrough
				? layout.flags | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				: layout.flags & ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		layout.alpha = passthrough ? 0.75f : 1f;
		updateWindow();
		positionMenu();
	}

	private void updateWindow() {
		// Updates only an attached view; if the window manager refuses, the service stops.
		if (pet != null && pet.isAttachedToWindow()) {
			try {
				windows.updateViewLayout(pet, layout);
				positionBubble();
			} catch (IllegalArgumentException | SecurityException ignored) {
				stopSelf();
			}
		}
	}

	/**
	 * Positions are stored relative to the current range so they survive changes in screen or pet
	 * size.
	 */
	private void savePosition() {
		prefs.edit()
				.putFloat("x", Motion.fraction(layout.x, minX, maxX))
				.putFloat("y", Motion.fraction(layout.y, minY, maxY))
				.apply();
	}

	/**
	 * Does nothing unless a throw is active; otherwise keeps the spot where it stopped and delays
	 * the next random action by 5 s.
	 */
	private void cancelThrow() {
		if (!fling.isActive()) { return; }
		fling.stop();
		if (layout != null) { savePosition(); }
		if (pet != null) { pet.play("idle", true); }
		nextAction = SystemClock.uptimeMillis() + 5000;
	}

	private void clearTrail() {
		trail.clear();
	}

	/**
	 * Records touch samples in dp and screen coordinates so the release velocity is density
	 * independent; historical points are only view-local, so the current raw-minus-local offset is
	 * added to them.
	 */
	private void trackVelocity(MotionEvent event) {
		float density = getResources().getDisplayMetrics().density;
		float screenOffsetX = event.getRawX() - event.getX();
		float screenOffsetY = event.getRawY() - event.getY();
		for (int index = 0; index < event.getHistorySize(); index++) {
			trail.add(event.getHistoricalEventTime(index),
					(event.getHistoricalX(index) + screenOffsetX) / density,
					(event.getHistoricalY(index) + screenOffsetY) / density);
		}
		trail.add(event.getEventTime(), event.getRawX() / density, event.getRawY() / density);
	}

	private boolean touch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
			// A new press hides the bubble, stops any throw, starts a fresh trail and records
			// where the finger and window began.
			case MotionEvent.ACTION_DOWN:
				hideBubble();
				cancelThrow();
				clearTrail();
				trackVelocity(event);
				pressed = true;
				dragging = false;
				downX = event.getRawX();
				downY = event.getRawY();
				originX = layout.x;
				originY = layout.y;
				moveUntil = 0;
				manualUntil = 0;
				gesture.begin(event.getEventTime(), downX, downY,
						ViewConfiguration.get(this).getScaledTouchSlop());
				pet.play("idle", true);
				return true;
			case MotionEvent.ACTION_MOVE:
				// Moves are ignored after a cancel or second finger has ended the press.
				if (!pressed) { return true; }
				trackVelocity(event);
				float movedX = event.getRawX() - downX;
				float movedY = event.getRawY() - downY;
				gesture.move(event.getRawX(), event.getRawY());
				dragging = gesture.isDragging();
				if (dragging) {
					// Uses raw screen deltas, since the window moves under the finger and
					// view-local coordinates would shift with it.
					layout.x = Motion.clamp(originX + Math.round(movedX), minX, maxX);
					layout.y = Motion.clamp(originY + Math.round(movedY), minY, maxY);
					updateWindow();
				}
				return true;
			case MotionEvent.ACTION_UP:
				// end reports whether the press counts as a long click.
				boolean longClick = gesture.end(event.getEventTime(), event.getRawX(), event.getRawY());
				// A drag counts only if the press was not already cancelled.
				boolean moved = pressed && gesture.isDragging();
				if (moved) {
					layout.x = Motion.clamp(originX + Math.round(event.getRawX() - downX), minX, maxX);
					layout.y = Motion.clamp(originY + Math.round(event.getRawY() - downY), minY, maxY);
					updateWindow();
				}
				pressed = false;
				// Saved even after a plain tap, which leaves layout unchanged.
				savePosition();
				nextAction = SystemClock.uptimeMillis() + 5000;
				if (moved) {
					// Throwing needs the option on and is skipped while paused or in pass mode.
					if (!paused && prefs.getBoolean("throw", false)
							&& !prefs.getBoolean("pass", false)) {
						PhysicsOptions physics = physicsOptions();
						double density = getResources().getDisplayMetrics().density;
						// Velocity comes from the dp trail and is multiplied back to pixels for
						// fling.start.
						double[] velocity = trail.release(event.getEventTime(), physics.strength);
						if (velocity != null && fling.start(layout.x, layout.y,
								velocity[0] * density, velocity[1] * density,
								minX, maxX, minY, maxY, density, physics)) {
							// Only an accepted throw clears the walk and action timers and plays
							// the jump; the tick then moves it.
							moveUntil = 0;
							manualUntil = 0;
							pet.play("jump", true);
						}
					}
				}
				clearTrail();
				dragging = false;
				// The long press is raised here because the consuming touch listener keeps the
				// view's own long-click detection from running.
				if (longClick) { view.performLongClick(); }
				return true;
			case MotionEvent.ACTION_CANCEL:
			// A second finger ends the gesture like a cancel: the position is kept and no throw
			// starts.
			case MotionEvent.ACTION_POINTER_DOWN:
				gesture.cancel();
				clearTrail();
				pressed = false;
				dragging = false;
				savePosition();
				nextAction = SystemClock.uptimeMillis() + 5000;
				return true;
			default:
				return true;
		}
	}

	/**
	 * Plays an action chosen from the menu or a PLAY intent, overriding whatever the pet was
	 * doing.
	 */
	private void play(String id) {
		if (pet == null) { return; }
		cancelThrow();
		PetAssets.Action action = PetAssets.get(this).action(id);
		long now = SystemClock.uptimeMillis();
		moveUntil = 0;
		if ("walk-right".equals(action.id) || "walk-left".equals(action.id)) {
			// A chosen walk lasts 2.4 s, and the next random action waits 3.5 s after it.
			direction = "walk-right".equals(action.id) ? 1 : -1;
			motionX = layout.x;
			manualUntil = 0;
			moveUntil = now + 2400;
			nextAction = moveUntil + 3500;
		} else {
			// Other actions hold for three times their length, at least 2.5 s; a total of 1000
			// holds 3000 ms and the next pick comes 3000 ms later.
			manualUntil = now + Math.max(2500, action.total * 3);
			nextAction = manualUntil + 3000;
		}
		pet.play(action.id, true);
		showChatter(action.id, false);
	}

	private void showChatter(String context, boolean force) {
		long now = SystemClock.uptimeMillis();
		nextChatter = now + 45000 + random.nextInt(45001);
		// force skips only the chatter setting and the 12 s cooldown; the pet, pause, press, menu
		// and empty-list checks still apply.
		if (pet == null || paused || pressed || menu != null || chatter.length() == 0 ||
				(!force && !prefs.getBoolean("chatter", false)) ||
				(!force && now - lastChatter < 12000)) { return; }
		List<Integer> lines = new ArrayList<>();
		// Collects indices of lines whose context matches, such as "idle", "throw" or an action
		// id.
		for (int i = 0; i < chatter.length(); i++) {
			JSONObject item = chatter.optJSONObject(i);
			if (item != null && context.equals(item.optString("context"))) { lines.add(i); }
		}
		if (lines.isEmpty()) { return; }
		// Removes by value, not by position, so the last shown line is skipped when another line
		// matches.
		if (lines.size() > 1) { lines.remove(Integer.valueOf(lastLine)); }
		int line = lines.get(random.nextInt(lines.size()));
		String text = chatter.optJSONObject(line).optString("text");
		// Empty lines and lines longer than 32 characters are not shown.
		if (text.isEmpty() || text.length() > 32) { return; }
		hideBubble();
		TextView view = new TextView(this);
		view.setText(text);
		view.setTextSize(13);
		view.setTextColor(0xFF45314E);
		view.setGravity(Gravity.CENTER);
		view.setMaxLines(2);
		view.setPadding(dp(10), dp(8), dp(10), dp(8));
		view.setContentDescription("爱弥斯的小气泡：" + text);
		GradientDrawable background = new GradientDrawable();
		background.setColor(0xFFFFF6FB);
		background.setCornerRadius(dp(13));
		background.setStroke(dp(1), 0xFFDCC4D4);
		view.setBackground(background);
		// The bubble measures at most 180 dp wide, no wider than the overlay area, and at most 76
		// dp tall; the measured size becomes its window size.
		view.measure(View.MeasureSpec.makeMeasureSpec(
				Math.min(dp(180), maxX + layout.width - minX), View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(dp(76), View.MeasureSpec.AT_MOST));
		// The bubble window ignores touches, so it never blocks the pet or apps beneath it.
		bubbleLayout = new WindowManager.LayoutParams(
				view.getMeasuredWidth(), view.getMeasuredHeight(),
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				PixelFormat.TRANSLUCENT);
		bubbleLayout.gravity = Gravity.TOP | Gravity.LEFT;
		bubbleLayout.alpha = 0.75f;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			bubbleLayout.setFitInsetsTypes(0);
		}
		bubbleLayout.setTitle("AemeathSpeech");
		// bubbleLayout must be set first, because bubblePosition reads its size.
		int[] position = bubblePosition();
		if (position == null) { return; }
		bubbleLayout.x = position[0];
		bubbleLayout.y = position[1];
		// Timestamps and lastLine update only after a successful add; the tick hides the bubble
		// after 4.5 s.
		try {
			windows.addView(view, bubbleLayout);
			bubble = view;
			bubbleUntil = now + 4500;
			lastChatter = now;
			lastLine = line;
		} catch (IllegalArgumentException | SecurityException ignored) {
			bubble = null;
		}
	}

	private int[] bubblePosition() {
		if (layout == null || bubbleLayout == null) { return null; }
		// The overlay area's right and bottom edges are the max position plus the pet size, with a
		// 6 dp gap between pet and bubble.
		return SpeechPlacement.place(layout.x, layout.y, layout.width, layout.height,
				bubbleLayout.width, bubbleLayout.height, minX, minY, maxX + layout.width,
				maxY + layout.height, dp(6));
	}

	private void positionBubble() {
		if (bubble == null) { return; }
		int[] position = bubblePosition();
		if (position == null) {
			hideBubble();
			return;
		}
		bubbleLayout.x = position[0];
		bubbleLayout.y = position[1];
		try {
			windows.updateViewLayout(bubble, bubbleLayout);
		} catch (IllegalArgumentException | SecurityException ignored) {
			hideBubble();
		}
	}

	private void hideBubble() {
		if (bubble != null) {
			try { windows.removeView(bubble); } catch (IllegalArgumentException | SecurityException ignored) {}
			bubble = null;
		}
		// Reset even when no bubble exists so the tick's expiry check stays consistent.
		bubbleUntil = 0;
	}

	private PhysicsOptions physicsOptions() {
		// Defaults apply when the settings screen has not stored physics values.
		return new PhysicsOptions(
				prefs.getFloat("physics.strength", 1f),
				prefs.getFloat("physics.elasticity", 0.78f),
				prefs.getFloat("physics.gravity", 1400f),
				prefs.getFloat("physics.friction", 2.5f));
	}

	// 自定义菜单
	private void showMenu() {
		// Only one menu at a time; a non-null menu also halts walking, actions and chatter in the
		// tick.
		if (menu != null || pet == null || !Settings.canDrawOverlays(this)) { return; }
		hideBubble();
		cancelThrow();
		Context themed = new ContextThemeWrapper(this, android.R.style.Theme_Material_Light_Dialog_Alert);
		Dialog dialog = new Dialog(themed);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Set before showing so the tick stops moving the pet right away.
		menu = dialog;

		LinearLayout root = new LinearLayout(themed);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(dp(12), dp(8), dp(12), dp(8));
		GradientDrawable rootDrawable = new GradientDrawable();
		rootDrawable.setColor(0xFFFFF8FC);
		rootDrawable.setCornerRadius(dp(18));
		rootDrawable.setStroke(dp(1), 0xFFEAD7E6);
		root.setBackground(rootDrawable);

		LinearLayout header = new LinearLayout(themed);
		header.setGravity(Gravity.CENTER_VERTICAL);
		TextView title = new TextView(themed);
		title.setText("爱弥斯的小动作");
		title.setTextSize(15);
		title.setTextColor(0xFF45314E);
		title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		header.addView(title, new LinearLayout.LayoutParams(0, dp(38), 1));
		title.setGravity(Gravity.CENTER_VERTICAL);
		Button close = menuButton(themed, "×");
		close.setTextSize(22);
		close.setContentDescription("关闭菜单");
		header.addView(close, new LinearLayout.LayoutParams(dp(36), dp(38)));
		close.setOnClickListener(view -> dialog.dismiss());
		root.addView(header);

		TextView hint = new TextView(themed);
		hint.setText("选个动作，或继续向下滑动");
		hint.setTextSize(11);
		hint.setTextColor(0xFF8A7487);
		hint.setPadding(dp(3), 0, 0, dp(5));
		root.addView(hint);

		// Labels follow PetAssets order, so the clicked position indexes the same list.
		int count = PetAssets.get(this).actions.size();
		String[] labels = new String[count];
		for (int index = 0; index < count; index++) {
			labels[index] = PetAssets.get(this).actions.get(index).label;
		}
		ListView actions = new ListView(themed);
		actions.setDivider(new ColorDrawable(0xFFF1E5EF));
		actions.setDividerHeight(dp(1));
		actions.setVerticalScrollBarEnabled(true);
		actions.setAdapter(new ArrayAdapter<String>(themed, android.R.layout.simple_list_item_1, labels) {
			@Override
			public View getView(int position, View recycled, ViewGroup parent) {
				// Reuses the old row when the list recycles one.
				TextView row = recycled instanceof TextView ? (TextView) recycled : new TextView(themed);
				row.setText(getItem(position));
				row.setTextColor(0xFF45314E);
				row.setTextSize(14);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setPadding(dp(8), 0, dp(8), 0);
				row.setMinHeight(0);
				row.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
				return row;
			}
		});
		actions.setOnItemClickListener((parent, view, position, id) -> {
			dialog.dismiss();
			// Cleared before play because showChatter returns early while a menu is open.
			menu = null;
			play(PetAssets.get(this).actions.get(position).id);
		});
		root.addView(actions, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout footer = new LinearLayout(themed);
		footer.setPadding(0, dp(6), 0, 0);
		Button roam = menuButton(themed, prefs.getBoolean("roam", true) ? "暂停走动" : "允许走动");
		Button settings = menuButton(themed, "设置");
		Button exit = menuButton(themed, "退出");
		settings.setContentDescription("打开设置");
		exit.setContentDescription("退出桌宠");
		footer.addView(roam, new LinearLayout.LayoutParams(0, dp(44), 1.4f));
		footer.addView(settings, new LinearLayout.LayoutParams(0, dp(44), 1));
		footer.addView(exit, new LinearLayout.LayoutParams(0, dp(44), 1));
		roam.setOnClickListener(view -> {
			// The "roam" change reaches onSharedPreferenceChanged, which returns the pet to idle
			// and reapplies layout.
			prefs.edit().putBoolean("roam", !prefs.getBoolean("roam", true)).apply();
			dialog.dismiss();
		});
		settings.setOnClickListener(view -> {
			dialog.dismiss();
			startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		});
		exit.setOnClickListener(view -> {
			dialog.dismiss();
			// Exit works like the STOP intent, so the pet stays off until enabled again.
			prefs.edit().putBoolean("enabled", false).apply();
			stopSelf();
		});
		root.addView(footer);

		dialog.setContentView(root);
		dialog.setCanceledOnTouchOutside(true);
		Window window = dialog.getWindow();
		// A service has no activity window, so the dialog is shown as an overlay window like the
		// pet.
		window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.setOnDismissListener(dismissed -> {
			// Clears menu only if no newer dialog replaced it, then gives 4.5 s before the next
			// random action.
			if (menu == dialog) { menu = null; }
			nextAction = SystemClock.uptimeMillis() + 4500;
		});
		dialog.show();
		// Placed after show, when the dialog's window attributes exist.
		positionMenu();
	}

	/**
	 * Builds a flat, transparent, padding-free button so the short labels fit in narrow footer
	 * slots.
	 */
	private Button menuButton(Context context, String label) {
		Button button = new Button(context);
		button.setText(label);
		button.setTextSize(12);
		button.setAllCaps(false);
		button.setTextColor(0xFF79526F);
		button.setMinWidth(0);
		button.setMinimumWidth(0);
		button.setMinHeight(0);
		button.setPadding(0, 0, 0, 0);
		button.setBackgroundColor(Color.TRANSPARENT);
		return button;
	}

	/**
	 * Opens the menu 8 dp right of the pet, else 8 dp left, else centred over it, always clamped
	 * inside the overlay area and vertically centred on the pet.
	 */
	private void positionMenu() {
		if (menu == null || layout == null) { return; }
		int overlayRight = maxX + layout.width;
		int overlayBottom = maxY + layout.height;
		int width = Math.max(1, Math.min(dp(232), overlayRight - minX));
		int height = Math.max(1, Math.min(dp(352), overlayBottom - minY));
		int x = layout.x + layout.width + dp(8);
		// Example: a 232 dp menu right of a pet near the right edge overflows, so it moves to the
		// left side.
		if (x + width > overlayRight) {
			x = layout.x - width - dp(8);
		}
		if (x < minX) {
			x = Motion.clamp(layout.x + layout.width / 2 - width / 2, minX, overlayRight - width);
		}
		int y = Motion.clamp(layout.y + layout.height / 2 - height / 2, minY, overlayBottom - height);
		Window window = menu.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.width = width;
		params.height = height;
		params.x = x;
		params.y = y;
		params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = 0f;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			params.setFitInsetsTypes(0);
		}
		window.setAttributes(params);
	}

	/**
	 * Shows the pet only when the screen is interactive and unlocked; either way, all transient
	 * motion, gesture and bubble state is reset.
	 */
	private void updateVisibility() {
		if (pet == null) { return; }
		PowerManager power = getSystemService(PowerManager.class);
		KeyguardManager keyguard = getSystemService(KeyguardManager.class);
		boolean visible = power.isInteractive() && !keyguard.isKeyguardLocked();
		paused = !visible;
		pet.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		pet.active(visible);
		// Removing before posting keeps more than one tick loop from running.
		handler.removeCallbacks(tick);
		hideBubble();
		nextChatter = SystemClock.uptimeMillis() + 15000;
		gesture.cancel();
		clearTrail();
		cancelThrow();
		pressed = false;
		moveUntil = 0;
		manualUntil = 0;
		// A hidden pet cannot own an open menu.
		if (!visible && menu != null) { menu.dismiss(); }
		if (visible) {
			lastTick = SystemClock.uptimeMillis();
			nextAction = lastTick + 3000;
			pet.play("idle", true);
			handler.post(tick);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		// Turning chatter on or off hides the current bubble and makes the next idle line due at
		// once.
		if ("chatter".equals(key)) {
			hideBubble();
			nextChatter = SystemClock.uptimeMillis();
			return;
		}
		// x and y are not in this list, so savePosition writes never trigger a relayout.
		if ("size".equals(key) || "pass".equals(key) || "roam".equals(key)
				|| "throw".equals(key) || (key != null && key.startsWith("physics."))) {
			// Entering pass mode aborts any press and closes the menu, since the pet can no longer
			// be touched.
			if ("pass".equals(key) && prefs.getBoolean("pass", false)) {
				gesture.cancel();
				clearTrail();
				pressed = false;
				dragging = false;
				if (menu != null) { menu.dismiss(); }
			}
			moveUntil = 0;
			if (pet != null) { pet.play("idle", true); }
			applyLayout();
			// Reposts under the foreground id 1, replacing the notification with the new pass
			// state.
			getSystemService(NotificationManager.class).notify(1, notification());
		}
	}

	@Override
	public void onDestroy() {
		running = false;
		// Drops the tick and any pending relayout before the views are removed.
		handler.removeCallbacksAndMessages(null);
		hideBubble();
		fling.stop();
		clearTrail();
		if (menu != null) { menu.dismiss(); }
		if (pet != null) {
			pet.active(false);
			try { windows.removeView(pet); } catch (IllegalArgumentException ignored) {}
			pet = null;
		}
		// Unregisters in reverse order of the setup in onCreate.
		if (receiverRegistered) { unregisterReceiver(screenReceiver); }
		if (displays != null) { displays.unregisterDisplayListener(displayListener); }
		if (prefs != null) { prefs.unregisterOnSharedPreferenceChangeListener(this); }
		stopForeground(STOP_FOREGROUND_REMOVE);
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		// Cancels gestures, throws and walks, then runs applyLayout 180 ms later rather than
		// inside this callback.
		super.onConfigurationChanged(configuration);
		hideBubble();
		gesture.cancel();
		clearTrail();
		cancelThrow();
		pressed = false;
		dragging = false;
		moveUntil = 0;
		handler.postDelayed(() -> {
			if (pet != null) { applyLayout(); }
		}, 180);
	}

	@Override
	public IBinder onBind(Intent intent) { return null; }
}
