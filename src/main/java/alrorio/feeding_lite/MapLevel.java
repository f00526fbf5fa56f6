/*
 * Shows the campaign map: dotted curves between camps, a reward panel for each reached camp, a
 * bobbing arrow and an info panel. It lets the player pick a camp through a yes/no query box. init
 * reads the profile's rewards to set how many camps to show, fetches the sprites and colours the
 * paths, with the newest path starting to blink after a delay. draw paints the level's elements
 * first and then the paths and panels by hand. handle turns button and touch messages into the
 * info panel toggle or a camp query, and a yes answer goes on to MainGame.proceedWithMap.
 */
package alrorio.feeding_lite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;
import android.graphics.Point;

import alrorio.engine.BaseGameLevel;
import alrorio.engine.GameProcessor;
import alrorio.engine.GraphicElement;
import alrorio.engine.Sprite;
import alrorio.engine.Utils;

public class MapLevel extends BaseGameLevel {
	/**
	 * Answer ids given to launchQueryBox and read back from msg.val1 on QUERY_RESULT.
	 */
	private static final int PLAY_YES = 1000, PLAY_NO = 1001;
	
	/**
	 * Each row is a cubic curve: start x,y, two control points, then end x,y.
	 */
	private static final int[][]	PATHS =	{	{		222, 456, 180, 458, 119, 470, 81, 437		},
												{		115, 372, 181, 389, 216, 373, 255, 332		},
												{		229, 271, 206, 271, 169, 271, 157, 271		},
												{		203, 205, 236, 178, 252, 131, 258, 101		},
												{		201, 88, 186, 116, 152, 132, 116, 121		}
											};

	private static final Point[] LOCK_POS = {	new Point(210, 428), new Point(47, 353), new Point(239, 251), new Point(98, 201), new Point(205, 36), new Point(57, 69) };
	private static final Point[] REWARD_POS = { new Point(165, 373), new Point(8, 305), new Point(165, 245), new Point(58, 158), new Point(165, 25), new Point(7, 54) };
	/**
	 * Each row is the x, y, width and height of a camp's tap area; the bounds test in handle is
	 * strict, so edge pixels do not count.
	 */
	private static final int[][] BUTTONS = {
												{200, 388, 99, 82		},
												{23, 320, 111, 123		},
												{216, 214, 96, 128		},
												{53, 162, 157, 137		},
												{161, 14, 143, 93		},
												{32, 51, 100, 96		}
											};
	private static final Point[] ARROW_POS = {
												new Point(240, 386),
												new Point(60, 349),
												new Point(258, 242),
												new Point(111, 187),
												new Point(236, 27),
												new Point(72, 64)
											};
	
	/**
	 * Static buffers returned by the generators below; they are reused on each call and shared by
	 * every instance, as are the two running timers.
	 */
	private static float[] carr = {0.f, 0.f, 0.f, 0.f};
	private static float[] arrow_pos = {0.f, 0.f};
	private static float cur_val = 0.f, cur_val1 = 0.f;

	public static GraphicElement.CallBack4Param colorGen = 
			new GraphicElement.CallBack4Param() {
				
				// Replaces the incoming alpha with 0.1 + 0.9·|sin(8·t)|, so alpha pulses between
				// 0.1 and 1 while red, green and blue pass through. Example: t = 0 gives 0.1, and
				// t = 0.2 gives about 1.0.
				public float[] generate(float quant, float alpha, float red,
						float green, float blue) {
					carr[0] = alpha;
					carr[1] = red;
					carr[2] = green;
					carr[3] = blue;	
					
					cur_val += quant;
					
					carr[0] = (float) ( 0.1 + 0.9 * Math.abs( Math.sin( cur_val * 8.f ) ) );
					
					return carr;
				}
	};
	
	public static GraphicElement.CallBack2Param posGen = 
			new GraphicElement.CallBack2Param() {
				
				// Ignores x and y and returns a vertical offset of 6·sin(5·t), a bob of up to 6
				// px; arrow_pos[0] stays 0.
				public float[] generate(float quant, float x, float y) {
					cur_val1 += quant;
					
					arrow_pos[1] = (float) ( 6.0 * Math.sin( cur_val1 * 5.f ) );
					
					return arrow_pos;
				}
	};
	
	/**
	 * Number of camps whose reward panel is drawn, clamped to 0–6 in openAfterResume.
	 */
	private int mDrawCnt = 0;
	
	private Sprite mRewards, mPanel, mLock, mArrow;
	/**
	 * mInfoMode means the info panel is showing. mWasPressInfo means a touch closed it since the
	 * last process call.
	 */
	private boolean mInfoMode, mWasPressInfo;
	
	/**
	 * Index of the tapped BUTTONS row, passed to proceedWithMap on a yes answer.
	 */
	public int SelectedCamp = 0;
	
	public MapLevel() {
		p = new Path[] {new Path(), new Path(), new Path(), new Path(), new Path()};
		pt = new Sprite[] {new Sprite("aux1", 1, 1, Bitmap.Config.RGB_565), new Sprite("aux2", 1, 1, Bitmap.Config.RGB_565), 
							new Sprite("aux3", 1, 1, Bitmap.Config.RGB_565), new Sprite("aux4", 1, 1, Bitmap.Config.RGB_565), 
							new Sprite("aux5", 1, 1, Bitmap.Config.RGB_565)
		};
		
	    PathEffect corner = new CornerPathEffect(10);
	    
    	float phase = 0f;
    	Path circle = new Path();
    	circle.addCircle(0.f, 0.f, 2, Path.Direction.CW);
    	// Stamps a radius-2 circle every 12 px. Composed with the corner effect, the path's
    	// corners are rounded first and the dots are then placed along the result.
    	PathEffect dash = new PathDashPathEffect(circle, 12, phase, PathDashPathEffect.Style.ROTATE);        
	    
	    for ( int n = 0; n < 5; n++ ) {
		    p[n].moveTo(PATHS[n][0], PATHS[n][1]);
		    p[n].cubicTo(PATHS[n][2], PATHS[n][3], PATHS[n][4], PATHS[n][5], PATHS[n][6], PATHS[n][7]);
        
	        // The 1x1 sprites stay hidden, so the level's own element pass never draws them; draw
	        // only borrows their Paint.
	        pt[n].setVisible(false);
	        pt[n].getPaint().setARGB(255, 0, 255, 0);
	        pt[n].getPaint().setStyle(Paint.Style.STROKE);
	        pt[n].getPaint().setStrokeWidth(5);
	        pt[n].getPaint().setPathEffect(new ComposePathEffect(dash, corner));
	        pt[n].getPaint().setAntiAlias(true);
	        pt[n].getPaint().setDither(true);
	    }
	    
		mRewards = mPanel = mLock = mArrow = null;
		mInfoMode = mWasPressInfo = false;
		
		// RGB in 0–1 for each path; colors[n] belongs to sprite "aux" + (n + 1).
		colors = new float[][] {{	251.f / 255.f,  59.f / 255.f,  59.f / 255.f },
				{	77.f / 255.f,  147.f / 255.f,  4.f / 255.f },
				{	30.f / 255.f,  136.f / 255.f,  235.f / 255.f },
				{	219.f / 255.f,  120.f / 255.f,  52.f / 255.f },
				{	243.f / 255.f,  65.f / 255.f,  147.f / 255.f }
		};
	}
	
	float[][] colors;
	
	Sprite[] pt = null;
	Path[] p = null;

	public void afterContLoad() {
		// Adding the aux sprites to the level is what lets getElement("auxN") find them.
		for ( int n = 0; n < 5; n++ ) {
			addElement(pt[n]);
		}
	}
	
	public void draw(Canvas canvas) {
		// Hidden during drawAll so they are not painted at their last position; they are then
		// drawn once per camp below.
		mRewards.setVisible(false);
		mPanel.setVisible(false);
		
		drawAll(canvas);
		
		mRewards.setVisible(true);
		mPanel.setVisible(true);
		
		for ( int n = 0; n < mDrawCnt; n++ ) {
			if ( n < 5 )
		        canvas.drawPath(p[n], pt[n].getPaint());
			
			// Panel n sits at REWARD_POS[n]. Its icons cover stages n*7 to n*7+6 that hold 1–6,
			// using frame value−1 and a 21 px spacing. Example: camp 0, stage 3 lands at x = 165 +
			// 63 + 22 = 250, y = 376.
			mPanel.setPos(REWARD_POS[n].x, REWARD_POS[n].y);

			mPanel.draw(canvas);
			
			for ( int c = 0; c < 7; c++ ) {
				if ( 
					Hub.Data.getProfileData().rewards[n * 7 + c] <= 6 && 
					Hub.Data.getProfileData().rewards[n * 7 + c] > 0 
				) {
					mRewards.setCurFrame(Hub.Data.getProfileData().rewards[n * 7 + c] - 1);
					mRewards.setPos(REWARD_POS[n].x + c * 21 + 22, REWARD_POS[n].y + 3);
					
					mRewards.draw(canvas);
				}
			}
		}
		
		// The arrow is skipped once all six camps are drawn.
		if ( mDrawCnt < 6 ) {
			mArrow.draw(canvas);
		}

		// Drawn last so the info panel sits on top of the map.
		if ( mInfoMode ) Hub.Game.infoPresenter.draw(canvas);
	}

	public boolean handle(GameProcessor.ControlMessage msg) {	
		boolean result = true;
		
		// A QUERY_RESULT message carries the answer from the query box. Any answer other than yes
		// clears the selection.
		if ( msg.message == GameProcessor.QUERY_RESULT ) {
			Hub.Data.processQueries(msg.val1);
			
			if ( msg.val1 == MapLevel.PLAY_YES ) {
				Hub.Game.proceedWithMap(SelectedCamp);
			}
			else SelectedCamp = 0;
		}
		
		// While a dialog is active, touches are ignored and true is returned; otherwise the
		// message is handled here and false is returned.
		if ( Hub.Data.isDlgActive() == false ) {
			// A hardware button opens the score panel once; nothing happens while it is already
			// open.
			if ( msg.message == GameProcessor.BUTTON_DOWN && !mWasPressInfo && !mInfoMode ) {
				Hub.Game.infoPresenter.setMode(InfoPresenter.MODE_SHOWSCORE, null, 0);
				
				mInfoMode = true;
			}
			
			if ( msg.message == GameProcessor.TOUCH_DOWN && mInfoMode ) {
				// The flag stops the following touch-up from selecting a camp until process clears
				// it.
				mWasPressInfo = true;
				mInfoMode = false;
			}
			
			if ( msg.message == GameProcessor.TOUCH_UP ) {
				if ( !mWasPressInfo && SelectedCamp == 0 ) {
					for ( int n = 0; n < mDrawCnt + 1; n++ ) {
						if ( n <= 0 && n < 6 ) {
							if ( msg.val1 > BUTTONS[n][0] && msg.val1 < BUTTONS[n][0] + BUTTONS[n][2] &&
								 msg.val2 > BUTTONS[n][1] && msg.val2 < BUTTONS[n][1] + BUTTONS[n][3]
							) {
								SelectedCamp = n;
								
								// isCampPlayed takes a 1-based camp number, hence n + 1; a fully
								// played camp gets the replay wording.
								if ( isCampPlayed( n + 1 ) ) {
									Utils.launchQueryBox("Do you want to replay it? If you get more valuable rewards they will be stored in your profile.",	PLAY_YES, PLAY_NO);
								}
								else {
									Utils.launchQueryBox("Do you want to play in this camp?", PLAY_YES, PLAY_NO);
								}
							}
						}
					}
				}
			}
			
			result = false;
		}
		
		return result;
	}

	private int getCurCamp() {
		int level = -1;
		
		for ( int n = 0; n < 42; n++ ) {
			if ( Hub.Data.getProfileData().rewards[n] == 0 ) {level = n; break;}
		}
		
		return level == 2 ? 1 : 0;
	}
	
	private boolean isCampPlayed(int n) {
		// For camp n, the stages (n−1)*7 to (n−1)*7+6 are checked; for n = 2 that is stages 7–13.
		// Any zero reward means the camp is not played.
		boolean played = true;
		
		for ( int k = 0; k < 7; k++ ) if ( Hub.Data.getProfileData().rewards[(n - 1) * 7 + k] == 0 ) played = false; 
		
		return played;
	}
	
	private void openAfterResume() {
		// These sprites must exist in the level's loaded content, since they are dereferenced
		// below without checks.
		mRewards = (Sprite) getElement("rewards");
		mPanel = (Sprite) getElement("panel");
		mArrow = (Sprite) getElement("arrow");
		mArrow.setPosGen(posGen);
		
		mDrawCnt = this.getCurCamp();
		SelectedCamp = 0;
		
		// Clamped because draw indexes REWARD_POS, which has six entries.
		if ( mDrawCnt < 0 ) mDrawCnt = 0;
		if ( mDrawCnt > 6 ) mDrawCnt = 6;
		
		if ( mDrawCnt < 6 ) {
			mArrow.setPos(ARROW_POS[0].x, ARROW_POS[0].y);
		}
		else {
			mArrow.setVisible(false);
		}
		
		// Each path gets back its opaque preset colour and loses any blink generator from an
		// earlier visit.
		for ( int n = 0; n < 5; n++ ) {
			getElement("aux" + (n + 1)).setColor(1.f, colors[n][0], colors[n][1], colors[n][2]);
			getElement("aux" + (n + 1)).setColorGen(null);
		}
		
		// The newest path, sprite "aux" + mDrawCnt with colors[mDrawCnt − 1], starts transparent.
		// After a delay value of 1.5 it gets the blink generator and its colour, passed with a
		// final 0.3. The task reads mDrawCnt when it runs, not when it is scheduled.
		if ( mDrawCnt > 0 && mDrawCnt < 6 ) {
			getElement("aux" + mDrawCnt).setColor(0.f, 0.f, 0.f, 0.f);
			
			Hub.CallManager.addInlineTask(	this,	
					new Runnable() {
						public void run() {
							getElement("aux" + mDrawCnt).setColorGen(colorGen);
							getElement("aux" + mDrawCnt).setColor(1.f, colors[mDrawCnt - 1][0], colors[mDrawCnt - 1][1], colors[mDrawCnt - 1][2], 
									0.3f
							);
						}
					}	,
					1.5f
			);
		}
		
		// On a fresh map with no camps unlocked, the info panel shows the map tip.
		if ( mDrawCnt == 0 )
		{
			Hub.Game.infoPresenter.setMode(InfoPresenter.MODE_SHOW_MAP_TIP, null, 0);
			
			mInfoMode = true;
		}
		
		Hub.ResetTimer();
	}

	
	public void process(float timeQuant) {
		// Cleared on every tick, so the block set by a closing touch lasts only until the next
		// process call.
		mWasPressInfo = false;
		
		Hub.Data.processOnlineRequest();
		// Passes this frame's time quant to the shared info presenter.
		Hub.Game.infoPresenter.dt = timeQuant;
	}

	public void init() {
		openAfterResume();
	}
}
