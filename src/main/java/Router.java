final class Router extends ActionDispatch {
	private Router() {
	}
}
