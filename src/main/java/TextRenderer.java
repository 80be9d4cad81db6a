/** The name under which some screens reach TextDraw. */
final class TextRenderer extends TextDraw {

	private TextRenderer() {
	}
}
