/*
 * Builds the settings screen in code and joins it to PetService. One toggle starts or stops the
 * service. Switches and sliders read their first state from the "pet" preferences and write every
 * change back at once with apply(). The remaining buttons send action intents to the service. The
 * toggle's label follows the static PetService.running flag and is refreshed in onResume, since
 * the pet can be stopped from elsewhere while this screen is away. Starting needs the overlay
 * permission; without it, the toggle only opens the system page that grants it.
 */
package io.github.zalvoria.aemeathpocket;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

// 设置界面
public final class MainActivity extends Activity {
	/**
	 * The one preferences file, "pet", that every control on this screen reads and writes.
	 */
	private SharedPreferences prefs;
	/**
	 * Kept as a field so that onResume and toggle() can relabel it.
	 */
	private Button toggle;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		prefs = getSharedPreferences("pet", MODE_PRIVATE);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(dp(16), dp(12), dp(16), dp(12));

		// Starts with an empty label; onResume, which always runs after onCreate, sets the right
		// text.
		toggle = button("", view -> toggle());
		root.addView(toggle);

		// The third argument is the value shown when the key was never stored: roam starts on, the
		// other switches off.
		root.addView(option("roam", "允许走动", true));
		root.addView(option("throw", "可以抛出", false));
		root.addView(option("chatter", "偶尔说话", false));
		root.addView(option("pass", "点击穿透", false));
		// Each slider gets its range and default; a size never stored shows as 128.
		slider(root, "大小（dp）", "size", 64f, 256f, 128f);
		slider(root, "抛出力度", "physics.strength", 0.25f, 2.5f, 1f);
		slider(root, "弹性", "physics.elasticity", 0f, 0.95f, 0.78f);
		slider(root, "重力", "physics.gravity", 400f, 2800f, 1400f);
		slider(root, "摩擦", "physics.friction", 0.5f, 6f, 2.5f);

		root.addView(button("回到角落", view -> startService(pet(PetService.HOME))));
		root.addView(button("说句话", view -> startService(pet(PetService.SAY))));

		root.addView(text("爱弥斯的小动作", 0xFF8A7487));
		// One button per action in the assets; the lambda captures its own action, so each button
		// sends its id in the "animation" extra of a PLAY intent.
		for (PetAssets.Action action : PetAssets.get(this).actions) {
			root.addView(button(action.label, view -> startService(
					pet(PetService.PLAY).putExtra("animation", action.id))));
		}

		ScrollView scroll = new ScrollView(this);
		scroll.setBackgroundColor(0xFFFFF8FC);
		scroll.addView(root);
		setContentView(scroll);
	}

	@Override
	protected void onResume() {
		super.onResume();
		toggle.setText(PetService.running ? "收起桌宠" : "显示桌宠");
	}

	/**
	 * Three branches. If the pet is running, it sends STOP and relabels at once, without waiting
	 * for the service. If the overlay permission is missing, it only opens the permission page,
	 * saves nothing, and the user must press again after granting. Otherwise it records enabled,
	 * asks for notifications on Android 13 and later, and starts the service in the foreground.
	 */
	private void toggle() {
		if (PetService.running) {
			startService(pet(PetService.STOP));
			toggle.setText("显示桌宠");
		} else if (!Settings.canDrawOverlays(this)) {
			startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
					Uri.parse("package:" + getPackageName())));
		} else {
			// Written before the service starts, so enabled is already true when the service first
			// reads the file.
			prefs.edit().putBoolean("enabled", true).apply();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
			}
			startForegroundService(new Intent(this, PetService.class));
			toggle.setText("收起桌宠");
		}
	}

	/**
	 * Every command goes to the same explicit PetService, told apart only by its action string.
	 */
	private Intent pet(String action) { return new Intent(this, PetService.class).setAction(action); }

	/**
	 * Converts dp to pixels and rounds: at density 2.0, dp(16) gives 32 px.
	 */
	private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

	private TextView text(String value, int color) {
		TextView view = new TextView(this);
		view.setText(value);
		view.setTextSize(13);
		view.setTextColor(color);
		view.setPadding(dp(3), dp(10), 0, dp(4));
		return view;
	}

	private Button button(String label, View.OnClickListener click) {
		Button button = new Button(this);
		button.setOnClickListener(click);
		button.setText(label);
		button.setTextSize(14);
		button.setAllCaps(false);
		button.setTextColor(0xFF79526F);
		return button;
	}

	private Switch option(String key, String label, boolean fallback) {
		Switch option = new Switch(this);
		option.setText(label);
		option.setTextColor(0xFF45314E);
		option.setChecked(prefs.getBoolean(key, fallback));
		// Each flip is saved immediately; nothing is batched until the screen closes.
		option.setOnCheckedChangeListener((view, checked) -> prefs.edit().putBoolean(key, checked).apply());
		return option;
	}

	// 滑块：0 到 100 对应 min 到 max；size 存为整数 dp，物理参数存为浮点数
	private void slider(LinearLayout root, String label, String key, float min, float max, float fallback) {
		TextView title = text("", 0xFF45314E);
		SeekBar bar = new SeekBar(this);
		bar.setMax(100);
		// Size is stored as an int, so reading it with getFloat would throw ClassCastException;
		// the other keys are stored as floats.
		float value = "size".equals(key) ? prefs.getInt(key, (int) fallback) : prefs.getFloat(key, fallback);
		// Maps a stored value onto 0 to 100: gravity 1400 in 400–2800 gives 1000 / 2400 × 100 ≈
		// 41.7, so progress 42.
		bar.setProgress(Math.round((value - min) / (max - min) * 100));
		show(title, label, key, value);
		// The listener is attached only after the first setProgress, so opening the screen does
		// not rewrite any stored value.
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 42 on gravity gives 400 + 2400 × 0.42 = 1408, so a value can shift
				// slightly once the user moves the bar.
				float next = min + (max - min) * progress / 100f;
				if ("size".equals(key)) {
					prefs.edit().putInt(key, Math.round(next)).apply();
				} else {
					prefs.edit().putFloat(key, next).apply();
				}
				show(title, label, key, next);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		root.addView(title);
		root.addView(bar);
	}

	private void show(TextView title, String label, String key, float value) {
		// Locale.ROOT keeps a dot as the decimal mark on every device, for example "弹性：0.78"; size
		// is shown as a whole number.
		title.setText("size".equals(key) ? label + "：" + Math.round(value)
				: String.format(Locale.ROOT, "%s：%.2f", label, value));
	}
}
