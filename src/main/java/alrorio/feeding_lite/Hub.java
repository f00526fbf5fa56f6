/*
 * Holds the game's services, views, screen sizes, clock and flags in static fields, so each value
 * is shared by the whole process until something replaces it. Init readies the flags and the clock
 * for a new activity, and DeInit releases the levels, images and sound before clearing the service
 * references. PauseGame and ResumeGame reach the running game through Processor's thread and do
 * nothing while either is null. killNetThread lowers NetThreadRun and then waits for Net to end.
 */
package alrorio.feeding_lite;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.LinearLayout;

import alrorio.Setup;
import alrorio.engine.DelayedCaller;
import alrorio.engine.GameProcessor;
import alrorio.engine.ISoundManager;
import alrorio.engine.LevelManager;
import alrorio.engine.ResourceManager;

/**
 * Shared state and services of the game. main.onCreate creates the services and hands each to its
 * setter; every other part reads the fields.
 */
public class Hub {
	private static final String TAG = "Tap'n'Feed Lite";

	// services
	public static DataHolder Data = null;
	public static GameProcessor Processor = null;
	public static ISoundManager Sound = null;
	public static LevelManager Levels = null;
	public static MainGame Game = null;
	public static DelayedCaller CallManager = null;
	public static ResourceManager ResManager = null;
	public static OnlineRequester Net = null;
	public static PurchaseHelper Purchase = null;
	public static Activity MainContext = null;

	// views: the four bands around the game area, the row and the column that hold them
	public static PicView PView1 = null, PView2 = null, PView3 = null, PView4 = null;
	public static LinearLayout GView1 = null, GView2 = null;
	private static Bitmap Pattern = null;

	// screen: the logical size, the display size and the touch scale between them
	public static int ScreenX = 320, ScreenY = 480, ResX = 320, ResY = 480;
	public static boolean ScaleOn = false;
	public static float TouchRatioX = 1, TouchRatioY = 1;
	public static boolean Orientation = false;

	// timing
	public static long CurTime = 0, LastTime = 0;
	public static float TimeQuantum = 0;
	public static float TimerInertness = 0.5f;
	public static int BaseFps = 30;
	public static long TouchSleepInterval = 20;

	// state flags
	public static boolean DialogShown = false, FadeShown = false, ThreadRun = false, NetThreadRun = false;
	public static boolean EmergencyStart = false, DontSaveData = false, DrawStripes = false;
	public static String Imei = "";

	// switches
	public static final boolean CheckImei = Setup.SECURITY;
	public static final boolean DebugKeysAvailable = Setup.DEBUG, DebugGame = Setup.DEBUG,
			DebugCardinalGame = Setup.DEBUG, ShowInfo = Setup.DEBUG, DbgKillProcess = Setup.DEBUG;

	public static void setDataHolder(DataHolder d) { Data = d; }
	public static void setProcessor(GameProcessor p) { Processor = p; }
	public static void setAudio(ISoundManager s) { Sound = s; }
	public static void setLevMan(LevelManager l) { Levels = l; }
	public static void setGame(MainGame g) { Game = g; }
	public static void setCallMan(DelayedCaller c) { CallManager = c; }
	public static void setResMan(ResourceManager r) { ResManager = r; }
	public static void setNetwork(OnlineRequester n) { Net = n; }
	public static void setPattern(Bitmap b) { Pattern = b; }

	public static void setViews(PicView p1, PicView p2, PicView p3, PicView p4, LinearLayout g1, LinearLayout g2) {
		PView1 = p1;
		PView2 = p2;
		PView3 = p3;
		PView4 = p4;
		GView1 = g1;
		GView2 = g2;
	}

	public static void setScreenSize(int x, int y) {
		ScreenX = x;
		ScreenY = y;
	}

	/**
	 * Readies the flags and the clock for a new activity.
	 */
	public static void Init() {
		DialogShown = false;
		FadeShown = false;
		Orientation = false;
		EmergencyStart = false;
		DontSaveData = false;
		// Unlike the other flags, NetThreadRun is raised here; killNetThread is the only code
		// shown that lowers it again.
		NetThreadRun = true;
		TouchRatioX = 1;
		TouchRatioY = 1;
		// ResetTimer stores one reading of the clock in both LastTime and CurTime, so the first
		// elapsed time measured after Init starts at zero rather than running on from the previous
		// activity.
		ResetTimer();
	}

	/**
	 * Releases the levels, the images and the sound that onDestroy leaves.
	 */
	public static void DeInit() {
		// Each static DeInit runs only while its field is set, and the fields are cleared below,
		// so a second DeInit call skips these three releases.
		if (Levels != null) LevelManager.DeInit();
		if (ResManager != null) ResourceManager.DeInit();
		if (Sound != null) Sound.release();
		Levels = null;
		ResManager = null;
		Sound = null;
		// Processor, Net and Pattern are dropped without any release call; Data, Game,
		// CallManager, Purchase, MainContext and the views keep their values.
		Processor = null;
		Net = null;
		Pattern = null;
	}

	public static void ResetTimer() {
		TimeQuantum = 0;
		LastTime = CurTime = System.currentTimeMillis();
	}

	public static void PauseGame() {
		if (Processor != null && Processor.getThread() != null)
			Processor.getThread().pause();
	}

	public static void ResumeGame() {
		if (Processor != null && Processor.getThread() != null)
			Processor.getThread().unpause();
	}

	public static void ExitGame() {
		// With no MainContext set, this does nothing.
		if (MainContext != null)
			MainContext.finish();
	}

	public static void killNetThread() {
		// The flag is lowered before the join; when Net is null, only the flag changes. An
		// interruption during join is logged, and the method returns whether or not the thread has
		// ended.
		NetThreadRun = false;
		if (Net == null) return;
		try {
			Net.join();
		} catch (InterruptedException e) {
			Log(e);
		}
	}

	public static void gc() { System.gc(); }

	public static void Log(String s) { Log.i(TAG, s); }
	public static void Log(Throwable t) { Log.e(TAG, t.toString(), t); }
	public static void LogError(String s) { Log.e(TAG, s); }
}
