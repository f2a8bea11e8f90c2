/*
 * Checks the update command against a Peer update server started with a given version and,
 * optionally, an HTTP status. It also uses a bare socket on port 80 that answers only after the
 * phone shows its stand-by alert. The installed version 2.12 must be reported as current, 2.13
 * must be offered, and a missing server or another status must give an error.
 */
package de.elsato.safe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.TimerTask;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Checking for updates against the update server stand-in. */
class UpdateTest {

	Phone phone;

	@BeforeEach
	void start() throws Exception {
		Phone.wipe();
		phone = Phone.firstStart("English", "pw");
		// Each test switches on Check for updates so that the command exists in the main list.
		phone.settings(List.of("Check for updates"), null, null, null);
	}

	private void check() throws InterruptedException {
		phone.list();
		phone.fire("Check for updates");
		phone.waitFor(CheckUpdatesForm.class);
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
			// Ok on the update form asks the platform to open the download address, which Phone
			// records in PLATFORM_REQUESTS.
			assertEquals(List.of("http://www.app-updates.example/download/app.jad"), Phone.PLATFORM_REQUESTS);
			// the MIDlet goes on, so its logout timer runs again: a cancelled timer would refuse a task
			AutoLogoutTimer.getTimer(phone.safe.getTimer()).schedule(new TimerTask() {
				public void run() {
				}
			}, 60000);
			phone.fire("Cancel");
			phone.list();
		}
	}

	@Test
	void theCheckWaitsForALateAnswerBehindTheStandByAlert() throws Exception {
		// The socket accepts only after the stand-by alert is showing, so the phone's check must
		// keep waiting for the reply.
		try (ServerSocket late = new ServerSocket(80, 1, InetAddress.getLoopbackAddress())) {
			check();
			phone.alert("Please stand-by.");
			try (Socket answer = late.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(answer.getInputStream()));
				// Reads the request headers up to the blank line, then sends an HTTP/1.0 reply
				// whose body, 2.12, equals the installed version.
				while (!request.readLine().isEmpty()) {
				}
				answer.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n2.12\n".getBytes());
			}
			phone.alert("The latest version of MobileKnox is installed.");
		}
	}

	@Test
	void noServerOrAnotherStatusIsAnError() throws Exception {
		// No server listens at this point, so the check must end in the error alert.
		check();
		phone.alert("Error while accessing version information.");
		phone.dismiss();
		try (Peer server = new Peer("stubs/update_server.py", "--version", "2.12", "--status", "404")) {
			check();
			// alert matches on a fragment and returns the full alert text.
			assertEquals("Error while accessing version information.", phone.alert("Error while accessing"));
		}
	}
}
