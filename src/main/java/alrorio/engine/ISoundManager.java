/*
 * Contract for the game's audio back end, grouped into music playback, individual sound streams,
 * loop-sound control and shared housekeeping such as per-frame processing, muting and release.
 */
package alrorio.engine;

public interface ISoundManager {
	/////////////////////////////////////////////////////////
	// MUSIC
	/////////////////////////////////////////////////////////
	public void playMusic( int resId, boolean repeat );
	public void pauseMusic();
	public void resumeMusic();
	public void stopMusic( boolean fade );
	
	/////////////////////////////////////////////////////////
	// SOUNDS
	/////////////////////////////////////////////////////////

	public void playSound( int resId );
	/**
	 * This is the only playSound variant with a result: an int, the same type that stopSound and
	 * setPanVolume take as streamId.
	 */
	public int playSound(int resId, float volume, float panDegree, int repeats);
	public void stopSound( int streamId );
	public void setPanVolume(int streamId, float volume, float panDegree);

	public void pauseLoopSounds(); 
	public void resumeLoopSounds(); 
	public void stopLoopSounds(); 

	/////////////////////////////////////////////////////////
	// COMMON
	/////////////////////////////////////////////////////////

	public void release();
	public void process( float quant );
	/**
	 * Takes the new state, so one call both mutes and unmutes; isMuted reads the state back.
	 */
	public void mute( boolean mute );

	public boolean isMuted();

}
