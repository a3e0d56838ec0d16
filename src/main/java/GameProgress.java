import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The player's progress (levels reached, level records, collected items, options) and its record
 * stores, plus the level-end steps and resource slots the engine calls. All static; Config.storage
 * is an instance only because runScript calls Config.storage.flush(6).
 */
public final class GameProgress {
    // Record store ids (SystemUtil keeps each in its own store, data in record 1).
    private static final int PROGRESS = 1;
    private static final int OPTIONS = 2;
    // The id runScript op 7 flushes right after changing the level records and unlockMask.
    private static final int RECORDS = 6;
    // Rows of each collected-item table: more than the items of the whole level set.
    private static final int ITEM_ROWS = 32;

    // 0 story, 1 replay of a level group, 2 challenge.
    static int playMode;
    // The HUD shows the elapsed time when this is 2; Config.startLevel sets it from playMode.
    static int timerMode;
    // The furthest story level reached (below 100) and the level to continue at.
    static int highestLevel;
    static int lastLevel;
    static int levelDone;
    static String[] messageLines;
    // The number tags of the special attack targets.
    static String[] labels = {"1", "2", "3", "4", "5", "6", "7", "8", "9"};
    static Object saveData;
    static Object activePopup;
    static boolean showHelp;
    static int[][] levelItems;
    // Collected items by type 0, 1, 2: rows {arenaLevel + 1, posX}; a 0 first value is a free row.
    static int[][] bonusKeys = new int[ITEM_ROWS][2];
    static int[][] rareKeys = new int[ITEM_ROWS][2];
    static int[][] unlockFlags = new int[ITEM_ROWS][2];
    static int unlockMask;
    static int[][] progressFlags = new int[7][1];
    private static boolean audioLoaded;

    /**
     * Reads the saved progress and options; call it once the level table is loaded, because the
     * level records get one row per level group (GameScreen.levelTotal). A missing or empty store
     * leaves that part at its defaults. Layout (DataOutputStream):
     * store 1: int highestLevel, int lastLevel, short maxHealth, short maxMana,
     *   int achievedBits[0], int achievedBits[1], 7 x int progressFlags[i][0],
     *   then for bonusKeys, rareKeys, unlockFlags: short rows, rows x (int level + 1, int posX);
     * store 2: the bytes of Config.settings;
     * store 6: int unlockMask, short groups, groups x 3 ints of GameScreen.levelRecords.
     */
    static void load() {
        // Defaults come first: a missing store keeps them, and fields past the end of a short
        // store read as 0.
        setDefaults(true);
        defaultOptions();
        DataReader in = open(PROGRESS);
        if (in != null) {
            highestLevel = in.readInt();
            lastLevel = in.readInt();
            // Stored as shorts: a cap of 40000 comes back as -25536, and setDefaults(false) below
            // then resets it.
            GameScreen.maxHealth = in.readShort();
            GameScreen.maxMana = in.readShort();
            GameScreen.achievedBits[0] = in.readInt();
            GameScreen.achievedBits[1] = in.readInt();
            for (int i = 0; i < progressFlags.length; i++) {
                progressFlags[i][0] = in.readInt();
            }
            readTable(in, bonusKeys);
            readTable(in, rareKeys);
            readTable(in, unlockFlags);
            in.close();
            // Broken data may hold caps of 0.
            setDefaults(false);
        }
        final byte[] options = SystemUtil.loadRecord(OPTIONS);
        if (options != null) {
            // A shorter saved array keeps the defaults for the rest, and extra bytes are ignored:
            // 3 saved bytes leave settings[3] and [4] as they were.
            System.arraycopy(options, 0, Config.settings, 0, Math.min(options.length, Config.settings.length));
        }
        in = open(RECORDS);
        if (in != null) {
            unlockMask = in.readInt();
            // Signed: a negative count reads no rows.
            final int groups = in.readShort();
            for (int i = 0; i < groups; i++) {
                for (int j = 0; j < 3; j++) {
                    final int v = in.readInt();
                    // Rows past the current level table (older data) are read and dropped.
                    if (i < GameScreen.levelRecords.length) {
                        GameScreen.levelRecords[i][j] = v;
                    }
                }
            }
            in.close();
        }
    }

    private static DataReader open(final int recordId) {
        final byte[] data = SystemUtil.loadRecord(recordId);
        // Null when the store has no data, and load then skips that part.
        return data == null ? null : new DataReader(new DataInputStream(new ByteArrayInputStream(data)));
    }

    private static void readTable(final DataReader in, final int[][] table) {
        final int rows = in.readShort();
        // Rows past the table's size are still read, so the next table starts at the right place;
        // a saved table of 40 rows keeps its first 32.
        for (int i = 0; i < rows; i++) {
            final int level = in.readInt();
            final int posX = in.readInt();
            if (i < table.length) {
                table[i][0] = level;
                table[i][1] = posX;
            }
        }
    }

    // The main menu offers continue once a level end has moved the story on.
    static boolean hasSavedGame() {
        return lastLevel > 0 || highestLevel > 0;
    }

    /**
     * Before a run from the menus. With progress true (a new game) the progress in memory goes
     * back to a new game's, options apart; the stores keep the old game until the next save.
     * Either way the level-end state of an earlier run is dropped.
     */
    static void setDefaults(final boolean progress) {
        if (progress) {
            highestLevel = 0;
            lastLevel = 0;
            unlockMask = 0;
            Images.fill(GameScreen.achievedBits, 0);
            for (int i = 0; i < ITEM_ROWS; i++) {
                Images.fill(bonusKeys[i], 0);
                Images.fill(rareKeys[i], 0);
                Images.fill(unlockFlags[i], 0);
            }
            for (int i = 0; i < progressFlags.length; i++) {
                Images.fill(progressFlags[i], 0);
            }
            // Dropped so the check below allocates them again, zeroed.
            GameScreen.levelRecords = null;
        }
        // The records need the level table: one row per level group.
        if (GameScreen.levelRecords == null || GameScreen.levelRecords.length != GameScreen.levelTotal) {
            GameScreen.levelRecords = new int[GameScreen.levelTotal][3];
        }
        // Max health and mana; 0 would leave the hero dead and divide the HUD bars by zero.
        if (progress || GameScreen.maxHealth <= 0 || GameScreen.maxMana <= 0) {
            GameScreen.maxHealth = 200;
            GameScreen.maxMana = 100;
        }
        levelDone = 0;
        GameScreen.levelCleared = false;
    }

    // Option 2 sound (0 off, 1 music, 2 effects, 3 all) and option 4 tutorials start on.
    private static void defaultOptions() {
        // Options 2 and 4 are indexed, so at least 5 bytes are needed.
        if (Config.settings == null || Config.settings.length < 5) {
            Config.settings = new byte[5];
        }
        // Only options 2 and 4 are reset; the other bytes keep their values.
        Config.settings[2] = 3;
        Config.settings[4] = 1;
    }

    static void saveSettings() {
        write(OPTIONS);
    }

    /**
     * Op 7 calls this when a level's finish is reached, after it moved lastLevel, highestLevel and
     * the records on: the level counts as cleared and the progress is written.
     */
    static void save() {
        GameScreen.levelCleared = true;
        // Set before the write; clearLevel later turns it into levelDone.
        updateProgress();
    }

    // After a run's results (best time, challenge bits, records) changed.
    static void updateProgress() {
        // Best time and bits go to store 1, and the records and unlockMask to store 6.
        write(PROGRESS);
        write(RECORDS);
    }

    // levelDone tells the replay mode whether the last level of the group was cleared.
    static void clearLevel() {
        // Reads and clears the flag in one step, so each cleared level counts once.
        levelDone = GameScreen.levelCleared ? 1 : 0;
        GameScreen.levelCleared = false;
    }

    // SystemUtil cannot delete a store, so clearing writes the defaults over every store.
    static void clearProgress() {
        setDefaults(true);
        defaultOptions();
        write(PROGRESS);
        write(OPTIONS);
        write(RECORDS);
    }

    /**
     * Ids other than 1, 2 and 6 write nothing.
     */
    void flush(final int recordId) {
        write(recordId);
    }

    private static void write(final int recordId) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        try {
            switch (recordId) {
                case PROGRESS:
                    out.writeInt(highestLevel);
                    out.writeInt(lastLevel);
                    out.writeShort(GameScreen.maxHealth);
                    out.writeShort(GameScreen.maxMana);
                    out.writeInt(GameScreen.achievedBits[0]);
                    out.writeInt(GameScreen.achievedBits[1]);
                    for (int i = 0; i < progressFlags.length; i++) {
                        out.writeInt(progressFlags[i][0]);
                    }
                    writeTable(out, bonusKeys);
                    writeTable(out, rareKeys);
                    writeTable(out, unlockFlags);
                    break;
                case OPTIONS:
                    // Raw bytes with no length; load copies as many bytes as both arrays hold.
                    out.write(Config.settings, 0, Config.settings.length);
                    break;
                case RECORDS:
                    out.writeInt(unlockMask);
                    // A null table writes 0 groups, which load reads back as no rows.
                    final int groups = GameScreen.levelRecords == null ? 0 : GameScreen.levelRecords.length;
                    out.writeShort(groups);
                    for (int i = 0; i < groups; i++) {
                        for (int j = 0; j < 3; j++) {
                            out.writeInt(GameScreen.levelRecords[i][j]);
                        }
                    }
                    break;
                default:
                    // Returns before saveRecord, so no store is touched.
                    return;
            }
            out.flush();
        }
        catch (IOException ex) {
            // A ByteArrayOutputStream does not fail.
        }
        final byte[] data = bytes.toByteArray();
        SystemUtil.saveRecord(recordId, data, data.length);
    }

    private static void writeTable(final DataOutputStream out, final int[][] table) throws IOException {
        // Always ITEM_ROWS rows, free rows included, so load fills the same rows.
        out.writeShort(table.length);
        for (int i = 0; i < table.length; i++) {
            out.writeInt(table[i][0]);
            out.writeInt(table[i][1]);
        }
    }

    static void clearSlot(final int slot) {
        // imageWidth and imageHeight give 0 for the slot from now on.
        Config.images[slot] = null;
    }

    static void loadResource(final String path, final int slot) {
        Config.images[slot] = SystemUtil.loadImage(path);
    }

    // Load step 1 runs on every level load; the bank is read only the first time.
    static void prepareAudio() {
        if (audioLoaded) {
            return;
        }
        final DataReader in = SystemUtil.openResource("/snd");
        // audioLoaded stays false when "/snd" is missing, so the next load tries again.
        if (in != null) {
            SlotCache.load(in);
            in.close();
            audioLoaded = true;
        }
    }

    /**
     * A "press to continue" mark: a small down-pointing triangle, white with a black edge so it
     * shows on the black intro screen and on the dialog box, blinking twice a second.
     */
    static void drawPrompt(final int x, final int y, final int anchor) {
        // Bit 0 of time / 250 flips every 250 ms, and the mark is drawn while it is 0: at 0-249 ms
        // and 500-749 ms.
        if ((SystemUtil.getTimeMillis() / 250 & 1) != 0) {
            return;
        }
        final int w = 12;
        final int h = 7;
        int left = x;
        int top = y;
        // Anchors as in Graphics: HCENTER and VCENTER shift by half of the 12 x 7 size, RIGHT and
        // BOTTOM by all of it; otherwise x, y is the top-left corner.
        if ((anchor & Graphics.HCENTER) != 0) {
            left -= w / 2;
        }
        else if ((anchor & Graphics.RIGHT) != 0) {
            left -= w;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            top -= h;
        }
        else if ((anchor & Graphics.VCENTER) != 0) {
            top -= h / 2;
        }
        final Painter painter = SystemUtil.getRenderer();
        painter.setColor(0);
        painter.fillTriangle(left, top, left + w, top, left + w / 2, top + h);
        painter.setColor(0xFFFFFF);
        // Drawn over the black one and inset 2 px at the sides, 1 px at the top and 2 px at the
        // tip, which leaves the edge: 8 px wide inside 12.
        painter.fillTriangle(left + 2, top + 1, left + w - 2, top + 1, left + w / 2, top + h - 2);
    }
}
