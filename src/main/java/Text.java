/** The name under which some screens reach TextDraw. */
final class Text extends TextDraw {

	private Text() {
	}
}
