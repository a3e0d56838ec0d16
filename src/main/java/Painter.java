import javax.microedition.lcdui.Graphics;

/**
 * The one drawing object (SystemUtil.renderer). Display2.paint hands it the Graphics of each
 * frame, the same one SystemUtil.graphics holds, so Text and Images draws share its translation
 * and clip.
 */
public final class Painter {
    Graphics graphics;

    void translate(final int dx, final int dy) {
        // Translation accumulates on the shared Graphics, so every later draw is shifted until the
        // caller undoes it.
        graphics.translate(dx, dy);
    }

    void setClip(final int x, final int y, final int w, final int h) {
        // This replaces the clip outright, while the Images helpers narrow it with clipRect.
        graphics.setClip(x, y, w, h);
    }

    void setColor(final int rgb) {
        graphics.setColor(rgb);
    }

    void fillRect(final int x, final int y, final int w, final int h) {
        graphics.fillRect(x, y, w, h);
    }

    void drawLine(final int x1, final int y1, final int x2, final int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    void fillArc(final int x, final int y, final int w, final int h, final int start, final int arc) {
        graphics.fillArc(x, y, w, h, start, arc);
    }

    void fillTriangle(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    // Some callers draw image slots that may not be loaded, so a missing image draws nothing.
    void drawImage(final Bitmap bitmap, final int x, final int y, final int anchor) {
        if (bitmap != null && bitmap.image != null) {
            graphics.drawImage(bitmap.image, x, y, anchor);
        }
    }

    // Text in the colour set last, unlike Text.drawText, which sets the colour of the font id.
    void drawString(final int font, final String s, final int x, final int y, final int anchor) {
        // The font stays set on the shared Graphics after this call.
        graphics.setFont(Text.font(font));
        // An anchor of 0 is passed on as TOP | LEFT.
        graphics.drawString(s, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /**
     * Darkens the area by half; Backdrop.drawRings draws over the finished world, which must
     * still show through.
     */
    void darken(final int x, final int y, final int w, final int h) {
        // Level 8 is alpha 136 of 255.
        Images.fadeScreen(x, y, w, h, 8);
    }
}
