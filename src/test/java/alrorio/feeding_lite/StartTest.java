/*
 * Checks start-up. With a device id, the game thread draws the loading screen: the logo alone
 * first, then the promos. Without one, the game shows an emulator message, never creates
 * Hub.Processor, and finishes on OK.
 */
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
		// the logo shows first, alone on the screen, then the promos
		waitFor("the logo alone", 5, () -> phone.screen().getPixel(160, 240) != Color.BLACK
				&& phone.screen().getPixel(5, 5) == Color.BLACK);
		assertEquals("loading", phone.level());
		waitForPromos();
		// Once the promos show, the promo area differs from the black corner.
		assertNotEquals(phone.screen().getPixel(5, 5), phone.screen().getPixel(70, 180));
	}

	@Test
	public void aPhoneWithoutDeviceIdIsTakenForAnEmulator() throws Exception {
		// A null device id is what triggers the emulator message.
		phone = new Phone(null, QUIET);
		phone.start(null);
		assertEquals("Sorry, emulator is not supported.", shadowOf(phone.openDialog()).getMessage());
		assertNull(Hub.Processor);
		phone.answer("OK", null);
		assertTrue(phone.activity().isFinishing());
	}
}
