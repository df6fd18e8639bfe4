/*
 * Gives the game tests a deterministic driver. start boots the real MIDlet in MicroEmulator's
 * headless host, and take grabs the BattleScreen it shows and stops its thread. From then on each
 * frame is one paint into an offscreen 176x208 image, with GameData.frameCount advanced as the
 * loop would advance it. A key is pressed, released and followed by a frame, so its effect is
 * visible right after press. The higher helpers chain these steps, and each one must be called
 * from the state it expects.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator's headless host as the phone would, then stops the game's
 * loop and plays its frames one by one: a key is pressed and released, then a frame is painted.
 */
public abstract class GamePlay
{
    /**
     * The key codes the screen's keyPressed receives; ZERO is the character code of the 0 key.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6,
            RIGHT_SOFT = -7, ZERO = '0';

    GameMIDlet midlet;
    BattleScreen screen;
    Image image;

    /**
     * Resets the paid flag after every test, so a test is unpaid unless it goes through
     * startAtMenu.
     */
    @After
    public void unpay()
    {
        SaveProgress.setPaid(false);
    }

    void start() throws Exception
    {
        // The system class loader means the game runs on the same classes whose static fields the
        // tests read and set.
        Headless.main(new String[] { "--appclassloader", "system", "GameMIDlet" });
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        take();
    }

    /** Starts the MIDlet again over the same records, as after the phone was switched off. */
    void restart() throws Exception
    {
        // Nulling the arrays makes the new start read them from the records again.
        GameData.options = null;
        GameData.playerData = null;
        midlet.startApp();
        take();
    }

    /** Takes the new screen that the MIDlet shows and stops its loop. */
    void take() throws Exception
    {
        // Polls up to 500 times, 10 ms apart, for a screen other than the one already held.
        for (int i = 0; i < 500; i++)
        {
            Object current = Display.getDisplay(midlet).getCurrent();
            if (current != null && current != screen)
            {
                screen = (BattleScreen) current;
                // Stopping the loop leaves frame() as the only driver. The 150 ms pause lets a
                // frame already running finish first.
                screen.stopThread();
                Thread.sleep(150);
                image = Image.createImage(176, 208);
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no screen shown");
    }

    /** One frame of the loop. */
    void frame()
    {
        // Wraps at 120 like the game's loop.
        GameData.frameCount = (GameData.frameCount + 1) % 120;
        screen.paint(image.getGraphics());
    }

    void frames(int count)
    {
        for (int i = 0; i < count; i++)
        {
            frame();
        }
    }

    void press(int keyCode)
    {
        screen.keyPressed(keyCode);
        screen.keyReleased(keyCode);
        frame();
    }

    static int pixel(Image from, int x, int y)
    {
        int[] rgb = new int[1];
        from.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masking off alpha lets colours be compared as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    /** Starts with the messages paid and passes the title and the SMS page to the menu. */
    void startAtMenu() throws Exception
    {
        // Being paid lets one FIRE pass the title and the SMS page.
        SaveProgress.setPaid(true);
        start();
        press(FIRE);
        frames(10);
        assertEquals(3, screen.state);
    }

    /** Moves the menu to item and confirms it once the slide is done. */
    void choose(int item)
    {
        while (screen.menuChoice != item)
        {
            press(DOWN);
        }
        // 29 frames let the slide finish; a FIRE before that is ignored.
        frames(29);
        press(FIRE);
    }

    /** From the menu: a new game, its story skipped, on the map's port. */
    void newGame()
    {
        choose(0);
        // The frame after confirming item 0 reaches state 12. Its FIRE opens the story (17), and
        // the next FIRE skips it to the map.
        frame();
        press(FIRE);
        assertEquals(17, screen.state);
        press(FIRE);
        assertEquals(5, screen.state);
    }

    /** From the map's port: the bar's item (1 repair .. 4 shipyard), confirmed. */
    void openShop(int item)
    {
        press(FIRE);
        // The bar opens on item 4, and each LEFT moves down by one.
        for (int i = 4; i > item; i--)
        {
            press(LEFT);
        }
        // The first FIRE picks the item and the second confirms it.
        press(FIRE);
        press(FIRE);
    }

    /** From the map's port with a ship and weapon: departs for stage and plays the loading. */
    void depart(int stage)
    {
        // The stage must be open, or this loop never ends.
        while (GameScreen.selectedStage != stage)
        {
            press(RIGHT);
        }
        press(FIRE);
        assertEquals(1, screen.state);
        // Fourteen frames of loading lead to battle state 4.
        frames(14);
        assertEquals(4, screen.state);
    }

    /** From the menu: a new game whose save has ship and weapon, in stage's battle, started. */
    void battle(int ship, int stage)
    {
        newGame();
        int[] save = GameData.playerData;
        save[0] = ship;
        save[1] = 0;
        // Durability is set to the ship's full value, [4] of its row.
        save[2] = BattleScreen.playerConfigs[ship][4];
        // Stage 4 opens once 1-3 are cleared, stage 5 once 4 is.
        for (int i = 5; stage > 3 && i < stage + 4; i++)
        {
            save[i] = 1;
        }
        depart(stage);
        // After ten frames any key starts the fight, phase 1.
        frames(10);
        press(FIRE);
        assertEquals(1, screen.phase);
    }

    static int live(Shot[] shots)
    {
        int count = 0;
        for (int i = 0; i < shots.length; i++)
        {
            if (shots[i] != null)
            {
                count++;
            }
        }
        return count;
    }

    static void assertRecord(byte[] expected, String name)
    {
        // A read returns the record's bytes, or null when the store is missing or empty.
        assertArrayEquals(expected, GameData.accessRecord(true, null, name));
    }
}
