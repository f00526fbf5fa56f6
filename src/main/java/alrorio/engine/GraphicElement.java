/*
 * Base for drawable elements that keep a transform (position, pivot, scale, skew, rotation) and an
 * ARGB colour, and turn them into an android Matrix and Paint that subclasses draw with. Values
 * change in one of two ways. The untimed setters rebuild at once. The timed setters start DynValue
 * animations, which processBase advances each frame, and processBase also runs optional generator
 * callbacks. The *_val arrays hold current values and the *_done arrays hold what the matrix and
 * paint were last built from; processBase compares the two to decide when to call apply and
 * applyColor. Subclass work goes in process, which processBase calls last.
 */
package alrorio.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;

import alrorio.feeding_lite.Hub;

public abstract class GraphicElement
{	
	/**
	 * Integer mode codes; each value is the index into sModes and into ESpriteModesStrings, so all
	 * three lists must stay in the same order.
	 */
	public static class ESpriteModes
	{
		public static final int Clear = 0;
		public static final int Src = 1;
		public static final int Dst = 2;
		public static final int SrcOver = 3;
		public static final int DstOver = 4;
		public static final int SrcIn = 5;
		public static final int DstIn = 6;
		public static final int SrcOut = 7;
		public static final int DstOut = 8;
		public static final int SrcATop = 9;
		public static final int DstATop = 10;
		public static final int Xor = 11;
		public static final int Darken = 12;
		public static final int Lighten = 13;
		public static final int Multiply = 14;
		public static final int Screen = 15;
		/**
		 * None has no entry in sModes; setMode maps it to a null Xfermode instead.
		 */
		public static final int None = 16;
	}
	
    /**
     * Shared by every element; 16 entries, indices 0 to 15 matching the ESpriteModes codes.
     */
    private static final Xfermode[] sModes = {
        new PorterDuffXfermode(PorterDuff.Mode.CLEAR),
        new PorterDuffXfermode(PorterDuff.Mode.SRC),
        new PorterDuffXfermode(PorterDuff.Mode.DST),
        new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER),
        new PorterDuffXfermode(PorterDuff.Mode.DST_OVER),
        new PorterDuffXfermode(PorterDuff.Mode.SRC_IN),
        new PorterDuffXfermode(PorterDuff.Mode.DST_IN),
        new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT),
        new PorterDuffXfermode(PorterDuff.Mode.DST_OUT),
        new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP),
        new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP),
        new PorterDuffXfermode(PorterDuff.Mode.XOR),
        new PorterDuffXfermode(PorterDuff.Mode.DARKEN),
        new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN),
        new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY),
        new PorterDuffXfermode(PorterDuff.Mode.SCREEN)
    };
	
    /**
     * Display names indexed by the same codes, 17 entries including None.
     */
    public static final String[] ESpriteModesStrings = {
        "Clear",
        "Src",
        "Dst",
        "SrcOver",
        "DstOver",
        "SrcIn",
        "DstIn",
        "SrcOut",
        "DstOut",
        "SrcATop",
        "DstATop",
        "Xor",
        "Darken",
        "Lighten",
        "Multiply",
        "Screen",
        "None"		
    };
	
    /**
     * Field initialisers run before this body, so the value arrays already exist when each
     * DynValue is given one of them. applyColor then sets the paint to opaque white from the
     * initial colour {1,1,1,1}. The matrix is left as identity and apply is not called here.
     */
    public GraphicElement(String name) {
        mName = name;
        mMatrix.reset();
        
        dynRot = new DynValue(rot_val);
        dynPos = new DynValue(pos_val);
        dynScale = new DynValue(scale_val);
        dynSkew = new DynValue(skew_val);
        dynColor = new DynValue(color_val);
        applyColor();
    }

    public void process(float timeQuant) {
    }
    
    /**
     * Exact float comparisons, so a scale of 0.9999 counts as a full transform.
     */
    private boolean isJustTranslate() {
    	return (scale_val[0]==1 && scale_val[1]==1 && rot_val[0]==0
    	&& skew_val[0]==0 && skew_val[1]==0);
    }

    /**
     * Cached by apply, so callers can choose a plain offset draw without recomputing the test.
     */
    public boolean isJustTranslateFlag() {
    	return mJustTranslateFlag;
    }
        
    public float getXBeforeGen() {
    	return pos_val[0];
    }

    public float getYBeforeGen() {
    	return pos_val[1];
    }
    
    /**
     * Includes this frame's position-generator offset (_p1, _p2), which processBase adds for the
     * matrix but then removes from pos_val; getXBeforeGen returns the position without it.
     */
    public float getX() {
    	return pos_val[0]+_p1;
    }

    public float getY() {
    	return pos_val[1]+_p2;
    }
    
    public float getPivotX() {
    	return pivot_val[0];
    }

    public float getPivotY() {
    	return pivot_val[1];
    }
    
    public float getScaleX() {
    	return scale_val[0];
    }

    public float getScaleY() {
    	return scale_val[1];
    }
    
    public float getRot() {
    	return rot_val[0];
    }
    
    public float getSkewX() {
    	return skew_val[0];
    }

    public float getSkewY() {
    	return skew_val[1];
    }
    
    public Matrix getMatrix() {
    	return mMatrix;
    }
    
    /**
     * The timed setters default to linear interpolation and only start the animation; the matrix
     * changes later, as processBase advances it.
     */
    public void setPos(float x, float y, float time) {
    	setPos(x, y, time, DynValue.IR_LINEAR);
    }
    
    public void setSkew(float x, float y, float time) {
    	setSkew(x, y, time, DynValue.IR_LINEAR);
    }
    
    public void setScale(float x, float y, float time) {
    	setScale(x, y, time, DynValue.IR_LINEAR);
    }
    
    public void setRot(float x, float time) {
    	setRot(x, time, DynValue.IR_LINEAR);
    }
    
    public void setColor(float a, float r, float g, float b, float time) {
    	setColor(a, r, g, b, time, DynValue.IR_LINEAR);
    }
    
    /**
     * The rule is set on the DynValue before the target, so it is already in place when the new
     * target is given.
     */
    public void setPos(float x, float y, float time, int rule) {
    	dynPos.setRule(rule);
    	dynPos.set(time, x, y);
    }

    public void setSkew(float x, float y, float time, int rule) {
    	dynSkew.setRule(rule);
    	dynSkew.set(time, x, y);
    }
    
    public void setScale(float x, float y, float time, int rule) {
    	dynScale.setRule(rule);
    	dynScale.set(time, x, y);
    }
    
    public void setRot(float x, float time, int rule) {
    	dynRot.setRule(rule);
    	dynRot.set(time, x);
    }
    
    public void setColor(float a, float r, float g, float b, float time, int rule) {
    	dynColor.setRule(rule);
    	dynColor.set(time, a, r, g, b);
    }
    
    /**
     * Untimed setters give a target with zero time and rebuild the matrix at once; passing the
     * current value does nothing.
     */
    public void setPos(float x, float y) {
    	if ( dynPos.V[0]!=x || dynPos.V[1]!=y ) {
    		dynPos.set(0, x, y);
    		apply();
    	}
    }

    /**
     * Pivot is not animated; it is stored directly and used by apply as the centre for both scale
     * and rotation.
     */
    public void setPivot(float x, float y) {
        if ((pivot_val[0] != x) || (pivot_val[1] != y)) {
        	pivot_val[0] = x;
        	pivot_val[1] = y;
        	apply();
        }
    }
    
    public void setScale(float x, float y) {
    	if ( dynScale.V[0]!=x || dynScale.V[1]!=y ) {
    		dynScale.set(0, x, y);
    		apply();
    	}
    }

    public void setSkew(float x, float y) {
    	if ( dynSkew.V[0]!=x || dynSkew.V[1]!=y ) {
    		dynSkew.set(0, x, y);
    		apply();
    	}
    }

    public void setRot(float x) {
    	if ( dynRot.V[0]!=x ) {
    		dynRot.set(0, x);
    		apply();
    	}
    }

    /**
     * Compared against color_val rather than dynColor.V, unlike the transform setters.
     */
    public void setColor(float a, float r, float g, float b) {
    	if ( color_val[0]!=a || color_val[1]!=r || color_val[2]!=g || color_val[3]!=b ) {
    		dynColor.set(0, a, r, g, b);
    		applyColor();
    	}
    }

    /**
     * Copies src's current values with a time of 0 and rebuilds; colour, visibility and generators
     * are not copied.
     */
    public void copyTransformFrom(GraphicElement src) {
    	dynRot.set(0, src.dynRot.V);
    	dynPos.set(0, src.dynPos.V);
    	dynScale.set(0, src.dynScale.V);
    	dynSkew.set(0, src.dynSkew.V);
    	pivot_val[0] = src.pivot_val[0];
    	pivot_val[1] = src.pivot_val[1];
    	apply();
    }
    
    /**
     * The matrix scales about the pivot, then skews about the origin, then rotates about the
     * pivot, then moves by the position. Example: with scale 2, pivot (10,10) and pos (5,0), the
     * point (11,10) scales to (12,10) and moves to (17,10).
     */
    public void apply() {
    	mMatrix.reset();
    	mMatrix.setScale(scale_val[0], scale_val[1], pivot_val[0], pivot_val[1]);
    	mMatrix.postSkew(skew_val[0], skew_val[1]);
    	mMatrix.postRotate(rot_val[0], pivot_val[0], pivot_val[1]);
    	mMatrix.postTranslate(pos_val[0], pos_val[1]);
    	// Recording what was built lets processBase measure later animation steps against it.
    	rot_done[0] = rot_val[0];
    	pos_done[0] = pos_val[0]; pos_done[1] = pos_val[1];
    	scale_done[0] = scale_val[0]; scale_done[1] = scale_val[1];
    	skew_done[0] = skew_val[0]; skew_done[1] = skew_val[1];
    	mJustTranslateFlag = isJustTranslate();
    }
    
	public void applyColor() {
		// Each channel goes from 0..1 to 0..255 by truncating and clamping: 0.5 gives 127, 1.2
		// gives 306 and is clamped to 255, and -0.1 gives -25 and is clamped to 0.
		int a = (int)(color_val[0]*255);if (a>255) a = 255;if (a<0) a = 0;
		int r = (int)(color_val[1]*255);if (r>255) r = 255;if (r<0) r = 0;
		int g = (int)(color_val[2]*255);if (g>255) g = 255;if (g<0) g = 0;
		int b = (int)(color_val[3]*255);if (b>255) b = 255;if (b<0) b = 0;
		mPaint.setARGB(a, r, g, b);
		// processBase measures colour steps from these.
		for (int i=0; i<4; i++) color_done[i] = color_val[i];
	}
    
    public abstract void draw(Canvas canvas);

    public boolean isTransformActive() {
    	return (dynRot.isActive() || dynPos.isActive() ||
    			dynScale.isActive() || dynSkew.isActive());
    }
    
    public boolean isColorActive() {
    	return dynColor.isActive();
    }
    
    /**
     * Per-frame update. It advances the animated values, runs the generators, and rebuilds the
     * matrix only when something moved by more than a threshold since it was last built, or came
     * to its end, so tiny steps don't rebuild it every frame.
     */
    public void processBase(float timeQuant) {
    	
    	// The generator offset is worked out again each frame and stays 0 unless a position
    	// generator moves.
    	_p1 = 0;
    	_p2 = 0;
        
    	// Once this is set, later animations are still advanced but no longer measured, since a
    	// rebuild is already due.
    	boolean updt = false;
    	
        if (dynRot.isActive()) {
        	if (updt==false) {
	        	_v1 = rot_done[0];
	        	dynRot.update(timeQuant);
	        	_v3 = _v1 - dynRot.V[0];
	        	// Rotation must be 0.05 away from the matrix's, or at its end, before the matrix is
	        	// rebuilt.
	        	if (_v3>=0.05 || _v3<=-0.05 || !dynRot.isActive()) updt = true;
        	}
        	else dynRot.update(timeQuant);
        }
        
        // Example: if the matrix was built at x 100 and the animation is now at 100.6, the
        // difference is -0.6 and there is no rebuild; at 101.2 the matrix is rebuilt.
        if (dynPos.isActive()) {
        	if (updt==false) {
	        	_v1 = pos_done[0];
	        	_v2 = pos_done[1];
	        	dynPos.update(timeQuant);
	        	_v3 = _v1 - dynPos.V[0];
	        	_v4 = _v2 - dynPos.V[1];
	        	// Position must be one unit away from the matrix's on either axis, or at its end.
	        	if (_v3>=1 || _v3<=-1 || _v4>=1 || _v4<=-1 || !dynPos.isActive()) updt = true;
        	}
        	else dynPos.update(timeQuant);
        }
        
        // Scale and skew use a much smaller threshold, 0.0001, than rotation and position.
        if (dynScale.isActive()) {
        	if (updt==false) {
	        	_v1 = scale_done[0];
	        	_v2 = scale_done[1];
	        	dynScale.update(timeQuant);
	        	_v3 = _v1 - dynScale.V[0];
	        	_v4 = _v2 - dynScale.V[1];
	        	if (_v3>=0.0001 || _v3<=-0.0001 || _v4>=0.0001 || _v4<=-0.0001 || !dynScale.isActive()) updt = true;
        	}
        	else dynScale.update(timeQuant);
        }
        
        if (dynSkew.isActive()) {
        	if (updt==false) {
	        	_v1 = skew_done[0];
	        	_v2 = skew_done[1];
	        	dynSkew.update(timeQuant);
	        	_v3 = _v1 - dynSkew.V[0];
	        	_v4 = _v2 - dynSkew.V[1];
	        	if (_v3>=0.0001 || _v3<=-0.0001 || _v4>=0.0001 || _v4<=-0.0001 || !dynSkew.isActive()) updt = true;
        	}
        	else dynSkew.update(timeQuant);
        }
        
        // Colour does not set updt; it goes straight to the paint through applyColor.
        if (dynColor.isActive()) {
        	_v1 = color_done[0];
        	_v2 = color_done[1];
        	_v3 = color_done[2];
        	_v4 = color_done[3];
        	dynColor.update(timeQuant);
        	_v5 = _v1 - dynColor.V[0];
        	_v6 = _v2 - dynColor.V[1];
        	_v7 = _v3 - dynColor.V[2];
        	_v8 = _v4 - dynColor.V[3];
        	// Measured from the colour last applied: a change below 0.003 is under one 8-bit
        	// colour step (1/255 is about 0.0039). The end of a fade is always applied.
        	if (_v5>=0.003 || _v5<=-0.003 || _v6>=0.003 || _v6<=-0.003
        	|| _v7>=0.003 || _v7<=-0.003 || _v8>=0.003 || _v8<=-0.003 || !dynColor.isActive()) applyColor();
        }
        
        // Marks that pos_val holds the generator offset and must be put back after apply.
        boolean _p_changed = false;
        
        // The position generator returns an offset, not a new position, and it is added to pos_val
        // for this frame only. _v1 and _v2 keep the base position; later steps write only _v5 to
        // _v8, so both stay intact until the restore below.
        if (posGen!=null) {
        	try {
	        	float [] retval = posGen.generate(timeQuant, pos_val[0], pos_val[1]);
	        	if (retval.length>=2 && (retval[0]!=0 || retval[1]!=0) ) {
	        		_v1 = pos_val[0];
	        		_v2 = pos_val[1];
	        		pos_val[0] += retval[0];
	        		pos_val[1] += retval[1];
	        		_p1 = retval[0];
	        		_p2 = retval[1];
	        		_p_changed = true;
	        		updt = true;
	        	}
        	} catch (Exception e) {
        		// A generator that throws is dropped, so it does not run on later frames.
        		e.printStackTrace();
        		posGen = null;
        	}
        }
        
        // The rotation, scale and skew generators return absolute values, which replace the
        // current ones and persist.
        if (rotGen!=null) {
        	try {
	        	float [] retval = rotGen.generate(timeQuant, rot_val[0]);
	        	if (retval.length>=1 && retval[0]!=rot_val[0]) {
	        		rot_val[0] = retval[0];
	        		updt = true;
	        	}
        	} catch (Exception e) {
        		e.printStackTrace();
        		rotGen = null;
        	}
        }
        
        if (scaleGen!=null) {
        	try {
	        	float [] retval = scaleGen.generate(timeQuant, scale_val[0], scale_val[1]);
	        	if (retval.length>=2 && (retval[0]!=scale_val[0] || retval[1]!=scale_val[1]) ) {
	        		scale_val[0] = retval[0];
	        		scale_val[1] = retval[1];
	        		updt = true;
	        	}
        	} catch (Exception e) {
        		e.printStackTrace();
        		scaleGen = null;
        	}
        }
        
        if (skewGen!=null) {
        	try {
	        	float [] retval = skewGen.generate(timeQuant, skew_val[0], skew_val[1]);
	        	if (retval.length>=2 && (retval[0]!=skew_val[0] || retval[1]!=skew_val[1]) ) {
	        		skew_val[0] = retval[0];
	        		skew_val[1] = retval[1];
	        		updt = true;
	        	}
        	} catch (Exception e) {
        		e.printStackTrace();
        		skewGen = null;
        	}
        }

        // The colour generator also returns absolute values, but they are written only when some
        // channel moves by at least 0.003. Smaller changes leave color_val as it was.
        if (colorGen!=null) {
        	try {
	    		float[] retval = colorGen.generate(
	    				timeQuant, color_val[0], color_val[1], color_val[2], color_val[3] );
	    		if (retval.length>=4) {
	    			_v5 = retval[0] - color_val[0];
		        	_v6 = retval[1] - color_val[1];
		        	_v7 = retval[2] - color_val[2];
		        	_v8 = retval[3] - color_val[3];
		        	if (_v5>=0.003 || _v5<=-0.003 || _v6>=0.003 || _v6<=-0.003
		        	|| _v7>=0.003 || _v7<=-0.003 || _v8>=0.003 || _v8<=-0.003) {
			    		for (int i=0; i<4; i++) color_val[i] = retval[i];	    		
			    		applyColor();
		        	}
	    		}
        	} catch (Exception e) {
        		e.printStackTrace();
        		colorGen = null;
        	}
        }
        
        // The matrix is built with the offset position, then pos_val goes back to the base so
        // offsets do not add up across frames; pos_done keeps the offset position.
        if (updt) {
        	apply();
        	if (_p_changed) {
        		pos_val[0] = _v1;
        		pos_val[1] = _v2;
        	}
        }
        
        // Subclass per-frame work runs after the matrix and paint are up to date.
        process(timeQuant);
    }
    
    public Paint getPaint() {
    	return mPaint;
    }
    
    /**
     * Copies the given paint, so later changes to the argument do not reach this element.
     */
    protected void setPaint(Paint paint) {
    	mPaint = new Paint(paint);
    }
    
    /**
     * mode is an ESpriteModes code from 0 to 16; the Xfermode is a shared instance from sModes.
     */
    public void setMode(int mode) {
    	if (mode == ESpriteModes.None)
    		mPaint.setXfermode(null);
    	else
    		mPaint.setXfermode(sModes[mode]);
    }
    
    public boolean isVisible() {
    	return mVisible;
    }
    
    public void setVisible(boolean visible) {
    	mVisible = visible;
    }
        
    public abstract void done();

    public int getWidth() {
    	return mWidth;
    }
    
    public int getHeight() {
    	return mHeight;
    }
    
    private boolean mVisible = true;
    
    public abstract Bitmap getBitmap();
    
    /**
     * Generator callbacks get the frame time and the current values and return an array;
     * processBase ignores arrays shorter than it needs.
     */
    public interface CallBack2Param {
    	float[] generate(float timeQuant, float x, float y);
    }    
    
    public interface CallBack1Param {
    	float[] generate(float timeQuant, float x);
    }
    
    public interface CallBack4Param {
    	float[] generate(float timeQuant, float a, float r, float g, float b);
    }
    
    private CallBack2Param posGen = null;
    private CallBack1Param rotGen = null;
    private CallBack2Param scaleGen = null;
    private CallBack2Param skewGen = null;
    private CallBack4Param colorGen = null;
    
    /**
     * null clears the generator; an object of the wrong callback type is logged and the previous
     * generator is kept. The other four setters work the same way.
     */
    public void setPosGen( Object posGen ) {
    	if ( posGen != null ) {
    		if ( (posGen instanceof CallBack2Param)==false ) {
    			Hub.LogError( posGen.getClass().getName()+" is not allowed here as posGen!" );
    			return;
    		}
    	}
    	this.posGen = (CallBack2Param)posGen;
    }
    
    public void setRotGen( Object rotGen ) {
    	if ( rotGen != null ) {
    		if ( (rotGen instanceof CallBack1Param)==false ) {
    			Hub.LogError( rotGen.getClass().getName()+" is not allowed here as rotGen!" );
    			return;
    		}
    	}
    	this.rotGen = (CallBack1Param)rotGen;
    }
    
    public void setScaleGen( Object scaleGen ) {
    	if ( scaleGen != null ) {
    		if ( (scaleGen instanceof CallBack2Param)==false ) {
    			Hub.LogError( scaleGen.getClass().getName()+" is not allowed here as scaleGen!" );
    			return;
    		}
    	}
    	this.scaleGen = (CallBack2Param)scaleGen;
    }
    
    public void setSkewGen( Object skewGen ) {
    	if ( skewGen != null ) {
    		if ( (skewGen instanceof CallBack2Param)==false ) {
    			Hub.LogError( skewGen.getClass().getName()+" is not allowed here as skewGen!" );
    			return;
    		}
    	}
    	this.skewGen = (CallBack2Param)skewGen;
    }
    
    public void setColorGen( Object colorGen ) {
    	if ( colorGen != null ) {
    		if ( (colorGen instanceof CallBack4Param)==false ) {
    			Hub.LogError( colorGen.getClass().getName()+" is not allowed here as colorGen!" );
    			return;
    		}
    	}
    	this.colorGen = (CallBack4Param)colorGen;
    }
    
    /**
     * Starts at -1; it is stored for callers and not read anywhere else in this class.
     */
    private float zOrder = -1;
    /**
     * Starts true, matching the identity matrix the constructor leaves.
     */
    protected boolean mJustTranslateFlag = true;
    
    public final float getZOrder() {
    	return zOrder;
    }
    
    public final void setZOrder(float order) {
    	zOrder = order;
    }
    
    /**
     * Current values; each DynValue is built on one of these arrays, and apply reads them.
     */
    private float[] rot_val = {0},
    				pos_val = {0, 0},
    				scale_val = {1, 1},
    				skew_val = {0, 0},
    				color_val = {1, 1, 1, 1},
    				pivot_val = {0, 0};
    // The values the matrix and the paint were last built from; processBase measures from them.
    private float[] rot_done = {0},
    				pos_done = {0, 0},
    				scale_done = {1, 1},
    				skew_done = {0, 0},
    				color_done = {1, 1, 1, 1};
    
    protected DynValue dynRot;
    protected DynValue dynPos;
    protected DynValue dynScale;
    protected DynValue dynSkew;
    protected DynValue dynColor;
    
    protected int mWidth = 0;
    protected int mHeight = 0;
    private Matrix mMatrix = new Matrix();
    protected Paint mPaint = new Paint();
        
    /**
     * Scratch values shared by the processBase steps; _p1 and _p2 keep the generator offset for
     * getX and getY.
     */
    private float _v1 = 0, _v2 = 0, _v3 = 0, _v4 = 0, _v5= 0, _v6= 0, _v7= 0, _v8= 0, _p1 = 0, _p2 = 0;
    private String mName;
    
    public String getName() {
    	return mName;
    }
    
}
