/*
 * Checks the start flow through MicroEmulator's headless host and the GamePlay helpers. The game
 * opens on the title (state 11), which shows its tariff notice. FIRE leads to the SMS page (18),
 * which returns to the title when unpaid. Once paid, FIRE leads to the menu (3). The right soft
 * key on the SMS page, or menu choice 4, ends the MIDlet. The paid result is kept in the "sms"
 * record and decides later starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** J1 start, J2 the unlock gate, J19 exit. */
public class StartTest extends GamePlay
{
    @Test
    public void hostStartsTheLoopOnTheTitleWithItsTariffNotice() throws Exception
    {
        // The system class loader lets this test read the same GameData statics that the running
        // game writes.
        Headless.main(new String[] { "--appclassloader", "system", "GameMIDlet" });
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        // Waits until the MIDlet has set a current displayable before measuring the loop.
        while (Display.getDisplay(midlet).getCurrent() == null)
        {
            Thread.sleep(10);
        }
        // A frameCount that changes within 300 ms shows that the game loop thread runs on its own.
        int before = GameData.frameCount;
        Thread.sleep(300);
        assertTrue("the loop runs", GameData.frameCount != before);
        take();
        assertEquals(11, screen.state);
        frame();
        Image notice = Image.createImage("/zifei0.png");
        // The notice's top-left pixel must appear at x 10 and y 208 - 2 - height/2. For example, a
        // 20-pixel-high image puts it at y 196.
        assertEquals(pixel(notice, 0, 0), pixel(image, 10, 208 - 2 - notice.getHeight() / 2));
    }

    @Test
    public void unpaidMessagesLeaveTheGateShut() throws Exception
    {
        start();
        press(FIRE);
        assertEquals(18, screen.state);
        // After ten frames the unpaid page falls back to the title and stores byte 0 under "sms".
        frames(10);
        assertEquals(11, screen.state);
        assertRecord(new byte[] { 0 }, "sms");
        screen.hideNotify();
        assertEquals(11, screen.state);
    }

    @Test
    public void paidMessagesOpenTheMenuAndLaterStartsSkipThePage() throws Exception
    {
        startAtMenu();
        assertRecord(new byte[] { 4 }, "sms");
        // Billing now reports unpaid, yet FIRE after the restart still goes to the menu, so the
        // stored record of 4 decides the gate.
        SaveProgress.setPaid(false);
        restart();
        assertEquals(11, screen.state);
        press(FIRE);
        assertEquals(3, screen.state);
    }

    @Test
    public void smsPageRightSoftKeyEndsTheMidlet() throws Exception
    {
        start();
        press(FIRE);
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        press(RIGHT_SOFT);
        // A null context means the MIDlet has been destroyed.
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    @Test
    public void menuExitEndsTheMidlet() throws Exception
    {
        startAtMenu();
        choose(4);
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
