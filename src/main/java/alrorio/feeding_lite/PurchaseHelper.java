/*
 * Shows a trial-info image over the game and turns the next touch into a request to open a store
 * page in another app. show() switches it on, and draw() paints the image only while it is active.
 * handle() takes one touch message while active, passes it to react() and then switches itself
 * off, so any tap dismisses the screen.
 */
package alrorio.feeding_lite;

import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;

import alrorio.engine.GameProcessor;
import alrorio.engine.Sprite;

public class PurchaseHelper
{
	private Sprite mBg = null;
	private boolean mActive = false;
	
	public PurchaseHelper()
	{
		mBg = new Sprite("bg", "img/info/trial.jpg");
	}
	
	public boolean isActive()
	{
		return mActive;
	}
	
	public void show(boolean v)
	{
		mActive = v;
	}
	
	public void draw(Canvas canvas)
	{
		if (mActive)
			mBg.draw(canvas);
	}
	
	public void react(int x, int y)
	{
		// The sound plays on every tap, including taps inside the excluded lower-left area that
		// open nothing.
		Hub.Sound.playSound(R.raw.menu_btn);
		// Any exception from parsing the URI or starting the activity is caught and dropped. For
		// example, an ActivityNotFoundException when no app handles the URI cannot crash the game.
		try 
		{ 
			//if out of the text-links area
			if (!(x >= 0 && x <= 165 && y >= 360 && y <= 480))
			{
				String val = "";
				
				/*
				 * Switcher value selects the shop to target:
				 * 0 - Android Market
				 * 1 - Mobihand
				 * 2 - Pdassi
				 * 3 - Amazon Store
				 */
				
				int market = 0;
				
				// With market at 0, the first case is chosen, giving a market: search URI for the
				// package.
				switch (market)
				{
				case 0: val = "market://search?q=pname:alrorio.feeding"; break;	
				case 1: val = "https://www.mobihand.com/mobilecart/mc1.asp?posid=413&pid=40700"; break;
				case 2: val = "http://am.pdassi.de/62920"; break;
				case 3: val = "http://www.amazon.com/gp/mas/dl/android?p=alrorio.feeding";break;
				}
				
				Intent intent = new Intent("android.intent.action.VIEW");
				Uri u = Uri.parse(val);
				intent.setData(u);
				Hub.MainContext.startActivity(intent);
			}	
		}
		catch (Exception e)
		{
		}
	}
	
	public void handle(GameProcessor.ControlMessage msg)
	{
		// 3 - touch event
		if (mActive && msg.message == 3) 
		{
			react(msg.val1, msg.val2);
			// Cleared after react whether or not a page was opened.
			mActive = false;
		}		
	}
}
