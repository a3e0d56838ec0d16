import javax.microedition.lcdui.Image;

/**
 * An image of the image table; callers read its size through image.
 */
public final class Bitmap {
    Image image;

    /**
     * Keeps the reference it is given; Config.imageWidth and imageHeight read the size from it.
     */
    Bitmap(final Image image) {
        this.image = image;
    }
}
