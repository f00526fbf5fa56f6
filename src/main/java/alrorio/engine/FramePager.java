/*
 * Steps a frame index through a range of frames over time, like a flip-book player. setStartEnd
 * sets the range and start picks the mode and pass count. update is fed elapsed time each tick and
 * moves the index at the set frame rate: forward wraps to the start frame, backward wraps to the
 * end frame, and wigwag bounces between the two ends.
 */
package alrorio.engine;

/** Page flipper service class. */
public class FramePager {
public static class EnFpPlayMode{
	public static final int NONE =0;
	public static final int FORWARD =1;
	public static final int BACKWARD=2;
	public static final int WIGWAG=3;
}

private int m_dir;		
private int m_frameIndex;	
private int m_frameCount;	
private float m_fps;
private int m_startFrame;
private int m_endFrame;
/**
 * Time gathered by update that has not yet been spent on frame steps; any leftover carries into
 * the next tick.
 */
private float m_ft;
private int m_playMode;
/**
 * Zero loops without end; otherwise this many passes play before the pager stops.
 */
private int m_playCount;
private boolean m_playing;

public FramePager(int frameCount_){
	m_frameCount=frameCount_;
	m_fps=25;
	m_startFrame=0;
	m_endFrame=m_frameCount-1;
	m_ft=frameCount_;
	m_playMode=EnFpPlayMode.NONE;
	m_playCount=1;
	m_playing=false;
}

/**
 * Sets interval.
 * @param start start
 * @param end end
 */
public void setStartEnd(int start, int end){
	// Reversed bounds are swapped, so (5, 2) gives the range 2 to 5.
	if (end<start){int t=end;end=start;start=t;}
	m_startFrame=Math.min(m_frameCount-1,start);    	
	m_endFrame=Math.min(m_frameCount-1,end);     	
}

/**
 * Starts playing.
 * @param mode play mode
 * @param playCount loop play
 */
public void start(int mode, int playCount){
	
	if (m_frameCount==0){stop();return;}
	m_ft=0;
	// NONE clears the timer but leaves the playing state and index as they were.
	if (mode==EnFpPlayMode.NONE) return;
	switch (mode){
	case EnFpPlayMode.FORWARD:
		m_frameIndex=m_startFrame;
		m_dir=1;break;
	// BACKWARD and WIGWAG both begin at the end frame and step downward.
	default:
		m_frameIndex=m_endFrame;
		m_dir=-1;break;
	}
	m_playMode=mode;
	m_playCount=playCount;
	m_playing=true;
}

public void stop(){
	m_playing=false;  	
}

public void setFrameIndex(int frNo){
	m_frameIndex=frNo;
	if (m_frameIndex<m_startFrame) m_frameIndex=m_startFrame;
	if (m_frameIndex>m_endFrame) m_frameIndex=m_endFrame;
}    

public void update(float timeQuantum){

	if (!m_playing) return;
	m_ft+=timeQuantum;
	float frq=1f/m_fps;

	int frI=m_frameIndex;
	// At 25 fps a step takes 0.04, so update(0.1) makes two steps and carries 0.02.
	while(m_ft>frq){
		frI+=m_dir;

		if (m_playMode==EnFpPlayMode.FORWARD){
			if (frI>m_endFrame){
				if (m_playCount==0) {m_frameIndex=m_startFrame;} else
					if (m_playCount-1==0) {
						stop();

					} else {
						m_frameIndex=m_startFrame;
						--m_playCount;
					}
			} else m_frameIndex=frI;
		}

		if (m_playMode==EnFpPlayMode.BACKWARD){
			if (frI<m_startFrame){
				if (m_playCount==0) {m_frameIndex=m_endFrame;} else
					if (m_playCount-1==0) {stop();} else {
						m_frameIndex=m_endFrame;
						--m_playCount;
					} 
			} else m_frameIndex=frI;
		}

		if (m_playMode==EnFpPlayMode.WIGWAG){

			// A wigwag pass is counted only on the bounce off the start frame, not on the bounce
			// off the end frame.
			if (frI<m_startFrame){
				m_dir=1;
				if (m_playCount==0) {
					m_frameIndex=Math.min(m_startFrame+1,m_endFrame);
					break;
				} else
					if (m_playCount-1==0) {stop();} else {
						m_frameIndex=Math.min(m_startFrame+1,m_endFrame);
						--m_playCount;
					}
			} else 
				if (frI>m_endFrame){
					m_dir=-1;
					m_frameIndex=Math.max(m_startFrame,m_endFrame-1);
				} else {
					m_frameIndex=frI;
				}      		    		     		
		}

		// The next step goes on from the frame shown, also after a wrap or a bounce.
		frI=m_frameIndex;
		m_ft-=frq;
	}
}

public void setFps(float fps){
	// Negative rates are ignored and the old rate is kept.
	if(fps<0) return;
	m_fps=fps;
}

public float getFps(){
	return m_fps;
}

public int getStartFrame(){
	return m_startFrame;
}

public int getEndFrame(){
	return m_endFrame;
}

public int getFrameCount(){
	return (m_frameCount);
}

public int getPlayMode(){
	return m_playMode;
}

/** @return True -> framePager->stop */
public boolean isStopped(){
	return !m_playing;
}

public int getFrameIndex(){
	return m_frameIndex;
}
}
