/*
 * Wraps the MIDP platform calls the game uses behind static helpers: fonts, sleeping and time,
 * application properties, resource and connection streams, record-store saves, image creation and
 * sound channels. Persistent data lives in one record store per id, named "RMS" plus the id,
 * holding a single record with ID 1; loadRecord returns null and saveRecord stays silent on any
 * failure. openDataStream, openResource and loadImage return null instead of throwing, so callers
 * test the result. initFonts must run before the font helpers, which index the fonts array.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SystemUtil {
    static Graphics graphics;
    static final Painter renderer = new Painter();
    static Font[] fonts;
    private static int busyCount = 0;

    /**
     * All fonts use the system face: even entries are plain and odd ones bold, in small (8),
     * medium (0) and large (16) sizes, following the MIDP Font constants.
     */
    static void initFonts() {
        (SystemUtil.fonts = new Font[6])[0] = Font.getFont(0, 0, 8);
        SystemUtil.fonts[1] = Font.getFont(0, 1, 8);
        SystemUtil.fonts[2] = Font.getFont(0, 0, 0);
        SystemUtil.fonts[3] = Font.getFont(0, 1, 0);
        SystemUtil.fonts[4] = Font.getFont(0, 0, 16);
        SystemUtil.fonts[5] = Font.getFont(0, 1, 16);
    }

    public static void refresh() {
        Display2.repaintScreen();
    }

    public static void sleep(final int ms) {
        // Zero or negative waits just yield the thread; an interrupt ends the sleep early without
        // error.
        if (ms <= 0) {
            Thread.yield();
            return;
        }
        try {
            Thread.sleep(ms);
        }
        catch (InterruptedException ex) {}
    }

    public static long getTimeMillis() {
        return System.currentTimeMillis();
    }

    public static void arraycopy(final Object src, final int srcPos, final Object dst, final int dstPos, final int len) {
        System.arraycopy(src, srcPos, dst, dstPos, len);
    }

    public static String getAppProperty2(final String name) {
        return ((MIDlet)PlatformMIDlet.instance).getAppProperty(name);
    }

    public static String getVersion() {
        return ((MIDlet)PlatformMIDlet.instance).getAppProperty("MIDlet-Version");
    }

    public static void openUrlAndExit(final String url) {
        // Audio is stopped and errors from the platform request are ignored; after a 300 ms pause
        // the MIDlet is destroyed whether or not the request succeeded.
        Channel.stopAll();
        try {
            ((MIDlet)PlatformMIDlet.instance).platformRequest(url);
        }
        catch (Exception ex) {}
        sleep(300);
        PlatformMIDlet.instance.destroyApp(true);
    }

    public static DataReader openDataStream(final String url) {
        try {
            final DataInputStream dis = Connector.openDataInputStream(url);
            final DataReader dataReader = new DataReader(dis);
            return dataReader;
        }
        catch (Throwable t) {
            return null;
        }
    }

    public static DataReader openResource(final String name) {
        final InputStream is;
        // Lookup goes through the MIDlet's class, so names resolve relative to its package unless
        // they start with '/'.
        if ((is = ((Object)PlatformMIDlet.instance).getClass().getResourceAsStream(name)) == null) {
            return null;
        }
        return new DataReader(new DataInputStream(is));
    }

    public static byte[] loadRecord(final int recordId) {
        byte[] data = null;
        data = readRecordStore("RMS" + recordId, 0);
        return data;
    }

    public static void saveRecord(final int recordId, final byte[] data, final int length) {
        try {
            writeRecordStore("RMS" + recordId, 0, data, length);
        }
        catch (Exception ex) {}
    }

    private static byte[] readRecordStore(final String name, final int recordId) {
        RecordStore rs = null;
        try {
            // The store is opened without create, so a missing store throws and ends as null; the
            // finally closes the store on every path.
            if ((rs = RecordStore.openRecordStore(name, false)).getNumRecords() < 1) {
                return null;
            }
            final byte[] data = rs.getRecord(1);
            return data;
        }
        catch (Exception ex3) {
            return null;
        }
        finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                }
                catch (RecordStoreException ex5) {}
            }
        }
    }

    private static void writeRecordStore(final String name, final int recordId, final byte[] data, final int length) {
        RecordStore rs = null;
        try {
            final int recordCount;
            // With no records the padding loop runs zero times and addRecord creates record 1;
            // otherwise record 1 is overwritten with the first length bytes.
            if ((recordCount = (rs = RecordStore.openRecordStore(name, true)).getNumRecords()) < 1) {
                for (int i = 0, n = 1 - recordCount - 1; i < n; ++i) {
                    rs.addRecord(data, 0, 1);
                }
                rs.addRecord(data, 0, length);
            }
            else {
                rs.setRecord(1, data, 0, length);
            }
        }
        catch (Exception ex) {}
        finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            }
            catch (RecordStoreException ex4) {}
        }
    }

    public static Channel createSlot(final int type, final byte[] data) {
        return new SoundClip(type, data);
    }

    public static Painter getRenderer() {
        return SystemUtil.renderer;
    }

    public static int getScreenWidth() {
        return Config.screenWidth;
    }

    public static int getScreenHeight() {
        return Config.screenHeight;
    }

    public static Bitmap createImageFromBytes(final byte[] data, final int offset, final int length) {
        // Decode errors are not caught here, unlike loadImage.
        final Image image = Image.createImage(data, offset, length);
        return new Bitmap(image);
    }

    public static Bitmap loadImage(final String path) {
        final InputStream is;
        final Image image;
        if ((is = ((Object)PlatformMIDlet.instance).getClass().getResourceAsStream(path)) == null) {
            return null;
        }
        if ((image = readImage(is)) == null) {
            return null;
        }
        return new Bitmap(image);
    }

    private static Image readImage(final InputStream is) {
        try {
            final Image image = Image.createImage(is);
            // Pauses 50 ms after each decode; the finally closes the stream even when decoding
            // fails.
            sleep(50);
            return image;
        }
        catch (Exception ex) {
            return null;
        }
        finally {
            try {
                is.close();
            }
            catch (Exception ex2) {}
        }
    }

    public static Bitmap createImageFromRgb(final int[] rgb, final int width, final int height, final boolean processAlpha) {
        final Image image = Image.createRGBImage(rgb, width, height, true);
        return new Bitmap(image);
    }

    public static void setReady() {
        Display2.ready = true;
    }

    public static int getFontHeight(final int style) {
        final Font font;
        // Returns the height of the medium plain font whatever style is passed.
        return (font = SystemUtil.fonts[2]).getHeight();
    }

    public static int getStringWidth(final int style, final String text) {
        final Font font;
        // style indexes fonts directly, so it must be 0 to 5, and initFonts must have run.
        return (font = SystemUtil.fonts[style]).stringWidth(text);
    }

    public static void incrementBusy() {
        ++busyCount;
    }
}
