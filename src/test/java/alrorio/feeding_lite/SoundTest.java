package alrorio.feeding_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

import alrorio.engine.ISoundManager;
import alrorio.engine.SoundManagerSGS2;

/** The game's sound managers: the one main picks here, and the MediaPlayer one of some models. */
@Config(shadows = SoundTest.Pool.class)
public class SoundTest extends GameTest {

	/** A sound pool that gives each play its own stream and notes the streams stopped. */
	@Implements(SoundPool.class)
	public static class Pool extends ShadowSoundPool {
		/**
		 * Static so that tests can read it, and cleared before each test.
		 */
		static final List<Integer> stopped = new ArrayList<>();
		private int streams;

		@Override
		@Implementation
		protected int _play(int soundID, float leftVolume, float rightVolume, int priority, int loop, float rate) {
			// The super call keeps the shadow's record of plays. The return gives the streams 1,
			// 2, 3 and so on, never reusing one.
			super._play(soundID, leftVolume, rightVolume, priority, loop, rate);
			return ++streams;
		}

		@Implementation
		protected void stop(int streamID) {
			// Does not call super: a stop is only noted.
			stopped.add(streamID);
		}
	}

	private MediaPlayer created;
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void game() {
		Pool.stopped.clear();
		// Every media file reads as 60 seconds long with no delay, so music still plays across the
		// 3-second steps.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			players.add(shadow);
			// created is the last player made, the one the manager has just built.
			created = player;
		});
		bare();
	}

	private ISoundManager[] managers() {
		// Each check runs on both managers. Hub.Sound is the one that main chose.
		return new ISoundManager[] { Hub.Sound, new SoundManagerSGS2() };
	}

	@Test
	public void musicPlaysOnceUnlessAskedToLoop() {
		for (ISoundManager sound : managers()) {
			sound.playMusic(R.raw.fg_win, false);
			assertTrue(created.isPlaying());
			assertFalse(created.isLooping());
		}
	}

	@Test
	public void musicComesBackWhenTheSoundIsTurnedOnAgain() {
		for (ISoundManager sound : managers()) {
			sound.playMusic(R.raw.fg_win, true);
			MediaPlayer music = created;
			sound.process(3f);
			sound.mute(true);
			sound.process(3f);
			sound.resumeLoopSounds();
			// Resuming loop sounds while muted must not restart the music.
			assertFalse(music.isPlaying());
			sound.mute(false);
			assertTrue(music.isPlaying());
		}
	}

	@Test
	public void aLongLoopOutlastsOtherLoopsStartedAndStopped() {
		int ambient = Hub.Sound.playSound(R.raw.fg_win, 1f, 0f, -1);
		// Because Pool never reuses a stream id, a stop that hit the ambient loop would show in
		// stopped.
		for (int i = 0; i < 100; i++) Hub.Sound.stopSound(Hub.Sound.playSound(R.raw.fg_ball, 1f, 0f, -1));
		assertFalse(Pool.stopped.contains(ambient));
	}

	@Test
	public void aStoppedSampleCanPlayAgain() {
		ISoundManager sound = new SoundManagerSGS2();
		// the players take their calls as a phone's do: one in a state that refuses a call goes wrong
		for (ShadowMediaPlayer player : players)
			player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		int first = sound.playSound(R.raw.fg_win, 1f, 0f, 0);
		sound.stopSound(first);
		sound.playSound(R.raw.fg_win, 1f, 0f, 0);
		// the first player plays again, so the next play takes the second
		assertEquals(first + 1, sound.playSound(R.raw.fg_win, 1f, 0f, 0));
	}
}
