/*
 * Hosts the game's drawing surface and its worker thread, and passes input from the UI thread to a
 * game loop that runs on that thread. Key, touch, sensor and dialog results become ControlMessage
 * records, which are appended to a locked 100-slot queue. Once per frame the loop copies the queue
 * into a second array and hands each record to Hub.Levels. It then advances time, processes the
 * game and draws, either directly or through a 320x480 back buffer that is stretched to the
 * screen. DlgMsgHandler builds dialogs for the game thread and reports button presses back into
 * the same queue, while the Back key opens pause and exit dialogs.
 */
package alrorio.engine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import alrorio.feeding_lite.Hub;
import alrorio.feeding_lite.MenuLevel;
import alrorio.feeding_lite.R;

public class GameProcessor extends SurfaceView implements SurfaceHolder.Callback
{
	
    /**
     * Values for ControlMessage.message. NONE (0) marks a slot that flipMessages and the dispatch
     * loop skip, so a record can be cancelled by setting it to NONE.
     */
    public static final int KEY_UP = 1;
    public static final int KEY_DOWN = 2;
    public static final int TOUCH_UP = 3;
    public static final int TOUCH_DOWN = 4;
    public static final int TOUCH_MOVE = 5;
    public static final int TOUCH_CANCEL = 6;
    public static final int QUERY_RESULT = 7;
    public static final int BUTTON_UP = 8;
    public static final int BUTTON_DOWN = 9;
    public static final int ACCEL = 10;
    public static final int AXIS = 11;
    public static final int NONE = 0;
    
    

   /**
    * One queued input record: message holds one of the codes above, and the meaning of val0 to
    * val2 depends on which code was queued.
    */
   public static class ControlMessage
    {
       public int message;
       public int val0;
       public int val1;
       public int val2;
       
       public ControlMessage()
       {
    	   message = NONE;
    	   val0 = 0;
    	   val1 = 0;
    	   val2 = 0;
       }
    };

   
   /**
    * LAUNCH_DIALOG_FROM_DRAW_THREAD, EXIT_GAME_FROM_DRAW_THREAD and UPDATE_STRIPES are matched
    * against Message.arg1 in DlgMsgHandler, while QUERY_BOX, MESSAGE_BOX and QUERY_TEXT_BOX are
    * DialogMsgStruct.dialog_type values, so the numbers may overlap across the two groups.
    */
   public static final int LAUNCH_DIALOG_FROM_DRAW_THREAD = 1000;
   public static final int MESSAGE_BOX = 1;
   public static final int QUERY_BOX = 0;
   public static final int QUERY_TEXT_BOX = 2;
   public static final int EXIT_GAME_FROM_DRAW_THREAD = 2000;
   public static final int UPDATE_STRIPES = 2002;
   
   /**
    * Payload passed in Message.obj. str1 is the message or the label of the text field, str2 is
    * the initial text of the field, and val1 and val2 are the codes returned for the positive and
    * negative buttons. but_num above 1 adds CANCEL to the text box.
    */
   public static class DialogMsgStruct
   {
	   public String str1;
	   public String str2;
	   public int val1, val2;
	   public int but_num;
	   public int dialog_type;
	   
	   public DialogMsgStruct()
	   {
		   str1 = "";
		   str2 = "";
		   val1 = 0;
		   val2 = 0;
		   but_num = 0;
		   dialog_type = QUERY_BOX;
	   }
   };
   
   /**
    * Created without an explicit Looper, so it binds to the thread that constructs the view and
    * runs its dialog work there. The game thread uses it to show dialogs, exit, or refresh views
    * it cannot touch itself.
    */
   public Handler DlgMsgHandler = new Handler()
   {
	   @Override
	   public void handleMessage(Message msg) 
	   {
		   
		   // Same sequence as the YES button of the quit dialog in onKeyUp: user exit flag, pause,
		   // save, then exit.
		   if(msg.arg1 == EXIT_GAME_FROM_DRAW_THREAD)
		   {
			   Hub.Data.getMainData().userExit = true;
			   Hub.PauseGame();
			   Hub.Data.saveAll();
			   Hub.DialogShown = false;
			   
			   Hub.ExitGame();
		   }
		   
		   if(msg.arg1 == UPDATE_STRIPES)
		   {
			   if(Hub.GView1 != null)
				   Hub.GView1.invalidate();
			   if(Hub.PView1 != null)
				   Hub.PView1.invalidate();
			   if(Hub.PView2 != null)
				   Hub.PView2.invalidate();
			   if(Hub.PView3 != null)
				   Hub.PView3.invalidate();
			   if(Hub.PView4 != null)
				   Hub.PView4.invalidate();
		   }
		   
		  // The instanceof check also rejects a null obj, so a LAUNCH message without a
		  // DialogMsgStruct does nothing.
		  if(msg.arg1 == LAUNCH_DIALOG_FROM_DRAW_THREAD && msg.obj != null && msg.obj instanceof DialogMsgStruct)
		  {
		   DialogMsgStruct dlg_msg = (DialogMsgStruct)msg.obj;
		   
		   AlertDialog.Builder dlgbldr = null;
		   
		   // The game thread stays paused while the dialog is up, and each button listener below
		   // calls unpause before queuing its result code.
		   if(Hub.Processor != null && Hub.Processor.getThread() != null)
			 Hub.Processor.getThread().pause();
		  
		  switch(dlg_msg.dialog_type)
		  {
		  case QUERY_BOX:
		  {
		   dlgbldr = new AlertDialog.Builder(Hub.MainContext);
		   
		   dlgbldr.setIcon(R.drawable.alert_dialog_icon);
		   dlgbldr.setTitle("Tap'n'Feed Free");
		   dlgbldr.setMessage(dlg_msg.str1);
		   
		   // Copied into finals so the listeners can capture them, and each button hands its code
		   // to doQueryVal as a QUERY_RESULT with val0 0.
		   final int yes_code = dlg_msg.val1;
		   final int no_code = dlg_msg.val2;
		   
		   dlgbldr.setCancelable(false);
		   dlgbldr.setPositiveButton("YES", new DialogInterface.OnClickListener() 
		   {
			   public void onClick(DialogInterface dialog, int whichButton) 
			   {
				   if(Hub.Processor != null && Hub.Processor.getThread() != null)
					   Hub.Processor.getThread().unpause();
				   
				   if(Hub.Processor.getThread() != null)
					   Hub.Processor.getThread().doQueryVal(yes_code, null);
				   
				   Hub.DialogShown = false;
			   }
		   });
		   
		   dlgbldr.setNegativeButton("NO",new DialogInterface.OnClickListener() 
		   {
			   public void onClick(DialogInterface dialog, int whichButton) 
			   {
				   if(Hub.Processor != null && Hub.Processor.getThread() != null)
					   Hub.Processor.getThread().unpause();
				   
				   if(Hub.Processor.getThread() != null)
					   Hub.Processor.getThread().doQueryVal(no_code, null);
				   
				   Hub.DialogShown = false;
			   }
		   });
		   
		   break;
		  }
		   
		  case MESSAGE_BOX:
		  {
		   dlgbldr = new AlertDialog.Builder(Hub.MainContext);
		   
		   dlgbldr.setIcon(R.drawable.alert_dialog_icon);
		   dlgbldr.setTitle("Tap'n'Feed Free");
		   dlgbldr.setMessage(dlg_msg.str1);
		   
		    dlgbldr.setCancelable(false);
		   
		    final int ok_code = dlg_msg.val1;
		    
		    dlgbldr.setNeutralButton("Ok", new DialogInterface.OnClickListener() 
		    {
			   public void onClick(DialogInterface dialog, int whichButton) 
			   {
				   if(Hub.Processor != null && Hub.Processor.getThread() != null)
					   Hub.Processor.getThread().unpause();
				   
				   if(Hub.Processor.getThread() != null)
					   Hub.Processor.getThread().doQueryVal(ok_code, null);
				   
				   Hub.DialogShown = false;
			   }
		    });
		   
		   break;
		  }
		   
		  case QUERY_TEXT_BOX:
		  {
		   dlgbldr = new AlertDialog.Builder(Hub.MainContext);
			  
		   
		   // The layout is inflated without a parent, and the two views inside it are looked up by
		   // id for the label and the editable text.
		   final LayoutInflater factory = LayoutInflater.from(Hub.MainContext);
		   View textEntryView = null;
		   
		   try 
		   {
			    textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
		   }
		   catch(Exception e)
		   {
			  e.printStackTrace();
		   }
			  
		   TextView v1 = (TextView) textEntryView.findViewById(R.id.profilename_view);
		   final EditText e1 = (EditText) textEntryView.findViewById(R.id.profilename_edit);
		    
		   e1.addTextChangedListener(new TextWatcher()
		   {

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				// Keeps the name at most 10 letters, digits or underscores
				public void afterTextChanged(Editable name_str) {
					
					// Trims to the first 10 chars first, then removes any char that is not a
					// letter, digit or underscore.
					if(name_str.toString().length() > 10)
						name_str.replace(10, name_str.toString().length(), "");
					
					for(int i = 0; i < name_str.toString().length(); ++i)
					{
						char cur_c = name_str.charAt(i);
						
						if(!Character.isLetter(cur_c) && !Character.isDigit(cur_c) && cur_c != '_')
							name_str.replace(i, i + 1, "");
					}

				}

		   });

		   
		   // str1 is used as the label here, not as the dialog message as in the other two types.
		   v1.setText(dlg_msg.str1);
		   e1.setText(dlg_msg.str2);
		   
		   dlgbldr.setView(textEntryView);
		   dlgbldr.setIcon(R.drawable.alert_dialog_icon);
		   dlgbldr.setTitle("Tap'n'Feed Free");
		    
		   dlgbldr.setCancelable(false);

		   final int yes_code = dlg_msg.val1;
		   final int no_code = dlg_msg.val2;
		    
		   dlgbldr.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		   {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
				   if(Hub.Processor != null && Hub.Processor.getThread() != null)
					   Hub.Processor.getThread().unpause();
				  
				   if(Hub.Processor.getThread() != null)
					  Hub.Processor.getThread().doQueryVal(yes_code, e1.getText().toString());
				  
				   Hub.DialogShown = false;
				}
		   });
		    
		   // With but_num of 1 or less, OK is the only button, and because the dialog is not
		   // cancelable that button is the only way out.
		   if(dlg_msg.but_num > 1)
		   {
			   dlgbldr.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() 
			   {
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						
						if(Hub.Processor != null && Hub.Processor.getThread() != null)
							Hub.Processor.getThread().unpause();
					  
						if(Hub.Processor.getThread() != null)
							Hub.Processor.getThread().doQueryVal(no_code, null);
					  
						Hub.DialogShown = false;
					}
			   });
		   }
		   
		   break;
		  }
		   
		  default:
		   break;
		  }
		  
		  // dlgbldr stays null only for an unrecognised dialog_type. DialogShown is set before
		  // show so that touch input and the Back key already see a dialog.
		  if(dlgbldr != null)
		  {
			  Hub.DialogShown = true;
			  dlgbldr.show();
		  }
		  
		   // Clears the reference to the struct once it has been used.
		   msg.obj = null;
		  }
		  
	   }
	   
   };
	
	/**
	 * Cleared on the first onKeyDown, so the DPAD_CENTER check there runs for one press only.
	 */
	private boolean firstPress = true;

	/**
	 * Runs the frame loop. UI and sensor threads write into mMessages under msgLock, and this
	 * thread alone drains it, processes and draws. pauseLock guards the mode switch and the timing
	 * reset.
	 */
	public static class GameThread extends Thread
	{
		/**
		 * Bit flags OR-ed into val2 of KEY_DOWN and KEY_UP messages, so Alt plus Shift gives 3.
		 */
		public static final int ALT_PRESSED = 1;
		public static final int SHIFT_PRESSED = 2;
		public static final int SYM_PRESSED = 4;
		
		/**
		 * mMode starts at 0, becomes STATE_RUNNING once run begins, and pause and unpause only
		 * switch between the two states.
		 */
		public static final int STATE_RUNNING = 4;
		public static final int STATE_PAUSE = 5;
		
		private int mMode;
		/**
		 * Set from window focus and surface callbacks. Together with mAllow, which only go() sets,
		 * it decides whether the loop works or idles.
		 */
		boolean mVisible;
		
		private boolean mAllow;
		public boolean bRot = false;
		
		private SurfaceHolder mSurfaceHolder = null;
		
        /**
         * Double buffer: producers append to mMessages, and the loop copies live records into
         * mTmpMessages so Levels.handle runs without holding msgLock.
         */
        private ControlMessage[] mMessages;
        private ControlMessage[] mTmpMessages;
        private int              mMessageIterator;
        private int              mTmpMessageIterator;
		private Sprite mPauseSprite;
		private Sprite mOrientSprite;
		private Sprite mSndBgSprite;
		private Sprite mSndOn;
		private Sprite mSndOff;
		private Sprite mSndProgress;
		
		private Lock msgLock = new ReentrantLock();
		private Lock pauseLock = new ReentrantLock();
		
		/**
		 * Seconds during which touch and key input is refused. The run loop counts it down by each
		 * TimeQuantum.
		 */
		private float mNoMsgDelay = 0.f; 
		/**
		 * Text from the last text-box dialog. A QUERY_RESULT with val0 1 tells the handler to read
		 * it here.
		 */
		private String lastQueryVal = "";
		
		/**
		 * Takes msgLock so the read does not overlap doQueryVal writing the value.
		 */
		public String getLastQueryValue()
		{
			msgLock.lock();
			
			try
			{
				return lastQueryVal;
			}
			finally
			{
				msgLock.unlock();
			}
		}
		
		/**
		 * Appends to the fixed 100-slot queue. When the queue is full the event is silently
		 * dropped. Note the argument order: v1 and v2 come before v0. Callers hold msgLock.
		 */
		final void addMessage(int msg, int v1, int v2, int v0) {
            if (mMessageIterator <= (mMessages.length - 1)) {
                mMessages[mMessageIterator].message = msg;
                mMessages[mMessageIterator].val0 = v0;
                mMessages[mMessageIterator].val1 = v1;
                mMessages[mMessageIterator].val2 = v2;
 
                mMessageIterator++;
            }
        }
		
        /**
         * Only resets the count, so the 100 ControlMessage objects are reused and never
         * reallocated.
         */
        private void clearMessages() {
            mMessageIterator = 0;
        }

        /**
         * Marks every pending non-QUERY_RESULT record as NONE in both arrays, so dialog answers
         * survive while stale input is dropped. It then blocks new input for one second of game
         * time.
         */
        public void clearNonDlgMessagesSafe()
        {
 		   msgLock.lock();
 		   
 		   try
 		   {
        	for(int n = 0; n < mMessageIterator; ++n)
        		if(mMessages[n].message != QUERY_RESULT)
        			mMessages[n].message = NONE;
        	
        	for(int n = 0; n < mTmpMessageIterator; ++n)
        		if(mTmpMessages[n].message != QUERY_RESULT)
        			mTmpMessages[n].message = NONE;
        	
        	mNoMsgDelay = 1.f;
 		   }
 		   finally
 		   {
 			   msgLock.unlock();
 		   }
        }
        
        private void clearTmpMessages() {
            mTmpMessageIterator = 0;
        }
        
        /**
         * Copies only records whose message is not NONE, packing them from index 0. For example,
         * queued codes [TOUCH_DOWN, NONE, TOUCH_UP] give a count of 2.
         */
        private void flipMessages() {
        	mTmpMessageIterator = 0;
        	
        	for(int n = 0; n < mMessageIterator; ++n)
        	{
        		if(mMessages[n].message != NONE)
        		{
        			mTmpMessages[mTmpMessageIterator].message = mMessages[n].message;
        			mTmpMessages[mTmpMessageIterator].val0 = mMessages[n].val0;
        			mTmpMessages[mTmpMessageIterator].val1 = mMessages[n].val1;
        			mTmpMessages[mTmpMessageIterator].val2 = mMessages[n].val2;
        			
        			++mTmpMessageIterator;
        		}
        	}
        	
		}
        
        /**
         * Used only when Hub.ScaleOn is set: frames are drawn at 320x480 into canvasBitmap and
         * then stretched onto rtdst. rtsrc fixes the source size to that logical resolution.
         */
        public Bitmap canvasBitmap = null;
        public Canvas bmpCanvas = null;
        public Paint bmpPaint = null;
        public Rect rtsrc = new Rect(0, 0, 320, 480);
        public Rect rtdst = null;
        
        /**
         * Must run before the loop draws with ScaleOn set, because the draw code uses bmpCanvas,
         * rtdst and bmpPaint unchecked. Filtering smooths the stretched bitmap.
         */
        public void initBackBuffer()
        {
        	if(Hub.ScaleOn)
        	{
        		canvasBitmap = Bitmap.createBitmap(320, 480, Bitmap.Config.RGB_565);
        		bmpCanvas = new Canvas(canvasBitmap);
        		rtdst = new Rect(0, 0, 0, 0);
        		bmpPaint = new Paint();
        		bmpPaint.setFilterBitmap(true);
        	}
        }
        
        /**
         * When Hub.Imei equals the fixed literal, this returns without touching the sensor
         * service, as disableSensors does.
         */
        public void enableSensors()
        {
        	if(Hub.Imei.equals("111111111111111"))
        		return;
        	
        	SensorManager sm = (SensorManager) Hub.MainContext.getSystemService(Context.SENSOR_SERVICE);

        	List<Sensor> sensors = sm.getSensorList(Sensor.TYPE_ACCELEROMETER);
        	Sensor accel = null;
        	  
        	// Takes the first accelerometer listed, and accel stays null on a device that lists
        	// none.
        	if(sensors.size() > 0)
        	   accel = sensors.get(0);
        	 
        	sensors = sm.getSensorList(Sensor.TYPE_ORIENTATION);
        	if(sensors.size() > 0)
        	{
        	   Sensor orient = sensors.get(0);
        	}
        	 
        	// Only the accelerometer is registered here, with sensLister receiving the events.
        	sm.registerListener(sensLister, accel, SensorManager.SENSOR_DELAY_NORMAL);
        }

        public void disableSensors()
        {
        	if(Hub.Imei.equals("111111111111111"))
        		return;
        	
        	SensorManager sm = (SensorManager) Hub.MainContext.getSystemService(Context.SENSOR_SERVICE);

        	
        	sm.unregisterListener(sensLister);
        }
        

		/**
		 * Returns false and queues nothing while mNoMsgDelay is running.
		 */
		public boolean doTouchEvent(MotionEvent event)
		{
			if(mNoMsgDelay > 0.f)
				return false;
			
			msgLock.lock();
			
			try
			{

			int v = 0;
			// An action not listed leaves v at 0, which is NONE, so the record is queued but
			// skipped by flipMessages.
			switch(event.getAction())
			{
			case MotionEvent.ACTION_CANCEL:
				v = TOUCH_CANCEL;
				break;
			case MotionEvent.ACTION_DOWN:
				v = TOUCH_DOWN;
				break;
			case MotionEvent.ACTION_UP:
				v = TOUCH_UP;
				break;
			case MotionEvent.ACTION_MOVE:
				v = TOUCH_MOVE;
			}

			// Dividing by the touch ratios converts screen pixels into game coordinates. For
			// example, with a ratio of 1.5, x 480 becomes 320. val1 holds x and val2 holds y.
			addMessage(v, (int)(event.getX()/Hub.TouchRatioX), (int)(event.getY()/Hub.TouchRatioY), 0);
			}
			finally
			{
				msgLock.unlock();
			}
			
			return true;
		}
		
		public boolean doKeyDown(int v, KeyEvent event)
		{
			if(mNoMsgDelay > 0.f)
				return false;
			
			// Codes from 0 to 128 match the 129-entry m_keys array, and any other code is rejected
			// with false so the key passes on to the system.
			if(v >= 0 && v <= 128)
			{
				msgLock.lock();
				
				try
				{
					// The held state is kept for getKeyStatus, besides queuing the event.
					m_keys[v] = true;
					
					int shift_state = 0;
					
					if(event.isAltPressed())
						shift_state |= ALT_PRESSED;
					if(event.isShiftPressed())
						shift_state |= SHIFT_PRESSED;
					if(event.isSymPressed())
						shift_state |= SYM_PRESSED;
					
					addMessage(KEY_DOWN, v, shift_state, 0);
				}
				finally
				{
					msgLock.unlock();
				}
			}
			else
				return false;
			
			return true;
		}
		
		/**
		 * Because of addMessage's argument order, the result code ends up in val1, and val0 is 1
		 * only when text came with it.
		 */
		public void doQueryVal(int v, String val)
		{
			msgLock.lock();
			try
			{
				if(val != null)
				{
					lastQueryVal = val;
					addMessage(QUERY_RESULT, v, 0, 1);
				}
				else
					addMessage(QUERY_RESULT, v, 0, 0);
			}
			finally
			{
				msgLock.unlock();
			}
		}
		
		public boolean doKeyUp(int v, KeyEvent event)
		{
			if(mNoMsgDelay > 0.f)
				return false;
			
			if(v >= 0 && v <= 128)
			{
				msgLock.lock();
				
				try
				{
				
					m_keys[v] = false;
					
					int shift_state = 0;
					
					if(event.isAltPressed())
						shift_state |= ALT_PRESSED;
					if(event.isShiftPressed())
						shift_state |= SHIFT_PRESSED;
					if(event.isSymPressed())
						shift_state |= SYM_PRESSED;
					
					addMessage(KEY_UP, v, shift_state, 0);
				}
				finally
				{
					msgLock.unlock();
				}
			}
			else
				return false;
			
			return true;
		}
		
		/**
		 * Held state of key codes 0 to 128, set by doKeyDown and cleared by doKeyUp. It is written
		 * under msgLock but read by getKeyStatus without it.
		 */
		private boolean[] m_keys;
	    
		public boolean getKeyStatus(int v)
		{
			if(v >= 0 && v <= 128)
				return m_keys[v];
			else
				return false;
		}
		
		/**
		 * Queues a sensor message only when a reading changes in its whole-number part, which
		 * limits queue traffic from the stream of small changes.
		 */
		private SensorEventListener sensLister = new SensorEventListener()
        {
        	private int last_v1 = 0;
        	private int last_v2 = 0;
        	private int last_v3 = 0;
        	
        	private int last_v1_ = 0;
        	private int last_v2_ = 0;
        	private int last_v3_ = 0;
        	
			public void onAccuracyChanged(Sensor sensor, int accuracy)
			{
			}

			public void onSensorChanged(SensorEvent event)
			{
				// Readings are ignored while the window is unfocused or the surface is gone.
				if(!mVisible)
					return;
				
			        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION)
			        {
			        	if(last_v1 != (int) event.values[0] || last_v2 != (int) event.values[1] || last_v3 != (int) event.values[2])
			        	{
			        		msgLock.lock();
			        		try
			        		{
			        			// Queued as val0 values[0], val1 values[1] and val2 values[2],
			        			// each truncated to an int.
			        			addMessage(AXIS, (int) event.values[1], (int) event.values[2], (int) event.values[0]);
			        		}
			        		finally
			        		{
			        			msgLock.unlock();
			        		}
			        	
			        		last_v1 = (int) event.values[0];
			        		last_v2 = (int) event.values[1];
			        		last_v3 = (int) event.values[2];
			        	}
			        }
			        
			        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			        {
			        	float v1 = event.values[0];
			        	float v2 = event.values[1];
			        	float v3 = event.values[2];
			        	
			        	if(last_v1_ != (int) v1 || last_v2_ != (int)v2 || last_v3_ != (int)v3)
			        	{
			        		msgLock.lock();
			        		try
			        		{
			        			// The message carries tenths while change detection compares whole
			        			// units. For example, x 0.37 is sent as 3, yet the next event only
			        			// queues if its integer part differs from 0.
			        			addMessage(ACCEL, (int)(v2 * 10), (int)(v3 * 10), (int)(v1*10));
			        		}
			        		finally
			        		{
			        			msgLock.unlock();
			        		}
			        	
				        	last_v1_ = (int) event.values[0];
				        	last_v2_ = (int) event.values[1];
				        	last_v3_ = (int) event.values[2];
			        	}
			        }
			        
			}
        	
        };
        
		/**
		 * Sets up both 100-slot queues, the key table and the sprites. The thread is not started
		 * here.
		 */
		public GameThread(SurfaceHolder surfaceHolder, Context context)
		{
			super();

			mTmpMessages = new ControlMessage[100];
            mMessages = new ControlMessage[100];
            
            for(int i = 0; i < 100; ++i)
            {
            	mTmpMessages[i] = new ControlMessage();
            	mMessages[i] = new ControlMessage();
            }
			
			mMode = 0;
			mAllow = false;
			mVisible = false;

			mSurfaceHolder = surfaceHolder;
			m_keys = new boolean[129];
			
			for(int i = 0; i < m_keys.length; ++i)
				m_keys[i] = false;
			
			Hub.DialogShown = false;
			
			mDbgPaint = new Paint();
			mDbgPaint.setSubpixelText(true);
			mDbgPaint.setAntiAlias(true);
			mDbgPaint.setStrokeWidth(5);
			mDbgPaint.setStrokeCap(Paint.Cap.ROUND);
			mDbgPaint.setTextSize(10);
			mDbgPaint.setTypeface(Typeface.create(Typeface.MONOSPACE,
					Typeface.NORMAL));
			mDbgPaint.setColor(Color.GREEN);

			mPauseSprite = new Sprite("pause", "img/common/pause.png");
			mOrientSprite = new Sprite("pause", "img/common/orient.png");
			mOrientSprite.setPos(167, 81);
			// Centres the pause image on the 320x480 logical screen. For example, a 100x40 image
			// lands at (110, 220).
			mPauseSprite.setPos(
					(320 - mPauseSprite.getBitmap().getWidth()) / 2,
					(480 - mPauseSprite.getBitmap().getHeight()) / 2);

			mSndBgSprite = new Sprite("snd_bg", "img/common/snd_bg.png");
			mSndOn = new Sprite("snd_bg", "img/common/ic_volume.png");
			mSndOff = new Sprite("snd_bg", "img/common/ic_volume_off.png");
			mSndProgress = new Sprite("snd_bg", "img/common/progress.png");

			mSndOn.setPos(135, 50);
			mSndOff.setPos(135, 50);
			mSndBgSprite.setPos(22, 23);
			mSndProgress.setPos(53, 114);
			mSndBgSprite.getPaint().setDither(true);
			mSndOn.getPaint().setDither(true);
			mSndOff.getPaint().setDither(true);
			mSndProgress.getPaint().setDither(true);
		}

		/**
		 * Takes the holder's monitor and does nothing else. Size changes are not used, because
		 * drawing always targets 320x480 or stretches to Hub.ScreenX by Hub.ScreenY.
		 */
		public void setSurfaceSize(int width, int height)
		{
			synchronized (mSurfaceHolder)
			{

			}
		}

		/**
		 * Only a running thread becomes paused. TimeQuantum is zeroed so nothing advances with a
		 * stale step.
		 */
		public void pause()
		{
	        pauseLock.lock();
			
	        try
	        {
	        	if(mMode == STATE_RUNNING)
	        		mMode = STATE_PAUSE;
	        	Hub.TimeQuantum = 0;
	        }
	        finally
	        {
	        	pauseLock.unlock();
	        }
		}

		/**
		 * Reads mMode without pauseLock.
		 */
		public boolean isPaused()
		{
			return (mMode == STATE_PAUSE);
		}

		public void unpause()
		{
	        pauseLock.lock();
			
	        try
	        {
			if(mMode == STATE_PAUSE)
			{
				mMode = STATE_RUNNING;
				Hub.TimeQuantum = 0;
				// Restarts the clock at the moment of unpausing, so the first frame after a pause
				// does not count the paused time as elapsed.
				Hub.LastTime = System.currentTimeMillis() + 0;
				Hub.CurTime = Hub.LastTime;
			}
	        }
	        finally
	        {
	        	pauseLock.unlock();
	        }
		}

		
		/**
		 * Advances the volume overlay by the current step even when it is not shown, then draws it
		 * only while the background sprite's colour is active.
		 */
		private void doDrawSoundVolume(Canvas canvas)
		{
			if (mSndBgSprite == null)
				return;
			
			doProcessSoundVolume(Hub.TimeQuantum);

				
			if (!mSndBgSprite.isColorActive())
				return;
				
				mSndBgSprite.draw(canvas);
				
				mSndOff.draw(canvas);
				mSndOn.draw(canvas);
				mSndProgress.draw(canvas);

		}

		private void doProcessSoundVolume(float quant)
		{
			if (mSndBgSprite == null)
				return;

			mSndBgSprite.processBase(quant);

			mSndOff.processBase(quant);
			mSndOn.processBase(quant);
			mSndProgress.processBase(quant);
		}
		
		/**
		 * Draws the active level, then the info strip when Hub.ShowInfo is set, and always the
		 * volume overlay last.
		 */
		private void doDraw(Canvas canvas)
		{
			if(canvas == null)
				return;
			
			if(Hub.Levels == null)
				return;
			
			Hub.Levels.draw(canvas);
			++framesDrawed;
			

			if(Hub.ShowInfo)
			{
			   // The info text is rebuilt at most once per 1000 ms of Hub.CurTime and reused on
			   // the frames in between.
			   if(Hub.CurTime - _prev >= 1000)
			    {
				float fps = 0.f;
				
				
				// Frames per second times 100, printed with two decimals
				if(Hub.TimeQuantum > 0)
					fps = (float)framesDrawed / (float)(Hub.CurTime - _prev) * 100000.f;
				
				int cnt, i, cnt1, cnt2, cnt3, cnt4;
				// With 30 frames over 1000 ms, fps is 3000. If the converted text is "3000" (cnt
				// 4), the loop below copies "30", adds '.', "00", and ends with "fps: 30.00" and
				// cnt1 10.
				cnt = Utils.IntConv((int)fps, str_tmp);
				
				cnt1 = 5;
				
				// With fewer than three characters no decimal point can be placed, so the text
				// becomes "fps: 0" with cnt1 6.
				if(cnt >= 3)
				{
					for(i = 5; i < (cnt - 2) + 5; ++i)
						fps_str[i] = str_tmp[i - 5];
					
					fps_str[(cnt - 2) + 5] = '.';
					fps_str[(cnt - 2) + 5 + 1] = str_tmp[cnt - 2];
					fps_str[(cnt - 2) + 5 + 2] = str_tmp[cnt - 1];
					cnt1 += cnt + 1;
				}
				else
				{
					fps_str[5] = '0';
					cnt1 += 1;
				}
				
				cnt = Utils.IntConv(Hub.Data.getProfileData().level, str_tmp);
				
				Utils.IntConv(0, str_tmp2);
				
				// Covers "|L", the level digits, '/', one digit, '|', a letter and '|'. For level
				// 12 (cnt 2) that is 8 chars, and the second copy of the level below raises cnt2
				// to 11.
				cnt2 = cnt + 2 + 1 + 1 + 1 + 1;
				
				for(i = 2; i < cnt + 2; ++i)
					lev_str[i] = str_tmp[i - 2];
				lev_str[cnt + 2] = '/';
				lev_str[cnt + 2 + 1] = str_tmp2[0];
				lev_str[cnt + 2 + 2] = '|';
				// R is shown when userExit is set, H otherwise.
				if(Hub.Data.getMainData().userExit)
					lev_str[cnt + 2 + 3] = 'R';
				else
					lev_str[cnt + 2 + 3] = 'H';
				lev_str[cnt + 2 + 3 + 1] = '|';
				
				int cnts = Utils.IntConv(Hub.Data.getProfileData().level, str_tmp);
					
				for(i = 0; i < cnts; ++i)
					lev_str[cnt + 2 + 4 + i + 1] = str_tmp[i];
				
				cnt2 += cnts + 1;
				
				// The free heap is cast to int, and cnt3 adds the 6 chars of "|mem: " before the
				// digits.
				cnt3 = Utils.IntConv((int)Runtime.getRuntime().freeMemory(), str_tmp);
				cnt3 += 6;
				
				for(i = 6; i < cnt3; ++i)
					mem_str[i] = str_tmp[i - 6];
				
				cnt4 = Utils.IntConv((int)Runtime.getRuntime().totalMemory(), str_tmp);
				cnt4 += 6;
				
				for(i = 6; i < cnt4; ++i)
					tot_mem_str[i] = str_tmp[i - 6];
				
				// Joins the four parts back to back into str_out. str_out_len is their total, used
				// when drawing.
				for(i = 0; i < cnt1; ++i)
					str_out[i] = fps_str[i];
				
				for(i = 0; i < cnt2; ++i)
					str_out[i + cnt1] = lev_str[i];
				
				for(i = 0; i < cnt3; ++i)
					str_out[i + cnt1 + cnt2] = mem_str[i];
				
				for(i = 0; i < cnt4; ++i)
					str_out[i + cnt1 + cnt2 + cnt3] = tot_mem_str[i];
				
				str_out_len = cnt1 + cnt2 + cnt3 + cnt4;
				
				_prev = Hub.CurTime;
				framesDrawed = 0;
			    }
			   
	            // _quants is only accumulated here.
	            _quants += Hub.TimeQuantum;
	            
	            
	            // A half-transparent black bar 12 pixels high sits behind the text, which is
	            // centred at x 160, the middle of the 320-wide logical screen.
	            mDbgPaint.setColor(Color.argb(128, 0, 0, 0));
	            mDbgPaint.setStyle(Paint.Style.FILL);
				canvas.drawRect(0, 0, 320, 12, mDbgPaint);
				
				mDbgPaint.setColor(Color.GREEN);
				mDbgPaint.setTextAlign(Paint.Align.CENTER);
	            canvas.drawText(str_out, 0, str_out_len, 160, 10, mDbgPaint);
			}
			
			doDrawSoundVolume(canvas);
		}
		 private long _prev = 0;
		 private int framesDrawed = 0;
		 private float _quants = 0.f;
		 /**
		  * Each prefix is copied into a padded buffer, so digits can be written after it without
		  * allocating a new array every second.
		  */
		 private char[] fps_str = Arrays.copyOf("fps: ".toCharArray(), 17);
		 private char[] lev_str = Arrays.copyOf("|L".toCharArray(), 26);
		 private char[] mem_str = Arrays.copyOf("|mem: ".toCharArray(), 18);
		 private char[] tot_mem_str = Arrays.copyOf(" from ".toCharArray(), 18);
		 private char[] str_tmp = new char[20];
		 private char[] str_tmp2 = new char[20];
		 private char[] str_out = new char[200];
		 
		 private int str_out_len = 0;
		 private Paint mDbgPaint ;
		 
		/**
		 * Runs Hub.CallManager before Hub.Levels, both with the same smoothed step in seconds.
		 */
		private void doProcess()
		{
			Hub.CallManager.process(Hub.TimeQuantum);
			Hub.Levels.process(Hub.TimeQuantum);
		}
		
		@Override
		public void run()
		{
			// Resets the clock so the first frame's step is computed from the start of the loop.
			Hub.TimeQuantum = 0;
			Hub.LastTime = System.currentTimeMillis() + 0;
			Hub.CurTime = Hub.LastTime;
			
			int delta = -1;
			
			// Target frame time in ms. A BaseFps of 30 gives (int)33.33, which is 33, and delta -1
			// means no frame cap.
			if(Hub.BaseFps > 0)
			  delta = (int)(1000.f / (float)Hub.BaseFps);
			
			mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
			
			// The game is started once, from this thread, before the mode becomes running.
			if(!Hub.Game.isStarted())
			   Hub.Game.startGame();

			Canvas c;
			
			mMode = STATE_RUNNING;

			while (Hub.ThreadRun)
			{
				// Idles in 100 ms sleeps until the surface is visible and go() has been called,
				// without touching the clock.
				if(!mVisible || !mAllow)
				{
					try
					{
						Thread.sleep(100);
					} 
					catch (InterruptedException e)
					{
					}
					continue;
				}
				
				Hub.CurTime = System.currentTimeMillis();
				// Blends the previous step with the elapsed seconds. For example, with an
				// inertness of 0.5, a previous step of 0.02 and 40 ms elapsed, the step becomes
				// 0.5*0.02 + 0.04*0.5 = 0.03.
				Hub.TimeQuantum = Hub.TimerInertness * (Hub.TimeQuantum) + (float)(Hub.CurTime - Hub.LastTime) / 1000.f * (1.f - Hub.TimerInertness);
				
				if(Hub.TimeQuantum < 0)
					Hub.TimeQuantum = 0;
				
				// Clamped to at most 0.1 s, so a long stall advances the game by at most one tenth
				// of a second.
				if(Hub.TimeQuantum > 0.1f) 
					Hub.TimeQuantum = 0.1f;
				
				Hub.LastTime = Hub.CurTime;
				
				
				// The input block counts down here, before the pause check, so it also runs out
				// while paused.
				if(mNoMsgDelay > 0.f)
				{
					mNoMsgDelay -= Hub.TimeQuantum;
					
					if(mNoMsgDelay < 0.f)
						mNoMsgDelay = 0.f;
				}
				
				// While paused, the loop redraws a dimmed frame with the pause image and skips
				// messages and processing, so queued input waits until it resumes.
				if(mMode == STATE_PAUSE)
				{
					c = null;
					
					try
					{
						c = mSurfaceHolder.lockCanvas(null);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					
					if (c != null)
		            {
		            	synchronized(mSurfaceHolder)
		            	{
		            	   // In orientation mode, only a black square and the orientation image
		            	   // are drawn, without the back buffer.
		            	   if(Hub.Orientation)
		            	   {
		            		mDbgPaint.setColor(Color.argb(255, 0, 0, 0));
			            	mDbgPaint.setStyle(Paint.Style.FILL);
			            	c.drawRect(0, 0, 480, 480, mDbgPaint);
			            
		            		mOrientSprite.draw(c);
		            	   }
		            	   else
		            	   {
		            		
		            		final Canvas drawCanvas = Hub.ScaleOn ? bmpCanvas : c;
		            		
		            	    doDraw(drawCanvas);
				            mDbgPaint.setColor(Color.argb(128, 0, 0, 0));
				            mDbgPaint.setStyle(Paint.Style.FILL);
				            // A half-transparent black layer covers the whole logical screen, then
				            // the pause image is re-centred using its current size.
				            drawCanvas.drawRect(0, 0, 320, 480, mDbgPaint);
				            mPauseSprite.setPos((320 - mPauseSprite.getWidth()) / 2, (480 - mPauseSprite.getHeight()) / 2);
				            mPauseSprite.draw(drawCanvas);
				            
				            if(Hub.ScaleOn)
				            {
				            	rtdst.set(0, 0, Hub.ScreenX, Hub.ScreenY);
				            	c.drawBitmap(canvasBitmap, rtsrc, rtdst, bmpPaint);
				            }
				            
		            	    }
		            	
		            	
		            	
		            	// This 50 ms sleep happens inside the synchronized block, before the
		            	// canvas is posted, and limits the paused redraw rate.
		            	try
		            	{
		            		Thread.sleep(50);
		            	}
		            	catch(Exception e)
		            	{
		            		
		            	}
		            	
		            	}
		            	
		            	mSurfaceHolder.unlockCanvasAndPost(c);
		            }
			
					
					continue;
				}
				
				// Holds the lock only for the copy, so UI and sensor threads can keep queuing
				// while records are handled below.
				msgLock.lock();
				
				try {
		            if(mMessageIterator > 0) {
		                flipMessages();
		                clearMessages();
		            }
		        } finally {
		            msgLock.unlock();
		        }

		        if (mTmpMessageIterator != 0) {
		      
		            for (int i = 0; i < mTmpMessageIterator; i++) {
		                // Records blanked to NONE by clearNonDlgMessagesSafe after the copy are
		                // skipped here.
		                if (mTmpMessages[i].message != NONE)
		                    Hub.Levels.handle(mTmpMessages[i]);
		            }
		            
		            clearTmpMessages();
		        
		            // Runs once after all records of the frame have been handled, and only on
		            // frames that had any.
		            Hub.Levels.dispatchAllGuiMessages();
		        }
		          
		        // Processing runs after input is handled and before drawing, so each frame draws
		        // the state that already includes its input.
		        doProcess();
		        
		        c = null;
				
				try
				{
					c = mSurfaceHolder.lockCanvas(null);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
				if (c != null)
	            {
	            	synchronized(mSurfaceHolder)
	            	{
	            		
	            		if(Hub.Orientation)
	            		{
	            			mDbgPaint.setColor(Color.argb(255, 0, 0, 0));
	            	        mDbgPaint.setStyle(Paint.Style.FILL);
	            	        c.drawRect(0, 0, 480, 480, mDbgPaint);
	            	        
	            			mOrientSprite.draw(c);
	            		}
	            		else
	            		{
	            		// With scaling on, the level draws into the 320x480 bitmap, which is then
	            		// stretched to Hub.ScreenX by Hub.ScreenY. Otherwise it draws straight
	            		// onto the surface.
	            		if(Hub.ScaleOn)
	            		{
	            		    doDraw(bmpCanvas);
		            		rtdst.set(0, 0, Hub.ScreenX, Hub.ScreenY);
		            		c.drawBitmap(canvasBitmap, rtsrc, rtdst, bmpPaint);
	            		}
	            		else
	            		{
	            			doDraw(c);	
	            		}
	            	    }
	            	
	            	}
	            	
	            	mSurfaceHolder.unlockCanvasAndPost(c);
	            }
				
				
				// Wait out the rest of the frame time
				if(delta != -1 && System.currentTimeMillis() - Hub.CurTime < delta)
				{
				  // For example, with delta 33 and a frame that began at 1000 ms and finished at
				  // 1020 ms, this sleeps 13 ms. A frame longer than delta does not sleep.
				  final long sleep_time = ((Hub.CurTime + delta) - System.currentTimeMillis() < 0) ? 0 : ((Hub.CurTime + delta) - System.currentTimeMillis());
				  if (sleep_time > 0)
				  {
					try 
					{
						Thread.sleep(sleep_time);
					}
					catch(InterruptedException e)
					{
					}
	              }
				}
	            }
		    }
    }
	
	/**
	 * Creates the thread without starting it and with mAllow false. surfaceCreated starts it, and
	 * go() lets the loop run.
	 */
	public GameProcessor(Context context)
	{
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);

		mHolder = getHolder();
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
		mHolder.addCallback(this);
		
		// Must be true before the thread starts, because run exits as soon as it reads false.
		Hub.ThreadRun = true;

			mThread = new GameThread(mHolder, Hub.MainContext);
			mThread.mAllow = false;
	}
	
	public void go()
	{
		mThread.mAllow = true;
	}

	public GameThread getThread()
	{
		return mThread;
	}
	

	private GameThread mThread = null;
	private SurfaceHolder mHolder = null;

	/**
	 * Losing focus makes the loop idle and makes sensor events be ignored, and regaining focus
	 * resumes both.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		super.onWindowFocusChanged(hasWindowFocus);

		if (mThread != null)
		{
			if (!hasWindowFocus)
				mThread.mVisible = false;
			else
				mThread.mVisible = true;
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height)
	{
		
	}

	/**
	 * Starting an already started thread throws IllegalThreadStateException, which is caught and
	 * printed, so a second surface creation only sets mVisible.
	 */
	public void surfaceCreated(SurfaceHolder holder)
	{
		if (mThread != null)
		{
			mThread.mVisible = true;
			try
			{
		        mThread.start();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}


	/**
	 * Only stops drawing. The thread keeps looping in 100 ms sleeps until killThread.
	 */
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		if (mThread != null)
			mThread.mVisible = false;
	}
	
	
	/**
	 * Clearing ThreadRun ends the loop after the frame in progress, and join waits for that before
	 * the reference is dropped.
	 */
	public void killThread()
	{
		if (mThread != null)
		{
		    Hub.ThreadRun = false;
		    
		    boolean retry = true;
		    
		    // An interrupt retries the join, while any other exception is logged and stops
		    // waiting.
		    while (retry)
		    {
			    try
			    {
				    mThread.join();
				    retry = false;
			    } 
			    catch (InterruptedException e)
			    {
			    }
			    catch (Exception e)
			    {
			    	Hub.Log(e);
			    	break;
			    }
		    }

		    mThread = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		try
		{
			// Blocks the UI thread for 50 ms on every key press.
			Thread.sleep(50);
		} 
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
        
		// On the very first key press, DPAD_CENTER turns on EmergencyStart; releasing it turns it
		// off.
		if(firstPress)
		{
			firstPress = false;
			
			if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
			    Hub.EmergencyStart = true;
		}
		
		// MENU and BACK are consumed on key down and acted on only at key up.
		if (keyCode == KeyEvent.KEYCODE_MENU
			|| keyCode == KeyEvent.KEYCODE_BACK)
		{
			return true;
		}

		// Call and volume keys go to the system. While the thread exists and is paused, every
		// other key is refused too, so no KEY_DOWN is queued.
		if (keyCode == KeyEvent.KEYCODE_CALL
			|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
			|| keyCode == KeyEvent.KEYCODE_VOLUME_UP
			|| (mThread != null && (mThread == null || mThread.isPaused()))
			)
		{
			return false;
		}

		if (mThread != null)
		{
			return mThread.doKeyDown(keyCode, msg);
		}
		else
			return false;
	}

	/**
	 * Also blocks the UI thread for 50 ms. Menu, Back and DPAD_CENTER are acted on here rather
	 * than passed to the game.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg)
	{

		try
		{
			Thread.sleep(50);
		} 
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		// Clears the flag that the first onKeyDown may have set.
		if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
		    Hub.EmergencyStart = false;

		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			Hub.MainContext.openOptionsMenu();
		} else if (keyCode == KeyEvent.KEYCODE_CALL)
		{
			return false;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			return false;
		} else if (mThread == null)
		{
			return false;
		}

		else if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back while paused with no dialog or fade resumes the game and its looping sounds.
			// Back while running opens a dialog that depends on the active level.
			if (!Hub.DialogShown && !Hub.FadeShown
					&& (mThread != null && mThread.isPaused()))
			{
				Hub.ResumeGame();
				
				if(Hub.Sound != null)
					Hub.Sound.resumeLoopSounds();
			}
			else if (!Hub.DialogShown && !Hub.FadeShown
					&& (mThread != null && !mThread.isPaused()))
			{
				AlertDialog.Builder dlgbldr;
				
				if (Hub.MainContext != null)
				{
					// On the menu level the dialog only offers to quit, and the YES button does
					// the same as EXIT_GAME_FROM_DRAW_THREAD.
					if(Hub.Levels.getActiveGameName().equals("menu"))
					{
						if(Hub.Processor != null && Hub.Processor.getThread() != null)
							Hub.Processor.getThread().pause();
						
					    dlgbldr = new AlertDialog.Builder(Hub.MainContext);
					    dlgbldr.setIcon(R.drawable.saveandexit);
			     	    dlgbldr.setTitle("Tap'n'Feed Free");
				     	dlgbldr.setMessage("Quit application?");
				     	dlgbldr.setCancelable(false);
				     	dlgbldr.setPositiveButton("YES", new DialogInterface.OnClickListener() 
				     	{
					        public void onClick(DialogInterface dialog, int whichButton) 
			     	        {
			     		    	Hub.Data.getMainData().userExit = true;
			     		    	Hub.PauseGame();
			     		        Hub.Data.saveAll();
			     		        Hub.DialogShown = false;
                                Hub.ExitGame();						
		     		        }
			     	    });
				     	
				        dlgbldr.setNegativeButton("NO",new DialogInterface.OnClickListener() 
				        {
			             public void onClick(DialogInterface dialog, int whichButton) 
			             {
			            	 if(Hub.Processor != null && Hub.Processor.getThread() != null)
			            		Hub.Processor.getThread().unpause();
			            	 
			            	 Hub.DialogShown = false;
			             }
				        });
				         
				       Hub.DialogShown = true;
				       dlgbldr.show();
					}
					else
					if(Hub.Levels.get("menu") == null || 
							Hub.Levels.getActiveGameName().equals("loading") || 
							Hub.Levels.getActiveGameName().length() == 0)
					{
						// Back is consumed with no dialog when there is no menu level, while
						// loading is active, or when no level name is set.
						return true;
					}
					else
					{
						if(Hub.Processor != null && Hub.Processor.getThread() != null)
							Hub.Processor.getThread().pause();
						
					    dlgbldr = new AlertDialog.Builder(Hub.MainContext);
					    dlgbldr.setIcon(R.drawable.saveandexit);
			     	    dlgbldr.setTitle("Tap'n'Feed Free");
				        dlgbldr.setCancelable(false);
				        
				        // Unpauses, marks userExit, saves and stops the loop sounds, first ending
				        // the final level through proceedWithFinal, then restarts the menu level
				        // from its first page.
				        dlgbldr.setPositiveButton("RETURN TO MENU", new DialogInterface.OnClickListener() 
				        {
						     public void onClick(DialogInterface dialog, int whichButton) 
			     	         {
			     	        	 if(Hub.Processor != null && Hub.Processor.getThread() != null)
			     	        		 Hub.Processor.getThread().unpause();
			     	        	 
			     		    	Hub.DialogShown = false;
			     		    	
			     		    	Hub.Data.getMainData().userExit = true;
			     		        
					     	        Hub.Data.saveAll();
					     	        Hub.Sound.stopLoopSounds();
	
					     	        if(Hub.Levels != null)
					     	        {
					     	        	if(Hub.Levels.getActiveGameName().equals("final"))
					     	        		Hub.Game.proceedWithFinal();
					     	        	
					     	        	MenuLevel ml = (MenuLevel)Hub.Levels.get("menu");
					     	        	if(ml != null)
					     	        	{
					     	        		ml.resetPageNo();
						     	        	Hub.Game.startGameLevel("menu");
					     	        	}
					     	        }
		     		        }
				        });

				        // Saves with userExit false, so the debug strip would show H, then pauses
				        // and exits. The RETURN and quit paths set it to true.
				        dlgbldr.setNeutralButton("SAVE AND EXIT", new DialogInterface.OnClickListener() 
				        {
			     		     public void onClick(DialogInterface dialog, int whichButton) 
			     	         {
			     		    	Hub.DialogShown = false;
			     		    	
			     	        	 if(Hub.Data != null)
			     		    	 {
			     		    		Hub.Data.getMainData().userExit = false;
			     		    	    Hub.PauseGame();
					     	        Hub.Data.saveAll();
					     	        Hub.ExitGame();
			     		    	 }
		     		        }
				        });
				         
				        dlgbldr.setNegativeButton("CANCEL",new DialogInterface.OnClickListener() 
				        {
			     	           public void onClick(DialogInterface dialog, int whichButton) 
			     	           {
			     	        	   if(Hub.Processor != null && Hub.Processor.getThread() != null)
			     	        	   Hub.Processor.getThread().unpause();
			     		    	 
			     		    	   Hub.DialogShown = false;
			     		       }
				        });
				         
				       Hub.DialogShown = true;
				       dlgbldr.show();
					}
				}
			}
			else
			{
				// Reached when a dialog or fade is up. Back then only clears DialogShown, and any
				// visible dialog remains.
				Hub.DialogShown = false;
			}
		}
		else
		{
			// Keys other than Menu, Call, volume and Back go to the game queue as KEY_UP.
			return mThread.doKeyUp(keyCode, msg);
		}

		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
        try
        {
        	// Sleeps on the UI thread for Hub.TouchSleepInterval ms before each touch is handled,
        	// which slows the stream of move events.
        	Thread.sleep(Hub.TouchSleepInterval);
        } 
        catch (InterruptedException e)
        {
        	e.printStackTrace();
        }
        
		// Touches are dropped in orientation mode, during a fade, with a dialog shown or while
		// paused, so none of them reach the queue.
		if (Hub.Orientation ||
			mThread == null ||
			Hub.FadeShown || 
			Hub.DialogShown || 
			(mThread != null && mThread.isPaused()))
			return false;
		else if (mThread != null)
			return mThread.doTouchEvent(event);

		else
			return false;
	}


}
