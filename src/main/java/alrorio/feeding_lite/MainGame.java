/*
 * Moves the game between named levels registered in Hub.Levels. startGame builds the shared FgGen
 * and InfoPresenter and registers the loading level, and outside the debug modes also the menu,
 * feeding, info and map levels. realStart runs after that: it loads the saved profile slot and
 * picks either the menu or the saved view. play, openGame and the proceed methods then switch
 * levels by name through startGameLevel. Progress lives in the Hub.Data profile, where level
 * indexes the current stage and rewards holds one byte per stage; onAfterLevelInit saves that
 * profile whenever a playable level opens.
 */
package alrorio.feeding_lite;

import android.graphics.Canvas;

import alrorio.engine.Utils;

public class MainGame {
	public static final int BIG_BANG_VAL 		= 3000; 
	public static final int BIG_BANG_EXTRA_VAL 	= 6000;
	public static final int BIG_BANG_SUPER_VAL 	= 9000;

	/**
	 * Built again on each startGame call through initGlobalObjects and null until then.
	 */
	public FgGen fgGen = null;
	public InfoPresenter infoPresenter = null;
	
	private boolean mStarted = false; 
	
	public MainGame() {
	}
	
	public void initGlobalObjects() {
		fgGen = new FgGen();
		infoPresenter = new InfoPresenter();
	}

	public boolean isStarted() { return mStarted; }
	
	public void startGame() {
		initGlobalObjects();
		
		// The DebugCardinalGame path skips loading and menu: only "feeding" is linked, with a
		// preset score, level 28 and campaign mode, and it starts at once.
		if ( Hub.DebugCardinalGame ) {
			mStarted = true;
			
			Hub.Data.getProfileData().camp_score = 10000;
			Hub.Data.getProfileData().level = 28;
			Hub.Data.getMainData().gameMode = DataHolder.GAME_MODE_CAMPAIGN;
			Hub.Levels.link("feeding", new FeedLevel());
			startGameLevel("feeding");
		}
		else {
			mStarted = true;
			
			// The debug info path links only "info". currentSlot is assigned twice and ends at 0.
			// Each of the 42 reward bytes gets a random value plus one, and the early return skips
			// registering the other levels.
			if ( Hub.DebugGame ) {
				Hub.Levels.link("info", new InfoLevel());
				
				Hub.Data.getMainData().currentSlot = 6;
				Hub.Data.getMainData().userExit = false;
				Hub.Data.getProfileData().level = 42;
				Hub.Data.getProfileData().name = "___";
				Hub.Data.getProfileData().camp_score = 6500;
				Hub.Data.getProfileData().surv_score = 6500;
				Hub.Data.getMainData().currentSlot = 0;
	
				for ( int n = 0; n < 42; n++ ) Hub.Data.getProfileData().rewards[n] = (byte) ( Utils.getRandomInt(5) + 1 );
				
				startGameLevel("info");
				
				return;
			}
			
			// The loading level is made current before the other levels are built, so it is what
			// shows meanwhile.
			Hub.Levels.link("loading", new LoadingLevel());
			Hub.Levels.setActiveForced("loading");
			
			// With scaling on, one frame is drawn by hand: the loading level renders into the
			// thread's off-screen bitmap canvas, and that bitmap is stretched from rtsrc onto a
			// full-screen rectangle of the locked surface.
			if (Hub.ScaleOn) {
				// initial draw
	            Canvas canvas = null;
	            
	            // A lockCanvas failure is only logged; canvas stays null, so both the draw and the
	            // unlock below are skipped.
	            try {
					canvas = Hub.Processor.getHolder().lockCanvas(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
	            
	            if ( Hub.Processor != null && Hub.Processor.getThread() != null && canvas != null ) {
		            Hub.Levels.get("loading").draw(
		            		Hub.Processor.getThread().bmpCanvas
		            ); 
		            
		            Hub.Processor.getThread().rtdst.set(0, 0, Hub.ScreenX, Hub.ScreenY);
		            
		            canvas.drawBitmap(
		            		Hub.Processor.getThread().canvasBitmap,
		            		Hub.Processor.getThread().rtsrc,
		            		Hub.Processor.getThread().rtdst,
		            		null
		            );
	            }
	            
	            // Only a canvas that was locked is unlocked; posting it puts the frame on screen.
	            if ( canvas != null )
	            	Hub.Processor.getHolder().unlockCanvasAndPost(canvas);
	            // initial draw: end
			}
			
			// realStart casts "menu" to MenuLevel, so it depends on this registration having run.
			Hub.Levels.link("menu", new MenuLevel());
			Hub.Levels.link("feeding", new FeedLevel());
			Hub.Levels.link("info", new InfoLevel());
			Hub.Levels.link("map", new MapLevel());
		}
	}

	public void realStart() {
    	// Only slots 0 to 6 are loaded.
    	if ( Hub.Data.getMainData().currentSlot >= 0 && Hub.Data.getMainData().currentSlot < 7 ) {
    		// loadProfile gets false after a user exit or an emergency start and true otherwise.
    		// An emergency start also sets userExit, which sends the check below to the menu.
    		if ( Hub.Data.getMainData().userExit ) {
	    		Hub.Data.loadProfile( Hub.Data.getMainData().currentSlot, false );
    		}
    		else {
    			if ( Hub.EmergencyStart ) {
		    		Hub.Data.getMainData().userExit = true;
		    		Hub.Data.loadProfile( Hub.Data.getMainData().currentSlot, false );
    			}
    			else {
		    		Hub.Data.loadProfile( Hub.Data.getMainData().currentSlot, true );
    			}
    		}
    	}
    	
    	// A view that is empty or not the name of a linked level falls back to "menu".
    	if ( ( Hub.Data.getProfileData().view.length() == 0 ) || 
    		 (Hub.Data.getProfileData().view.length() > 0 && Hub.Levels.get(Hub.Data.getProfileData().view) == null)
    	) {
    		Hub.Data.getProfileData().view = "menu";
    	}
    	
    	// The menu opens unless a valid slot was left inside a game view. Example: slot 3,
    	// userExit false and view "map" go to openGame(true), which reopens "map".
    	if ( 
    		 Hub.Data.getMainData().userExit ||
    		 Hub.Data.getMainData().currentSlot < 0 || Hub.Data.getMainData().currentSlot >= 7 ||
    		 Hub.Data.getProfileData().view.length() <= 0 ||
    		 Hub.Data.getProfileData().view.equals("menu") ||
    		 Hub.Data.getProfileData().view.equals("loading")
    	) {
    		Hub.Data.getMainData().userExit = false;

    		((MenuLevel)Hub.Levels.get("menu")).resetPageNo();
    		
			// The menu is loaded now but made active only by the inline task, scheduled with a
			// delay value of 2.
			Hub.Levels.load("menu");
			
			Hub.CallManager.addInlineTask(	this,	
				new Runnable() {
					public void run() {
						Hub.Levels.setActiveForced("menu");
					}
				}	,
				2.f
			);
    	}
    	else {
			openGame(true);
    	}
	}

	/**
	 * With state_loaded true a saved non-menu view is resumed. Otherwise level 0 opens the map and
	 * any other level opens info.
	 */
	public void openGame(boolean state_loaded) {
		// DebugGame overrides the profile with level 2 and opens the map.
		if ( Hub.DebugGame ) {
			Hub.Data.getProfileData().level = 2;
			Hub.Data.getProfileData().camp_score = 6500;
			Hub.Data.getProfileData().surv_score = 6500;
			Hub.Data.getMainData().currentSlot = 0;
			
			startGameLevel("map");
		}
		else {
			if ( state_loaded && (Hub.Data.getProfileData().view.length() > 0 && ! Hub.Data.getProfileData().view.equals("menu")) ) {
				startGameLevel(Hub.Data.getProfileData().view);
			}
			else {
				if ( Hub.Data.getProfileData().level == 0 ) {
					startGameLevel("map");
				}
				else {
					startGameLevel("info");
				}
			}
		}		
	}	
		
	public void proceedDBG() {
		// Adds one camp's seven stages, for example level 14 becomes 21.
		Hub.Data.getProfileData().level += 7;

		startGameLevel("map");
	}
	
	public void proceedDBG1() {
		
	}
	
	public boolean playProfile(int slot) {
		return play(slot, DataHolder.GAME_MODE_CAMPAIGN);
	}
	
	/**
	 * Returns false when the slot has no profile or the campaign load fails.
	 */
	private boolean play(int slot, int game_mode) {
		boolean result = true;
		
		if ( Hub.Data.isProfileExist(slot) ) {
			// Survival only switches the mode and opens feeding; the current slot and profile stay
			// as they are.
			if ( game_mode == DataHolder.GAME_MODE_SURVIVAL ) {
				Hub.Data.getMainData().gameMode = game_mode;
				startGameLevel("feeding");
			}
			else {
				// Main data is saved before the load so the chosen slot and the cleared userExit
				// persist. openGame(false) then ignores the saved view.
				Hub.Data.getMainData().currentSlot = slot;
				Hub.Data.getMainData().gameMode = game_mode;
				Hub.Data.getMainData().userExit = false;
				Hub.Data.saveMain();
				if ( Hub.Data.loadProfile( Hub.Data.getMainData().currentSlot, false ) ) {
					openGame(false);
				}
				else {
					result = false;
				}
			}
		}
		else result = false;
		
		return result;
	}
	
	public boolean playCurProfile() {
		return play(Hub.Data.getMainData().currentSlot, DataHolder.GAME_MODE_CAMPAIGN);
	}

	public boolean playSurvival() {
		return play(Hub.Data.getMainData().currentSlot, DataHolder.GAME_MODE_SURVIVAL);
	}
	
	public void mainGameLevelPassed(int score) {
		// rewards stores score + 1, so zero marks an unplayed stage, and a replay keeps the
		// smaller stored value. Example: a first pass with score 2 stores 3; a replay with score 1
		// stores 2, and a later score of 4 leaves 2.
		if ( Hub.Data.getProfileData().rewards[Hub.Data.getProfileData().level] == 0 ) {
			Hub.Data.getProfileData().rewards[Hub.Data.getProfileData().level] = (byte) ( score + 1 );
		}
		else if ( Hub.Data.getProfileData().rewards[Hub.Data.getProfileData().level] > ( score + 1 ) ) {
			Hub.Data.getProfileData().rewards[Hub.Data.getProfileData().level] = (byte) ( score + 1 );
		}
		if ( Hub.Data.getProfileData().level <= 42 ) Hub.Data.getProfileData().level += 1;
		Hub.Data.processOnlineRequest();
		Hub.Data.doInitialOnlineRequest();
	}
	
	/**
	 * The survival score is overwritten whatever its earlier value.
	 */
	public void survivalPassed(int score) {
		Hub.Data.getProfileData().surv_score = score;
		Hub.Data.processOnlineRequest();
		Hub.Data.doInitialOnlineRequest();
	}
	
	public void proceedWithMainGameLevel() {
		startGameLevel("info");		
	}
	
	public void proceedWithInfoLevel() {
		// Stage 42 means all six camps of seven stages are done, so the map opens instead of
		// another feeding round.
		if ( Hub.Data.getProfileData().level < 42 ) startGameLevel("feeding");
		else {
			startGameLevel("map");
		}
	}
	
	public void proceedWithMap(int camp) {
		// Each camp spans seven stages, so camp 2 starts at level 14.
		Hub.Data.getProfileData().level = camp * 7;
		
		startGameLevel("info");
	}
	
	public void proceedWithFinal() {
		Hub.Data.doInitialOnlineRequest();
		
		startGameLevel("menu");
	}

	public void startGameLevel(String name) {
		Hub.Levels.setActive(name);
	}

	public void onAfterLevelInit(String nm) {
		// The loading level is left out, so the profile is saved only when one of these four
		// opens.
		if ( nm.equals("info") || nm.equals("feeding") || nm.equals("map") || nm.equals("menu") )
			Hub.Data.saveProfile(Hub.Data.getMainData().currentSlot);
	}
}
