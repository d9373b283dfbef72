/*
 * Stand-in for the Android host, on Robolectric: starts SPShot as Android does (create, start,
 * resume, then the surface callbacks that the window system makes), then does the user's actions
 * read from the file that the system property "actions" names, one a line, and prints what the
 * user would see: dialogs, toasts, activities started and finished, and files in the save folder.
 * The README lists the actions. Tests drive the app through it too.
 */
package com.ixronix.spshot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Start {
	public ActivityController<SPShot> main;
	public ActivityController<DefineParamActivity> define;
	private int request, dialogs, toasts;
	private final Map<String, String> files = new HashMap<>();

	@Test
	public void run() throws IOException {
		open();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("actions")))) {
			if (!line.isBlank()) act(line);
		}
	}

	/** Starts SPShot, and creates its preview surface as the window system does. */
	public SPShot open() throws IOException {
		main = Robolectric.buildActivity(SPShot.class).setup();
		surface(true);
		System.out.println("started SPShot; save folder " + saveDir());
		report();
		return main.get();
	}

	private void surface(boolean created) {
		SPShot a = main.get();
		if (!created) {
			a.surfaceDestroyed(a.mHolder);
			return;
		}
		a.surfaceCreated(a.mHolder);
		// Format and size are fixed to RGBX_8888 and the capture size, where Android passes the
		// real surface's format and size.
		a.surfaceChanged(a.mHolder, PixelFormat.RGBX_8888, a.mScreen.CAPTURE_WIDTH, a.mScreen.CAPTURE_HEIGHT);
	}

	private void close() {
		main.pause().stop();
		surface(false);
		main.destroy();
	}

	public String saveDir() {
		return main.get().mScreen.GetParameters(new int[SPShot.PARAMETER_SIZE], false);
	}

	public void act(String... lines) throws IOException {
		for (String line : lines) {
			System.out.println("> " + line);
			String[] w = line.trim().split(" +", 3);
			Activity top = define != null ? define.get() : main.get();
			switch (w[0]) {
			case "touch":
				View v = top.getWindow().getDecorView();
				long t = SystemClock.uptimeMillis();
				float x = Float.parseFloat(w[1]), y = Float.parseFloat(w[2]);
				v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
				v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
				break;
			case "menu":
				Menu menu = new RoboMenu(top);
				// Only onCreateOptionsMenu and onOptionsItemSelected run, while Android also calls
				// onPrepareOptionsMenu before showing the menu.
				top.onCreateOptionsMenu(menu);
				top.onOptionsItemSelected(menu.findItem(id(w[1])));
				break;
			case "dialog":
				for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
					AlertDialog d = (AlertDialog) ShadowDialog.getShownDialogs().get(i);
					if (d.isShowing()) {
						d.getButton(w[1].equals("no") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
						break;
					}
				}
				break;
			case "type":
				((EditText) top.findViewById(id(w[1]))).setText(w.length > 2 ? w[2] : "");
				break;
			case "click":
				top.findViewById(id(w[1])).performClick();
				break;
			case "key":
				// Android would first offer the key to dispatchKeyEvent, onKeyDown and
				// onBackPressed; here any override of those on the main activity is skipped.
				if (top == main.get() && w[1].equals("back")) {
					// Back on the app's target ends the activity through finish().
					top.finish();
					break;
				}
				int code = w[1].equals("back") ? KeyEvent.KEYCODE_BACK : KeyEvent.KEYCODE_ENTER;
				top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
				top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
				break;
			case "wait":
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(w[1])));
				break;
			case "restart":
				if (main != null) close();
				open();
				break;
			case "shot":
				View screen = top.getWindow().getDecorView();
				Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
				screen.draw(new Canvas(bitmap));
				try (FileOutputStream out = new FileOutputStream(w[1])) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				break;
			default:
				throw new IllegalArgumentException(line);
			}
			report();
		}
	}

	int id(String name) {
		return main.get().getResources().getIdentifier(name, "id", main.get().getPackageName());
	}

	/** Lets the main looper run, then hands on what Android would, and prints what appeared. */
	private void report() throws IOException {
		shadowOf(Looper.getMainLooper()).idle();
		if (main == null) return;
		ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
		if (started != null) {
			main.pause().stop();
			surface(false);
			request = started.requestCode;
			define = Robolectric.buildActivity(DefineParamActivity.class, started.intent).setup();
			System.out.println("started DefineParamActivity");
		}
		if (define != null && define.get().isFinishing()) {
			ShadowActivity result = shadowOf(define.get());
			System.out.println("finished DefineParamActivity, result " + result.getResultCode());
			define.pause().stop().destroy();
			define = null;
			main.restart();
			main.get().onActivityResult(request, result.getResultCode(), result.getResultIntent());
			main.resume();
			surface(true);
		}
		for (; dialogs < ShadowDialog.getShownDialogs().size(); dialogs++) {
			ShadowAlertDialog d = shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(dialogs));
			System.out.println("dialog: " + d.getTitle() + ": " + d.getMessage());
		}
		for (; toasts < ShadowToast.shownToastCount(); toasts++) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		if (main.get().isFinishing()) {
			close();
			System.out.println("finished SPShot, result " + shadowOf(main.get()).getResultCode());
			main = null;
			return;
		}
		for (File f : new File(saveDir()).listFiles()) {
			String seen = f.length() + " " + f.lastModified();
			if (!seen.equals(files.put(f.getName(), seen))) System.out.println("file: " + f.getName() + " " + f.length() + " bytes");
		}
	}
}
