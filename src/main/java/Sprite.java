/*
 * Draws one frame of a horizontal strip. It clips to a window the size of one frame, then shifts
 * the whole image left so the wanted frame falls inside that window. draw and drawEffect pick the
 * frame from GameData.frameCount, so animations advance with the game loop.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Equal frames side by side in one image. (refX, refY) is the point of a frame that lands on the
 * x, y it is drawn at.
 */
public class Sprite
{
    /** Number of frames. */
    public int frameCount;

    private Image image;
    private int frameWidth;
    private int refX;
    private int refY;

    public Sprite(String path, int frames, int refX, int refY)
    {
        image = GameData.loadImage(path);
        frameCount = frames;
        // Integer division, so any leftover columns at the right of the image are never shown.
        frameWidth = image.getWidth() / frames;
        this.refX = refX;
        this.refY = refY;
    }

    /**
     * Draws one frame, clipped to it within the caller's clip, which is then restored.
     */
    public void drawFrame(int frame, Graphics g, int x, int y)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // clipRect intersects with the current clip, so a frame never draws outside the caller's
        // clip.
        g.clipRect(x - refX, y - refY, frameWidth, image.getHeight());
        // For example, frame 2 with a width of 20 draws the image 40 pixels further left, so its
        // columns 40..59 land in the window.
        g.drawImage(image, x - refX - frame * frameWidth, y - refY, Graphics.TOP | Graphics.LEFT);
        // Restoring the clip keeps later drawing from being confined to this frame.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Steps through the frames as the game's frames pass, ticks game frames each.
     */
    public void draw(Graphics g, int x, int y, int ticks)
    {
        // For example, at game frame 50 with ticks 4 and 3 frames: 50 / 4 = 12, and 12 % 3 = 0.
        drawFrame(GameData.frameCount / ticks % frameCount, g, x, y);
    }

    /**
     * Steps through the frames, one a game frame.
     */
    public void drawEffect(Graphics g, int x, int y)
    {
        draw(g, x, y, 1);
    }
}
