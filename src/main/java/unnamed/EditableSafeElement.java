/*
 * Mutable safe entry holding category, title and content strings alongside the timestamps, removed
 * flag and record id kept in BaseElement fields.
 */
package unnamed;

public final class EditableSafeElement extends BaseElement {	

	private String category;
	private String title;
	private String content;
	
	public EditableSafeElement(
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
	 * Same as the full constructor but with an empty category, which getCategory reports as a
	 * single space.
	 */
	public EditableSafeElement(
			String pTitle,
			String pContent,
			long pCreated,
			long pLastModified,
			long pLastSynchronized,
			boolean pRemoved,
			int pRecordID) {
		super();
		category = new String("");
		title = pTitle;
		content = pContent;		
		created = pCreated;
		lastModified = pLastModified;
		lastSynchronized = pLastSynchronized;
		removed = pRemoved;
		recordId = pRecordID;		
	}
	
	/**
	 * Builds a fresh entry: creation and modification times are both now, lastSynchronized is 0
	 * and the record id is -1. A zero lastSynchronized keeps the entry out of the changed and
	 * deleted passes of ServerSyncTask, which require a nonzero value.
	 */
	public EditableSafeElement(
			String pCategory,
			String pTitle,
			String pContent) {
		super();
		category = pCategory;
		title = pTitle;
		content = pContent;		
		long now = System.currentTimeMillis();
		created = now;
		lastModified = now;
		lastSynchronized = 0;
		removed = false;
		recordId = -1;		
	}
	
	public EditableSafeElement() {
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
	
	public final void setCategory(String pCategory) {
		this.category = pCategory;
	}

	public final void setTitle(String pTitle) {
		this.title = pTitle;
	}

	public final void setContent(String pContent) {
		this.content = pContent;
	}	
	
	/**
	 * An empty category is returned as a single space, never as the empty string; a null category
	 * would throw here.
	 */
	public final String getCategory() {		
		if (category.equals("")) {
			return new String(" ");
		} else {
			return category;
		}
	}

	public final String getTitle() {
		return title;
	}

	public final String getContent() {
		return content;
	}

	/**
	 * Equality depends only on the creation timestamp, so two entries created in the same
	 * millisecond compare equal whatever their text.
	 */
	public final boolean equals(Object pObject) {
		if (pObject instanceof EditableSafeElement) {
			if (((EditableSafeElement)pObject).created == created) {
				return true;
			} else {
				return false;
			}				
		} else {
			return false;
		}
	}	
	
}
