import javax.microedition.lcdui.Graphics;

/**
 * A short sprite scene drawn on the play area; Stage is the post-match one. GameMode makes the
 * sprites of spriteIds into spriteSlots, places leftSprite (slot 0) and rightSprite (slot 4) through
 * FrameComposer, then calls update once a tick while active. Each update shows the next frame; the
 * scene ends after its last frame, or early once a key has set bit 4 (fire), 1 (left soft) or 2
 * (right soft) of keyMask.
 */
class Scene {
    private static final int frames = 16;
    public boolean active;
    public byte keyMask;
    /** Non-null once createSprites has made the frames. */
    public Object spriteSet;
    public int[] spriteIds = new int[5];
    public Object[] spriteSlots = new Object[5];
    public int frameIndex;
    /** How many of slots 1..3 the current frame shows. */
    public int spriteCount;
    /**
     * One int[] per frame: the moves (dx, dy) of the two placed sprites, which FrameComposer
     * applies, then an x, y point (bottom centre) for each of slots 1..spriteCount.
     */
    public int[][] positions = new int[1][];
    /** The placed sprites stand 10 pixels above this line. */
    public int baseY;
    /** Drawn mirrored about the middle, so both sides are placed at the same x. */
    public Object leftSprite;
    public Object rightSprite;
    private int width;
    private int height;

    public Scene(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Sprite ids (FrameComposer's shapes): 0 and 4 the two teams' players, 1 the ball, 2 the
     * referee, 3 the cup. The players walk two pixels a frame towards each other, the ball bounces
     * between them, the referee crosses behind and the cup shows over the last six frames.
     */
    public void createSprites() {
        for (int i = 0; i < 5; i++) spriteIds[i] = i;
        // For example, height 204 puts the line at 153.
        baseY = height * 3 / 4;
        int mid = width / 2;
        positions = new int[frames][];
        for (int f = 0; f < frames; f++) {
            // Frames 0..9 hold 8 ints (ball and referee); frames 10..15 hold 10 and add the cup,
            // so setFrame's (length - 4) >> 1 gives 2, then 3.
            int[] p = positions[f] = new int[f < 10 ? 8 : 10];
            p[0] = p[2] = -2 * f;
            // Odd frames lift the players one pixel, so they bob as they walk.
            p[1] = p[3] = -(f & 1);
            p[4] = mid;
            // Over each four frames the ball rises 0, 12, 16 and 12 pixels.
            p[5] = baseY - 10 - (f & 3) * (4 - (f & 3)) * 4;
            // The referee goes from x 8 to width - 8: with width 176, frame 15 is at 168.
            p[6] = 8 + f * (width - 16) / (frames - 1);
            p[7] = baseY - 30;
            if (f >= 10) { p[8] = mid; p[9] = baseY - 50; }
        }
        // Marks the frames as made.
        spriteSet = positions;
    }

    public void setFrame(int frame) {
        frameIndex = frame;
        spriteCount = (positions[frame].length - 4) >> 1;
    }

    public void update() {
        // On the last frame the scene ends without stepping past it; & 7 tests only fire and the
        // two soft keys.
        if ((keyMask & 7) != 0 || frameIndex + 1 >= positions.length) {
            active = false;
            // Cleared here: GameMode only ORs bits in.
            keyMask = 0;
            return;
        }
        setFrame(frameIndex + 1);
        FrameComposer.setPosition(positions[frameIndex]);
    }

    public void draw(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(3158080);
        g.fillRect(0, 0, width, height);
        g.setColor(1735194);
        g.fillRect(0, baseY - 60, width, height - baseY + 60);
        g.setColor(16777215);
        g.fillRect(0, baseY - 10, width, 2);
        int[] p = positions[frameIndex];
        for (int k = 0; k < spriteCount; k++) {
            fill(g, (int[])spriteSlots[k + 1], p[4 + 2 * k], p[5 + 2 * k]);
        }
        int[] s = (int[])leftSprite;
        // The left sprite is mirrored: it stands as far from the right edge as the right sprite
        // does from the left.
        fill(g, s, width - s[5], s[6]);
        s = (int[])rightSprite;
        fill(g, s, s[5], s[6]);
    }

    /** A shape {colour, width, height} with its bottom centre at x, y; square ones are round. */
    private static void fill(Graphics g, int[] s, int x, int y) {
        g.setColor(s[0]);
        // fillArc over 0..360 fills an ellipse, here a circle.
        if (s[1] == s[2]) g.fillArc(x - s[1] / 2, y - s[2], s[1], s[2], 0, 360);
        else g.fillRect(x - s[1] / 2, y - s[2], s[1], s[2]);
    }
}
