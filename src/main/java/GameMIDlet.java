import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The application: shows the splash BattleCanvas, which checks the start-up payload and then
 * calls initGame and startGame.
 */
public class GameMIDlet extends MIDlet {

    public static GameMIDlet instance;
    public GameCanvas canvas;

    public GameMIDlet() {
        GameMIDlet.instance = this;
    }

    protected void startApp() {
        // startApp runs again after every resume, so the splash only starts while no game canvas
        // exists; otherwise a second splash would rebuild the game.
        if (this.canvas == null) {
            new BattleCanvas(this, 0).startThread();
        }
    }

    /** Takes the screen size from the full-screen splash, then builds the game. */
    public final void initGame() {
        Displayable splash = BattleCanvas.currentDisplayable();
        Screen.width = splash.getWidth();
        Screen.height = splash.getHeight();
        this.canvas = new GameCanvas();
    }

    public final void startGame() {
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    // Pausing is handled by GameCanvas.hideNotify/showNotify.
    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // destroyApp can come before initGame has built the canvas, so there may be no controller
        // to stop.
        if (this.canvas != null) {
            this.canvas.controller.stopMusic();
        }
    }
}
