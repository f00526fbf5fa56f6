/*
 * An animated filmstrip or frame-sequence sprite. Construction builds the frames through Sprite
 * and sizes a FramePager to getFramesCount(). Each play overload sets the pager's frame range and
 * fps, then starts it. process() then advances the pager each tick and copies its frame index into
 * setCurFrame.
 */
package alrorio.engine;

public class SpriteAnimation extends Sprite
{
    public FramePager  mPager;

    public SpriteAnimation( String name, String fname, int frames_per_line, int frames_total, boolean forced_opaque, boolean multi )
    {
        super(name, fname, frames_per_line, frames_total, forced_opaque, multi);
        mPager = new FramePager( this.getFramesCount() );
    }

    @Override
    public void process( float timeQuant )
    {
        // Hidden or stopped animations keep their current frame and do not advance the pager.
        if ( isVisible() && !mPager.isStopped() )
        {
            mPager.update( timeQuant );
            // setCurFrame wraps the index modulo the frame count.
            this.setCurFrame( mPager.getFrameIndex() );
        }
    }

    public void play(int begin, int end, float fps, int mode, int count )
    {
        mPager.setStartEnd( begin, end );
        mPager.setFps(fps);
        mPager.start( mode, count );
    }

    public void play( float fps, int mode, int count )
    {  
        mPager.setStartEnd( 0, 0x00FFFFFF );
        mPager.setFps(fps);
        mPager.start( mode, count );
    }

    public void play( int mode, int count )
    {
        mPager.setStartEnd( 0, 0x00FFFFFF );
        mPager.setFps(25.0f);
        mPager.start( mode, count );
    }
}
