/*
 * Drives the emulated MIDlet through activation with bad keys, the About screen and the automatic
 * logout warning. Each test starts from a wiped store and a first start in English with master
 * password "pw". The test fires command labels and then waits for the expected displayable before
 * taking the next step, so the UI thread has settled each time.
 */
package de.elsato.safe;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/** Activation, About, automatic logout. */
class SessionTest {

	Phone phone;

	@BeforeEach
	void start() throws Exception {
		// Wiping before firstStart clears data left by earlier tests, so every test begins as a
		// trial with no entries.
		Phone.wipe();
		phone = Phone.firstStart("English", "pw");
	}

	@Test
	void invalidKeysAreRefusedAndTheTrialStays() throws Exception {
		phone.fire("Activate");
		phone.waitFor(ActivationForm.class);
		// There are three malformed keys: one of four digits, one of 22 hex digits and one of 22
		// non-hex letters. Each must bring the same refusal alert and lead back to the activation
		// form.
		for (String key : new String[] {"1234", "00112233445566778899aa", "zzzzzzzzzzzzzzzzzzzzzz"}) {
			phone.type("After buying a license", key);
			phone.fire("Ok");
			phone.alert("Key is not valid. Please retry.");
			phone.dismiss();
			phone.waitFor(ActivationForm.class);
		}
		phone.fire("Cancel");
		phone.list();
		assertTrue(phone.commands().contains("Activate"));
		assertFalse(KeyManager.getInstance().isUnlocked());
		// With the trial still in force, three entries reach the limit that the About text states,
		// and the New command must then disappear.
		phone.newEntry("", "a", "1");
		phone.newEntry("", "b", "2");
		phone.newEntry("", "c", "3");
		assertFalse(phone.commands().contains("New"));
	}

	@Test
	void aboutTellsTheVersionTheDeviceAndTheTrial() throws Exception {
		phone.fire("About");
		phone.waitFor(AboutForm.class);
		StringItem about = phone.item(StringItem.class, "MobileKnox 2.12");
		assertTrue(about.getText().contains("This is a trail version that supports only 3 entries."));
		assertTrue(about.getText().contains("This device supports JSR75 (import and export) and JSR172 (synchronization)."));
		phone.fire("Ok");
		phone.list();
	}

	@Test
	void theLogoutWarningEndsTheMidletUnlessBackIsPressed() throws Exception {
		Displayable list = phone.list();
		// Running the task directly avoids waiting for the timer. With automatic logout off it
		// must change nothing, and the sleep gives any screen change time to show before the
		// identity check.
		new LogoutTimerTask(phone.safe.getTimer()).run();
		Thread.sleep(200);
		assertSame(list, phone.current());

		phone.settings(List.of("Automatic logout"), null, null, null);
		list = phone.list();
		new LogoutTimerTask(phone.safe.getTimer()).run();
		phone.waitFor(d -> d.getTitle().equals("MobileKnox - Automatic Logout"));
		// Back must bring back the very same list object, which is why assertSame compares
		// identity.
		phone.fire("Back");
		phone.waitFor(d -> d == phone.current() && d.getTitle().equals("MobileKnox"));
		assertSame(list, phone.current());

		new LogoutTimerTask(phone.safe.getTimer()).run();
		phone.waitFor(d -> d.getTitle().equals("MobileKnox - Automatic Logout"));
		// The exit task ends the MIDlet while the warning shows. The loop polls at most 100 times
		// 20 ms, about two seconds, until the emulator's current MIDlet is no longer this one.
		new ExitTask(phone.safe.getTimer()).run();
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == phone.safe; i++) {
			Thread.sleep(20);
		}
		assertNotSame(phone.safe, MIDletBridge.getCurrentMIDlet());
		phone.safe.getTimer().stop();
	}
}
