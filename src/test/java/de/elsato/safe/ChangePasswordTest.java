/*
 * Tests changing the master password end to end on the emulated phone. Each test starts on a wiped
 * phone with master password "old", only the change command enabled in the settings, and two
 * entries, and it ends setup on the change form. One test changes the password and restarts, so
 * the old password is refused and the new one opens the same entries. The other shows that a wrong
 * current password or a mismatched verification keeps the hash and the stored records.
 */
package de.elsato.safe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Changing the master password through ChangePasswordForm and ChangePasswordTask. */
class ChangePasswordTest {

	Phone phone;

	@BeforeEach
	void start() throws Exception {
		Phone.wipe();
		phone = Phone.firstStart("English", "old");
		// Only the listed flag is switched on; the nulls leave sync mode, server and language as
		// they are.
		phone.settings(List.of("Change master password"), null, null, null);
		phone.newEntry("", "mail", "m-secret");
		phone.newEntry("", "bank", "b-secret");
		phone.fire("Change master password");
		phone.waitFor(ChangePasswordForm.class);
	}

	private void change(String current, String newPassword, String verify) {
		phone.type("Current master password", current);
		phone.type("New master password", newPassword);
		phone.type("Verify new master password", verify);
		phone.fire("Ok");
	}

	@Test
	void entriesAreReencryptedUnderTheNewPassword() throws Exception {
		change("old", "new", "new");
		// The list with both entries shows again only after the change has gone through.
		phone.waitFor(d -> d instanceof javax.microedition.lcdui.List && ((javax.microedition.lcdui.List) d).size() == 2);

		// A fresh start resets the singletons, so the refusal comes from what was stored and not
		// from state held in memory.
		phone = Phone.start();
		phone.waitFor(d -> d.getTitle().equals("MobileKnox - Password"));
		phone.type("Please enter your master password:", "old");
		phone.fire("Ok");
		phone.alert("Master password incorrect");

		phone = Phone.login("new");
		assertEquals(List.of("bank", "mail"), phone.titles());
		phone.open("mail");
		phone.waitFor(d -> d.getTitle().equals("MobileKnox - mail"));
		assertEquals("m-secret", phone.item(TextField.class, "Content").getString());
	}

	@Test
	void aWrongCurrentPasswordOrAMismatchChangesNothingAndReturnsToTheForm() throws Exception {
		String hash = phone.safe.getPasswordHash();
		List<Object[]> before = Phone.records();
		change("wrong", "new", "new");
		phone.alert("Current master password incorrect");
		phone.dismiss();
		phone.waitFor(ChangePasswordForm.class);
		change("old", "new", "other");
		phone.alert("not equal");
		phone.dismiss();
		phone.waitFor(ChangePasswordForm.class);
		assertEquals(hash, phone.safe.getPasswordHash());
		// Field 1 is the title's cipher text, so it stays equal only if the entry was not
		// re-encrypted.
		assertEquals(before.get(0)[1], Phone.records().get(0)[1]);
		phone.fire("Cancel");
		assertEquals(List.of("bank", "mail"), phone.titles());
		assertTrue(phone.commands().contains("Change master password"));
	}
}
