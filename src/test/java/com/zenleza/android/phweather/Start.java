package com.zenleza.android.phweather;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import standin.WebStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, with Robolectric as the phone: `mvn -q test -Dtest=Start`, and
 * -Dweb.folder=DIR to serve the documents in DIR (else an empty folder). Prints the path of a PNG of
 * the screen. Surefire does not pick this class up in the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		String folder = System.getProperty("web.folder");
		WebStandIn.start(folder != null ? new File(folder) : Files.createTempDirectory("web").toFile());

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), PHWeather.class);
		PHWeather activity = Robolectric.buildActivity(PHWeather.class, launch).setup().get();

		// the started work has finished once the main looper has had nothing to run for a second
		long idleSince = System.currentTimeMillis();
		long end = idleSince + 30000;
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - idleSince < 1000) {
			if (!shadowOf(Looper.getMainLooper()).isIdle() || shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				idleSince = System.currentTimeMillis();
			}
			Thread.sleep(50);
		}

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View window = dialog.getWindow().getDecorView();
			canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		}
		File png = new File("target", "start.png").getAbsoluteFile();
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(png);
	}
}
