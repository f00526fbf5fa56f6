package alrorio.feeding_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;

import org.junit.Test;

import alrorio.host.Phone;

public class StartTest extends GameTest {

	@Test
	public void startsOnALoadingScreenThatItsThreadDraws() throws Exception {
		phone();
		assertEquals(DEVICE, Hub.Imei);
		phone.waitSeconds(0.5);
		assertEquals("loading", phone.level());
		// the logo shows first, then the promos
		assertNotEquals(Color.BLACK, phone.screen().getPixel(160, 240));
		phone.waitSeconds(4);
		assertNotEquals(phone.screen().getPixel(5, 5), phone.screen().getPixel(70, 180));
	}

	@Test
	public void aPhoneWithoutDeviceIdIsTakenForAnEmulator() throws Exception {
		phone = new Phone(null, QUIET);
		phone.start(null);
		assertEquals("Sorry, emulator is not supported.", shadowOf(phone.openDialog()).getMessage());
		assertNull(Hub.Processor);
		phone.answer("OK", null);
		assertTrue(phone.activity().isFinishing());
	}
}
