package de.elsato.safe;

import java.util.TimerTask;

 /**
 * Timer thread for an automatic logout after user inactivity.
 */
final class LogoutTimerTask extends TimerTask {
	/**
	 * The logout task whose safe is terminated by this timer thread.
	 */
	private LogoutTask task = null;
	
	/**
	 * Constructor which sets the logout task whose safe is terminated by this timer thread.
	 *
	 * @param task the logout task
	 */
	LogoutTimerTask(LogoutTask task) {
		// task must not be null, since run reaches the safe through LogoutTask.getSafe.
		this.task = task;
	}
	
	/**
	 * Termination of the application, in case the logout task has not stopped
	 * this timer thread. The application is stopped immediately.
	 */
	public final void run() {
		// Runs only when the inactivity delay elapsed without the timer being cancelled.
		// destroyApp(true) allows no refusal.
		LogoutTask.getSafe(task).destroyApp(true);
	}
}
