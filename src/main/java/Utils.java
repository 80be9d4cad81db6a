/** The name under which some screens reach StringUtil. */
final class Utils extends StringUtil {

	private Utils() {
	}
}
