/*
 * Boots MicroEmulator in this JVM with the Safe MIDlet on file-backed record stores and a
 * file-system root, then drives its screens as a user would. waitFor polls the current screen,
 * fire runs a command on the event thread and waits until it has been handled, and item, type and
 * choose find form items by the start of their label. firstStart, login, newEntry, settings and
 * statistics chain these into whole flows. A test calls wipe first and then firstStart or login;
 * start clears singletons so each start behaves like a power-on, while records and files persist
 * under HOME.
 */
package de.elsato.safe;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: the phone. Boots MicroEmulator in this JVM with the MIDlet, as its Headless
 * launcher does, and drives the screens the way a user does, by commands and fields.
 */
final class Phone {

	static final Path HOME = Path.of(System.getProperty("user.home"));
	static final Path FILES = HOME.resolve("files");
	/**
	 * URLs the MIDlet asks the platform to open are collected here and cleared by wipe.
	 */
	static final List<String> PLATFORM_REQUESTS = new ArrayList<>();

	final Safe safe;

	private Phone(Safe safe) {
		this.safe = safe;
	}

	/** A phone with empty record stores and an empty file system root "c/". */
	static void wipe() throws IOException {
		// The paths are deleted deepest first, since sorted in reverse order files/c/x comes
		// before files/c and that before files, so each directory is empty when it is deleted.
		for (Path dir : new Path[] {HOME.resolve(".microemulator"), FILES}) {
			if (Files.exists(dir)) {
				try (Stream<Path> paths = Files.walk(dir)) {
					paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
				}
			}
		}
		// The root "c/" is recreated at once, because the file screens choose it.
		Files.createDirectories(FILES.resolve("c"));
		PLATFORM_REQUESTS.clear();
	}

	/** Starts the MIDlet as after a power-on: no singleton of an earlier start survives. */
	static Phone start() throws Exception {
		// Each class keeps its singleton in a static field named "instance"; setting it to null
		// makes the next getInstance build a new one, so a language or table from an earlier start
		// cannot carry over.
		for (Class<?> c : new Class<?>[] {SettingsStore.class, KeyManager.class, PlatformSupport.class,
				unnamed.Translator.class}) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		EmulatorContext context = new EmulatorContext() {
			final DisplayComponent dc = new NoUiDisplayComponent();
			final InputMethod im = new J2SEInputMethod();
			final DeviceDisplay dd = new J2SEDeviceDisplay(this);
			final FontManager fm = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return dc;
			}

			public InputMethod getDeviceInputMethod() {
				return im;
			}

			public DeviceDisplay getDeviceDisplay() {
				return dd;
			}

			public FontManager getDeviceFontManager() {
				return fm;
			}

			// Resources come from the MIDlet's own class, where the language tables live.
			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			// The request is recorded but reported as not served.
			public boolean platformRequest(String url) {
				PLATFORM_REQUESTS.add(url);
				return false;
			}
		};
		Common common = new Common(context);
		// File-backed record stores keep the records between starts and let records() read them;
		// the system class loader gives test and MIDlet the same classes, so the cast to Safe and
		// the reflection below work.
		common.initParams(new ArrayList<>(List.of("--rms", "file", "--appclassloader", "system", "de.elsato.safe.Safe")),
				new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		// File paths map under FILES, so "c/safe.xml" is FILES/c/safe.xml.
		common.registerImplementation("org.microemu.cldc.file.FileSystem", Map.of("fsRoot", FILES.toString()), true);
		common.initMIDlet(true);
		return new Phone((Safe) MIDletBridge.getCurrentMIDlet());
	}

	/** First start: language, then the new master password twice; ends on the entry list. */
	static Phone firstStart(String language, String password) throws Exception {
		Phone phone = start();
		phone.waitFor(LanguageForm.class);
		phone.choose("", language);
		phone.fire("Ok");
		phone.waitFor(d -> d.getTitle().equals("MobileKnox - Welcome"));
		phone.type("New master password:", password);
		phone.type("Verify master password:", password);
		phone.fire("Ok");
		// The alert shown after the first password has been set.
		phone.alert("first time");
		phone.dismiss();
		return phone;
	}

	/** Next start: the master password; ends on the entry list behind the trial info. */
	static Phone login(String password) throws Exception {
		Phone phone = start();
		phone.waitFor(d -> d.getTitle().equals("MobileKnox - Password"));
		phone.type("Please enter your master password:", password);
		phone.fire("Ok");
		// The trial alert appears on every login and hides the list until it is dismissed.
		phone.alert("trial version");
		phone.dismiss();
		return phone;
	}

	Display display() {
		return Display.getDisplay(safe);
	}

	Displayable current() {
		return display().getCurrent();
	}

	Displayable waitFor(Predicate<Displayable> wanted) throws InterruptedException {
		// Polls at most 400 times, 25 ms apart, so a screen has about 10 seconds to appear.
		for (int i = 0; i < 400; i++) {
			Displayable d = current();
			if (d != null && wanted.test(d)) {
				return d;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("screen not shown; current: " + describe(current()));
	}

	<T extends Displayable> T waitFor(Class<T> type) throws InterruptedException {
		return type.cast(waitFor(d -> type.isInstance(d)));
	}

	/** Waits for an alert whose text holds the given part and returns its text. */
	String alert(String part) throws InterruptedException {
		Alert alert = (Alert) waitFor(d -> d instanceof Alert && ((Alert) d).getString().contains(part));
		return alert.getString();
	}

	void dismiss() throws InterruptedException {
		Displayable alert = waitFor(d -> d instanceof Alert);
		// The alert's own dismiss command is fired, then the wait lasts until another screen
		// shows.
		fire(alert, Alert.DISMISS_COMMAND);
		waitFor(d -> d != alert);
	}

	/** Waits for the entry list that Safe holds now (an older one may still show for a moment). */
	javax.microedition.lcdui.List list() throws InterruptedException {
		// The match is by identity with Safe's private entryList field, so a list that has just
		// been replaced by a new object does not count.
		return (javax.microedition.lcdui.List) waitFor(d -> d == entryList());
	}

	private Object entryList() {
		try {
			Field f = Safe.class.getDeclaredField("entryList");
			f.setAccessible(true);
			return f.get(safe);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	List<String> titles() throws InterruptedException {
		javax.microedition.lcdui.List list = list();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			titles.add(list.getString(i));
		}
		return titles;
	}

	List<String> commands() {
		List<String> labels = new ArrayList<>();
		for (Object c : commandsOf(current())) {
			labels.add(((Command) c).getLabel());
		}
		return labels;
	}

	/** Fires the command with that label on the current screen. */
	void fire(String label) {
		Displayable d = current();
		for (Object c : commandsOf(d)) {
			if (((Command) c).getLabel().equals(label)) {
				fire(d, (Command) c);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + describe(d));
	}

	/** Fires a command on the event thread, as the device does for a key, and waits till it is handled. */
	void fire(Displayable d, Command c) {
		CountDownLatch handled = new CountDownLatch(1);
		// callSerially runs the command on the event thread; the latch is released in finally, so
		// a command that throws does not hang the test, which fails after 30 seconds.
		display().callSerially(() -> {
			try {
				MIDletBridge.getMIDletAccess(safe).getDisplayAccess().commandAction(c, d);
			} finally {
				handled.countDown();
			}
		});
		try {
			if (!handled.await(30, TimeUnit.SECONDS)) {
				throw new AssertionError("command " + c.getLabel() + " not handled");
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Selects an entry of the list and opens it. */
	void open(String title) throws InterruptedException {
		javax.microedition.lcdui.List list = list();
		list.setSelectedIndex(titles().indexOf(title), true);
		fire(list, javax.microedition.lcdui.List.SELECT_COMMAND);
	}

	void select(String title) throws InterruptedException {
		list().setSelectedIndex(titles().indexOf(title), true);
	}

	<T extends Item> T item(Class<T> type, String labelStart) {
		Form form = (Form) current();
		for (int i = 0; i < form.size(); i++) {
			Item item = form.get(i);
			// A missing label counts as "", so a labelStart of "" matches the first item of the
			// type.
			String label = item.getLabel() == null ? "" : item.getLabel();
			if (type.isInstance(item) && label.startsWith(labelStart)) {
				return type.cast(item);
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " " + labelStart + " on " + describe(form));
	}

	void type(String label, String text) {
		item(TextField.class, label).setString(text);
	}

	void choose(String label, String choice) {
		ChoiceGroup group = item(ChoiceGroup.class, label);
		for (int i = 0; i < group.size(); i++) {
			if (group.getString(i).equals(choice)) {
				group.setSelectedIndex(i, true);
				return;
			}
		}
		throw new AssertionError("no choice " + choice);
	}

	/** The texts of the string items of the current form. */
	String text() {
		StringBuilder text = new StringBuilder();
		Form form = (Form) current();
		for (int i = 0; i < form.size(); i++) {
			if (form.get(i) instanceof StringItem) {
				text.append(((StringItem) form.get(i)).getText()).append('\n');
			}
		}
		return text.toString();
	}

	/** Creates an entry through the New form. */
	void newEntry(String category, String title, String content) throws InterruptedException {
		list();
		fire("New");
		waitFor(NewEntryForm.class);
		// An empty category selects the blank choice.
		choose("", category.isEmpty() ? " " : category);
		type("Title", title);
		type("Content", content);
		fire("Ok");
		// The list is awaited with newlines in the title replaced by spaces, as the program lists
		// it.
		waitFor(d -> d instanceof javax.microedition.lcdui.List && titles(d).contains(title.replace('\n', ' ')));
		// entries made within one millisecond would share their creation time
		Thread.sleep(3);
	}

	private static List<String> titles(Displayable d) {
		javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) d;
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			titles.add(list.getString(i));
		}
		return titles;
	}

	/** The records of the store "safe" as the program stores them. */
	static List<Object[]> records() throws Exception {
		List<Object[]> records = new ArrayList<>();
		// Each record holds three UTF strings (category, title, content), three longs and a
		// boolean, read in that order; the store is created if it does not exist.
		RecordStore rs = RecordStore.openRecordStore("safe", true);
		RecordEnumeration e = rs.enumerateRecords(null, null, false);
		while (e.hasNextElement()) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(e.nextRecord()));
			records.add(new Object[] {in.readUTF(), in.readUTF(), in.readUTF(), in.readLong(), in.readLong(),
					in.readLong(), in.readBoolean()});
		}
		rs.closeRecordStore();
		return records;
	}

	/** Sets the enable flags of the Settings form by their labels, and the other fields given. */
	void settings(List<String> enabled, String syncMode, String server, String language) throws InterruptedException {
		list();
		fire("Settings");
		waitFor(SettingsForm.class);
		// The first item is the group of enable flags; each flag is set only if its label is
		// listed, so every other flag is switched off.
		ChoiceGroup group = (ChoiceGroup) ((Form) current()).get(0);
		for (int i = 0; i < group.size(); i++) {
			group.setSelectedIndex(i, enabled.contains(group.getString(i)));
		}
		if (syncMode != null) {
			// Sync mode and server are the second and third items, and the language is the last
			// one; each is found by its current label.
			choose(((Form) current()).get(1).getLabel(), syncMode);
			type(((Form) current()).get(2).getLabel(), server);
		}
		if (language != null) {
			choose(((Form) current()).get(((Form) current()).size() - 1).getLabel(), language);
		}
		fire("Ok");
		list();
	}

	/** The text of the statistics screen. */
	String statistics() throws InterruptedException {
		list();
		fire("Statistics");
		waitFor(StatisticsForm.class);
		String text = text();
		// The screen is closed with Ok after its text has been read.
		fire("Ok");
		return text;
	}

	static String describe(Displayable d) {
		if (d == null) {
			return "nothing";
		}
		String text = d instanceof Alert ? " \"" + ((Alert) d).getString() + "\"" : "";
		return d.getClass().getSimpleName() + " " + d.getTitle() + text;
	}

	private static Vector<?> commandsOf(Displayable d) {
		try {
			// The commands are read through Displayable's getCommands method by reflection, with
			// access checks turned off.
			Method m = Displayable.class.getDeclaredMethod("getCommands");
			m.setAccessible(true);
			return (Vector<?>) m.invoke(d);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
