/*
 * Checks that each settings flag switches on exactly its own main-list command and that flags,
 * sync mode and address come back after a restart. It also checks that a language chosen at first
 * start, or changed later, applies to the next screen at once. A last test scans the main sources
 * for every translation key and checks it against both language files.
 */
package de.elsato.safe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Settings and language. */
class SettingsTest {

	/**
	 * The two lists pair by position offset by one: FLAGS[i] for i ≥ 1 enables COMMANDS[i-1].
	 * "Automatic logout" at index 0 has no command, and the flag "Synchronization" enables the
	 * command "Synchronize".
	 */
	static final List<String> FLAGS = List.of("Automatic logout", "Go-to", "Change master password",
			"Manage entries", "Check for updates", "Import/Export", "Statistics", "Synchronization");
	static final List<String> COMMANDS = List.of("Go-to", "Change master password", "Manage entries",
			"Check for updates", "Import/Export", "Statistics", "Synchronize");

	@BeforeEach
	void wipe() throws Exception {
		Phone.wipe();
	}

	@Test
	void eachFlagSwitchesItsCommandAndSurvivesARestart() throws Exception {
		Phone phone = Phone.firstStart("English", "pw");
		for (String command : COMMANDS) {
			assertFalse(phone.commands().contains(command), command);
		}
		// Each call passes a single flag, so the one set before must end up off. For example, i=3
		// sets "Manage entries", and after filtering, COMMANDS[2] must be the only command left.
		for (int i = 1; i < FLAGS.size(); i++) {
			phone.settings(List.of(FLAGS.get(i)), null, null, null);
			assertEquals(List.of(COMMANDS.get(i - 1)), phone.commands().stream().filter(COMMANDS::contains).toList());
		}
		// All flags, the sync mode and the address are stored. login then restarts the MIDlet, so
		// the assertions below read them back from storage.
		phone.settings(FLAGS, "ServerSync", "desk.example", null);

		phone = Phone.login("pw");
		assertTrue(phone.commands().containsAll(COMMANDS));
		phone.fire("Settings");
		phone.waitFor(SettingsForm.class);
		ChoiceGroup flags = phone.item(ChoiceGroup.class, "Enable");
		for (int i = 0; i < flags.size(); i++) {
			assertTrue(flags.isSelected(i), flags.getString(i));
		}
		ChoiceGroup mode = phone.item(ChoiceGroup.class, "Sync mode");
		assertEquals("ServerSync", mode.getString(mode.getSelectedIndex()));
		assertEquals("desk.example", phone.item(TextField.class, "IP address").getString());
		phone.fire("Cancel");
		phone.list();
		phone.fire("Synchronize");
		phone.waitFor(SyncForm.class);
		assertTrue(phone.text().startsWith("You are using ServerSync."));
		phone.fire("Cancel");
		phone.list();

		// With only Synchronization on and DirectSync chosen, the sync form's text switches to the
		// DirectSync instructions.
		phone.settings(List.of("Synchronization"), "DirectSync", "localhost", null);
		phone.fire("Synchronize");
		phone.waitFor(SyncForm.class);
		assertTrue(phone.text().startsWith("Please make sure that the IP address of DesktopKnox"));
	}

	@Test
	void theLanguageIsAskedFirstAndFollowedAtOnce() throws Exception {
		Phone phone = Phone.firstStart("Deutsch", "pw");
		phone.fire("Settings");
		phone.waitFor(d -> d.getTitle().equals("MobileKnox - Einstellungen"));
		assertEquals("Aktivieren:", phone.item(ChoiceGroup.class, "").getLabel());
		phone.fire("Abbrechen");
		phone.list();
		phone.fire("New");
		phone.waitFor(d -> d.getTitle().equals("MobileKnox - Neuer Eintrag"));
		phone.item(TextField.class, "Titel:");
		phone.fire("Abbrechen");

		// The last argument switches back to English, and the very next screen must already be
		// English. The flag still has to be given in German because settings reads the screen in
		// its current language.
		phone.settings(List.of("Einträge verwalten"), "DirectSync", "localhost", "English");
		phone.fire("Manage entries");
		phone.waitFor(d -> d.getTitle().equals("MobileKnox - Manage Entries"));
		assertEquals("Push all entries to DesktopKnox", phone.item(ChoiceGroup.class, "What").getString(1));
	}

	@Test
	void everyKeyTheCodeAsksForHasATextInBothLanguages() throws Exception {
		Set<String> keys = new HashSet<>();
		// The pattern captures the literal argument of any translate("...") or getString("...")
		// call, including escaped characters. Only \" is unescaped afterwards, so a key with other
		// escapes stays in escaped form.
		Pattern call = Pattern.compile("(?:translate|getString)\\(\"((?:[^\"\\\\]|\\\\.)*)\"\\)");
		try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
			for (Path file : files.filter(f -> f.toString().endsWith(".java")).toList()) {
				Matcher m = call.matcher(Files.readString(file));
				while (m.find()) {
					keys.add(m.group(1).replace("\\\"", "\""));
				}
			}
		}
		// If the pattern matched nothing, the key loop below would pass with nothing checked. This
		// bound makes sure a broken scan fails.
		assertTrue(keys.size() > 50);
		for (String language : new String[] {"English", "Deutsch"}) {
			Set<String> table = new HashSet<>();
			for (String line : Files.readAllLines(Path.of("src/main/resources/" + language + ".txt"))) {
				// Each language file line is read as key=value, with the key ending at the first
				// '='. Every line must therefore hold an '='.
				table.add(line.substring(0, line.indexOf('=')));
			}
			for (String key : keys) {
				assertTrue(table.contains(key), language + " lacks " + key);
			}
		}
	}
}
