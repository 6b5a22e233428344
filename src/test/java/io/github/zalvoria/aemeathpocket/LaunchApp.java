/*
 * Launches MainActivity through the package's launcher intent under Robolectric's native graphics
 * and draws its whole window into a bitmap. The bitmap is saved as target/screens/main.png and its
 * path is printed. Nothing is asserted; the test exists to produce a picture of the settings
 * screen.
 */
package io.github.zalvoria.aemeathpocket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The start (mvn -q test -Dtest=LaunchApp): opens the app as the launcher does and saves a picture of its screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
	@Test
	public void launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// setup() takes the activity through create, start, resume and visible, so its views are
		// laid out before drawing.
		Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		View screen = activity.getWindow().getDecorView();
		// Sized from the laid-out decor view, so the picture covers the full window.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File file = new File("target/screens/main.png");
		// Creates target/screens on the first run; the PNG is overwritten on later runs.
		file.getParentFile().mkdirs();
		try (FileOutputStream output = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, output);
		}
		System.out.println("The settings screen: " + file.getAbsolutePath());
	}
}
