package unnamed;

/**
 * String helpers that CLDC lacks.
 */
public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * Replaces every occurrence of pPattern in pSource by pReplacement.
	 */
	public static String replace(String pSource, String pPattern, String pReplacement) {
		StringBuffer result = new StringBuffer();
		int from = 0;
		int at;
		while ((at = pSource.indexOf(pPattern, from)) >= 0) {
			result.append(pSource.substring(from, at)).append(pReplacement);
			from = at + pPattern.length();
		}
		return result.append(pSource.substring(from)).toString();
	}

}
