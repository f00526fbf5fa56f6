/*
 * Runs the start screen: a logo shows first, fading out over the last quarter of LOGOSHOW_TIME,
 * after which the full scene is drawn. Init picks one of two promo variants, with game_no 1 about
 * 5% of the time, fades the promo elements in after a delay of 3 and accepts taps after a delay of
 * 4. A tap in the left area dims the promos and starts the game after 0.4; a tap in the right area
 * opens a URI chosen by game_no through an ACTION_VIEW intent.
 */
package alrorio.feeding_lite;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;

import alrorio.engine.BaseGameLevel;
import alrorio.engine.GameProcessor;

public class LoadingLevel extends BaseGameLevel {

	/**
	 * Static, so the blink phase carries over between instances and is not reset by init.
	 */
	static float timer=0;
	private static final int LOGO = 1;
	private boolean allow=false;	
	private static final float LOGOSHOW_TIME = 1.5f;
	private int game_no = 0;
	private float logoTimer = LOGOSHOW_TIME;

	//////////////////////////////////////////////////////
	//PUBLIC
	//////////////////////////////////////////////////////
	@Override
	public void afterContLoad() { 
		
	}
	
	@Override
	public void draw(Canvas c) {
		if(logoTimer>0) {
			c.drawColor(Color.TRANSPARENT);
			getElement(LOGO).draw(c);
		}
		else {
			// After the logo phase the logo element is hidden unless Hub.DrawStripes is set.
			if( !Hub.DrawStripes ) getElement(LOGO).setVisible(false);
			drawAll(c);
		}
	}

	@Override
	public boolean handle(GameProcessor.ControlMessage cmsg) {
		if(!allow) return false;
		if (cmsg.message == GameProcessor.TOUCH_DOWN) {
			Hub.Sound.playSound( R.raw.menu_btn );
			// Left tap area: x strictly between 16 and 128, y strictly between 116 and 255.
			boolean koshka = (cmsg.val1>16)&&(cmsg.val1<128) && 
							(cmsg.val2>116)&&(cmsg.val2<255); 
			if ( koshka ) {				
				getElement("promo1").setColor(0,0,0,0,0.2f);
				getElement("promo2").setColor(0,0,0,0,0.2f);
				getElement("promo3").setColor(0,0,0,0,0.2f);
				getElement("promo2_ovl").setVisible(false);
				getElement("promo3_ovl").setVisible(false);
				// Blocks further taps while the delayed start is pending; this tap then falls
				// through and returns false.
				allow=false;
				Hub.CallManager.addInlineTask(this, new Runnable() {
					public void run() {
						Hub.Game.realStart();
					}			
				}, 0.4f);								
			}
			// Right tap area: x strictly between 144 and 303, y strictly between 116 and 298, so
			// it never overlaps the left area.
			boolean buyguy = (cmsg.val1>144)&&(cmsg.val1<303) && 
			(cmsg.val2>116)&&(cmsg.val2<298);
			if ( buyguy ) {				
				String val ;
				// The switch value is the constant 0, so the default branch sets the URI; game_no
				// 1 replaces it with a single-package search.
				switch(0) {
				case 1: val = "http://www.mobihand.com/platformMainMobile.asp?sString=samplestudio&Section=Games&Submit=Search";					
					if (game_no == 1) {
						val = "http://www.mobihand.com/product.asp?id=55469";	
					}
					break;
				case 2: val = "http://am.pdassi.de/v14508"; break;
				case 3: val = "http://www.amazon.com/gp/mas/dl/android?p=alterforce.engine&showAll=1";
						if (game_no == 1) {
							val = "http://www.amazon.com/gp/mas/dl/android?p=alrorio.egggz";
						}
						break;
				default:  val = "market://search?q=pub:\"Sample Studio\"";
						  if (game_no == 1) {
							  val = "market://search?q=pname:alrorio.egggz";
						  }
				}
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);						   					   
					Uri u = Uri.parse(val);
					intent.setData(u);
				    Hub.MainContext.startActivity(intent);
				} catch (Exception e) { }
				return true;
			}
			
		}
		return false;
	}

	@Override
	public void process(float timeQuant) {
		if(allow) {
			timer+=timeQuant;
			if (game_no == 1) {
				// Blinks the variant's overlay: visible when (int)(timer*3) is even, so timer 0.2
				// shows it and 0.4 hides it.
				getElement("promo2_ovl").setVisible((int)(timer*3)%2==0);
			}
			else {
				getElement("promo3_ovl").setVisible((int)(timer*3)%2==0);
			}
		}
		logoTimer-=timeQuant;
		if (logoTimer>=0) {
			// Alpha, the first setColor argument, stays 1 until logoTimer drops below 0.375 and
			// then falls linearly, for example to 0.4 at logoTimer 0.15.
			float tt = logoTimer/LOGOSHOW_TIME;	
			getElement(LOGO).setColor(Math.min(1,4*tt),1,1,1);
		}
	}


	@Override
	public void init()	{
		if ( Math.random()< 0.05 ) {
			game_no = 1;
		}
		else game_no = 0;
		getElement("promo1").setColor(0,0,0,0);
		getElement("promo2").setColor(0,0,0,0);
		getElement("promo3").setColor(0,0,0,0);
		getElement("promo2_ovl").setVisible(false);
		getElement("promo3_ovl").setVisible(false);
		allow=false;
		Hub.CallManager.addInlineTask(this, new Runnable() {
			public void run() {
				 getElement("promo1").setColor(1,0,0,0,1);
				 if (game_no == 1) {
					 getElement("promo2").setColor(1,0,0,0,1);
				 }else {
					 getElement("promo3").setColor(1,0,0,0,1);
				 }
			}			
		}, 3);
		Hub.CallManager.addInlineTask(this, new Runnable() {
			public void run() {
				allow = true;
			}			
		}, 4);				
	}
}
