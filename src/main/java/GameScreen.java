/*
 * Base for screens: the canvas calls update each frame, calls render from paint and forwards key
 * events; every hook does nothing unless overridden.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public abstract class GameScreen {
    public void update() {}
    public void render(Graphics g) {}
    public void onKeyPressed(int keyCode) {}
    public void onKeyReleased(int keyCode) {}
    public void commandAction(Command c, Displayable d) {}
}
