/*
 * Draws every screen once on a game started at the menu. Before each draw the test sets the
 * screen's state and the fields that screen reads by hand, so each draw call has data to work
 * with. All draws go to one Graphics taken from the test image. The test fails only if a drawer
 * throws, or if loading has not reached state 4 after fourteen frames.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** Every screen of the state table, drawn once through its own draw method. */
public class ScreensTest extends GamePlay
{
    private Graphics g;

    /**
     * The draw methods are reached by reflection and made accessible first. An exception thrown
     * inside a drawer comes back wrapped in InvocationTargetException, so it still fails the test.
     */
    private void draw(String name) throws Exception
    {
        Method method = BattleScreen.class.getDeclaredMethod(name, Graphics.class);
        method.setAccessible(true);
        method.invoke(screen, g);
    }

    /** Opens the shop of the map bar's item, with its confirm box up. */
    private void shop(int item, int state)
    {
        screen.itemIndex = (byte) item;
        screen.setState((byte) state);
        screen.buyState = 1;
    }

    @Test
    public void everyScreenDrawsWithoutAnError() throws Exception
    {
        startAtMenu();
        newGame();
        g = image.getGraphics();
        // save is the live GameData.playerData array itself, so the writes below change what the
        // screens read.
        int[] save = GameData.playerData;
        save[0] = 3;
        save[1] = 3;
        save[2] = 400;
        shop(1, 13);
        screen.drawRepairShop(g);
        shop(2, 16);
        screen.drawSupplyShop(g);
        shop(3, 15);
        screen.drawWeaponShop(g);
        shop(4, 8);
        screen.drawShipShop(g);
        screen.setState((byte) 11);
        screen.drawTitle(g);
        screen.setState((byte) 18);
        screen.drawSmsNotice(g);
        screen.setState((byte) 3);
        screen.drawMainMenu(g);
        screen.setState((byte) 7);
        screen.drawOptions(g);
        screen.helpLines = GameData.helpPages[1];
        screen.setState((byte) 6);
        screen.drawHelp(g);
        screen.setState((byte) 12);
        screen.drawStartChoice(g);
        screen.setState((byte) 17);
        screen.drawIntro(g);
        screen.setState((byte) 5);
        screen.subState = 2;
        screen.warnTimer = 10;
        screen.drawStageSelect(g);
        GameScreen.selectedStage = 5;
        screen.loadingDone = false;
        screen.setState((byte) 1);
        // Fourteen loading frames are enough for drawLoading to finish and move the screen to
        // state 4, as the assertion checks.
        for (int i = 0; i < 14; i++)
        {
            draw("drawLoading");
        }
        assertEquals(4, screen.state);
        screen.phase = 1;
        screen.loadedShots = 6;
        // The fire press runs the screen's own input path during play before any playing frame is
        // drawn.
        screen.keyPressed(FIRE);
        draw("drawPlaying");
        // Twenty frames are drawn with enemyHp and save[2] both at 5, then one with both at 0, so
        // drawPlaying runs with positive and with zero values.
        GameData.enemyHp = 5;
        save[2] = 5;
        for (int i = 0; i < 20; i++)
        {
            draw("drawPlaying");
        }
        GameData.enemyHp = 0;
        save[2] = 0;
        draw("drawPlaying");
        screen.setState((byte) 9);
        screen.drawPause(g);
        screen.setState((byte) 10);
        screen.resultTimer = 40;
        draw("drawWin");
        // drawWin is drawn once at resultTimer 40 and once at 10, so both timer values are
        // covered.
        screen.resultTimer = 10;
        draw("drawWin");
        screen.setState((byte) 14);
        screen.resultTimer = 40;
        draw("drawLose");
    }
}
