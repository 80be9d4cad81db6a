/** The name under which some screens reach UiRenderer. */
final class Widgets extends UiRenderer {

	private Widgets() {
	}
}
