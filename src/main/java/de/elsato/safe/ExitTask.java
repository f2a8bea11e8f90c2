/*
 * Scheduled timer task that, when run, gets the owner's Safe and calls destroyApp(true) on it.
 */
package de.elsato.safe;

import java.util.TimerTask;

final class ExitTask
extends TimerTask {
	
	private AutoLogoutTimer owner;
	
	ExitTask(AutoLogoutTimer owner) {
		this.owner = owner;
	}
	
	public final void run() {
		AutoLogoutTimer.getSafe(owner).destroyApp(true);
	}
}
