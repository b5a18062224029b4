/*
 * Creates the game canvas on the first startApp and shows it on every start. exit runs destroyApp
 * and then notifyDestroyed, which ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the one game canvas, and ends when the main menu's exit calls exit.
 */
public class MainMid extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        // Keeping the first canvas means a restart after a pause shows the same game.
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void exit() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}
