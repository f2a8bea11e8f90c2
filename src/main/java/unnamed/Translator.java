package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

import de.elsato.safe.SettingsStore;

/**
 * Translates the texts of the user interface into the language of the settings. Each language
 * has a table of its own, the resource /&lt;language&gt;.txt: one "key=text" a line, in UTF-8.
 */
public final class Translator {

	private static Translator instance = null;

	/**
	 * The language of the loaded table.
	 */
	private String language = null;

	private Hashtable table = new Hashtable();

	private Translator() {
	}

	public static synchronized Translator getInstance() {
		if (instance == null) {
			instance = new Translator();
		}
		return instance;
	}

	/**
	 * @return the text of the key in the language of the settings, or the key if the table
	 *         lacks it
	 */
	public final synchronized String translate(String pKey) {
		String wanted = SettingsStore.getInstance().getLanguage();
		if (!wanted.equals(language)) {
			load(wanted);
		}
		String text = (String) table.get(pKey);
		return (text != null) ? text : pKey;
	}

	private void load(String pLanguage) {
		language = pLanguage;
		table = new Hashtable();
		InputStream in = getClass().getResourceAsStream("/" + pLanguage + ".txt");
		if (in == null) {
			return;
		}
		try {
			Reader reader = new InputStreamReader(in, "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			do {
				c = reader.read();
				if ((c == '\n') || (c == -1)) {
					String entry = line.toString();
					int split = entry.indexOf('=');
					if (split > 0) {
						table.put(entry.substring(0, split), entry.substring(split + 1));
					}
					line = new StringBuffer();
				} else if (c != '\r') {
					line.append((char) c);
				}
			} while (c != -1);
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
