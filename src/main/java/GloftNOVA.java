/*
 * Bridges MIDlet lifecycle calls to one shared GameScreen, which is created and initialized only
 * on the first startApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftNOVA extends MIDlet {
    public GloftNOVA() {
        instance = this;
    }

    public final void startApp() {
        // startApp runs again after each resume, so this null check keeps init to a single run.
        if(game == null) {
            game = new GameScreen(this, Display.getDisplay(this));
            game.init();
        }
        game.start();
    }

    public final void pauseApp() {
        GameScreen.pause();
    }

    public final void destroyApp(boolean flag) {
        if(game != null) {
            GameScreen.state = -1;
        }
    }

    public static GameScreen game;
    public static GloftNOVA instance;
}
