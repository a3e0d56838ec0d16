import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One layer of a level (resource "/a" + id): a tile map, and for the actor layer also its
 * regions, scripts, actors, boxes and path graph. A tile value holds a palette index in its low 4
 * bits (0 is transparent, so the layers behind show through), 0xF0000 when solid and 0x100000 for
 * the terrain flag (water).
 */
public final class Stage {
    /** Layers loaded since the last unloadAll, so it can drop their caches. */
    private static final Vector loaded = new Vector();

    int width;
    int height;
    int tileSize;
    int columns;
    private int rows;
    private int[] tiles;
    private int[] palette;
    /** The whole layer drawn once; dropped to free memory and built again when drawn. */
    Image cache;
    /** Rows of 5: x, y, width, height in tiles, then scriptId << 8 | lock bits. */
    int[] regions;
    short[][] scripts;
    int startNode;
    ActorData[] actors;
    /** 4 per box: left, top, width, height in pixels. */
    short[] boxes;
    short[] nodeX;
    short[] nodeY;
    short[] nodeType;
    short[] nodeFlags;
    short[] nodeLink;
    short[] nodeLinkCount;
    short[] linkTarget;

    /**
     * Layout of name + id: short columns; short rows; byte tileSize; byte paletteSize;
     * paletteSize x int rgb; columns * rows x int tile value, row by row; short regionCount;
     * regionCount x 5 int (the regions); short scriptCount; per script: short length, length
     * x short; short startNode; short actorCount; actorCount x 16-byte actor record
     * (ActorData.load); short boxCount; boxCount x 4 short; short nodeCount; nodeCount x 6 short
     * (x, y, type, flags, first link, link count); short linkCount; linkCount x short target node.
     */
    static Stage loadStage(final String name, final int id) {
        final DataReader in = SystemUtil.openResource(name + id);
        final Stage s = new Stage();
        s.columns = in.readShort();
        s.rows = in.readShort();
        s.tileSize = in.readByte();
        // Pixel size of the layer: 40 columns of 16-pixel tiles make it 640 wide.
        s.width = s.columns * s.tileSize;
        s.height = s.rows * s.tileSize;
        s.palette = new int[in.readByte()];
        for (int i = 0; i < s.palette.length; i++) {
            s.palette[i] = in.readInt();
        }
        s.tiles = new int[s.columns * s.rows];
        for (int i = 0; i < s.tiles.length; i++) {
            s.tiles[i] = in.readInt();
        }
        s.regions = new int[in.readShort() * 5];
        for (int i = 0; i < s.regions.length; i++) {
            s.regions[i] = in.readInt();
        }
        s.scripts = new short[in.readShort()][];
        for (int i = 0; i < s.scripts.length; i++) {
            s.scripts[i] = readShorts(in, in.readShort());
        }
        s.startNode = in.readShort();
        s.actors = new ActorData[in.readShort()];
        for (int i = 0; i < s.actors.length; i++) {
            (s.actors[i] = new ActorData()).load(in);
        }
        s.boxes = readShorts(in, in.readShort() * 4);
        final int nodes = in.readShort();
        s.nodeX = new short[nodes];
        s.nodeY = new short[nodes];
        s.nodeType = new short[nodes];
        s.nodeFlags = new short[nodes];
        s.nodeLink = new short[nodes];
        s.nodeLinkCount = new short[nodes];
        for (int i = 0; i < nodes; i++) {
            s.nodeX[i] = in.readShort();
            s.nodeY[i] = in.readShort();
            s.nodeType[i] = in.readShort();
            s.nodeFlags[i] = in.readShort();
            s.nodeLink[i] = in.readShort();
            s.nodeLinkCount[i] = in.readShort();
        }
        s.linkTarget = readShorts(in, in.readShort());
        in.close();
        // The list keeps each layer reachable until unloadAll clears it.
        loaded.addElement(s);
        return s;
    }

    private static short[] readShorts(final DataReader in, final int count) {
        final short[] a = new short[count];
        for (int i = 0; i < count; i++) {
            a[i] = in.readShort();
        }
        return a;
    }

    static void unloadAll() {
        for (int i = 0; i < loaded.size(); i++) {
            ((Stage)loaded.elementAt(i)).cache = null;
        }
        loaded.removeAllElements();
    }

    // The old layers are unreachable once loadSprites has replaced them; collect them before the
    // new caches are built.
    static void prepare() {
        System.gc();
    }

    /**
     * Builds the cache. The screen size and the scale (always 1) are not needed: the cache holds
     * the whole layer at one pixel per pixel.
     */
    void draw(final int w, final int h, final int a, final int b) {
        // One int per map pixel: a 640 x 480 layer takes 307200 ints, 1228800 bytes.
        final int[] rgb = new int[width * height];
        for (int i = 0; i < tiles.length; i++) {
            // Index 0 stays fully transparent; any other palette colour is forced opaque.
            final int colour = (tiles[i] & 15) == 0 ? 0 : 0xFF000000 | palette[tiles[i] & 15];
            // First pixel of tile i. With 40 columns, tile size 16 and width 640, tile 41 starts
            // at 1 * 16 * 640 + 1 * 16 = 10256.
            final int first = i / columns * tileSize * width + i % columns * tileSize;
            for (int row = 0; row < tileSize; row++) {
                for (int col = 0; col < tileSize; col++) {
                    rgb[first + row * width + col] = colour;
                }
            }
        }
        // Alpha is kept, so transparent tiles let the layers drawn earlier show through.
        cache = Image.createRGBImage(rgb, width, height, true);
    }

    /** Draws the layer with its top-left corner at (-camX, -camY). */
    void draw(final int camX, final int camY) {
        if (cache == null) {
            draw(width, height, 1, 1);
        }
        // The whole layer is drawn every time; the clip discards what falls off screen.
        SystemUtil.graphics.drawImage(cache, -camX, -camY, Graphics.TOP | Graphics.LEFT);
    }

    /** Tile value at a pixel, -1 outside the map. */
    int getTile(final int px, final int py) {
        if (px < 0 || py < 0 || px >= width || py >= height) {
            return -1;
        }
        return tiles[py / tileSize * columns + px / tileSize];
    }

    /**
     * Walks the tiles under the segment from (x1, y1) to (x2, y2), or the other way round when
     * forward is false, and returns (value & mask) | cell index of the first tile whose value &
     * mask is not 0, or 0. Outside the map counts as solid, reported at the nearest map cell.
     */
    int traceLine(final int x1, final int y1, final int x2, final int y2, final boolean forward, final int mask) {
        // Samples at most a tile apart meet every tile of an axis-parallel segment.
        final int n = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) / tileSize + 1;
        // n + 1 samples include both ends: from x 0 to 40 with 16-pixel tiles, n is 3 and the
        // samples fall at 0, 13, 26 and 40.
        for (int k = 0; k <= n; k++) {
            // Going backwards makes the first hit the one nearest (x2, y2).
            final int i = forward ? k : n - k;
            final int px = x1 + (x2 - x1) * i / n;
            final int py = y1 + (y2 - y1) * i / n;
            int value = getTile(px, py);
            if (value == -1) {
                // Off-map points count only when the mask includes bits of 0xF0000.
                value = 0xF0000;
            }
            if ((value & mask) != 0) {
                // Off-map points are clamped to the nearest cell on the map, so the index stays
                // within the tiles.
                final int col = Math.max(0, Math.min(columns - 1, px / tileSize));
                final int row = Math.max(0, Math.min(rows - 1, py / tileSize));
                // & binds tighter than |, so the flag bits sit above the cell index. Cell indexes
                // must stay below 0x10000, or they mix with the flags. A hit is never 0, because
                // its flag bits are set.
                return value & mask | row * columns + col;
            }
        }
        return 0;
    }

    /** The region whose rectangle holds the cell and is not locked, or -1. */
    int regionAt(final int col, final int row) {
        for (int r = 0; r < regions.length; r += 5) {
            // Bit 0 of the fifth int locks a region. Among overlapping regions, the first in file
            // order wins.
            if ((regions[r + 4] & 1) == 0 && col >= regions[r] && row >= regions[r + 1]
                && col < regions[r] + regions[r + 2] && row < regions[r + 1] + regions[r + 3]) {
                return r / 5;
            }
        }
        return -1;
    }

    // Scripts ask for the row of a script that may have none (-1); that is no row to change.
    void setLocked(final int row, final boolean locked) {
        if (row < 0 || row >= regions.length / 5) {
            return;
        }
        if (locked) {
            // Only bit 0 changes; the script id in the upper bits is kept.
            regions[row * 5 + 4] |= 1;
        } else {
            regions[row * 5 + 4] &= ~1;
        }
    }
}
