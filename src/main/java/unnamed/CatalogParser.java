/*
 * Turns an XML catalog of safe entries into a Vector of SafeElement objects. parse wraps a string
 * in a byte stream and hands it to parseStream, which walks the document with an XmlReader pull
 * parser. The parser expects a SafeCatalog root and then a run of EncryptedSafeElement blocks,
 * each read as exactly seven child elements. Only a catalog whose version attribute is 2 yields
 * elements; any other version returns an empty Vector.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

public final class CatalogParser  {
	
	public final Vector parse(String pCatalog) throws IOException, SyncException {
		ByteArrayInputStream bais = new ByteArrayInputStream(pCatalog.getBytes());	
		Vector safeElements = parseStream(bais);		
		bais.close();		
		return safeElements;
	}
	
	public static Vector parseStream(InputStream pFileStream) throws IOException, SyncException {
		Vector safeElements = new Vector();
		XmlReader xr = new XmlReader();
		xr.setInput(pFileStream, "UTF-8");
		xr.require(XmlPullParser.START_DOCUMENT, null, null);	
		xr.next();
		// If the event after the document start is not the SafeCatalog start tag, one more event
		// is skipped and the check repeated. A second mismatch lets the SyncException escape to
		// the caller.
		try {
			xr.require(XmlPullParser.START_TAG, null, "SafeCatalog");	
		} catch (SyncException ex) {
			xr.next();
			xr.require(XmlPullParser.START_TAG, null, "SafeCatalog");	
		}
		// A version attribute that is not a decimal integer makes parseInt throw
		// NumberFormatException, which is unchecked and not declared by this method.
		int version = Integer.parseInt(xr.getAttribute(null, "version"));
		if (version == 2) {
			// Each pass consumes one EncryptedSafeElement; the loop stops at the first end tag
			// reached here, normally the closing SafeCatalog tag.
			while (xr.next() != XmlPullParser.END_TAG) {	
				SafeElement se;
				String[] tagName = new String[7];
				String[] tagContent = new String[7];			
				// Exactly seven child elements are required, in any order. nextText leaves the
				// parser on each child's end tag, which the following require checks before
				// advancing.
				xr.require(XmlPullParser.START_TAG, null, "EncryptedSafeElement");
				xr.next();
				tagName[0] = xr.getName();
				xr.require(XmlPullParser.START_TAG, null, null);
				tagContent[0] = xr.nextText();
				xr.require(XmlPullParser.END_TAG, null, null);	
				xr.next();
				tagName[1] = xr.getName();
				xr.require(XmlPullParser.START_TAG, null, null);
				tagContent[1] = xr.nextText();
				xr.require(XmlPullParser.END_TAG, null, null);	
				xr.next();
				tagName[2] = xr.getName();
				xr.require(XmlPullParser.START_TAG, null, null);
				tagContent[2] = xr.nextText();
				xr.require(XmlPullParser.END_TAG, null, null);	
				xr.next();
				tagName[3] = xr.getName();
				xr.require(XmlPullParser.START_TAG, null, null);
				tagContent[3] = xr.nextText();
				xr.require(XmlPullParser.END_TAG, null, null);	
				xr.next();
				tagName[4] = xr.getName();
				xr.require(XmlPullParser.START_TAG, null, null);
				tagContent[4] = xr.nextText();
				xr.require(XmlPullParser.END_TAG, null, null);	
				xr.next();
				tagName[5] = xr.getName();
				xr.require(XmlPullParser.START_TAG, null, null);
				tagContent[5] = xr.nextText();
				xr.require(XmlPullParser.END_TAG, null, null);	
				xr.next();
				tagName[6] = xr.getName();
				xr.require(XmlPullParser.START_TAG, null, null);
				tagContent[6] = xr.nextText();
				xr.require(XmlPullParser.END_TAG, null, null);	
				xr.next();
				xr.require(XmlPullParser.END_TAG, null, "EncryptedSafeElement");
				int index = 0;					
				String category = new String();
				String title = new String();
				String content = new String();
				// Fields whose tag is absent or unrecognised keep these defaults: empty strings,
				// the current time for all three timestamps, and not removed. If a tag name
				// appears twice, the later value wins.
				long created = System.currentTimeMillis();
				long lastModified = created;
				long lastSynchronized = created;					
				boolean removed = false;
				for (index = 0; index < tagName.length; index++) {
					if (tagName[index].equals("Category")) {
						category = tagContent[index];
					}									
					if (tagName[index].equals("Title")) {
						title = tagContent[index];
					}
					if (tagName[index].equals("Content")) {
						content = tagContent[index];
					}
					if (tagName[index].equals("Created")) {
						// Non-numeric timestamp text throws NumberFormatException out of the
						// parser.
						created = Long.parseLong(tagContent[index]);
					}
					if (tagName[index].equals("LastModified")) {
						lastModified = Long.parseLong(tagContent[index]);
					}
					if (tagName[index].equals("LastSynchronized")) {
						lastSynchronized = Long.parseLong(tagContent[index]);						
					}
					if (tagName[index].equals("Removed")) {
						removed = tagContent[index].equals("true");
					}
				}
				se = new SafeElement(
						category,
						title,
						content,
						created,
						lastModified,
						lastSynchronized,
						removed);
				safeElements.addElement(se);
			}
		}
		return safeElements;
	}

}
