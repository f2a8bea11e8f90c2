/*
 * Reloads the safe's entries, then returns the display to its main form.
 */
package unnamed;

import de.elsato.safe.Safe;
import de.elsato.safe.SafeTask;

public final class RefreshTask extends SafeTask {
	
	public RefreshTask(Safe pSafe) {
		super(pSafe);
	}

	public final void run() {
		safe.loadEntries();
		safe.showMainForm();
	}

}
