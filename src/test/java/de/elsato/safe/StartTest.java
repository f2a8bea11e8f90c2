/*
 * Walks a first start (language form, then a master password whose verification at first differs),
 * a second start with a wrong and then a right password, and exit. The store is wiped first, so
 * the first start always shows the welcome screen.
 */
package de.elsato.safe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/** First start, next start, exit. */
class StartTest {

	@BeforeEach
	void wipe() throws Exception {
		Phone.wipe();
	}

	@Test
	void firstStartSetsTheMasterPasswordAndTheNextStartAsksForIt() throws Exception {
		// Phone.start only launches the MIDlet. The test answers the language form with its
		// default choice and sets the password itself.
		Phone phone = Phone.start();
		phone.waitFor(LanguageForm.class);
		phone.fire("Ok");
		phone.waitFor(d -> d.getTitle().equals("MobileKnox - Welcome"));
		phone.type("New master password:", "secret");
		phone.type("Verify master password:", "secrets");
		phone.fire("Ok");
		// "secret" and "secrets" differ, so the alert must report the mismatch before a matching
		// verification is accepted.
		assertTrue(phone.alert("do not match").contains("verify new password"));
		phone.dismiss();
		phone.type("Verify master password:", "secret");
		phone.fire("Ok");
		phone.alert("You started MobileKnox the first time");
		phone.dismiss();
		assertEquals(0, phone.list().size());

		phone = Phone.start();
		// On the same store the second start must ask for the stored password rather than show the
		// welcome screen again.
		phone.waitFor(d -> d.getTitle().equals("MobileKnox - Password"));
		phone.type("Please enter your master password:", "wrong");
		phone.fire("Ok");
		phone.alert("Master password incorrect");
		phone.dismiss();
		phone.type("Please enter your master password:", "secret");
		phone.fire("Ok");
		phone.alert("This is a trial version that is limited to 3 entries");
		phone.dismiss();
		List list = phone.list();
		assertTrue(phone.commands().contains("Activate"));

		phone.fire("Exit");
		// Polls at most 100 times 20 ms for the emulator to drop the MIDlet after Exit.
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == phone.safe; i++) {
			Thread.sleep(20);
		}
		assertNotSame(phone.safe, MIDletBridge.getCurrentMIDlet());
	}
}
