package de.elsato.safe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Checking for updates against the update server stand-in. */
class UpdateTest {

	Phone phone;

	@BeforeEach
	void start() throws Exception {
		Phone.wipe();
		phone = Phone.firstStart("English", "pw");
		phone.settings(List.of("Check for updates"), null, null, null);
	}

	private void check() throws InterruptedException {
		phone.list();
		phone.fire("Check for updates");
		phone.waitFor(UpdateForm2.class);
		assertTrue(phone.text().contains("Do you want to check for updates?"));
		phone.fire("Ok");
	}

	@Test
	void theInstalledVersionOrAnOfferIsShown() throws Exception {
		try (Peer server = new Peer("stubs/update_server.py", "--version", "2.12")) {
			check();
			phone.alert("The latest version of MobileKnox is installed.");
			phone.dismiss();
		}
		try (Peer server = new Peer("stubs/update_server.py", "--version", "2.13")) {
			check();
			phone.waitFor(UpdateForm.class);
			assertTrue(phone.text().contains("Currently MobileKnox 2.12 is installed. The latest version is 2.13."));
			phone.fire("Ok");
			assertEquals(List.of("http://www.app-updates.example/download/app.jad"), Phone.PLATFORM_REQUESTS);
			phone.fire("Cancel");
			phone.list();
		}
	}

	@Test
	void noServerOrAnotherStatusIsAnError() throws Exception {
		check();
		phone.alert("Error while accessing version information.");
		phone.dismiss();
		try (Peer server = new Peer("stubs/update_server.py", "--version", "2.12", "--status", "404")) {
			check();
			assertEquals("Error while accessing version information.", phone.alert("Error while accessing"));
		}
	}
}
