/*
 * Runs and draws a feeding board. The board is a 6×6 grid of creature cells in fg.d.creatures
 * (index row*6 + column, with row 5 next to the exit) that slides toward the exit as process adds
 * to game.mData.fieldBias; six departing slots 36–41 hold creatures leaving each column, and
 * fg.d.food holds two rows of food. init must run before process or any draw method, because those
 * read fg; after that, process(dt) advances timers and game rules each frame and the draw methods
 * render the result. selectFood, feedCreature, activateBonus and releaseBonus turn input into
 * edits of the grid, the food and game.mData, and start timers that process runs down. Per-cell
 * animation lives in the flat mCrProps array, flying balls in the parallel mBp_ arrays and feed
 * particles in mPsFeed.
 */
package alrorio.feeding_lite;

import android.graphics.Canvas;
import android.graphics.Paint;

import alrorio.engine.DynValue;
import alrorio.engine.GraphicElement;
import alrorio.engine.Sprite;

public class GamePanel {		

	/**
	 * Static handle to the panel that last ran its constructor or init; both of them overwrite it.
	 */
	public static GamePanel obj = null;
	
	/**
	 * Layout in pixels: cell (col,row) is drawn at x = col*GF_STRIDE_X + GF_BX and y =
	 * row*GF_STRIDE_Y + GF_BY + fieldBias, so column 2, row 3 with fieldBias -40 lands at (109,
	 * 170); FF_BY is the y of the front food row.
	 */
	public static final int GF_BX = 5;
	public static final int GF_BY = 60;
	public static final int FF_BY = 399;
	public static final int GF_STRIDE_X = 52;
	public static final int GF_STRIDE_Y = 50;
	
	/**
	 * Value of selectedFood that stands for the soska cell rather than a food column 0–5; it also
	 * indexes the seventh mFoodFly slot.
	 */
	public static final int SELECTED_SOSKA = 6;	
	/**
	 * -1 means nothing is selected; a successful feedCreature and every activateBonus call put it
	 * back to -1.
	 */
	public int selectedFood = -1;
	
	
	/* SPRITES */
	// 3 sprites per creature (idle, cry, pleased)
	public static final int CRA_IDLE  = 0;
	public static final int CRA_CRY   = 1;
	public static final int CRA_SMILE = 2;
	public static final int CRA_CNT   = 3;
	/**
	 * Indexed by type*CRA_CNT + animation, for creature types 0–8.
	 */
	public Sprite[] mCrSprites = new Sprite[9 * CRA_CNT];
	public Sprite mFoodSprite     = null;
	public Sprite mFoodSpriteSel  = null;
	private Sprite mFoodSprite_a   = null;
	private Sprite mSelSprite      = null;
	private Sprite mBonBoxSprite   = null;
	private Sprite mSoskaSprite    = null;
	private Sprite mSoskaBigSprite = null;
	private Sprite mVertSprite     = null;
	private Sprite mLampSprite     = null;
	private Sprite mExitSprite     = null;
	private Sprite mSelColSprite   = null;
	/**
	 * One sprite per bonus id 0–5; drawBonuses skips ids at or beyond this length.
	 */
	private Sprite[] mBonSprites   = new Sprite[6];
	private Sprite mBallSprite     = null;
	private Sprite mBallSprite_a   = null;
	private Sprite mBpa            = null;
	private Sprite mPsStar = null;
	private Sprite mSmile  = null;
	
	
	/* CREATURE DYNAMIC PROPERTIES */	
	private static final int	KRP_ANIM     = 0;
	/**
	 * KRP_BIAS_Y is a pixel offset added to a cell's y, KRP_DIR_Y steers how process eases that
	 * offset back to 0, KRP_FRIND is a fractional frame index, and KRP_ANIM_DIR with KRP_LAST_FI
	 * drive the back-and-forth frame loop.
	 */
	private static final int	KRP_FRIND    = 1;
	private static final int	KRP_BIAS_Y   = 2;
	private static final int	KRP_DIR_Y    = 3;
	private static final int	KRP_LAST_FI  = 4;
	private static final int	KRP_ANIM_DIR = 5;
	private static final int	KRP_CNT      = 6;	
	/**
	 * KRP_CNT floats per cell at cell*KRP_CNT: the 36 grid cells plus the six departing slots.
	 */
	private float[] mCrProps = new float[42 * KRP_CNT];
	
	
	/**
	 * Indexed by selectedFood; drawOverlay uses V[0] and V[1] as the position and V[2] as the
	 * fade.
	 */
	public DynValue[] mFoodFly = new DynValue[7];
	/**
	 * The food id is captured at launch, because feedCreature overwrites that column of fg.d.food
	 * in the same call.
	 */
	private int[] mFlyingFoodIds = new int[7];
	/**
	 * Per-column slide timers that process lowers at 3 per second; the front food row is drawn at
	 * FF_BY + 50*t*t, so t = 1 starts 50 px low (y 449) and settles at 399 after a third of a
	 * second, while 1.3 starts about 84 px low.
	 */
	private float[] mFoodBiasTime = new float[6];
	private float[] mFoodPos = new float[6];
			
	/**
	 * Moves a collected bonus from its cell to its panel slot; V[0] and V[1] give the position and
	 * V[2] the scale and fade, going from 0 to 1.
	 */
	private DynValue mBonusDv = new DynValue();
	/**
	 * Set to 1 and decaying at 2 per second; panel slots at or after mBonusBiasBegin are shifted
	 * right by bias*bias*51 px, so they slide into place.
	 */
	private float mBonusSgnBias = 0;
	private float mBonusBiasBegin = 0;
	
	private FgGen fg = null;
	private FeedLevel game = null;
	Paint mPsPaint = new Paint(); 
	
	/**
	 * Set to 1 when creatures reach the exit and lowered by 1.5 per second. It may go negative.
	 * While it is positive the field does not advance, departing creatures stop falling and their
	 * soska pulses.
	 */
	private float mSoskaFldTimer = 0;
	
	
	/**
	 * Frame counters for the four bonus panel passes; index 3 is the soska slot.
	 */
	private int[] mBonCurFrame = new int[3 + 1];
	private float mCommonTimer = 0;
	private float mIdleAnimTimer = 0;
	/**
	 * Steps by 23 modulo 36, and since 23 and 36 share no factor, every grid cell is visited once
	 * per 36 steps, at one step each 0.2 s.
	 */
	private int mIdleAnimInt = 0;
	/**
	 * Runs for one second after releaseBonus marks cells; when it reaches 0, process calls
	 * finishPropeller.
	 */
	private float mBonPropellerTimer = 0;
	/**
	 * Last id passed to addBonus; the soska slot sprite is drawn only while this is 0.
	 */
	private int mLastBonIdx = -1;
	private float mWarningTimer = 0;
	/**
	 * reset sets this to 1 for a new game and process lowers it at 0.25 per second, so the start
	 * shake lasts four seconds and the field holds still meanwhile.
	 */
	public float mStartTimer = 0;
	
	/**
	 * Per-type x,y offsets of the soska sprite, read at realCr*2 and realCr*2+1 for the nine
	 * creature types.
	 */
	private static final float[] mSoskaBiasXY = new float[] {
		11, 24, 11, 18, 11, 19,
		12, 22, 12, 18, 11, 19,
		11, 25, 12, 19, 12, 19,
		};
	/**
	 * Per-type x,y offsets of the propeller overlay on marked cells, indexed like mSoskaBiasXY.
	 */
	private static final float[] mVertBiasXY = new float[] {
		33, 24, 39, 9, 41, 15, 
		38, 19, 40, 19, 26, 18,
		39, 7, 31, 6, 40, 19,
		};
	private static final int mBonAirballRepArr[] = new int[] 
			  {   2,1, 5,4,0, 3};
	
	/**
	 * Panel slot positions: slots 0–2 hold stored bonuses, and slot 3 is the soska slot that
	 * addBonus returns for bonus 0.
	 */
	public static final int[] BONUSES_X = new int[] {3, 54, 105, 188};
	public static final int[] BONUSES_Y = new int[] {3,  3,   3, 10};
		
	/* BALL PHYSICS PARAMS */
	private static final int BP_MAX = 6;
	private int[] mBaLastCrs = new int[BP_MAX];
	/**
	 * Parallel ball arrays indexed by ball slot, with at most BP_MAX balls in flight.
	 */
	private int[] mBp_frameIndex = new int[BP_MAX];
	private boolean[] mBp_active = new boolean[BP_MAX];
	private float[] mBp_x = new float[BP_MAX];
	private float[] mBp_y = new float[BP_MAX];
	private float[] mBp_ang = new float[BP_MAX];
	private float[] mBp_vx = new float[BP_MAX];
	private float[] mBp_vy = new float[BP_MAX];
	private float[] mBp_radTime = new float[BP_MAX];
	private float[] mBp_rad = new float[BP_MAX];
		
/***************************************************************************************************/
/********************************************* FEED EFFECTS ****************************************/
/***************************************************************************************************/
	private static final int PEF_CNT = 6;
	/**
	 * One feed particle takes PEF_CNT floats at these offsets. PEF_T is the remaining life, and 0
	 * marks a free slot. PEF_INACT_TIME is a delay before it moves, PEF_SPD the rise speed and
	 * PEF_RAD the draw scale.
	 */
	private static final int PEF_X = 0;
	private static final int PEF_Y = 1;
	private static final int PEF_T = 2;
	private static final int PEF_SPD = 4;
	private static final int PEF_RAD = 5;
	private static final int PEF_INACT_TIME = 3;
	private static final int PARTPC_CNT = 6;
	
	/**
	 * Six columns of PARTPC_CNT particles each; particle p of column c starts at (c*PARTPC_CNT +
	 * p)*PEF_CNT.
	 */
	private float[] mPsFeed = new float[6 * PARTPC_CNT * PEF_CNT];


	/**
	 * Creates every DynValue up front so process and drawOverlay can call isActive before any food
	 * has flown; fg stays null until init.
	 */
	public GamePanel(FeedLevel lev) {
		obj = this;
		
		game = lev;
		for (int it = 0; it < mFoodFly.length; it++) {
			mFoodFly[it] = new DynValue();
		}			
	}
	
	public void init() {
		// The panel of the level being loaded is the one InfoPresenter draws from.
		obj = this;
		fg = Hub.Game.fgGen;		
		loadSprites();
	}
	
	/**
	 * Starts the field 150 px above its resting spot and clears the animation and frame of the 36
	 * grid cells; departing slots keep their state.
	 */
	public void reset(boolean newGame) {			
		game.mData.fieldBias = -150;
				
		for (int i = 0; i < 36; i++) {
			mCrProps[i*KRP_CNT + KRP_ANIM]  = 0;
			mCrProps[i*KRP_CNT + KRP_FRIND] = 0;
		}		
			
		if (newGame) {
			mStartTimer = 1;
		}
	}
		
	/**
	 * Creature images come from folders 1–9 for types 0–8. The idle and cry sheets have frames,
	 * while the pleased image is a single frame, which is why process never advances CRA_SMILE.
	 */
	public void loadSprites() {
		for (int i = 0; i < 9; i++) {
			mCrSprites[i*3 + CRA_IDLE] = new Sprite("cr", "img/fg/" + (i+1) + "/idle.jpg", 5,5, false, true);
			mCrSprites[i*3 + CRA_CRY] = new Sprite("cr", "img/fg/" + (i+1) + "/cry.jpg", 5,5, false, true);
			mCrSprites[i*3 + CRA_SMILE] = new Sprite("cr", "img/fg/" + (i+1) + "/pleased.jpg");
		}
		mFoodSprite    = new Sprite("food", "img/fg/food.jpg", 9,9, false, true);
		mFoodSpriteSel = new Sprite("food", "img/fg/foodsel.jpg", 9,9, false, true);
		mFoodSprite_a  = new Sprite("food_a", "img/fg/food_a.png", 9,9, false, true);

		mBallSprite    = new Sprite("food", "img/fg/balls.jpg", 6,6, false, true);
		mBallSprite_a  = new Sprite("food_a", "img/fg/balls_a.png", 6,6, false, true);
		
		mBallSprite_a.getPaint().setFilterBitmap(true);
		mBpa = new Sprite("bpa", "img/fg/bpa.png");
		mBpa.setPos(0, 360);
		
		mPsStar = new Sprite("star", "img/fg/star.png");
		mPsStar.setMode(GraphicElement.ESpriteModes.Screen);
		
		mSmile = new Sprite("smile", "img/fg/smile.png");
		mSmile.getPaint().setFilterBitmap(true);
		
		
		mSelSprite         = new Sprite("sel", "img/fg/select.png");
		mBonBoxSprite      = new Sprite("sel", "img/fg/bonus.png");
		mExitSprite        = new Sprite("sel", "img/fg/exit.png", 1,2, false, true);
		mLampSprite        = new Sprite("sel", "img/fg/lamp.png", 3,3, false, false);
		mSoskaSprite       = new Sprite("sel", "img/fg/soska.png");
		mSoskaSprite.setPivot(0, 0);
		mSoskaBigSprite    = new Sprite("sel", "img/fg/soska_big.png");
		mSoskaBigSprite.getPaint().setFilterBitmap(true);
		mSoskaBigSprite.setPivot(0, 0);
		mVertSprite        = new Sprite("sel", "img/fg/vert_f.png", 3,3, false, true);
		mSelColSprite      = new Sprite("sel", "img/fg/sel_col.png");
		mSelColSprite.setMode(GraphicElement.ESpriteModes.Screen);
		mSelColSprite.setPivot(0, 0);
					
		// Value passed as both frame-sheet arguments for each bonus id: 6 for ids 2 and 3, 1 for
		// the rest.
		final int[] bonFc = {  1, 1, 6, 6, 1, 1 };		
		for (int i = 0; i < bonFc.length; i++) {
			mBonSprites[i] = new Sprite("bon", "img/fg/b" + (i+1) + ".png", bonFc[i],bonFc[i], false, true);
		}
		
		mPsPaint.setAntiAlias(true);
		mPsPaint.setColor(0xffffffff);
	}
	
	
	/**
	 * Cell codes: -1 is empty, 10000 is a ball, code % 100 is the creature type and code / 100 is
	 * a bonus marker. The first pass draws creatures and balls for cells 0–35, plus slots 36–41
	 * outside GMODE_END_GAME; the second pass puts propellers and bonus boxes over grid cells that
	 * carry a marker.
	 */
	public void drawField(Canvas canvas) {
		// draw static creatures		
		int last = 36;
		if (game.mData.mode != FeedLevel.GMODE_END_GAME) last += 6;
		float x,y;
		float sc;
		for (int i = 0; i < last; i++) {
			if (fg.d.creatures[i] == -1) continue;
			
			// Departing slot 36+c falls in column c with i/6 = 6, so its base y is 360; fieldBias
			// is added only to grid cells because sendCrAway already folded it into the slot's
			// KRP_BIAS_Y.
			x = (i % 6) * GF_STRIDE_X + GF_BX;
			y = (i / 6) * GF_STRIDE_Y + GF_BY + mCrProps[i*KRP_CNT+KRP_BIAS_Y];
			// During the start shake, t is -1 for even columns and +1 for odd ones, so neighbours
			// bob in opposite phase by up to 6 px, seven cycles per unit of mStartTimer.
			if (mStartTimer > 0) {
				double t = ((i % 6 % 2)) * 2 - 1;
				y += 6 * (float)Math.sin(mStartTimer * t * Math.PI * 14);
			}
			if (i < 36) y += game.mData.fieldBias;
			
			// Balls use the ball sheet with the column as the frame.
			if (fg.d.creatures[i] == 10000) {
				mBallSprite.setPos(x, y);
				mBallSprite.setCurFrame(i % 6);
				mBallSprite.draw(canvas);
				continue;
			}
			
			final int realCr = (fg.d.creatures[i] % 100);
			final int spIdx = realCr*CRA_CNT + (int)mCrProps[i*KRP_CNT + KRP_ANIM];
			mCrSprites[spIdx].setCurFrame((int)mCrProps[i*KRP_CNT + KRP_FRIND]);
			mCrSprites[spIdx].setPos(x, y);
			mCrSprites[spIdx].draw(canvas);
			
			// Departing creatures that carry the +100 soska flag show a soska. sc is 26/31 at rest
			// and grows by up to 0.1923 of that while mSoskaFldTimer is positive; setScale
			// multiplies by 26/31 again, so the resting size is about 0.70.
			if (fg.d.creatures[i] >=100 && i >= 36) {
				sc = 26.f/31.f;
				if (mSoskaFldTimer > 0) {
					float k = 0.19230773f;
					sc = (1+(float)Math.sin(Math.PI*mSoskaFldTimer) * k) * (26.f/31.f);
				}
				Sprite soskasp = mSoskaSprite;
				soskasp = mSoskaBigSprite;
				soskasp.setScale(26.f/31 * sc, 26.f/31 * sc);
				float bx = mSoskaBiasXY[realCr*2 + 0];
				float by = mSoskaBiasXY[realCr*2 + 1];
				soskasp.setPos(bx + x - (sc-1) * soskasp.getWidth()/2,
						by + y - (sc-1) * soskasp.getHeight()/2);
				soskasp.draw(canvas);
			}
		}	
		
		// draw verts and bonus boxes
		for (int i = 0; i < 36; i++) {
			// Balls are skipped before dividing, because 10000 / 100 would read as marker 100.
			if (fg.d.creatures[i] == 10000) continue;
			int bonInd = fg.d.creatures[i] / 100;
			if (fg.d.creatures[i] == -1 || bonInd == 0) continue;
			
			x = (i % 6) * GF_STRIDE_X + GF_BX;
			y = (i / 6) * GF_STRIDE_Y + GF_BY + mCrProps[i*KRP_CNT + KRP_BIAS_Y] + game.mData.fieldBias;
			if (mStartTimer > 0) {
				double t = ((i % 6 % 2)) * 2 - 1;
				y += 4 * (float)Math.sin(mStartTimer * t * Math.PI * 14);
			}
			
			final int realCr = (fg.d.creatures[i] % 100);
			// Marker 10 (code + 1000, set by releaseBonus) shows the propeller, whose frame cycles
			// with mBonPropellerTimer and is shifted per cell; any other marker shows a bonus box
			// 24 px lower.
			if (bonInd == 10) {
				int vf = ((int)((2 - mBonPropellerTimer) * 20) + i) % 3;
				mVertSprite.setCurFrame(vf);
				mVertSprite.setPos(mVertBiasXY[realCr*2 + 0] + x, mVertBiasXY[realCr*2 + 1] + y);
				mVertSprite.draw(canvas);
			} else {
				mBonBoxSprite.setPos(x, y + 24);
				mBonBoxSprite.draw(canvas);
			}			
		}		
	}
	
	/**
	 * food[0..5] is drawn at mFoodPos and food[6..11] one stride lower; both cells of the selected
	 * column get the highlight sprite.
	 */
	public void drawFood(Canvas canvas) {
		Sprite fs = mFoodSprite;
		for (int i = 0; i < 12; i++) {
			if (selectedFood == i % 6) {
				fs = mFoodSpriteSel;				
			} else {
				fs = mFoodSprite;
			}			
			fs.setCurFrame(fg.d.food[i]);
			fs.setPos((i % 6) * GF_STRIDE_X + GF_BX,
					mFoodPos[i % 6] + i / 6 * GF_STRIDE_Y);
			fs.draw(canvas);
		}		
		
		drawMilkStars(canvas);
	}
	
	/**
	 * Draws the selection frame, exit markers, lamps, balls, the bpa sprite, flying food and
	 * particles in that order, so later items cover earlier ones.
	 */
	public void drawOverlay(Canvas canvas) {
		// draw selection
		if (selectedFood != -1) {
			// The selection fade flickers between 0.8 and 0.9 each frame; the soska selection sits
			// at a fixed spot.
			mSelSprite.setColor((float)Math.random()*0.1f + 0.8f, 1,1,1);
			if (selectedFood != SELECTED_SOSKA) {
				mSelSprite.setPos(selectedFood * GF_STRIDE_X + GF_BX - 1, FF_BY - 1);
			} else {
				mSelSprite.setPos(170.f, -3);
			}
			mSelSprite.draw(canvas);
		}		
		
		// draw exit field
		for (int i = 0; i < 6; i++) {
			// A marker blinks, switching frame every 1/8 s, only when the field is within 50 px of
			// rest and the bottom-row cell of its column is occupied.
			if (game.mData.fieldBias > -50.0f && fg.d.creatures[30 + i] != -1) {
				mExitSprite.setCurFrame(((int)(mCommonTimer * 8)) % 2);
			} else {
				mExitSprite.setCurFrame(0);
			}
			mExitSprite.setPos(i * GF_STRIDE_X + GF_BX + 1, 337);
			mExitSprite.draw(canvas);
		}
		
		// draw lamps field
		for (int i = 0; i <= 6; i++) {
			// Seven lamps sit on column borders. Lamp i checks bottom-row columns i-1 and i,
			// clamped so that lamp 0 checks column 0 twice and lamp 6 checks column 5 twice; frame
			// 2 is the quiet frame.
			mLampSprite.setPos(i * GF_STRIDE_X - 1, 331);
			int curFrame = 2;			
			if (game.mData.fieldBias > -50.0f) {
				final int bb = 30;
				final int leftNb = Math.max(i - 1, 0);
				final int rightNb = Math.min(i, 5);
				if (fg.d.creatures[bb + leftNb] != -1 || fg.d.creatures[bb + rightNb] != -1) {
					curFrame = ((int)(mCommonTimer * 8)) % 2 + 0;
				}				
			}			
			mLampSprite.setCurFrame(curFrame);
			mLampSprite.draw(canvas);
		}
		
		drawPballs(canvas);
		
		mBpa.draw(canvas);
		
		// draw flying food
		for (int i = 0; i < 6; i++) {
			if (mFoodFly[i].isActive()) {
				mFoodSprite_a.setCurFrame(mFlyingFoodIds[i]);
				mFoodSprite_a.setPos(mFoodFly[i].V[0], mFoodFly[i].V[1]);
				mFoodSprite_a.setColor((float)Math.sqrt(mFoodFly[i].V[2]), 1,1,1);
				mFoodSprite_a.draw(canvas);
			}
		}
		
		drawFeedEffects(canvas);
	}
	
	/**
	 * The ball art has a 21 px radius, so the scale is rad/21 and the position is the centre minus
	 * 21.
	 */
	private void drawPballs(Canvas canvas) {
		// draw pball
		for (int i = 0; i < BP_MAX; i++) {
			if (mBp_active[i]) {
				mBallSprite_a.setScale(mBp_rad[i] / 21, mBp_rad[i] / 21);
				mBallSprite_a.setRot(mBp_ang[i]);
				mBallSprite_a.setPos(mBp_x[i] - 21f, mBp_y[i] - 21);
				mBallSprite_a.setCurFrame(mBp_frameIndex[i]);
				mBallSprite_a.draw(canvas);
			}
		}
	}
	
	/**
	 * Pass 3 is the soska slot, drawn only while mLastBonIdx is 0; passes 2 to 0 are the stored
	 * slots. While mBonusDv runs, the first non-empty pass met gets the flying animation. addBonus
	 * and removeBonus keep stored bonuses packed from slot 0, so that pass is the newest bonus, or
	 * the soska if one was just collected. Each call advances every shown sprite by one frame.
	 */
	public void drawBonuses(Canvas canvas) {
		// draw cur cell
		boolean wasDv = false;
		for (int pass = 3; pass >= 0; pass--) {
			int i = -1;
			if (pass == 3) {
				if (mLastBonIdx == 0) i = 0;
			} else {
				i = game.mData.bonuses[pass];
			}
			if (i != -1) {
				if (i >= mBonSprites.length) continue;
				mBonCurFrame[pass] = (mBonCurFrame[pass] + 1)
						% mBonSprites[i].getFramesCount();
				mBonSprites[i].setCurFrame(mBonCurFrame[pass]);
				if (mBonusDv.isActive() && !wasDv) {
					mBonSprites[i].setScale(0.5f + mBonusDv.V[2] * 0.5f, 0.5f + mBonusDv.V[2] * 0.5f);
					mBonSprites[i].setPos(mBonusDv.V[0], mBonusDv.V[1]);
					mBonSprites[i].setColor(mBonusDv.V[2], 1, 1, 1);

					mBonBoxSprite.setPos(mBonusDv.V[0], mBonusDv.V[1]);
					mBonBoxSprite.setColor(1 - mBonusDv.V[2], 1, 1, 1);
					mBonBoxSprite.draw(canvas);
					mBonBoxSprite.setColor(1, 1, 1, 1);

					wasDv = true;
					mBonSprites[i].draw(canvas);
				} else {
					// Id 0 appears only in pass 3, and only while it is flying.
					if (i != 0) {
						mBonSprites[i].setScale(1, 1);
						mBonSprites[i].setColor(1, 1, 1, 1);
						// Slots from the changed one onward slide in, starting 51 px right when
						// the bias is 1.
						if (pass >= mBonusBiasBegin) {
							mBonSprites[i].setPos(
									BONUSES_X[pass] + mBonusSgnBias * mBonusSgnBias * 51,
									BONUSES_Y[pass]);
						} else {
							mBonSprites[i].setPos(BONUSES_X[pass], BONUSES_Y[pass]);
						}
						mBonSprites[i].draw(canvas);
						// The selected slot is drawn again in Screen mode, with its fade pulsing
						// between 0.4 and 0.8.
						if (game.mData.selectedBonusCell == pass) {
                            float bba = (float)Math.sin(mCommonTimer * 15) * 0.2f + 0.6f;
                            mBonSprites[i].setColor(bba, 1, 1, 1);
                            mBonSprites[i].setMode(GraphicElement.ESpriteModes.Screen);
                            mBonSprites[i].draw(canvas);
                            mBonSprites[i].setMode(GraphicElement.ESpriteModes.None);
						}
					}
				}
			}
		}
	
		// draw bon time effect
		if (game.mData.stopTime > 0) {
			// The stop-time icon pulses between 0.5 and 1 and, in the last second, is scaled by
			// the remaining time so it fades out.
			float a = game.mData.stopTime;
			float alpha = (float)Math.sin(a * 20) * 0.25f + 0.75f;				
			a = 1; if (game.mData.stopTime < 1) a = game.mData.stopTime;
			alpha *= a;
			mBonSprites[5].setColor(alpha, 1,1,1);
			mBonSprites[5].setPos(135, 165);
			mBonSprites[5].draw(canvas);
		}
	}
	
	/**
	 * Preview of the selected bonus. Id 1 sweeps a highlight of height 300 across the six columns,
	 * one column every 1/6 s. Id 3 highlights every grid cell of one creature type, stepping
	 * through fg.getCrTypes() types every 0.5 s. Other ids draw nothing.
	 */
	public void drawBonusMode(Canvas canvas) {
		int curBon = game.mData.bonuses[game.mData.selectedBonusCell];
		final int selh = 300;
		switch (curBon) {
			case 1:
				int selCol = (int)(mCommonTimer * 6) % 6;
				mSelColSprite.setScale(1, selh);
				mSelColSprite.setPos(selCol * GF_STRIDE_X + GF_BX, GF_BY);
				mSelColSprite.draw(canvas);
				break;
			case 3:
				int curT = ((int)(mCommonTimer * 2)) % fg.getCrTypes();
				for (int i = 0; i < 36; i++) {
					// Balls are skipped because 10000 % 100 would match type 0.
					if (fg.d.creatures[i] == 10000) continue;
					if (fg.d.creatures[i] % 100 == curT) {
						mSelColSprite.setScale(1, GF_STRIDE_Y);
						mSelColSprite.setPos(i % 6 * GF_STRIDE_X + GF_BX,
								i / 6 * GF_STRIDE_Y + GF_BY + game.mData.fieldBias);
						mSelColSprite.draw(canvas);
					}
				}
				break;
		}
	}

	/**
	 * Runs in this order: timers, field advance, bonus slide, propeller end, food slides and
	 * flying food, falling departures, offset easing, creature animation, the exit check,
	 * particles and ball physics.
	 */
	public void process(float dt) {
		mCommonTimer += dt;
		
		if (mStartTimer > 0) {
			mStartTimer -= dt * 0.25f;
		}
		
		// The field advances only when there is no stop time, the mode is GMODE_NORMAL, and the
		// start shake, propeller, game.mBonMilkTimer and mSoskaFldTimer have all run out.
		if (game.mData.stopTime > 0) { // BON_STOPTIME
			game.mData.stopTime -= dt;
			if (game.mData.stopTime < 0) game.mData.stopTime = 0;
		} else if (game.mData.mode == FeedLevel.GMODE_NORMAL
					&& mStartTimer <= 0
					&& mBonPropellerTimer <= 0
					&& game.mBonMilkTimer <= 0
					&& mSoskaFldTimer <= 0) {
			game.mData.fieldBias += getFldSpeed() * dt; // FIELD SPEED
		}
		mBonusSgnBias -= 2 * dt;
		if (mBonusSgnBias < 0) mBonusSgnBias = 0;
		if (mBonusDv.isActive()) mBonusDv.update(dt);
		if (mBonPropellerTimer > 0) {
			mBonPropellerTimer -= dt;
			if (mBonPropellerTimer <= 0) finishPropeller();
		}
		
		for (int i = 0; i < 6; i++) {
			if (mFoodBiasTime[i] > 0) {
				mFoodBiasTime[i] -= dt * 3;
				if (mFoodBiasTime[i] < 0) mFoodBiasTime[i] = 0;
			}
			mFoodPos[i] = FF_BY + 50 * mFoodBiasTime[i] * mFoodBiasTime[i];
			if (mFoodFly[i].isActive()) {
				mFoodFly[i].update(dt);
			}
			
			// Departing creatures fall at 160 px per second unless mSoskaFldTimer is positive;
			// once the offset passes 500, the slot is overwritten with 0.
			if (fg.d.creatures[36 + i] != -1 && mSoskaFldTimer <= 0) {
				mCrProps[(36 + i) * KRP_CNT + KRP_BIAS_Y] += 160 * dt;
				if (mCrProps[(36 + i) * KRP_CNT + KRP_BIAS_Y] > 500) {
					fg.d.creatures[36 + i] = 0;
				}
			}
		}
		
		for (int i = 0; i < 36; i++) {
			float by = mCrProps[i*KRP_CNT+KRP_BIAS_Y]; 
			if (by != 0) {
				by = 1f/2 * by + 2 * mCrProps[i*KRP_CNT + KRP_DIR_Y];
				// Easing runs per frame, not per second: by becomes by/2 + 2*DIR_Y and snaps to 0
				// once it shares DIR_Y's sign. With DIR_Y -1 and a start of 100 it goes 48, 22, 9,
				// 2.5, then -0.75, which snaps to 0; with DIR_Y 0 it just halves.
				if (by * mCrProps[i*KRP_CNT + KRP_DIR_Y] > 0) by = 0;
				mCrProps[i*KRP_CNT + KRP_BIAS_Y] = by;
			}
		}
		
		mIdleAnimTimer -= dt;		
		// Every 0.2 s one cell is poked, and only a cell already in CRA_IDLE restarts its idle
		// loop up to frame 5, so cry and smile animations are not cut short.
		if (mIdleAnimTimer <= 0) {
			// set idle anim
			mIdleAnimInt = (mIdleAnimInt + 23) % 36; // some sort of random..
			mIdleAnimTimer = 0.2f;
			final int ci = mIdleAnimInt;
			if (mCrProps[ci*KRP_CNT+KRP_ANIM] == CRA_IDLE) {
				mCrProps[ci*KRP_CNT+KRP_ANIM] = CRA_IDLE;
				mCrProps[ci*KRP_CNT+KRP_ANIM_DIR] = 1;
				mCrProps[ci*KRP_CNT+KRP_LAST_FI] = 5;
				mCrProps[ci*KRP_CNT+KRP_FRIND] = 0;
			}
		}
		
		// process creatures animations
		for (int i = 0; i < fg.d.creatures.length; i++) {
			// CRY and IDLE go back and forth: frames rise by frameInc per update up to LAST_FI (5
			// for cry), jump to 3, then fall below 0, after which the cell returns to CRA_IDLE
			// with DIR_Y cleared. An idle loop to 5 takes 25 updates up and 15 down.
			int lastFi = (int)mCrProps[i*KRP_CNT + KRP_LAST_FI];
			float frameInc = 0.2f;
			if (mCrProps[i*KRP_CNT+KRP_ANIM] == CRA_CRY) {
				lastFi = 5;
				frameInc = 0.5f;
			}
			
			switch ((int)mCrProps[i*KRP_CNT+KRP_ANIM]) {
				case CRA_CRY:
				case CRA_IDLE:
					if (mCrProps[i*KRP_CNT+KRP_ANIM_DIR] > 0) {
						mCrProps[i*KRP_CNT+KRP_FRIND] += frameInc;
						if (mCrProps[i*KRP_CNT+KRP_FRIND] >= lastFi) {
							mCrProps[i*KRP_CNT+KRP_FRIND] = 3;
							mCrProps[i*KRP_CNT+KRP_ANIM_DIR] = -1;
						}
					} else {
						mCrProps[i*KRP_CNT+KRP_FRIND] -= frameInc;
						if (mCrProps[i*KRP_CNT+KRP_FRIND] < 0) {
							mCrProps[i*KRP_CNT+KRP_FRIND] = 0;
							mCrProps[i*KRP_CNT+KRP_DIR_Y] = 0;
							mCrProps[i*KRP_CNT+KRP_ANIM] = CRA_IDLE;
						}
					}
					break;
			}			
		}
		
		
		// check field position
		if (game.mData.fieldBias > -30.0f) {
			// Runs once the field is within 30 px of rest. Each occupied bottom cell costs a
			// soska, drops matching front food other than 8 by pulling the back food forward, and
			// is moved to its departing slot crying.
			boolean loss = false;
			boolean toGenfood = false;
			float crToDie = 0;
			for (int i = 0; i < 6; i++) {
				int crId = fg.d.creatures[30 + i];
				if (crId != -1) {
					// loss is judged before addSoska(-1), so it reflects the count before this
					// creature left.
					if (game.mData.soska == 0) loss = true;
					
					game.addSoska(-1);
					crToDie++;
					
					// set food cells free
					for (int fp = 0; fp < 6; fp++) {
						if (fg.d.food[fp] != 8
								&& fg.d.food[fp] == crId) {
							fg.d.food[fp] = fg.d.food[fp + 6];
							fg.d.food[fp + 6] = -1;
							mFoodBiasTime[fp] = 1;
						}
						// Set for any occupied bottom cell, whether or not any food matched.
						toGenfood = true;
					}
				}
				
				sendCrAway(i, 5, CRA_CRY, true);
			}			
			if (toGenfood) fg.generateFood();

			// sendCrAway has just emptied the bottom row, so checkLowLine shifts the grid a row
			// and moves fieldBias back one stride, taking it below -30 again.
			checkLowLine();
			if (!loss) {
				checkBall();
			}
			
			// Each departing creature pushes the field back 12 px, and the same amount added to
			// every grid offset keeps creatures where they were drawn before easing lets them
			// rise. With two creatures, fieldBias drops by 24 and each offset grows by 24.
			float upBias = crToDie * 12;
			game.mData.fieldBias -= upBias;				
			for (int i = 0; i < 36; i++) {
				mCrProps[i*KRP_CNT + KRP_BIAS_Y] += upBias;
			}
			
			if (crToDie != 0) {
				mSoskaFldTimer = 1;
				Hub.Sound.playSound(R.raw.menu_fly);
			}			
		}
		
		// process particles
		processFeedEffects(dt);
		
		if (game.mData.fieldBias > -50.0f && mWarningTimer > 0.8f) {
			mWarningTimer = 0;
		} else {
			mWarningTimer += dt;
		}
		
		mSoskaFldTimer -= dt * 1.5f;
		
		processBallPhysics(dt);
	}
	
	/**
	 * Speed in px per second shrinks as the field nears rest: the factor is 0.8 + 6.6 = 7.4 at
	 * fieldBias -150 and 2.12 at -30, multiplied by fg.fieldSpeed.
	 */
	private float getFldSpeed() {
		return (0.8f + -game.mData.fieldBias * 0.044f) * fg.fieldSpeed;
	}
	
	/**
	 * Food matches an equal id, id 8 on either side matches anything, and the soska matches every
	 * creature.
	 */
	public boolean isSuitable(int creatureId, int selFoodIdx) {
		boolean b = true;
		if (selFoodIdx != SELECTED_SOSKA) {
			int foodId = fg.d.food[selFoodIdx];
			b = (creatureId == foodId);
			b |= foodId == 8;
			b |= creatureId == 8;
		}
		return b;
	}
	
	/**
	 * Targets the lowest occupied cell of the column. Returns false for an empty column, a ball,
	 * or a cell whose bottom edge is still above y = GF_BY; with nothing selected it pokes the
	 * creature, and with wrong food the creature cries. Returns true only after a feed.
	 */
	public boolean feedCreature(int fldColIdx) {
		int r = getLastRow(fldColIdx);
		// For example, with fieldBias -150, row 1 is refused (100 < 150) and row 2 is accepted
		// (150).
		if (r == -1 || (r + 1)*GF_STRIDE_Y < -game.mData.fieldBias) return false;
		
		int ci = r * 6 + fldColIdx;
		
		if (fg.d.creatures[ci] == 10000) {
			return false;
		}
		
		if (selectedFood == -1) {
			mCrProps[ci*KRP_CNT + KRP_ANIM] = CRA_IDLE;
			mCrProps[ci*KRP_CNT + KRP_ANIM_DIR] = 1;
			mCrProps[ci*KRP_CNT + KRP_FRIND] = 0;
			
			Hub.Sound.playSound(R.raw.fg_select);
			return false;
		}
		
		int realCr = (fg.d.creatures[ci] % 100);
		boolean suitable = isSuitable(realCr, selectedFood);
		
		if (suitable) {
			float xCr = fldColIdx * GF_STRIDE_X + GF_BX;
			float yCr = r * GF_STRIDE_Y + GF_BY + 10;
			
			// The flight starts at the food cell at full fade and then heads to the creature, or
			// to the soska counter for the soska.
			mFoodFly[selectedFood].set(0, selectedFood * GF_STRIDE_X + GF_BX, FF_BY, 1);
			mFlyingFoodIds[selectedFood] = fg.d.food[selectedFood];
			boolean foodSoska = selectedFood == SELECTED_SOSKA;
			
			if (!foodSoska) {
				mFoodFly[selectedFood].set(0.2f, xCr, yCr, 0.1f);
				// The back food moves forward, and the front row slides in from below while
				// generateFood refills.
				fg.d.food[selectedFood] = fg.d.food[selectedFood + 6];
				fg.d.food[selectedFood + 6] = -1;
				mFoodBiasTime[selectedFood] = 1;
				fg.generateFood();
			} else {
				mFoodFly[selectedFood].set(0.2f, 185, 14, 0.1f);
				game.addSoska(-1);
			}
			
			selectedFood = -1;
			// Codes 100–1099 carry bonus ids 0–9, where id 0 is the soska; code 305, for example,
			// is creature 5 with bonus 2.
			int bonIdx = fg.d.creatures[ci] / 100 - 1;
			if (bonIdx >= 0 && bonIdx < 10) { // BONUSES COUNT
				int bonLastIdx = addBonus(bonIdx);

				mBonusDv.set(0, fldColIdx * GF_STRIDE_X + GF_BX, 
							 r * GF_STRIDE_Y + GF_BY + game.mData.fieldBias, 0);
				mBonusDv.set(0.4f, BONUSES_X[bonLastIdx],BONUSES_Y[bonLastIdx], 1);
			}
			
			// A soska-fed creature leaves carrying the soska flag; feed particles start only for
			// real food.
			sendCrAway(fldColIdx, r, CRA_SMILE, foodSoska);
			if (!foodSoska) {
				startFeedEffect(fldColIdx);
			}
			
			checkLowLine();
			checkBall();
			
			// The sound is picked by offsetting R.raw.rc_1 by the creature type.
			Hub.Sound.playSound(R.raw.rc_1 + realCr);
		} else {
			mCrProps[ci*KRP_CNT + KRP_ANIM] = CRA_CRY;
			mCrProps[ci*KRP_CNT + KRP_ANIM_DIR] = 1;
			mCrProps[ci*KRP_CNT + KRP_FRIND] = 0;
			
			Hub.Sound.playSound(R.raw.fg_wrongfood);
		}
		return suitable;
	}
	
	/**
	 * Launches each ball that is the lowest occupied cell of its column; i-- re-checks the same
	 * column so that stacked balls all launch.
	 */
	private boolean checkBall() {
		boolean wasball = false;
		for (int i = 0; i < 6; i++) {
			final int fldColIdx = i;
			final int row = getLastRow(i);
			if (row == -1) continue;
			if (fg.d.creatures[row * 6 + fldColIdx] == 10000) {
				final int k = bpAddBall();
				// Launch speed grows with the row, rf = (row+1)/3, and aims toward x = 160 plus an
				// outward push. For column 0, row 5: x is 31, rf is 2, vx = 25.8 + 44 = 69.8 and
				// vy = -70.
				final float rf = (1 + row) / 3.0f;
				float sgn = 1;
				mBp_x[k] = GF_BX + (fldColIdx + 0.5f) * GF_STRIDE_X;
				if (mBp_x[k] > 160) sgn = -1;
				mBp_y[k] = GF_BY + (row + 0.5f) * GF_STRIDE_Y + game.mData.fieldBias;
				mBp_vx[k] = (160 - mBp_x[k]) * 0.2f + 22 * rf * sgn;
				mBp_vy[k] = -30 - 20 * rf;
				mBp_ang[k] = 0;
				mBp_radTime[k] = 1;
				final boolean wasActive = mBp_active[k];
				mBp_active[k] = true;
				mBp_frameIndex[k] = fldColIdx;				
				
				fg.d.creatures[row * 6 + fldColIdx] = -1;
				game.addBall();
				wasball = true;
				
				// When every slot was busy, bpAddBall reused slot 0, so the ball it replaced
				// leaves the air and progress is refreshed.
				if (wasActive) game.updateBallsProgress();
				i--;
			}
		}	
		return wasball;
	}
	
	/**
	 * Add bonus to bonuses panel
	 * @return index of the panel slot that receives the bonus
	 */	
	private int addBonus(int bonIdx) {
		// Bonus 0 adds a soska and targets slot 3. Other ids take the first empty slot; if all
		// three are full, slot 0 is dropped, the rest shift down, the new id lands in slot 2 and
		// every slot slides in.
		mLastBonIdx = bonIdx;
		int i;
		if (bonIdx == 0) { // SOSKA
			game.addSoska(1);			
			i = 3;
		} else {
			for (i = 0; i < 3; i++) {
				if (game.mData.bonuses[i] < 0) break;
			}
			if (i == 3) {
				mBonusSgnBias = 1;
				mBonusBiasBegin = 0;					
				game.mData.bonuses[0] = game.mData.bonuses[1];
				game.mData.bonuses[1] = game.mData.bonuses[2];
				game.mData.bonuses[2] = bonIdx;
				i = 2;
			} else {
				game.mData.bonuses[i] = bonIdx;
			}
			Hub.Sound.playSound(R.raw.fg_getbonus);
		}
		return i;
	}
	
	/**
	 * Scans upward from row 5, and an empty column ends the loop at -1.
	 */
	private int getLastRow(int fldColIdx) {
		int i;
		for (i = 5; i >= 0; i--) {
			if (fg.d.creatures[i * 6 + fldColIdx] != -1) {
				break;
			}
		}
		return i;
	}
	
	/**
	 * Moves the creature into slot 36+col, keeping only its type (the bonus marker is dropped),
	 * adding 100 when soska is set, and replacing whatever was there. The offset -(6-row)*50 +
	 * fieldBias puts base y 360 exactly on the old cell: row 4 gives 260 + fieldBias.
	 */
	private void sendCrAway(int fldColIdx, int row, int anim,  boolean soska) {
		int crFi = row * 6 + fldColIdx;	
		if (fg.d.creatures[crFi] != -1) {
			int newIdx = fldColIdx + 36; 
			mCrProps[newIdx*KRP_CNT + KRP_ANIM]   = anim;
			mCrProps[newIdx*KRP_CNT + KRP_BIAS_Y] = -(6 - row) * GF_STRIDE_Y + game.mData.fieldBias;
			fg.d.creatures[newIdx] = fg.d.creatures[crFi] % 100;
			if (soska)
				fg.d.creatures[newIdx] += 100;
			fg.d.creatures[crFi] = -1;
		}
	}
	
	/**
	 * When the bottom row is empty, every row takes the one above it, fieldBias drops one stride
	 * so nothing moves on screen, and fg.generateCrLine fills row 0.
	 */
	private void checkLowLine() {
		boolean b = true;
		for (int i = 0; i < 6; i++) {
			b &= (fg.d.creatures[30 + i] == -1);
		}
		if (b) {
			for (int i2 = 5; i2 > 0; i2--) {
				for (int j = 0; j < 6; j++) {
					fg.d.creatures[i2 * 6 + j] = 
							fg.d.creatures[(i2-1)*6 + j];
				}
			}
			game.mData.fieldBias -= GF_STRIDE_Y;
			
			fg.generateCrLine(0, true);
		}
	}
	
	/**
	 * Not range-checked; callers pass 0–5 or SELECTED_SOSKA.
	 */
	public void selectFood(int foodColIdx) {
		selectedFood = foodColIdx;			
		Hub.Sound.playSound(R.raw.fg_selfood);
	}
	
	/**
	 * Id 2 moves grid rows 2–5 up to rows 0–3, empties rows 4–5, eases every cell up from 100 px
	 * low and clears all food other than 8. Id 4 calls game.startBonMilkEffect and fills the front
	 * row with 8. Id 5 gives 13 seconds of stop time. Ids 1 and 3 return false and stay for
	 * releaseBonus; any other value, -1 included, counts as applied and is removed.
	 */
	public boolean activateBonus(int bonCellIndex) {
		int bonIndex = game.mData.bonuses[bonCellIndex];
		
		boolean applied = true;
		selectedFood = -1;
		switch (bonIndex) {
			case 2:
				for (int i = 0; i < 36; i++) {
					if (i < 24) {
						fg.d.creatures[i] = fg.d.creatures[i + 12];
					} else {
						fg.d.creatures[i] = -1;
					}
					mCrProps[i * KRP_CNT + KRP_DIR_Y] = -1;
					mCrProps[i * KRP_CNT + KRP_BIAS_Y] = 100;
				}
				for (int i = 0; i < 6; i++) {
					mBaLastCrs[i] = getLastRow(i);
				}
				for (int i = 0; i < 6; i++) {
					boolean canFeed = false;
					if (fg.d.food[i] == 8) canFeed = true;
					if (!canFeed) {
						fg.d.food[i] = -1;
						fg.d.food[i + 6] = -1;
						mFoodBiasTime[i] = 1.3f;
					}
				}
				// Rows 4–5 are now empty, so checkLowLine shifts once more and generates a new top
				// line.
				checkLowLine();
				fg.generateFood();
				applied = true;
				break;
			case 4:
				game.startBonMilkEffect();
				for (int i = 0; i < 6; i++) {
					fg.d.food[i] = 8;
				}
				applied = true;
				break;
			case 5:
				game.mData.stopTime = 13;
				applied = true;
				break;
			case 1:
				applied = false;
				break;
			case 3:
				applied = false;
				break;
		}
		
		if (applied) removeBonus(bonCellIndex);
		
		return applied;
	}
	
	/**
	 * Closes the gap at the slot, empties slot 2 and slides the slots from there onward.
	 */
	private void removeBonus(int bonCellIndex) {
		mBonusBiasBegin = bonCellIndex;
		mBonusSgnBias = 1;
		for (int i = bonCellIndex; i < 2; i++) {
			game.mData.bonuses[i] = game.mData.bonuses[i + 1];
		}
		game.mData.bonuses[2] = -1;
	}
	
	/**
	 * Id 1 keeps only the column's rows 4–5, moved into rows 0–1, eases them up from 200 px low
	 * and clears food other than 8 in that column. Id 3 marks every visible cell of the tapped
	 * creature type and starts the propeller. The return value is always true; only a performed
	 * bonus is removed.
	 */
	public boolean releaseBonus(int colIndex, int sy, int pass) {
		boolean retval = false;
		switch (game.mData.bonuses[game.mData.selectedBonusCell]) {
			case 1:
				for (int i = 0; i < 6; i++) {
					if (i < 2) {
						fg.d.creatures[i * 6 + colIndex] = fg.d.creatures[(i+4)*6 + colIndex];
					} else {
						fg.d.creatures[i * 6 + colIndex] = -1;
					}
					mCrProps[(i * 6 + colIndex) * KRP_CNT + KRP_DIR_Y] = -1;
					mCrProps[(i * 6 + colIndex) * KRP_CNT + KRP_BIAS_Y] = 200;
				}
				if (fg.d.food[colIndex] != 8) {
					fg.d.food[colIndex] = -1;
					mFoodBiasTime[colIndex] = 1;
				}
				if (fg.d.food[colIndex + 6] != 8) {
					fg.d.food[colIndex + 6] = -1;
					mFoodBiasTime[colIndex] = 1.3f;
				}
				fg.generateFood();
				retval = true;
				break;
			case 3:
				// Converts screen y to a row: sy 300 with fieldBias -40 gives (300 - 60 + 40) / 50
				// = 5.
				int ri = (sy - GF_BY - (int)game.mData.fieldBias)
						/ GF_STRIDE_Y;
				if (ri < 0 || ri >= 6) break;
				int cri = ri * 6 + colIndex;
				if (fg.d.creatures[cri] == -1
						|| fg.d.creatures[cri] == 10000) break;
				int crToDelete = fg.d.creatures[cri] % 100;
				// Balls, empty cells and type 8 cannot be targeted.
				if (crToDelete == 8) break;
				mBonPropellerTimer = 1;
				for (int i = 0; i < 36; i++) {
					if (fg.d.creatures[i] == 10000) continue;
					if (fg.d.creatures[i] % 100 != crToDelete) continue;
					// Only cells whose bottom edge lies below y = GF_BY are marked.
					if ((i / 6) * GF_STRIDE_Y + game.mData.fieldBias + GF_STRIDE_Y > 0) {
						// This makes code/100 equal 10, which drawField shows as a propeller and
						// finishPropeller removes.
						fg.d.creatures[i] = fg.d.creatures[i] % 100 + 1000;
						mCrProps[i * KRP_CNT + KRP_ANIM] = 2;
						mCrProps[i * KRP_CNT + KRP_FRIND] = 0;
					}
				}
				for (int i = 0; i < 12; i++) {
					if (fg.d.food[i] == crToDelete) {
						fg.d.food[i] = -1;
						if (i < 6) mFoodBiasTime[i] = 1;
					}
				}
				fg.generateFood();
				retval = true;
				break;
			default:
				break;
		}
		
		if (retval) removeBonus(game.mData.selectedBonusCell);
		
		return true;
	}
	
	/**
	 * In each column, removes cells with marker 10 and pulls the cells below each one up a row,
	 * with +50 offset and DIR_Y -1 so that they ease into place. ri advances only past unmarked
	 * cells, because the row just refilled must be checked again. Afterward every grid cell goes
	 * back to idle and the row-shift and ball checks run.
	 */
	private void finishPropeller() {
		for (int j = 0; j < 6; j++) {
			int ri = 0;
			for (int i = 0; i < 6; i++) {
				int cri = ri * 6 + j;
				if (fg.d.creatures[cri] / 100 == 10) {
					fg.d.creatures[cri] = -1;
					for (int k = cri + 6; k < 36; k += 6) {
						fg.d.creatures[k - 6] = fg.d.creatures[k];
						mCrProps[(k - 6) * KRP_CNT + KRP_DIR_Y] = -1;
						mCrProps[(k - 6) * KRP_CNT + KRP_BIAS_Y] += GF_STRIDE_Y;
						mCrProps[(k - 6) * KRP_CNT + KRP_ANIM] = 0;
						mCrProps[(k - 6) * KRP_CNT + KRP_FRIND] = 0;
						fg.d.creatures[k] = -1;
						mCrProps[k * KRP_CNT + KRP_ANIM] = 0;
						mCrProps[k * KRP_CNT + KRP_FRIND] = 0;
					}
				} else {
					ri++; // if creature wasn't deleted, inc counter for cur col
				}
			}
		}
		for (int i = 0; i < 36; i++) {
			mCrProps[i * KRP_CNT + KRP_ANIM] = 0;
		}
		checkLowLine();
		checkBall();
	}
	
	/**
	 * Time runs 2.4 times faster than dt. The radius shrinks from 21 to 10.5 over about 0.83 s,
	 * and after that the ball speeds leftward until vx reaches -65. A bounce at y 386 keeps 45% of
	 * the speed, and a rebound slower than 12 stops it silently. Leaving the left edge frees the
	 * slot.
	 */
	private void processBallPhysics(float dt) {
		float f = dt * 2.4f;
		boolean toUpdBallProgress = false;
		int activeCnt = 0;
		for (int i = 0; i < BP_MAX; i++) {
			if (mBp_active[i]) {
				activeCnt++;
				mBp_radTime[i] -= f * 0.5f;
				if (mBp_radTime[i] < 0) mBp_radTime[i] = 0;
				final float rad = 21 * (mBp_radTime[i] + 1) * 0.5f;
				mBp_vy[i] += 150 * f;
				if (mBp_radTime[i] == 0 && mBp_vx[i] > -65)
					mBp_vx[i] -= 25 * f;
				mBp_ang[i] += mBp_vx[i] * f * 2.5f;
				mBp_x[i] += mBp_vx[i] * f;
				mBp_y[i] += mBp_vy[i] * f;
				if (mBp_y[i] + rad >= FF_BY - 13 && mBp_vy[i] > 0) {
					mBp_vy[i] *= -0.45f;
					if (mBp_vy[i] > -12 && mBp_vy[i] < 12)
						mBp_vy[i] = 0;
					else
						Hub.Sound.playSound(R.raw.fg_ball);
					mBp_y[i] = FF_BY - 13 - rad;
				}
				mBp_rad[i] = rad;
				if (mBp_x[i] < -rad) {
					mBp_active[i] = false;
					toUpdBallProgress = true;
				}
			}
		}
		// Progress is updated with game.mData.balls lowered by activeCnt - 1, meaning this
		// update's balls other than one, and then restored; with three balls and one leaving, it
		// is 2 lower during the call.
		if (toUpdBallProgress) {
			game.mData.balls -= activeCnt - 1;
			game.updateBallsProgress();
			game.mData.balls += activeCnt - 1;
		}
	}
	

	/**
	 * All grid cells play cry, or smile on a win, from frame 0, and the departing slots are
	 * emptied.
	 */
	public void onGameEnd(boolean win) {
		int curAn = CRA_CRY;
		if (win) curAn = CRA_SMILE;
		for (int i = 0; i < 36; i++) {
			mCrProps[i*KRP_CNT+KRP_ANIM]    = curAn;
			mCrProps[i*KRP_CNT+KRP_ANIM_DIR] = 1;
			mCrProps[i*KRP_CNT+KRP_FRIND]   = 0;
		}
		for (int i = 36; i <= 41; i++) {
			fg.d.creatures[i] = -1;
		}		
	}
	
	/**
	 * Overwrites the column's six particles near its departing creature, spread by sin(i*137)*12
	 * and sin(i*37)*15, with a life of 1–1.5 s, a rise of 25–35 px per second and no delay.
	 */
	private void startFeedEffect(int colIdx) {
		for (int i = 0; i < PARTPC_CNT; i++) {
			int pidx = (colIdx * PARTPC_CNT + i) * PEF_CNT;
			float posX = colIdx * GF_STRIDE_X + GF_BX + 26
						 + (float)Math.sin(i * 137.f) * 12;
			float posY = 385 + mCrProps[(colIdx + 36)*KRP_CNT + KRP_BIAS_Y]
					+ (float)Math.sin(i * 37.f) * 15;
			mPsFeed[pidx + PEF_X] = posX;
			mPsFeed[pidx + PEF_Y] = posY;				
			mPsFeed[pidx + PEF_T] = (float)Math.random() * 0.5f + 1;
			mPsFeed[pidx + PEF_SPD] = 25 + (float)Math.random() * 10;
			mPsFeed[pidx + PEF_INACT_TIME] = 0;
			mPsFeed[pidx + PEF_RAD] = 1;
		}
	}
	
	private void processFeedEffects(float dt) {
		for (int j = 0; j < 6; j++) {
			for (int i = 0; i < PARTPC_CNT; i++) {
				int pidx = (j * PARTPC_CNT + i) * PEF_CNT;
				if (mPsFeed[pidx + PEF_T] != 0) {
					float posX = mPsFeed[pidx + PEF_X];
					float posY = mPsFeed[pidx + PEF_Y];
					
					// A positive delay holds the particle still; when the delay ends, the particle
					// is placed relative to the column's departing slot before it moves.
					if (mPsFeed[pidx + PEF_INACT_TIME] > 0) {
						mPsFeed[pidx + PEF_INACT_TIME] -= dt;
						if (mPsFeed[pidx + PEF_INACT_TIME] <= 0) {
							mPsFeed[pidx + PEF_INACT_TIME] = 0;
							posX = j * GF_STRIDE_X + GF_BX + 26
									 + (float)Math.sin(i * 137.f) * 8;						
							posY = 360 + game.mData.fieldBias + mCrProps[(j + 36)*KRP_CNT + KRP_BIAS_Y] + 50;
						} else {
							continue;
						}
					}
					
					// x wobbles by up to 1.5 px per update while y rises, and the scale (T+1)/2
					// shrinks from about 1 toward 0.5.
					posX += Math.sin(mPsFeed[pidx + PEF_T] * 14) * 1.5;
					posY -= mPsFeed[pidx + PEF_SPD] * dt;
					
					mPsFeed[pidx + PEF_X] = posX;
					mPsFeed[pidx + PEF_Y] = posY;
					mPsFeed[pidx + PEF_T] -= dt; 
					
					mPsFeed[pidx + PEF_RAD] = (mPsFeed[pidx + PEF_T] + 1) * 0.5f;
					
					if (mPsFeed[pidx + PEF_T] < 0) {
						mPsFeed[pidx + PEF_T] = 0; // back to pool.
					}
				}
			}
		}		
	}
	
	/**
	 * i walks all 36 particles in (column*PARTPC_CNT + p) order; the fade is life + 0.2 capped at
	 * 1, so each particle fades over its last 0.8 s.
	 */
	private void drawFeedEffects(Canvas canvas) {
		for (int i = 0; i < 36; i++) {
			if (mPsFeed[i * PEF_CNT + PEF_T] != 0) {
				// draw
				float aa = mPsFeed[i * PEF_CNT + PEF_T] + 0.2f;
				if (aa > 1) aa = 1;
				
				mSmile.setColor(aa,1,1,1);
				mSmile.setScale(mPsFeed[i * PEF_CNT + PEF_RAD], mPsFeed[i * PEF_CNT + PEF_RAD]);
				mSmile.setPos(mPsFeed[i * PEF_CNT + PEF_X] - 7, mPsFeed[i * PEF_CNT + PEF_Y] - 7);
				mSmile.draw(canvas);
			}
		}		
	}
	
	/**
	 * Every food cell holding 8 gets seven stars on a ring of radius 20, spaced by a fixed angle
	 * step; brightness pulses from 0.6 to 1, and the ring jumps 0.9 rad each time floor(p) steps,
	 * every quarter second.
	 */
	private void drawMilkStars(Canvas canvas) {
		final int psCnt = 7;
		for (int i = 0; i < 12; i++) {
			if (fg.d.food[i] == 8) {
				float x = (i % 6) * GF_STRIDE_X + GF_BX + 26 - 5;
				float y = mFoodPos[i % 6] + i / 6 * GF_STRIDE_Y + 25 - 5;
				for (int j = 0; j < psCnt; j++) {
					double p = (mCommonTimer + j) * 4;
					float a = (float)Math.sin(Math.PI * p) * 0.2f + 0.8f;
					double ang = i + j * 0.8975979010256552 + (float)Math.floor(p) * 0.9f;
					float xc = (float)Math.sin(ang) * 20;
					float yc = (float)Math.cos(ang) * 20;
					mPsStar.setColor(a,1,1,1);
					mPsStar.setPos(x + xc, y + yc);
					mPsStar.draw(canvas);
				}
			}
		}
	}
	
	/**
	 * Moves the field directly; no row or exit check happens until the next process.
	 */
	public void addFieldBias(float f) { game.mData.fieldBias += f; }
	
	
	//Ball physics
	private int bpAddBall() {
		// Returns the first free ball slot, or 0 when all six are busy.
		int i;
		for (i = 0; i < mBp_active.length; i++) {
			if (!mBp_active[i]) break;
		}
		if (i == mBp_active.length) {
			i = 0;
		}
		return i;
	}
}
