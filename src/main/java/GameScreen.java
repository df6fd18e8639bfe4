/*
 * Runs the game's menus, map and shop screens on one full-screen canvas, with a thread from
 * startThread repainting about every 50 ms. Each draw method reads input and paints its screen,
 * and moves to another screen through setState, which also loads or drops the images that state
 * needs and stops the music unless the new state is 4. keyPressed and keyReleased keep keys as bit
 * masks in keysDown and keysPressed, and consumePressed and consumeTap read and clear those bits.
 * Options, player data and SMS progress are saved to record stores through GameData.accessRecord.
 * Player data sits in the shared GameData.playerData array, which the map and the shop screens
 * read and change. The constructor loads saved state and starts in state 11, and checkUnlock opens
 * the main menu, state 3, only after four messages have been sent.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * 游戏屏幕基类:状态机+渲染调度+存档+音乐+短信进度
 */
public abstract class GameScreen extends FullCanvas implements
        CommandListener, Runnable
{
    /** 短信提示页帧计数 */
    public int tick = 0;

    /** 游戏可继续标记 */
    public boolean canResume = false;

    /** 应用MIDlet引用 */
    public GameMIDlet midlet = null;

    /** 字体 */
    public Font font;

    /** 当前状态 */
    public byte state = 0;

    /** 帧时间 */
    public long frameTime;

    /** 游戏线程 */
    private volatile Thread thread;

    /** 按键按下状态 */
    public int keysDown = 0;

    /** 按键触发状态 */
    public int keysPressed = 0;

    /** 背景图 */
    public Image backImage = null;

    /** 胜利画面的关卡图 */
    public Image stageImage = null;

    /** 关卡图已显示标记 */
    public boolean[] pictureShown = new boolean[5];

    /** 选项界面选中行 */
    public byte optionRow = 0;

    /** 主菜单图 */
    private Image menuImage = null;

    /** 主菜单精灵 */
    private Sprite menuWord = null;

    /** 菜单背景 */
    private Image menuBackground = null;

    /** 菜单选项高亮 */
    private Image menuSelect = null;

    /** 菜单选中索引 */
    public byte menuChoice = 0;

    /** 菜单前一索引 */
    private byte prevMenuChoice = 0;

    /** 菜单滑动偏移 */
    public byte slideOffset = 0;

    /** 战斗加载步骤 */
    public byte loadStep = 0;

    /** 战斗加载完成标记 */
    public boolean loadingDone = false;

    /** 当前选中关卡 */
    public static byte selectedStage = 0;

    /** 确认框选中状态 */
    public boolean confirmOn = false;

    /** 已拥有/已满提示 */
    public boolean ownedOrFull = false;

    /** 条件不足提示 */
    public boolean notEnough = false;

    /** 无船只提示 */
    public boolean noShip = false;

    /** 选择界面背景图 */
    public Image selectBack = null;

    /** 箭头精灵 */
    public Sprite arrow = null;

    /** 地图文字精灵 */
    public Sprite mapWord = null;

    /** 地图背景 */
    public Image mapBack = null;

    /** 地图标记 */
    public Image mapMark = null;

    /** 确认框背景 */
    public Image confirmBack = null;

    /** 确认图标 */
    public Image confirmImage = null;

    /** 敌方对话图 */
    public Image enemyTalk;

    /** 玩家对话图 */
    public Image playerTalk;

    /** 购买框图 */
    public Image buyImage;

    /** 购买武器图标数组 */
    public Image[] buyIcons = new Image[4];

    /** 商店船只精灵数组 */
    public Sprite[] shipSprites = new Sprite[4];

    /** 数字精灵 */
    public Sprite numbers;

    /** 标记图 */
    public Image markImage;

    /** BUY子状态 */
    public byte subState = 0;

    /** BUY菜单索引 */
    public byte itemIndex = 0;

    /** 继续游戏选中标记 */
    public boolean continueSel = false;

    /** 是否重新开始(重置玩家数据) */
    public boolean startFresh = false;

    /** Boss图 */
    public Image bossImage = null;

    /** 购买状态机 */
    public byte buyState;

    /** 提示消息倒计时 */
    public byte msgTimer;

    /** 购买成功标记 */
    public boolean bought = false;

    /** 分割消息行数组 */
    public String[] lines = null;

    /** 准备不足提示倒计时 */
    public byte warnTimer = 0;

    /** 开场动画倒计时 */
    public byte introTimer = 0;

    /** 额外可选关卡数(由玩家数据决定) */
    public static byte unlockLevel;

    /** 关卡位置映射表 */
    public final int[][] arrowPos = new int[][]
    {
            { 4, 134 },
            { 11, 89 },
            { 36, 110 },
            { 75, 147 },
            { 106, 127 },
            { 154, 89 } };

    /** 存档中的通关标记 */
    public boolean saveFinished;

    /** 左右方向箭头图 */
    public Image[] arrowImages = new Image[2];

    /** 资费提示图 */
    public Image[] feiImages = new Image[2];

    /** 短信处理对象 */
    private SaveProgress progress;

    /** 帮助页标题 */
    public String[] helpTitles =
    { "游戏说明", "游戏规则", "操作说明", "客服信息" };

    /** 帮助页当前标签 */
    public byte helpTab = 0;

    /** 滚动位置 */
    public byte scrollPos = 0;

    /** 当前帮助页文本行 */
    public String[] helpLines = null;

    /** 背景音乐播放器 */
    public Player music = null;

    /** 已发送的短信条数 */
    public int unlocked;

    /** 短信发送是否未完成 */
    public boolean smsPending = true;

    /**
     * 游戏屏幕构造函数
     * @param midlet 应用MIDlet
     */
    public GameScreen(GameMIDlet midlet)
    {
        // SMS progress is read first so that unlocked and smsPending already hold their saved
        // values when any screen runs.
        loadUnlockState();
        // SaveProgress gets the constructor parameter directly, because the midlet field is
        // assigned only on the next line.
        progress = new SaveProgress(midlet, "/h.png");
        this.midlet = midlet;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        initMusic();
        // When no option record exists, options become a new two-byte array of zeros, so both
        // settings start at their lowest value.
        if (!loadOptions())
        {
            GameData.options = new byte[2];
        }
        // unlockLevel is static, so it is reset here; drawStageSelect raises it again from player
        // data.
        unlockLevel = 0;
        // saveFinished is set only when a player record exists and its slot 10 holds 1;
        // drawStartChoice then treats continue as a fresh start.
        if (loadPlayerData() && GameData.playerData[10] == 1)
        {
            saveFinished = true;
        }
        // setState also stops the music and clears the key masks, so no key pressed during loading
        // carries over.
        setState((byte) 11);
        GameData.frameCount = 0;
        // 创建左右箭头图
        for (int i = 0; i < 2; i++)
        {
            // Each arrow is a 5 by 9 image filled with the help page background colour; index 0
            // points left and index 1 points right.
            arrowImages[i] = Image.createImage(5, 9);
            Graphics g = arrowImages[i].getGraphics();
            g.setColor(0xa3d39c);
            g.fillRect(0, 0, 5, 9);
            g.setColor(0x0);
            // Column j of the left arrow spans rows 4-j to 4+j, so column 0 is the one-pixel tip
            // and column 4 covers rows 0 to 8; the right arrow uses j to 8-j, which mirrors it.
            for (int j = 0; j < 5; j++)
            {
                if (i == 0)
                    g.drawLine(j, 4 - j, j, 4 + j);
                else
                    g.drawLine(j, j, j, 8 - j);
            }
        }
        // All five picture flags start false.
        for (int i = 0; i < pictureShown.length; i++)
        {
            pictureShown[i] = false;
        }
        // If either image fails to load, only the stack trace is printed and that entry stays
        // null.
        try
        {
            feiImages[0] = Image.createImage("/zifei0.png");
            feiImages[1] = Image.createImage("/zifei1.png");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 切换状态,同时释放/加载当前状态所需图片
     * @param num 状态编号
     */
    public final void setState(byte num)
    {
        // The state is stored before the switch, so every image helper called below runs with the
        // new state already set.
        state = num;
        // Music keeps playing only when the new state is 4; any other state stops it and rewinds
        // it to the start.
        if (num != 4)
        {
            stopMusic();
        }
        switch (state)
        {
        // State 1 needs none of the map images, so they are dropped.
        case 1:
            releaseMapImages();
            break;
        case 3:
            // Menu images are loaded only where missing, so coming back to state 3 repeatedly does
            // not reload them.
            loadMenuImages();
            break;
        case 4:
            // State 4 drops all three image sets: map, menu and shop.
            releaseMapImages();
            releaseMenuImages();
            releaseShopImages();
            break;
        case 5:
            // The order matters: releaseShopImages also clears confirmBack and confirmImage, and
            // loadMapImages then loads them again for the map's confirm dialog.
            releaseShopImages();
            loadMapImages();
            break;
        // These states share one image set. Map images are released first, and the shop set is
        // always reloaded because it has no null checks.
        case 8:
        case 13:
        case 15:
        case 16:
            releaseMapImages();
            loadShopImages();
            break;
        case 17:
            // The intro runs for 100 frames; because each frame lasts at least 50 ms, that is at
            // least five seconds.
            introTimer = 100;
            break;
        default:
            break;
        }
        // Keys are cleared so the key that caused the change does not also act on the new screen.
        clearKeys();
    }

    /**
     * 释放主菜单图片
     */
    private void releaseMenuImages()
    {
        // Clearing these references lets the images be collected; loadMenuImages loads them again
        // when they are needed.
        menuSelect = null;
        menuBackground = null;
        menuImage = null;
        menuWord = null;
    }

    /**
     * 加载主菜单图片
     */
    private void loadMenuImages()
    {
        // Each image is loaded only when its field is null, so calling this twice costs nothing.
        if (menuImage == null)
        {
            menuImage = GameData.loadImage("/menu.png");
        }
        if (menuBackground == null)
        {
            menuBackground = GameData.loadImage("/menuback.png");
        }
        if (menuSelect == null)
        {
            menuSelect = GameData.loadImage("/menuselect.png");
        }
        if (menuWord == null)
        {
            menuWord = new Sprite("/menuword.png", 6, 0, 0);
        }
    }

    /**
     * 释放地图相关图片
     */
    public final void releaseMapImages()
    {
        // The confirm dialog images are left alone here; releaseShopImages clears them.
        selectBack = null;
        arrow = null;
        mapWord = null;
        mapBack = null;
        mapMark = null;
    }

    /**
     * 加载地图相关图片
     */
    public final void loadMapImages()
    {
        // Besides the map art, this also loads the confirm dialog images that the stage-select
        // dialog and the shops share.
        if (selectBack == null)
        {
            selectBack = GameData.loadImage("/selectback.png");
        }
        if (mapWord == null)
        {
            mapWord = new Sprite("/mapword.png", 5, 0, 0);
        }
        if (arrow == null)
        {
            arrow = new Sprite("/arrow.png", 2, 0, 0);
        }
        if (mapBack == null)
        {
            mapBack = GameData.loadImage("/mapback.png");
        }
        if (mapMark == null)
        {
            mapMark = GameData.loadImage("/mapa.png");
        }
        if (confirmBack == null)
        {
            // A null check guards these as well, so they are not reloaded when they are already
            // present.
            confirmBack = GameData.loadImage("/confirback.png");
        }
        if (confirmImage == null)
        {
            confirmImage = GameData.loadImage("/confirm.png");
        }
    }

    /**
     * 释放商店相关图片
     */
    private void releaseShopImages()
    {
        // Only references are cleared; loadShopImages builds the whole set again the next time a
        // shop state is entered.
        markImage = null;
        bossImage = null;
        buyImage = null;
        playerTalk = null;
        enemyTalk = null;
        confirmImage = null;
        confirmBack = null;
        // buyIcons and shipSprites both have four entries, so one loop clears both arrays.
        for (int i = 0; i < buyIcons.length; i++)
        {
            buyIcons[i] = null;
            shipSprites[i] = null;
        }
        numbers = null;
    }

    /**
     * 加载商店相关图片
     */
    private void loadShopImages()
    {
        // None of these loads checks for null, so every entry into a shop state builds new images.
        enemyTalk = GameData.loadImage("/enemytalk.png");
        // itemIndex must already be set when this runs; for example, state 16 is entered with
        // itemIndex 2 and loads /boss1.png.
        bossImage = GameData.loadImage("/boss" + (itemIndex - 1) + ".png");
        playerTalk = GameData.loadImage("/playertalk.png");
        buyImage = GameData.loadImage("/buy.png");
        markImage = GameData.loadImage("/mark.png");
        numbers = new Sprite("/num.png", 10, 0, 0);
        for (int i = 0; i < buyIcons.length; i++)
        {
            // This loads icons /buyb0.png to /buyb3.png, one for each weapon index 0 to 3 used by
            // playerData[1].
            buyIcons[i] = GameData.loadImage("/buyb" + i + ".png");
        }
        // The sprite indexes 0 to 3 match the ship index stored in playerData[0], which the shops
        // use to draw the owned ship.
        shipSprites[0] = new Sprite("/player0.png", 2, 18, 33);
        shipSprites[1] = new Sprite("/player1.png", 2, 19, 35);
        shipSprites[2] = new Sprite("/enemy2.png", 2, 18, 42);
        shipSprites[3] = new Sprite("/enemy3.png", 2, 19, 38);
    }

    /**
     * 启动线程
     */
    public final synchronized void startThread()
    {
        // A new thread is created on each call; any earlier thread sees that the field has changed
        // and leaves its loop.
        thread = new Thread(this);
        thread.start();
    }

    /**
     * 停止线程
     */
    public final synchronized void stopThread()
    {
        // Clearing the field ends run at its next loop check; a thread waiting inside run finishes
        // its wait of up to 50 ms first.
        thread = null;
    }

    /**
     * 游戏主循环
     */
    public void run()
    {
        // The loop keeps running only while this thread is still the one stored in the field.
        Thread t = Thread.currentThread();
        while (t == thread)
        {
            // Every exception, including an interrupted wait, is swallowed, so one failed frame
            // does not end the loop.
            try
            {
                // frameCount cycles from 0 to 119 and is shared by the blinking effects; 120
                // divides evenly by 2, 4 and 8, so those blinks wrap without a jump.
                GameData.frameCount++;
                if (GameData.frameCount == 120)
                {
                    GameData.frameCount = 0;
                }
                // The time is measured around repaint and serviceRepaints, which waits until paint
                // has finished, so the frame cost includes the drawing.
                frameTime = System.currentTimeMillis();
                // Nothing is drawn while the canvas is hidden, but frames keep counting.
                if (isShown())
                {
                    repaint();
                    serviceRepaints();
                }
                frameTime = System.currentTimeMillis() - frameTime;
                // The wait pads each frame to 50 ms; for example, a 30 ms paint waits 20 ms. A
                // frame of 50 ms or more only yields.
                if (frameTime < 50)
                {
                    synchronized (this)
                    {
                        // wait needs this object's monitor, so it runs inside synchronized(this).
                        wait(50 - frameTime);
                    }
                }
                else
                {
                    Thread.yield();
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * 按键按下处理
     * @param keyCode 按键码
     */
    public void keyPressed(int keyCode)
    {
        // 按键码映射到位:数字键0-9为位0-9,*为位15,#为位16,软键为位17/18,-5为位19
        switch (keyCode)
        {
        // Bits are ORed into keysDown, so several held keys are tracked at once.
        case -6:
            keysDown |= 0x20000;
            break;
        case -7:
            keysDown |= 0x40000;
            break;
        case -5:
            keysDown |= 0x80000;
            break;
        case '0':
            keysDown |= 1;
            break;
        case '1':
            keysDown |= 2;
            break;
        case '2':
            keysDown |= 4;
            break;
        case '3':
            keysDown |= 8;
            break;
        case '4':
            keysDown |= 0x10;
            break;
        case '5':
            keysDown |= 0x20;
            break;
        case '6':
            keysDown |= 0x40;
            break;
        case '7':
            keysDown |= 0x80;
            break;
        case '8':
            keysDown |= 0x100;
            break;
        case '9':
            keysDown |= 0x200;
            break;
        case KEY_POUND:
            keysDown |= 0x10000;
            break;
        case KEY_STAR:
            keysDown |= 0x8000;
            break;
        default:
            break;
        }
        // 游戏动作:上为位11,左为位10,右为位12,下为位13,开火为位14
        switch (getGameAction(keyCode))
        {
        // A digit key can set both its own bit and a direction bit.
        case UP:
            keysDown |= 0x800;
            break;
        case DOWN:
            keysDown |= 0x2000;
            break;
        case RIGHT:
            keysDown |= 0x1000;
            break;
        case LEFT:
            keysDown |= 0x400;
            break;
        case FIRE:
            keysDown |= 0x4000;
            break;
        default:
            break;
        }
        // keysPressed is replaced by the whole held mask rather than merged with it, so a key
        // still held counts as newly pressed again, and a press that was never consumed is lost if
        // its key was released in the meantime.
        keysPressed = keysDown;
    }

    /**
     * 按键释放处理
     * @param keyCode 按键码
     */
    public void keyReleased(int keyCode)
    {
        // Only keysDown is cleared here; keysPressed keeps its bit, so a key pressed and released
        // between two frames is still seen once.
        switch (keyCode)
        {
        case -6:
            keysDown &= ~0x20000;
            break;
        case -7:
            keysDown &= ~0x40000;
            break;
        case -5:
            keysDown &= ~0x80000;
            break;
        case '0':
            keysDown &= ~1;
            break;
        case '1':
            keysDown &= ~2;
            break;
        case '2':
            keysDown &= ~4;
            break;
        case '3':
            keysDown &= ~8;
            break;
        case '4':
            keysDown &= ~0x10;
            break;
        case '5':
            keysDown &= ~0x20;
            break;
        case '6':
            keysDown &= ~0x40;
            break;
        case '7':
            keysDown &= ~0x80;
            break;
        case '8':
            keysDown &= ~0x100;
            break;
        case '9':
            keysDown &= ~0x200;
            break;
        case KEY_POUND:
            keysDown &= ~0x10000;
            break;
        case KEY_STAR:
            keysDown &= ~0x8000;
            break;
        default:
            break;
        }
        // The same game-action bits set in keyPressed are cleared here.
        switch (getGameAction(keyCode))
        {
        case UP:
            keysDown &= ~0x800;
            break;
        case DOWN:
            keysDown &= ~0x2000;
            break;
        case RIGHT:
            keysDown &= ~0x1000;
            break;
        case LEFT:
            keysDown &= ~0x400;
            break;
        case FIRE:
            keysDown &= ~0x4000;
            break;
        default:
            break;
        }
    }

    /**
     * 消费触发键(或仍按住)
     * @param bit 按键位
     * @return boolean
     */
    public final boolean consumePressed(byte bit)
    {
        // A pending press is returned once and cleared; after that, a key that is still held keeps
        // returning true. In help, for example, holding down scrolls one line per frame, because
        // drawHelp does not clear keys each frame.
        if (((keysPressed >>> bit) & 1) == 1)
        {
            keysPressed &= ~(1 << bit);
            return true;
        }
        // Screens that call clearKeys every frame also clear keysDown, so for them a held key
        // counts for only one frame.
        if (((keysDown >>> bit) & 1) == 1)
            return true;
        return false;
    }

    /**
     * 消费触发键并清除按下状态
     * @param bit 按键位
     * @return boolean
     */
    public final boolean consumeTap(byte bit)
    {
        // Only a fresh press counts. Both masks are cleared, so the same key is not also read as
        // held later.
        if (((keysPressed >>> bit) & 1) == 1)
        {
            keysPressed &= ~(1 << bit);
            keysDown &= ~(1 << bit);
            return true;
        }
        return false;
    }

    /**
     * 清空按键状态
     */
    public final void clearKeys()
    {
        // Held keys are dropped too, so a key still physically down is not seen again until
        // keyPressed fires again.
        keysPressed = 0;
        keysDown = 0;
    }

    /**
     * 帮助页面绘制(带标签切换与滚动)
     * @param g 绘图上下文
     */
    public final void drawHelp(Graphics g)
    {
        // The || chain stops at the first tap that matches, so only that key is consumed; any of
        // bits 17, 19, 18 or 14 returns to the menu.
        if (consumeTap((byte) 17) || consumeTap((byte) 19)
                || consumeTap((byte) 18) || consumeTap((byte) 14))
        {
            // helpLines is cleared here; handleMenuChoice sets it again before the help state is
            // entered.
            helpLines = null;
            clearKeys();
            setState((byte) 3);
            return;
        }
        else if (consumeTap((byte) 10))
        {
            // Left steps back through tabs 0 to 2 and wraps from 0 to 2; the page always restarts
            // at its top line.
            helpTab--;
            if (helpTab < 0)
            {
                helpTab = 2;
            }
            scrollPos = 0;
            helpLines = GameData.helpPages[helpTab];
        }
        else if (consumeTap((byte) 12))
        {
            // Right wraps from tab 2 to 0 and resets scrolling in the same way.
            helpTab++;
            if (helpTab > 2)
            {
                helpTab = 0;
            }
            scrollPos = 0;
            helpLines = GameData.helpPages[helpTab];
        }
        else if (consumePressed((byte) 11))
        {
            // Up and down use consumePressed, so holding a key keeps scrolling while scrollPos
            // stays in range.
            if (scrollPos > 0)
            {
                scrollPos--;
            }
        }
        else if (consumePressed((byte) 13))
        {
            // Eight lines are visible, so scrollPos ranges over 0..helpLines.length-8.
            if (scrollPos < helpLines.length - 8)
            {
                scrollPos++;
            }
        }
        // Each frame clears the 176 by 208 screen with the same green used behind the arrows.
        g.setColor(0xa3d39c);
        g.fillRect(0, 0, 176, 208);
        // Tab box for helpTab: x = 15 + 20*sel with width 74. For example, sel 1 spans 35..109.
        final short x = (short)(20 + helpTab * 20 - 5);
        // The right edge is 74 px past x, so the active tab is wider than the 20 px step between
        // tabs.
        final short x1 = (short)(x + 64 + 10);
        g.setColor(0xcdcdcd);
        // A grey strip from x 20 to 144 sits behind the tabs; the white active tab box and the
        // page body are drawn over it.
        g.fillRect(20, 10, 124, 25);
        g.setColor(0xffffff);
        g.fillRect(x, 5, x1 - x, 25);
        g.fillRect(5, 30, 166, 173);
        if (helpLines.length > 8)
        {
            // number counts the scroll positions past the first; the thumb height is 164 / (number
            // + 1). For example, 12 lines give number 4 and a 32 px thumb, and scrollPos 2 puts
            // the thumb at y 99.
            byte number = (byte)(helpLines.length - 8);
            byte beilv = (byte)(164 / (number + 1));
            g.setColor(0xa7a7a7);
            g.fillRect(162, 35, 6, 164);
            g.setColor(0xffff);
            if (scrollPos < number)
            {
                g.fillRect(162, 35 + scrollPos * beilv, 6, beilv);
            }
            else
            {
                // At the last position the thumb is pinned to the bottom: with 12 lines it sits at
                // 167 rather than 163, so integer rounding leaves no gap.
                g.fillRect(162, 199 - beilv, 6, beilv);
            }
        }
        // frameCount % 4 = 0, 1, 2, 3 maps to offsets 0, 1, 2, 1, which makes the arrows bob.
        byte bob = (byte)(GameData.frameCount % 4);
        g.drawImage(arrowImages[0], 3 + (bob < 3 ? bob : 1), 15,
                Graphics.TOP | Graphics.LEFT);
        g.drawImage(arrowImages[1], 161 - (bob < 3 ? bob : 1), 15,
                Graphics.TOP | Graphics.LEFT);
        // The active tab's outline joins the page border line at y 30.
        g.setColor(0);
        g.drawLine(x, 5, x1, 5);
        g.drawLine(x, 5, x, 30);
        g.drawLine(x1, 5, x1, 30);
        g.drawLine(5, 30, x, 30);
        g.drawLine(x1, 30, 171, 30);
        // The top edge to the left of the active tab is drawn only when a tab lies there.
        if (helpTab > 0)
        {
            g.drawLine(20, 10, x, 10);
        }
        if (helpTab < 3)
        {
            g.drawLine(x1, 10, 144, 10);
        }
        // Dividers for tabs before the active one are at 20 + 20i, and those after it at 84 + 20i,
        // shifted for the wider active box. With helpTab 1, they fall at x 20, 124 and 144.
        for (byte i = 0; i < 4; i++)
        {
            if (i < helpTab)
            {
                g.drawLine(20 + i * 20, 10, 20 + i * 20, 30);
            }
            else if (i > helpTab)
            {
                g.drawLine(84 + i * 20, 10, 84 + i * 20, 30);
            }
        }
        g.drawLine(5, 30, 5, 203);
        g.drawLine(171, 30, 171, 203);
        g.drawLine(5, 203, 171, 203);
        // The scroll track outline is drawn only when the scroll bar was filled above.
        if (helpLines.length > 8)
        {
            g.drawRect(161, 34, 7, 165);
        }
        g.setColor(0xff0000);
        // The title is centred over the active tab at x 52 + 20 * helpTab, using anchor 17, which
        // is TOP | HCENTER.
        g.drawString(helpTitles[helpTab], 20 + helpTab * 20 + 32, 10, 17);
        g.setColor(0);
        // With more than 8 lines, drawing stops at scrollPos + 8; otherwise every line is drawn,
        // starting from scrollPos.
        byte length = (byte)(helpLines.length > 8 ? scrollPos + 8 : helpLines.length);
        byte item = 0;
        for (byte i = scrollPos; i < length && item < 8; item++, i++)
        {
            // Rows are 20 px apart starting at y 38, and anchor 20 is TOP | LEFT.
            g.drawString(helpLines[i], 13, 38 + item * 20, 20);
        }
    }

    /**
     * 命令动作空实现
     * @param command 命令
     * @param displayable 显示对象
     */
    public void commandAction(Command command, Displayable displayable)
    {
    }

    /**
     * 隐藏通知:重置对话/菜单状态
     */
    public void hideNotify()
    {
        // Being hidden in state 4 leaves menu item 1 selected and already slid in for when the
        // menu opens.
        if (state == 4)
        {
            slideOffset = 58;
            menuChoice = 1;
            prevMenuChoice = 1;
        }
        else if (state == 1)
        {
            // Being hidden in state 1 clears canResume, so menu item 1 does nothing until
            // canResume is set again.
            canResume = false;
        }
        // Once all four messages have been sent, any hide returns to the main menu.
        if (unlocked >= 4)
            setState((byte) 3);
    }

    /**
     * 主菜单渲染
     * @param g 绘图上下文
     */
    public final void drawMainMenu(Graphics g)
    {
        // If updateMenuInput has moved to another screen, nothing more is drawn this frame.
        if (updateMenuInput())
            return;
        g.setColor(0xffffff);
        g.fillRect(0, 0, 176, 208);
        // The slide runs from 0 to 58 in steps of 2, which takes 29 frames after each move of the
        // cursor.
        if (slideOffset < 58)
        {
            slideOffset += 2;
        }
        g.drawImage(menuImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(menuBackground, 0, 61, 20);
        // Every row first gets a highlight at its resting x of -58; rows are 23 px apart from y
        // 73, one for each menuWord frame except the last.
        for (int i = 0; i < menuWord.frameCount - 1; i++)
        {
            g.drawImage(menuSelect, -58, 73 + i * 23, 20);
        }
        // The old highlight moves left as slideOffset grows, and the new one moves in from -58
        // toward 0; at offset 20 they are at x -20 and x -38.
        g.drawImage(menuSelect, -slideOffset, 73 + prevMenuChoice * 23, 20);
        g.drawImage(menuSelect, -58 + slideOffset, 73 + menuChoice * 23, 20);
        // While canResume is false, item 1 shows frame 5 in place of its own label, at y 98 (75 +
        // 23).
        if (!canResume && prevMenuChoice == 1)
        {
            menuWord.drawFrame(5, g, 5 - slideOffset, 98);
        }
        else
        {
            // Labels follow their highlight, 5 px to the right and 2 px lower.
            menuWord.drawFrame(prevMenuChoice, g, 5 - slideOffset, 75 + prevMenuChoice
                    * 23);
        }
        if (!canResume && menuChoice == 1)
        {
            menuWord.drawFrame(5, g, -53 + slideOffset, 98);
        }
        else
        {
            menuWord.drawFrame(menuChoice, g, -53 + slideOffset, 75 + menuChoice * 23);
        }
    }

    /**
     * 主菜单输入处理,返回true表示已切换到其他界面
     * @return boolean
     */
    private boolean updateMenuInput()
    {
        // With nothing pressed, the method returns without clearing keys.
        if (keysPressed == 0)
            return false;
        boolean inputBlocked = false;
        // A choice is taken only once the slide has finished at 58, so it cannot fire in the
        // middle of the animation.
        if (consumePressed((byte) 14) || consumePressed((byte) 17))
        {
            if (slideOffset == 58)
            {
                handleMenuChoice();
                // Every choice except item 1 stops this frame's drawing; item 1 keeps drawing
                // whether or not it acted.
                if (menuChoice != 1)
                    inputBlocked = true;
            }
        }
        else if (consumePressed((byte) 10) || consumePressed((byte) 11))
        {
            // Moving back restarts the slide at 0 and wraps from the first item to the last item
            // of GameData.menuItems.
            slideOffset = 0;
            prevMenuChoice = menuChoice;
            menuChoice--;
            if (menuChoice < 0)
                menuChoice = (byte)(GameData.menuItems.length - 1);
        }
        else if (consumePressed((byte) 12) 
                || consumePressed((byte) 13))
        {
            // Moving forward wraps from the last item to item 0.
            slideOffset = 0;
            prevMenuChoice = menuChoice;
            menuChoice++;
            if (menuChoice == GameData.menuItems.length)
                menuChoice = 0;
        }
        // All keys are cleared whenever anything was pressed, so holding a key moves the cursor
        // only once.
        clearKeys();
        return inputBlocked;
    }

    /**
     * 短信提示界面渲染
     * @param g 绘图上下文
     */
    public final void drawSmsNotice(Graphics g)
    {
        // The notice is drawn on black with three centred lines of white text.
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setGrayScale(0xff);
        g.drawString("系统将发送四次文字短信,请连续", 88, 74, Graphics.HCENTER | Graphics.BASELINE);
        g.drawString("按确认键，即可开始精彩游戏！", 88, 89, Graphics.HCENTER | Graphics.BASELINE);
        g.drawString("要有耐心哦！", 88, 104, Graphics.HCENTER | Graphics.BASELINE);
        // Key bit 18 leaves the game from this screen through midlet.exitGame.
        if (consumePressed((byte) 18))
            midlet.exitGame();
        // tick counts the frames of this screen; on ticks 10, 20, 30 and so on, checkUnlock tries
        // to send the next messages.
        tick++;
        if (tick % 10 == 0)
            checkUnlock();
    }

    /**
     * 开始画面
     * @param g 绘图上下文
     */
    public final void drawTitle(Graphics g)
    {
        // The background is loaded lazily and dropped again when the screen moves on to the menu.
        if (backImage == null)
            backImage = GameData.loadImage("/menu.png");
        // Any key acts here. When SMS sending is no longer pending, the menu opens fully slid in;
        // otherwise the notice screen, state 18, follows.
        if (keysPressed != 0)
        {
            if (!smsPending)
            {
                if (unlocked >= 4)
                    setState((byte) 3);
                slideOffset = 58;
                backImage = null;
                return;
            }
            // Drawing continues for the rest of this frame after the state change.
            setState((byte) 18);
        }
        if (backImage != null)
            g.drawImage(backImage, 0, 0, 0x14);
        // The text hides when (frameCount / 2) % 4 is 0, which is frames 0 and 1 of every 8, so it
        // shows for 6 frames and hides for 2.
        if ((GameData.frameCount / 2) % 4 != 0)
        {
            GameData.drawOutlinedString(g, GameData.getText(11), 88, 120, 0xffffff, 0,
                    Graphics.TOP | Graphics.HCENTER);
            GameData.drawOutlinedString(g, "马上开启猎艳航程", 88, 140, 0xffffff, 0,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * 菜单选项处理
     */
    private void handleMenuChoice()
    {
        switch (menuChoice)
        {
        // Item 0 preselects continue only when a save exists, its slot 5 is nonzero, and it is not
        // marked finished.
        case 0:
            releaseMenuImages();
            // loadPlayerData also replaces GameData.playerData with the saved values as a side
            // effect.
            if (loadPlayerData() && GameData.playerData[5] != 0 && !saveFinished)
            {
                continueSel = true;
            }
            else
                continueSel = false;
            setState((byte) 12);
            break;
        // Item 1 needs canResume to be true; when it is, the menu images are dropped before state
        // 4.
        case 1:
            // Item 1 does nothing until canResume is true.
            if (!canResume)
                break;
            releaseMenuImages();
            setState((byte) 4);
            break;
        case 2:
            setState((byte) 7);
            break;
        // The help text for tab 0 is set before state 6, so helpLines is not null when the help
        // screen reads it.
        case 3:
            helpTab = 0;
            scrollPos = 0;
            helpLines = GameData.helpPages[helpTab];
            setState((byte) 6);
            break;
        // Item 4 stops the loop first and then asks the midlet to exit.
        case 4:
            stopThread();
            midlet.exitGame();
            break;
        default:
            break;
        }
    }

    /**
     * 新游戏/继续游戏选择界面
     * @param g 绘图上下文
     */
    public final void drawStartChoice(Graphics g)
    {
        // Key bits 17, 18 and 14 all accept the highlighted button.
        if (consumePressed((byte) 17) || consumePressed((byte) 18)
                || consumePressed((byte) 14))
        {
            subState = 0;
            warnTimer = 0;
            saveFinished = false;
            backImage = null;
            // startFresh was set at the end of the previous frame.
            if (startFresh)
            {
                // A fresh record has 11 ints. Slots 0 to 2 are -1, and the shops read -1 in slots
                // 0 and 1 as no ship and no weapon. Slot 4 is the gold count, 24 here, which the
                // shops display with two extra zeros as 2400.
                GameData.playerData = new int[11];
                GameData.playerData[0] = -1;
                GameData.playerData[1] = -1;
                GameData.playerData[2] = -1;
                GameData.playerData[4] = 24;
                // A fresh start plays the intro, state 17, before the map; continue goes to the
                // map, state 5, directly.
                setState((byte) 17);
            }
            else
                setState((byte) 5);
            // The record is saved on either path, so a fresh start overwrites any earlier save.
            savePlayerData();
            return;
        }
        else if (consumePressed((byte) 13) || consumePressed((byte) 11))
            continueSel = !continueSel;
        loadingDone = false;
        clearKeys();
        GameData.fillScreen(g, 0x315471);
        // The button image is loaded again on every frame this screen is shown.
        backImage = GameData.loadImage("/sback.png");
        // Anchor 3 is HCENTER | VCENTER. The unselected button shifts 3 px left and 2 px up; with
        // continueSel false, the top button is at (85, 88) and the bottom one at (88, 130).
        g.drawImage(backImage, 88 + (continueSel ? 0 : -3), (continueSel ? 0
                : -2) + 104 - 14, 3);
        g.drawImage(backImage, 88 + (continueSel ? -3 : 0), (continueSel ? -2
                : 0) + 104 + 14 + 12, 3);
        GameData.drawOutlinedString(g, "新的开始", 88 + (continueSel ? 0 : -3), (continueSel ? 0
                : -2) + 104 - 20, !continueSel ? 0xffffff : 0x888888, 0,
                Graphics.TOP | Graphics.HCENTER);
        GameData.drawOutlinedString(g, "继续游戏", 88 + (continueSel ? -3 : 0), (continueSel ? -2
                : 0) + 104 + 20, continueSel ? 0xffffff : 0x888888, 0,
                Graphics.TOP | Graphics.HCENTER);
        // Continuing a cleared save (saveFinished) still takes the reset path. While this branch
        // runs, the record is reloaded every frame.
        if (continueSel && loadPlayerData())
        {
            if (saveFinished)
                startFresh = true;
            else
                startFresh = false;
            selectedStage = 0;
        }
        else
        {
            // When new is highlighted or no save exists, confirming always starts fresh.
            selectedStage = 0;
            startFresh = true;
        }
    }

    /**
     * 开场故事动画
     * @param g 绘图上下文
     */
    public final void drawIntro(Graphics g)
    {
        // The intro ends when introTimer reaches 0 or key bit 17, 19 or 14 is pressed; state 5
        // then loads the map images.
        if (introTimer <= 0 || consumePressed((byte) 17) 
                || consumePressed((byte) 19) || consumePressed((byte) 14))
        {
            backImage = null;
            setState((byte) 5);
        }
        GameData.fillScreen(g, 0);
        // The image is loaded on every frame, including the frame on which the state has just
        // changed.
        backImage = GameData.loadImage("/show.png");
        g.drawImage(backImage, 0, 0, 0x14);
        // Every 2 frames the label swaps between white on black and black on white; anchor 0x24 is
        // BOTTOM | LEFT.
        if ((GameData.frameCount / 2) % 2 == 0)
        {
            GameData.drawOutlinedString(g, "跳过", 0, 208, 0xffffff, 0, 0x24);
        }
        else
        {
            GameData.drawOutlinedString(g, "跳过", 0, 208, 0x0, 0xffffff, 0x24);
        }
        // setState starts this count at 100.
        introTimer--;
    }

    /**
     * 选项设置界面
     * @param g 绘图上下文
     */
    public final void drawOptions(Graphics g)
    {
        // Leaving saves the options before the menu opens.
        if (consumePressed((byte) 17) || consumePressed((byte) 18)
                || consumePressed((byte) 14))
        {
            saveOptions();
            setState((byte) 3);
            clearKeys();
            return;
        }
        else if (consumePressed((byte) 13))
        {
            // Down selects row 1 and up selects row 0; the rows do not wrap.
            optionRow = 1;
        }
        else if (consumePressed((byte) 11))
        {
            optionRow = 0;
        }
        else if (consumePressed((byte) 10))
        {
            // Row 0 has two values, and left and right set it directly to 0 or 1.
            if (optionRow == 0)
            {
                GameData.options[0] = 0;
            }
            else if (optionRow == 1)
            {
                // Row 1 is clamped to the range 0 to 2; for example, pressing right at 2 gives 3,
                // which is clamped back to 2.
                GameData.options[1]--;
                if (GameData.options[1] <= 0)
                {
                    GameData.options[1] = 0;
                }
            }
        }
        else if (consumePressed((byte) 12))
        {
            if (optionRow == 0)
            {
                GameData.options[0] = 1;
            }
            else if (optionRow == 1)
            {
                GameData.options[1]++;
                if (GameData.options[1] >= 2)
                {
                    GameData.options[1] = 2;
                }
            }
        }
        clearKeys();
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        // The selected row's heading is yellow; each row's current value is white and the other
        // values are grey.
        g.setColor(optionRow == 0 ? 0xffff00 : 0x888888);
        g.drawString(GameData.getText(17), 88, 57,
                Graphics.TOP | Graphics.HCENTER);
        g.setColor(GameData.options[0] == 0 ? 0xffffff : 0x888888);
        g.drawString(GameData.getText(25), 70, 77,
                Graphics.TOP | Graphics.HCENTER);
        g.setColor(GameData.options[0] == 1 ? 0xffffff : 0x888888);
        g.drawString(GameData.getText(26), 106, 77,
                Graphics.TOP | Graphics.HCENTER);
        g.setColor(optionRow == 1 ? 0xffff00 : 0x888888);
        g.drawString(GameData.getText(27), 88, 97,
                Graphics.TOP | Graphics.HCENTER);
        g.setColor(GameData.options[1] == 0 ? 0xffffff : 0x888888);
        // The three values of row 1 are centred at x 58, 88 and 118.
        g.drawString(GameData.getText(28), 58, 117,
                Graphics.TOP | Graphics.HCENTER);
        g.setColor(GameData.options[1] == 1 ? 0xffffff : 0x888888);
        g.drawString(GameData.getText(29), 88, 117,
                Graphics.TOP | Graphics.HCENTER);
        g.setColor(GameData.options[1] == 2 ? 0xffffff : 0x888888);
        g.drawString(GameData.getText(30), 118, 117,
                Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * 从RMS加载游戏选项
     * @return boolean
     */
    public static boolean loadOptions()
    {
        // A null result is treated as no saved options, and the caller then builds defaults.
        byte[] bytes = GameData.accessRecord(true, null, "option");
        if (bytes != null)
        {
            // Values are read one byte each in index order. If reading stops early, the values
            // read so far are kept, the rest stay 0, and the method still returns true.
            GameData.options = new byte[2];
            try
            {
                ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
                DataInputStream din = new DataInputStream(bin);
                for (int i = 0; i < GameData.options.length; i++)
                {
                    GameData.options[i] = din.readByte();
                }
                bin.close();
                din.close();
                return true;
            }
            catch (Exception e)
            {
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * 保存游戏选项到RMS
     */
    public static void saveOptions()
    {
        try
        {
            // Options are written one byte each in index order, which is the layout loadOptions
            // reads.
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            for (int i = 0; i < GameData.options.length; i++)
            {
                dout.writeByte(GameData.options[i]);
            }
            // The bytes are taken from the stream before it is closed.
            GameData.accessRecord(false, bout.toByteArray(), "option");
            dout.close();
            bout.close();
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * 从RMS加载玩家数据
     * @return boolean
     */
    public static boolean loadPlayerData()
    {
        // The record holds 11 ints, 44 bytes, in index order; if reading stops early, the unread
        // slots stay 0 and true is still returned.
        byte[] bytes = GameData.accessRecord(true, null, "player");
        if (bytes != null)
        {
            GameData.playerData = new int[11];
            try
            {
                ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
                DataInputStream din = new DataInputStream(bin);
                for (int i = 0; i < GameData.playerData.length; i++)
                {
                    GameData.playerData[i] = din.readInt();
                }
                bin.close();
                din.close();
                return true;
            }
            catch (Exception e)
            {
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * 保存玩家数据到RMS
     */
    public static void savePlayerData()
    {
        try
        {
            // Each slot of playerData is written as a 4-byte int in index order, matching
            // loadPlayerData.
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            for (int i = 0; i < GameData.playerData.length; i++)
            {
                dout.writeInt(GameData.playerData[i]);
            }
            GameData.accessRecord(false, bout.toByteArray(), "player");
            dout.close();
            bout.close();
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * 暂停界面处理
     * @param g 绘图上下文
     */
    public final void drawPause(Graphics g)
    {
        // Bit 17 returns to the menu with item 1 selected; bit 18 goes back to state 4, which
        // keeps the music playing.
        if (consumePressed((byte) 17))
        {
            setState((byte) 3);
            menuChoice = 1;
        }
        else if (consumePressed((byte) 18))
        {
            setState((byte) 4);
        }
        clearKeys();
        g.setColor(0x6666cc);
        g.fillRect(58, 62, 60, 20);
        g.fillRect(0, 189, 176, 1);
        g.setColor(0xbbbbbb);
        g.fillRect(0, 190, 176, 18);
        g.setColor(0);
        // The paused label blinks, showing for 2 frames and hiding for 2.
        if ((GameData.frameCount / 2) % 2 == 0)
        {
            g.drawString("暂停中", 88, 66,
                    Graphics.TOP | Graphics.HCENTER);
        }
        // The two labels sit at the bottom corners above the soft keys.
        g.drawString("退出", 0, 206, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("继续", 176, 206, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * 地图选关与出航/商店入口页面
     * @param g 绘图上下文
     */
    public final void drawStageSelect(Graphics g)
    {
        // unlockLevel becomes 1 when slots 5, 6 and 7 are all 1, and 2 when slot 8 is 1. It sets
        // how many stages past 3 the cursor can reach; with 2, stages 0 to 5 are reachable, one
        // for each of the 6 arrowPos rows.
        if (GameData.playerData[5] == 1 && GameData.playerData[6] == 1 && GameData.playerData[7] == 1)
        {
            unlockLevel = 1;
        }
        if (GameData.playerData[8] == 1)
        {
            unlockLevel = 2;
        }
        if (consumePressed((byte) 17) || consumePressed((byte) 14)
                || consumePressed((byte) 19))
        {
            // A stage opens its item bar when it is stage 0 or its slot stage + 4 is nonzero; for
            // example, stage 2 checks slot 6.
            if (selectedStage == 0
                    || GameData.playerData[selectedStage + 4] != 0)
            {
                // subState steps through 0 (map), 1 (item bar), 2 (confirm dialog) and 3
                // (confirmed). Stage 0 starts the bar at item 4 and other stages at item 0.
                switch (subState)
                {
                case 0:
                    subState = 1;
                    warnTimer = 0;
                    if (selectedStage == 0)
                    {
                        itemIndex = 4;
                        break;
                    }
                    itemIndex = 0;
                    break;
                case 1:
                    subState = 2;
                    confirmOn = true;
                    break;
                case 2:
                    // Confirming with yes moves to 3; choosing no returns to the item bar.
                    if (confirmOn)
                        subState = 3;
                    else
                        subState = 1;
                    break;
                default:
                    break;
                }
            }
            else if (GameData.playerData[0] != -1 && GameData.playerData[1] != -1)
            {
                savePlayerData();
                setState((byte) 1);
            }
            else
            {
                // Otherwise a warning shows for 40 frames and the cursor goes back to stage 0.
                warnTimer = 40;
                selectedStage = 0;
            }
        }
        else if (consumePressed((byte) 18) || consumePressed((byte) 0))
        {
            // Back from the map leaves to the menu, back from state 3 returns to the bar, and any
            // other subState steps back one.
            if (subState <= 0)
            {
                // Map images are dropped before the menu ones are loaded; setState(3) then finds
                // them already present.
                releaseMapImages();
                loadMenuImages();
                savePlayerData();
                setState((byte) 3);
            }
            else if (subState == 3)
            {
                subState = 1;
            }
            else
            {
                subState--;
            }
        }
        if (consumePressed((byte) 10) || consumePressed((byte) 11))
        {
            switch (subState)
            {
            case 0:
                // On the map, back wraps from stage 0 to the highest reachable stage, 3 +
                // unlockLevel.
                if (selectedStage > 0)
                    selectedStage--;
                else
                    selectedStage = (byte)(3 + unlockLevel);
                break;
            case 1:
                if (selectedStage > 0)
                {
                    if (itemIndex > 0)
                    {
                        itemIndex--;
                    }
                }
                else
                {
                    // On stage 0 the bar stops at item 1, so item 0 cannot be chosen there;
                    // elsewhere it stops at 0.
                    if (itemIndex > 1)
                        itemIndex--;
                }
                break;
            case 2:
                // In the dialog, left selects yes and right selects no.
                confirmOn = true;
                break;
            default:
                break;
            }
        }
        else if (consumePressed((byte) 12) || consumePressed((byte) 13))
        {
            switch (subState)
            {
            case 0:
                if (selectedStage < 3 + unlockLevel)
                    selectedStage++;
                else
                    selectedStage = 0;
                break;
            case 1:
                // The bar has items 0 to 4 for every stage.
                if (itemIndex < 4)
                    itemIndex++;
                break;
            case 2:
                confirmOn = false;
                break;
            default:
                break;
            }
        }
        // subState only reaches 3 after a confirm with confirmOn true. The shop flags are cleared
        // here so an old message doesn't carry into the next shop. itemIndex 1-4 also picks
        // boss0-boss3 in loadShopImages.
        if (subState == 3 && confirmOn)
        {
            // Leaving for a shop starts it with no dialog and no message showing.
            buyState = 0;
            msgTimer = 0;
            ownedOrFull = false;
            notEnough = false;
            noShip = false;
            switch (itemIndex)
            {
            case 0:
                // Setting sail needs both a ship and a weapon; otherwise the warning shows above
                // the bar.
                if (GameData.playerData[0] == -1 || GameData.playerData[1] == -1)
                {
                    warnTimer = 40;
                    subState = 1;
                }
                else
                {
                    savePlayerData();
                    setState((byte) 1);
                }
                break;
            case 1:
                setState((byte) 13);
                break;
            case 2:
                setState((byte) 16);
                break;
            case 3:
                setState((byte) 15);
                break;
            case 4:
                setState((byte) 8);
                break;
            default:
                break;
            }
            // Player data is saved whenever a confirmed choice is handled, including a refused
            // sail.
            savePlayerData();
        }
        // Keys are cleared every frame, so a held key moves the cursor only once.
        clearKeys();
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(selectBack, 0, 0, 0x14);
        if (subState > 0)
        {
            // The item bar is drawn 4 px above the bottom of the screen.
            g.drawImage(mapBack, 3, 208 - mapBack.getHeight() - 4, 0x14);
            if (subState >= 1)
            {
                // Items are 31 px apart: the mark is at 20 + 31 * itemIndex and the label at 15 +
                // 31 * itemIndex, so item 2 has its mark at x 82 and its label at x 77.
                g.drawImage(mapMark, 20 + itemIndex * 31, 170, 0x14);
            }
            if (subState == 2)
            {
                g.drawImage(confirmBack, 88, 104, 3);
                g.drawImage(confirmImage, confirmOn ? 47 : 95, 95, 0x14);
            }
        }
        g.setColor(0);
        // The soft-key labels move up from y 203 to 178 while the bar is shown.
        g.drawString("确定", 5, subState > 0 ? 178 : 203,
                Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("返回", 171, subState > 0 ? 178 : 203, 
                Graphics.BOTTOM | Graphics.RIGHT);
        if (warnTimer > 0)
        {
            // The warning counts down only while it is drawn, at y 198 on the map or y 168 above
            // the bar.
            warnTimer--;
            GameData.drawOutlinedString(g, "您目前准备不足", 88, subState == 0 ? 198 : 168, 
                    0xffffff, 0, Graphics.HCENTER | Graphics.BOTTOM);
        }
        // The arrow marks the selected stage at that stage's row in arrowPos.
        arrow.drawEffect(g, arrowPos[selectedStage][0], arrowPos[selectedStage][1]);
        if (subState >= 1)
        {
            mapWord.drawFrame(itemIndex, g, 15 + itemIndex * 31, 186);
        }
    }

    /**
 * 船只购买页面:展示所选船只属性并处理购买
 *
 * @param g Graphics绘图上下文
 */
public final void drawShipShop(Graphics g)
{
	// 根据当前选中项确定价格、耐久、航速、火炮数
	int price = 0;
	int durability = 0;
	int speed = 0;
	int guns = 0;

	// The ship shown follows selectedStage: stages 0 and 1 show ship 0, and stages 2 to 4 show
	// ships 1 to 3. Stages above 4 leave all four values at 0.
	switch (selectedStage)
	{
	case 0:
	case 1:
		price = 20;
		durability = 50;
		speed = 3;
		guns = 2;
		break;
	case 2:
		price = 25;
		durability = 100;
		speed = 6;
		guns = 4;
		break;
	case 3:
		price = 30;
		durability = 250;
		speed = 4;
		guns = 5;
		break;
	case 4:
		price = 45;
		durability = 400;
		speed = 3;
		guns = 6;
		break;
	default:
		break;
	}

	// --- 处理输入 ---
	if (consumePressed((byte) 0) || consumePressed((byte) 18))
	{
		// 返回:保存数据并回到地图选关
		savePlayerData();
		// subState 1 makes the map reopen on the item bar.
		subState = 1;
		setState((byte) 5);
	}
	else if (consumePressed((byte) 14))
	{
		// With buyState 0, fire opens the dialog unless the displayed ship is already owned.
		switch (buyState)
		{
		case 0:
			// 未拥有该船时弹出确认框,否则提示已拥有
			if (GameData.playerData[0] != (selectedStage > 1 ? selectedStage - 1 : 0))
			{
				buyState = 1;
				confirmOn = true;
			}
			else
			{
				// The message runs 40 frames and hides the default text while it lasts.
				msgTimer = 40;
				ownedOrFull = true;
			}
			break;
		// With the dialog open, fire buys when yes is selected and closes the dialog either way.
		default:
			if (confirmOn)
			{
				msgTimer = 40;
				// For example, 24 gold and price 20 leave 4 gold, ship 0 and durability 50.
				if (GameData.playerData[4] >= price)
				{
					bought = true;
					GameData.playerData[4] -= price;
					// The owned ship index uses the same stage-to-ship mapping as the display, and
					// its durability is set to the value listed above.
					GameData.playerData[0] = selectedStage < 1 ? 0 : selectedStage - 1;
					// 新船的耐久
					switch (selectedStage)
					{
					case 2:
						GameData.playerData[2] = 100;
						break;
					case 3:
						GameData.playerData[2] = 250;
						break;
					case 4:
						GameData.playerData[2] = 400;
						break;
					default:
						GameData.playerData[2] = 50;
						break;
					}
				}
				else
				{
					bought = false;
				}
				buyState = 0;
			}
			else
			{
				buyState = 0;
			}
			break;
		}
	}
	// 左右切换确定/取消按钮
	else if (consumePressed((byte) 10) || consumePressed((byte) 12))
	{
		// Left and right flip yes and no even when no dialog is open.
		confirmOn = !confirmOn;
	}

	// --- 绘制元素 ---
	clearKeys();

	// 绘制背景(敌人对话框+boss图)
	GameData.fillScreen(g, 0x000000);
	// The talk box is aligned to the right edge, and the boss is drawn 134 px to the right of the
	// box's left edge.
	g.drawImage(enemyTalk, 176 - enemyTalk.getWidth(), 0, Graphics.TOP|Graphics.LEFT);
	g.drawImage(bossImage, 310 - enemyTalk.getWidth(), 19, Graphics.TOP|Graphics.LEFT);

	// 绘制玩家对话框
	g.drawImage(playerTalk, 0, 208, Graphics.BOTTOM|Graphics.LEFT);

	// 绘制购买框
	g.drawImage(buyImage, 46, 142, Graphics.TOP|Graphics.LEFT);

	// 绘制当前武器图标
	if (GameData.playerData[1] != -1)
	{
		// The icon for the weapon the player holds is drawn whenever one is owned.
		g.drawImage(buyIcons[GameData.playerData[1]], 130, 162, Graphics.TOP|Graphics.LEFT);
	}

	// 绘制提示文本(分行显示)
	lines = GameData.splitText(GameData.getShopText(itemIndex, 0), 7);
	for (byte i = 0; i < lines.length; i++)
	{
		g.setColor(0xffffff);
		if (msgTimer == 0)
			g.drawString(lines[i], 18, 11 + 14 * i, Graphics.TOP|Graphics.LEFT);
	}

	// 船只属性
	g.setColor(0xffffff);
	g.drawString("航　　速：" + speed + "节", 65, 75, Graphics.TOP|Graphics.LEFT);
	g.drawString("耐　　久：" + durability, 65, 95, Graphics.TOP|Graphics.LEFT);
	g.drawString("装备武器：" + guns + "门", 65, 115, Graphics.TOP|Graphics.LEFT);

	// 绘制价格标签和数值
	g.setColor(0xffc52d);
	g.drawString("价格", 20, 70, Graphics.TOP|Graphics.LEFT);
	// Prices show two extra zeros, matching the gold display; price 20 shows as 2000.
	g.drawString(price + "00", 20, 130, Graphics.TOP|Graphics.LEFT);

	// 绘制提示消息
	if (msgTimer > 0)
	{
		// Messages are checked in this order: already owned first, then bought, and otherwise shop
		// text 2.
		msgTimer--;
		if (ownedOrFull)
		{
			g.setColor(0xffffff);
			lines = GameData.splitText(GameData.getShopText(itemIndex, 3), 7);
			for (byte i = 0; i < lines.length; i++)
				g.drawString(lines[i], 18, 11 + 14 * i, Graphics.TOP|Graphics.LEFT);
		}
		else if (bought)
		{
			g.setColor(0xffffff);
			lines = GameData.splitText(GameData.getShopText(itemIndex, 1), 7);
			for (byte i = 0; i < lines.length; i++)
				g.drawString(lines[i], 18, 11 + 14 * i, Graphics.TOP|Graphics.LEFT);
		}
		else
		{
			g.setColor(0xffffff);
			lines = GameData.splitText(GameData.getShopText(itemIndex, 2), 7);
			for (byte i = 0; i < lines.length; i++)
				g.drawString(lines[i], 18, 11 + 14 * i, Graphics.TOP|Graphics.LEFT);
		}
	}

	// 绘制当前船只贴图
	if (GameData.playerData[0] != -1)
	{
		// The owned ship is drawn with frame 0 at (104, 200).
		shipSprites[GameData.playerData[0]].drawFrame(0, g, 104, 200);
	}

	// 绘制金币数
	if (GameData.playerData[4] != 0)
	{
		// Gold is drawn right-aligned, with its last digit at x 63 and two zero frames at 69 and
		// 75; for example, 245 shows as 24500.
		if (GameData.playerData[4] / 100 != 0)
		{
			numbers.drawFrame(GameData.playerData[4] / 100, g, 51, 193);
			numbers.drawFrame(GameData.playerData[4] / 10 % 10, g, 57, 193);
			numbers.drawFrame(GameData.playerData[4] % 10, g, 63, 193);
		}
		else if (GameData.playerData[4] / 10 != 0)
		{
			numbers.drawFrame(GameData.playerData[4] / 10, g, 57, 193);
			numbers.drawFrame(GameData.playerData[4] % 10, g, 63, 193);
		}
		else
		{
			numbers.drawFrame(GameData.playerData[4], g, 63, 193);
		}
		for (int i = 0; i < 2; i++)
		{
			numbers.drawFrame(0, g, 69 + i * 6, 193);
		}
	}
	else
	{
		// 金币为0时显示"0"
		numbers.drawFrame(0, g, 75, 193);
	}

	// 绘制所选船只贴图
	shipSprites[(selectedStage > 1 ? selectedStage - 1 : 0)].draw(g, 35, 130, 4);

	// The clip is reset to the whole screen so the dialog is not cut off by any clip left from
	// earlier drawing.
	g.setClip(0, 0, 176, 208);
	// 绘制确认框
	if (buyState == 1)
	{
		g.drawImage(confirmBack, 88, 104, 3);
		g.drawImage(confirmImage, confirmOn ? 47 : 95, 95, 
				Graphics.TOP|Graphics.LEFT);
	}
}

	/**
	 * 船只修理界面
	 * @param g Graphics绘图上下文
	 */
	public final void drawRepairShop(Graphics g)
	{
		// 修满所需的次数(每次恢复10点耐久)
		byte repairCount = 0;
		// repairCount is the number of 10-point repairs needed to reach the ship's maximum from
		// playerConfigs. With a maximum of 100, durability 45 needs 6 repairs and durability 40
		// also needs 6. Durability under 10, including -1, leaves the count at 0.
		if (GameData.playerData[2] / 10 != 0)
		{
			if (GameData.playerData[2] % 10 == 0)
			{
				repairCount = (byte)((BattleScreen.playerConfigs[GameData.playerData[0]][4] 
						- GameData.playerData[2]) / 10);
			}
			else
			{
				repairCount = (byte)((BattleScreen.playerConfigs[GameData.playerData[0]][4]
						- GameData.playerData[2]) / 10 + 1);
			}
		}

		// === 输入处理 ===
		if (consumePressed((byte) 0) || consumePressed((byte) 18))
		{
			// 返回地图选关
			savePlayerData();
			// subState 1 makes the map reopen on the item bar.
			subState = 1;
			setState((byte) 5);
		}
		else if (consumePressed((byte) 14))
		{
			switch (buyState)
			{
				case 0:
					if (GameData.playerData[0] != -1)
					{
						// Repair needs an owned ship that isn't already at full durability. No
						// ship shows text 5, and full durability shows text 3 through ownedOrFull.
						if (GameData.playerData[2] != BattleScreen.playerConfigs[GameData.playerData[0]][4])
						{
							buyState = 1;
							confirmOn = true;
						}
						else
						{
							msgTimer = 40;
							ownedOrFull = true;
						}
					}
					else
					{
						msgTimer = 40;
						noShip = true;
					}
					break;
				default:
					if (confirmOn)
					{
						// A repair needs at least 2 gold.
						msgTimer = 40;
						// 每次修理需要2
						if (GameData.playerData[4] >= 2)
						{
							bought = true;
							// A full repair costs repairCount * 2 gold and sets durability to the
							// ship's maximum.
							if (GameData.playerData[4] >= repairCount * 2)
							{
								notEnough = false;
								GameData.playerData[4] -= repairCount * 2;
								GameData.playerData[2] = BattleScreen.playerConfigs[GameData.playerData[0]][4];
							}
							else
							{
								// 金币不够修满时尽量修理
								notEnough = true;
								// For a partial repair, each 2 gold buys 10 points; for example, 7
								// gold buys 3 repairs, adds 30 durability and leaves 1 gold.
								GameData.playerData[2] += GameData.playerData[4] / 2 * 10;
								GameData.playerData[4] = GameData.playerData[4] - GameData.playerData[4] / 2 * 2;
							}
						}
						else
						{
							bought = false;
						}
						// The dialog closes after any answer.
						buyState = 0;
					}
					else
					{
						buyState = 0;
					}
					break;
			}
		}
		else if (consumePressed((byte) 10) || consumePressed((byte) 12))
		{
			// Left and right flip yes and no.
			confirmOn = !confirmOn;
		}

		// === 绘制界面 ===
		clearKeys();

		// 绘制背景元素
		GameData.fillScreen(g, 0);
		g.drawImage(enemyTalk, 176 - enemyTalk.getWidth(), 0, Graphics.TOP|Graphics.LEFT);
		g.drawImage(bossImage, 310 - enemyTalk.getWidth(), 19, Graphics.TOP|Graphics.LEFT);
		g.drawImage(playerTalk, 0, 208, Graphics.BOTTOM|Graphics.LEFT);
		g.drawImage(buyImage, 46, 142, Graphics.TOP|Graphics.LEFT);

		// 绘制描述文本
		g.setColor(0xffffff);
		// Shop text 6 is the long description, split with 9 instead of 7 and drawn lower on the
		// screen at y 70.
		lines = GameData.splitText(GameData.getShopText(itemIndex, 6), 9);
		for (byte i = 0; i < lines.length; i++)
		{
			g.drawString(lines[i], 15, 70 + 14 * i, Graphics.TOP|Graphics.LEFT);
		}

		// 绘制当前/最大耐久
		g.drawImage(markImage, 93, 144, Graphics.TOP|Graphics.LEFT);
		// Current and maximum durability are drawn at x 106 and 146, and show 0 and 0 when no ship
		// is owned.
		if (GameData.playerData[0] == -1)
		{
			GameData.drawOutlinedString(g, "0", 106, 170, 0xffffff, 0, 
					Graphics.TOP | Graphics.HCENTER);
			GameData.drawOutlinedString(g, "0", 146, 170, 0xffffff, 0, 
					Graphics.TOP | Graphics.HCENTER);
		}
		else
		{
			GameData.drawOutlinedString(g, GameData.playerData[2] + "", 106, 170, 0xffffff, 0, 
					Graphics.TOP | Graphics.HCENTER);
			GameData.drawOutlinedString(g, BattleScreen.playerConfigs[GameData.playerData[0]][4] + "", 146, 170, 0xffffff, 0, 
					Graphics.TOP | Graphics.HCENTER);
		}

			// 绘制状态文本
		lines = GameData.splitText(GameData.getShopText(itemIndex, 0), 7);
		for (byte i = 0; i < lines.length; i++)
		{
			g.setColor(0xffffff);
			if (msgTimer == 0)
				g.drawString(lines[i], 18, 11 + 14 * i, Graphics.TOP|Graphics.LEFT);
		}

			// 绘制操作提示文本
		if (msgTimer > 0)
		{
			msgTimer--;
			if (noShip)
			{
				g.setColor(0xffffff);
				lines = GameData.splitText(GameData.getShopText(itemIndex, 5), 7);
				for (byte i = 0; i < lines.length; i++)
					g.drawString(lines[i], 18, 11 + 14 * i, Graphics.TOP|Graphics.LEFT);
			}
			else if (ownedOrFull)
			{
				g.setColor(0xffffff);
				lines = GameData.splitText(GameData.getShopText(itemIndex, 3), 7);
				for (byte i = 0; i < lines.length; i++)
					g.drawString(lines[i], 18, 11 + 14 * i, Graphics.TOP|Graphics.LEFT);
			}
			else if (bought)
			{
				g.setColor(0xffffff);
				lines = GameData.splitText(GameData.getShopText(itemIndex, notEnough ? 4 : 1), 7);
				for (byte i = 0; i < lines.length; i++)
					g.drawString(lines[i], 18, 11 + 14 * i, Graphics.TOP|Graphics.LEFT);
			}
			else
			{
				g.setColor(0xffffff);
				lines = GameData.splitText(GameData.getShopText(itemIndex, 2), 7);
				for (byte i = 0; i < lines.length; i++)
					g.drawString(lines[i], 18, 11 + 14 * i, Graphics.TOP|Graphics.LEFT);
			}
		}

		// 绘制金币数值
		if (GameData.playerData[4] != 0)
		{
			// The same right-aligned gold display as the ship shop, with the ones digit drawn
			// after the branches.
			if (GameData.playerData[4] / 100 != 0)
			{
				numbers.drawFrame(GameData.playerData[4] / 100, g, 51, 193);
				numbers.drawFrame(GameData.playerData[4] / 10 % 10, g, 57, 193);
			}
			else if (GameData.playerData[4] / 10 != 0)
			{
				numbers.drawFrame(GameData.playerData[4] / 10, g, 57, 193);
			}
			numbers.drawFrame(GameData.playerData[4] % 10, g, 63, 193);
			for (int i = 0; i < 2; i++)
			{
				numbers.drawFrame(0, g, 69 + i * 6, 193);
			}
		}
		else
		{
			numbers.drawFrame(0, g, 75, 193);
		}

		// The clip is reset to the whole screen before the dialog is drawn.
		g.setClip(0, 0, 176, 208);

			// 绘制确认框
		if (buyState == 1)
		{
			g.drawImage(confirmBack, 88, 104, 3);
			g.drawImage(confirmImage, confirmOn ? 47 : 95, 95, 0x14);
		}
	}

	/**
	 * 武器购买界面
	 * @param g Graphics绘图上下文
	 */
	public final void drawWeaponShop(Graphics g)
	{
		// 根据当前选中项确定威力、半径、速度、价格
		int damage = 0;
		int range = 0;
		int speed = 0;
		int price = 0;
		// Weapons follow the same mapping as ships: stages 0 and 1 show weapon 0, stages 2 to 4
		// show weapons 1 to 3, and stages above 4 leave all values at 0.
		switch (selectedStage)
		{
			case 0:
			case 1:
				damage = 5;   // 子弹威力
				range = 1;    // 杀伤半径
				speed = 2;    // 飞行速度
				price = 3;    // 价格
				break;
			case 2:
				damage = 10;
				range = 2;
				speed = 3;
				price = 5;
				break;
			case 3:
				damage = 15;
				range = 3;
				speed = 3;
				price = 10;
				break;
			case 4:
				damage = 20;
				range = 4;
				speed = 2;
				price = 15;
				break;
			default:
				break;
		}

		// === 输入处理 ===
		if (consumePressed((byte) 0) || consumePressed((byte) 18))
		{
			// 返回地图选关
			savePlayerData();
			// subState 1 makes the map reopen on the item bar.
			subState = 1;
			setState((byte) 5);
		}
		else if (consumePressed((byte) 14))
		{
			switch (buyState)
			{
				case 0:
					// The first fire opens the dialog unless the displayed weapon is the one
					// already held.
					if (GameData.playerData[1] != (selectedStage > 1 ? selectedStage - 1 : 0))
					{
						buyState = 1;
						confirmOn = true;
					}
					else
					{
						msgTimer = 40;
						ownedOrFull = true;
					}
					break;
				default:
					if (confirmOn)
					{
						msgTimer = 40;
						// With enough gold, the weapon is fitted only when the ship index is at
						// least the weapon index. Ship 0 refuses weapon 2 and keeps the gold, and
						// with no ship (-1) every weapon is refused.
						if (GameData.playerData[4] >= price)
						{
							bought = true;
							// 船只等级不低于武器等级时才能装备
							if (GameData.playerData[0] >= (selectedStage < 1 ? 0 : selectedStage - 1))
							{
								GameData.playerData[4] -= price;
								GameData.playerData[1] = selectedStage < 1 ? 0 : selectedStage - 1;
							}
							else
							{
								notEnough = true;
								msgTimer = 40;
							}
						}
						else
						{
							bought = false;
						}
						// The dialog closes after any answer.
						buyState = 0;
					}
					else
					{
						buyState = 0;
					}
					break;
			}
		}
		else if (consumePressed((byte) 10) || consumePressed((byte) 12))
		{
			// Left and right flip yes and no.
			confirmOn = !confirmOn;
		}

		// === 绘制界面 ===
		clearKeys();

		// 绘制背景元素
		GameData.fillScreen(g, 0);
		g.drawImage(enemyTalk, 176 - enemyTalk.getWidth(), 0, Graphics.TOP|Graphics.LEFT);
		g.drawImage(bossImage, 310 - enemyTalk.getWidth(), 19, Graphics.TOP|Graphics.LEFT);
		g.drawImage(playerTalk, 0, 208, Graphics.BOTTOM|Graphics.LEFT);
		g.drawImage(buyImage, 46, 142, Graphics.TOP|Graphics.LEFT);

		// 所选武器图标
		g.drawImage(buyIcons[(selectedStage > 1 ? selectedStage - 1 : 0)], 19, 84, Graphics.TOP|Graphics.LEFT);

		// 展示武器属性
		g.setColor(0xffffff);
		g.drawString("子弹威力：" + damage, 65, 75, Graphics.TOP|Graphics.LEFT);
		g.drawString("杀伤半径：" + range + "米", 65, 95, Graphics.TOP|Graphics.LEFT);
		g.drawString("飞行速度：" + speed + "米/秒", 65, 115, Graphics.TOP|Graphics.LEFT);

			// 绘制价格标签和数值
		g.setColor(0xffc52d);
		g.drawString("价格", 20, 65, Graphics.TOP|Graphics.LEFT);
		// For example, price 10 shows as 1000.
		g.drawString(price + "00", 20, 120, Graphics.TOP|Graphics.LEFT);

			// 绘制当前武器图标
		if (GameData.playerData[1] != -1)
		{
			g.drawImage(buyIcons[GameData.playerData[1]], 130, 162, Graphics.TOP|Graphics.LEFT);
		}

			// 绘制状态文本
		lines = GameData.splitText(GameData.getShopText(itemIndex, 0), 7);
		for (byte i = 0; i < lines.length; i++)
		{
			g.setColor(0xffffff);
			if (msgTimer == 0)
				g.drawString(lines[i], 18, 11 + 14 * i, Graphics.TOP|Graphics.LEFT);
		}

			// 绘制操作提示文本
		if (msgTimer > 0)
		{
			msgTimer--;
			if (ownedOrFull)
			{
				g.setColor(0xffffff);
				lines = GameData.splitText(GameData.getShopText(itemIndex, 3), 7);
				for (byte i = 0; i < lines.length; i++)
					g.drawString(lines[i], 18, 11 + 14 * i, Graphics.TOP|Graphics.LEFT);
			}
			else if (notEnough)
			{
				g.setColor(0xffffff);
				lines = GameData.splitText(GameData.getShopText(itemIndex, (GameData.playerData[0] == -1) ? 5 : 4), 7);
				for (byte i = 0; i < lines.length; i++)
					g.drawString(lines[i], 18, 11 + 14 * i, Graphics.TOP|Graphics.LEFT);
			}
			else if (bought)
			{
				g.setColor(0xffffff);
				lines = GameData.splitText(GameData.getShopText(itemIndex, 1), 7);
				for (byte i = 0; i < lines.length; i++)
					g.drawString(lines[i], 18, 11 + 14 * i, Graphics.TOP|Graphics.LEFT);
			}
			else
			{
				g.setColor(0xffffff);
				lines = GameData.splitText(GameData.getShopText(itemIndex, 2), 7);
				for (byte i = 0; i < lines.length; i++)
					g.drawString(lines[i], 18, 11 + 14 * i, Graphics.TOP|Graphics.LEFT);
			}
		}

			// 绘制当前船只贴图
		if (GameData.playerData[0] != -1)
		{
			shipSprites[GameData.playerData[0]].drawFrame(0, g, 104, 200);
		}

			// 绘制金币数值
		if (GameData.playerData[4] != 0)
		{
			// The same right-aligned gold display as the other shops.
			if (GameData.playerData[4] / 100 != 0)
			{
				numbers.drawFrame(GameData.playerData[4] / 100, g, 51, 193);
				numbers.drawFrame(GameData.playerData[4] / 10 % 10, g, 57, 193);
			}
			else if (GameData.playerData[4] / 10 != 0)
			{
				numbers.drawFrame(GameData.playerData[4] / 10, g, 57, 193);
			}
			numbers.drawFrame(GameData.playerData[4] % 10, g, 63, 193);
			for (int i = 0; i < 2; i++)
			{
				numbers.drawFrame(0, g, 69 + i * 6, 193);
			}
		}
		else
		{
			numbers.drawFrame(0, g, 75, 193);
		}

		// The clip is reset to the whole screen before the dialog is drawn.
		g.setClip(0, 0, 176, 208);

			// 绘制确认框
		if (buyState == 1)
		{
			g.drawImage(confirmBack, 88, 104, 3);
			g.drawImage(confirmImage, confirmOn ? 47 : 95, 95, 0x14);
		}
	}

	/**
	 * 补给购买界面(上限由船只决定)
	 * @param g Graphics绘图上下文
	 */
	public final void drawSupplyShop(Graphics g)
	{
		// The supply limit depends on the ship: ships 0 to 3 allow 1, 2, 4 and 6, and no ship
		// allows 0.
		int supplyCap = 0;
		switch (GameData.playerData[0])
		{
			case 0:
				supplyCap = 1;
				break;
			case 1:
				supplyCap = 2;
				break;
			case 2:
				supplyCap = 4;
				break;
			case 3:
				supplyCap = 6;
				break;
			default:
				supplyCap = 0;
				break;
		}

			// === 输入处理 ===
		if (consumePressed((byte) 0) || consumePressed((byte) 18))
		{
			// 返回地图选关
			savePlayerData();
			// subState 1 makes the map reopen on the item bar.
			subState = 1;
			setState((byte) 5);
		}
		else if (consumePressed((byte) 14))
		{
			// 需要已有船只和武器,且未达上限
			switch (buyState)
			{
				case 0:
					if (GameData.playerData[0] != -1)
					{
						if (GameData.playerData[1] != -1)
						{
							// The dialog opens only while the supply count is below the limit.
							if (GameData.playerData[3] < supplyCap)
							{
								buyState = 1;
								confirmOn = true;
							}
							else
							{
								msgTimer = 40;
								ownedOrFull = true;
							}
						}
						else
						{
							msgTimer = 40;
							notEnough = true;
						}
					}
					else
					{
						msgTimer = 40;
						noShip = true;
					}
					break;
				default:
					if (confirmOn)
					{
						msgTimer = 40;
						// 检查金币是否足够
						if (GameData.playerData[4] >= (supplyCap - GameData.playerData[3]) * 5)
						{
							bought = true;
							GameData.playerData[4] -= (supplyCap - GameData.playerData[3]) * 5;
							GameData.playerData[3] = supplyCap;
						}
						else
						{
							bought = false;
						}
						// The dialog closes after any answer.
						buyState = 0;
					}
					else
					{
						buyState = 0;
					}
					break;
			}
		}
		else if (consumePressed((byte) 10) || consumePressed((byte) 12))
		{
			// Left and right flip yes and no.
			confirmOn = !confirmOn;
		}

		// === 绘制界面 ===
		clearKeys();

		// 绘制背景元素
		GameData.fillScreen(g, 0);
		g.drawImage(enemyTalk, 176 - enemyTalk.getWidth(), 0, Graphics.TOP|Graphics.LEFT);
		g.drawImage(bossImage, 310 - enemyTalk.getWidth(), 19, Graphics.TOP|Graphics.LEFT);
		g.drawImage(playerTalk, 0, 208, Graphics.BOTTOM|Graphics.LEFT);
		g.drawImage(buyImage, 46, 142, Graphics.TOP|Graphics.LEFT);

		// 绘制描述文本
		g.setColor(0xffffff);
		// Text 6 is the long description, as in the repair shop.
		lines = GameData.splitText(GameData.getShopText(itemIndex, 6), 9);
		for (byte i = 0; i < lines.length; i++)
		{
			g.drawString(lines[i], 15, 70 + 14 * i, Graphics.TOP|Graphics.LEFT);
		}

			// 绘制当前值与上限
		g.drawImage(markImage, 93, 144, Graphics.TOP|Graphics.LEFT);
		// The current supply count and the limit are drawn at x 106 and 146.
		GameData.drawOutlinedString(g,  GameData.playerData[3] + "", 106, 170, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);
		GameData.drawOutlinedString(g,  supplyCap + "", 146, 170, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);

			// 绘制状态文本
		lines = GameData.splitText(GameData.getShopText(itemIndex, 0), 7);
		for (byte i = 0; i < lines.length; i++)
		{
			g.setColor(0xffffff);
			if (msgTimer == 0)
				g.drawString(lines[i], 18, 11 + 14 * i, Graphics.TOP|Graphics.LEFT);
		}

			// 绘制操作提示文本
		if (msgTimer > 0)
		{
			// Messages are checked in this order: no ship, no weapon, full, bought, and otherwise
			// text 2.
			msgTimer--;
			if (noShip)
			{
				g.setColor(0xffffff);
				// Here noShip uses text 4 and notEnough (no weapon) uses text 5. The
				// repair shop instead shows text 5 for no ship.
				lines = GameData.splitText(GameData.getShopText(itemIndex, 4), 7);
				for (byte i = 0; i < lines.length; i++)
					g.drawString(lines[i], 18, 11 + 14 * i, Graphics.TOP|Graphics.LEFT);
			}
			else if (notEnough)
			{
				g.setColor(0xffffff);
				lines = GameData.splitText(GameData.getShopText(itemIndex, 5), 7);
				for (byte i = 0; i < lines.length; i++)
					g.drawString(lines[i], 18, 11 + 14 * i, Graphics.TOP|Graphics.LEFT);
			}
			else if (ownedOrFull)
			{
				g.setColor(0xffffff);
				lines = GameData.splitText(GameData.getShopText(itemIndex, 3), 7);
				for (byte i = 0; i < lines.length; i++)
					g.drawString(lines[i], 18, 11 + 14 * i, Graphics.TOP|Graphics.LEFT);
			}
			else if (bought)
			{
				g.setColor(0xffffff);
				lines = GameData.splitText(GameData.getShopText(itemIndex, 1), 7);
				for (byte i = 0; i < lines.length; i++)
					g.drawString(lines[i], 18, 11 + 14 * i, Graphics.TOP|Graphics.LEFT);
			}
			else
			{
				g.setColor(0xffffff);
				lines = GameData.splitText(GameData.getShopText(itemIndex, 2), 7);
				for (byte i = 0; i < lines.length; i++)
					g.drawString(lines[i], 18, 11 + 14 * i, Graphics.TOP|Graphics.LEFT);
			}
		}

			// 绘制金币数值
		if (GameData.playerData[4] != 0)
		{
			// The same right-aligned gold display as the other shops.
			if (GameData.playerData[4] / 100 != 0)
			{
				numbers.drawFrame(GameData.playerData[4] / 100, g, 51, 193);
				numbers.drawFrame(GameData.playerData[4] / 10 % 10, g, 57, 193);
			}
			else if (GameData.playerData[4] / 10 != 0)
			{
				numbers.drawFrame(GameData.playerData[4] / 10, g, 57, 193);
			}
			numbers.drawFrame(GameData.playerData[4] % 10, g, 63, 193);
			for (int i = 0; i < 2; i++)
			{
				numbers.drawFrame(0, g, 69 + i * 6, 193);
			}
		}
		else
		{
			numbers.drawFrame(0, g, 75, 193);
		}

		// The clip is reset to the whole screen before the dialog is drawn.
		g.setClip(0, 0, 176, 208);

			// 绘制确认框
		if (buyState == 1)
		{
			g.drawImage(confirmBack, 88, 104, 3);
			g.drawImage(confirmImage, confirmOn ? 47 : 95, 95, 0x14);
		}
	}

	/**
	 * 创建背景音乐播放器
	 */
	public final void initMusic()
	{
		try
		{
			// The player is realized and prefetched here so that later start calls have less work
			// to do.
			InputStream in = getClass().getResourceAsStream("/sound.mid");
			music = Manager.createPlayer(in, "audio/midi");
			music.realize();
			music.prefetch();
			in.close();
		}
		catch (Exception e)
		{
			// Any exception only prints a message; if createPlayer itself fails, music stays null,
			// and playMusic and stopMusic then return at once.
			System.out.println("sound create fail");
		}
	}

	/**
	 * 播放BGM
	 */
	public final void playMusic()
	{
		// Without a player there is nothing to play.
		if (music == null)
		{
			return;
		}
		// start is called only when the player isn't already playing.
		if (music.getState() != Player.STARTED)
		{
			try
			{
				music.start();
			}
			catch (MediaException e)
			{

			}
		}
	}

	/**
	 * 停止BGM
	 */
	public final void stopMusic()
	{
		if (music == null)
		{
			return;
		}
		// Only a started player is stopped and rewound, so the next playMusic starts from the
		// beginning.
		if (music.getState() == Player.STARTED)
		{
			try
			{
				music.stop();
				music.setMediaTime(0L);
			}
			catch (MediaException e)
			{

			}
		}
	}

	/**
	 * 逐条发送短信并记录进度,全部完成后进入主菜单
	 */
	public final void checkUnlock()
	{
		// Messages are numbered unlocked + 1 up to 4 and sent in order, stopping at the first
		// failure. For example, with unlocked 1, if message 2 succeeds and message 3 fails,
		// unlocked becomes 2.
		boolean result = true;
		while (unlocked < 4 && result)
		{
			result = progress.sendMessage((int)(unlocked + 1), true);
			if (result)
				unlocked++;
		}
		// The count is saved after every attempt, so messages that were sent are not sent again
		// after a restart.
		saveUnlockState();
		if (unlocked >= 4)
		{
			// When all four have been sent, the menu opens fully slid in and the title background
			// is dropped.
			setState((byte) 3);
			slideOffset = 58;
			backImage = null;
		}
		else
		{
			// Otherwise sending stays pending and the screen returns to state 11.
			smsPending = true;
			setState((byte) 11);
		}
	}

	/** 加载短信进度(从RMS持久化) */
	public final void loadUnlockState()
	{
		// The record is a single byte; with no record, unlocked stays 0 and smsPending keeps its
		// initial value of true.
		byte[] save = GameData.accessRecord(true, null, "sms");
		if (save != null)
		{
			unlocked = save[0];
			if (unlocked >= 4)
			{
				// smsPending becomes false only here, once the saved count reaches 4.
				smsPending = false;
				return;
			}
			smsPending = true;
		}
	}

	/** 保存短信进度到RMS */
	public final void saveUnlockState()
	{
		try
		{
			// The count is stored as one byte, and any error while saving is ignored.
			GameData.accessRecord(false, new byte[]
			{ (byte)unlocked }, "sms");
		}
		catch (Exception e)
		{
		}
	}
}
