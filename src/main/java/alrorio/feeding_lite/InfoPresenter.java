/*
 * Draws the in-game help and score overlays: setMode picks a mode, fills a pool of 24 reusable
 * Text objects from TXTSTR and TXTPROPS and lays them out, and draw renders that mode each frame.
 * The caller must set dt before every draw, because draw advances mOriginTimer (reset to 1.2 by
 * setMode) and mAnimTimer from it. Most modes fade in the help background first and draw nothing
 * else until the timer passes -0.08, while the score mode grows a framed rectangle out of the
 * point given to setOriginPoint. Some modes borrow food and creature sprites from GamePanel.obj,
 * which must exist by then.
 */
package alrorio.feeding_lite;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;

import alrorio.engine.GraphicElement;
import alrorio.engine.Sprite;
import alrorio.engine.Text;

public class InfoPresenter {
	//////////////////////////////////////////////////////
	//CONSTANTS
	//////////////////////////////////////////////////////
	public static final int
	SP_BG=0,
	SP_RAMKA=1,
	SP_PACIFIER=2,
	SP_ARROW=3,
	SP_TABLE=4,
	SP_COUNT=5,
	SP_GPANEL=1000;

	private static final String [] SPRITENAMES = 
	{
		"img/fg/help.jpg",
		"img/fg/ramka.jpg",
		"img/fg/b1.png",
		"img/fg/arrow.png",
		"img/fg/table.jpg"		
	};

	public static final int
	MODE_GT1	 		= 0,
	MODE_GT2			= 1,	
	MODE_GT3			= 2,
	MODE_GT4			= 3,
	MODE_GT5			= 4,
	MODE_GT6_SINGLEMODE	= 5,
	MODE_SHOWSCORE 		= 6, //single shot for showing levelscore
	MODE_SHOW_MAP_TIP	= 7,
	MODE_TABLE			= 8,
	MODE_GT_END			= 9;		

	//per line: y offset, colour, font size
	private static final int TEXTLINES=24, TEXTCENTER=413/2, TEXTBEG_Y=30, BODY_FSZ=19, TITLE_FSZ=22, TUT_FSZ=19, TUT_COLOR=0xFF6040, TXT_COLOR=0x15319C, TUT_STR=20;

	/**
	 * Row index is the mode; each text line takes a triple of y offset, 0xRRGGBB colour and font
	 * size. Offsets are cumulative, and a row needs at least as many triples as TXTSTR has strings
	 * for that mode.
	 */
	private static final int []TXTPROPS[] = 
	{	// Y_OFF,     COLOR          FONTSIZE		
		{10,	  TUT_COLOR,       16, 			
			80,   TXT_COLOR,		BODY_FSZ},

			{40,	  TXT_COLOR, 	BODY_FSZ-1,
				60,	  TXT_COLOR, 	BODY_FSZ-1},			

			{80,   TXT_COLOR,   	BODY_FSZ,	
				20,	  TXT_COLOR,	BODY_FSZ},			

			{60,   TUT_COLOR,   	BODY_FSZ,
				30,	  TXT_COLOR,	BODY_FSZ,			
				40,	  TUT_COLOR,	BODY_FSZ},		

			{0,	  0xFF0000E0,  	BODY_FSZ,
				40,   TXT_COLOR,	BODY_FSZ,			
				40,   0xFFEE80,    BODY_FSZ},

			{0,   0xFFFFFFFF,  	BODY_FSZ,
				80,   0xFFFF31E0,	BODY_FSZ,
				TUT_STR,TXT_COLOR,	BODY_FSZ,		
				60,   0xFFEE80,	BODY_FSZ},		

				{0,   0xFFFFF050, 	BODY_FSZ,
					30,   0xFFE0E0FF,	BODY_FSZ,			
					30,   0xFFFF7020,	BODY_FSZ,
					30,   0xFFFFE010,	BODY_FSZ,
					30,   0xFFE0E0F0,	BODY_FSZ,
					30,   0xFFFF7020,	BODY_FSZ,
					40,   0xFFFFFFFF,	BODY_FSZ},	

					{3,	  TUT_COLOR, 	17,			
						80,   TXT_COLOR,	BODY_FSZ},				

						{0,   TUT_COLOR, 	BODY_FSZ,	
							80,   TXT_COLOR,	BODY_FSZ},								
	};

	/**
	 * One row per mode up to MODE_TABLE; the MODE_SHOWSCORE strings are format patterns filled
	 * with a count and its score, then the total.
	 */
	private static final String [][] TXTSTR =
	{
		{
			"Give kids delicacies\nthey like before they\nreach the exit!\nTap a delicacy, then\ntap a kid.\nKitten likes mice,\nbear cub likes honey,\netc.",""
		},

		{
			"Pacifier\nsoothes kids\nif you have no time\n to feed them.","",

		},

		{"Everybody\n" +"likes milk!","",				
		},

		{
			"Omnivor","can eat\neverything!",""		
		},

		{
			"Bonus","Tap the bonus\nto activate it.",""	

		},

		{
			"Single Game","Collect balls!","Speed and hardness\nare increasing\ngradually",""					
		},

		{
			"     x  %d  =  %d","     x  %d  =  %d","     x  %d  =  %d","     x  %d  =  %d",
			"     x  %d  =  %d","     x  %d  =  %d","TOTAL:  %d"
		},	

		{
			"When you pass all\nlevels in a camp,\nthe next one becomes\navailable. But\nsince it's a demo\nyou can play only\nseveral levels.",""					
		},	

		{
			"",""		
		},	
	};

	/**
	 * Arrow x,y pairs indexed by mode*2, one pair per mode up to MODE_GT_END. The -100 pairs place
	 * the arrow off screen for that mode.
	 */
	private static final float ARROW_XY [] =
	{
		-100,-100,	204,35,-100,-100, -100,-100,
		52, 36, 160, 378,	
		-100,-100, -100,-100,  238,415, -100,-100					
	};

	/**
	 * Shared by every mode: setMode overwrites only the first mLastTextIdx entries and draw shows
	 * only those.
	 */
	private Text [] mTexts = new Text[TEXTLINES];
	/**
	 * mLastTextIdx is the number of lines in use; mTotBias ends as the sum of the mode's y
	 * offsets, which also sets the score rectangle's bottom.
	 */
	private int mLastTextIdx = 0, mTotBias=0;
	private int mTopY=100;

	public int mMode=-1;
	Paint mPaint = new Paint();
	private Sprite [] mSprites = new Sprite[SP_COUNT];
	public Sprite 	  mBallSprite = null, mRewardSprite = null; //special reference

	private int mCurParam=0;
	/**
	 * mOriginTimer counts down from 1.2 at five times dt per draw and drives both the fades and
	 * the rectangle growth; the origin fields stay -1 until setOriginPoint is called.
	 */
	private float mOriginX=-1, mOriginY=-1,mOriginTimer=0,mAnimTimer=0;
	private boolean mOriginSetmodeFlag=false;
	public  float dt=0;
	private int mRewCnt[]=new int[6];
	//////////////////////////////////////////////////////
	//PRIVATE METHODS
	//////////////////////////////////////////////////////
	private void setColorToGrEl(int col32,GraphicElement gre) {
		// Only the low 24 bits are used and alpha is forced to 1: 0x15319C gives red 21/255, green
		// 49/255, blue 156/255, and 0xFF0000E0 loses its top byte to give blue 224/255 only.
		gre.setColor(1.0F, ((0xFFFFFF&col32)>>16)/255.0F, ((0xFFFF&col32)>>8)/255.0F, (col32&0xFF)/255.0F);				
	}
	//////////////////////////////////////////////////////
	//PUBLIC METHODS
	//////////////////////////////////////////////////////
	InfoPresenter() {
		for (int i=0;i<mTexts.length;i++)	{
			mTexts[i] = new Text("txtInfo", "abc");
			mTexts[i].getPaint().setSubpixelText(true);
			mTexts[i].getPaint().setAntiAlias(true);
			mTexts[i].getPaint().setDither(true);
			mTexts[i].getPaint().setTextAlign(Paint.Align.CENTER);
			mTexts[i].setColor(1.0f,1.0f,1.0f,1.0f);
			mTexts[i].setFontSize(14.0f);
			mTexts[i].setFontFromAsset("fonts/COOPBL.TTF");
			// Initial rows are 24 pixels apart from y 30 at x 206 (413/2 in integer division);
			// setMode repositions the lines it uses.
			mTexts[i].setPos(TEXTCENTER, (i)*24+TEXTBEG_Y);
		}
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.WHITE);
		for(int i=0;i<SP_COUNT;i++)
			mSprites[i] = new Sprite("sp"+i,SPRITENAMES[i]);		
		mBallSprite   = new Sprite("food_a", "img/fg/balls_a.png",  6,6,false,true);
		mRewardSprite = new Sprite("rew", "img/map/rewards.png",  6,6,false,true);
	}

	public void setOriginPoint(float sx, float sy) 	{
		mOriginX=sx;
		mOriginY=sy;
	}

	public void setMode(int mode,Object arg,int param) {//completely reset
		mOriginTimer=1.2f;
		int dInd=0;
		
		mTopY = 100;			
		mMode=mode;
		mCurParam = param;
		float biasX = 0; 
		switch(mode) {
		case MODE_GT1:
		case MODE_GT2:
		case MODE_GT3:
		case MODE_GT4:
		case MODE_GT5:
		case MODE_GT6_SINGLEMODE:			
		case MODE_SHOW_MAP_TIP:
		case MODE_TABLE:
			// Lines take their text and colour here; position and size are set in the shared loop
			// after the switch.
			dInd=TXTSTR[mode].length;
			for(int i=0;i<dInd;i++) {
				mTexts[i].setText(TXTSTR[mode][i]);
				setColorToGrEl(TXTPROPS[mode][i*3+1],mTexts[i]);
			}
			break;
		case MODE_SHOWSCORE:
			dInd=TXTSTR[mode].length;
			for(int i=0;i<6;i++) mRewCnt[i]=0;
			for(int i=0;i<42;i++) {
				// Entries 1 to 6 map to slots 0 to 5 and 7 wraps back to slot 0; an entry of 0
				// gives -1 and is skipped.
				int rewId = (Hub.Data.getProfileData().rewards[i]-1)%6;
				if (rewId>=0) mRewCnt[rewId]++;
			}
			int totScore=0;
			for(int i=0;i<6;i++) {
				int score = mRewCnt[i]*FgGen.REWARD_RATIOS[i];
				totScore+=score;
				mTexts[i].setText(String.format(TXTSTR[mode][i], mRewCnt[i],score));
				setColorToGrEl(TXTPROPS[mode][i*3+1],mTexts[i]);
			}
			mTexts[6].setText(String.format(TXTSTR[mode][6],totScore));
			biasX=-100;
			
			break;
		}
		mLastTextIdx=dInd;
		mTotBias=0;
		// Each line's y is the running offset sum plus 30 plus mTopY: for MODE_GT1 the offsets 10
		// and 80 put the two lines at 140 and 220.
		for(int i=0;i<mLastTextIdx;i++) {
			mTotBias+=TXTPROPS[mode][i*3+0];
			mTexts[i].setPos(TEXTCENTER+biasX, mTotBias+TEXTBEG_Y+mTopY);
			mTexts[i].setFontSize(TXTPROPS[mode][i*3+2]);
		}
	}

	public void draw(Canvas canvas) {
		mOriginTimer-=dt*5;
		float alpha=1;
		if (mMode==MODE_SHOWSCORE||mMode==MODE_TABLE//fullscore view
			) {
			//nothing
		}
		else {
			// Alpha is 1 minus the clamped square root of the timer: 0 while the timer is above 1,
			// 0.5 at 0.25, and 1 once the timer is negative.
			if ( mOriginTimer>=0)
				alpha = 1 - Math.min((float) Math.pow(mOriginTimer,0.5),1);

			mSprites[0].setPos(160-mSprites[0].getWidth()/2, mTopY);
			mSprites[0].setColor(alpha,1, 1, 1);
			mSprites[0].draw(canvas);
			// Everything else waits until the fade is over; at five times dt per draw the timer
			// falls from 1.2 past -0.08 once dt has summed to about 0.26.
			if ( mOriginTimer>=-0.08f ) return;
		}
		
		mAnimTimer+=dt;		
		float center = TEXTCENTER;
		float dp = (float)Math.sin(mAnimTimer*4)*5 ;
		// The arrow wobbles up to 5 pixels diagonally around the mode's ARROW_XY pair.
		mSprites[SP_ARROW].setPos(ARROW_XY[mMode*2]+dp,ARROW_XY[mMode*2+1]+dp);

		switch (mMode) {
		case MODE_GT1:
			//nothin
			break;
		case MODE_GT2:
			mSprites[SP_PACIFIER].setPos(center-20,mTopY+18);
			mSprites[SP_PACIFIER].draw(canvas);
			break;
		case MODE_GT3:			
			mSprites[SP_RAMKA].setPos(center-27,mTopY+18);
			mSprites[SP_RAMKA].draw(canvas);	
			GamePanel.obj.mFoodSprite.setCurFrame(8);
			GamePanel.obj.mFoodSprite.setPos(center-22,mTopY+23);		
			GamePanel.obj.mFoodSprite.draw(canvas);
			break;
		case MODE_GT4: {
			mSprites[SP_RAMKA].setPos(center-27,mTopY+10);
			mSprites[SP_RAMKA].draw(canvas);	
			Sprite sp = GamePanel.obj.mCrSprites[24];
			sp.setCurFrame(0);
			sp.setPos(center-22,mTopY+15);
			sp.draw(canvas);
			break;
		}
		case  MODE_GT5:
			break;
		case MODE_GT6_SINGLEMODE: {
			for(int i=0;i<5;i++) {
				mBallSprite.setCurFrame(i);
				mBallSprite.setPos(center-22-(i-2)*20,mTopY+44+
				(float)Math.sin(mAnimTimer*4+5.0*i)*4);
				mBallSprite.draw(canvas);
			}
			break;
		}
		case MODE_SHOWSCORE: {
			int rectWh = 110;
			center=160;
			// The final rectangle spans x 50 to 270 and runs from mTopY to 40 pixels past the
			// summed text offsets.
			float rl = center-rectWh, rt = mTopY, rr = center+rectWh, rb = mTopY+mTotBias+TEXTBEG_Y+10;			
			// t starts at 1, collapsing the rectangle onto the origin point, and falls to 0 as the
			// timer runs out, so the box grows from that point to full size.
			if ( mOriginTimer>=0 ) {
				float t = Math.min((float) Math.pow(mOriginTimer,0.5),1);
				rl = rl*(1-t) + mOriginX*t;
				rt = rt*(1-t) + mOriginY*t;
				rr = rr*(1-t) + mOriginX*t;
				rb = rb*(1-t) + mOriginY*t;
			}
			
			mPaint.setColor(0xD0000000);			
			mPaint.setStyle(Style.FILL);
			canvas.drawRect( rl,rt, rr, rb, mPaint);
			mPaint.setColor(0xD0FFFFD0);	
			mPaint.setStyle(Style.STROKE);
			canvas.drawRect( rl,rt, rr, rb, mPaint);
			
			// Reward icons and text appear only after the box has fully grown.
			if ( mOriginTimer>=-0.08f ) return;
			
			for(int i=0;i<6;i++) {
				// Six reward icons 30 pixels apart from y mTopY+10, one frame per reward kind,
				// beside the left-aligned score lines.
				mRewardSprite.setPos(center-70,mTopY+30+i*20*3/2-20);
				mRewardSprite.setCurFrame(i);
				mRewardSprite.draw(canvas);
			}				
			break;
		}
		case MODE_TABLE:
			mSprites[SP_TABLE].setPos(160-mSprites[SP_TABLE].getWidth()/2,85);
			mSprites[SP_TABLE].draw(canvas);
			break;
		////////////////////////////
		
		default:				
		}//switch

		// Alignment is set every frame because the same Text objects serve the centred help modes
		// and the left-aligned score mode.
		for(int i=0;i<mLastTextIdx;i++) {
			//maybe refactor and use different entities to avoid this switch
			switch (mMode) {
			case MODE_SHOWSCORE:
				mTexts[i].getPaint().setTextAlign(Paint.Align.LEFT);
				break;
			default:
				mTexts[i].getPaint().setTextAlign(Paint.Align.CENTER);
			}	
				
			mTexts[i].draw(canvas);				
		}	

		mSprites[SP_ARROW].draw(canvas);		
	}

}
