/*
 * The activity that boots the game. It fills the shared Hub state with the engine managers, starts
 * the network and game threads, and fits a 2:3 play area into the display with bands around it. It
 * also maps the options menu and lifecycle calls to Hub pause, sound and save calls. Hub.Init runs
 * first in onCreate. initEnd must come after the processor exists, because setViews does nothing
 * while Hub.Processor is null. onDestroy stops the looping sounds and both threads before
 * Hub.DeInit.
 */
package alrorio.feeding_lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import alrorio.engine.DelayedCaller;
import alrorio.engine.GameProcessor;
import alrorio.engine.LevelManager;
import alrorio.engine.ResourceManager;
import alrorio.engine.SoundManager;
import alrorio.engine.Utils;

public class main extends Activity
{

    //////////////////
	// Menu-related //
    //////////////////
	
    // Menu item ids
    private static final int MENU_PAUSE = Menu.FIRST;
    /**
     * Ids run on from Menu.FIRST, and the menu callbacks below look items up by them.
     */
    private static final int MENU_RESUME = Menu.FIRST + 1;
    private static final int MENU_PAUSE_SOUND = Menu.FIRST + 2;
    private static final int MENU_RESUME_SOUND = Menu.FIRST + 3;
    private static final int MENU_SCALE_ON = Menu.FIRST + 4;
    private static final int MENU_SCALE_OFF = Menu.FIRST + 5;

	protected boolean isFullscreenOpaque() 
	{
	    return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    super.onCreateOptionsMenu(menu);
	    menu.add(0, MENU_PAUSE, 0, "Pause").setIcon(R.drawable.pause);
	    menu.add(0, MENU_RESUME, 0, "Resume").setIcon(R.drawable.resume);
	    menu.add(0, MENU_PAUSE_SOUND, 0, "Sound Off").setIcon(R.drawable.soundoff);
	    menu.add(0, MENU_RESUME_SOUND, 0, "Sound On").setIcon(R.drawable.soundon);
	    menu.add(0, MENU_SCALE_ON, 0, "Scale on").setIcon(R.drawable.scale_on);
	    menu.add(0, MENU_SCALE_OFF, 0, "Scale off").setIcon(R.drawable.scale_off);
	    return true;
	}

	
	/**
	 * Runs before each showing of the menu, so exactly one item of each pair, Pause/Resume and
	 * Sound Off/On, is visible, matching the current state. Both scale items are always hidden.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean res = super.onPrepareOptionsMenu(menu);
        boolean show_pause = true; 
        
        // Pause is offered whenever the processor or its thread does not exist yet.
        if (Hub.Processor != null && Hub.Processor.getThread() != null && Hub.Processor.getThread().isPaused())
        	show_pause = false;
        
        if (show_pause)
        {
        	menu.findItem(MENU_PAUSE).setVisible(true);
        	menu.findItem(MENU_RESUME).setVisible(false);
        }
        else
        {
        	menu.findItem(MENU_RESUME).setVisible(true);
        	menu.findItem(MENU_PAUSE).setVisible(false);
        }

        if (!Hub.Sound.isMuted())
        {
        	menu.findItem(MENU_RESUME_SOUND).setVisible(false);
        	menu.findItem(MENU_PAUSE_SOUND).setVisible(true);
        }
        else
        {
        	menu.findItem(MENU_RESUME_SOUND).setVisible(true);
        	menu.findItem(MENU_PAUSE_SOUND).setVisible(false);
        }
        
        menu.findItem(MENU_SCALE_OFF).setVisible(false);
        menu.findItem(MENU_SCALE_ON).setVisible(false);
        
        return res;
    }
	
	
	/**
	 * Unknown ids return false, so the platform can handle them.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
        boolean res = true;
        switch (item.getItemId()) 
        {
            case MENU_PAUSE:
            {
            	Hub.PauseGame();
                if (Hub.Sound != null)
                    Hub.Sound.pauseLoopSounds();
            } break;
        	
            case MENU_RESUME:
            {
            	Hub.ResumeGame();
                if (Hub.Sound != null)
                    Hub.Sound.resumeLoopSounds();
            } break;
        	
            // The mute choice is saved with saveMain at once, and then the Hub timer is reset, as
            // the sound-on case also does.
            case MENU_PAUSE_SOUND:
            {
            	if (Hub.Sound != null)
            		Hub.Sound.mute(true);
            	if (Hub.Data != null)
            		Hub.Data.saveMain();
            	Hub.ResetTimer();
            } break;
            
            case MENU_RESUME_SOUND:
            {
            	if (Hub.Sound != null)
            		Hub.Sound.mute(false);
            	
            	if (Hub.Data != null)
            		Hub.Data.saveMain();
            	
            	Hub.ResetTimer();
            } break;
            
        default:
             res = false;
        }
        return res;
    }
	
	///////////////////
	// Menu end     //
	///////////////////

	public void setViews()
	{
		// Nothing is laid out until the game processor exists.
		if (Hub.Processor != null)
		{
	        DisplayMetrics dm = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(dm);
	        // The logical game size is 320x480. A display exactly 320 wide and at least 480 tall
	        // keeps it unscaled, and any extra height goes to the top and bottom bands.
	        Hub.ScreenX = 320;
			Hub.ScreenY = 480;
	        Hub.ResX = dm.widthPixels;
	        Hub.ResY = dm.heightPixels;

			//scale screen in proportions 2:3
			if (Hub.ResX == 320 && Hub.ResY >= 480)//scaling is unnesessary
			{
	        	Hub.ScaleOn = false;
	        }
	        else
	        {
		        Hub.ScaleOn = true;
		        // The smaller ratio decides which side fills the display. On 480x800, ratioX 1.5
		        // is less than 1.667, so the area is 480x720 with 40-pixel bands above and below.
		        // On 1280x720, ratioY 1.5 wins, so the area is 480x720 with 400-pixel bands on
		        // each side.
		        float ratioX = (float)Hub.ResX / (float)320;
		        float ratioY = (float)Hub.ResY / (float)480;
		        
		        if (ratioX < ratioY)
		        {
		        	//fill the screen width while keeping proportions 2:3
		        	Hub.ScreenX = Hub.ResX;
		        	Hub.ScreenY = (int)(Hub.ResX * 1.5f);
		        }
		        else
		        {
		        	//fill the screen height while keeping proportions 2:3
		        	Hub.ScreenY = Hub.ResY;
		        	Hub.ScreenX = (int)(Hub.ResY * (2.0f/3.0f));
		        }
	        }

			// The back buffer is set up only after ScreenX and ScreenY are final.
			Hub.Processor.getThread().initBackBuffer();
			Hub.Processor.setMinimumHeight(Hub.ScreenY); 
			Hub.Processor.setMinimumWidth(Hub.ScreenX);

			// The ratio of the play area to the logical 320x480 size: a 480x720 area gives 1.5 on
			// both axes.
			Hub.TouchRatioX = (float)Hub.ScreenX / (float)320;
			Hub.TouchRatioY = (float)Hub.ScreenY / (float)480;
			
			// Integer halving drops an odd pixel: 801 minus 720 leaves 81, so each band gets 40
			// and the layout is one pixel short of the display.
			Hub.PView1.setDimentions(Hub.ResX, (Hub.ResY - Hub.ScreenY) / 2); 
			Hub.PView2.setDimentions(Hub.ResX, (Hub.ResY - Hub.ScreenY) / 2); 
			Hub.PView3.setDimentions((Hub.ResX - Hub.ScreenX) / 2, Hub.ScreenY); 
			Hub.PView4.setDimentions((Hub.ResX - Hub.ScreenX) / 2, Hub.ScreenY); 
			Hub.GView1.setOrientation(LinearLayout.HORIZONTAL);
			// Emptying both layouts first lets setViews run again. Android refuses to add a view
			// that still has a parent, and GView1 is detached from GView2 only by the second
			// removeAllViews.
			Hub.GView1.removeAllViews();
	        Hub.GView1.addView(Hub.PView3, (Hub.ResX - Hub.ScreenX) / 2, Hub.ScreenY);
	        Hub.GView1.addView(Hub.Processor, Hub.ScreenX, Hub.ScreenY); 
	        Hub.GView1.addView(Hub.PView4, (Hub.ResX - Hub.ScreenX) / 2, Hub.ScreenY);
			Hub.GView2.setOrientation(LinearLayout.VERTICAL);
			Hub.GView2.removeAllViews();
	        Hub.GView2.addView(Hub.PView1, Hub.ResX, (Hub.ResY - Hub.ScreenY) / 2); 
	        Hub.GView2.addView(Hub.GView1, Hub.ResX, Hub.ScreenY);
	        Hub.GView2.addView(Hub.PView2, Hub.ResX, (Hub.ResY - Hub.ScreenY) / 2);
	        // The nesting is a vertical stack of top band, row and bottom band, where the row is
	        // left band, game view and right band.
	        setContentView(Hub.GView2, new ViewGroup.LayoutParams(Hub.ResX, Hub.ResY));
	        Hub.GView2.requestFocus();
			Hub.GView1.invalidate();
			Hub.PView1.invalidate();
			Hub.PView2.invalidate();
			Hub.PView3.invalidate();
			Hub.PView4.invalidate();
		}
	}
	
	/**
	 * The views are built with Hub.MainContext, so onCreate must set it before this runs.
	 */
	public void initEnd()
	{
		Hub.setPattern(Utils.loadImage("img/common/pattern.png", true));
		Hub.setViews(new PicView(Hub.MainContext, 1), new PicView(Hub.MainContext, 2), new PicView(Hub.MainContext, 3), new PicView(Hub.MainContext, 4), new LinearLayout(Hub.MainContext), new LinearLayout(Hub.MainContext));
		setViews();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
       
        requestWindowFeature(Window.FEATURE_NO_TITLE);         

        //volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);   
        
        //fullscreen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        Hub.Init();
        
        /////////////////
        // IMEI FETCH //
        ////////////////
        
	    String imeistring = "000000000000000";
	
	    // Reading the device id can throw or return null or empty, and each of those cases keeps
	    // the default string.
	    try
	    {
		    TelephonyManager mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			imeistring = mTelephonyMgr.getDeviceId();  

		    if (imeistring == null || imeistring.length() == 0)
		        imeistring = "000000000000000";
	    }
	    catch(Exception e)
	    {
	    	imeistring = "000000000000000";
	    }
	    
	    // Longer ids keep only their last 18 characters.
	    if (imeistring.length() > 18)
	    	imeistring = imeistring.substring(imeistring.length() - 18);
	    
	    Hub.Imei = imeistring;
	    
        ////////////////////////////////
	    //PROTECTION AGAINST EMULATOR//
	    ////////////////////////////////
	    
	    if (Hub.CheckImei && Hub.Imei.equals("000000000000000"))
	    {
	    	// When CheckImei is set and no id was obtained, only this dialog appears. No manager
	    	// or thread is started, and OK finishes the activity.
	    	AlertDialog.Builder dlgbldr = new AlertDialog.Builder(this);
			dlgbldr.setIcon(R.drawable.alert_dialog_icon);
			dlgbldr.setTitle("Tap'n'Feed Free");
			dlgbldr.setMessage("Sorry, emulator is not supported.");
			dlgbldr.setPositiveButton("OK", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					finish();
				}
			});
			dlgbldr.show();
	    }
	    else
	    {
	    	// Without the check, a missing id is replaced by a second fixed string.
	    	if (Hub.Imei.equals("000000000000000"))
	    		Hub.Imei = "666666666666666";
	    	
		    // MainContext is set before anything that reads it, such as PurchaseHelper.react and
		    // the PicView constructors.
		    Hub.MainContext = this;
	        Hub.setResMan(ResourceManager.Init());

	        Hub.setNetwork(new OnlineRequester());
	
	        Hub.setScreenSize(320, 480);
	        
	        Hub.Purchase = new PurchaseHelper();

	        Hub.setGame(new MainGame());
	
	        Hub.setDataHolder(new DataHolder());
	
	        Hub.setCallMan(new DelayedCaller());
	        
	        Hub.setLevMan(LevelManager.Init());
	        Hub.setAudio(SoundManager.Init());
	  
	        Hub.Net.start();
	        
	        /////////////////////
	        // News processing//
	        ///////////////////
	
	            int n = Utils.getNewsCode("news_code.dat");
	            
	        	Hub.Net.newsRequest(n, (byte)0, (byte)104);
	            
	        	// Main data is loaded before the processor is built and started. initEnd comes
	        	// last because setViews needs Hub.Processor.
	        	Hub.Data.loadMain();
	        	
	    	    Hub.setProcessor(new GameProcessor(Hub.MainContext));
	    	    
	    	    Hub.Processor.go();
	    	    
	    	    initEnd();
	    }
    }

    /**
     * Landscape sets Orientation to true and portrait sets it to false. Any other orientation
     * leaves it unchanged.
     */
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation==newConfig.ORIENTATION_LANDSCAPE)
        		Hub.Orientation = true;
        if (newConfig.orientation==newConfig.ORIENTATION_PORTRAIT)
    		Hub.Orientation = false;
    }

    /**
     * Only looping sounds pause here; the game itself is paused in onStop and onSaveInstanceState.
     */
    @Override
    protected void onPause() 
    {
    	super.onPause();
        if (Hub.Sound != null)
            Hub.Sound.pauseLoopSounds();
    }

    @Override
    protected void onResume() 
    {
        super.onResume(); 
        
        Hub.FadeShown = false;
        if (Hub.Sound != null)
            Hub.Sound.resumeLoopSounds();          
    }

    @Override
    protected void onStart() 
    {
    	super.onStart();
    }

    /**
     * Pauses the game, then saves all data with userExit set to false and logs how long the save
     * took, unless DontSaveData is set. This happens before the platform saves its own state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {        
    	Hub.PauseGame();
    	if (Hub.Data != null && !Hub.DontSaveData)
    	{
    		long b = System.currentTimeMillis();
    		Hub.Data.getMainData().userExit = false;
    		Hub.Data.saveAll();
    		long c = System.currentTimeMillis() - b;
    		Hub.Log("During save elapsed " + c + "ms");
    	}
    	
    	super.onSaveInstanceState(outState);
    	
    	// When both debug flags are set, the game exits right after saving.
    	if (Hub.DbgKillProcess && Hub.DebugKeysAvailable)
    		Hub.ExitGame();
    }

    @Override
    protected void onStop()
    {
    	super.onStop();
        if (Hub.Sound != null)
            Hub.Sound.pauseLoopSounds();    	
    	// The game is paused after the sounds, even if onSaveInstanceState already paused it.
    	Hub.PauseGame();
    }

    @Override
    protected void onDestroy() 
    {
    	super.onDestroy();
        if(Hub.Sound != null)
        {
        	Hub.Sound.stopLoopSounds();
        }
        
        if(Hub.Processor != null)
        {
        	Hub.Processor.killThread();
        }

        // The network thread is stopped even when the processor was never created, such as after
        // the emulator dialog.
        Hub.killNetThread();
        Hub.DeInit();
    }
}
