/*
 * Shows a news panel built from the news.dat file. check must run first: it validates and parses
 * the file and, on success, creates the background, button, text and picture and sets their
 * positions. After that, process runs the countdown and animations, draw paints the panel, and
 * handle turns taps into closing the panel or arming a launch. Touches are ignored while the
 * countdown mCnt is above zero. An armed launch happens inside draw once the short post-tap
 * countdown ends, which deletes the file and opens the first link.
 */
package alrorio.feeding_lite;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;

import alrorio.engine.DynValue;
import alrorio.engine.GameProcessor;
import alrorio.engine.Sprite;
import alrorio.engine.TextAg;
import alrorio.engine.Utils;

public class NewsHolder {
	
	private Sprite mNewsButton = null;
	private TextAg mNewsText = null;
	private Sprite mNewsBg = null;
	private Bitmap mNewsPic = null;	

	/**
	 * Set only by a check that parses the whole file. draw, handle and process do nothing while it
	 * is false, which keeps them away from the sprites that uninit nulls.
	 */
	private boolean mActive = false;
	private DynValue mTextPos = new DynValue();	
	private String mNews = "";
	private String mLink1 = "";
	private String mLink2 = "";
	private int mNewsType = 0;
	/**
	 * Countdown in the units process receives: 3 after check and 0.3 after a tap. Input is ignored
	 * while it is above zero.
	 */
	private float mCnt = 0;
	/**
	 * Set by a tap on the button or picture; draw acts on it only after mCnt has run out.
	 */
	private boolean mLaunch = false;
	private Paint mPaint  = new Paint();
	
	private int butt_offx = 243;
	private int butt_offy = 68;
	private int pic_offx = 8;
	private int pic_offy = 27;
	private int text_offx = 10;
	private int text_offy = 38;
	/**
	 * Extra x shift of the text past the picture: the picture width plus 8, or 0 when there is no
	 * picture.
	 */
	private int text_from_pic_offx = -1;
	private int origin_x = -1;
	private int origin_y = -1;
	private int vertical_off = -1;

	
	public boolean isActive(){
		return mActive;
	}
	
	/**
	 * True when count bytes starting at offset fit before the last 4 bytes, which hold the
	 * checksum. count is a long so that 2L * len cannot overflow, and a negative length read from
	 * the file fails the count >= 0 test.
	 */
	private static boolean hasBytes(byte[] data, int offset, long count) {
		return count >= 0 && offset >= 0 && offset + count <= data.length - 4;
	}
	

	/**
	 * Clears the text fields, then reads news.dat, whose trailing 4 bytes hold a CRC-32 of
	 * everything before them, as OnlineRequester writes it. A missing or truncated field returns
	 * before mActive is set.
	 */
	public void check(){
		mNews = "";
		mLink1 = "";
		mLink2 = "";
		mNewsType = 0;
		byte[] respond = Utils.readData("news.dat");
		if (respond == null || respond.length < 4)
			return;
		int crc32 = Utils.crc32(respond, 0, respond.length - 4);
		int crc_stored = Utils.intFromByteArr(respond, respond.length - 4);
		if (crc32 != crc_stored) {
			Hub.Log("News system: crc check error");
			return;
		}
		// skip the leading byte and the 4-byte news code
		int marker = 1;
				
		marker+=4;
		// A single type byte follows the code; type 0 is the only one that shows the button.
		if (!hasBytes(respond, marker, 1))
			return;
		mNewsType = respond[marker];
		marker++;
		
		
		int len;		
		char[] tmp;
		int i;
		
		if (!hasBytes(respond, marker, 2))
			return;
		// Each string is a 16-bit char count followed by two bytes per char, so a count of 5 needs
		// 10 more bytes before the checksum.
		len = Utils.int16FromByteArr(respond, marker);
		marker+=2;
		if (!hasBytes(respond, marker, 2L * len))
			return;
		tmp = new char[len];
		for(i = 0; i < len; i++)
		{
			tmp[i] = Utils.charFromByteArr(respond, marker);				
			marker+=2;
		}			
		if (len > 0)
			mNews = new String(tmp);
		
		if (!hasBytes(respond, marker, 2))
			return;
		len = Utils.int16FromByteArr(respond, marker);
		marker+=2;
		if (!hasBytes(respond, marker, 2L * len))
			return;
		tmp = new char[len];
		for(i = 0; i < len; i++)
		{
			tmp[i] = Utils.charFromByteArr(respond, marker);				
			marker+=2;
		}			
		if (len > 0)
			mLink1 = new String(tmp);
		
		if (!hasBytes(respond, marker, 2))
			return;
		len = Utils.int16FromByteArr(respond, marker);
		marker+=2;
		if (!hasBytes(respond, marker, 2L * len))
			return;
		tmp = new char[len];
		for(i = 0; i < len; i++)
		{
			tmp[i] = Utils.charFromByteArr(respond, marker);				
			marker+=2;
		}			
		if (len > 0)
			mLink2 = new String(tmp);
		
		if (!hasBytes(respond, marker, 4))
			return;
		// The picture is a 4-byte length followed by that many image bytes; mNewsPic stays null if
		// decoding fails, and the panel is still shown without it.
		int piclen = Utils.intFromByteArr(respond,marker);
		marker += 4;
		if (!hasBytes(respond, marker, piclen))
			return;
		
		byte[] pic = new byte[piclen];
		System.arraycopy(respond, marker, pic, 0, piclen);
		try{
			mNewsPic = BitmapFactory.decodeByteArray(pic , 0, pic.length);
		} catch(Exception ex){
			mNewsPic = null;
		}
				
		mActive = true;
		mNewsText = new TextAg();
		mNewsText.setFontSize(14);
		mNewsText.setText(mNews.replaceAll("\\r", ""));
		mNewsBg = new Sprite("bg", "img/common/news_bg.png");	
		mNewsButton = new Sprite("button", "img/common/btn_news.png", 1,2, false, true);
				
		// Centres the background within a width of 320 and puts its bottom 3 pixels above 480; for
		// example, a 300x100 background gives an origin of (10, 377).
		origin_x = (320-mNewsBg.getWidth())/2;
		origin_y = 480 - mNewsBg.getHeight() - 3;
		
		// The first positions lie vertical_off (background height plus 10) below the ones given in
		// the calls with the extra argument 1.
		vertical_off = mNewsBg.getHeight()+10;
		
		mNewsBg.setPos(origin_x, origin_y + vertical_off);
		mNewsBg.setPos(origin_x, origin_y, 1);
		mNewsBg.setVisible(true);
		
		if (mNewsType == 0)
		{
			
			mNewsButton.setVisible(true);
			mNewsButton.setPos(origin_x + butt_offx, origin_y + butt_offy + vertical_off);
			mNewsButton.setPos(origin_x + butt_offx, origin_y + butt_offy, 1);
		}else mNewsButton.setVisible(false);
		
				
		text_from_pic_offx = 0;
		if (mNewsPic != null)
			text_from_pic_offx = mNewsPic.getWidth()+8;
		
		// draw reads mTextPos.V[0] and V[1] as the x and y of the text and picture on each frame,
		// so these follow what process updates.
		mTextPos.set(0,  origin_x , origin_y + vertical_off);
		mTextPos.set(1,  origin_x , origin_y);
		
				
		mCnt = 3;
		mLaunch = false;
		return;		
		
	}
	
	public void draw(Canvas canvas)
	{
		if(mActive == true)
		{
			mNewsBg.draw(canvas);
			mNewsButton.draw(canvas);
			mNewsText.posX = (int) mTextPos.V[0] + text_offx + text_from_pic_offx;
			mNewsText.posY = (int) mTextPos.V[1] + text_offy;
			mNewsText.draw(canvas);
			
			if (mNewsPic != null)
			canvas.drawBitmap(mNewsPic, mTextPos.V[0] + pic_offx, 
									mTextPos.V[1] + pic_offy, 
									mPaint);
			
			// The launch waits until the post-tap countdown is over. It then releases the sprites,
			// clears userExit, saves, deletes news.dat and opens mLink1 with ACTION_VIEW; failures
			// in deleting or launching are swallowed.
			if (mCnt > 0)
				return;
			if(mLaunch == false)
				return;
			uninit();
			mActive = false;			
			Hub.Data.getMainData().userExit = false;
			Hub.Data.saveAll();
			
			try{
				Hub.MainContext.deleteFile("news.dat");
			} catch(Exception ex) {}
			
			try{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri u = Uri.parse( mLink1 );
			intent.setData( u );
			Hub.MainContext.startActivity(intent);
			}catch(Exception ex){}
		}
	}
	
	public void handle(GameProcessor.ControlMessage msg){
		if (mActive == false)
			return;
		if (mCnt > 0)
			return;
		if (mLaunch == true)
			return;
		
		if (msg.message == GameProcessor.TOUCH_UP){			
			
			// The close area is a 44-pixel square at (origin_x + 272, origin_y - 5); a tap there
			// deletes the file and hides the panel.
			if (msg.val1 < origin_x + 272 || msg.val1 > origin_x + 272+44 || msg.val2 < origin_y-5 || msg.val2 > origin_y-5+44)
				{}
			else
			{
				try{
					Hub.MainContext.deleteFile("news.dat");
				} catch(Exception ex) {}
				uninit();
				mActive = false;
			}
			
			// After a close, uninit has nulled the button and the picture, so these checks stop
			// the hit tests that follow.
			if(mNewsType != 0)
				return;
			if(mNewsButton == null)
				return;
			
			if (msg.val1 < origin_x + butt_offx || msg.val1 > origin_x + butt_offx + mNewsButton.getWidth() || msg.val2 < origin_y + butt_offy || msg.val2 > origin_y + butt_offy + mNewsButton.getHeight())
				{}
			else
			{
				mLaunch = true;
				mCnt = 0.3f;
				mNewsButton.setCurFrame(1);
			}
			
			if (mNewsPic != null)
				if (msg.val1 < origin_x + pic_offx || msg.val1 > origin_x + pic_offx + mNewsPic.getWidth() || msg.val2 < origin_y + pic_offy || msg.val2 > origin_y + pic_offy + mNewsPic.getHeight())
				{}
				else
				{
					mLaunch = true;
					mNewsButton.setCurFrame(1);
					mCnt = 0.3f;
				}
		}
	}
	
	/**
	 * Counts mCnt down by quant; starting from 3 with a quant of 0.5, touches are accepted after
	 * six calls.
	 */
	public void process(float quant)
	{
		if (mActive == false)
			return;
		if (mCnt > 0)
			mCnt -= quant;
		
		mNewsButton.processBase(quant);
		mNewsBg.processBase(quant);
		mTextPos.update(quant);
	}
	
	/**
	 * Releases the sprites with done() and drops every reference, which is why callers clear
	 * mActive along with it.
	 */
	private void uninit()
	{
		mNewsPic = null;
		
		if (mNewsBg != null)
		{
			mNewsBg.done();
			mNewsBg = null;
		}
		if (mNewsButton != null)
		{
			mNewsButton.done();
			mNewsButton = null;
		}
		mNewsText = null;
	}

}
