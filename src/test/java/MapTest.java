/*
 * Checks the port map and its four shops by pressing keys. It covers which stages RIGHT and LEFT
 * can reach as clear flags are set, how the port's bar opens and closes, and when a departure is
 * allowed. For each shop it checks the gold arithmetic, the caps and the refusals shown in
 * playerData and the screen's flags. Gold is kept in hundreds, so the new game's 24 means 2400.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J8 stage map, J9 shipyard, J10 weapons, J11 supply, J12 repair. */
public class MapTest extends GamePlay
{
    @Test
    public void stagesFourAndFiveOpenOnceTheEarlierAreCleared() throws Exception
    {
        startAtMenu();
        newGame();
        // From the port (0), LEFT wraps to 3 while stage 4 is closed, and RIGHT from 3 wraps back
        // to 0. Clearing stages 1 to 3 opens stage 4, and clearing 4 opens stage 5.
        press(LEFT);
        assertEquals(3, GameScreen.selectedStage);
        press(RIGHT);
        assertEquals(0, GameScreen.selectedStage);
        GameData.playerData[5] = GameData.playerData[6] = GameData.playerData[7] = 1;
        press(LEFT);
        assertEquals(4, GameScreen.selectedStage);
        GameData.playerData[8] = 1;
        press(RIGHT);
        assertEquals(5, GameScreen.selectedStage);
        press(RIGHT);
        assertEquals(0, GameScreen.selectedStage);
    }

    @Test
    public void portOpensTheBarOnTheShipyardAndBackReturnsToTheMenu() throws Exception
    {
        startAtMenu();
        newGame();
        // FIRE on the port opens the bar (subState 1) on item 4. Five LEFTs stop at 1, because
        // item 0 is not offered in the port.
        press(FIRE);
        assertEquals(1, screen.subState);
        assertEquals(4, screen.itemIndex);
        for (int i = 0; i < 5; i++)
        {
            press(LEFT);
        }
        assertEquals("depart can't be picked in port", 1, screen.itemIndex);
        press(FIRE);
        assertEquals(2, screen.subState);
        // Each ZERO steps back one level, from the shop page to the bar and then to the map;
        // RIGHT_SOFT then goes to the menu.
        press(ZERO);
        press(ZERO);
        assertEquals(0, screen.subState);
        press(RIGHT_SOFT);
        assertEquals(3, screen.state);
    }

    @Test
    public void unclearedStageDepartsOnlyWithShipAndWeapon() throws Exception
    {
        startAtMenu();
        newGame();
        // Stage 1 without a ship stays on the map, warns, and puts the selection back on the port.
        press(RIGHT);
        press(FIRE);
        assertEquals(5, screen.state);
        assertTrue("warns", screen.warnTimer > 0);
        assertEquals(0, GameScreen.selectedStage);
        GameData.playerData[0] = 0;
        GameData.playerData[1] = 0;
        // With a ship and a weapon, the same stage goes straight to loading (state 1).
        press(RIGHT);
        press(FIRE);
        assertEquals(1, screen.state);
    }

    @Test
    public void clearedStageOpensTheBarWhoseConfirmDeparts() throws Exception
    {
        startAtMenu();
        newGame();
        // A cleared stage opens the bar on item 0. Confirming it without a ship warns and keeps
        // the bar open.
        GameData.playerData[5] = 1;
        press(RIGHT);
        press(FIRE);
        assertEquals(0, screen.itemIndex);
        press(FIRE);
        press(FIRE);
        assertTrue("warns: no ship yet", screen.warnTimer > 0);
        assertEquals(1, screen.subState);
        GameData.playerData[0] = 0;
        GameData.playerData[1] = 0;
        press(FIRE);
        press(FIRE);
        assertEquals(1, screen.state);
    }

    @Test
    public void shipyardSellsTheShipForGoldOnce() throws Exception
    {
        startAtMenu();
        newGame();
        // 19 is too little. With 24, the purchase leaves 4, so ship 0 costs 20 (2000 gold) and
        // comes with 50 durability.
        GameData.playerData[4] = 19;
        openShop(4);
        assertEquals(8, screen.state);
        press(FIRE);
        press(FIRE);
        assertEquals("too little gold", -1, GameData.playerData[0]);
        assertEquals(19, GameData.playerData[4]);
        GameData.playerData[4] = 24;
        press(FIRE);
        press(FIRE);
        assertEquals(0, GameData.playerData[0]);
        assertEquals(50, GameData.playerData[2]);
        assertEquals(4, GameData.playerData[4]);
        // A second purchase only sets ownedOrFull and resets buyState. ZERO returns to the map
        // with the bar open.
        press(FIRE);
        assertTrue("already owned", screen.ownedOrFull);
        assertEquals(0, screen.buyState);
        press(ZERO);
        assertEquals(5, screen.state);
        assertEquals(1, screen.subState);
    }

    @Test
    public void weaponNeedsAShipOfItsLevel() throws Exception
    {
        startAtMenu();
        newGame();
        openShop(3);
        assertEquals(15, screen.state);
        // Without a ship the weapon is refused and the gold stays 24. With ship 0 it costs 3
        // (300), leaving 21.
        press(FIRE);
        press(FIRE);
        assertTrue(screen.notEnough);
        assertEquals(-1, GameData.playerData[1]);
        assertEquals(24, GameData.playerData[4]);
        GameData.playerData[0] = 0;
        press(FIRE);
        press(FIRE);
        assertEquals(0, GameData.playerData[1]);
        assertEquals(21, GameData.playerData[4]);
    }

    @Test
    public void supplyFillsToTheShipsCapWithShipAndWeapon() throws Exception
    {
        startAtMenu();
        newGame();
        GameData.playerData[0] = 1;
        openShop(2);
        assertEquals(16, screen.state);
        // With no weapon, the first FIRE refuses at once and buyState stays 0.
        press(FIRE);
        assertTrue("no weapon", screen.notEnough);
        assertEquals(0, screen.buyState);
        GameData.playerData[1] = 0;
        press(FIRE);
        press(FIRE);
        // Supplies fill to 2 for 10 (2 x 500 gold), which puts ship 1's cap at 2. The next FIRE
        // reports full.
        assertEquals(2, GameData.playerData[3]);
        assertEquals(14, GameData.playerData[4]);
        press(FIRE);
        assertTrue("full", screen.ownedOrFull);
    }

    @Test
    public void repairFillsDurabilityOrWhatTheGoldPays() throws Exception
    {
        startAtMenu();
        newGame();
        openShop(1);
        assertEquals(13, screen.state);
        // With no ship, repair sets noShip.
        press(FIRE);
        assertTrue("no ship", screen.noShip);
        GameData.playerData[0] = 0;
        GameData.playerData[2] = 10;
        GameData.playerData[4] = 5;
        // Durability 10 and gold 5: at 2 per 10 points, the gold pays for 20 points, giving 30
        // durability and leaving 1.
        press(FIRE);
        press(FIRE);
        assertEquals(30, GameData.playerData[2]);
        assertEquals(1, GameData.playerData[4]);
        GameData.playerData[2] = 23;
        GameData.playerData[4] = 24;
        // 23 to the full 50 is 27 points, charged as three steps of 10 for 6, so 24 becomes 18.
        press(FIRE);
        press(FIRE);
        assertEquals(50, GameData.playerData[2]);
        assertEquals(18, GameData.playerData[4]);
        press(FIRE);
        assertTrue("full", screen.ownedOrFull);
    }
}
