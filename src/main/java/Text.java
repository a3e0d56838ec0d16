import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The text layer. A font id (0 menu normal, 1 menu selected, 2 text black, 3 text white, 4 text
 * yellow, 5 game dialog black, 6 soft keys white) names both a font of SystemUtil.fonts and a
 * colour: callers never set a colour before drawing text.
 */
public final class Text {
    /**
     * Both tables are indexed by the same font id, and id() bounds it by FONT.length alone, so
     * COLOR needs at least as many entries as FONT. A new id goes into both.
     */
    private static final int[] FONT = {1, 1, 2, 3, 3, 0, 1};
    private static final int[] COLOR = {0xFFFFFF, 0xFFCC00, 0x000000, 0xFFFFFF, 0xFFFF00, 0x000000, 0xFFFFFF};

    // Effect pop-ups pass a font id from their data; an unknown one draws as text white.
    private static int id(final int font) {
        return font < 0 || font >= FONT.length ? 3 : font;
    }

    /**
     * An out-of-range id falls back to text white here too, so measuring and drawing agree.
     */
    static Font font(final int font) {
        return SystemUtil.fonts[FONT[id(font)]];
    }

    static void drawText(final int font, final String s, final int x, final int y, final int anchor) {
        // Text ids with no entry in the table come through as null.
        if (s == null) {
            return;
        }
        final Graphics g = SystemUtil.graphics;
        g.setFont(font(font));
        g.setColor(COLOR[id(font)]);
        // MIDP reads anchor 0 as TOP|LEFT.
        g.drawString(s, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    static void draw(final int font, final String s, final int x, final int y, final int anchor) {
        drawText(font, s, x, y, anchor);
    }

    static void drawString(final int font, final String s, final int x, final int y, final int anchor) {
        drawText(font, s, x, y, anchor);
    }

    static int lineHeight(final int font) {
        return font(font).getHeight();
    }

    static int getLineHeight(final int font) {
        return lineHeight(font);
    }

    /**
     * A null string is 0 wide, matching drawText, which draws nothing for it.
     */
    static int stringWidth(final int font, final String s) {
        return s == null ? 0 : font(font).stringWidth(s);
    }

    static int charWidth(final int font, final char c) {
        return font(font).charWidth(c);
    }
}
