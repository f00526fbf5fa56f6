/*
 * Drives the loading screen and main menu through a simulated phone, tapping screen coordinates
 * and checking the level reached, links opened, dialogs shown and data saved. Each test starts
 * from phone() or toMenu() and then alternates taps with waitFor polls, because the game reacts on
 * its own thread. phone.links collects in order every link the game opens, so tests compare both
 * its contents and its size.
 */
package alrorio.feeding_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;

public class MenuTest extends GameTest {

	@Test
	public void theLoadingScreensStoreAreaOpensTheStoreAndItsStartAreaTheMenu() throws Exception {
		phone();
		waitForPromos();
		// Once the promos show, this tap lands on the store area. The level must still be
		// "loading" afterwards, so opening the store does not leave the loading screen.
		phone.tap(220, 200);
		waitFor("store link", 5, () -> !phone.links.isEmpty());
		assertTrue(phone.links.get(0), phone.links.get(0).startsWith("market://search?q="));
		assertEquals("loading", phone.level());
		phone.tap(70, 180);
		waitForLevel("menu");
	}

	@Test
	public void playOnAFreshInstallMakesAPlayerProfileAndOpensTheMap() throws Exception {
		toMenu();
		phone.tap(160, 105);
		waitForLevel("map");
		// A fresh install gets a profile named "Player" in slot 0, and its file 0.dat is written
		// at once.
		assertEquals("Player", Hub.Data.getProfileData().name);
		assertEquals(0, Hub.Data.getMainData().currentSlot);
		assertTrue(Arrays.asList(phone.activity().fileList()).contains("0.dat"));
	}

	@Test
	public void survivalShowsTheTrialScreenThatLeadsToTheStore() throws Exception {
		toMenu();
		phone.tap(160, 225);
		// Hub.Purchase.isActive is the flag these waits use to tell whether the trial screen is
		// up.
		waitFor("trial screen", 5, () -> Hub.Purchase.isActive());
		phone.tap(250, 240);
		waitFor("store link", 5, () -> !phone.links.isEmpty());
		assertEquals("market://search?q=pname:alrorio.feeding", phone.links.get(0));
		waitFor("trial screen closed", 5, () -> !Hub.Purchase.isActive());
		// a tap on the links area closes the trial screen without opening the store
		phone.tap(160, 225);
		waitFor("trial screen", 5, () -> Hub.Purchase.isActive());
		phone.tap(80, 420);
		waitFor("trial screen closed", 5, () -> !Hub.Purchase.isActive());
		// The half-second pause gives a late link time to arrive, so a size of 1 proves that the
		// second tap opened nothing.
		phone.waitSeconds(0.5);
		assertEquals(1, phone.links.size());
	}

	@Test
	public void scoresAndCreditsOpenTheirLinks() throws Exception {
		toMenu();
		phone.tap(160, 285);
		// Each tap is waited on before the next one, so the order of phone.links matches the order
		// asserted below.
		waitFor("scores link", 5, () -> phone.links.size() == 1);
		phone.tap(160, 345);
		waitFor("two links", 5, () -> phone.links.size() == 2);
		assertEquals(Arrays.asList("http://scores.studio.example", "http://studio.example/index_ad.php"), phone.links);
	}

	@Test
	public void exitAsksThenSavesAndEnds() throws Exception {
		toMenu();
		phone.tap(160, 405);
		waitFor("exit question", 5, () -> phone.openDialog() != null);
		assertEquals("Exit game?", shadowOf(phone.openDialog()).getMessage());
		phone.answer("YES", null);
		waitFor("the game ends", 5, () -> phone.activity().isFinishing());
		// Exiting by YES saves main.dat with userExit set, and the test reads the file back to
		// check this.
		assertTrue(((DataHolder.SaveData) Hub.Data.loadMainObject("main.dat")).userExit);
	}

	@Test
	public void backInTheMenuAsksToQuit() throws Exception {
		toMenu();
		phone.step("key back");
		assertEquals("Quit application?", shadowOf(phone.openDialog()).getMessage());
		// While the quit question is open the game thread is paused; NO resumes it and the
		// activity keeps running.
		assertTrue(Hub.Processor.getThread().isPaused());
		phone.answer("NO", null);
		assertFalse(Hub.Processor.getThread().isPaused());
		assertFalse(phone.activity().isFinishing());
		// No waitFor is used here, so the dialog has to be open by the time step returns.
		phone.step("key back");
		phone.answer("YES", null);
		assertTrue(phone.activity().isFinishing());
	}
}
