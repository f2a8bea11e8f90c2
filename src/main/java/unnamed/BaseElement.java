package unnamed;

/**
 * The common base of an entry of the safe: its time stamps, its removal mark and the id of the
 * record that holds it.
 */
public abstract class BaseElement {

	protected long created;
	protected long lastModified;
	protected long lastSynchronized;
	protected boolean removed;
	protected int recordId;

	public final long getCreated() {
		return created;
	}

	public final long getModified() {
		return lastModified;
	}

	public final void setModified(long pLastModified) {
		lastModified = pLastModified;
	}

	public final long getSynced() {
		return lastSynchronized;
	}

	public final void setSynced(long pLastSynchronized) {
		lastSynchronized = pLastSynchronized;
	}

	public final boolean isRemoved() {
		return removed;
	}

	public final void setRemoved(boolean pRemoved) {
		removed = pRemoved;
	}

	public final int getId() {
		return recordId;
	}

	/**
	 * An element that was never synchronized is new to the other side.
	 */
	public final boolean isNew() {
		return lastSynchronized == 0;
	}

	/**
	 * Stamps the element as created and modified at the given time and never synchronized.
	 */
	public final void setTimestamp(long pTime) {
		created = pTime;
		lastModified = pTime;
		lastSynchronized = 0;
	}

}
