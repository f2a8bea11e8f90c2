/*
 * Wraps a kXML pull parser for reading catalogs, so that its parse errors reach callers only as
 * SyncException carrying the parser's message, while IOException passes through unchanged.
 * setInput must be called first; next, require and nextText then walk the document, and getName
 * and getAttribute read the current event without throwing.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The pull parser that reads catalogs: kXML 2, with its parse errors thrown as SyncException.
 */
public final class XmlReader {

	private KXmlParser parser = new KXmlParser();

	public final void setInput(InputStream pStream, String pEncoding) throws SyncException {
		try {
			parser.setInput(pStream, pEncoding);
		} catch (XmlPullParserException e) {
			throw new SyncException(e.getMessage());
		}
	}

	/**
	 * Throws SyncException when the current event is not of type pType, or when a non-null
	 * namespace or name given here does not match it.
	 */
	public final void require(int pType, String pNamespace, String pName) throws IOException, SyncException {
		try {
			parser.require(pType, pNamespace, pName);
		} catch (XmlPullParserException e) {
			throw new SyncException(e.getMessage());
		}
	}

	public final int next() throws IOException, SyncException {
		try {
			return parser.next();
		} catch (XmlPullParserException e) {
			throw new SyncException(e.getMessage());
		}
	}

	public final String nextText() throws IOException, SyncException {
		try {
			return parser.nextText();
		} catch (XmlPullParserException e) {
			throw new SyncException(e.getMessage());
		}
	}

	public final String getName() {
		return parser.getName();
	}

	/**
	 * The value is whatever the parser returns for a missing attribute; no SyncException is thrown
	 * here.
	 */
	public final String getAttribute(String pNamespace, String pName) {
		return parser.getAttributeValue(pNamespace, pName);
	}

}
