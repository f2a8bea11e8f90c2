/*
 * Read-only safe entry carrying category, title and content plus the timestamps, removed flag and
 * record id held in BaseElement fields.
 */
package unnamed;

public final class SafeElement extends BaseElement {	

	private String category;
	private String title;
	private String content;
	
	public SafeElement(
			String pCategory,
			String pTitle,
			String pContent,
			long pCreated,
			long pLastModified,
			long pLastSynchronized,
			boolean pRemoved,
			int pRecordID) {
		super();
		category = pCategory;
		title = pTitle;
		content = pContent;		
		created = pCreated;
		lastModified = pLastModified;
		lastSynchronized = pLastSynchronized;
		removed = pRemoved;
		recordId = pRecordID;		
	}	
	
	/**
	 * Used by CatalogParser. The record id is -1 here, unlike the eight-argument constructor,
	 * which ServerSyncTask fills with the record store id.
	 */
	public SafeElement(
			String pCategory,
			String pTitle,
			String pContent,
			long pCreated,
			long pLastModified,
			long pLastSynchronized,
			boolean pRemoved) {
		super();
		category = pCategory;
		title = pTitle;
		content = pContent;		
		created = pCreated;
		lastModified = pLastModified;
		lastSynchronized = pLastSynchronized;
		removed = pRemoved;
		recordId = -1;		
	}
	
	public SafeElement() {
		super();
		category = new String("");
		title = new String();
		content = new String();		
		long now = System.currentTimeMillis();
		created = now;
		lastModified = now;
		lastSynchronized = 0;
		removed = false;
		recordId = -1;		
	}
	
	/**
	 * Unlike EditableSafeElement, an empty category is returned unchanged.
	 */
	public final String getCategory() {
		return category;
	}

	public final String getContent() {
		return content;
	}

	public final String getTitle() {
		return title;
	}

	/**
	 * Equality compares only the creation timestamps of two SafeElement objects.
	 */
	public final boolean equals(Object pObject) {
		if (pObject instanceof SafeElement) {
			if (((SafeElement)pObject).created == created) {
				return true;
			} else {
				return false;
			}				
		} else {
			return false;
		}
	}	
	
}
