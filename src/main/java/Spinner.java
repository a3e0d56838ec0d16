import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An animated sprite. A sprite set (resource "/s" + id) holds a strip of equal-width images and
 * the animations; every Spinner built from the same set shares that data and keeps only its own
 * animation state. Each animation step lasts one tick and carries an image and three boxes (0
 * attack, 1 body, 2 extra), given relative to the pivot. Facing 1 mirrors images and boxes.
 */
public final class Spinner {
    /** Loaded sets by id; the length is the number of set ids. */
    static Spinner[] spriteSet = new Spinner[16];
    /** Sets marked by release; purge drops them. */
    private static boolean[] released = new boolean[16];

    // Bytes per animation step: the image index, then left, top, right, bottom of boxes 0, 1, 2.
    private static final int STEP = 13;

    private Image strip;
    private int imageWidth;
    private int imageHeight;
    // Two per image: the image's left and top edge relative to the pivot.
    private byte[] anchors;
    private boolean[] loops;
    private byte[][] steps;

    int resourceId;
    boolean visible = true;
    byte facing;
    int animId;
    int frame;
    // Ticks the animation has run; the first tick shows step 0, so a test for frame 0 right
    // after setAnim still sees it.
    int frameTime;
    boolean paused;
    boolean updateEnabled = true;
    int x;
    int y;
    private boolean ended;
    private int playMode;

    private Spinner() {
    }

    Spinner(final int setId) {
        this(load(setId));
    }

    /**
     * The arrays are shared with the template, not copied; only the animation state is this
     * spinner's own.
     */
    Spinner(final Spinner template) {
        this.strip = template.strip;
        this.imageWidth = template.imageWidth;
        this.imageHeight = template.imageHeight;
        this.anchors = template.anchors;
        this.loops = template.loops;
        this.steps = template.steps;
        this.resourceId = template.resourceId;
    }

    /**
     * Loads set id unless it is loaded and returns it. Layout of "/s" + id: short imageCount;
     * imageCount x (byte left, byte top) image anchors; int length, PNG strip of the images side
     * by side; byte animCount; per animation: byte loop (1 loops), byte stepCount, stepCount x 13
     * bytes (image index, then left, top, right, bottom of the attack, body and extra boxes;
     * left > right means no box).
     */
    static Spinner load(final int id) {
        // Loading clears a pending release even for a cached set, so a set asked for again
        // survives the next purge.
        released[id] = false;
        if (spriteSet[id] != null) {
            return spriteSet[id];
        }
        final DataReader in = SystemUtil.openResource("/s" + id);
        final Spinner set = new Spinner();
        set.resourceId = id;
        final int imageCount = in.readShort();
        set.anchors = new byte[imageCount * 2];
        in.readFully(set.anchors);
        set.strip = Images.load(in).image;
        // Images are equal-width slices of the strip: a strip 96 wide holding 4 images gives 24
        // per image.
        set.imageWidth = set.strip.getWidth() / imageCount;
        set.imageHeight = set.strip.getHeight();
        final int animCount = in.readByte();
        set.loops = new boolean[animCount];
        set.steps = new byte[animCount][];
        for (int a = 0; a < animCount; a++) {
            set.loops[a] = in.readByte() == 1;
            // The step count is unsigned, so an animation holds up to 255 steps, 13 bytes each.
            set.steps[a] = new byte[in.readUnsignedByte() * STEP];
            in.readFully(set.steps[a]);
        }
        in.close();
        spriteSet[id] = set;
        return set;
    }

    // Built spinners keep the data, so a released set can go once every spinner has been made.
    static void release(final int id) {
        released[id] = true;
    }

    static void unload(final int id) {
        release(id);
    }

    static void purge() {
        for (int i = 0; i < spriteSet.length; i++) {
            if (released[i]) {
                // Only the shared reference goes; spinners built from the set keep their own
                // references to its arrays.
                spriteSet[i] = null;
                released[i] = false;
            }
        }
    }

    static void flushAll() {
        purge();
    }

    static void releaseAll() {
        purge();
    }

    static void clearAll() {
        purge();
    }

    // A new animation plays by the data's flags again; restart keeps the play mode.
    void setAnim(final int anim) {
        animId = anim;
        playMode = 0;
        restart();
    }

    void setAnimation(final int anim) {
        setAnim(anim);
    }

    void startAnimation(final int anim) {
        setAnim(anim);
    }

    void changeAnim(final int anim) {
        if (anim != animId) {
            setAnim(anim);
        }
    }

    void queueAnim(final int anim) {
        changeAnim(anim);
    }

    void restart() {
        frame = 0;
        frameTime = 0;
        ended = false;
    }

    // Mode 1 makes the current animation loop (actors walking a path) until the next setAnim;
    // 0 keeps the data's flags.
    void setPlayMode(final int mode) {
        playMode = mode;
    }

    void setAction(final int mode) {
        setPlayMode(mode);
    }

    void setFrame(final int anim, final int step) {
        setAnim(anim);
        // Steps past the end are clamped to the last step. setAnim runs first because it resets
        // frame to 0.
        frame = Math.min(step, duration(anim) - 1);
    }

    /**
     * Steps one tick unless paused. Past the last step a looping animation starts again and any
     * other one ends. Returns -1 once ended, else the step shown.
     */
    int advance() {
        // Order matters. Paused or ended sprites leave frameTime alone, and the first tick after
        // restart only counts. A 3-step animation returns 0, 1, 2, then -1 if it does not loop, or
        // 0 if it does.
        if (!paused && !ended && frameTime++ > 0 && ++frame >= frameCount()) {
            if (playMode == 1 || loops[anim()]) {
                frame = 0;
            } else {
                // The frame stays on the last step, so image and box reads still index a real step
                // after the end.
                frame = frameCount() - 1;
                ended = true;
            }
        }
        return getTimer();
    }

    int update() {
        // With updates off, nothing changes and the current step is reported.
        return updateEnabled ? advance() : getTimer();
    }

    // The hero's handler steps its sprite through reset() once per tick.
    int reset() {
        return advance();
    }

    int getTimer() {
        return ended ? -1 : frame;
    }

    int getFrame() {
        return getTimer();
    }

    int nextFrame() {
        return getTimer();
    }

    int framesLeft() {
        // With 3 steps, frame 0 leaves 2; once ended it is -1.
        return ended ? -1 : frameCount() - 1 - frame;
    }

    int frameCount() {
        return duration(anim());
    }

    int getLength() {
        return frameCount();
    }

    int duration(final int anim) {
        return steps[anim].length / STEP;
    }

    int animCount() {
        return steps.length;
    }

    // An id the set does not have plays animation 0, so a script cannot break a sprite.
    private int anim() {
        return animId >= 0 && animId < steps.length ? animId : 0;
    }

    private int image() {
        return steps[anim()][frame * STEP];
    }

    /** Edge of the current image: 0 left, 1 top, 2 right, 3 bottom, relative to the pivot. */
    int getBound(final int side) {
        final int left = anchors[image() * 2];
        final int top = anchors[image() * 2 + 1];
        switch (side) {
            case 0:
                // Mirroring reflects the image about the pivot: left -8 and width 24 span -8 to
                // 16, or -16 to 8 when facing 1.
                return facing == 1 ? -(left + imageWidth) : left;
            case 1:
                return top;
            case 2:
                return facing == 1 ? -left : left + imageWidth;
            default:
                return top + imageHeight;
        }
    }

    int boundsValue(final int side) {
        return getBound(side);
    }

    int roll(final int side) {
        return getBound(side);
    }

    int getHeight(final int side) {
        return getBound(side);
    }

    /** Edge of a box of the current step, with the same sides as getBound(side). */
    int getBound(final int side, final int box) {
        // Skip earlier steps, the image byte and earlier boxes: frame 2, box 1 starts at 26 + 1 +
        // 4 = 31.
        final int at = frame * STEP + 1 + box * 4;
        final byte[] s = steps[anim()];
        if (facing == 1 && (side & 1) == 0) {
            // When mirrored, the left edge is minus the stored right and the right is minus the
            // stored left; top and bottom stay. A missing box (left > right) stays missing.
            return -s[at + 2 - side];
        }
        return s[at + side];
    }

    int boxValue(final int side, final int box) {
        return getBound(side, box);
    }

    int getLeft() {
        return getBound(0, 1);
    }

    int getTop() {
        return getBound(1, 1);
    }

    int getRight() {
        return getBound(2, 1);
    }

    int getBottom() {
        return getBound(3, 1);
    }

    int topOffset() {
        return getTop();
    }

    int bottomOffset() {
        return getBottom();
    }

    int getHeight() {
        return imageHeight;
    }

    int getWidth() {
        return imageWidth;
    }

    int getHalfWidth() {
        return imageWidth / 2;
    }

    /** True when the image, with its pivot at (sx + x, sy + y), meets the clip rectangle. */
    boolean isOnScreen(final int sx, final int sy, final int cx, final int cy, final int cw, final int ch) {
        final int left = sx + x + getBound(0);
        final int top = sy + y + getBound(1);
        return left < cx + cw && left + imageWidth > cx && top < cy + ch && top + imageHeight > cy;
    }

    boolean isVisibleIn(final int sx, final int sy, final int cx, final int cy, final int cw, final int ch) {
        return isOnScreen(sx, sy, cx, cy, cw, ch);
    }

    void draw(final int ox, final int oy) {
        if (!visible) {
            return;
        }
        // TRANS_MIRROR flips the image inside its region, and the mirrored left edge from
        // getBound(0) places it over the reflected span.
        SystemUtil.graphics.drawRegion(strip, image() * imageWidth, 0, imageWidth, imageHeight,
            facing == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
            ox + x + getBound(0), oy + y + getBound(1), Graphics.TOP | Graphics.LEFT);
    }

    void paint(final int ox, final int oy) {
        draw(ox, oy);
    }

    /**
     * True when box boxA of a, pivot at (ax + a.x, ay + a.y), overlaps box boxB of b, pivot at
     * (bx + b.x, by + b.y). Edges count as overlap; a missing box never overlaps.
     */
    static boolean collides(final Spinner a, int ax, int ay, final int boxA, final int boxB, final Spinner b, int bx, int by) {
        ax += a.x;
        ay += a.y;
        bx += b.x;
        by += b.y;
        final int aLeft = a.getBound(0, boxA);
        final int aRight = a.getBound(2, boxA);
        final int bLeft = b.getBound(0, boxB);
        final int bRight = b.getBound(2, boxB);
        if (aLeft > aRight || bLeft > bRight) {
            return false;
        }
        // Comparisons are inclusive: a box whose right edge is at 10 meets one whose left edge is
        // at 10.
        return ax + aLeft <= bx + bRight && bx + bLeft <= ax + aRight
            && ay + a.getBound(1, boxA) <= by + b.getBound(3, boxB)
            && by + b.getBound(1, boxB) <= ay + a.getBound(3, boxA);
    }

    static boolean collides(final Spinner a, final int ax, final int ay, final Spinner b, final int bx, final int by) {
        return collides(a, ax, ay, 1, 1, b, bx, by);
    }

    static boolean hitsPoint(final Spinner s, int x, int y, final int box, final int px, final int py) {
        x += s.x;
        y += s.y;
        final int left = s.getBound(0, box);
        final int right = s.getBound(2, box);
        // left <= right rejects a missing box before any edge test.
        return left <= right && px >= x + left && px <= x + right
            && py >= y + s.getBound(1, box) && py <= y + s.getBound(3, box);
    }
}
