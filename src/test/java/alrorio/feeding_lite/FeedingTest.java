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
			feeding().mData.balls = feeding().mData.ballsMax - 1;
		});
	}

	@Test
	public void aTappedFoodFeedsAKidWhoLikesIt() throws Exception {
		toFeeding();
		int[] move = new int[2];
		whilePaused(() -> {
			FgGen fg = Hub.Game.fgGen;
			for (int col = 0; col < 6; col++) {
				for (int food = 0; food < 6; food++) {
					int kid = fg.d.creatures[30 + col];
					if (kid != BALL && (kid % 100 == fg.d.food[food] || fg.d.food[food] == 8 || kid % 100 == 8)) {
						move[0] = food;
						move[1] = col;
					}
				}
			}
		});
		int kid = Hub.Game.fgGen.d.creatures[30 + move[1]];
		tapFood(move[0]);
		tapField(move[1]);
		assertEquals(kid % 100, Hub.Game.fgGen.d.creatures[36 + move[1]]);
	}

	@Test
	public void collectingTheLastBallWinsTheLevelAndItsReward() throws Exception {
		toFeeding();
		lastBallOverAKid();
		tapFood(0);
		tapField(0);
		waitFor("won", 1, () -> feeding().mData.mode == FeedLevel.GMODE_END_GAME && feeding().mData.win);
		int reward = feeding().mData.rewardIndex + 1;
		assertEquals(reward, Hub.Data.getProfileData().rewards[0]);
		assertEquals(1, Hub.Data.getProfileData().level);
		phone.waitSeconds(1.4);
		phone.tap(160, 240);
		waitForLevel("info");
		assertEquals("x 1 = " + FgGen.REWARD_RATIOS[reward - 1], ((Text) Hub.Levels.get("info").getElement("text" + reward)).getText());
	}

	@Test
	public void aKidAtTheExitWithNoPacifierLeftLosesTheLevel() throws Exception {
		toFeeding();
		whilePaused(() -> {
			feeding().mData.soska = 0;
			feeding().mData.fieldBias = -29;
		});
		waitFor("lost", 3, () -> feeding().mData.mode == FeedLevel.GMODE_END_GAME && !feeding().mData.win);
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
		waitFor("won", 1, () -> feeding().mData.mode == FeedLevel.GMODE_END_GAME);
		assertEquals(2, Hub.Data.getProfileData().level);
		phone.waitSeconds(1.4);
		phone.tap(160, 240);
		waitForLevel("info");
		assertNotNull(Hub.Levels.get("info").getElement("final"));
		assertNull(Hub.Levels.get("info").getElement("creature"));
		assertFalse(near(phone.screen().getPixel(160, 100), 0xFF4A148C));
		phone.tap(160, 240);
		waitFor("final art", 2, () -> near(phone.screen().getPixel(160, 100), 0xFF4A148C));
		assertTrue(phone.links.isEmpty());
		phone.tap(160, 240);
		assertEquals("market://search?q=pname:alrorio.feeding", phone.links.get(0));
		assertEquals("info", phone.level());
	}
}
