/*
 * Builds the launcher from the package manager's launch intent rather than from a named class, so
 * it follows whatever the manifest declares. The native graphics mode lets the decor view draw
 * real pixels into the PNG.
 */
package com.ixvozo.privacyfix;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of starting the app, run by README's start command and left out of the test
 * run: opens the manifest's launcher activity, writes target/screenshot.png and prints the texts
 * on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launch intent gives only a class name; asSubclass throws ClassCastException if that
		// class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		View screen = Robolectric.buildActivity(launcher, launch).setup().get().getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size from setup; a zero width or height would
		// make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screenshot.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		print(screen);
	}

	static void print(View iView) {
		// A hidden view is skipped together with all its children, so texts on gone views are not
		// printed.
		if (iView.getVisibility() != View.VISIBLE) {
			return;
		}
		if (iView instanceof TextView && ((TextView) iView).getText().length() > 0) {
			System.out.println(((TextView) iView).getText());
		}
		if (iView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) iView).getChildCount(); i++) {
				print(((ViewGroup) iView).getChildAt(i));
			}
		}
	}
}
