package alrorio.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;

import java.util.Vector;

import alrorio.feeding_lite.Hub;

/**
 * A drawable element backed by one bitmap, a filmstrip cut from one bitmap (SPRITE with mFramesCnt
 * > 1), or a list of per-frame bitmaps (SEQUENCE).
 */
public class Sprite extends GraphicElement
{
    // sprite can be single or sequence
    public static class EType
    {
        public static final int NONE = 0;
        public static final int SPRITE = 1;
        public static final int SEQUENCE = 2;
    }

    // string and bitmaps
    private class BitmapHolder 
    {
        public Bitmap bitmap;   // bitmap object
        public String path;     // file path. we work with resource manager so it's a real id
        public int x;           // position from the where this bitmap was taken
        public int y;

        public BitmapHolder( Bitmap bitmap, String path, int x, int y)
        {
            this.bitmap = null;
            this.path   = null;
            this.x  = 0;
            this.y  = 0;
            this.bitmap = bitmap;
            this.path   = path;
            this.x  = x;
            this.y  = y;
        }
    }

    /**
     * Stays NONE only when a filmstrip load is given an empty path through constructMultiInOne.
     * getBitmap then returns null.
     */
    private int mType;   // type, see EType

    // single sprite mode (or filmstrip-sprite. mSingleHolder may contain full bitmap in the first load mode)
    private BitmapHolder mSingleHolder;

    // multiple sprites mode
    private Vector<BitmapHolder> mFrames;

    // multisprites or filmstrip. those values are not used for sequential (of bitmaps) sprites
    private int       mFramesCnt;
    private int       mFramesPerLine;
    private int       mFrameBiasX; // where current frame begins (X)
    private int       mFrameBiasY; // where current frame begins (Y)

    private float     mPivotX;  // lets remember here to relculate if frame changes (loaded by filmstrip)
    private float     mPivotY;

    private int       mCurFrame; // current frame number

    private Rect      mClipRect;     // clip rect settings if any
    public boolean    ClipRectExists;

    /**
     * True selects per-frame bitmaps (SEQUENCE). False selects a single filmstrip bitmap that is
     * drawn through a source rect.
     */
    private boolean   mMulti;

    // temp rects reused while drawing
    protected Rect mClipRecTmp;  
    protected Rect mFramesClipRect;  

    // ************************************************************************
    // *** constructors ***
    // ************************************************************************
    public Sprite( String name, int w, int h, Bitmap.Config cfg)
    {
        super( name );
        mType = EType.NONE;
        mSingleHolder = null;
        mFrames = null;
        mFramesCnt = 1;
        mFramesPerLine = 1;
        mFrameBiasX = 0;
        mFrameBiasY = 0;
        mPivotX = 0;
        mPivotY = 0;
        mCurFrame = 0;
        mClipRect = new Rect(0,0,0,0);
        ClipRectExists = false;
        mMulti = false;
        mClipRecTmp = new Rect();
        mFramesClipRect = new Rect();
        construct( w, h, cfg );
        // The clip rect defaults to the full bitmap, so enabling clipping without arguments shows
        // everything.
        mClipRect.bottom = h;
        mClipRect.right = w;
        mPaint.setFlags( 0 );
    }
    public Sprite( String name, String path )
    {
        super( name );
        mType = EType.NONE;
        mSingleHolder = null;
        mFrames = null;
        mFramesCnt = 1;
        mFramesPerLine = 1;
        mFrameBiasX = 0;
        mFrameBiasY = 0;
        mPivotX = 0;
        mPivotY = 0;
        mCurFrame = 0;
        mClipRect = new Rect(0,0,0,0);
        ClipRectExists = false;
        mMulti = false;
        mClipRecTmp = new Rect();
        mFramesClipRect = new Rect();
        constructWhole( path, false );
        if (this.getBitmap() != null)
        {
        mClipRect.bottom = this.getBitmap().getHeight();
        mClipRect.right = this.getBitmap().getWidth();
        }
        mPaint.setFlags( 0 );
    }
    
    public Sprite( String name, String path, int x, int y, int w, int h )
    {
        super( name );
        mType = EType.NONE;
        mSingleHolder = null;
        mFrames = null;
        mFramesCnt = 1;
        mFramesPerLine = 1;
        mFrameBiasX = 0;
        mFrameBiasY = 0;
        mPivotX = 0;
        mPivotY = 0;
        mCurFrame = 0;
        mClipRect = new Rect(0,0,0,0);
        ClipRectExists = false;
        mMulti = false;
        mClipRecTmp = new Rect();
        mFramesClipRect = new Rect();
        constructPart( path, x, y, w, h, false );
        if (this.getBitmap() != null)
        {
        	mClipRect.bottom = this.getBitmap().getHeight();
        	mClipRect.right = this.getBitmap().getWidth();
        }
        mPaint.setFlags( 0 );
    }
    
    public Sprite( String name, String path, int x, int y, int w, int h, boolean forced_opaque)
    {
        super( name );
        mType = EType.NONE;
        mSingleHolder = null;
        mFrames = null;
        mFramesCnt = 1;
        mFramesPerLine = 1;
        mFrameBiasX = 0;
        mFrameBiasY = 0;
        mPivotX = 0;
        mPivotY = 0;
        mCurFrame = 0;
        mClipRect = new Rect(0,0,0,0);
        ClipRectExists = false;
        mMulti = false;
        mClipRecTmp = new Rect();
        mFramesClipRect = new Rect();
        constructPart( path, x, y, w, h, forced_opaque );
        if (this.getBitmap() != null)
        {
        	mClipRect.bottom = this.getBitmap().getHeight();
        	mClipRect.right = this.getBitmap().getWidth();
        }
        mPaint.setFlags( 0 );
    }
    
    public Sprite( String name, String fname, int frames_per_line, int frames_total, boolean forced_opaque, boolean multi)
    {
        super( name );
        mType = EType.NONE;
        mSingleHolder = null;
        mFrames = null;
        mFramesCnt = 1;
        mFramesPerLine = 1;
        mFrameBiasX = 0;
        mFrameBiasY = 0;
        mPivotX = 0;
        mPivotY = 0;
        mCurFrame = 0;
        mClipRect = new Rect(0,0,0,0);
        ClipRectExists = false;
        mMulti = multi;
        mClipRecTmp = new Rect();
        mFramesClipRect = new Rect();
        if (mMulti)
        constructMulti(fname,frames_per_line, frames_total, forced_opaque);
        else
        constructMultiInOne(fname,frames_per_line,  frames_total, forced_opaque);
        if (this.getBitmap() != null)
        {
        // mWidth/mHeight here are the frame size, not the bitmap size, so the default clip rect
        // covers a single frame.
        mClipRect.bottom = this.mHeight;
        mClipRect.right = this.mWidth;
        }
        mPaint.setFlags( 0 );
    }
    public Sprite( String name, String path, boolean forced_opaque )
    {
        super( name );
        mType = EType.NONE;
        mSingleHolder = null;
        mFrames = null;
        mFramesCnt = 1;
        mFramesPerLine = 1;
        mFrameBiasX = 0;
        mFrameBiasY = 0;
        mPivotX = 0;
        mPivotY = 0;
        mCurFrame = 0;
        mClipRect = new Rect(0,0,0,0);
        ClipRectExists = false;
        mMulti = false;
        mClipRecTmp = new Rect();
        mFramesClipRect = new Rect();
        constructWhole( path, forced_opaque );
        if (this.getBitmap() != null)
        {
        mClipRect.bottom = this.getBitmap().getHeight();
        mClipRect.right = this.getBitmap().getWidth();
        }
        mPaint.setFlags( 0 );
    }

    private void constructWhole( String path, boolean forced_opaque  )
    {
        if ( path.length()==0 )
        {
           construct( 1, 1, Bitmap.Config.ARGB_8888); // empty path, create at least fake bitmap
        }
        else
        {
            mType = EType.SPRITE ;
            ResourceManager.ImageResult bmp_res = Hub.ResManager.getImage( path, forced_opaque );
            if ( bmp_res!=null && bmp_res.bitmap!=null )
            {
                Bitmap bmp = bmp_res.bitmap; 
                setPivot( bmp.getWidth()/2.0f, bmp.getHeight()/2.0f );
                mSingleHolder = new BitmapHolder( bmp, bmp_res.path, 0, 0 );
                mFramesCnt = 1;
                mFramesPerLine = 1;
                mWidth = bmp.getWidth();
                mHeight = bmp.getHeight();
            }
        }
    }
    
    private void construct(int w, int h, Bitmap.Config cfg )
    {
        mType = EType.SPRITE ;
        mWidth = w;
        mHeight = h;
        mSingleHolder = new BitmapHolder(Bitmap.createBitmap(w, h, cfg), "", 0, 0 ) ;
        this.setPivot( mSingleHolder.bitmap.getWidth()/2.0f, mSingleHolder.bitmap.getHeight()/2.0f);
    }

    private void constructPart( String path, int x, int y, int w, int h, boolean forced_opaque  )
    {
        if ( path.equals("") )
        {
           this.construct( 1,1, Bitmap.Config.ARGB_8888 ); // empty path, create at least fake bitmap
        }
        else
        {
            mType = EType.SPRITE ;
            ResourceManager.ImageResult bmp_res = Hub.ResManager.getImage( path, x, y, w, h, forced_opaque );
            if ( bmp_res!=null && bmp_res.bitmap!=null )
            {
                Bitmap bmp = bmp_res.bitmap; 
                setPivot( bmp.getWidth()/2.0f, bmp.getHeight()/2.0f );
                mSingleHolder = new BitmapHolder( bmp, bmp_res.path, x, y );
                mWidth = bmp.getWidth();
                mHeight = bmp.getHeight();
            }            
        }
    }

    private void constructMultiInOne( String fname, int frames_per_line, int frames_total, boolean forced_opaque  )
    {
        // get whole bitmap first. we don't know it size so we have to do so
        constructWhole( fname, forced_opaque );
        mFramesPerLine = frames_per_line;
        mFramesCnt = frames_total;
        // The loaded strip is cut into frame-sized cells. Example: a 256x128 strip with 4 per line
        // and 8 total gives 64x64 frames.
        mWidth /= frames_per_line;
        // Frame height is the strip height divided by the row count. Rows are rounded up as in
        // constructMulti, so 6 frames at 4 per line give 2 rows and 3 frames at 4 per line give 1.
        // frames_per_line or frames_total of 0 throws here.
        mHeight /= (int)Math.ceil( (double)frames_total / frames_per_line );
    }
    
    private void constructMulti( String fname, int frames_per_line, int frames_total, boolean forced_opaque)
    {
        if ( fname.length()==0 )
        {
           this.construct( 1,1, Bitmap.Config.ARGB_8888 ); // filename was empty, create at least fake bitmap
        }
        else
        {
            mType = EType.SEQUENCE;
            mFrames = new Vector<BitmapHolder>();
            
            // take whole bitmap dimentions first
            if ( frames_per_line<=0 || frames_total<=0 || frames_per_line>frames_total )
            {
                // wrong frame values
            }
            else
            {
                Point pt = Hub.ResManager.getImageDimentions( fname );
                if ( pt != null)
                {
                    // Rows are rounded up so a partly filled last row still counts. 7 frames at 3
                    // per line give 3 rows.
                    int really_lines = (int)Math.ceil( (double)frames_total / frames_per_line );
                    
                    // The image must split into whole cells on both axes. Otherwise no frames are
                    // loaded and the sequence stays empty.
                    if( pt.x % frames_per_line!=0 || pt.y % really_lines!=0 )
                    {
                        // have non-null reminder
                        Hub.Log("Multisprite: wrong frame count (non-null reminder) with '" + fname + "'" );
                    }
                    else // everything is ok
                    {
                        int w, h;
                        int x, y;
                        y = 0;
                        int i,j, v;
                        w = pt.x / frames_per_line;
                        h = pt.y / really_lines;
                        v = 0; // frame number to produce
                        for ( j=0; j<really_lines; j++ ) // for every line
                        {
                            x = 0;
                            for( i=0; i<frames_per_line; i++) // for every frame in line
                            {
                                // Cells past frames_total in the last row are skipped. x is not
                                // advanced for them, but no later cell in that row is read anyway.
                                if ( v<frames_total )
                                {
                                    ResourceManager.ImageResult ir = Hub.ResManager.getImage( fname, x, y, w, h, forced_opaque );
                                    // Each frame is loaded as its own bitmap with its own path.
                                    // Each one is released separately in done(). A frame that
                                    // fails to load is left out.
                                    if ( ir!=null && ir.bitmap!=null )
                                    mFrames.add( new BitmapHolder(ir.bitmap, ir.path, x, y ) );
                                    x+=w;
                                    v++;
                                }
                            }
                            y += h;
                        }
                    }
                }
            }

            // Sprite size and pivot come from the first frame. With no frames they keep their
            // previous values.
            if ( mFrames.size() > 0 )
            {
                this.setPivot( mFrames.get(0).bitmap.getWidth()/2.0f, mFrames.get(0).bitmap.getHeight()/2.0f );
                mWidth  = mFrames.get(0).bitmap.getWidth();
                mHeight = mFrames.get(0).bitmap.getHeight();
            }
        }
    }
    // *** destructor and cleanup ***
    @Override
    public void done()
    {
        if( mType==EType.SPRITE && mSingleHolder!=null )
        {
            mSingleHolder.bitmap = null;
            // Placeholder bitmaps carry an empty path and are never released through the resource
            // manager. The path is blanked so a second done() does not release the image twice.
            if( mSingleHolder.path.length() > 0 )
            {
                Hub.ResManager.releaseImage( mSingleHolder.path );
                mSingleHolder.path = "";
            }
        }

        if( mType==EType.SEQUENCE )
        {
            for( int i=0; i < mFrames.size(); i++ )
            {
                mFrames.get(i).bitmap = null;
                Hub.ResManager.releaseImage( mFrames.get(i).path );
            }
            mFrames.clear();
        }
    }

    // *** public interface ***
    @Override
    public Bitmap getBitmap()
    {
        Bitmap bitmap = null;
        if ( mType==EType.SPRITE )
        {
            if ( mSingleHolder!=null )
                bitmap = mSingleHolder.bitmap;
        }
        else if ( mType==EType.SEQUENCE )
        {
            // Bounds are rechecked because mCurFrame may be stale after the frames list is
            // cleared.
            if ( mFrames.size() != 0 && mCurFrame>=0 && mCurFrame < mFrames.size() )
            {
                bitmap = mFrames.get(mCurFrame).bitmap;
            }
        }

        return bitmap;
    }

    @Override
    public void draw(Canvas canvas)
    {
        if ( this.isVisible() )
        {
            Bitmap bmp;
            bmp = getBitmap();

            if ( bmp != null )
            {
                // Matrix mode draws at the origin and lets the matrix place the sprite. The
                // save/restore pair keeps the matrix from leaking to later draws.
                if ( !mJustTranslateFlag ) // matrix notation. create and apply matrix
                {
                    canvas.save();
                    canvas.setMatrix( this.getMatrix() );

                    if ( ClipRectExists ) // draw sprite that has clip rect exists only for current frame
                    {
                    	// For filmstrips the clip rect is local to a frame, so it is shifted by
                    	// the frame bias to address the strip.
                    	if (mFramesCnt > 1)
                    	{
	                        mFramesClipRect.left    = mFrameBiasX + mClipRect.left;
	                        mFramesClipRect.top     = mFrameBiasY + mClipRect.top;
	                        mFramesClipRect.right   = mFrameBiasX + mClipRect.right;
	                        mFramesClipRect.bottom  = mFrameBiasY + mClipRect.bottom;
	                        
	                        canvas.drawBitmap( bmp, mFramesClipRect, mClipRect, getPaint() );
                    	}
                    	else
                    	{
	                        canvas.drawBitmap( bmp, mClipRect, mClipRect, getPaint() );
                    	}
                    }
                    else // for all other cases where not to use mClipRect
                    {
                        if ( mFramesCnt == 1 || mMulti == true ) // draw whole bitmap
                        {
                            canvas.drawBitmap(bmp, 0, 0, getPaint()); // at 0,0 since we apply matrix
                        }
                        else // draw only part of bitmap
                        {
                            mFramesClipRect.left    = mFrameBiasX;
                            mFramesClipRect.top     = mFrameBiasY;
                            mFramesClipRect.right   = mFrameBiasX + mWidth;
                            mFramesClipRect.bottom  = mFrameBiasY + mHeight;
                            mClipRecTmp.left    = 0;
                            mClipRecTmp.top     = 0;
                            mClipRecTmp.right   = mWidth;
                            mClipRecTmp.bottom  = mHeight;
                            canvas.drawBitmap(bmp, mFramesClipRect, mClipRecTmp, getPaint() ); // at 0,0 since we apply matrix
                        }
                    }

                    canvas.restore();
                }
                else  // translating mode if possible
                {
                    if ( ClipRectExists ) // just translate if possible
                    {
                        mClipRecTmp.left    = mClipRect.left + (int)this.getX();
                        mClipRecTmp.top     = mClipRect.top + (int)this.getY();
                        mClipRecTmp.right   = mClipRect.right + (int)this.getX();
                        mClipRecTmp.bottom  = mClipRect.bottom + (int)this.getY();
                        if (mFramesCnt == 1 || mMulti == true) // draw whole bitmap in mClipRect destination
                        {
                        	canvas.drawBitmap( bmp, mClipRect, mClipRecTmp, mPaint );
                        }
                        else
                        {
                            mFramesClipRect.left    = mFrameBiasX + mClipRect.left;
                            mFramesClipRect.top     = mFrameBiasY + mClipRect.top;
                            mFramesClipRect.right   = mFrameBiasX + mClipRect.right;
                            mFramesClipRect.bottom  = mFrameBiasY + mClipRect.bottom;
                            canvas.drawBitmap( bmp, mFramesClipRect, mClipRecTmp, mPaint );
                        }
                    }
                    else // for all other cases where not using mClipRect
                    {
                        if ( mFramesCnt == 1 || mMulti == true ) // draw whole bitmap
                        {
                            canvas.drawBitmap(bmp, this.getX(), this.getY(), this.mPaint );
                        }
                        else // draw only part of bitmap, clipped to the frame size
                        {
                            // note. don't use getWidth(),getHeight() here. they are probably modified. use mWidth/mHeight instead
                            mClipRecTmp.left    = (int) this.getX() ;
                            mClipRecTmp.top     = (int) this.getY() ;
                            mClipRecTmp.right   = (int) this.getX() + mWidth;
                            mClipRecTmp.bottom  = (int) this.getY() + mHeight;

                            // The canvas clip is replaced to cut the strip down to one frame. It
                            // is then reset to the full canvas. Any clip set before draw is lost.
                            canvas.clipRect( mClipRecTmp, Region.Op.REPLACE );
                            // The whole strip is drawn offset by the bias so the current cell
                            // lands at the sprite position.
                            canvas.drawBitmap( bmp, mClipRecTmp.left - mFrameBiasX, mClipRecTmp.top - mFrameBiasY, mPaint );

                            mClipRecTmp.left    = 0;
                            mClipRecTmp.top     = 0;
                            mClipRecTmp.right   = canvas.getWidth();
                            mClipRecTmp.bottom  = canvas.getHeight();
                            canvas.clipRect( mClipRecTmp, Region.Op.REPLACE );
                        }

                    }
                }
            }
        }
    }
    
    public int getCurFrame()    {   return mCurFrame;   }
    @Override
    public void setPivot(float x, float y)
    {
        // Single-frame sprites forward the pivot directly. Filmstrips store the new values and
        // re-run setCurFrame, which applies them.
        if (mFramesCnt == 1) // if just one frame then pass apply pivot to the base class (for a speedup)
        {
            mPivotX = x; mPivotY = y;
            super.setPivot(x, y);
        }
        else // reapply pivot and frame no
        {
            mPivotX = x; mPivotY = y;
            setCurFrame(mCurFrame);
        }
    }
    
    // sets current frame.
    // note: notice passing not a frame but it index (0 if first frame, 1 if second and so on..)
    public void setCurFrame( int curFrame )
    {
        if ( mType == EType.SPRITE )
        {
            if ( mFramesCnt!=1 )
            {
                // The frame index wraps with modulo, so 10 with 4 frames selects frame 2. A
                // negative index selects frame 0, as in the SEQUENCE branch.
                mCurFrame = curFrame % mFramesCnt;
                if ( mCurFrame < 0 ) mCurFrame = 0;
                // The offset of the cell inside the strip. Frame 5 at 4 per line with 64x64 cells
                // gives a bias of (64, 64).
                mFrameBiasX = (mCurFrame % mFramesPerLine) * mWidth;
                mFrameBiasY = (mCurFrame / mFramesPerLine) * mHeight;
                // Pivot is reapplied after the bias changes so the base class sees the current
                // frame offset.
                super.setPivot(mPivotX, mPivotY); // recalc pivot after we changed bias
            }
        }
        else if ( mType == EType.SEQUENCE )
        {
            if ( mFrames.size()>0 && curFrame >= 0 )
                mCurFrame = curFrame % mFrames.size();
            else
                mCurFrame = 0;
        }
    }

    public int getFramesCount()
    {
        int ret = 0;
        if ( mType == EType.SPRITE )
        {
            if ( mSingleHolder != null && mSingleHolder.bitmap != null )
                ret = mFramesCnt;
        }
        else if ( mType == EType.SEQUENCE )
        {
            ret = mFrames.size();
        }

        return ret;
    }
    
    public Rect getClipRect() { return mClipRect; }
    
    // disables the clip rect. the stored rect values are kept
    public void clearClipRect()
    {
        ClipRectExists = false;
    }

    // set clip rectangle (left, top, right, bottom) in bitmap coordinates
    // any argument that has -1 value will be ignored
    public void setClipRect(int left, int top, int right, int bottom )
    {
        ClipRectExists = true;

        if ( left != -1 )   mClipRect.left   = left;
        if ( top != -1 )    mClipRect.top    = top;
        if ( right != -1 )  mClipRect.right  = right;
        if ( bottom != -1 ) mClipRect.bottom = bottom;

        // correct if needed
        if ( mClipRect.left < 0 )   mClipRect.left      = 0;
        if ( mClipRect.top < 0 )    mClipRect.top       = 0;
        // The right and bottom edges are clamped to the current element size. Passing -1 leaves
        // that edge as it was.
        if ( mClipRect.right > this.getWidth() )   mClipRect.right     = this.getWidth();
        if ( mClipRect.bottom > this.getHeight() )  mClipRect.bottom    = this.getHeight();
    }
}
