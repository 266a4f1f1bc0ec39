/*
 * Launches the app through Init under Robolectric with native graphics and draws its window to
 * target/start.png. The showing dialog, if any, is drawn centred over a dimmed copy of the screen.
 * Every visible non-empty text is printed as well.
 */
package com.alvonor.speak;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way Android does, by its launcher activity Init, with Robolectric as the
 * host: `mvn -q test -Dtest=StartApp`. Writes what the screen shows to target/start.png and
 * prints its texts. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The host is set up before Init is created, so the launch runs against it.
		TestHost.setUp();
		Init init = Robolectric.buildActivity(Init.class).create().start().resume().visible().get();
		View screen = init.getWindow().getDecorView();
		// A dialog shown during launch is the newest dialog, and it may be null.
		Dialog dialog = ShadowDialog.getLatestDialog();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		screen.draw(canvas);
		System.out.println("Screen: " + init.getTitle());
		printTexts(screen);
		if (dialog != null && dialog.isShowing()) {
			View over = dialog.getWindow().getDecorView();
			// Half-transparent black dims the screen drawn under the dialog.
			canvas.drawARGB(128, 0, 0, 0);
			canvas.save();
			// Shifts by half the size difference to centre the dialog. Example: a 1080-wide screen
			// and a 900-wide dialog give 90. restore then undoes the shift.
			canvas.translate((screen.getWidth() - over.getWidth()) / 2f, (screen.getHeight() - over.getHeight()) / 2f);
			over.draw(canvas);
			canvas.restore();
			System.out.println("Dialog:");
			printTexts(over);
		}
		File out = new File("target/start.png");
		try (FileOutputStream stream = new FileOutputStream(out)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Wrote " + out.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// A hidden view is skipped together with everything inside it.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
