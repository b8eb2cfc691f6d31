import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: it creates the canvas once and sets it going on every start,
 * including a resume after a pause.
 */
public final class MagicSushi extends MIDlet {

    private MagicSushiCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new MagicSushiCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
        }
        canvas.start();
    }

    protected void pauseApp() {
        canvas.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        canvas.stopGame();
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
