/*
 * Drives the app from its launcher intent through up to ten screens under Robolectric, printing
 * each screen's visible texts and saving a PNG of it. start answers the splash's permission
 * request and then loops. Each pass advances the main looper, dumps the screen through show (which
 * walks the view tree with collect), starts any services the screen asked for, and opens the next
 * activity it started. The walk ends after ten screens, when a screen starts nothing, or when it
 * starts an intent that has no component.
 */
package com.evvinor.soundAlert;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start command, not a test: runs the app from its launcher as Android would and
 * writes out what each screen shows (its texts, and a picture under target/screens/).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The launch intent names the launcher activity's component, so open can build it by class
		// name.
		Activity activity = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		// The splash opens the permission dialog; the user grants what it asks for.
		shadowOf(activity).getNextStartedActivity();
		// Robolectric records permission requests instead of showing a dialog, and the last
		// request holds the permissions to answer.
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		// Granting them in the shadow application too makes later permission checks agree with the
		// result passed below.
		shadowOf(app).grantPermissions(asked);
		int[] granted = new int[asked.length];
		java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		activity.onRequestPermissionsResult(0, asked, granted);
		// Ten caps the walk if screens keep starting one another; a null activity means the
		// previous screen started nothing.
		for (int screen = 1; activity != null && screen <= 10; screen++) {
			// Two simulated seconds let posted and delayed work run first, for example the
			// splash's start of the next screen after about a second.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			show(screen, activity);
			Intent service;
			// Robolectric only records started services. Each one is built here and given onCreate
			// and onStartCommand so its work happens, until no started service is left.
			while ((service = shadowOf(app).getNextStartedService()) != null)
				Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service).create().startCommand(0, 0);
			Intent next = shadowOf(activity).getNextStartedActivity();
			// An intent without a component, such as a view of a web page, names no activity class
			// to build, so it is printed and the walk stops.
			if (next != null && next.getComponent() == null) {
				System.out.println("== opens " + next);
				break;
			}
			// getNextStartedActivity consumes the intent, so each started activity is opened once.
			activity = next == null ? null : open(next);
		}
	}

	private Activity open(Intent intent) throws Exception {
		// setup runs create, start and resume and makes the window visible, so the views have a
		// size when show draws them.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	private void show(int screen, Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		System.out.println("== " + activity.getClass().getSimpleName() + ":" + texts);
		File dir = new File("target/screens");
		dir.mkdirs();
		// createBitmap rejects a zero width or height, so a decor view not yet laid out still gets
		// a one-pixel image.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The screen number leads the file name, so files sort in visiting order and a class seen
		// twice is not overwritten.
		try (FileOutputStream out = new FileOutputStream(new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private void collect(View view, StringBuilder texts) {
		// isShown is false when this view or any ancestor is not visible, so returning here skips
		// a hidden subtree.
		if (!view.isShown())
			return;
		// Empty texts are left out, and each other text is bracketed so adjacent labels stay apart
		// on the printed line.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.append(" [").append(((TextView) view).getText()).append(']');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}
}
