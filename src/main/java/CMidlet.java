/*
 * Runs the MIDlet lifecycle. startApp gets the Display, and on first start it builds and inits a
 * single shared Game. It then starts that Game on every resume. pauseApp pauses it, and destroyApp
 * drops it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMidlet extends MIDlet {

	public static CMidlet s_midlet = null;
	public static Game s_game = null;
	public static Display s_display;

	public CMidlet() {

		s_midlet = this;
	}

	public void pauseApp() {

		if (s_game != null)
			GameBase.pause();
	}

	public void startApp() {

		s_display = Display.getDisplay(this);

		if (s_game == null) {

			s_game = new Game(this, s_display);
			s_game.init();
		}
		s_game.start();
	}

	@Override
	public void destroyApp(boolean unconditional) {

		s_game = null;
		notifyDestroyed();
	}

	public static void exitApp() {

		s_midlet.destroyApp(true);
		s_midlet.notifyDestroyed();
	}
}
