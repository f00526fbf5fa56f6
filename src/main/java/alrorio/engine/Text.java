/*
 * Draws either a multi-line string or an integer held as characters. setText splits the string on
 * '\n' into mTexts and clears mInt. setIntValue fills mIntBuf and sets mInt. Whichever setter ran
 * last chooses the branch used by draw and getRealTextDimentions. Drawing follows the engine's two
 * modes: with a matrix, text is drawn at the origin; in translate mode, it is drawn at getX/getY.
 */
package alrorio.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import alrorio.feeding_lite.Hub;

public class Text extends GraphicElement
{
	private String mText;  // integral text
    /**
     * Lines drawn one per font-spacing step. Empty text gives an empty array, so nothing is drawn.
     */
    private String[] mTexts; // splitted text
    private boolean mInt;  // does it displays integral value?
    /**
     * Number of leading characters in mIntBuf that are drawn and measured.
     */
    private int mIntValSize; 
    private char mIntBuf[];
    private Rect rt; // reused for text bounds

    // *** constructors ***
    public Text( String name, int val_ )
    {
        super( name );
        mText = null;
        mTexts = null;
        mIntBuf = new char[32];
        mIntValSize = 0;
        mInt = false;
        rt = new Rect();
        // Only the integer path is set up, so getText returns null and mTexts stays null until
        // setText is called.
        this.setIntValue(val_);

        // set up some defaults
        this.getPaint().setSubpixelText( false );
        this.getPaint().setAntiAlias( false );
        this.getPaint().setTextSize( 10 );
        this.getPaint().setTypeface( Typeface.create( Typeface.SERIF, Typeface.NORMAL ) );
        this.getPaint().setStyle( Paint.Style.FILL_AND_STROKE );
    }

    public Text( String name, String text_ )
    {
        super( name );
        mText = null;
        mTexts = null;
        mIntBuf = new char[32];
        mIntValSize = 0;
        mInt = false;
        rt = new Rect();
        this.setText( text_ );

        this.getPaint().setSubpixelText( false );
        this.getPaint().setAntiAlias( false );
        this.getPaint().setTextSize( 10 );
        this.getPaint().setTypeface( Typeface.create( Typeface.SERIF, Typeface.NORMAL ) );
        this.getPaint().setStyle( Paint.Style.FILL_AND_STROKE );
    }

    public char[] getIntBuf(){ return mIntBuf; }

    public String getText(){ return mText; }
    // any combination of "\n" will produce new lines without saving that symbol in text
    public void setText( String text )
    {
        mText = text;
        // text must be non-null, because length() is called on it before any check.
        if ( text.length()==0 )
        {
            mTexts = new String[0];
        }
        else if ( text.length()!=0 )
        {
            // take lines count
            int n = 0;
            int start = 0;
            // Starts at 1, so n newlines give n+1 lines; "a\nb\n" has two newlines and gets three
            // slots.
            int cnt = 1;    // count of strings
            while( n != -1 )
            {
                n = text.indexOf( '\n', start );
                if ( n != -1 ){ cnt++; start=n+1; }
            }

            n = 0;
            start = 0;

            mTexts = new String[cnt];
            cnt = 0;    // reset count of strings - will set splitted texts array

            // Empty lines are stored as a single space. Tracing "a\n\nb" gives "a", " ", "b", and
            // "a\n" gives "a", " ". Text without newlines is stored whole.
            if ( mTexts.length > 1 )
            {
                while( n != -1 )
                {
                    n = text.indexOf( '\n', start );

                    if ( n == -1 )
                    {
                        if ( start != text.length() )
                            mTexts[cnt] = text.substring( start, text.length() );
                        else
                            mTexts[cnt] = " ";
                    }
                    else
                    {
                        // A newline at the current start position means the line is empty.
                        if ( n <= start )
                            mTexts[cnt] = " ";
                        else
                            mTexts[cnt] = text.substring( start, n );

                        cnt++;
                        start=n+1;
                    }
                }
            }
            else
                mTexts[0] = text;
        }
        else
        {
            mTexts = new String[0];
        }

        mInt = false;
    }

    public void setIntValue( int val_ )
    {
        // The value returned by IntConv is used as the character count of mIntBuf to draw and
        // measure.
        mIntValSize = Utils.IntConv(val_, mIntBuf);
        mInt = true;
    }

    public void setFontSize( float size )
    {
        this.getPaint().setTextSize( size );
    }

    public float getFontSize()
    {
        return this.getPaint().getTextSize();
    }

    // set a font
    public void setFont( Typeface typeface )
    {
        this.getPaint().setTypeface( typeface );
    }

    public void setFontFromAsset( String font_path )
    {
        Typeface face = null;
        // An empty path, or a null face, leaves the current typeface in place.
        if ( font_path.length() > 0 )
        {
            face = Typeface.createFromAsset(Hub.MainContext.getAssets(), font_path);
        }
        if ( face != null )
        {
            this.setFont( face );
        }
    }

    public Typeface getFont()
    {
        return this.getPaint().getTypeface();
    }

    public void getRealTextDimentions( Point pt )
    {
        if ( pt!=null )
        {
            if ( !this.mInt ) // static text
            {
                int w=0, h=0;
                // Height is font spacing times the line count, and width is the widest line's
                // bounds; three lines at spacing 12 give a height of 36.
                int ht = (int)this.getPaint().getFontSpacing();
                for( int i=0; i < mTexts.length; i++ )
                {
                    this.getPaint().getTextBounds(mTexts[i], 0, mTexts[i].length(), rt);
                    h += ht;
                    if ( rt.width() > w )
                        w = rt.width();
                }
                pt.x = w;
                pt.y = h;
            }
            else // integral type
            {
                // For integers, height comes from the tight glyph bounds rather than font spacing,
                // so it can differ from one text line's height.
                this.getPaint().getTextBounds(mIntBuf, 0, this.mIntValSize, rt);
                pt.x = rt.width();
                pt.y = rt.height();
            }
        }
    }

    @Override
    public void draw(Canvas canvas)
    {
        if ( isVisible() )
        {
            // The matrix carries position, so text is drawn at the origin. Canvas drawText takes y
            // as the baseline, so line i sits at i times the font spacing below it.
            if ( !this.isJustTranslateFlag() ) // matrix
            {
                canvas.save();
                canvas.setMatrix( this.getMatrix() );

                if ( !mInt ) // static text
                {
                    int n = (int)this.getPaint().getFontSpacing();
                    for( int i=0; i < mTexts.length; i++ )
                    {
                        canvas.drawText( mTexts[i], 0, 0+i*n, this.getPaint() );
                    }
                }
                else
                    canvas.drawText( mIntBuf, 0, this.mIntValSize, 0, 0, this.getPaint() );

                canvas.restore();
            }
            else   // translation way
            {
                // Without a matrix, the element's own position is the first line's baseline.
                if ( !mInt ) // static text
                {
                    int n = (int)this.getPaint().getFontSpacing();
                    for( int i=0; i < mTexts.length; i++ )
                    {
                        canvas.drawText( mTexts[i], this.getX(), this.getY()+i*n, this.getPaint() );
                    }
                }
                else // integral text
                    canvas.drawText( mIntBuf, 0, this.mIntValSize, this.getX(), this.getY(), this.getPaint() );
            }
        }
    }

    @Override
    public void done()
    {
    }

    @Override
    public Bitmap getBitmap()
    {
        return null;
    }
}
