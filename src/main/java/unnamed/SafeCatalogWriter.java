package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the catalog that CatalogParser reads: a SafeCatalog of version 2 with one
 * EncryptedSafeElement per entry. Title and content are written as they are stored, encrypted.
 */
public final class SafeCatalogWriter {

	private StringBuffer catalog = new StringBuffer();

	/**
	 * Where end writes the catalog to, if anywhere.
	 */
	private OutputStream out = null;

	public SafeCatalogWriter() {
	}

	public SafeCatalogWriter(OutputStream pOut) {
		out = pOut;
	}

	public final void start() {
		catalog.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SafeCatalog version=\"2\">");
	}

	public final void add(SafeElement pElement) {
		catalog.append("<EncryptedSafeElement>");
		tag("Category", pElement.getCategory());
		tag("Title", pElement.getTitle());
		tag("Content", pElement.getContent());
		tag("Created", String.valueOf(pElement.getCreated()));
		tag("LastModified", String.valueOf(pElement.getModified()));
		tag("LastSynchronized", String.valueOf(pElement.getSynced()));
		tag("Removed", String.valueOf(pElement.isRemoved()));
		catalog.append("</EncryptedSafeElement>");
	}

	/**
	 * Closes the catalog and, if there is an output stream, writes it there in UTF-8 and closes
	 * the stream.
	 */
	public final void end() throws IOException {
		catalog.append("</SafeCatalog>");
		if (out != null) {
			out.write(catalog.toString().getBytes("UTF-8"));
			out.close();
		}
	}

	public final String toString() {
		return catalog.toString();
	}

	private void tag(String pName, String pText) {
		catalog.append('<').append(pName).append('>');
		for (int i = 0; i < pText.length(); i++) {
			char c = pText.charAt(i);
			if (c == '&') {
				catalog.append("&amp;");
			} else if (c == '<') {
				catalog.append("&lt;");
			} else if (c == '>') {
				catalog.append("&gt;");
			} else {
				catalog.append(c);
			}
		}
		catalog.append("</").append(pName).append('>');
	}

}
