/*
 * MIDlet entry point that builds the single GameCanvas when constructed, resumes its display on
 * start, and hides it before reporting destruction.
 */
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
	static GameCanvas	game;
	static cMIDlet		instance;

	public cMIDlet() {
		cMIDlet.instance = this;
		cMIDlet.game = new GameCanvas();
	}

	public void destroyApp(final boolean unconditional) {
		GameCanvas.hideDisplay();
		this.notifyDestroyed();
	}

	public void pauseApp() {
	}

	public void startApp() {
		cMIDlet.game.resumeDisplay();
	}
}
