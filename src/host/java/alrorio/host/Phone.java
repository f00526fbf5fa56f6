package alrorio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import alrorio.feeding_lite.Hub;
import alrorio.feeding_lite.R;
import alrorio.feeding_lite.main;

/**
 * The phone that hosts the game under Robolectric. It starts the activity main as a launcher
 * does, gives its SurfaceView a real screen (HostSurface), and drives it as a player does: taps,
 * keys, the options menu, dialogs, turning the phone, leaving and coming back, screenshots. It
 * prints each step, the active level after it, each dialog that opens and each link the game
 * opens.
 */
public class Phone {
	/** The links the game opened (store, scores, news), in order. */
	public final List<String> links = new ArrayList<>();

	/**
	 * The order in which buttons are matched and listed.
	 */
	private static final int[] BUTTONS = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE};
	private final String deviceId;
	private final PrintStream out;
	private ActivityController<main> controller;
	private AlertDialog lastDialog;
	private boolean ended;

	/**
	 * @param deviceId the phone's device id; null or empty for a phone that reports none
	 */
	public Phone(String deviceId, PrintStream out) {
		this.deviceId = deviceId;
		this.out = out;
	}

	public main activity() {
		return controller.get();
	}

	/** Starts main through its lifecycle; its surface is created once the window shows. */
	public void start(Bundle saved) {
		controller = Robolectric.buildActivity(main.class);
		TelephonyManager tm = (TelephonyManager) controller.get().getSystemService(Context.TELEPHONY_SERVICE);
		// Without an id the TelephonyManager keeps its default.
		if (deviceId != null && !deviceId.isEmpty()) shadowOf(tm).setDeviceId(deviceId);
		// The same order of calls a launcher start gives.
		controller.create(saved).start().postCreate(saved).resume().postResume().visible().windowFocusChanged(true);
		idle();
		SurfaceView view = surfaceView();
		// The surface is created after the looper has run, at the view's size then. createBitmap
		// throws on a width or height of 0.
		if (view != null) holder(view).create(view.getWidth(), view.getHeight());
		idle();
	}

	/** Leaves the game for good: pause, stop, destroy. */
	public void close() {
		if (controller == null) return;
		// No state is saved.
		end(null);
		controller = null;
	}

	/** Leaves the app and comes back: pause, save state, stop, destroy, then a new main. */
	public void leave() {
		Bundle state = new Bundle();
		// The saved state is handed to the new main as its saved instance state, as when Android
		// recreates the activity.
		end(state);
		start(state);
	}

	/** The window goes: pause, the state saved when state is given, stop, destroy. */
	private void end(Bundle state) {
		// Looked up first, while the window still holds the view; the surface goes after stop and
		// before destroy.
		SurfaceView view = surfaceView();
		controller.windowFocusChanged(false).pause();
		if (state != null) controller.saveInstanceState(state);
		controller.stop();
		if (view != null) holder(view).destroy();
		controller.destroy();
		idle();
	}

	/** Runs one line of a script; see README for the steps. */
	public void step(String line) throws Exception {
		// Blank lines and lines starting with # are skipped and not echoed.
		String[] w = line.trim().split("\\s+", 2);
		if (w[0].isEmpty() || w[0].startsWith("#")) return;
		String arg = w.length > 1 ? w[1] : "";
		out.println("> " + line.trim());
		switch (w[0]) {
			// Seconds of real time, so "wait 1.5" lets the game run for 1.5 s.
			case "wait": waitSeconds(Double.parseDouble(arg)); break;
			case "tap": {
				// Either "x,y" or "x y".
				String[] xy = arg.split("[\\s,]+");
				tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
				break;
			}
			// "key back" presses KEYCODE_BACK.
			case "key": key(KeyEvent.keyCodeFromString("KEYCODE_" + arg.toUpperCase())); break;
			case "menu": menu(arg); break;
			case "answer": {
				// answer BUTTON, or answer BUTTON "TEXT" to type TEXT into the name field first
				int q = arg.indexOf('"');
				// answer OK "Bob" types Bob, then presses the button titled OK.
				answer(q < 0 ? arg : arg.substring(0, q).trim(), q < 0 ? null : arg.substring(q + 1, arg.lastIndexOf('"')));
				break;
			}
			case "rotate": rotate(arg.startsWith("land")); break;
			case "leave": leave(); break;
			case "shot": shot(arg); break;
			default: throw new IllegalArgumentException("unknown step: " + line);
		}
		// Printed after every step, including a step that found no menu item, dialog or button.
		out.println("  level: " + level());
	}

	/** Lets the game run for s seconds while the main looper runs. */
	public void waitSeconds(double s) throws InterruptedException {
		// Real time passes, and the main looper runs at least every 20 ms.
		long end = System.currentTimeMillis() + (long)(s * 1000);
		while (System.currentTimeMillis() < end) {
			// Each sleep lasts 1 to 20 ms, so the wait ends close to its deadline.
			Thread.sleep(Math.min(20, Math.max(1, end - System.currentTimeMillis())));
			idle();
		}
	}

	/** A finger down and up at x,y in screen pixels. */
	public void tap(int x, int y) throws InterruptedException {
		SurfaceView view = surfaceView();
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		long down = SystemClock.uptimeMillis();
		// Screen pixels are made relative to the view. Down and up share the down time, so the
		// view sees them as one gesture, 80 ms long.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x - at[0], y - at[1], 0));
		waitSeconds(0.08);
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x - at[0], y - at[1], 0));
		waitSeconds(0.05);
	}

	/** A key pressed and released through the game's view. */
	public void key(int code) throws InterruptedException {
		// The game's view takes the keys when it exists, else the decor view.
		View view = surfaceView() != null ? surfaceView() : activity().getWindow().getDecorView();
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		waitSeconds(0.05);
	}

	/** Opens the options menu and chooses the shown item with that title. */
	public boolean menu(String title) throws InterruptedException {
		// The menu is built fresh and prepared each time, as before it is shown, so items prepare
		// hides are skipped.
		RoboMenu menu = new RoboMenu(activity());
		activity().onCreateOptionsMenu(menu);
		activity().onPrepareOptionsMenu(menu);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (!item.isVisible()) continue;
			shown.append(" [").append(item.getTitle()).append("]");
			// The first visible item whose title matches, case ignored.
			if (item.getTitle().toString().equalsIgnoreCase(title)) {
				activity().onOptionsItemSelected(item);
				waitSeconds(0.05);
				return true;
			}
		}
		out.println("  menu shows" + shown + ", no " + title);
		return false;
	}

	/** Types text into the open dialog's name field, if given, then presses its button. */
	public boolean answer(String button, String text) throws InterruptedException {
		AlertDialog dialog = openDialog();
		if (dialog == null) {
			out.println("  no dialog is open");
			return false;
		}
		if (text != null) {
			EditText edit = dialog.findViewById(R.id.profilename_edit);
			// One char at a time, as typed, so listeners on the field see each; the text is added
			// to what the field holds.
			for (char c : text.toCharArray()) edit.append(String.valueOf(c));
		}
		for (int which : BUTTONS) {
			Button b = dialog.getButton(which);
			// Only a visible button matches, its text compared with case ignored.
			if (b != null && b.getVisibility() == View.VISIBLE && b.getText().toString().equalsIgnoreCase(button)) {
				b.performClick();
				waitSeconds(0.05);
				return true;
			}
		}
		out.println("  the dialog has no button " + button);
		return false;
	}

	/** Turns the phone to landscape or back to portrait. */
	public void rotate(boolean landscape) throws InterruptedException {
		// Changes only the orientation qualifier; the configuration change then recreates the
		// activity.
		RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
		controller.configurationChange();
		waitSeconds(0.05);
	}

	/** What the screen shows: the window in black with the game's surface where its view is. */
	public Bitmap screen() {
		DisplayMetrics dm = new DisplayMetrics();
		activity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The display's size; any part the surface does not cover stays black.
		Bitmap shot = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(shot);
		c.drawColor(Color.BLACK);
		SurfaceView view = surfaceView();
		Bitmap shown = view == null ? null : holder(view).shown();
		if (shown != null) {
			int[] at = new int[2];
			view.getLocationOnScreen(at);
			c.drawBitmap(shown, at[0], at[1], null);
		}
		return shot;
	}

	public void shot(String path) throws Exception {
		File file = new File(path);
		// Missing parent directories are created.
		if (file.getParentFile() != null) file.getParentFile().mkdirs();
		try (FileOutputStream fs = new FileOutputStream(file)) {
			screen().compress(Bitmap.CompressFormat.PNG, 100, fs);
		}
		out.println("  saved " + file);
	}

	public String level() {
		// Empty until the level manager exists.
		return Hub.Levels == null ? "" : Hub.Levels.getActiveGameName();
	}

	/** The dialog that is open now, or null. */
	public AlertDialog openDialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog is returned even after it was dismissed, so only a showing one counts.
		return d != null && d.isShowing() ? d : null;
	}

	/** Runs the main looper's messages and reports new dialogs and links. */
	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = openDialog();
		// Each dialog is printed once while it stays open; a dialog closed and opened again is
		// printed again, since lastDialog becomes null in between.
		if (d != null && d != lastDialog) {
			StringBuilder text = new StringBuilder("  dialog: ");
			// the message, else the name field's prompt, else the title
			CharSequence msg = shadowOf(d).getMessage();
			TextView prompt = d.findViewById(R.id.profilename_view);
			if (msg.length() == 0 && prompt != null) msg = prompt.getText();
			text.append(msg.length() > 0 ? msg : shadowOf(d).getTitle());
			for (int which : BUTTONS) {
				Button b = d.getButton(which);
				if (b != null && b.getVisibility() == View.VISIBLE) text.append(" [").append(b.getText()).append("]");
			}
			out.println(text);
		}
		lastDialog = d;
		// Printed once, when finishing is first seen.
		if (controller != null && activity().isFinishing() && !ended) out.println("  the game ends");
		ended = controller != null && activity().isFinishing();
		Intent intent;
		// Every activity the game started is taken from the queue, so each link is printed once;
		// an intent without data is recorded as "null".
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			links.add(String.valueOf(intent.getData()));
			out.println("  link: " + intent.getData());
		}
	}

	private SurfaceView surfaceView() {
		return controller == null ? null : find(activity().getWindow().getDecorView());
	}

	/**
	 * Depth first; the first SurfaceView found is the game's.
	 */
	private static SurfaceView find(View v) {
		if (v instanceof SurfaceView) return (SurfaceView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				SurfaceView s = find(((ViewGroup) v).getChildAt(i));
				if (s != null) return s;
			}
		}
		return null;
	}

	private static HostSurface.Holder holder(SurfaceView view) {
		// The cast holds only while HostSurface shadows SurfaceView.
		return (HostSurface.Holder) view.getHolder();
	}
}
