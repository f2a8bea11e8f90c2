/*
 * Tests entries on a wiped phone with master password "pw": creating, viewing, modifying and
 * deleting them, the sorted list, the trial limit of three listed entries and the Go-to search.
 * Records are read back through Phone.records and compared field by field, and the hex helper
 * builds titles and contents in the stored form, so entries can be added directly as if they came
 * in by synchronization.
 */
package de.elsato.safe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import unnamed.Codec;
import unnamed.SafeElement;

/** Entries: new, view and modify, delete, sorted list, trial limit, go-to. */
class EntriesTest {

	Phone phone;

	@BeforeEach
	void start() throws Exception {
		Phone.wipe();
		phone = Phone.firstStart("English", "pw");
	}

	@Test
	void entriesAreSortedEncryptedAndLimitedToThreeInTheTrial() throws Exception {
		phone.newEntry("", "mail", "m1");
		phone.newEntry("", "Bank", "b1");
		// With two entries New is still offered; after the third it is gone.
		assertTrue(phone.commands().contains("New"));
		phone.newEntry("", "atm", "a1");
		javax.microedition.lcdui.List list = phone.list();
		// The order ignores case: by character code "Bank" would come before "atm".
		assertEquals(List.of("atm", "Bank", "mail"), phone.titles());
		assertFalse(phone.commands().contains("New"));

		for (Object[] record : Phone.records()) {
			// title and content are stored as hex digits of their cipher text
			assertTrue((record[1] + "" + record[2]).matches("[0-9a-f]+"));
			// Field 0 is the category, stored as plain text and empty when no category was chosen.
			assertEquals("", record[0]);
		}
		// a fourth entry (here one that came in by synchronization) is stored but not listed
		phone.safe.addEntry(new SafeElement("", hex("zz"), hex("z"), 1, 1, 1, false));
		phone.safe.refreshEntries();
		// refreshEntries builds a new list object, so waiting for a screen other than the old list
		// makes the titles come from the rebuilt one.
		phone.waitFor(d -> d != list);
		assertEquals(List.of("atm", "Bank", "mail"), phone.titles());
		// Four records are stored while the list still shows three.
		assertEquals(4, Phone.records().size());
	}

	@Test
	void aCategoryThatCameInIsOfferedAndKeptThroughModifyAndAModifyThatCannotBeStoredLosesNothing() throws Exception {
		// The category "Banking" exists only in this record, yet the New form below offers it.
		phone.safe.addEntry(new SafeElement("Banking", hex("giro"), hex("1234"), 5, 5, 5, false));
		phone.safe.refreshEntries();
		phone.waitFor(d -> d instanceof javax.microedition.lcdui.List && ((javax.microedition.lcdui.List) d).size() == 1);
		phone.fire("New");
		phone.waitFor(NewEntryForm.class);
		ChoiceGroup categories = phone.item(ChoiceGroup.class, "Category");
		// Choice 0 is the blank that stands for no category, the same one newEntry picks for an
		// empty category.
		assertEquals(" ", categories.getString(0));
		assertEquals("Banking", categories.getString(1));
		phone.fire("Cancel");
		phone.newEntry("Banking", "visa", "4711");

		phone.open("visa");
		phone.waitFor(d -> d.getTitle().equals("MobileKnox - visa"));
		assertEquals("4711", phone.item(TextField.class, "Content").getString());
		phone.type("Title", "visa\ncard");
		phone.type("Content", "0815");
		phone.fire("Modify");
		// The newline typed into the title comes back as a space, in the alert and in the list.
		phone.alert("New lines are replaced by spaces");
		assertEquals(List.of("giro", "visa card"), phone.titles());
		phone.open("visa card");
		phone.waitFor(d -> d.getTitle().equals("MobileKnox - visa card"));
		assertEquals("0815", phone.item(TextField.class, "Content").getString());
		// Modify kept the category of both records.
		assertEquals(List.of("Banking", "Banking"), Phone.records().stream().map(r -> r[0]).toList());

		// a content whose cipher text is too long for its record: the alert shows and the entry stays
		phone.type("Content", "x".repeat(32760));
		phone.fire("Modify");
		phone.alert("Problem with writing data into the recordstore.");
		phone.dismiss();
		phone.fire("Back");
		phone.open("visa card");
		phone.waitFor(d -> d.getTitle().equals("MobileKnox - visa card"));
		// The failed write left the earlier content in place.
		assertEquals("0815", phone.item(TextField.class, "Content").getString());
	}

	@Test
	void deleteAsksAndKeepsTheEntryMarkedForRemoval() throws Exception {
		phone.newEntry("", "one", "1");
		phone.newEntry("", "two", "2");
		phone.select("two");
		phone.fire("Delete");
		phone.waitFor(DeleteEntryForm.class);
		assertTrue(phone.text().contains("Do you really want to delete the entry with title \"two\"?"));
		phone.fire("Cancel");
		assertEquals(List.of("one", "two"), phone.titles());
		phone.select("two");
		phone.fire("Delete");
		phone.waitFor(DeleteEntryForm.class);
		phone.fire("Ok");
		phone.waitFor(d -> d instanceof javax.microedition.lcdui.List && ((javax.microedition.lcdui.List) d).size() == 1);
		assertEquals(List.of("one"), phone.titles());
		// Field 6 is the removal flag: the deleted entry is still stored with true, and the other
		// keeps false.
		assertEquals(List.of(false, true), Phone.records().stream().map(r -> r[6]).sorted().toList());
	}

	@Test
	void goToSelectsTheFirstEntryWithThePrefix() throws Exception {
		// Go-to is offered only once it is enabled in the settings.
		assertFalse(phone.commands().contains("Go-to"));
		phone.settings(List.of("Go-to"), null, null, null);
		phone.newEntry("", "Beta", "b");
		phone.newEntry("", "alpha", "a");
		phone.newEntry("", "bravo", "c");
		phone.fire("Go-to");
		phone.waitFor(GoToForm.class);
		phone.fire("Ok");
		phone.alert("No characters entered");
		phone.dismiss();
		phone.type("Go-to", "x");
		phone.fire("Ok");
		phone.alert("No entry found that starts with x");
		phone.dismiss();
		phone.type("Go-to", "b");
		phone.fire("Ok");
		javax.microedition.lcdui.List list = phone.waitFor(javax.microedition.lcdui.List.class);
		// The list order is alpha, Beta, bravo, so "b" matches "Beta" first; the prefix match
		// ignores case.
		assertEquals("Beta", list.getString(list.getSelectedIndex()));

		// on a device without the file API, Go-to offers no Import/Export either
		phone.settings(List.of("Go-to", "Import/Export"), null, null, null);
		// The private flag is set on the singleton to make the device look as if it had no file
		// API.
		Field fileApi = PlatformSupport.class.getDeclaredField("fileApiSupported");
		fileApi.setAccessible(true);
		fileApi.set(PlatformSupport.getInstance(), false);
		phone.fire("Go-to");
		phone.waitFor(GoToForm.class);
		phone.type("Go-to", "a");
		phone.fire("Ok");
		phone.waitFor(javax.microedition.lcdui.List.class);
		assertFalse(phone.commands().contains("Import/Export"));
	}

	/**
	 * Builds a title or content as the program stores it for the password "pw": the text is
	 * encrypted with the converted password bytes, and the cipher text is converted again into the
	 * form the records show, which is hex digits.
	 */
	private static String hex(String text) throws Exception {
		return new String(Codec.convert(Safe.encrypt(Codec.convert("pw".getBytes("utf-8")), text)), "utf-8");
	}
}
