/*
 * Runs synchronization against a desktop peer process that keeps its catalog in desktop.xml under
 * the phone's home. Each test reads that file back with CatalogParser and decrypts the titles with
 * the master password to see what arrived. Phone.records snapshots the phone's store, so a
 * repeated or failed sync can be shown to leave it untouched. Each test wipes the store and
 * deletes the desktop file first, so the peer starts empty.
 */
package de.elsato.safe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.TextField;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import unnamed.CatalogParser;
import unnamed.Codec;
import unnamed.SafeCatalogWriter;
import unnamed.SafeElement;

/** Synchronization with the desktop peer in both modes, and the statistics. */
class SyncTest {

	Phone phone;
	Path desktop = Phone.HOME.resolve("desktop.xml");

	@BeforeEach
	void start() throws Exception {
		Phone.wipe();
		Files.deleteIfExists(desktop);
		phone = Phone.firstStart("English", "pw");
	}

	/**
	 * Starts from the main list, opens the sync form, confirms it, and waits for an alert matching
	 * expected before dismissing it.
	 */
	private void synchronize(String expected) throws InterruptedException {
		phone.list();
		phone.fire("Synchronize");
		phone.waitFor(SyncForm.class);
		phone.fire("Ok");
		phone.alert(expected);
		phone.dismiss();
	}

	private Vector<?> desktop() throws Exception {
		return CatalogParser.parseStream(Files.newInputStream(desktop));
	}

	private String titleOf(Object element) throws Exception {
		// Catalog titles are stored encrypted. The master password bytes and the stored title both
		// pass through Codec.convert, and decrypting them gives plain text, the reverse of hex
		// below.
		return Safe.decrypt(Codec.convert("pw".getBytes("utf-8")), Codec.convert(((SafeElement) element).getTitle()));
	}

	private List<String> desktopTitles() throws Exception {
		List<String> titles = new java.util.ArrayList<>();
		for (Object e : desktop()) {
			// Removed entries stay in the desktop catalog with a flag. The suffix keeps them apart
			// in the sorted list, for example "gone (removed)".
			titles.add(titleOf(e) + (((SafeElement) e).isRemoved() ? " (removed)" : ""));
		}
		return titles.stream().sorted().toList();
	}

	@Test
	void directSyncSendsNewModifiedAndRemovedEntriesOnce() throws Exception {
		phone.settings(List.of("Statistics", "Synchronization"), "DirectSync", "localhost", null);
		phone.newEntry("", "alpha", "a1");
		phone.newEntry("", "bravo", "b1");
		phone.newEntry("", "gone", "g1");
		phone.select("gone");
		phone.fire("Delete");
		phone.waitFor(DeleteEntryForm.class);
		phone.fire("Ok");
		// All three entries are new and so count as modified. Deleting "gone" only marks it for
		// removal, so it still counts as stored.
		assertTrue(phone.statistics().contains("stores 3 entries. 3 are locally modified. 1 are marked for removal."));
		try (Peer peer = Peer.sync("pw", desktop)) {
			synchronize("Synchronization completed.");
			assertEquals(List.of("alpha", "bravo", "gone (removed)"), desktopTitles());
			// After the sync the modified count drops to 0, but the removal mark stays on the
			// phone.
			assertTrue(phone.statistics().contains("stores 3 entries. 0 are locally modified. 1 are marked for removal."));

			phone.open("alpha");
			phone.waitFor(d -> d.getTitle().equals("MobileKnox - alpha"));
			phone.type("Title", "alpha2");
			phone.fire("Modify");
			phone.select("bravo");
			phone.fire("Delete");
			phone.waitFor(DeleteEntryForm.class);
			phone.fire("Ok");
			// Waiting until the list holds one entry makes sure the delete is done before the
			// statistics are read.
			phone.waitFor(d -> d instanceof javax.microedition.lcdui.List && ((javax.microedition.lcdui.List) d).size() == 1);
			assertTrue(phone.statistics().contains("2 are locally modified."));
			synchronize("Synchronization completed.");
			// bravo, which the desktop already had, is gone from its catalog entirely. gone,
			// deleted before it ever reached the desktop, is still listed as removed.
			assertEquals(List.of("alpha2", "gone (removed)"), desktopTitles());
			assertTrue(phone.statistics().contains("0 are locally modified."));

			// A third sync with nothing changed must leave the desktop file byte for byte and the
			// phone's records as they were.
			String catalog = Files.readString(desktop);
			List<Object[]> records = Phone.records();
			synchronize("Synchronization completed.");
			assertEquals(catalog, Files.readString(desktop));
			assertEquals(records.stream().map(java.util.Arrays::toString).toList(),
					Phone.records().stream().map(java.util.Arrays::toString).toList());
		}
	}

	@Test
	void serverSyncBringsTheDesktopsNewChangedAndDeletedEntries() throws Exception {
		phone.settings(List.of("Synchronization"), "ServerSync", "", null);
		phone.newEntry("", "echo", "e1");
		phone.newEntry("", "foxtrot", "f1");
		try (Peer peer = Peer.sync("pw", desktop)) {
			synchronize("Synchronization completed.");
		}
		SafeElement echo = null;
		SafeElement foxtrot = null;
		// The desktop holds just these two entries, so any entry not titled echo is foxtrot.
		for (Object e : desktop()) {
			if (titleOf(e).equals("echo")) {
				echo = (SafeElement) e;
			} else {
				foxtrot = (SafeElement) e;
			}
		}
		long now = System.currentTimeMillis();
		// Three one-entry catalogs go to the peer: a new entry in category Travel, echo with new
		// content and modification time but the same title and creation time, and foxtrot as
		// deleted.
		Path added = catalog("added.xml", new SafeElement("Travel", hex("delta"), hex("d1"), 1000, 1000, 0, false));
		Path changed = catalog("changed.xml", new SafeElement("", echo.getTitle(), hex("e2"), echo.getCreated(), now, 0, false));
		Path deleted = catalog("deleted.xml", foxtrot);
		try (Peer peer = Peer.sync("pw", desktop, "--new", added.toString(), "--changed", changed.toString(), "--deleted", deleted.toString())) {
			synchronize("Synchronization completed.");
			// The phone must add delta, keep echo with content e2, drop foxtrot and gain the
			// category Travel.
			assertEquals(List.of("delta", "echo"), phone.titles());
			phone.open("echo");
			phone.waitFor(d -> d.getTitle().equals("MobileKnox - echo"));
			assertEquals("e2", phone.item(TextField.class, "Content").getString());
			phone.fire("Back");
			assertTrue(phone.safe.getCategories().contains("Travel"));

			List<Object[]> records = Phone.records();
			synchronize("Synchronization completed.");
			assertEquals(records.stream().map(java.util.Arrays::toString).toList(),
					Phone.records().stream().map(java.util.Arrays::toString).toList());
		}
	}

	@Test
	void anotherMasterPasswordNoPeerOrARefusedUploadChangesNothing() throws Exception {
		phone.settings(List.of("Synchronization"), "DirectSync", "localhost", null);
		phone.newEntry("", "alpha", "a1");
		List<Object[]> records = Phone.records();
		// A peer with another password is refused and nothing is uploaded. With no peer at all the
		// sync fails with a remote error. In both cases the phone's records must not change.
		try (Peer peer = Peer.sync("other", desktop)) {
			synchronize("Master passwords of MobileKnox and DesktopKnox are not equal.");
		}
		assertEquals(List.of(), desktopTitles());
		synchronize("Remote error. Please check your settings.");
		assertEquals(records.stream().map(java.util.Arrays::toString).toList(),
				Phone.records().stream().map(java.util.Arrays::toString).toList());

		try (Peer peer = Peer.sync("pw", desktop)) {
			synchronize("Synchronization completed.");
		}
		phone.select("alpha");
		phone.fire("Delete");
		phone.waitFor(DeleteEntryForm.class);
		phone.fire("Ok");
		phone.waitFor(d -> d instanceof javax.microedition.lcdui.List && ((javax.microedition.lcdui.List) d).size() == 0);
		records = Phone.records();
		// a desktop that takes the phone's password but refuses its delete list
		HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		refusing.createContext("/services/", exchange -> {
			// The declared length 4 matches the four bytes of "true" written next.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("uploadDeleted") ? 500 : 200, 4);
			exchange.getResponseBody().write("true".getBytes());
			exchange.close();
		});
		refusing.start();
		try {
			synchronize("Remote error. Please check your settings.");
		} finally {
			refusing.stop(0);
		}
		assertEquals(records.stream().map(java.util.Arrays::toString).toList(),
				Phone.records().stream().map(java.util.Arrays::toString).toList());
	}

	/**
	 * Writes a catalog holding a single element to a file in the phone's home, whose path is then
	 * passed to the peer as an argument.
	 */
	private Path catalog(String name, SafeElement element) throws Exception {
		Path file = Phone.HOME.resolve(name);
		SafeCatalogWriter writer = new SafeCatalogWriter(new FileOutputStream(file.toFile()));
		writer.start();
		writer.add(element);
		writer.end();
		return file;
	}

	private static String hex(String text) throws Exception {
		// Encrypts text under the master password "pw" and turns the result into the string form
		// that catalog title and content fields carry, so titleOf can decrypt it.
		return new String(Codec.convert(Safe.encrypt(Codec.convert("pw".getBytes("utf-8")), text)), "utf-8");
	}
}
