/*
 * Runs one level of a feeding game on an Android canvas, sharing the board logic with GamePanel
 * and the field generator reached through Hub.Game.fgGen. Input arrives in handle, time advances
 * in process and each frame is painted in draw, with all three branching on mData.mode (normal,
 * bonus targeting, help screen or end of game). Every value that must survive a save lives in
 * SaveData, which getSaveData hands out and loadData swaps in before init decides whether to
 * restore or start fresh. Lives, balls and reward tier feed both the win or loss decision and the
 * on-screen texts and effect sprites.
 */
package alrorio.feeding_lite;

import android.graphics.Canvas;
import android.view.KeyEvent;

import java.io.Serializable;

import alrorio.engine.BaseGameLevel;
import alrorio.engine.GameProcessor;
import alrorio.engine.GraphicElement;
import alrorio.engine.Sprite;
import alrorio.engine.Text;

public class FeedLevel extends BaseGameLevel {

	// special sprites ids enum
	private static final int SP_COUNT = 16;
	
	private static final int SP_MAIN1 = 0;
	private static final int SP_MAIN2 = 1;
	private static final int SP_MAIN3 = 2;
	private static final int SP_MAIN4 = 3;
	private static final int SP_PROGRESS = 4;
	private static final int SP_LIFEGLOW = 5;
	private static final int SP_REWARD = 6;
	private static final int SP_WIN = 7;
	private static final int SP_LOSS = 8;
	private static final int SP_GLOW_REW = 9;
	private static final int SP_TOTSCORE = 10;
	private static final int SP_PRAISE = 11;
	private static final int SP_PROG_ROUND = 12;
	private static final int SP_LEVEL = 13;
	private static final int SP_REW_UPG = 14;
	private static final int SP_REW_BIG = 15;

	/**
	 * Values of SaveData.mode; handle, process and draw each switch on them, and GMODE_BONUS means
	 * a bonus was picked and is waiting for a target column.
	 */
	public static final int GMODE_NORMAL = 0;
	public static final int GMODE_END_GAME = 1;
	public static final int GMODE_SHOW_HELP = 2;
	public static final int GMODE_BONUS = 3;

	/**
	 * Seconds a praise banner stays up; drawPraise times its pop-in and shrink against it.
	 */
	private static final float PRAISE_TIME = 2.5f;
	
	private static final int SOSKA_X = 156;
	private static final int SOSKA_Y = 3;
	private static final int SOSKA_R = 228;
	private static final int SOSKA_B = 57;
	
	/**
	 * Everything needed to resume a level; fgData points at the generator's own data object, so
	 * the generator's state is saved along with it.
	 */
	public static class SaveData implements Serializable  {
		/**
		 * serial
		 */
		private static final long serialVersionUID = 1L;
		
		public int mode = GMODE_NORMAL;

		public boolean win = false;
		public int balls = 0;
		public int ballsMax = 1;
		public float timeElapsed = 0;
		public int rewardIndex = 0;
		public int soska = 0;
		/**
		 * Minus one means no bonus slot is selected, and minus one in bonuses means that slot is
		 * empty.
		 */
		public int selectedBonusCell = -1;
		public int bonuses[] = {-1, -1, -1};
		public float fieldBias = 0.0f;
		/**
		 * While nonzero, process runs processTimers with negative time, so elapsed time counts
		 * back instead of forward.
		 */
		public float stopTime = 0.0f;
		public boolean isSingleMode = false;
		
		FgGen.SaveData fgData = null;
	}
	public SaveData mData = new SaveData();

	private GamePanel mPanel;
	
	InfoPresenter mInfoPresenter;
	
	Sprite mSpecSprites[];
	
	private Text mScoreText;
	private Text mTotScoreText;
	private Text mTimeText;
	private Text mTimeTextMax;
	private Text mLifeText;
	private Text mLevelText;
	
	private int mRewUpgFri;
	private int mSoskaEffFri;
	
	private boolean mDataLoaded;
	private float mLevelTimer;
	
	private boolean firstScreenShowed;
	
	private long mFrameMsec;
	private int mTestIpm;			//!!!test-only (infopresenter mode)
	
	private float mTimeElapsedDelta;
	
	private float mPraiseDens;
	private float mPraiseTimer;
	private int mPraiseFri;
	
	GraphicElement[] mNonDead;
	
	private float mWrTimer;				// win/fail mode timer
	
	public float mBonMilkTimer;

	public FeedLevel() {
		super();
		
		mSpecSprites = new Sprite[SP_COUNT];
		
		mScoreText = null;
		mTotScoreText = null;
		mPanel = null;
		mLifeText = null;
		mDataLoaded = false;
		mLevelText = null;
		mLevelTimer = 0;
		firstScreenShowed = false;
		mFrameMsec = 0;
		
		mTimeText = null;
		mTimeTextMax = null;
		
		// Starting these frame indices at 100 keeps the two effects hidden until something resets
		// them to 0, as long as the effect sprite has no more than 100 frames.
		mRewUpgFri = 100;
		mSoskaEffFri = 100;
		
		mTimeElapsedDelta = 0;
		
		mPraiseDens = 0;
		mPraiseTimer = 0;
		mPraiseFri = 0;
		
		mNonDead = null;
		
		mWrTimer = 0;
		mBonMilkTimer = 0;
		
		mInfoPresenter = null;

		mPanel = new GamePanel(this);
		mInfoPresenter = Hub.Game.infoPresenter;
		
		// init save data
		for(int i = 0; i < mData.bonuses.length; i++) {
			mData.bonuses[i] = -1;
		}
		
	}
	
	@Override
	public void afterContLoad() {
		// Runs after the level content is loaded, so these named elements exist; init, which
		// writes to several of these texts, depends on this having happened first.
		mScoreText = ((Text)getElement("scoretext"));
		mScoreText.getPaint().setSubpixelText(true);
		mScoreText.getPaint().setAntiAlias(true);
		mScoreText.getPaint().setDither(true);
		mTotScoreText = ((Text)getElement("totscoretext"));
		mTotScoreText.getPaint().setSubpixelText(true);
		mTotScoreText.getPaint().setAntiAlias(true);
		mTotScoreText.getPaint().setDither(true);
		mTimeText = ((Text)getElement("timetext"));
		mTimeText.getPaint().setSubpixelText(true);
		mTimeText.getPaint().setAntiAlias(true);
		mTimeText.getPaint().setDither(true);
		mTimeTextMax = ((Text)getElement("timetextmax"));
		mTimeTextMax.getPaint().setSubpixelText(true);
		mTimeTextMax.getPaint().setAntiAlias(true);
		mTimeTextMax.getPaint().setDither(true);
		mLifeText = ((Text)getElement("lifestext"));
		mLifeText.getPaint().setSubpixelText(true);
		mLifeText.getPaint().setAntiAlias(true);
		mLifeText.getPaint().setDither(true);
		mLevelText = ((Text)getElement("leveltext"));
		mLevelText.getPaint().setSubpixelText(true);
		mLevelText.getPaint().setAntiAlias(true);
		mLevelText.getPaint().setDither(true);

		mPanel.init();
	}
	
	private void initSpecialSprites() {
		
		for(int k = 0; k < SP_COUNT; k++) {
			// Special sprites are taken by position, not by name, so the content must list these
			// sixteen sprites first and in SP_ order.
			mSpecSprites[k] = (Sprite)mGraphicElementsArray[k];
		}
		mSpecSprites[SP_GLOW_REW].setMode(GraphicElement.ESpriteModes.Screen);
	}
	
	private void deInitSpecialSprites() {	
	}
	
	@Override
	public void init() {
		initSpecialSprites();
		// A preceding loadData sets mDataLoaded, which turns this into a restore; clearing it
		// afterwards makes the next init start a fresh level.
		startGameLevel(!mDataLoaded);
		mDataLoaded = false;
	}

	public void startGameLevel(boolean resetData) {
		
		firstScreenShowed = false;
		int curLev = Hub.Data.getProfileData().level;
		mPanel.reset(resetData);
		mWrTimer = 0;
		
		// Any game mode other than campaign counts as single mode, which hides the reward
		// countdown and changes how rewards and game end work.
		mData.isSingleMode = Hub.Data.getMainData().gameMode != DataHolder.GAME_MODE_CAMPAIGN;
		
		if(!mData.isSingleMode) {
			Hub.Game.fgGen.setLevelIndex(curLev);
		}
		
		if(!resetData) {			// restore saved level
			
			// Restore path: the generator is reset and its data replaced by the saved object,
			// since the saved SaveData holds the only copy.
			Hub.Game.fgGen.resetAll();
			
			if(mData.fgData != null)
				Hub.Game.fgGen.d = mData.fgData;
			
			// A help screen is not resumed, so a saved help mode comes back as normal play.
			if(mData.mode == GMODE_SHOW_HELP) 
				mData.mode = GMODE_NORMAL;
			mData.fieldBias -= 60.0f;
			// Clears the six generator cells 36 to 41 and pulls the field bias back by 60 before
			// play resumes.
			for(int i = 0; i < 6; i++) {
				Hub.Game.fgGen.d.creatures[i + 36] = -1;
			}
			// Adding zero redraws the saved life count and restarts the life effect without
			// flashing the glow.
			addSoska(0);
			
		} else {					// level start
			
			// Saving this reference before initialFill means later saves capture the generator's
			// live data.
			mData.fgData = Hub.Game.fgGen.d;
			Hub.Game.fgGen.initialFill();
			mData.soska = 0;
			// Starting lives are 2 on level 0 and 5 on levels 1 and 2; any other level starts from
			// 0.
			switch(curLev) {
			case 0:
				addSoska(2);
				break;
			case 1:
				addSoska(5);
				break;
			case 2:
				addSoska(5);
				break;
			}
			mData.balls = 0;
			mData.ballsMax = FgGen.cfgBallsPerLevel[curLev];
			mData.rewardIndex = 0;
			mData.timeElapsed = 0;			
			// Bonuses are cleared before showHelpOnStart, so the bonus that level 2's help grants
			// in slot 0 survives.
			mData.bonuses[0] = mData.bonuses[1] = mData.bonuses[2] = -1;
			mData.stopTime = 0.0f;
			
			mData.selectedBonusCell = -1;
			setMode(GMODE_NORMAL);
			mPanel.process(0.0f);
			
			// The level start sound plays now only when no help screen opened; otherwise the tap
			// that closes help plays it.
			if(!showHelpOnStart())
				Hub.Sound.playSound(R.raw.fg_levstart);
			
			mPraiseDens = 0;
		}
		mLevelTimer = 1.0f;
		// Levels are shown in groups of seven: level index 9 gives 9/7+1 = 2 and 9%7+1 = 3, so
		// "2.3".
		mLevelText.setText("" + (curLev / 7 + 1) + "." + (curLev % 7 + 1));
		updateBallsProgress();

		int rewtime = Hub.Game.fgGen.getRewardTime(mData.rewardIndex);
		mTimeTextMax.setText(String.format("%02d:%02d", rewtime / 60, rewtime % 60));
		mSpecSprites[SP_REWARD].setCurFrame(mData.rewardIndex);
	}
	
	/**
	 * Returns true when a help screen was opened and the mode switched to show it. Survival mode
	 * always opens one; campaign levels 0 to 2 get a first screen and levels 0 and 1 a second one
	 * once firstScreenShowed is set.
	 */
	private boolean showHelpOnStart() {
		boolean res = true;
		if(Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_SURVIVAL) {
			
			mInfoPresenter.setMode(InfoPresenter.MODE_GT6_SINGLEMODE, null, 0);
			setMode(GMODE_SHOW_HELP);
			
		} else if(!firstScreenShowed) {
			
			switch(Hub.Data.getProfileData().level) {
			case 0:
				mInfoPresenter.setMode(InfoPresenter.MODE_GT1, null, 0);
				break;
			case 1:
				mInfoPresenter.setMode(InfoPresenter.MODE_GT2, null, 0);
				break;
			case 2:
				// Level 2's help screen puts bonus 1 into the first slot.
				mData.bonuses[0] = 1;
				mInfoPresenter.setMode(InfoPresenter.MODE_GT5, null, 0);
				break;
			default:
				res = false;
			}
			if(res) setMode(GMODE_SHOW_HELP);
				
		} else {
			
			switch(Hub.Data.getProfileData().level) {
			case 0:
				mInfoPresenter.setMode(InfoPresenter.MODE_TABLE, null, 0);
				break;
			case 1:
				mInfoPresenter.setMode(InfoPresenter.MODE_GT3, null, 0);
				break;
			default:
				res = false;
			}
			
			if(res) setMode(GMODE_SHOW_HELP);
		}
		
		return res;
	}
	
	/**
	 * A loss goes to the "info" level; a win hands control to the main game flow.
	 */
	public void endGameLevel() {
		if(!mData.win)
			Hub.Game.startGameLevel("info");
		else 
			Hub.Game.proceedWithMainGameLevel();
	}
	
	@Override
	public void draw(Canvas canvas) {

		// Frame pacing: when less than 33 ms passed since the last frame, sleep the rest, which
		// caps drawing near 30 frames per second. The timestamp is taken again after sleeping, so
		// the next gap measures only the work done between frames.
		long curMsec = System.currentTimeMillis();
		
		long dTime = curMsec - mFrameMsec;
		mFrameMsec = curMsec;
		if(dTime > 0 && dTime < 33) {
			try {
				Thread.sleep(33 - dTime);
			} catch (InterruptedException e) {
			}
		}

		mFrameMsec = System.currentTimeMillis();
		
		// background
		mSpecSprites[SP_MAIN1].draw(canvas);

		// main cells field
		mPanel.drawField(canvas);

		// The end-of-game columns are drawn here, under the ledge and edge sprites painted after
		// them.
		if(mData.mode == GMODE_END_GAME) {
			drawWinResult(canvas);
		}
		if(mData.mode == GMODE_BONUS) {
			mPanel.drawBonusMode(canvas);
		}
		
		// green ledge
		mSpecSprites[SP_MAIN2].draw(canvas);
		
		// right edge
		mSpecSprites[SP_MAIN3].draw(canvas);
		
		// food row
		mPanel.drawFood(canvas);
		
		// right edge bottom
		mSpecSprites[SP_MAIN4].draw(canvas);
		
		// progress side
		mSpecSprites[SP_PROGRESS].draw(canvas);

		// progress rounst filler
		mSpecSprites[SP_PROG_ROUND].draw(canvas);

		// score text
		mScoreText.draw(canvas);
		mScoreText.draw(canvas);
		
		// draw bonuses if ready
		mPanel.drawBonuses(canvas);
		
		mPanel.drawOverlay(canvas);
		
		if(mSpecSprites[SP_LIFEGLOW].isColorActive())
			mSpecSprites[SP_LIFEGLOW].draw(canvas);
		
		// life text
		mLifeText.draw(canvas);
		
		mTimeText.draw(canvas);
		
		if(!mData.isSingleMode)
			mTimeTextMax.draw(canvas);
		
		// reward image
		mSpecSprites[SP_REWARD].draw(canvas);
		
		if(mData.mode == GMODE_END_GAME) {
			drawPrize(canvas);
		}
		
		if(mData.mode == GMODE_SHOW_HELP)
			mInfoPresenter.draw(canvas);
			
		if(mData.mode == GMODE_NORMAL) {
			drawLevel(canvas);
		}
		
		drawPraise(canvas);
		
		mSpecSprites[SP_GLOW_REW].draw(canvas);
		
		// One effect sprite serves both the reward upgrade and the life effect, repositioned
		// before each draw. Each frame drawn advances the effect one frame, so its speed follows
		// the frame rate, not game time.
		int effFc = mSpecSprites[SP_REW_UPG].getFramesCount();
		
		if(mRewUpgFri < effFc) {
			mSpecSprites[SP_REW_UPG].setPos(265.0f, 0.0f);
			mSpecSprites[SP_REW_UPG].setCurFrame(mRewUpgFri);
			mSpecSprites[SP_REW_UPG].draw(canvas);
			mRewUpgFri++;
		}
		
		if(mSoskaEffFri < effFc) {
			mSpecSprites[SP_REW_UPG].setPos(169.0f, -1.0f);
			mSpecSprites[SP_REW_UPG].setCurFrame(mSoskaEffFri);
			mSpecSprites[SP_REW_UPG].draw(canvas);
			mSoskaEffFri++;
		}
		
		if(mBonMilkTimer > 0) {
			drawBonMilkEffects(canvas);
		}
		
	}

	/**
	 * Plays the effect sprite over six columns with a one-frame stagger: at mBonMilkTimer 0.5 the
	 * base frame is 10, so column 0 shows frame 10 and column 5 frame 5.
	 */
	private void drawBonMilkEffects(Canvas canvas) {
		
		for(int i = 0; i < 6; i++) {
			int cf = (int)((1.f - mBonMilkTimer) * 20.0f) - i;
			if(cf >= 0 && cf < mSpecSprites[SP_REW_UPG].getFramesCount()) {
				mSpecSprites[SP_REW_UPG].setPos(i * GamePanel.GF_STRIDE_X - 2, 392);
				mSpecSprites[SP_REW_UPG].setCurFrame(cf);
				mSpecSprites[SP_REW_UPG].draw(canvas);
			}
		}
		
	}

	/**
	 * mLevelTimer starts at 1 and falls by 0.6 per second in processTimers, so the badge lasts
	 * about 1.7 s. It pops in over the first 0.15 with an overshoot (t 0.5 gives 0.5+0.6 = 1.1),
	 * holds at scale 1, then shrinks linearly to 0 after 0.8.
	 */
	private void drawLevel(Canvas canvas) {
		
		final float levelAnimTime = 0.5f;
		
		if(mLevelTimer <= 0) return;
		
		float sc = 1.0f;
		float pt = 1.0f - mLevelTimer;
		if(pt < levelAnimTime * 0.3f) {
			float t = (pt / (levelAnimTime * 0.3f));
			sc = t + 0.6f * (float)Math.sin(t * Math.PI);
		}
		if(pt > 0.8f) {
			float t = (1.0f - pt) / 0.2f;
			sc = t;
		}
		
		mSpecSprites[SP_LEVEL].setScale(sc, sc);
		
		mSpecSprites[SP_LEVEL].setPos(160 - mSpecSprites[SP_LEVEL].getWidth() / 2, 183);
		mSpecSprites[SP_LEVEL].draw(canvas);
		
		// The level number appears only in the steady middle phase, when the scale is exactly 1.
		if(sc == 1.0) {
			mLevelText.draw(canvas);
		}	
	}

	@Override
	public boolean handle(GameProcessor.ControlMessage msg) {
		boolean res = false;
		
		if(msg.message == GameProcessor.TOUCH_DOWN) {
			
			switch(mData.mode) {
			case GMODE_NORMAL:
			case GMODE_BONUS:
				{
					// Order matters here: in bonus mode a field tap releases the bonus; otherwise
					// a field tap feeds, a food tap selects food in normal mode only, and a bonus
					// slot tap is checked last.
					int fldColIdx = getSelFieldCol(msg.val1, msg.val2);
					if(mData.mode == GMODE_BONUS && fldColIdx != -1) {
						// Mode returns to normal only when the panel accepts the release; a
						// refused release keeps the bonus armed.
						if(mPanel.releaseBonus(fldColIdx, msg.val2, 0)) {
							setMode(GMODE_NORMAL);
							mData.selectedBonusCell = -1;
						}
						res = true;
						break;
					}

					if(fldColIdx != -1) {
						if(mPanel.feedCreature(fldColIdx)) {
							// Each successful feed raises the praise density that processPraise
							// decays and turns into a praise banner.
							mPraiseDens += 1;
						}
						res = true;
						break;
					}

					int foodColIdx = getSelFoodCol(msg.val1, msg.val2);
					if(foodColIdx != -1) {
						if(mData.mode == GMODE_NORMAL) {
							mPanel.selectFood(foodColIdx);
							res = true;
							break;
						}
					}
					
					//====
					int bonusIdx = getSelBonusIdx(msg.val1, msg.val2);

					if(mData.mode == GMODE_NORMAL) {
						if(bonusIdx != -1) {
							if(mData.bonuses[bonusIdx] != -1) {
								// A new bonus cannot be picked while stopTime is still running.
								if(mData.stopTime > 0)
									break;
								mData.selectedBonusCell = bonusIdx;
								activateBonus(bonusIdx);
							}
						}
					}
					
					break;
				}
				
			case GMODE_END_GAME:
				stopShowWinResult();
				break;
			case GMODE_SHOW_HELP:
				// process help dialog buttons
				if((Hub.Data.getProfileData().level == 1 || 
					Hub.Data.getProfileData().level == 0)
				   && !firstScreenShowed) {
					firstScreenShowed = true;
					showHelpOnStart();
				}else{
					setMode(GMODE_NORMAL);
					Hub.Sound.playSound(R.raw.fg_levstart);
				}
								
				break;
			}
		}
		
		//=== debug actions
		if(msg.message == GameProcessor.KEY_DOWN && Hub.DebugKeysAvailable) {
			res = true;
			doTestActions(msg.val1);
		}
		//=== debug end
		
		return res;
	}
	
	/**
	 * Static, so the slow-motion factor persists across level instances; key 1 toggles it between
	 * 1 and 0.1, and process scales all time by it.
	 */
	private static float mDbgTimerMult = 1.0f;
	private void doTestActions(int keycode) {
		switch(keycode) {
			
		case KeyEvent.KEYCODE_1:
			if(mDbgTimerMult > 0.5f)
				mDbgTimerMult = 0.1f;
			else
				mDbgTimerMult = 1.0f;
			
			break;
			
		case KeyEvent.KEYCODE_S:
			addSoska(1);
			break;
		
		case KeyEvent.KEYCODE_2:
			mData.balls = mData.ballsMax;
			mData.rewardIndex = 0;
			updateBallsProgress();
			startShowWinResult(true);
			break;
			
		case KeyEvent.KEYCODE_3:
			mData.balls = mData.ballsMax;
			mData.rewardIndex = 1;
			updateBallsProgress();
			startShowWinResult(true);
			break;
		case KeyEvent.KEYCODE_4:
			mData.balls = mData.ballsMax;
			mData.rewardIndex = 2;
			updateBallsProgress();
			startShowWinResult(true);
			break;
		case KeyEvent.KEYCODE_5:
			mData.balls = mData.ballsMax;
			mData.rewardIndex = 3;
			updateBallsProgress();
			startShowWinResult(true);
			break;
		case KeyEvent.KEYCODE_6:
			mData.balls = mData.ballsMax;
			mData.rewardIndex = 4;
			updateBallsProgress();
			startShowWinResult(true);
			break;
		case KeyEvent.KEYCODE_7:
			mData.balls = mData.ballsMax;
			mData.rewardIndex = 5;
			updateBallsProgress();
			startShowWinResult(true);
			break;

		case KeyEvent.KEYCODE_I:
			mInfoPresenter.setMode(mTestIpm, null, 0);
			mTestIpm = (mTestIpm + 1) % 9;
			setMode(GMODE_SHOW_HELP);
			break;
			
		case KeyEvent.KEYCODE_P:
			mPraiseTimer = PRAISE_TIME;
			break;
			
		case KeyEvent.KEYCODE_T:
			{
				int rewtime = Hub.Game.fgGen.getRewardTime(mData.rewardIndex);
				// Jumps elapsed time to 12 s before the current reward threshold.
				if(rewtime < 10000)
					mData.timeElapsed = rewtime - 12;
			}
			break;
			
		case KeyEvent.KEYCODE_B:
			startGameLevel(true);
			break;
			
		}
	}

	/**
	 * If the panel cannot apply the bonus at once, the level waits in bonus mode for a target
	 * column; otherwise the selection is cleared.
	 */
	private void activateBonus(int bonCellIdx) {
		if(!mPanel.activateBonus(bonCellIdx)) {
			setMode(GMODE_BONUS);
		} else {
			mData.selectedBonusCell = -1;
		}
	}

	private void setMode(int gmode) {
		mData.mode = gmode;
	}

	private int getSelBonusIdx(int sx, int sy) {
		int bi = -1;
		// Bonus slots are 51 px wide in the top 52 px; the index counts from BONUSES_X[0] and is
		// clamped to 0..2, so a touch left of the first slot still selects slot 0.
		if(sy <= 52 && sx <= GamePanel.BONUSES_X[2] + 51) {
			bi = (sx - GamePanel.BONUSES_X[0]) / 51;
			if(bi < 0)
				bi = 0;
			if(bi > 2)
				bi = 2;
		}
		return bi;
	}
	

	private int getSelFoodCol(int sx, int sy) {
		int col = -1;
		
		// Any touch at or below the food row maps to a column, clamped to 0..5.
		if(sy >= GamePanel.FF_BY) {
			col = (sx - GamePanel.GF_BX) / GamePanel.GF_STRIDE_X;
			if(col < 0)
				col = 0;
			if(col > 5)
				col = 5;
		}
		
		return col;
	}

	private int getSelFieldCol(int sx, int sy) {
		int col = -1;
		
		// Field touches count only between GF_BY and y 360; the column is clamped to 0..5 so
		// touches past either side pick the edge column.
		if(sy >= GamePanel.GF_BY && sy <= 360) {
			col = (sx - GamePanel.GF_BX) / GamePanel.GF_STRIDE_X;
			if(col < 0)
				col = 0;
			if(col > 5)
				col = 5;
		}
		
		return col;
	}
	
	@Override
	public void process(float timeQuant) {
		
		timeQuant *= mDbgTimerMult;
		
		if(mSpecSprites[SP_LIFEGLOW].isColorActive()) {
			mSpecSprites[SP_LIFEGLOW].processBase(timeQuant);
		}
		if(mSpecSprites[SP_GLOW_REW].isColorActive()) {
			mSpecSprites[SP_GLOW_REW].processBase(timeQuant);
		}
		
		switch(mData.mode) {
		case GMODE_NORMAL:
			// With stopTime set, timers receive negative time, moving elapsed time back while the
			// board keeps animating forward.
			if(mData.stopTime == 0) {
				processTimers(timeQuant);
				mPanel.process(timeQuant);
				processPraise(timeQuant);
				break;
			} else {			// stopped by bonus
				processTimers(-timeQuant);
				mPanel.process(timeQuant);
				processPraise(timeQuant);
				break;
			}
		case GMODE_END_GAME:
			mPanel.process(timeQuant);
			processWinResult(timeQuant);
			break;
			
		// During help only the presenter receives the time step; the board, timers and praise stay
		// frozen.
		case GMODE_SHOW_HELP:
			mInfoPresenter.dt = timeQuant;
			break;
			
		case GMODE_BONUS:			// same as normal, but without timer processing
			mPanel.process(timeQuant);
			processPraise(timeQuant);
			break;
		}
		
		// Decremented in every mode and allowed to go negative; draw shows the effect only while
		// it is above zero.
		mBonMilkTimer -= timeQuant;
	}

	/**
	 * Praise density must pass 2.7 to show a banner with one of four random frames. It decays
	 * faster with fewer creature types: one type gives a rate of 1/(0.85+0.3) ≈ 0.87 per second,
	 * eight types about 0.64.
	 */
	private void processPraise(float dt) {
		if(mPraiseDens > 2.7f) {
			mPraiseTimer = PRAISE_TIME;
			mPraiseDens = 0;
			mPraiseFri = (int) (Math.random() * 4.0);
		}
		int crs = Hub.Game.fgGen.getCrTypes();
		float prDecMult = 1.0f / (0.85f + 0.3f * (float)Math.pow(crs, 0.42f));
		
		mPraiseTimer -= dt;
		mPraiseDens -= dt * prDecMult;
		if(mPraiseDens < 0)
			mPraiseDens = 0;

	}

	private void drawPraise(Canvas canvas) {
		
		final float praiseAnimTime = PRAISE_TIME;
		
		if(mPraiseTimer <= 0) return;
		
		float sc = 1.0f;
		float pt = praiseAnimTime - mPraiseTimer;
		if(pt < 0.22f) {
			float t = (pt / 0.22f);
			sc = t + 0.6f * (float)Math.sin(t * Math.PI);
		}
		// After 88% of the time (2.2 s) the scale falls linearly from 1 to 0 over the last 0.3 s.
		if(pt > praiseAnimTime * 0.88f) {
			float t = (praiseAnimTime - pt) / 0.3f;
			sc = t;
		}
		
		mSpecSprites[SP_PRAISE].setCurFrame(mPraiseFri);
		mSpecSprites[SP_PRAISE].setScale(sc, sc);
		
		mSpecSprites[SP_PRAISE].setPos(160 - mSpecSprites[SP_PRAISE].getWidth() / 2, 90);
		mSpecSprites[SP_PRAISE].draw(canvas);
	}

	private void processTimers(float dt) {
		mTimeElapsedDelta += dt;
		// Elapsed time starts counting only once the panel's start timer has run out, but the
		// display accumulator always advances.
		if(mPanel.mStartTimer <= 0) {
			mData.timeElapsed += dt;
		}
		
		int rewtime = Hub.Game.fgGen.getRewardTime(mData.rewardIndex);
		
		if(!mData.isSingleMode) {
		
			float rt = rewtime - mData.timeElapsed;
			// In the last 5 s before the next reward threshold the reward glow flashes; under 0.5
			// s left, the upgrade effect restarts.
			if(rt < 5) {
				mSpecSprites[SP_GLOW_REW].setColor((float)Math.sin(mData.timeElapsed * 12.0), 1, 1, 1);
				mSpecSprites[SP_GLOW_REW].setVisible(true);
	
				if(rt < 0.5)
					mRewUpgFri = 0;
				
			} else {
				mSpecSprites[SP_GLOW_REW].setVisible(false);
			}
		}
		
		// The clock text is rebuilt once per whole second of accumulated time, in either
		// direction, keeping the remainder.
		if(mTimeElapsedDelta > 1 || mTimeElapsedDelta < -1) {
			
			final int leadingOne = 10000;
			
			mTimeElapsedDelta -= Math.signum(mTimeElapsedDelta) * 1;
			int min = (int)mData.timeElapsed / 60;
			int sec = (int)mData.timeElapsed % 60;
			
			// The leading 1 keeps a zero minute digit: 2:05 gives 12005, then the third character
			// becomes ':' and decrementing the first turns '1' into '0', showing "02:05".
			mTimeText.setIntValue(leadingOne + min * 1000 + sec);
			mTimeText.getIntBuf()[2] = ':';
			mTimeText.getIntBuf()[0]--;
			
			if(!mData.isSingleMode) {
				
				// Campaign: passing the threshold moves to the next reward index; very large
				// reward times leave the max text blank.
				if(mData.timeElapsed > rewtime) {
					
					mData.rewardIndex++;
					rewtime = Hub.Game.fgGen.getRewardTime(mData.rewardIndex);
					
					if(rewtime < 100000) {
						mTimeTextMax.setText(String.format("%02d:%02d", rewtime / 60, rewtime % 60));
					} else {
						mTimeTextMax.setText("");
					}
					
					mSpecSprites[SP_REWARD].setCurFrame(mData.rewardIndex);
					Hub.Sound.playSound(R.raw.fg_rewchange);
				}
			} else { 			// single mode time reward logic
				// Survival: the reward index drops one step per 20 balls, from 5 at 0 balls to 3
				// at 45 balls and clamped at 0 from 120 balls.
				int newRi = 5 - mData.balls / 20;
				if(newRi < 0)
					newRi = 0;
				
				if(mData.rewardIndex != newRi) {
					mData.rewardIndex = newRi;
					mSpecSprites[SP_GLOW_REW].setColor(1, 1, 1, 1, 0);
					mSpecSprites[SP_GLOW_REW].setColor(0, 1, 1, 1, 1.2f);
					
				}
				mSpecSprites[SP_REWARD].setCurFrame(mData.rewardIndex);
				
				Hub.Game.fgGen.recalcSurvival((int) mData.timeElapsed);
			}
			
		}
		
		mLevelTimer -= dt * 0.6f;
	}

	@Override
	public Object getSaveData() {
		return mData;
	}

	@Override
	public void loadData(Object load_data) {
		if(load_data != null) {
			try {
			// A cast failure is caught, leaving the current data and mDataLoaded unchanged, so
			// init then starts a fresh level.
			mData = (SaveData)load_data;
			mDataLoaded = true;
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void openAfterResume() {
	}

	@Override
	public void done() {
		deInitSpecialSprites();
		// Drops every graphic element and pending task bound to this level and marks its content
		// as not loaded.
		mGraphicElements.clear();
		mGraphicElementsArray = new GraphicElement[0];
		Hub.CallManager.killAllObjectTasks(this);
		
		mContLoaded = false;
	}


	/**
	 * Lives are clamped to 0..9. Dropping below zero ends the level: a loss in campaign, a win in
	 * single mode.
	 */
	public void addSoska(int incVal) {
		
		int sosCnt = mData.soska + incVal;
		
		if(sosCnt < 0) {
			sosCnt = 0;
			if(!mData.isSingleMode) {
				startShowWinResult(false);
			} else {
				startShowWinResult(true);
			}
		}
		if(sosCnt > 9) {
			sosCnt = 9;
		}
		
		mLifeText.setIntValue(sosCnt);
		
		mData.soska = sosCnt;
		
		if(incVal != 0) {
			// Restarts the life glow, which process advances and draw shows only while its color
			// is active.
			mSpecSprites[SP_LIFEGLOW].setColor(1, 1, 1, 1, 0);
			mSpecSprites[SP_LIFEGLOW].setColor(0, 1, 1, 1, 0.8f);
		}
		
		mSoskaEffFri = 0;
	}
	
	public void addBall() {
		mData.balls++;
		if(!mData.isSingleMode) {
			// In campaign the level is won exactly when balls reach ballsMax; single mode never
			// wins here.
			if(mData.balls == mData.ballsMax) {
				updateBallsProgress();
				startShowWinResult(true);
			}
		}
	}
	
	private void startShowWinResult(boolean win) {
		mPraiseTimer = 0;
		mData.win = win;
		setMode(GMODE_END_GAME);
		mPanel.onGameEnd(win);
		if(win) {
			if(mData.isSingleMode) {
				Hub.Game.survivalPassed(mData.balls);
				mTotScoreText.setIntValue(mData.balls);
			} else {
				Hub.Game.mainGameLevelPassed(mData.rewardIndex);
			}
			Hub.Sound.playSound(R.raw.fg_win);
		} else {
			Hub.Sound.playSound(R.raw.fg_loss);
		}
		
	}
	
	/**
	 * Taps are ignored until mWrTimer reaches 1, which at 0.8 per second takes 1.25 s.
	 */
	private void stopShowWinResult() {
		if(mWrTimer < 1.0f)
			return;
		endGameLevel();
	}
	
	
	public void updateBallsProgress() {
		if(!mData.isSingleMode) {
			mScoreText.setText("" + mData.balls + "/" + mData.ballsMax);
			// Multiplying before dividing keeps integer precision: width 200, 3 of 10 balls gives
			// 60 px. The round cap is then clamped so it never runs past the bar's end.
			int px = mSpecSprites[SP_PROGRESS].getWidth() * mData.balls / mData.ballsMax;
			mSpecSprites[SP_PROGRESS].setClipRect(0, 0, px, -1);
			
			mSpecSprites[SP_PROG_ROUND].setVisible(px > 0);
			if(px > mSpecSprites[SP_PROGRESS].getWidth() - mSpecSprites[SP_PROG_ROUND].getWidth())
				px = mSpecSprites[SP_PROGRESS].getWidth() - mSpecSprites[SP_PROG_ROUND].getWidth();
			mSpecSprites[SP_PROG_ROUND].setPos(mSpecSprites[SP_PROGRESS].getX() + px, mSpecSprites[SP_PROGRESS].getY());
		} else {
			mScoreText.setIntValue(mData.balls);
		}
		if(mData.balls > 0)
			Hub.Sound.playSound(R.raw.fg_ballfld);
	}

	/**
	 * Drives the end animation and scrolls the field bias by 400 units per second.
	 */
	private void processWinResult(float dt) {
		mWrTimer += dt * 0.8f;
		if(mWrTimer > 1.0f)
			mWrTimer = 1.0f;
		
		mPanel.addFieldBias(-dt * 0.8f * 500);
	}

	private void drawWinResult(Canvas canvas) {
		
		Sprite wrs = mSpecSprites[SP_LOSS];
		
		if(mData.win) {
			wrs = mSpecSprites[SP_WIN];
		}
		
		if(mData.isSingleMode) {
			
			mSpecSprites[SP_TOTSCORE].draw(canvas);
			mTotScoreText.draw(canvas);

		} else {			// normal mode

			// Six result columns slide up 200 px with a 0.1 stagger; at mWrTimer 0.4 column 0 is
			// at 0.6 of its travel and column 5 at 0.1.
			for(int i = 0; i < 6; i++) {
				float tt = mWrTimer * 1.5f - i * 0.1f;
				if(tt > 1.0f)
					tt = 1.0f;
				
				wrs.setPos(i * GamePanel.GF_STRIDE_X + GamePanel.GF_BX, GamePanel.FF_BY - 200 * tt);
				wrs.setCurFrame(i);
				wrs.draw(canvas);
			}
		}
	}

	private void drawPrize(Canvas canvas) {
		// The prize reaches its final place after 1/1.7 of the win timer, about 0.74 s.
		float rewt = mWrTimer * 1.7f;
		if(rewt > 1.0f)
			rewt = 1.0f;
		if(mData.win) 
		{
			mSpecSprites[SP_REW_BIG].setPivot(0, 0);
			// The prize grows from scale 20/37 up to 54/74 (74 units up to 54) while moving from
			// the reward slot to the centre. It is drawn once normally and then again with a
			// pulsing alpha in Screen mode.
			float sc = 0.5405405f + 14.0f * rewt / 74.0f;
			mSpecSprites[SP_REW_BIG].setScale(sc, sc);
			mSpecSprites[SP_REW_BIG].setCurFrame(mData.rewardIndex);
			// Moves linearly from (285, 8) near the reward slot to (131, 88); halfway it sits at
			// (208, 48) with scale 47/74.
			mSpecSprites[SP_REW_BIG].setPos(285.0f * (1.0f - rewt) + 131 * rewt,
					8.0f * (1.0f - rewt) + 88 * rewt);
			mSpecSprites[SP_REW_BIG].setMode(GraphicElement.ESpriteModes.None);
			mSpecSprites[SP_REW_BIG].setColor(1, 1, 1, 1);
			mSpecSprites[SP_REW_BIG].draw(canvas);
			
			// A 10 Hz pulse between 0.6 and 1.0 on the first color value of the Screen-mode
			// overlay.
			float aa = 0.8f + 0.2f * (float)Math.sin(mWrTimer * Math.PI * 20);
			mSpecSprites[SP_REW_BIG].setMode(GraphicElement.ESpriteModes.Screen);
			mSpecSprites[SP_REW_BIG].setColor(aa, 1, 1, 1);
			mSpecSprites[SP_REW_BIG].draw(canvas);
		}
	}

	public void startBonMilkEffect() {
		// One second of effect, counted down in process and played in drawBonMilkEffects.
		mBonMilkTimer = 1.0f;
		Hub.Sound.playSound(R.raw.fg_bmilk);
	}
	
	
}
