import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static helpers for image sheets, screen fades, soft keys and integer maths. Every draw goes to
 * SystemUtil.graphics, the Graphics the Painter holds.
 */
public final class Images {
    /**
     * One generator serves range and its aliases, so their results come from one shared sequence.
     */
    private static final Random random = new Random();
    // One translucent black row of the fade cover, drawn as an image (MicroEmulator's drawRGB
    // copies alpha unblended), and the alpha it was built for.
    private static Bitmap fadeRow;
    private static int fadeAlpha = -1;

    /**
     * Draws cell (col, row) of a sheet of cols x rows equal cells with its top-left corner at
     * (x, y). A missing sheet or a cell outside it draws nothing.
     */
    static void drawTile(final Bitmap sheet, final int x, final int y, final int cols, final int rows, final int col, final int row) {
        if (sheet == null || cols <= 0 || rows <= 0 || col < 0 || col >= cols || row < 0 || row >= rows) {
            return;
        }
        // Cell size is rounded down, so spare pixels at the right or bottom of a sheet are never
        // drawn: a sheet 100 wide in 3 columns gives cells 33 wide.
        final int w = sheet.image.getWidth() / cols;
        final int h = sheet.image.getHeight() / rows;
        drawRegion(sheet, col * w, row * h, w, h, x, y, Sprite.TRANS_NONE);
    }

    static void drawFrame(final Bitmap sheet, final int x, final int y, final int cols, final int rows, final int col, final int row) {
        drawTile(sheet, x, y, cols, rows, col, row);
    }

    // t is a Sprite transform; callers pass 0 (TRANS_NONE). The region's top-left lands at (dx, dy).
    static void drawRegion(final Bitmap b, final int sx, final int sy, final int w, final int h, final int dx, final int dy, final int t) {
        if (b == null || w <= 0 || h <= 0) {
            return;
        }
        SystemUtil.graphics.drawRegion(b.image, sx, sy, w, h, t, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Repeats the tile (sx, sy, tw, th) of b over the rectangle, clipped to it; the caller's clip
     * is restored afterwards.
     */
    static void fillTiled(final int x, final int y, final int w, final int h, final Bitmap b, final int sx, final int sy, final int tw, final int th) {
        if (b == null || tw <= 0 || th <= 0 || w <= 0 || h <= 0) {
            return;
        }
        final Graphics g = SystemUtil.graphics;
        final int cx = g.getClipX();
        final int cy = g.getClipY();
        final int cw = g.getClipWidth();
        final int ch = g.getClipHeight();
        // clipRect intersects with the caller's clip, so tiles never spill outside it. The last
        // column and row of tiles overhang the rectangle and are cut here.
        g.clipRect(x, y, w, h);
        for (int ty = y; ty < y + h; ty += th) {
            for (int tx = x; tx < x + w; tx += tw) {
                g.drawRegion(b.image, sx, sy, tw, th, Sprite.TRANS_NONE, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        // setClip replaces the clip, so this puts back exactly what was saved above.
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Covers the area with black: level 0 draws nothing, 15 covers it fully, the steps between
     * are translucent (alpha level * 17).
     */
    static void fadeScreen(final int x, final int y, final int w, final int h, final int level) {
        if (level <= 0 || w <= 0 || h <= 0) {
            return;
        }
        final Graphics g = SystemUtil.graphics;
        if (level >= 15) {
            g.setColor(0);
            g.fillRect(x, y, w, h);
            return;
        }
        // Level 8 gives alpha 136, a little over half; 14 gives 238. 15 * 17 = 255 would be
        // opaque, which the fillRect above covers.
        final int alpha = level * 17;
        // The row is rebuilt only when the level changes or a wider area is asked for. It is at
        // least screen-wide, so full-width fades reuse it.
        if (fadeRow == null || fadeRow.image.getWidth() < w || fadeAlpha != alpha) {
            final int[] row = new int[Math.max(w, Config.screenWidth)];
            // Black at the given alpha: level 8 makes every pixel 0x88000000.
            fill(row, alpha << 24);
            fadeRow = SystemUtil.createImageFromRgb(row, row.length, 1, true);
            fadeAlpha = alpha;
        }
        final int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        // One image row is drawn per pixel row. The row may be wider than w, so the clip trims it.
        for (int row = 0; row < h; row++) {
            g.drawImage(fadeRow.image, x, y + row, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Draws soft key labels (text ids, -1 for none) at the bottom corners the way Menu.paint
     * does: an icon of the sheet in slot 3 where getIconFrame has one, else the text in font 6.
     */
    static void setSoftKeys(final int leftText, final int rightText) {
        final int w = Config.screenWidth;
        final int h = Config.screenHeight;
        SystemUtil.getRenderer().setClip(0, 0, w, h);
        if (leftText != -1) {
            final int frame = getIconFrame(leftText);
            if (frame != -1 && Config.images[3] != null) {
                drawTile(Config.images[3], 0, h - Config.imageHeight(3), 7, 1, frame, 0);
            }
            else {
                Text.drawText(6, label(leftText), 2, h - 1, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        if (rightText != -1) {
            final int frame = getIconFrame(rightText);
            if (frame != -1 && Config.images[3] != null) {
                // The right icon starts one frame width (a seventh of the sheet) from the right
                // edge.
                drawTile(Config.images[3], w - Config.imageWidth(3) / 7, h - Config.imageHeight(3), 7, 1, frame, 0);
            }
            else {
                Text.drawText(6, label(rightText), w - 2, h - 1, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    private static String label(final int textId) {
        return Config.texts == null || textId < 0 || textId >= Config.texts.length ? null : Config.texts[textId];
    }

    /**
     * The icon sheet in slot 3 has 7 frames: 4 next, 5 back, 6 OK. Only the texts that say
     * select or OK (28, 69, 72) have an icon; every other soft key is drawn as text.
     */
    static int getIconFrame(final int textId) {
        return textId == 28 || textId == 69 || textId == 72 ? 6 : -1;
    }

    static void fill(final int[] a, final int v) {
        for (int i = 0; i < a.length; i++) {
            a[i] = v;
        }
    }

    /**
     * A uniform int between lo and hi, both included; the bounds may come in either order
     * (Backdrop asks for range(-1, -28)).
     */
    static int range(int lo, int hi) {
        if (lo > hi) {
            final int t = lo;
            lo = hi;
            hi = t;
        }
        // Swapped bounds give the same range: range(-1, -28) becomes lo -28, hi -1, n 28, results
        // -28 to -1.
        final int n = hi - lo + 1;
        // n overflows only for a span of the whole int range.
        return n <= 0 ? lo + random.nextInt() : lo + random.nextInt(n);
    }

    static int random(final int lo, final int hi) {
        return range(lo, hi);
    }

    static int randomInt(final int lo, final int hi) {
        return range(lo, hi);
    }

    // Squares in double, so distances between 16.16 positions do not overflow.
    static int distance(final int x1, final int y1, final int x2, final int y2) {
        final double dx = (double)x2 - x1;
        final double dy = (double)y2 - y1;
        // The root is truncated toward zero: points 3 and 4 apart give 5, and 1 and 1 apart give
        // 1.
        return (int)Math.sqrt(dx * dx + dy * dy);
    }

    static int sqrt(final int v) {
        // Zero and negative inputs give 0, and the root is rounded down: sqrt(15) is 3.
        return v <= 0 ? 0 : (int)Math.sqrt(v);
    }

    // The min test comes first, so min wins when max < min (a map narrower than the view).
    static int clamp(final int v, final int min, final int max) {
        return v < min ? min : v > max ? max : v;
    }

    static int interpolate(final int a, final int b, final int num, final int den) {
        // Multiplying before dividing keeps the fraction: interpolate(10, 20, 1, 4) is 10 + 10 * 1
        // / 4 = 12. A den of 0 throws ArithmeticException.
        return a + (b - a) * num / den;
    }

    /**
     * An embedded image: int length, then length bytes of PNG. The bytes are always consumed, so
     * the caller's reading goes on after them; a broken image gives null.
     */
    static Bitmap load(final DataReader in) {
        final int length = in.readInt();
        // A length of 0 or less reads nothing more, so the next field follows directly.
        if (length <= 0) {
            return null;
        }
        final byte[] data = new byte[length];
        // The bytes are read before decoding, so a failed decode still leaves the stream after the
        // image.
        in.readFully(data);
        try {
            return SystemUtil.createImageFromBytes(data, 0, length);
        }
        catch (RuntimeException ex) {
            return null;
        }
    }
}
