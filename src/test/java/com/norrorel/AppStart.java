/*
 * Walks the app's screen flow under Robolectric with native graphics. It builds the first
 * activity, runs the main looper until that activity asks to start another, builds that one from
 * the recorded Intent, and stops when none is started within the wait. show prints each screen's
 * visible texts through a recursive view walk and draws its decor view into a bitmap that is saved
 * as a PNG named after the activity class.
 */
package com.norrorel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): the host's part of a phone. It launches SplashScreen as the launcher
 * would, then each screen that the shown one starts, printing the texts that each screen holds and
 * saving a PNG of its window under target/screens. Not a test: run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity shown = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
		while (shown != null) {
			show(shown);
			Intent next = null;
			// Polls every 100 ms for up to 15 s, idling the main looper each round so posted work
			// can run and start the next activity.
			for (long end = System.currentTimeMillis() + 15000; next == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
				shadowOf(Looper.getMainLooper()).idle();
				next = shadowOf(shown).getNextStartedActivity();
			}
			// The next screen is built from the class named in the Intent's component, so only
			// explicit Intents can be followed; an Intent with no component cannot be turned into
			// a class here.
			shown = next == null ? null : Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
	}

	private static void show(Activity activity) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View window = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName());
		print(window);
		// Width and height are at least 1 because createBitmap rejects zero sizes, which a window
		// that was never laid out reports.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(window.getWidth(), 1), Math.max(window.getHeight(), 1), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   saved " + png.getAbsolutePath());
	}

	private static void print(View view) {
		// A hidden or gone view is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty text falls back to the hint, so empty input fields still print what they
			// ask for.
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0)
				System.out.println("   " + view.getClass().getSimpleName() + ": " + shown);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
