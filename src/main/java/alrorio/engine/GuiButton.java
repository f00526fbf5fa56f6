/*
 * A GuiElement button that chooses a sprite frame by state and draws a text label over it. update
 * starts a press on TOUCH_DOWN and sets a 0.3 timer. process counts that timer down, then releases
 * the button and raises mJustUnpressed, which isJustUnpressed reports once. While the button is
 * pressed, frame 1 is shown and the label moves by the bias.
 */
package alrorio.engine;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;

import alrorio.feeding_lite.Hub;

public class GuiButton extends GuiElement
{
    private boolean pressed = false;
    private String mText = null;
    private Paint mTextPaint = null;
    private Point mOffset = new Point(0, 0);
    private Point mBias = new Point(0, 1);
    private float mTime = 0;
    public boolean mJustUnpressed = false;
    public boolean animable = true;
    public int userValue = 0;
    
    /**
     * Read-and-clear: returns true once for each release, then false until the next one.
     */
    public boolean isJustUnpressed() {
    	boolean ret = false;
    	if (mJustUnpressed) {
    		mJustUnpressed = false;
    		ret = true;
    	}
    	return ret;
    }
    
    /**
     * The text paint starts at size 10, serif, anti-aliased and opaque white.
     */
    public  GuiButton(String name, String fname, int frames_per_line, int frames_total, String text_)
    {
        super(name, fname, frames_per_line, frames_total);
        mText = text_;
        mTextPaint = new Paint();
        mTextPaint.setSubpixelText(true);
        mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(10);
		mTextPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
		setTypeColor(1,1,1,1);
    }

    public void draw(Canvas canvas) {
    	
    	if (isVisible()==false) return;
    	
    	// With no scale, rotation or skew, the label is drawn at absolute coordinates. Otherwise
    	// the canvas takes the element's matrix and the label is drawn in its local space.
    	if (isJustTranslateFlag())
        {
        	if (getBitmap()!=null) {
        		// Frame 0 is normal, 1 pressed and 2 disabled. Frame 2 is used only when the sheet
        		// has more than two frames, so a two-frame sheet shows frame 0 when disabled.
        		if (animable) {
        			if (pressed==false) {
        				if (isEnabled()==false && getFramesCount()>2) 
        					setCurFrame(2);
        				else
        					setCurFrame(0);
        			}
        			else
        				setCurFrame(1);
        		}
		    	super.draw(canvas);
        	}
	    	// The label follows the sprite's alpha, halved when disabled: an alpha of 200 gives
	    	// 100.
	    	int a = getPaint().getAlpha();
	    	if (isEnabled()) {
	    		if (mTextPaint.getAlpha()!=a) mTextPaint.setAlpha(a);
	    	}
	    	else {
	    		if (mTextPaint.getAlpha()!=(a/2)) mTextPaint.setAlpha(a/2);
	    	}
	        if (mText!=null) {
		        if (pressed==false)
		        	canvas.drawText(mText, getX()+mOffset.x, getY()+mOffset.y, mTextPaint);
		        else
		        	canvas.drawText(mText, getX()+mOffset.x+mBias.x, getY()+mOffset.y+mBias.y, mTextPaint);
	        }
        }
        else
        {
        	if (getBitmap()!=null) {
        		if (animable) {
        			if (pressed==false) {
        				if (isEnabled()==false && getFramesCount()>2) 
        					setCurFrame(2);
        				else
        					setCurFrame(0);
        			}
        			else
        				setCurFrame(1);
        		}
		    	super.draw(canvas);
        	}
        	// setMatrix replaces the canvas matrix, so save and restore put the previous one back
        	// for later drawing.
        	canvas.save();
        	canvas.setMatrix(getMatrix());
        	int a = getPaint().getAlpha();
	    	if (isEnabled()) {
	    		if (mTextPaint.getAlpha()!=a) mTextPaint.setAlpha(a);
	    	}
	    	else {
	    		if (mTextPaint.getAlpha()!=(a/2)) mTextPaint.setAlpha(a/2);
	    	}
	        if (mText!=null) {
		        if (pressed==false)
		        	canvas.drawText(mText, mOffset.x, mOffset.y, mTextPaint);
		        else
		        	canvas.drawText(mText, mOffset.x+mBias.x, mOffset.y+mBias.y, mTextPaint);
	        }
	        canvas.restore();
        }
        
    }
    
    public boolean update(GameProcessor.ControlMessage msg) {
    	boolean res = super.update(msg);
    	// A press is accepted only when the base class accepts the message, the message is
    	// TOUCH_DOWN, and the button is not already pressed. A repeat during the press window
    	// returns false.
    	if ( (!res) || (msg.message!=GameProcessor.TOUCH_DOWN || pressed)==true ) return false;
    	// The press ends once process has counted the 0.3 timer down, however long the touch is
    	// held.
    	pressed = true;
    	mTime = 0.3f;
    	return true;
    }
    
    public String getText() {
    	return mText;
    }
 
    public void setText(String text) {
    	mText = text;
    }
 
    public Point getOffset() {
    	return mOffset;
    }
    
    public void setOffset(int offsetX, int offsetY) {
    	mOffset.x = offsetX;
    	mOffset.y = offsetY;
    }
    
    public void setTextSize(float size) {
    	mTextPaint.setTextSize(size);
    }
    
    public float getTextSize() {
    	return mTextPaint.getTextSize();
    }
    
    public void setTypeface(Typeface typeface) {
    	mTextPaint.setTypeface(typeface);
    }
    
    /**
     * An empty path leaves the current typeface in place.
     */
    public void setTypefaceFromAsset(String font_path) {
        Typeface mFont = null;
        if (font_path.length()>0) mFont = Typeface.createFromAsset(
        																	Hub.MainContext.getAssets(), font_path);
        if (mFont!=null) setTypeface(mFont);
    }
    
    public Typeface getTypeFace() {
    	return mTextPaint.getTypeface();
    }
    
    /**
     * Same conversion as GraphicElement.applyColor: 0.5 gives 127, and values outside 0..1 are
     * clamped.
     */
    public void setTypeColor(float a_, float r_, float g_, float b_) {
		int a = (int)(a_*255);if (a>255) a = 255;if (a<0) a = 0;
		int r = (int)(r_*255);if (r>255) r = 255;if (r<0) r = 0;
		int g = (int)(g_*255);if (g>255) g = 255;if (g<0) g = 0;
		int b = (int)(b_*255);if (b>255) b = 255;if (b<0) b = 0;
		mTextPaint.setARGB(a, r, g, b);
    }
    
    public void setTypeColor(int color) {
    	mTextPaint.setColor(color);
    }
    
    //0 - a
    //1 - r
    //2 - g
    //3 - b
    public void getTypeColor(float[] ret_val) {
    	// Arrays shorter than four are left untouched.
    	if (ret_val.length>=4) {
    		int color = mTextPaint.getColor();
    		ret_val[0] = Color.alpha(color)/255.0f;
    		ret_val[1] = Color.red(color)/255.0f;
    		ret_val[2] = Color.green(color)/255.0f;
    		ret_val[3] = Color.blue(color)/255.0f;
    	}
    }
    
    public Point getBias() {
    	return mBias;
    }
    
    public void setBias(int biasX, int biasY) {
    	mBias.x = biasX;
    	mBias.y = biasY;
    }
    
	public void process(float timeQuant) {
		super.process(timeQuant);
    	// Example: with steps of 0.2, the first call leaves 0.1 and the second reaches -0.1, which
    	// is clamped to 0 and releases the button.
    	if (mTime!=0) {
    		mTime -= timeQuant;
    		if (mTime<=0) {
    			mTime = 0;
    			pressed = false;
    			mJustUnpressed = true;
    		}
    	}
	}
	
}
