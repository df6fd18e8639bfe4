/*
 * Starts the game on the host's call: it makes a BattleScreen, shows it and starts its thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the host starts: it shows the one concrete screen and runs its loop.
 */
public class GameMIDlet extends MIDlet
{
    protected void startApp()
    {
        // Each call makes a new screen, and the tests' restart() relies on this to pick up a fresh
        // one.
        BattleScreen screen = new BattleScreen(this);
        Display.getDisplay(this).setCurrent(screen);
        screen.startThread();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    /** Ends the MIDlet; called by the menu's exit item and the SMS page. */
    public void exitGame()
    {
        notifyDestroyed();
    }
}
