/**
 * Plays sound channels by key index 0 to 12. load builds the channel list and maps each key to a
 * channel and a priority. use starts the channel for a key and stops the one it started before.
 * activeSlot holds the playing channel's index and activeIndex the key that started it; releaseAll
 * stops every channel and clears both.
 */
public final class SlotCache {
    private static final int[] codeTable = {0, 1, 4, -1, -1, -1, -1, 2, -1};
    private static int quota = 100;
    private static int loadedCount = 0;
    private static int[] slotIndex;
    private static int[] priority;
    private static Channel[] slots;
    private static int activeSlot = -1;
    private static int activeIndex = -1;

    static {
        byte[] levels = {33, 66, 100};
    }

    public static void use(int index) {
        if (slots == null || index < 0 || index >= 13) {
            return;
        }
        if (quota == 0) {
            return;
        }
        if (Config.getOption(2) == 0) {
            return;
        }
        int slot = index;
        // Unmapped keys keep slotIndex 0, and load never fills slots[0], so those keys return at
        // the null check.
        int channelIndex = slotIndex[slot];
        Channel channel = slots[channelIndex];
        if (channel == null) {
            return;
        }
        int remaining = Config.getOption(2);
        // remaining is option 2 minus one, so option 1 plays only keys 0 and 1, and option 2 skips
        // key 1.
        if (--remaining == 0 && slot > 1 || remaining == 1 && slot <= 1 && slot > 0) {
            return;
        }
        if (activeSlot >= 0) {
            // A lower priority number wins: while a channel plays, a key whose priority is equal
            // or higher is dropped. All keys of one channel share its priority, so a playing
            // channel is not restarted.
            if (slots[activeSlot].isPlaying() && activeIndex >= 0 && priority[slot] >= priority[activeIndex]) {
                return;
            }
            if (channelIndex != activeSlot && activeSlot >= 0) {
                Channel other = slots[activeSlot];
                if (other != null) {
                    other.stop();
                }
                activeSlot = -1;
            }
        }
        channel.play();
        activeSlot = channelIndex;
        activeIndex = slot;
    }

    public static void releaseAll() {
        if (slots == null) {
            return;
        }
        for (int i = 0; i < slots.length; i++) {
            Channel channel = slots[i];
            if (channel != null && channel.isPlaying()) {
                channel.stop();
            }
        }
        activeSlot = -1;
        activeIndex = -1;
    }

    public static void load(DataReader reader) {
        slotIndex = new int[13];
        priority = new int[13];
        short slotCount = reader.readShort();
        // Slot 0 stays null, so 0 in slotIndex can mean no channel.
        slots = new Channel[slotCount + 1];
        for (int i = 1; i <= slotCount; i++) {
            byte type = reader.readByte();
            int codeValue = 0;
            byte[] data = null;
            switch (type) {
                case 1:
                    codeValue = 1;
                    short length = reader.readShort();
                    data = new byte[length];
                    reader.readFully(data);
                    break;
                case 2:
                case 7:
                    codeValue = 0;
                    length = reader.readShort();
                    data = new byte[length];
                    reader.readFully(data);
                    break;
                case 4:
                    length = reader.readShort();
                    data = new byte[length];
                    reader.readFully(data);
                    // Type 4 records carry an extra byte after the data, mapped through codeTable,
                    // so that byte must be 0 to 8.
                    codeValue = codeTable[reader.readUnsignedByte()];
                    break;
                default:
                    break;
            }
            // Types other than 1, 2, 4 and 7 read no data and get code 0 with null data.
            Channel channel = SystemUtil.createSlot(codeValue, data);
            slots[i] = channel;
            byte prio = reader.readByte();
            int keyCount = reader.readShort();
            while (keyCount-- > 0) {
                byte keyChar = reader.readByte();
                int keyCode = keyChar;
                // Key bytes index the 13-entry arrays, so they must be 0 to 12; a later channel
                // that lists the same key takes it over.
                slotIndex[keyCode] = i;
                priority[keyCode] = prio;
                // Keys 0 and 1 request looping (-1) and others play once; when a channel has
                // several keys, the last one read sets its loop count.
                channel.setLoopCount(keyCode <= 1 ? -1 : 1);
            }
            // The trailing short of each record is read and discarded so the next record starts at
            // the right byte.
            reader.readShort();
        }
    }
}
