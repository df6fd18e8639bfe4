/*
 * Drives battles frame by frame through GamePlay and checks the screen's fields and the shared
 * statics. The tests cover the loading bar and stage setup, the key that starts a fight, firing,
 * reloading and the enemy's dodge, and Shot's hit and splash rules. They also cover pause and
 * return from the menu, winning, sinking, hiding the screen and music. The states checked are 4
 * for battle, 9 for pause, 3 for menu and 5 for map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** J13 loading, J14 battle, J15 pause, J16 win, J17 lose, J20 hidden, J21 music. */
public class BattleTest extends GamePlay
{
    @Test
    public void loadingFillsTheBarThenSetsUpTheStage() throws Exception
    {
        startAtMenu();
        newGame();
        GameData.playerData[0] = 1;
        GameData.playerData[1] = 0;
        // From the port (0), two RIGHTs select stage 2, whose row is enemyConfigs[1].
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        // The bar starts at x 38. After five frames it is white 45 pixels in but still black at
        // 55.
        frames(5);
        assertEquals(0xffffff, pixel(image, 38 + 45, 182));
        assertEquals(0, pixel(image, 38 + 55, 182));
        frames(9);
        assertEquals(4, screen.state);
        // Enemy HP starts at [4] of the stage's row.
        assertEquals(BattleScreen.enemyConfigs[1][4], GameData.enemyHp);
        assertEquals(4, screen.maxShots);
        assertNotNull(screen.bullets[3]);
    }

    @Test
    public void aKeyStartsTheFightThenShipsMoveFireReloadAndDodge() throws Exception
    {
        startAtMenu();
        newGame();
        GameData.playerData[0] = 1;
        GameData.playerData[1] = 0;
        GameData.playerData[2] = 100;
        depart(1);
        // After loading, phase 3 waits for any key.
        frames(20);
        assertEquals("waits for a key", 3, screen.phase);
        press(FIRE);
        assertEquals(1, screen.phase);
        press(LEFT);
        assertTrue(screen.playerOffset < 0);
        int enemyShots = 0;
        // Over 200 frames this records the most enemy shots alive at once, and it also leaves time
        // for a full load to build up.
        for (int i = 0; i < 200; i++)
        {
            frame();
            enemyShots = Math.max(enemyShots, live(BattleScreen.enemyShots));
        }
        assertTrue("the enemy fires volleys", enemyShots > 0);
        assertEquals(4, screen.loadedShots);
        int before = live(BattleScreen.playerShots);
        int enemyOffset = screen.enemyOffset;
        press(FIRE);
        // One FIRE launches the whole load of four at once and empties it.
        assertEquals(before + 4, live(BattleScreen.playerShots));
        assertEquals(0, screen.loadedShots);
        frames(5);
        assertNotEquals("the enemy dodges", enemyOffset, screen.enemyOffset);
        frames(50);
        assertTrue("reloaded", screen.loadedShots > 0);
    }

    @Test
    public void aShotOnTargetHitsOnceAndOneOffTargetSplashes() throws Exception
    {
        startAtMenu();
        battle(0, 1);
        // The enemy's line is fixed here. Shots placed 100 below it and moving 200 up per update
        // cross it in one update, so only the x distance decides hit or miss.
        BattleScreen.enemyX = 8800;
        BattleScreen.enemyY = 7000;
        GameData.enemyHp = 50;
        // An offset of 1300 hits and 1400 misses, which ties stage 1's half width to 13.
        Shot hit = new Shot(8800 + 1300, 7100, (byte) 0, (byte) 5, 200, 270, true);
        Shot miss = new Shot(8800 + 1400, 7100, (byte) 0, (byte) 5, 200, 270, true);
        hit.update();
        miss.update();
        assertEquals(45, GameData.enemyHp);
        assertEquals(BattleScreen.bursts[1].frameCount, miss.life);
        // The hit's burst lasts four updates in all. HP stays at 45, which shows the damage was
        // applied only once.
        for (int i = 0; i < 4; i++)
        {
            hit.update();
        }
        assertEquals(0, hit.life);
        assertEquals(45, GameData.enemyHp);
        BattleScreen.playerX = 8800;
        BattleScreen.playerY = 15400;
        GameData.playerData[2] = 50;
        // Moving 90 degrees takes y from 15300 to 15500, past the player's line at 15400. With x
        // equal to the player's, it hits and durability drops 50 to 45.
        new Shot(8800, 15300, (byte) 0, (byte) 5, 200, 90, false).update();
        assertEquals(45, GameData.playerData[2]);
        // Moving 180 degrees takes x from 100 to -100, which is off the screen.
        Shot away = new Shot(100, 10000, (byte) 0, (byte) 5, 200, 180, false);
        away.update();
        assertEquals("left the screen", 0, away.life);
    }

    @Test
    public void pauseResumesAndTheMenuTakesBackToTheBattle() throws Exception
    {
        startAtMenu();
        battle(0, 1);
        // RIGHT_SOFT pauses and then resumes. LEFT_SOFT goes to the menu with item 1 preset, and
        // confirming that item after the 29-frame slide resumes the fight.
        press(RIGHT_SOFT);
        assertEquals(9, screen.state);
        press(RIGHT_SOFT);
        assertEquals(4, screen.state);
        press(LEFT_SOFT);
        assertEquals(3, screen.state);
        assertEquals(1, screen.menuChoice);
        frames(29);
        press(FIRE);
        assertEquals(4, screen.state);
        assertEquals(1, screen.phase);
    }

    @Test
    public void winBanksTheRewardUpToTheCapMarksTheStageAndSaves() throws Exception
    {
        startAtMenu();
        battle(0, 1);
        // 995 hundreds plus the reward is capped at 999, which is 99900 gold.
        GameData.playerData[4] = 995;
        GameData.enemyHp = 0;
        // With HP at 0 the battle stays in state 4 for 59 frames; the 60th frame switches to state
        // 10.
        frames(59);
        assertEquals(4, screen.state);
        frame();
        assertEquals(10, screen.state);
        frame();
        press(FIRE);
        assertEquals(5, screen.state);
        assertEquals(999, GameData.playerData[4]);
        assertEquals(1, GameData.playerData[5]);
        // Dropping the in-memory save and reloading it shows the win was written to the record.
        GameData.playerData = null;
        GameScreen.loadPlayerData();
        assertEquals(1, GameData.playerData[5]);
        press(RIGHT_SOFT);
        choose(1);
        assertEquals("the won battle is not resumed", 3, screen.state);
    }

    @Test
    public void shotsStillFlyingWhenABattleIsLeftAreNotCountedInTheNext() throws Exception
    {
        startAtMenu();
        battle(0, 1);
        frames(60);
        press(FIRE);
        assertTrue(live(BattleScreen.playerShots) > 0);
        // Leaving by LEFT_SOFT while shots fly must not carry them into the next battle's count.
        press(LEFT_SOFT);
        assertEquals(3, screen.state);
        battle(0, 2);
        assertEquals(0, BattleScreen.playerShotCount);
    }

    @Test
    public void winningStageFiveFinishesTheSave() throws Exception
    {
        startAtMenu();
        // battle() marks stages 1 to 4 cleared so that stage 5 opens.
        battle(3, 5);
        GameData.enemyHp = 0;
        frames(61);
        press(FIRE);
        assertEquals(3, screen.state);
        assertEquals(1, GameData.playerData[10]);
        for (int i = 5; i < 10; i++)
        {
            // Finishing stage 5 sets [10] and clears all five stage flags.
            assertEquals(0, GameData.playerData[i]);
        }
    }

    @Test
    public void aSunkPlayerWithGoldLosesShipAndWeaponElseTheGameIsOver() throws Exception
    {
        startAtMenu();
        battle(0, 1);
        // 24 hundreds is more than 2300, so the ship and weapon are lost and play returns to the
        // map. The second run uses 23, which is not more, so the game is over.
        GameData.playerData[4] = 24;
        GameData.playerData[2] = 0;
        frames(50);
        assertEquals(14, screen.state);
        press(FIRE);
        assertEquals(5, screen.state);
        assertEquals(-1, GameData.playerData[0]);
        assertEquals(-1, GameData.playerData[1]);
        GameData.playerData[0] = 0;
        GameData.playerData[1] = 0;
        GameData.playerData[2] = 50;
        GameData.playerData[4] = 23;
        depart(1);
        press(FIRE);
        GameData.playerData[2] = 0;
        frames(50);
        assertEquals(14, screen.state);
        // A further 82 frames of countdown lead to the menu, with the save marked finished.
        frames(82);
        assertEquals("the countdown ends it", 3, screen.state);
        assertEquals(1, GameData.playerData[10]);
    }

    @Test
    public void hidingTheBattlePresetsTheMenuOnItemOne() throws Exception
    {
        startAtMenu();
        battle(0, 1);
        // Calls hideNotify directly, as the host does when the screen is covered.
        screen.hideNotify();
        assertEquals(3, screen.state);
        assertEquals(1, screen.menuChoice);
        // 58 is where the menu slide ends, so item 1 can be confirmed at once.
        assertEquals(58, screen.slideOffset);
    }

    @Test
    public void battleMusicPlaysWhenOnAndStopsOnLeaving() throws Exception
    {
        startAtMenu();
        battle(0, 1);
        // Pausing moves the player back to PREFETCHED. With music switched off before resuming,
        // the same player stays stopped.
        Player music = screen.music;
        assertNotNull(music);
        assertEquals(Player.STARTED, music.getState());
        press(RIGHT_SOFT);
        assertEquals(Player.PREFETCHED, music.getState());
        GameData.options[0] = 1;
        press(RIGHT_SOFT);
        frames(3);
        assertSame(music, screen.music);
        assertEquals(Player.PREFETCHED, music.getState());
    }
}
