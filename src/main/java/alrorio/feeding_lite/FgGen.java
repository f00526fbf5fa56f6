package alrorio.feeding_lite;

import java.io.Serializable;

import alrorio.engine.Utils;

/**
 * Fills the field with kids and the food row with food, level by level.
 */
public class FgGen {

	/**
	 * The generator's state that is saved and restored.
	 */
	public static class SaveData implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * 0..35: the field, 6 columns by 6 rows, row 0 on top; 36..41: the kid sent away from each
		 * column. -1 is empty, 0..8 a kid's kind, kind + 100*(b+1) a kid carrying bonus b, BALL a
		 * ball.
		 */
		public int[] creatures = new int[42];
		/**
		 * 0..5: the front row, 6..11: the row behind. -1 is empty, 0..7 food of that kind, MILK.
		 */
		public int[] food = new int[12];
	}

	private static final int EMPTY = -1;
	/**
	 * Far above the largest kid with a bonus, 8 + 100 * 6 = 608, so it cannot be mistaken for one.
	 */
	private static final int BALL = 10000;
	/**
	 * OMNIVORE is a kid kind and MILK a food kind, so 8 in creatures is an omnivore and 8 in food
	 * is milk.
	 */
	private static final int OMNIVORE = 8;
	private static final int MILK = 8;

	/**
	 * Balls to collect on each level; seven levels make a camp.
	 */
	public static final int[] cfgBallsPerLevel = {
		5,  6,  7,  8,  9,  10, 12,
		7,  8,  9,  10, 11, 12, 14,
		9,  10, 11, 12, 13, 14, 16,
		11, 12, 13, 14, 15, 16, 18,
		13, 14, 15, 16, 17, 18, 20,
		15, 16, 17, 18, 19, 20, 22,
		24
	};

	/**
	 * Points for rewards 1..6.
	 */
	public static final int[] REWARD_RATIOS = {3000, 2000, 1500, 1000, 500, 100};

	/**
	 * Seconds per ball within which each of the first five rewards is kept; the sixth is kept for
	 * good.
	 */
	private static final float[] REWARD_SECONDS_PER_BALL = {6, 9, 12, 18, 24};
	private static final int NO_LIMIT = 100000;

	private static final int MILK_PERCENT = 8;
	private static final int OMNIVORE_PERCENT = 4;
	/**
	 * A line with extras carries a ball at least this often, so every quota can be collected.
	 */
	private static final int MAX_LINES_WITHOUT_BALL = 3;

	public SaveData d = new SaveData();
	public float fieldSpeed = 1;

	private int mCrTypes = 3;
	private boolean mOmnivores = false;
	private int mBonusKinds = 0;
	private int mBonusPercent = 0;
	private int mBallPercent = 50;
	private int mLinesWithoutBall = 0;
	private int mBalls = cfgBallsPerLevel[0];

	public FgGen() {
		setLevelIndex(0);
		resetAll();
	}

	/**
	 * Sets what the level plays with: more kinds and a faster field camp by camp, the pacifier
	 * from the second level on and the panel bonuses from the third.
	 */
	public void setLevelIndex(int level) {
		// Clamped to 0..42. Level 9 is camp 1, step 2: 4 kinds, field speed 1.25.
		int lev = Math.max(0, Math.min(level, cfgBallsPerLevel.length - 1));
		int camp = lev / 7;
		int step = lev % 7;
		mCrTypes = Math.min(8, 3 + camp + step / 3);
		mOmnivores = lev >= 3;
		fieldSpeed = 1.0f + 0.15f * camp + 0.05f * step;
		// None on level 0, one kind on level 1, all six from level 2 on.
		mBonusKinds = lev < 1 ? 0 : (lev < 2 ? 1 : 6);
		mBonusPercent = 30;
		mBallPercent = 50;
		mLinesWithoutBall = 0;
		mBalls = cfgBallsPerLevel[lev];
	}

	/**
	 * Survival grows harder with time: a kind more every 45 s, and a faster field.
	 */
	public void recalcSurvival(int seconds) {
		// At 100 s: 3 + 2 = 5 kinds, field speed about 2.11.
		mCrTypes = Math.min(8, 3 + seconds / 45);
		mOmnivores = true;
		fieldSpeed = 1.0f + seconds / 90.0f;
		mBonusKinds = 6;
		mBonusPercent = 30;
		mBallPercent = 60;
	}

	public int getCrTypes() {
		return mCrTypes;
	}

	public int getRewardTime(int rewardIndex) {
		if (rewardIndex < 0 || rewardIndex >= REWARD_SECONDS_PER_BALL.length)
			return NO_LIMIT;
		// Level 0 has 5 balls, so the first reward is kept within 6 * 5 = 30 s. An index out of
		// range gives NO_LIMIT.
		return (int)(REWARD_SECONDS_PER_BALL[rewardIndex] * mBalls);
	}

	public void resetAll() {
		for (int i = 0; i < d.creatures.length; i++) d.creatures[i] = EMPTY;
		for (int i = 0; i < d.food.length; i++) d.food[i] = EMPTY;
	}

	public void initialFill() {
		resetAll();
		// the two rows in sight at the start are plain kids
		for (int row = 0; row < 6; row++) generateCrLine(row, row < 4);
		generateFood();
	}

	/**
	 * A new row of kids at row; with extras it may carry a ball and a kid with a bonus.
	 */
	public void generateCrLine(int row, boolean extras) {
		for (int col = 0; col < 6; col++) {
			d.creatures[row * 6 + col] = newKid();
		}
		if (!extras) return;

		// Only lines with extras count, so every third of them at the latest carries a ball.
		mLinesWithoutBall++;
		if (mLinesWithoutBall >= MAX_LINES_WITHOUT_BALL || Utils.getRandomInt(100) < mBallPercent) {
			d.creatures[row * 6 + Utils.getRandomInt(6)] = BALL;
			mLinesWithoutBall = 0;
		}
		if (mBonusKinds > 0 && Utils.getRandomInt(100) < mBonusPercent) {
			int cell = row * 6 + Utils.getRandomInt(6);
			// A cell that holds a ball gets no bonus; an omnivore may carry one.
			if (d.creatures[cell] != BALL)
				d.creatures[cell] += 100 * (Utils.getRandomInt(mBonusKinds) + 1);
		}
	}

	/**
	 * Fills the empty food cells: an empty front cell takes the food behind it, and the empty
	 * cells left get new food for kids on the field. The front row always feeds a kid that can be
	 * reached.
	 */
	public void generateFood() {
		for (int i = 0; i < 6; i++) {
			if (d.food[i] == EMPTY) {
				// The food behind moves up, and its cell is filled anew below.
				d.food[i] = d.food[i + 6];
				d.food[i + 6] = EMPTY;
			}
		}
		for (int i = 0; i < 12; i++) {
			if (d.food[i] == EMPTY) d.food[i] = newFood();
		}
		if (!canFeed()) {
			int kid = randomKid(true);
			// % 100 drops the bonus; an omnivore gives 8, which in the food row is milk. With no
			// reachable kid the row is left as it is.
			if (kid != EMPTY) d.food[Utils.getRandomInt(6)] = kid % 100;
		}
	}

	private int newKid() {
		if (mOmnivores && Utils.getRandomInt(100) < OMNIVORE_PERCENT) return OMNIVORE;
		return Utils.getRandomInt(mCrTypes);
	}

	private int newFood() {
		if (Utils.getRandomInt(100) < MILK_PERCENT) return MILK;
		int kid = randomKid(false);
		// An omnivore has no food of its own, so a random kind is given instead.
		if (kid == EMPTY || kid % 100 == OMNIVORE) return Utils.getRandomInt(mCrTypes);
		return kid % 100;
	}

	/**
	 * The lowest cell of a column that is neither empty nor a ball is the kid that can be fed.
	 */
	private int reachableKid(int col) {
		for (int row = 5; row >= 0; row--) {
			int v = d.creatures[row * 6 + col];
			// A ball at the bottom of a column blocks it: the column has no kid to feed.
			if (v != EMPTY) return v == BALL ? EMPTY : v;
		}
		return EMPTY;
	}

	/**
	 * @return a random kid that can be reached, or with reachableOnly false one anywhere on the
	 * field; EMPTY when there is none
	 */
	private int randomKid(boolean reachableOnly) {
		int count = 0, pick = EMPTY;
		int cells = reachableOnly ? 6 : 36;
		for (int i = 0; i < cells; i++) {
			int v = reachableOnly ? reachableKid(i) : d.creatures[i];
			if (v == EMPTY || v == BALL) continue;
			// reservoir sampling: each kid is kept with the same chance
			if (Utils.getRandomInt(++count) == 0) pick = v;
		}
		return pick;
	}

	private boolean canFeed() {
		for (int col = 0; col < 6; col++) {
			int kid = reachableKid(col);
			if (kid == EMPTY) continue;
			for (int i = 0; i < 6; i++) {
				int food = d.food[i];
				// Milk feeds any kid, and an omnivore eats any food.
				if (food == MILK || kid % 100 == OMNIVORE || food == kid % 100) return true;
			}
		}
		return false;
	}
}
