import javax.microedition.lcdui.Graphics;

/** A short sprite scene drawn on the play area; Stage is the post-match one. */
class Scene {
    public boolean active;
    public byte keyMask;
    public Object spriteSet;
    public int[] spriteIds = new int[5];
    public Object[] spriteSlots = new Object[5];
    public int frameIndex;
    public int spriteCount;
    public int[][] positions = new int[1][];
    public int baseY;
    public Object leftSprite;
    public Object rightSprite;

    public Scene(int width, int height) { }

    public void createSprites() { }

    public void setFrame(int frame) { }

    public void update() { }

    public void draw(Graphics g) { }
}
