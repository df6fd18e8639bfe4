/*
 * Holds the state that the screens and the battle share through static fields, and the helpers
 * they all call: one record per named store for the options and player arrays, image loading,
 * full-screen fills and outlined text on the 176x208 canvas, fixed-width line cutting, fixed texts
 * looked up by id or by shop and message, and one random source. The arrays start null and are
 * filled by code elsewhere; the tests null them again so the next start reads them back from the
 * records.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's shared state (options, the player's record, the battle's enemy HP, the frame
 * counter) with its record, drawing, text and random helpers.
 */
public final class GameData
{
    /** The "option" record: [0] music, 0 on and 1 off; [1] difficulty 0..2. */
    public static byte[] options;

    /**
     * The "player" record: [0] ship -1..3, [1] weapon -1..3, [2] durability, [3] supplies, [4]
     * gold in hundreds, [5]..[9] stages 1..5 cleared, [10] a finished save.
     */
    public static int[] playerData;

    /** The enemy's hit points in battle. */
    public static int enemyHp;

    /** The loop's frame counter, 0..119. */
    public static int frameCount;

    /** The five main-menu entries; the menu draws them from /menuword.png and reads their count. */
    public static final String[] menuItems = new String[5];

    /** Help pages by tab: the game, its rules, its keys; lines that fit 150 px. */
    public static final String[][] helpPages =
    {
            { "你是一名海上冒险者，", "驾驶战舰征战五片海域。", "在港口的造船厂、补给站、",
                    "武器店和修理厂整备战舰，", "然后出航击沉敌舰，", "赢取金币和美女。",
                    "攻下前三片海域后，", "第四片海域开放；", "攻下第四片后，", "第五片海域开放。" },
            { "新游戏有2400金币。", "出航需要战船和武器，", "武器不能比战船高级。",
                    "补给每份500金币，", "补给越多，装填越快。", "修理每10点耐久200金币。",
                    "击沉敌舰得到奖赏，", "金币最多99900。", "战船沉没时，金币多于",
                    "2300就失去船和武器，", "回到地图重新整备，", "否则游戏结束。" },
            { "菜单：上下键选择，", "确定键进入。", "地图：方向键选择海域，", "确定键或左软键确认，",
                    "右软键或0键返回。", "商店：左右键选是否，", "确定键购买，", "右软键或0键返回。",
                    "战斗：按任意键开始，", "左右键移动，确定键开火，", "右软键暂停，", "左软键回菜单。" } };

    /** Shop texts by map bar item 1..4 (repair, supply, weapons, shipyard) and message. */
    private static final String[][] shopTexts =
    {
            { "修理厂，要修船吗？", "修好了，船又结实了！", "金币不够，修不了。", "船完好无损，不用修。",
                    "金币不够修满，先修了一部分。", "你还没有船呢。", "每10点耐久，修理费200金币。" },
            { "补给站，要补给吗？", "补给装好了！", "金币不够买补给。", "补给已满，装不下了。",
                    "你还没有船呢。", "你还没有武器呢。", "每份补给500金币，多带补给装填快。" },
            { "武器店，看看火炮吧。", "火炮装好了！", "金币不够买这门炮。", "这门炮你已经有了。",
                    "船太小，装不下这门炮。", "你还没有船呢。" },
            { "造船厂，挑艘好船吧。", "新船下水了！", "金币不够买这艘船。", "这艘船你已经有了。" } };

    /**
     * One generator serves both random() and randomRange(), so every draw in the game comes from
     * the same sequence.
     */
    private static final Random generator = new Random();

    /**
     * Reads or writes the one record of the store called name. A read returns its bytes, or null
     * when there is none; a write stores data in place of the old record.
     */
    public static byte[] accessRecord(boolean read, byte[] data, String name)
    {
        // Starts null so the finally block closes the store only when the open succeeded.
        RecordStore store = null;
        try
        {
            // The create flag is !read, so a read never creates a store: on a missing store the
            // open throws, and the catch turns that into a null result, while a write creates the
            // store.
            store = RecordStore.openRecordStore(name, !read);
            if (read)
            {
                // Only one record is ever added, because every later write replaces it with
                // setRecord. Record id 1 is therefore the only record, since MIDP numbers the
                // first record of a store 1.
                return store.getNumRecords() == 0 ? null : store.getRecord(1);
            }
            if (store.getNumRecords() == 0)
            {
                // The first write to a store adds the record that later writes replace.
                store.addRecord(data, 0, data.length);
            }
            else
            {
                store.setRecord(1, data, 0, data.length);
            }
        }
        catch (Exception e)
        {
            // A store that doesn't exist yet reads as no record.
        }
        finally
        {
            // A failure while closing is swallowed, so it never takes the place of the value a
            // read is returning.
            try
            {
                if (store != null)
                {
                    store.closeRecordStore();
                }
            }
            catch (Exception e)
            {
            }
        }
        // Every write ends here, as does any failed or missing read, so a write always returns
        // null.
        return null;
    }

    /** The image at path, or null when it can't be read. */
    public static Image loadImage(String path)
    {
        try
        {
            // Image.createImage(String) reads a resource, and the IOException it throws for a path
            // it can't read becomes null here.
            return Image.createImage(path);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /** Fills the 176x208 play area with colour. */
    public static void fillScreen(Graphics g, int colour)
    {
        g.setColor(colour);
        // The fixed size matches the 176x208 canvas; the tests also paint into an image of that
        // size.
        g.fillRect(0, 0, 176, 208);
    }

    /** Draws text in colour with a one-pixel outline in outlineColour. */
    public static void drawOutlinedString(Graphics g, String text, int x, int y, int colour,
            int outlineColour, int anchor)
    {
        // The text is drawn nine times in outlineColour at every offset from -1 to 1, the centre
        // included, and then once more in colour on top. Reversing the order would hide the text
        // under its own outline.
        g.setColor(outlineColour);
        for (int dx = -1; dx <= 1; dx++)
        {
            for (int dy = -1; dy <= 1; dy++)
            {
                g.drawString(text, x + dx, y + dy, anchor);
            }
        }
        g.setColor(colour);
        g.drawString(text, x, y, anchor);
    }

    /** Cuts text into lines of at most width characters. */
    public static String[] splitText(String text, int width)
    {
        // Ceiling division gives the line count. For example, 23 characters at width 10 give (23 +
        // 9) / 10 = 3 lines, cut at 0..10, 10..20 and 20..23. An empty text gives no lines.
        String[] lines = new String[(text.length() + width - 1) / width];
        for (int i = 0; i < lines.length; i++)
        {
            // Math.min shortens the last line to what is left of the text.
            lines[i] = text.substring(i * width, Math.min(text.length(), (i + 1) * width));
        }
        return lines;
    }

    /** The title's prompt (11), and the settings' labels (17, 27) and values (25..26, 28..30). */
    public static String getText(int id)
    {
        // Any id not listed here returns null.
        switch (id)
        {
        case 11:
            return "按任意键开始";
        case 17:
            return "背景音乐";
        case 25:
            return "开";
        case 26:
            return "关";
        case 27:
            return "游戏难度";
        case 28:
            return "简单";
        case 29:
            return "普通";
        case 30:
            return "困难";
        default:
            return null;
        }
    }

    /**
     * A shop's text: 0 greeting, 1 bought, 2 too little gold, 3 owned or full, 4 and 5 as each
     * shop reads them, 6 the description.
     */
    public static String getShopText(int item, int message)
    {
        // Items are counted from 1, so repair is row 0. The rows hold 7, 7, 6 and 4 texts, so
        // message has to stay below its own shop's count.
        return shopTexts[item - 1][message];
    }

    /** A random number, never negative. */
    public static int random()
    {
        // The unsigned shift clears the sign bit and gives 0 to 2^31-1. For example, -2
        // (0xFFFFFFFE) becomes 0x7FFFFFFF.
        return generator.nextInt() >>> 1;
    }

    /** A random number from lo to hi inclusive. */
    public static int randomRange(int lo, int hi)
    {
        // The span is hi - lo + 1, and the remainder falls in 0..span-1. For example, lo 2 and hi
        // 5 give a span of 4, so the result lies in 2..5.
        return lo + random() % (hi - lo + 1);
    }
}
