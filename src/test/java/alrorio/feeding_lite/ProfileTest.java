/*
 * Walks the profile page of the menu: creating profiles through name dialogs, refusing bad names,
 * deleting with a YES/NO question and playing a profile. Slot rows sit at fixed heights given by
 * slotY. shown reads button text only while the button is visible, so waits on it also wait for
 * the page to appear. Slot k is saved as k.dat, and its buttons are numbered k + 1.
 */
package alrorio.feeding_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import alrorio.engine.GuiButton;

public class ProfileTest extends GameTest {

	private static int slotY(int slot) {
		// Slot 0 is at y 114 and each row is 46 lower; for example, slot 2 is at 206.
		return 114 + 46 * slot;
	}

	private void ask(String what, int x, int y) throws InterruptedException {
		phone.tap(x, y);
		waitFor(what, 5, () -> phone.openDialog() != null);
	}

	private String shown(String element) {
		GuiButton b = (GuiButton) Hub.Levels.get("menu").getElement(element);
		// Null for a hidden button, so a wait on its text keeps polling until it shows.
		return b.isVisible() ? b.getText() : null;
	}

	@Test
	public void theProfilePageCreatesPlaysAndDeletesProfiles() throws Exception {
		toMenu();
		phone.tap(160, 165);
		waitFor("seven empty slots", 10, () -> "empty".equals(shown("empty_field7")));
		phone.waitSeconds(1.2);

		// an empty slot asks a name; the name field keeps letters, digits and '_', ten at most
		ask("name question", 135, slotY(0));
		// Worked example: "Ann-a 1_23456789" loses '-' and the space to become "Anna1_23456789",
		// which is cut to ten characters, "Anna1_2345". The button shows it followed by "/-".
		phone.answer("OK", "Ann-a 1_23456789");
		waitFor("Anna's profile", 5, () -> "Anna1_2345/-".equals(shown("text_field1")));
		assertTrue(phone.activity().getFileStreamPath("0.dat").exists());

		ask("name question", 135, slotY(1));
		phone.answer("OK", "Bob");
		waitFor("Bob's profile", 5, () -> "Bob/-".equals(shown("text_field2")));

		// a taken name and an empty one get their messages
		ask("name question", 135, slotY(2));
		phone.answer("OK", "Bob");
		waitFor("taken name", 5, () -> phone.openDialog() != null);
		assertEquals("Profile with name Bob already exists!", shadowOf(phone.openDialog()).getMessage());
		// Each error message has to be answered before the slot can be tapped again.
		phone.answer("Ok", null);
		ask("name question", 135, slotY(2));
		phone.answer("OK", "");
		waitFor("empty name", 5, () -> phone.openDialog() != null);
		assertEquals("You can't use profile with empty name!", shadowOf(phone.openDialog()).getMessage());
		phone.answer("Ok", null);
		phone.waitSeconds(0.5);
		// Slot 2, shown by button 3, is still empty after both refused names.
		assertEquals("empty", shown("empty_field3"));

		// a profile stays on NO and is deleted on YES
		ask("delete question", 291, slotY(1));
		assertEquals("Delete profile?", shadowOf(phone.openDialog()).getMessage());
		phone.answer("NO", null);
		phone.waitSeconds(0.5);
		// NO leaves Bob's file 1.dat in place.
		assertTrue(phone.activity().getFileStreamPath("1.dat").exists());
		ask("delete question", 291, slotY(1));
		phone.answer("YES", null);
		waitFor("Bob's slot empty", 5, () -> "empty".equals(shown("empty_field2")));
		assertFalse(phone.activity().getFileStreamPath("1.dat").exists());

		// the menu button goes back to the main page
		phone.tap(160, 445);
		waitFor("main page", 10, () -> Hub.Levels.get("menu").getElement("but_play").isVisible());
		phone.waitSeconds(1.5);

		// a profile plays on YES
		phone.tap(160, 165);
		phone.waitSeconds(2.2);
		ask("play question", 135, slotY(0));
		assertEquals("Play with this profile?", shadowOf(phone.openDialog()).getMessage());
		phone.answer("YES", null);
		waitForLevel("map");
		// Playing slot 0 loads Anna's profile; its name has no button suffix.
		assertEquals("Anna1_2345", Hub.Data.getProfileData().name);
	}
}
