/*
 * Tests the Manage entries screen on a wiped phone with password "pw", Manage entries and
 * Statistics enabled, and two entries. Deleting all entries asks first and then leaves no records,
 * even after a new login. Pushing all entries is checked through the counts on the Statistics
 * screen: once Cancel is pressed nothing changes, and once Ok is pressed only the entry not marked
 * for removal counts as locally modified.
 */
package de.elsato.safe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Managing entries: delete all entries, push all entries. */
class ManageEntriesTest {

	Phone phone;

	@BeforeEach
	void start() throws Exception {
		Phone.wipe();
		phone = Phone.firstStart("English", "pw");
		phone.settings(List.of("Manage entries", "Statistics"), null, null, null);
		phone.newEntry("", "one", "1");
		phone.newEntry("", "two", "2");
	}

	/**
	 * Opens the screen from the entry list and confirms the chosen action.
	 */
	private void manage(String action) throws InterruptedException {
		phone.list();
		phone.fire("Manage entries");
		phone.waitFor(ManageEntriesForm.class);
		phone.choose("What", action);
		phone.fire("Ok");
	}

	@Test
	void deleteAllAsksAndEmptiesTheSafeForGood() throws Exception {
		manage("Delete all entries");
		phone.waitFor(DeleteEntriesForm.class);
		assertTrue(phone.text().contains("Do you really want to delete all entries?"));
		phone.fire("Cancel");
		assertEquals(List.of("one", "two"), phone.titles());
		manage("Delete all entries");
		phone.waitFor(DeleteEntriesForm.class);
		phone.fire("Ok");
		// Unlike deleting a single entry, which keeps a marked record, delete all leaves no
		// records at all.
		phone.waitFor(d -> d instanceof javax.microedition.lcdui.List && ((javax.microedition.lcdui.List) d).size() == 0);
		phone = Phone.login("pw");
		assertEquals(List.of(), phone.titles());
		assertEquals(0, Phone.records().size());
	}

	@Test
	void pushAllMarksEveryEntryThatIsNotRemovedAsLocallyModified() throws Exception {
		phone.select("two");
		phone.fire("Delete");
		phone.waitFor(DeleteEntryForm.class);
		phone.fire("Ok");
		phone.waitFor(d -> d instanceof javax.microedition.lcdui.List && ((javax.microedition.lcdui.List) d).size() == 1);
		// Marks record ids 1 to 3 as synchronized, so the count of locally modified entries starts
		// at 0.
		for (int id = 1; id <= 3; id++) {
			try {
				phone.safe.markSynchronized(id);
			} catch (javax.microedition.rms.InvalidRecordIDException deleted) {
				// the record of "two" was replaced when it was deleted
			}
		}
		assertTrue(phone.statistics().contains("stores 2 entries. 0 are locally modified. 1 are marked for removal."));
		manage("Push all entries to DesktopKnox");
		phone.waitFor(PushEntriesForm.class);
		phone.fire("Cancel");
		assertTrue(phone.statistics().contains("0 are locally modified."));
		// Lets time move on, as newEntry does between entries, so times written by the push differ
		// from those just stored.
		Thread.sleep(3);
		manage("Push all entries to DesktopKnox");
		phone.waitFor(PushEntriesForm.class);
		phone.fire("Ok");
		// The entry marked for removal is not counted as locally modified after the push.
		assertTrue(phone.statistics().contains("stores 2 entries. 1 are locally modified. 1 are marked for removal."));
	}
}
