/*
 * Plays the feeding level end to end on the host phone, tapping screen points while the game
 * thread runs and pausing it only to read or set the field. The bottom row is cells 30 to 35, a
 * fed kid shows up in the cell 36 plus its column, and food slots 0 to 5 are tapped near the
 * bottom of the screen. Wins and losses are checked through the level's mode, the saved profile
 * and the info level that follows.
 */
package alrorio.feeding_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import alrorio.engine.Text;

public class FeedingTest extends GameTest {
	private static final int BALL = 10000;

	private void tapFood(int col) throws InterruptedException {
		// Food slot col is tapped at x = col * 52 + 31, y 424, so slot 0 is at x 31.
		phone.tap(col * 52 + 31, 424);
	}

	private void tapField(int col) throws InterruptedException {
		phone.tap(col * 52 + 31, 300);
	}

	/** A kid of kind 0 at the bottom of column 0 with a ball above it, the last ball to win. */
	private void lastBallOverAKid() throws InterruptedException {
		whilePaused(() -> {
			FgGen fg = Hub.Game.fgGen;
			fg.d.creatures[30] = 0;
			fg.d.creatures[24] = BALL;
			fg.d.food[0] = 0;
			// One ball short of ballsMax, so collecting the ball at index 24 wins the level.
			feeding().mData.balls = feeding().mData.ballsMax - 1;
		});
	}

	@Test
	public void aTappedFoodFeedsAKidWhoLikesIt() throws Exception {
		toFeeding();
		// An array because the lambda can only write into an effectively final holder; it stays
		// all zeros if no pair suits.
		int[] move = new int[3];
		whilePaused(() -> {
			FgGen fg = Hub.Game.fgGen;
			for (int col = 0; col < 6; col++) {
				for (int food = 0; food < 6; food++) {
					int kid = fg.d.creatures[30 + col];
					// A pair suits when the food is the kid's kind, is milk (8), or the kid is the
					// omnivore kind 8; the last suiting pair found is kept.
					if (kid != BALL && (kid % 100 == fg.d.food[food] || fg.d.food[food] == 8 || kid % 100 == 8)) {
						move[0] = food;
						move[1] = col;
						move[2] = kid;
					}
				}
			}
		});
		tapFood(move[0]);
		tapField(move[1]);
		// The fed kid is expected at 36 plus its column, holding only its kind.
		waitFor("the kid fed", 5, () -> Hub.Game.fgGen.d.creatures[36 + move[1]] == move[2] % 100);
	}

	@Test
	public void collectingTheLastBallWinsTheLevelAndItsReward() throws Exception {
		toFeeding();
		lastBallOverAKid();
		tapFood(0);
		tapField(0);
		// the level goes up after the reward is set
		waitFor("won", 5, () -> feeding().mData.mode == FeedLevel.GMODE_END_GAME && feeding().mData.win
				&& Hub.Data.getProfileData().level == 1);
		// The profile stores one more than rewardIndex, so rewards are numbered from 1.
		int reward = feeding().mData.rewardIndex + 1;
		assertEquals(reward, Hub.Data.getProfileData().rewards[0]);
		// Waits out the end screen before a tap takes the game to info.
		phone.waitSeconds(1.4);
		phone.tap(160, 240);
		waitForLevel("info");
		// For reward n the info text reads "x 1 = " and REWARD_RATIOS[n - 1]: one camp level with
		// that reward.
		assertEquals("x 1 = " + FgGen.REWARD_RATIOS[reward - 1], ((Text) Hub.Levels.get("info").getElement("text" + reward)).getText());
	}

	@Test
	public void aKidAtTheExitWithNoPacifierLeftLosesTheLevel() throws Exception {
		toFeeding();
		whilePaused(() -> {
			feeding().mData.soska = 0;
			feeding().mData.fieldBias = -29;
		});
		waitFor("lost", 10, () -> feeding().mData.mode == FeedLevel.GMODE_END_GAME && !feeding().mData.win);
		phone.waitSeconds(1.4);
		phone.tap(160, 240);
		waitForLevel("info");
		assertEquals(0, Hub.Data.getProfileData().level);
		assertEquals(0, Hub.Data.getProfileData().rewards[0]);
	}

	@Test
	public void theLiteEditionEndsAtLevelTwoWithTheFinalArtThenTheStore() throws Exception {
		toFeeding();
		Hub.Data.getProfileData().level = 1;
		lastBallOverAKid();
		tapFood(0);
		tapField(0);
		waitFor("won", 5, () -> feeding().mData.mode == FeedLevel.GMODE_END_GAME && Hub.Data.getProfileData().level == 2);
		phone.waitSeconds(1.4);
		phone.tap(160, 240);
		waitForLevel("info");
		// After level 2 the info level shows the final element in place of the creature, and the
		// purple pixel appears only after the next tap.
		assertNotNull(Hub.Levels.get("info").getElement("final"));
		assertNull(Hub.Levels.get("info").getElement("creature"));
		assertFalse(near(phone.screen().getPixel(160, 100), 0xFF4A148C));
		phone.tap(160, 240);
		waitFor("final art", 5, () -> near(phone.screen().getPixel(160, 100), 0xFF4A148C));
		assertTrue(phone.links.isEmpty());
		phone.tap(160, 240);
		// A third tap opens the store link while the level stays info.
		waitFor("store link", 5, () -> !phone.links.isEmpty());
		assertEquals("market://search?q=pname:alrorio.feeding", phone.links.get(0));
		assertEquals("info", phone.level());
	}
}
