/** The name under which some screens reach TextDraw. */
final class FontRenderer extends TextDraw {

	private FontRenderer() {
	}
}
