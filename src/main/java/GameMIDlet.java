/*
 * Creates the game's single canvas at construction and makes it the current screen on start.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet.
 */
public class GameMIDlet extends MIDlet {
    public Display display = Display.getDisplay(this);
    public GameCanvas canvas;

    public GameMIDlet() {
	canvas = new GameCanvas(this);
    }

    public void startApp() {
	// Runs on every start, including after a pause.
	this.display.setCurrent(this.canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
