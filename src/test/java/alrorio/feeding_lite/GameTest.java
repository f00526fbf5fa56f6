package alrorio.feeding_lite;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import alrorio.engine.GameProcessor;
import alrorio.host.Phone;

/**
 * The game as main joins it: on the host's phone with its own thread (phone()), or created
 * without a surface so that a test drives the levels itself (bare()).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameTest {
	/**
	 * Fifteen digits handed out as the device id; profiles keep them as imei digits.
	 */
	static final String DEVICE = "358240051111110";
	static final PrintStream QUIET = new PrintStream(OutputStream.nullOutputStream());

	protected Phone phone;
	private ActivityController<main> bare;

	@Before
	public void portraitPhone() {
		// At mdpi one dp is one pixel, so every tap and pixel coordinate in these tests is a pixel
		// of a 320 by 480 portrait screen.
		RuntimeEnvironment.setQualifiers("w320dp-h480dp-port-mdpi");
	}

	@After
	public void closeGame() {
		// A test uses either phone() or bare(), so either field may be null.
		if (phone != null) phone.close();
		if (bare != null) bare.destroy();
	}

	protected Phone phone() {
		phone = new Phone(DEVICE, QUIET);
		phone.start(null);
		return phone;
	}

	/** main created without a surface; the levels are linked as the game thread links them. */
	protected void bare() {
		bare = Robolectric.buildActivity(main.class);
		TelephonyManager tm = (TelephonyManager) bare.get().getSystemService(Context.TELEPHONY_SERVICE);
		// The id is set on the shadow before create(), so it is already there for anything main
		// reads while it is created.
		shadowOf(tm).setDeviceId(DEVICE);
		bare.create();
		Hub.Game.startGame();
	}

	protected void waitFor(String what, double seconds, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + (long)(seconds * 1000);
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) phone.waitSeconds(0.05);
		assertTrue(what, condition.getAsBoolean());
	}

	/** Waits until the level is shown and, a second after its switch, takes input. */
	protected void waitForLevel(String name) throws InterruptedException {
		waitFor("level " + name, 15, () -> phone.level().equals(name) && !Hub.FadeShown);
		phone.waitSeconds(1.1);
	}

	/** Waits until the loading screen's promos are shown in full and take taps. */
	protected void waitForPromos() throws InterruptedException {
		waitFor("promos shown", 15, () -> near(phone.screen().getPixel(40, 130), 0xFF43A047));
		phone.waitSeconds(0.2);
	}

	static boolean near(int color, int expected) {
		// All four channels, alpha too, must be within 12: 0xFF4AA047 is near 0xFF43A047, since
		// only red differs, by 7.
		for (int shift = 0; shift < 32; shift += 8) {
			if (Math.abs((color >> shift & 0xFF) - (expected >> shift & 0xFF)) > 12) return false;
		}
		return true;
	}

	protected void toMenu() throws InterruptedException {
		phone();
		waitForPromos();
		phone.tap(70, 180);
		waitForLevel("menu");
		phone.waitSeconds(0.4);
	}

	protected void toMap() throws InterruptedException {
		toMenu();
		phone.tap(160, 105);
		waitForLevel("map");
		phone.tap(160, 240);
	}

	/** Taps the map's first camp, which asks whether to play it. */
	protected void tapCampOne() throws InterruptedException {
		phone.tap(250, 430);
		waitFor("camp question", 5, () -> phone.openDialog() != null);
	}

	protected void toFeeding() throws InterruptedException {
		toMap();
		tapCampOne();
		phone.answer("YES", null);
		waitForLevel("info");
		phone.tap(160, 240);
		waitForLevel("feeding");
		phone.tap(160, 240);
		phone.waitSeconds(0.3);
		phone.tap(160, 240);
		phone.waitSeconds(0.3);
	}

	protected FeedLevel feeding() {
		return (FeedLevel) Hub.Levels.get("feeding");
	}

	/** Runs r with the game thread paused, so that a test can set the game's state. */
	protected void whilePaused(Runnable r) throws InterruptedException {
		Hub.PauseGame();
		long paused = System.currentTimeMillis();
		// a frame begun before the pause runs to its end; the thread's next frame is a paused one
		waitFor("the game thread paused", 5, () -> Hub.CurTime > paused);
		r.run();
		Hub.ResumeGame();
	}

	/**
	 * Only a TOUCH_DOWN is sent; a level's handle has to act on it alone.
	 */
	static GameProcessor.ControlMessage touch(int x, int y) {
		GameProcessor.ControlMessage m = new GameProcessor.ControlMessage();
		m.message = GameProcessor.TOUCH_DOWN;
		m.val1 = x;
		m.val2 = y;
		return m;
	}
}
