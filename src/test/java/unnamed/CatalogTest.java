/*
 * Writes two elements with SafeCatalogWriter and parses them back with CatalogParser. Every
 * asserted field must survive the round trip, including a category with &, <, > and a non-ASCII
 * letter, and empty category and content strings. An empty catalog, built with the no-argument
 * writer and parsed from its string form, must give no elements.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** The catalog that export, import and synchronization exchange. */
class CatalogTest {

	@Test
	void whatTheWriterWritesTheParserReads() throws Exception {
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		SafeCatalogWriter writer = new SafeCatalogWriter(file);
		writer.start();
		writer.add(new SafeElement("Bank & <Co> Ölfeld", "0a1b", "2c3d", 11, 22, 33, true, 4));
		writer.add(new SafeElement("", "ab", "", 44, 55, 0, false, 5));
		writer.end();
		Vector<?> elements = CatalogParser.parseStream(new ByteArrayInputStream(file.toByteArray()));
		assertEquals(2, elements.size());
		SafeElement first = (SafeElement) elements.elementAt(0);
		assertEquals("Bank & <Co> Ölfeld", first.getCategory());
		assertEquals("0a1b", first.getTitle());
		assertEquals("2c3d", first.getContent());
		assertEquals(11, first.getCreated());
		assertEquals(22, first.getModified());
		assertEquals(33, first.getSynced());
		assertEquals(true, first.isRemoved());
		SafeElement second = (SafeElement) elements.elementAt(1);
		assertEquals("", second.getCategory());
		assertEquals("", second.getContent());
		assertEquals(false, second.isRemoved());

		// The no-argument writer is not given a stream. Its toString form is parsed directly, and
		// a catalog with start and end but no add must yield an empty vector.
		SafeCatalogWriter empty = new SafeCatalogWriter();
		empty.start();
		empty.end();
		assertEquals(0, new CatalogParser().parse(empty.toString()).size());
	}
}
