/*
 * Saves and reloads the main data and profiles through DataHolder on a bare game: values come back
 * as written, a save keeps the one before it as a backup that is read when the file is damaged,
 * and a profile's byte form decodes to an equal profile but fails when cut short.
 */
package alrorio.feeding_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import alrorio.engine.Utils;

public class DataHolderTest extends GameTest {

	@Before
	public void game() {
		bare();
	}

	private static void damage(String file) {
		// Writes bytes that cannot decode over the file, so a load must fall back.
		byte[] junk = "not a save".getBytes();
		Utils.writeData(file, junk, junk.length);
	}

	@Test
	public void mainDataAndProfilesComeBackAsSaved() {
		Hub.Sound.mute(true);
		Hub.Data.getMainData().currentSlot = 4;
		Hub.Data.saveMain();
		assertTrue(Hub.Data.createProfile(4, "Zed"));
		assertFalse("a slot in use is not taken again", Hub.Data.createProfile(4, "Other"));

		DataHolder loaded = new DataHolder();
		assertTrue(loaded.loadMain());
		assertEquals(4, loaded.getMainData().currentSlot);
		// Muting before saveMain is what stores AudioOn as false.
		assertFalse(loaded.getMainData().AudioOn);
		assertTrue(loaded.loadProfile(4, false));
		assertEquals("Zed", loaded.getProfileData().name);
		assertEquals("map", loaded.getProfileData().view);
		// The device id's first digit, '3', is stored as the number 3.
		assertEquals(DEVICE.charAt(0) - '0', loaded.getProfileData().imei[0]);
	}

	@Test
	public void aDamagedSaveIsReadFromItsBackup() {
		Hub.Data.getMainData().currentSlot = 3;
		Hub.Data.saveMain();
		Hub.Data.getMainData().currentSlot = 5;
		Hub.Data.saveMain();
		// Saving 3 and then 5 leaves 5 in main.dat and 3 behind it; with main.dat damaged, the
		// loader returns 3.
		damage("main.dat");
		DataHolder loaded = new DataHolder();
		assertTrue(loaded.loadMain());
		assertEquals(3, loaded.getMainData().currentSlot);

		Hub.Data.getProfileData().name = "Ann";
		Hub.Data.saveProfile(1);
		Hub.Data.getProfileData().name = "Bea";
		Hub.Data.saveProfile(1);
		damage("1.dat");
		assertTrue(loaded.loadProfile(1, false));
		assertEquals("Ann", loaded.getProfileData().name);
	}

	@Test
	public void aProfileGoesToBytesAndBack() {
		DataHolder.SaveDataProfile p = Hub.Data.getProfileData();
		p.name = "Kid_7";
		p.view = "feeding";
		p.timestamp = 1234567890;
		p.level = 1;
		p.surv_score = 42;
		p.rewards[0] = 2;
		p.rewards[1] = 6;
		p.imei[5] = 9;
		byte[] bytes = Hub.Data.serializeProfile(p);
		assertEquals(Hub.Data.getProfileDataLen(p), bytes.length);
		// After serializing, camp_score holds the rewards' sum: reward 2 gives REWARD_RATIOS[1],
		// 2000, and reward 6 gives REWARD_RATIOS[5], 100.
		assertEquals(2000 + 100, p.camp_score);

		DataHolder.SaveDataProfile back = new DataHolder.SaveDataProfile();
		assertTrue(Hub.Data.deserializeProfile(back, bytes, 0));
		assertTrue(Hub.Data.compareProfile(p, back));
		// One byte fewer than getProfileDataLen must make decoding fail.
		assertFalse("too short", Hub.Data.deserializeProfile(back, Arrays.copyOf(bytes, bytes.length - 1), 0));
	}
}
