/** The name under which some screens reach StringUtil. */
final class TextUtil extends StringUtil {

	private TextUtil() {
	}
}
