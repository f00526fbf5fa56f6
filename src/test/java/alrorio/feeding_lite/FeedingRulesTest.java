/*
 * Drives the feeding level directly on a bare game, sending touch messages to FeedLevel.handle and
 * stepping time with processBase over a hand-set field. Creature cells are indexed row * 6 +
 * column with row 5 at the bottom, and a value modulo 100 is the kind. The tests expect a fed kid
 * to land in the cell 36 plus its column, while food slots 0 to 5 are the front row and the slots
 * from 6 on move up behind them.
 */
package alrorio.feeding_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** The feeding rules of GamePanel with FgGen, driven through FeedLevel's own input. */
public class FeedingRulesTest extends GameTest {
	private static final int BALL = 10000;
	private FeedLevel level;
	private FgGen fg;

	@Before
	public void feedingLevel() {
		bare();
		Hub.Data.getProfileData().level = 3; // no help screens
		Hub.Levels.setActiveForced("feeding");
		level = feeding();
		fg = Hub.Game.fgGen;
		// Emptying every cell first leaves only the hand-set kids for the rules to act on.
		Arrays.fill(fg.d.creatures, -1);
		// the bottom row: kinds 1, 3, the omnivore, 1, 6, 6; every food is of kind 6
		int[] row = {1, 3, 8, 1, 6, 6};
		System.arraycopy(row, 0, fg.d.creatures, 30, 6);
		Arrays.fill(fg.d.food, 6);
	}

	private void feed(int food, int col) {
		// Food slot n is tapped at x = n * 52 + 31 on the food row, then the column the same way
		// higher up; feed(0, 0) sends (31, 424) and then (31, 300).
		level.handle(touch(food * 52 + 31, 424));
		level.handle(touch(col * 52 + 31, 300));
	}

	private void tapBonus(int cell) {
		// Bonus cells lie 51 pixels apart along the top, so cell 0 is tapped at (20, 20).
		level.handle(touch(cell * 51 + 20, 20));
	}

	private void run(double seconds) {
		// Steps of 0.05 s while t is below seconds, so run(0.05) is one step and run(1.2) about
		// 24.
		for (double t = 0; t < seconds; t += 0.05) level.processBase(0.05f);
	}

	@Test
	public void kidsEatTheirFoodMilkAndAnythingIfOmnivoreButNotOtherFood() {
		fg.d.food[0] = 1;
		fg.d.food[6] = 2;
		feed(0, 0);
		assertEquals(-1, fg.d.creatures[30]);
		assertEquals(1, fg.d.creatures[36]);
		assertEquals("the food behind moves up", 2, fg.d.food[0]);

		fg.d.food[1] = 8;
		feed(1, 1);
		assertEquals("milk", 3, fg.d.creatures[37]);

		fg.d.food[2] = 4;
		feed(2, 2);
		assertEquals("omnivore", 8, fg.d.creatures[38]);

		fg.d.food[3] = 2;
		feed(3, 3);
		// Kind-2 food does not suit the kind-1 kid of column 3, so the kid, the empty cell 39 and
		// the food all stay as they were.
		assertEquals("wrong food", 1, fg.d.creatures[33]);
		assertEquals(-1, fg.d.creatures[39]);
		assertEquals(2, fg.d.food[3]);
	}

	@Test
	public void aFedKidGivesItsPacifierOrItsBonusToThePanel() {
		fg.d.creatures[30] = 1 + 100;
		fg.d.creatures[33] = 1 + 300;
		fg.d.food[0] = 1;
		fg.d.food[3] = 1;
		int pacifiers = level.mData.soska;
		feed(0, 0);
		assertEquals(pacifiers + 1, level.mData.soska);
		feed(3, 3);
		// Feeding the kid valued 1 + 300 is expected to put bonus 2 into the panel's first slot.
		assertEquals(2, level.mData.bonuses[0]);
	}

	@Test
	public void columnClearAndPropellerWorkOnTheTappedTarget() {
		for (int r = 0; r < 6; r++) fg.d.creatures[r * 6 + 4] = r;
		level.mData.bonuses[0] = 1;
		// With bonus 1 in the first slot, the tap puts the level into bonus mode, waiting for a
		// target column.
		tapBonus(0);
		assertEquals(FeedLevel.GMODE_BONUS, level.mData.mode);
		feed(4, 4);
		assertEquals("rows 4 and 5 of the column move to the top", 4, fg.d.creatures[4]);
		assertEquals(5, fg.d.creatures[10]);
		for (int r = 2; r < 6; r++) assertEquals(-1, fg.d.creatures[r * 6 + 4]);
		assertEquals(FeedLevel.GMODE_NORMAL, level.mData.mode);
		// Column 4 held 0 to 5 from top to bottom; afterwards only 4 and 5 remain, in rows 0 and
		// 1, and the used slot reads -1.
		assertEquals(-1, level.mData.bonuses[0]);

		// the propeller takes every kid in sight of the tapped kid's kind
		fg.d.creatures[28] = 1;
		level.mData.bonuses[0] = 3;
		tapBonus(0);
		// The y is built from row 5 at 50 pixels a row, the offset 60 and the current fieldBias,
		// plus 25 for the middle of the row, so the tap hits the kid at index 30 however far the
		// field has moved.
		level.handle(touch(31, 5 * 50 + 60 + (int) level.mData.fieldBias + 25));
		// Each kind-1 kid in sight, at 30, 33 and 28, is marked by adding 1000 to its kind.
		assertEquals(1001, fg.d.creatures[30]);
		assertEquals(1001, fg.d.creatures[33]);
		assertEquals(1001, fg.d.creatures[28]);
		run(1.2);
		// After about 1.2 s no kind-1 kid and no marked cell is left in rows 1 to 5.
		for (int i = 6; i < 36; i++) assertTrue("cell " + i, fg.d.creatures[i] % 100 != 1 && fg.d.creatures[i] < 1000);
	}

	@Test
	public void dropRowsMilkAndStopTimeWorkAtOnce() {
		for (int r = 0; r < 6; r++) fg.d.creatures[r * 6] = r;
		float bias = level.mData.fieldBias;
		level.mData.bonuses[0] = 2;
		tapBonus(0);
		assertEquals("old row 5 two rows up, then the field one row down", 5, fg.d.creatures[24]);
		// Value 2 likewise ends at row 1, index 6, one row above where it started, and fieldBias
		// drops by one 50-pixel row.
		assertEquals(2, fg.d.creatures[6]);
		assertEquals(bias - 50, level.mData.fieldBias, 0.01);

		level.mData.bonuses[0] = 4;
		tapBonus(0);
		// Bonus 4 turns every front food into milk, 8.
		for (int i = 0; i < 6; i++) assertEquals(8, fg.d.food[i]);

		level.mData.bonuses[0] = 5;
		level.mData.bonuses[1] = 4;
		tapBonus(0);
		assertEquals(13, level.mData.stopTime, 0.01);
		fg.d.food[0] = 2;
		tapBonus(0);
		// food[0] staying 2 shows the tap did nothing while stopTime runs.
		assertEquals("no bonus while the time stands", 2, fg.d.food[0]);
		bias = level.mData.fieldBias;
		// Five seconds of steps inside the 13 s stop leave fieldBias where it was; once stopTime
		// is zeroed the field moves again.
		run(5);
		assertEquals(bias, level.mData.fieldBias, 0.01);
		level.mData.stopTime = 0;
		run(1);
		assertTrue(level.mData.fieldBias > bias);
	}

	@Test
	public void aBallAtTheBottomOfItsColumnIsCollected() {
		fg.d.creatures[24] = BALL;
		fg.d.food[0] = 1;
		feed(0, 0);
		assertEquals(-1, fg.d.creatures[24]);
		assertEquals(1, level.mData.balls);
	}

	@Test
	public void aKidAtTheExitCostsAPacifierAndWithNoneLeftTheLevel() {
		Arrays.fill(fg.d.creatures, 30, 36, -1);
		fg.d.creatures[32] = 3;
		level.mData.soska = 1;
		level.mData.fieldBias = -29;
		// One 0.05 s step from fieldBias -29 is expected to send off the kid in cell 32: the last
		// pacifier is spent and the kid lands in cell 38 with 100 added.
		run(0.05);
		assertEquals(0, level.mData.soska);
		assertEquals("sent away with a pacifier", 3 + 100, fg.d.creatures[38]);
		assertEquals(FeedLevel.GMODE_NORMAL, level.mData.mode);

		fg.d.creatures[32] = 3;
		level.mData.fieldBias = -29;
		run(0.05);
		// The same step with no pacifier left ends the level as lost.
		assertEquals(FeedLevel.GMODE_END_GAME, level.mData.mode);
		assertFalse(level.mData.win);
	}
}
