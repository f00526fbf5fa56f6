/*
 * Offers the same sound interface as the SoundPool manager, but plays every effect with its own
 * preloaded MediaPlayer. Each raw resource gets two players, so at most two plays of one effect
 * can overlap. The handle that playSound returns is an index into the player bank. Music uses the
 * same two-player crossfade, driven by process. Looping effects are not tracked, so the loop-sound
 * methods act only on the music.
 */
package alrorio.engine;

import android.media.MediaPlayer;

import java.lang.reflect.Field;

import alrorio.feeding_lite.Hub;
import alrorio.feeding_lite.R;

public class SoundManagerSGS2 implements ISoundManager {
	
	// private members
	
	private int[]		resIdArray = null;
	private float		mVolume    = 1f;
	private boolean 	mMuted     = false;
	/**
	 * Two players per resource: resource index i uses slots i*2 and i*2+1.
	 */
	private MediaPlayer mSamples[];
	
	// music related members
	
	private MediaPlayer[] mPlayer = new MediaPlayer[2];
	private int mCurrentPlayer = 1;
	private float mTime = 0;
	private static final float FADE_LEN = 2f;
	
	// blacklisted by id
	private int[] music_ids = {};

	public SoundManagerSGS2() {
		
		mVolume = 1f;
		mMuted  = false;
		
		// count resources
		Field[] fields = R.raw.class.getDeclaredFields();
		int count = 0;
		for (int i = 0; i < fields.length; i++) {
			int val = -1;
			try {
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
		
		// alloc samples bank
		resIdArray = new int[count];
		// Two slots per resource, so that one effect can overlap itself once.
		mSamples = new MediaPlayer[count * 2];
		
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
			// MediaPlayer.create returns a player that is already prepared, so start can be called
			// on it directly.
			mSamples[index * 2 + 0] = MediaPlayer.create (Hub.MainContext, resIdArray[index]);
			mSamples[index * 2 + 1] = MediaPlayer.create (Hub.MainContext, resIdArray[index]);
			index++;
		}
	}
	
	/**
	 * Only stored. Players that are already playing keep their volume, and the value is applied by
	 * later playSound and setPanVolume calls.
	 */
	public void setVolume (float volume) {
		// check
		float vol = volume;
		if (vol > 1f) vol = 1f;
		if (vol < 0f) vol = 0f;
		
		// update
		mVolume = vol;
	}
	
	public float getVolume() {
		return mVolume;
	}
	
	/**
	 * The new track starts silent in the other slot. It only becomes audible as process advances
	 * the fade.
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
	
	public void _setMusicVolume (final float i_vol) {
		// set volume
		if (mPlayer[mCurrentPlayer] != null) {
			try {
				mPlayer[mCurrentPlayer].setVolume (i_vol, i_vol);
			} catch (Throwable t) {}
		}
	}
	
	/**
	 * Must be called regularly with the elapsed time. The fade math matches the SoundPool manager:
	 * each step moves volume from the old player to the new one by quant / FADE_LEN.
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
	 * The current player is paused but kept. The outgoing one is released, which cuts short any
	 * fade in progress.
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
	 * With fade, the playing track becomes the "other" slot and process fades it out. Without
	 * fade, both players are released at once.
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
	 * Effect players are not tracked as loops, so only the music is affected.
	 */
	public void pauseLoopSounds() {
		pauseMusic();
	}
	
	public void resumeLoopSounds() {
		if (mMuted)
			return;
		resumeMusic();
	}
	
	/**
	 * Effect players are left alone. Only the music fades out.
	 */
	public void stopLoopSounds() {
		stopMusic (true);
	}
	
	/**
	 * Every non-null effect player is stopped, released and cleared.
	 */
	public void release() {
		stopMusic (false);
		stopLoopSounds();
		for (int i = 0; i < mSamples.length; i++) {
			if (mSamples[i] != null) {
				try {
					mSamples[i].stop();
					mSamples[i].release();
				} catch (Throwable t) {}
				mSamples[i] = null;
			}
		}
	}

	public void playSound (final int sound) {
		playSound (sound, 1.f, 0, 0);
	}
	
	/**
	 * The looping argument is not read, so each effect plays once. The pan math matches
	 * setPanVolume. The first idle player of the pair is used, and if both are busy nothing plays
	 * and -1 is returned. For example, with found 3, player 6 playing and player 7 idle, the sound
	 * plays on player 7 and 7 is returned.
	 */
	public int playSound (final int sound, final float volume, final float panoram, final int looping) {
		// check
		float vol = volume;
		if (vol > 1f) vol = 1f;
		if (vol < 0f) vol = 0f;
		float pan = panoram;
		if (pan > 1f) pan = 1f;
		if (pan < -1f) pan = -1f;
		// algorithm
		float left_vol, right_vol;
		if (pan == 0) { // center
			left_vol = mVolume * vol;
			right_vol = mVolume * vol;
		} else if (pan < 0) { // to the left
			left_vol = mVolume * vol;
			right_vol = mVolume * vol * (1f + pan);
		} else { // to the right
			left_vol = mVolume * vol * (1f - pan);
			right_vol = mVolume * vol;
		}
		// get id
		int retId = -1;
		if (!mMuted && mVolume > 0.f) {
			int found = -1;
			for (int i = 0; i < resIdArray.length; i++) {
				if (resIdArray[i] == sound) {
					found = i;
					break;
				}
			}
			if (found != -1) {
				int free = -1;
				if (!mSamples[found * 2 + 0].isPlaying()) {
					free = 0;
				} else if (!mSamples[found * 2 + 1].isPlaying()) {
					free = 1;
				}
				if (free != -1) {
					mSamples[found * 2 + free].setVolume (left_vol, right_vol);
					mSamples[found * 2 + free].start();
					retId = found * 2 + free;
				}
			}
		}
		return retId;
	}
	
	/**
	 * The stream is an mSamples index from playSound. Values out of range are ignored.
	 */
	public void stopSound (final int stream) {
		if (stream > -1 && stream < mSamples.length) {
			if (mSamples[stream] != null) {
				mSamples[stream].stop();
				// A stopped player must be prepared again before it can start.
				try {
					mSamples[stream].prepare();
				} catch (Throwable t) {}
			}
		}
	}
	
	/**
	 * Only a sample that is playing right now is adjusted. A finished or unknown handle is
	 * ignored.
	 */
	public void setPanVolume (final int stream, final float volume, final float panoram) {
		if (stream > -1 && stream < mSamples.length) {
			if (mSamples[stream] != null && mSamples[stream].isPlaying()) {
				// check
				float vol = volume;
				if (vol > 1f) vol = 1f;
				if (vol < 0f) vol = 0f;
				float pan = panoram;
				if (pan > 1f) pan = 1f;
				if (pan < -1f) pan = -1f;
				// algorithm
				if (pan == 0) { // center
					mSamples[stream].setVolume (mVolume * vol, mVolume * vol);
				} else if (pan < 0) { // to the left
					mSamples[stream].setVolume (mVolume * vol, mVolume * vol * (1f + pan));
				} else { // to the right
					mSamples[stream].setVolume (mVolume * vol * (1f - pan), mVolume * vol);
				}
			}
		}
	}
	
	public void mute (final boolean muting) {
		// The flag is set first so that resumeLoopSounds sees it cleared and resumes the music.
		mMuted = muting;
		if (mMuted) {
			pauseLoopSounds();
		} else {
			resumeLoopSounds();
		}
	}
	
	public boolean isMuted() {
		return mMuted;
	}
}
