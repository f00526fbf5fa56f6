/*
 * Exercises FgGen alone, with no game: the fill and food generation on every level, the level
 * tables, balls in new creature lines and the survival tuning over time. Cells use row * 6 +
 * column with row 5 at the bottom and a value modulo 100 as the kind.
 */
package alrorio.feeding_lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FgGenTest {
	private static final int BALL = 10000;
	private final FgGen fg = new FgGen();

	/** Whether a front food suits the lowest kid of some column. */
	private boolean somethingToFeed() {
		for (int col = 0; col < 6; col++) {
			int kid = -1;
			// Scans upward from row 5 and stops at the first filled cell, the kid a food would
			// reach.
			for (int row = 5; row >= 0 && kid == -1; row--) kid = fg.d.creatures[row * 6 + col];
			if (kid == -1 || kid == BALL) continue;
			for (int i = 0; i < 6; i++) {
				// Milk (8), an omnivore kid (kind 8) or a matching kind makes a feedable pair.
				if (fg.d.food[i] == 8 || kid % 100 == 8 || fg.d.food[i] == kid % 100) return true;
			}
		}
		return false;
	}

	@Test
	public void theFoodRowAlwaysFeedsAKid() {
		for (int level = 0; level < FgGen.cfgBallsPerLevel.length; level++) {
			for (int run = 0; run < 20; run++) {
				fg.setLevelIndex(level);
				fg.initialFill();
				assertTrue("level " + level, somethingToFeed());
				// a front row that suits no kid gets one food that does
				for (int i = 0; i < 6; i++) fg.d.food[i] = 7;
				for (int col = 0; col < 6; col++) fg.d.creatures[30 + col] = col % 2;
				fg.d.food[run % 6] = -1;
				fg.generateFood();
				assertTrue("level " + level, somethingToFeed());
			}
		}
	}

	@Test
	public void everyLevelHasItsEntryAndRewardTimesThatGrow() {
		assertEquals(43, FgGen.cfgBallsPerLevel.length);
		assertArrayEquals(new int[] {3000, 2000, 1500, 1000, 500, 100}, FgGen.REWARD_RATIOS);
		for (int level = 0; level < FgGen.cfgBallsPerLevel.length; level++) {
			assertTrue(FgGen.cfgBallsPerLevel[level] > 0);
			fg.setLevelIndex(level);
			assertTrue(fg.getCrTypes() >= 1 && fg.getCrTypes() <= 8);
			for (int reward = 0; reward < 5; reward++) {
				assertTrue(fg.getRewardTime(reward) > 0);
				// Reward times rise strictly from reward 0 to reward 5 on every level.
				assertTrue(fg.getRewardTime(reward) < fg.getRewardTime(reward + 1));
			}
			assertTrue("the last reward is kept", fg.getRewardTime(5) >= 100000);
		}
	}

	@Test
	public void ballsComeOftenEnoughAndOnlyInLinesWithExtras() {
		fg.setLevelIndex(0);
		int sinceBall = 0;
		for (int line = 0; line < 100; line++) {
			fg.generateCrLine(0, true);
			boolean ball = false;
			for (int col = 0; col < 6; col++) ball |= fg.d.creatures[col] == BALL;
			sinceBall = ball ? 0 : sinceBall + 1;
			// At most two lines in a row may come without a ball.
			assertTrue(sinceBall < 3);
			fg.generateCrLine(1, false);
			// A line made with false holds only plain kinds: no ball and no value of 100 or more.
			for (int col = 0; col < 6; col++) assertTrue(fg.d.creatures[6 + col] >= 0 && fg.d.creatures[6 + col] < 100);
		}
	}

	@Test
	public void survivalGrowsHarderWithTime() {
		fg.recalcSurvival(0);
		int kinds = fg.getCrTypes();
		float speed = fg.fieldSpeed;
		// Against the values at time 0, time 300 must give more kinds and a faster field.
		fg.recalcSurvival(300);
		assertTrue(fg.getCrTypes() > kinds);
		assertTrue(fg.fieldSpeed > speed);
	}
}
