/*
 * Tests exporting the safe to a catalog file and importing it again, through the emulated file
 * system under Phone.FILES. The file helper walks the Import/Export screens from the entry list to
 * the file name. One test exports three entries, checks that an existing file is not overwritten,
 * then wipes the phone, keeping the file, and imports it into a fresh safe. The other shows that a
 * missing file or one that is no catalog leaves the entries untouched.
 */
package de.elsato.safe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import unnamed.Codec;
import unnamed.SafeElement;

/** Import and export through JSR-75 files. */
class ImportExportTest {

	Phone phone;

	@BeforeEach
	void start() throws Exception {
		Phone.wipe();
		phone = Phone.firstStart("English", "pw");
		phone.settings(List.of("Import/Export"), null, null, null);
	}

	/**
	 * The second screen's title ends in the first six characters of the action, so "Import
	 * entries" waits for "Import"; this screen confirms with "OK", not "Ok".
	 */
	private void file(String action, String name) throws InterruptedException {
		phone.list();
		phone.fire("Import/Export");
		phone.waitFor(d -> d.getTitle().equals("MobileKnox - Import/Export"));
		phone.choose("", action);
		phone.fire("Ok");
		phone.waitFor(d -> d.getTitle().equals("MobileKnox - " + action.substring(0, 6)));
		phone.choose("", "c/");
		phone.type("Path and filename:", name);
		phone.fire("OK");
	}

	@Test
	void anExportedSafeImportsIntoAFreshSafe() throws Exception {
		phone.newEntry("", "mail", "m-pin");
		phone.newEntry("", "door", "d-pin");
		String pw = new String(Codec.convert("pw".getBytes("utf-8")), "utf-8");
		// This entry gets the category "Bank" by being stored directly, encrypted the way the
		// program stores titles and contents.
		phone.safe.addEntry(new SafeElement("Bank", new String(Codec.convert(Safe.encrypt(pw.getBytes(), "giro")), "utf-8"),
				new String(Codec.convert(Safe.encrypt(pw.getBytes(), "g-pin")), "utf-8"), 7, 7, 7, false));
		phone.safe.refreshEntries();
		file("Export all entries", "safe.xml");
		phone.alert("Export completed.");
		phone.dismiss();
		Path exported = Phone.FILES.resolve("c/safe.xml");
		String catalog = Files.readString(exported);
		assertTrue(catalog.contains("<SafeCatalog version=\"2\"><EncryptedSafeElement><Category>"));

		file("Export all entries", "safe.xml");
		// A second export to the same name is refused, and the file keeps its first content.
		phone.alert("File exists. Please select another filename and retry.");
		assertEquals(catalog, Files.readString(exported));

		// The catalog is moved out of FILES before the wipe and put back afterwards, because the
		// wipe empties FILES.
		Path kept = Files.copy(exported, Phone.HOME.resolve("safe.xml"));
		Phone.wipe();
		Files.copy(kept, exported);
		Files.delete(kept);
		phone = Phone.firstStart("English", "pw");
		phone.settings(List.of("Import/Export"), null, null, null);
		file("Import entries", "safe.xml");
		phone.alert("Import completed.");
		phone.dismiss();
		assertEquals(List.of("door", "giro", "mail"), phone.titles());
		phone.open("giro");
		phone.waitFor(d -> d.getTitle().equals("MobileKnox - giro"));
		assertEquals("g-pin", phone.item(TextField.class, "Content").getString());
		// The categories came through the import, including "Bank".
		assertEquals(List.of("", "", "Bank"), Phone.records().stream().map(r -> (String) r[0]).sorted().toList());
	}

	@Test
	void aMissingFileOrOneThatIsNoCatalogLeavesTheEntries() throws Exception {
		phone.newEntry("", "mail", "m-pin");
		file("Import entries", "none.xml");
		phone.alert("File does not exist.");
		phone.dismiss();
		// back on the import form, the user tries another file
		Files.writeString(Phone.FILES.resolve("c/notes.txt"), "<notes>shopping</notes>");
		// After the error the import form is still showing, so a new name can be typed.
		phone.type("Path and filename:", "notes.txt");
		phone.fire("OK");
		phone.alert("Error while parsing the file. Import is not completed.");
		phone.dismiss();
		assertEquals(List.of("mail"), phone.titles());
		// No record was added by the failed attempts.
		assertEquals(1, Phone.records().size());
	}
}
