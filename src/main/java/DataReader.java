import java.io.DataInputStream;
import java.io.IOException;

/**
 * DataInputStream without checked exceptions: the loaders call it outside any try block. After a
 * failed read (a short or broken stream) reads give 0 or "", so count-driven loops still end.
 */
public final class DataReader {
    private final DataInputStream in;

    DataReader(final DataInputStream in) {
        this.in = in;
    }

    byte readByte() {
        try {
            return in.readByte();
        }
        catch (IOException ex) {
            return 0;
        }
    }

    int readUnsignedByte() {
        try {
            return in.readUnsignedByte();
        }
        catch (IOException ex) {
            return 0;
        }
    }

    short readShort() {
        try {
            // Signed: 0xFFFF reads as -1, so counts above 32767 come back negative.
            return in.readShort();
        }
        catch (IOException ex) {
            return 0;
        }
    }

    int readInt() {
        try {
            return in.readInt();
        }
        catch (IOException ex) {
            return 0;
        }
    }

    void readFully(final byte[] b) {
        try {
            // A failed read is silent, and b may be only partly filled.
            in.readFully(b);
        }
        catch (IOException ex) {}
    }

    String readString() {
        try {
            // A 2-byte length, then modified UTF-8, as DataOutputStream.writeUTF writes it.
            return in.readUTF();
        }
        catch (IOException ex) {
            return "";
        }
    }

    void close() {
        try {
            in.close();
        }
        catch (IOException ex) {}
    }
}
