/*
 * Moves one shot per update() and settles it against the battle's shared positions. Once the shot
 * reaches its target's row it is pinned there and its x is compared with the target's x and half
 * width. A hit applies damage through BattleScreen, and either way the shot switches to a burst
 * sprite whose frames then count life down. The owner calls update and render each frame and reads
 * life to know when the shot is done.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A cannon shot. Positions and speed are in hundredths of a pixel, like BattleScreen's. It flies
 * along its angle until it reaches its target's line, where it hits or falls into the sea, then
 * shows that effect's frames.
 */
public class Shot
{
    /** Bullet type 0..3, the sprite BattleScreen.bullets[type]. */
    public byte type;

    /** 1 while flying, then the effect frames left to show; the slot is freed at 0. */
    public int life = 1;

    /**
     * Position in hundredths of a pixel.
     */
    private int x;
    private int y;
    /**
     * The per-update step, fixed at construction from speed and angle.
     */
    private int stepX;
    private int stepY;
    private byte damage;
    private boolean fromPlayer;
    /**
     * Null while the shot flies; the burst sprite once it has landed.
     */
    private Sprite effect = null;

    public Shot(int x, int y, byte type, byte damage, int speed, int angle, boolean fromPlayer)
    {
        this.x = x;
        this.y = y;
        this.type = type;
        this.damage = damage;
        this.fromPlayer = fromPlayer;
        // The angle is in degrees, and screen y grows downward, so 90 goes down and 270 goes up.
        // For example, speed 200 at 270 gives stepX 0 (the tiny cosine truncates to 0) and stepY
        // -200, which is two pixels up per update.
        double radians = Math.toRadians(angle);
        stepX = (int) (speed * Math.cos(radians));
        stepY = (int) (speed * Math.sin(radians));
    }

    public void update()
    {
        // After landing the position no longer changes, and each update uses up one effect frame.
        if (effect != null)
        {
            life--;
            return;
        }
        x += stepX;
        y += stepY;
        // 17600 by 20800 hundredths is the 176x208 screen. A shot that leaves it ends at once,
        // with no effect.
        if (x < 0 || x >= 17600 || y < 0 || y >= 20800)
        {
            life = 0;
            return;
        }
        // The player's shots fly up to the enemy's line, the enemy's down to the player's.
        int targetY = fromPlayer ? BattleScreen.enemyY : BattleScreen.playerY;
        // The shot has not reached the target row yet, so it keeps flying.
        if (fromPlayer ? y > targetY : y < targetY)
        {
            return;
        }
        // Snapping to the row makes the effect draw on the target's line.
        y = targetY;
        int targetX = fromPlayer ? BattleScreen.enemyX : BattleScreen.playerX;
        // [2] of the target's config row is its half width.
        int[] config = fromPlayer ? BattleScreen.enemyConfigs[GameScreen.selectedStage - 1]
                : BattleScreen.playerConfigs[GameData.playerData[0]];
        // For example, with a half width of 13, a shot hits when it is 1300 hundredths or less
        // from the target's x.
        if (Math.abs(x - targetX) <= config[2] * 100)
        {
            if (fromPlayer)
            {
                BattleScreen.damageEnemy(damage);
            }
            else
            {
                BattleScreen.damagePlayer(damage);
            }
            // Setting the effect makes later updates return early, so a hit deals damage only
            // once.
            effect = BattleScreen.bursts[0];
        }
        else
        {
            // A miss splashes far off by the enemy or near by the player.
            effect = BattleScreen.bursts[fromPlayer ? 1 : 2];
        }
        // Life counts down from frameCount, so render shows frames 0 through frameCount-1 in
        // order.
        life = effect.frameCount;
    }

    public void render(Graphics g, Sprite bullet)
    {
        if (effect == null)
        {
            bullet.drawEffect(g, x / 100, y / 100);
        }
        else
        {
            effect.drawFrame(effect.frameCount - life, g, x / 100, y / 100);
        }
    }
}
