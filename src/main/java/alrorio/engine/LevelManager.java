/*
 * Singleton that owns the named game levels and keeps one of them current, routing each frame's
 * draw, process and input through it. Levels are registered by name with link, and on activation
 * their content loads from an XML asset named after the level. setActive shows a prebuilt dimmed
 * loading overlay, swaps levels inside a delayed inline task, and hides the overlay after a
 * further delay; setActiveForced swaps at once with no overlay. Input goes to the purchase dialog
 * first, then the news holder, and reaches the level only when neither of them is active.
 */
package alrorio.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParserException;

import alrorio.feeding_lite.Hub;
import alrorio.feeding_lite.NewsHolder;

public class LevelManager {

	private static LevelManager mObj = null;

	private BaseGameLevel mCurLevel = null;
	private Sprite mScreen1 = null;
	private NewsHolder mNews = new NewsHolder();

	/**
	 * Levels keyed by name; a TreeMap keeps the keys sorted, so getActiveGameName and DeInit visit
	 * the levels alphabetically.
	 */
	private Map<String, BaseGameLevel> mLevels = new TreeMap<String, BaseGameLevel>(); 
	
	/**
	 * Reverse lookup by identity; returns an empty string when no level is current or the current
	 * level is not in the map.
	 */
	public String getActiveGameName(){
		for ( Map.Entry<String, BaseGameLevel> e : mLevels.entrySet()) {
	        if (e.getValue() == mCurLevel) {
	        	return e.getKey();
	        }
	    }
		return "";
	}
	
	public static LevelManager Init()
	{
		if( mObj == null )
		{
			mObj = new LevelManager();
		}

		return mObj;
	}

	/**
	 * Calls done on every non-null linked level; the instance and the map are left in place.
	 */
	public static void DeInit()
	{
		if( mObj != null )
		{
			for ( Map.Entry<String, BaseGameLevel> e : mObj.mLevels.entrySet()) {
			    if( e.getValue() != null ){
			    	e.getValue().done();
			    }
			}
		}
	}

	// ---------------------------------------------

	private LevelManager()
	{
		mScreen1  = new Sprite("screen1", 320, 480, Bitmap.Config.ARGB_8888);
		mScreen1.getBitmap().eraseColor( Color.argb(200, 0, 0, 0) );
		
		Sprite sp = new Sprite("_tmp", "img/loading/text.png");
		// Centres the text horizontally; for a text 100 pixels wide, x = 160 - 50 = 110, and y is
		// 195.
		sp.setPos( 320/2 - sp.getWidth()/2, 200-5 );		
		Canvas c = new Canvas(mScreen1.getBitmap());
		sp.draw(c);
		// The temporary sprite is only used to paint onto the overlay bitmap, so it is released
		// right after drawing.
		sp.done();

		mScreen1.setVisible( false );
	}

	public void draw( Canvas canvas )
	{
		// The level is drawn only once its content is loaded; the overlay, news and purchase
		// layers are drawn after it, in that order, on top.
		if( mCurLevel != null && mCurLevel.isContLoaded() )
		{
			mCurLevel.draw(canvas);
		}
		{
			mScreen1.draw( canvas );
		}
		

		mNews.draw( canvas );
		Hub.Purchase.draw(canvas);
	}


	public void process( float quant )
	{		
		if( mCurLevel != null && mCurLevel.isContLoaded() )
		{
			mCurLevel.processBase(quant);
		}

		// The overlay is processed even when no level is loaded, which is the state in the middle
		// of a switch.
		mScreen1.processBase(quant);
		
		mNews.process( quant );

	}

	/**
	 * Priority chain: an active purchase dialog takes all input, then an active news holder; the
	 * level receives input only if it is loaded and isRecieverOfExternalMessages is set.
	 */
	public void handle( GameProcessor.ControlMessage msg )
	{
		if( Hub.Purchase.isActive() )
			Hub.Purchase.handle(msg);
		else {
			if( mNews.isActive() )
				mNews.handle(msg);
			else {
				if( mCurLevel != null && mCurLevel.isContLoaded() && mCurLevel.isRecieverOfExternalMessages ){
					mCurLevel.handleBase(msg);
				}
			}
		}
	}

	public void dispatchAllGuiMessages(){
		if( mCurLevel != null && mCurLevel.isContLoaded() ){
			mCurLevel.dispatchAllGuiMessages();
		}
	}
	
	// ----------------------------------------------------------

	public void link( String level_name, BaseGameLevel game_level )
	{
		// Empty names and null levels are ignored, and an existing name is never replaced, so the
		// first link for a name wins.
		if( level_name.length() == 0 || null == game_level )
			return;

		if( mLevels.get( level_name ) != null )
			return;

		mLevels.put( level_name, game_level );
		
	}

	public void unlink( String level_name )
	{
		// Releases the level's content, if it is loaded, before the level is dropped from the map.
		unload( level_name );

		mLevels.remove( level_name );
	}

	/**
	 * Synchronous switch: pending CallManager tasks are killed and the old level released before
	 * the new one loads. For an unknown name, nothing after that teardown runs.
	 */
	public void setActiveForced( String level_name )
	{

		Hub.CallManager.killAll();

		if( mCurLevel != null )
		{
			mCurLevel.done();
			Hub.gc();
		}

		BaseGameLevel gl = mLevels.get( level_name );

		if( gl != null )
		{
			load( level_name );
			gl.init();
			// Only the level named menu triggers the news check.
			if( level_name.equals("menu") ){
				mNews.check();
			}
			Hub.ResetTimer();
			Hub.Processor.getThread().clearNonDlgMessagesSafe();
			mCurLevel = gl;
		}
	}

	/**
	 * Two-stage switch: it shows the overlay and sets FadeShown right away, swaps levels after a
	 * 0.5 delay, and hides the overlay after a further 0.5. An unknown name does nothing.
	 */
	public void setActive( final String level_name )
	{
		final BaseGameLevel gl = mLevels.get( level_name );

		if( gl != null )
		{
			mScreen1.setVisible( true );
			mScreen1.setColor(0, 0, 0, 0);
			// This colour pair is applied again in reverse order at the end of the task below.
			mScreen1.setColor(1, 0, 0, 0, 0.5f);
			Hub.FadeShown = true;
			
			Hub.CallManager.addInlineTask(this, new Runnable(){
				public void run() 
				{
					final long b = System.currentTimeMillis();

					Hub.CallManager.killAll();

					if( mCurLevel != null ){
						mCurLevel.done();
					}

					Hub.gc();
					
					// mCurLevel is set before load and init here, while setActiveForced sets it
					// last.
					mCurLevel = gl;

					load( level_name );				

					mCurLevel.init();

					if( level_name.equals("menu") ){
						mNews.check();						
					}

					// The measured time covers the whole task: teardown, load, init and the menu
					// news check.
					final long c = System.currentTimeMillis() - b;
					Hub.Log( level_name + " is loaded in "+c+"ms" );

					Hub.Game.onAfterLevelInit( level_name );
					
					Hub.ResetTimer();
					
					mScreen1.setColor(1, 0, 0, 0);
					mScreen1.setColor(0, 0, 0, 0, 0.5f);
					Hub.Processor.getThread().clearNonDlgMessagesSafe();
					Hub.FadeShown = false;
					// The overlay stays visible for one more 0.5 delay after the colour change
					// above, and only then is it hidden.
					Hub.CallManager.addInlineTask(this, new Runnable(){
						public void run(){
							mScreen1.setVisible( false );
						}
					}, 0.5f);

				}
			}, 0.5f);
					
			
		}
	}


	public BaseGameLevel get( String level_name )
	{
		return mLevels.get( level_name );
	}

	private void unload( String name )
	{	
		BaseGameLevel gl = mLevels.get( name );

		if( gl != null && gl.isContLoaded() )
		{
			gl.done();	
			Hub.gc();
		}
	}

	/**
	 * Loads only when the level exists and its content is not already loaded; the level named menu
	 * reads xml/levels/menu.xml. Parse errors are printed and swallowed, so both switch paths
	 * still call init afterwards.
	 */
	public void load( String name )
	{
		BaseGameLevel gl = mLevels.get( name );

		if( gl != null && !gl.isContLoaded() )
		{
			try{
				gl.load("xml/levels/"+name+".xml");
			}
			catch( XmlPullParserException e )
			{
				System.out.println( "Problem while loading level: "+name );
				System.out.println( e.getMessage() );
			}
		}
	}
	
	/**
	 * Returns null for an unknown level name.
	 */
	public Object getSaveGameData( String level_name ){
		BaseGameLevel gl = mLevels.get( level_name );
		return gl == null ? null : gl.getSaveData();
	}
	
	/**
	 * A null name or an unknown level makes this a no-op.
	 */
	public void loadGameData( String level_name, Object loadObject ){
		if(null==level_name)
			return;
		BaseGameLevel gl = get(level_name);
		if( gl != null ){
			gl.loadData(loadObject);
		}
	}

}
