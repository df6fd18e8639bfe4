/*
 * Checks the main menu, settings, help, new game, continue, the story and saving. It presses keys
 * through GamePlay and reads the screen's fields, GameData's arrays and the records. The states
 * seen are 3 for menu, 7 for settings, 6 for help, 17 for story and 5 for map.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J3 main menu, J4 settings, J5 help, J6 new game and continue, J7 story, J18 saves. */
public class MenuTest extends GamePlay
{
    @Test
    public void menuWrapsBothWaysAndConfirmsOnlyOnceTheSlideIsDone() throws Exception
    {
        startAtMenu();
        // UP from 0 wraps to 4, and RIGHT wraps 4 back to 0. LEFT undoes a DOWN, so the side keys
        // move the menu like up and down.
        press(UP);
        assertEquals(4, screen.menuChoice);
        press(RIGHT);
        assertEquals(0, screen.menuChoice);
        press(DOWN);
        press(LEFT);
        assertEquals(0, screen.menuChoice);
        press(FIRE);
        assertEquals("the slide has not reached 58", 3, screen.state);
        // Item 1 does nothing while no battle has begun.
        choose(1);
        assertEquals("no battle has begun", 3, screen.state);
        choose(2);
        assertEquals(7, screen.state);
        press(FIRE);
        choose(3);
        assertEquals(6, screen.state);
        press(FIRE);
        choose(0);
        // Item 0 leads to state 12, the page newGame leaves with one FIRE.
        assertEquals(12, screen.state);
    }

    @Test
    public void settingsAreSavedOnLeavingAndReadAtTheNextStart() throws Exception
    {
        startAtMenu();
        choose(2);
        // RIGHT turns music off (1). DOWN moves to difficulty, where three RIGHTs from 0 stop at 2
        // without wrapping.
        press(RIGHT);
        press(DOWN);
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        assertArrayEquals(new byte[] { 1, 2 }, GameData.options);
        // Leaving by LEFT_SOFT writes the "option" record, and restart reads it back.
        press(LEFT_SOFT);
        assertEquals(3, screen.state);
        assertRecord(new byte[] { 1, 2 }, "option");
        restart();
        assertArrayEquals(new byte[] { 1, 2 }, GameData.options);
    }

    @Test
    public void difficultySetsTheEnemysBehaviour() throws Exception
    {
        startAtMenu();
        choose(2);
        press(DOWN);
        press(RIGHT);
        press(FIRE);
        battle(0, 1);
        // Difficulty 1 shows up as the battle screen's difficulty value of 4.
        assertEquals(4, screen.difficulty);
    }

    @Test
    public void helpTabsWrapAndALongPageScrollsToItsEnd() throws Exception
    {
        startAtMenu();
        choose(3);
        // LEFT from tab 0 wraps to 2, and two RIGHTs wrap through 0 to 1.
        press(LEFT);
        assertEquals(2, screen.helpTab);
        press(RIGHT);
        press(RIGHT);
        assertEquals(1, screen.helpTab);
        // A page shows eight lines, so scrolling stops at length - 8 even after three extra DOWNs.
        int hidden = screen.helpLines.length - 8;
        for (int i = 0; i < hidden + 3; i++)
        {
            press(DOWN);
        }
        assertEquals(hidden, screen.scrollPos);
        press(UP);
        assertEquals(hidden - 1, screen.scrollPos);
        press(RIGHT_SOFT);
        assertEquals(3, screen.state);
    }

    @Test
    public void newGameGivesAFreshSaveThenStoryThenMap() throws Exception
    {
        startAtMenu();
        newGame();
        // A fresh save has no ship, no weapon, -1 durability, no supplies, 24 gold and no stage
        // cleared.
        assertArrayEquals(new int[] { -1, -1, -1, 0, 24, 0, 0, 0, 0, 0, 0 }, GameData.playerData);
    }

    @Test
    public void continueTakesASaveWithAClearedStageToTheMap() throws Exception
    {
        startAtMenu();
        newGame();
        GameData.playerData[4] = 50;
        GameData.playerData[5] = 1;
        press(RIGHT_SOFT);
        assertEquals(3, screen.state);
        // Dropping the in-memory save makes continue load the record, which was written on leaving
        // the map.
        GameData.playerData = null;
        choose(0);
        frame();
        press(FIRE);
        assertEquals(5, screen.state);
        assertEquals(50, GameData.playerData[4]);
    }

    @Test
    public void storyEndsByItselfAfter100Frames() throws Exception
    {
        startAtMenu();
        choose(0);
        frame();
        press(FIRE);
        // After 100 frames the story is still showing; the next frame reaches the map.
        frames(100);
        assertEquals(17, screen.state);
        frame();
        assertEquals(5, screen.state);
    }

    @Test
    public void playerSaveSurvivesANewStart() throws Exception
    {
        startAtMenu();
        newGame();
        openShop(4);
        press(FIRE);
        press(FIRE);
        // ZERO leaves the shipyard after the purchase, and the restart finds the ship, its
        // durability and the gold saved.
        press(ZERO);
        restart();
        assertArrayEquals(new int[] { 0, -1, 50, 0, 4, 0, 0, 0, 0, 0, 0 }, GameData.playerData);
    }
}
