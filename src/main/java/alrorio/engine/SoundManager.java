/*
 * Plays short sound effects through a SoundPool and background music through two MediaPlayers that
 * take turns and crossfade. The constructor finds every raw resource by reflection and loads each
 * one into the pool. Two parallel arrays keep the resource id and the pool sample id, so playSound
 * can turn a resource id into a sample id. Looping streams are recorded so that volume, pause,
 * resume and stop can reach them later. Music changes only set a fade timer, so process must be
 * called repeatedly to run the crossfade and release the outgoing player.
 */
package alrorio.engine;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.lang.reflect.Field;

import alrorio.feeding_lite.Hub;
import alrorio.feeding_lite.R;

public class SoundManager implements ISoundManager {
	
	// private members
	
	private SoundPool 	soundPool  = null;
	/**
	 * Resource ids. The same index in sndIdArray holds the SoundPool sample id loaded from that
	 * resource.
	 */
	private int[]		resIdArray = null;
	private int[]		sndIdArray = null;
	/**
	 * Stream ids of looping sounds started by playSound. Only the first mInstArrayLen slots are in
	 * use, and every unused slot holds -1.
	 */
	private int[]		instArray  = null;
	private float		mVolume    = 1f;
	private boolean 	mMuted     = false;
	private int			mInstArrayLen = 0;
	
	private static final int MAX_INST_COUNT = 100;
	
	// music related members
	
	private MediaPlayer[] mPlayer = new MediaPlayer[2];
	/**
	 * Index into mPlayer of the player now fading in or playing. It starts at 1, so the first
	 * playMusic call uses slot 0.
	 */
	private int mCurrentPlayer = 1;
	/**
	 * Seconds of crossfade left, counted down by process. Zero means no fade is running.
	 */
	private float mTime = 0;
	private static final float FADE_LEN = 2f;
	
	// blacklisted by id
	private int[] music_ids = {};

	public SoundManager() {
		
		mVolume = 1f;
		mMuted  = false;
		
		// Maximum number of streams that may play at the same time in the pool.
		int cnt = 8;
		int did = Utils.getDeviceModelId();
		
		// fewer streams on device models 1 and 2
		if (did == 1 || did == 2) {
			cnt = 4;
		}
		
		soundPool = new SoundPool (cnt, AudioManager.STREAM_MUSIC, 0);
		
		instArray = new int[MAX_INST_COUNT];
		for (int i = 0; i < instArray.length; i++)
			instArray[i] = -1;
		
		// count resources
		Field[] fields = R.raw.class.getDeclaredFields();
		// The first pass only counts the resources, so that both arrays can be sized before any
		// loading.
		int count = 0;
		for (int i = 0; i < fields.length; i++) {
			int val = -1;
			try {
				// The fields are static ints, so the receiver is null. If the read fails, val
				// stays -1.
				val = fields[i].getInt(null);
			} catch (Throwable t) {}
			boolean good = true;
			for (int j = 0; j < music_ids.length; j++)
				if (val == music_ids[j])
					good = false;
			if (!good)
				continue;
			count++;
		}
		
		// alloc
		resIdArray = new int[count];
		sndIdArray = new int[count];
		
		// load resources
		int index = 0;
		for (int i = 0; i < fields.length; i++) {
			int val = -1;
			try {
				val = fields[i].getInt(null);
			} catch (Throwable t) {}
			boolean good = true;
			for (int j = 0; j < music_ids.length; j++)
				if (val == music_ids[j])
					good = false;
			if (val == -1 || !good)
				continue;
			resIdArray[index] = val;
			// Priority 1. The returned sample id is what SoundPool.play and unload need, not the
			// resource id.
			sndIdArray[index] = soundPool.load (Hub.MainContext, resIdArray[index], 1);
			index++;
		}
	}
	
	/**
	 * Factory that picks the MediaPlayer-based manager for device models 1 and 2 and the SoundPool
	 * one for all others.
	 */
	public static ISoundManager Init() {
		ISoundManager retval = null;
		// device models 1 and 2 use the MediaPlayer based manager
		int did = Utils.getDeviceModelId();
		if (did == 1 || did == 2) {
			retval = new SoundManagerSGS2();
		} else {
			retval = new SoundManager();
		}
		
		return retval;
	}
	
	/**
	 * Clamps the value into 0..1, so 1.5 becomes 1. The new value is pushed only to tracked
	 * looping streams; other sounds pick it up when playSound multiplies by mVolume.
	 */
	public void setVolume (float volume) {
		// check
		float vol = volume;
		if (vol > 1f) vol = 1f;
		if (vol < 0f) vol = 0f;
		
		// update
		mVolume = vol;
		for (int i = 0; i < mInstArrayLen; i++) {
			if (instArray[i] != -1) {
				soundPool.setVolume (instArray[i], mVolume, mVolume);
			}
		}
	}
	
	public float getVolume() {
		return mVolume;
	}
	
	/**
	 * Flips to the other slot, for example from 0 to 1. It releases whatever was left there, then
	 * starts the new track silent. If create fails, the slot stays null because the exception is
	 * swallowed. The timer reset hands the fade-in to process.
	 */
	public void playMusic (int sound, boolean loop) {
		mCurrentPlayer = (mCurrentPlayer == 0 ? 1 : 0);
		if (mPlayer[mCurrentPlayer] != null) {
			try {
				mPlayer[mCurrentPlayer].stop();
				mPlayer[mCurrentPlayer].release();
			} catch (Throwable t) {}
			mPlayer[mCurrentPlayer] = null;
		}
		try {
			mPlayer[mCurrentPlayer] = MediaPlayer.create (Hub.MainContext, sound);
			mPlayer[mCurrentPlayer].setLooping (loop);
			mPlayer[mCurrentPlayer].setVolume (0, 0);
			mPlayer[mCurrentPlayer].start();
		} catch (Throwable t) {}
		mTime = FADE_LEN;
	}
	
	/**
	 * Sets only the current player, and a running fade in process overrides it.
	 */
	public void _setMusicVolume (final float i_vol) {
		// set volume
		if (mPlayer[mCurrentPlayer] != null) {
			try {
				mPlayer[mCurrentPlayer].setVolume (i_vol, i_vol);
			} catch (Throwable t) {}
		}
	}
	
	/**
	 * Ramps the current player from 0 up to 1 and the other from 1 down to 0. With FADE_LEN 2 and
	 * a quant of 0.5, mTime goes to 1.5 and vol to 0.75, so the current player plays at 0.25 and
	 * the other at 0.75. Once the timer runs out, the other player is released.
	 */
	public void process (final float i_quant) {
		if (mTime == 0 || mPlayer[0] == null && mPlayer[1] == null)
			return;
		int otherPlr = ((mCurrentPlayer == 0) ? 1 : 0);
		mTime -= i_quant;
		if (mTime <= 0f) {
			// stop other
			if (mPlayer[otherPlr] != null) {
				try {
					mPlayer[otherPlr].stop();
					mPlayer[otherPlr].release();
				} catch (Throwable t) {}
				mPlayer[otherPlr] = null;
			}
			// set volume
			if (mPlayer[mCurrentPlayer] != null) {
				try {
					mPlayer[mCurrentPlayer].setVolume (1f, 1f);
				} catch (Throwable t) {}
			}
			// stop fader
			mTime = 0;
		} else {
			float vol = mTime / FADE_LEN;
			// set current volume
			if (mPlayer[mCurrentPlayer] != null) {
				try {
					mPlayer[mCurrentPlayer].setVolume (1f - vol, 1f - vol);
				} catch (Throwable t) {}
			}
			// set other volume
			if (mPlayer[otherPlr] != null) {
				try {
					mPlayer[otherPlr].setVolume (vol, vol);
				} catch (Throwable t) {}
			}
		}
	}
	
	/**
	 * The outgoing player is released rather than paused, so resumeMusic restarts only the current
	 * one.
	 */
	public void pauseMusic() {
		boolean plays = false;
		if (mPlayer[mCurrentPlayer] != null) {
			try {
				plays = mPlayer[mCurrentPlayer].isPlaying();
			} catch (Throwable t) {}
		}
		if (mPlayer[mCurrentPlayer] != null && plays) {
			try {
				mPlayer[mCurrentPlayer].pause();
			} catch (Throwable t) {}
		}
		int otherPlr = ((mCurrentPlayer == 0) ? 1 : 0);
		if (mPlayer[otherPlr] != null) {
			try {
				mPlayer[otherPlr].stop();
				mPlayer[otherPlr].release();
			} catch (Throwable t) {}
			mPlayer[otherPlr] = null;
		}
	}
	
	/**
	 * With fade, the slots flip so that the playing track becomes the "other" one, which process
	 * fades out over FADE_LEN. The new current slot is emptied. Without fade, both players are
	 * released at once.
	 */
	public void stopMusic (boolean fade) {
		if (fade == true) {
			mCurrentPlayer = (mCurrentPlayer == 0 ? 1 : 0);
			if (mPlayer[mCurrentPlayer] != null) {
				try {
					mPlayer[mCurrentPlayer].stop();
					mPlayer[mCurrentPlayer].release();
				} catch (Throwable t) {}
			}
			mPlayer[mCurrentPlayer] = null;
			mTime = FADE_LEN;
		} else {
			for (int i = 0; i < 2; i++) {
				if (mPlayer[i] != null) {
					try {
						mPlayer[i].stop();
						mPlayer[i].release();
					} catch (Throwable t) {}
					mPlayer[i] = null;
				}
			}
		}
	}
	
	public void resumeMusic() {
		boolean plays = false;
		if (mPlayer[mCurrentPlayer] != null) {
			try {
				plays = mPlayer[mCurrentPlayer].isPlaying();
			} catch (Throwable t) {}
		}
		if (mPlayer[mCurrentPlayer] != null && !plays) {
			try {
				mPlayer[mCurrentPlayer].setVolume (1f, 1f);
				mPlayer[mCurrentPlayer].start();
			} catch (Throwable t) {}
		}
	}
	
	/**
	 * Only looping streams recorded in instArray are paused. One-shot sounds keep playing.
	 */
	public void pauseLoopSounds() {
		for (int i = 0; i < mInstArrayLen; i++) {
			if (instArray[i] != -1)
				soundPool.pause (instArray[i]);
		}
		pauseMusic();
	}
	
	/**
	 * Does nothing while muted, so the unmute path in mute is what resumes the sound.
	 */
	public void resumeLoopSounds() {
		if (mMuted)
			return;
		for (int i = 0; i < mInstArrayLen; i++) {
			if (instArray[i] != -1)
				soundPool.resume (instArray[i]);
		}
		resumeMusic();
	}
	
	/**
	 * Stops and forgets every tracked loop, then fades the music out instead of cutting it.
	 */
	public void stopLoopSounds() {
		for (int i = 0; i < mInstArrayLen; i++) {
			if (instArray[i] != -1) {
				soundPool.stop (instArray[i]);
				instArray[i] = -1;
			}
		}
		mInstArrayLen = 0;
		stopMusic (true);
	}
	
	/**
	 * Nulling soundPool makes repeat calls do nothing, and later playSound calls return -1.
	 */
	public void release() {
		if (soundPool != null) {
			stopMusic (false);
			stopLoopSounds();
			for (int i = 0; i < sndIdArray.length; i++)
				soundPool.unload (sndIdArray[i]);
			soundPool.release();
			soundPool = null;
		}
	}

	public void playSound (final int sound) {
		playSound (sound, 1.f, 0, 0);
	}
	
	/**
	 * Clamps volume to 0..1 and pan to -1..1, then finds the resource by linear search. A negative
	 * pan scales down the right channel. For example, mVolume 0.5, volume 0.8 and pan -0.25 give
	 * left 0.4 and right 0.3. The looping value is passed as SoundPool's loop count, and loops get
	 * priority 2. It returns the stream id, or -1 when muted, silent, unknown or released.
	 * SoundPool reports failure as 0, which is why the check below tests for retId > 0.
	 */
	public int playSound (final int sound, final float volume, final float panoram, final int looping) {
		// check
		float vol = volume;
		if (vol > 1f) vol = 1f;
		if (vol < 0f) vol = 0f;
		float pan = panoram;
		if (pan > 1f) pan = 1f;
		if (pan < -1f) pan = -1f;
		// get id
		int retId = -1;
		if (soundPool != null && !mMuted && mVolume > 0.f) {
			int found = -1;
			for (int i = 0; i < resIdArray.length; i++) {
				if (resIdArray[i] == sound) {
					found = i;
					break;
				}
			}
			if (found != -1) {
				int priority = (looping != 0 ? 2 : 1);
				if (pan == 0) { // center
					retId = soundPool.play (sndIdArray[found], mVolume * vol, mVolume * vol, priority, looping, 1.f);
				} else if (pan < 0) { // to the left
					retId = soundPool.play (sndIdArray[found], mVolume * vol, mVolume * vol * (1f + pan), priority, looping, 1.f);
				} else { // to the right
					retId = soundPool.play (sndIdArray[found], mVolume * vol * (1f - pan), mVolume * vol, priority, looping, 1.f);
				}
			}
		}
		// set instance id
		if (retId > 0 && looping != 0) {
			// When the list is full, the oldest looping instance is stopped and dropped (stopSound
			// shifts the rest down one slot) to make room at the end.
			if (mInstArrayLen == MAX_INST_COUNT)
				stopSound (instArray[0]);
			// Records the looping stream so that later pause, resume, stop and volume calls reach
			// it.
			instArray[mInstArrayLen++] = retId;
		}
		return retId;
	}
	
	/**
	 * Stops the stream in the pool, then removes it from instArray and keeps the list packed.
	 */
	public void stopSound (final int stream) {
		if (soundPool != null)
			soundPool.stop (stream);
		// A stopped loop is no longer tracked.
		for (int i = 0; i < mInstArrayLen; i++) {
			if (instArray[i] == stream) {
				// For example, with the list [a,b,c], stopping b copies c into slot 1. The length
				// drops to 2 and slot 2 becomes -1.
				System.arraycopy (instArray, i + 1, instArray, i, mInstArrayLen - i - 1);
				instArray[--mInstArrayLen] = -1;
				break;
			}
		}
	}
	
	/**
	 * Uses the same pan mapping as playSound. The stream is an id returned by playSound.
	 */
	public void setPanVolume (final int stream, final float volume, final float panoram) {
		if (soundPool == null)
			return;
		// check
		float vol = volume;
		if (vol > 1f) vol = 1f;
		if (vol < 0f) vol = 0f;
		float pan = panoram;
		if (pan > 1f) pan = 1f;
		if (pan < -1f) pan = -1f;
		// algorithm
		if (pan == 0) { // center
			soundPool.setVolume (stream, mVolume * vol, mVolume * vol);
		} else if (pan < 0) { // to the left
			soundPool.setVolume (stream, mVolume * vol, mVolume * vol * (1f + pan));
		} else { // to the right
			soundPool.setVolume (stream, mVolume * vol * (1f - pan), mVolume * vol);
		}
	}
	
	public void mute (final boolean muting) {
		// The flag is set before resumeLoopSounds runs so that its muted check sees the new value.
		mMuted = muting;
		if (mMuted) {
			// Muting pauses the tracked loops and the music, and unmuting resumes them.
			pauseLoopSounds();
		} else {
			resumeLoopSounds();
		}
	}
	
	public boolean isMuted() {
		return mMuted;
	}
}
