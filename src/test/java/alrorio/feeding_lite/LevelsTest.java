/*
 * Walks the game's screens on the host phone and on bare games: the camp question and its answers,
 * the score table, the info tallies, the back key, the options menu, turning the phone, and
 * leaving and resuming. Checks read the current level name, an open dialog, the game thread's
 * pause state, saved data or a screen pixel.
 */
package alrorio.feeding_lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.Arrays;

import org.junit.Test;

import alrorio.engine.Text;

public class LevelsTest extends GameTest {

	private String text(String level, String element) {
		// Assumes the element is a Text.
		return ((Text) Hub.Levels.get(level).getElement(element)).getText();
	}

	@Test
	public void campOneAsksAndOpensItsInfoOnYes() throws Exception {
		toMap();
		tapCampOne();
		assertEquals("Do you want to play in this camp?", shadowOf(phone.openDialog()).getMessage());
		phone.answer("NO", null);
		// After NO the map stays and the camp can be tapped again.
		phone.waitSeconds(0.5);
		assertEquals("map", phone.level());
		tapCampOne();
		phone.answer("YES", null);
		waitForLevel("info");
		// Accepting the camp leaves the profile at level 0.
		assertEquals(0, Hub.Data.getProfileData().level);
	}

	@Test
	public void theMapsScoresButtonShowsTheScoreTable() throws Exception {
		toMap();
		// A map pixel taken before the tap shows when the table covers it and when it has gone.
		int map = phone.screen().getPixel(160, 200);
		phone.tap(58, 454);
		waitFor("score table", 5, () -> Hub.Game.infoPresenter.mMode == InfoPresenter.MODE_SHOWSCORE
				&& phone.screen().getPixel(160, 200) != map);
		phone.waitSeconds(0.5);
		phone.tap(160, 200);
		waitFor("the table goes", 5, () -> phone.screen().getPixel(160, 200) == map);
	}

	@Test
	public void theTutorialsEndModeDrawsAfterItsFade() {
		bare();
		InfoPresenter info = Hub.Game.infoPresenter;
		info.setMode(InfoPresenter.MODE_GT_END, null, 0);
		info.dt = 0.3f; // past the fade at once
		// No assertion: the test passes when drawing the end mode does not throw.
		info.draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void theMilkTipShowsInAGameStartedAgain() {
		bare();
		Hub.Game.startGame(); // as the next main starts it; the levels linked before stay
		Hub.Data.getProfileData().level = 1;
		Hub.Levels.setActiveForced("feeding");
		FeedLevel level = feeding();
		level.handle(touch(160, 240)); // from the pacifier tip to the milk tip
		level.processBase(0.3f);
		// Draws into an offscreen 320 by 480 bitmap and passes when the draw does not throw.
		level.draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void theInfoScreenTalliesTheRewardsAndATapGoesOn() throws Exception {
		toMap();
		Hub.Data.getProfileData().rewards[0] = 1;
		Hub.Data.getProfileData().rewards[1] = 3;
		tapCampOne();
		phone.answer("YES", null);
		waitForLevel("info");
		// Each rewards entry holds a 1-based reward number per camp level: entries 1 and 3 give
		// one reward 1 at 3000, no reward 2, one reward 3 at 1500 and 4500 in text7.
		assertEquals("x 1 = 3000", text("info", "text1"));
		assertEquals("x 0 = 0", text("info", "text2"));
		assertEquals("x 1 = 1500", text("info", "text3"));
		assertEquals("4500", text("info", "text7"));
		// With the profile at level 0 the label reads 1.1.
		assertEquals("1.1", text("info", "level"));
		phone.tap(160, 240);
		waitForLevel("feeding");
	}

	@Test
	public void backInALevelReturnsToTheMenuAndResumesAPausedGame() throws Exception {
		toMap();
		phone.menu("Pause");
		assertTrue(Hub.Processor.getThread().isPaused());
		// The first back only resumes the paused game; the second asks, and RETURN TO MENU goes to
		// the menu.
		phone.step("key back");
		assertFalse(Hub.Processor.getThread().isPaused());
		phone.step("key back");
		phone.answer("RETURN TO MENU", null);
		waitForLevel("menu");
	}

	@Test
	public void theOptionsMenuPausesAndTurnsTheSoundOffAndOn() throws Exception {
		toMenu();
		int shown = phone.screen().getPixel(10, 470);
		assertTrue(phone.menu("Pause"));
		assertTrue(Hub.Processor.getThread().isPaused());
		waitFor("pause overlay", 5, () -> phone.screen().getPixel(10, 470) != shown);
		// Pause is offered only while the game runs, so a second Pause returns false until Resume.
		assertFalse(phone.menu("Pause"));
		assertTrue(phone.menu("Resume"));
		assertFalse(Hub.Processor.getThread().isPaused());

		assertTrue(phone.menu("Sound Off"));
		assertTrue(Hub.Sound.isMuted());
		// Sound Off saves AudioOn as false into main.dat at once, read back with loadMainObject.
		assertFalse(((DataHolder.SaveData) Hub.Data.loadMainObject("main.dat")).AudioOn);
		assertTrue(phone.menu("Sound On"));
		assertFalse(Hub.Sound.isMuted());
		assertTrue(((DataHolder.SaveData) Hub.Data.loadMainObject("main.dat")).AudioOn);
	}

	@Test
	public void turnedToLandscapeItAsksToTurnBackAndTakesNoTaps() throws Exception {
		toMenu();
		phone.rotate(true);
		assertTrue(Hub.Orientation);
		// In landscape Hub.Orientation is set and the turn-back picture is drawn; the tap that
		// opens the map still leaves the menu a second later.
		waitFor("turn-back picture", 5, () -> near(phone.screen().getPixel(240, 160), 0xFFB0BEC5));
		phone.tap(160, 105);
		phone.waitSeconds(1);
		assertEquals("menu", phone.level());
		phone.rotate(false);
		assertFalse(Hub.Orientation);
		phone.tap(160, 105);
		waitForLevel("map");
	}

	@Test
	public void leavingAndComingBackResumesTheSavedLevelWithItsField() throws Exception {
		toFeeding();
		int[][] field = new int[1][];
		// Copies the 36 field cells while paused so the game thread cannot change them during the
		// copy.
		whilePaused(() -> field[0] = Arrays.copyOf(Hub.Game.fgGen.d.creatures, 36));
		phone.leave();
		waitForPromos();
		phone.tap(70, 180);
		waitForLevel("feeding");
		// After leaving and tapping the loading screen, the feeding level returns with the same
		// field.
		assertArrayEquals(field[0], Arrays.copyOf(Hub.Game.fgGen.d.creatures, 36));
	}
}
