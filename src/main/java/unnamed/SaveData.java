package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Save game state

public class SaveData {
    public static final byte[] validIds = new byte[] { 1,  2,  3,  4,  5,  6,  7,  8,  9,  10,
                                                       11, 12, 13, 17, 18, 19, 20, 21, 22, 23,
                                                       24, 25, 26, 27, 28, 29, 33, 34, 35, 36,
                                                       37, 38, 39, 40, 41, 42, 43, 44, 45, 49,
                                                       50, 51, 52, 53, 54, 55, 56, 57, 58, 59,
                                                       60, 61 };

    public static int version = 0;
    public static int revision = 0;
    public static int lastScore;
    public static int lastLevel;
    public static boolean dirty = false;
    private static SaveData instance = null;

    private SaveData() {
    }

    public static final SaveData getInstance() {
        if (instance == null) {
            instance = new SaveData();
        }
        return instance;
    }

    /**
     * Starts at a random slot and steps forward, wrapping at the end, to the next nonzero entry,
     * then zeroes it so each id is handed out once. Zero works as the taken mark only because
     * validIds holds no 0. The pool must still hold a nonzero entry, or the loop never ends.
     */
    public final byte takeRandomByte(byte[] pool) {
        int idx = GameMain.randomInt(validIds.length);
        while (pool[idx] == 0) {
            idx++;
            if (idx == validIds.length) {
                idx = 0;
            }
        }
        byte val = pool[idx];
        pool[idx] = 0;
        return val;
    }

    /**
     * Field order must match writeTo exactly: int, int, boolean, int, int, then 24 + 4 + 7*32
     * bytes, 269 bytes in all.
     */
    public final void readFrom(DataInputStream data) throws IOException {
        version = data.readInt();
        revision = data.readInt();
        dirty = data.readBoolean();
        lastLevel = data.readInt();
        lastScore = data.readInt();

        for (int i = 0; i < keyBuffer.length; i++) {
            keyBuffer[i] = data.readByte();
        }
        for (int i = 0; i < header.length; i++) {
            header[i] = data.readByte();
        }
        for (int row = 0; row < blocks.length; row++) {
            for (int col = 0; col < blocks[row].length; col++) {
                blocks[row][col] = data.readByte();
            }
        }
    }

    public final void writeTo(DataOutputStream data) throws IOException {
        // Set before writing, so every stored record says true and the main menu enables item 0
        // after any save.
        dirty = true;
        data.writeInt(version);
        data.writeInt(revision);
        data.writeBoolean(dirty);
        data.writeInt(lastLevel);
        data.writeInt(lastScore);

        for (int i = 0; i < keyBuffer.length; i++) {
            data.writeByte(keyBuffer[i]);
        }
        for (int i = 0; i < header.length; i++) {
            data.writeByte(header[i]);
        }
        for (int row = 0; row < blocks.length; row++) {
            for (int col = 0; col < blocks[row].length; col++) {
                data.writeByte(blocks[row][col]);
            }
        }
    }

    public final void reset() {
        byte[] pool = new byte[validIds.length];
        // Each reset bumps version and refills every array from a fresh pool copy.
        version++;
        System.arraycopy(validIds, 0, pool, 0, validIds.length);

        for (int i = 0; i < header.length; i++) {
            header[i] = 0;
        }
        for (int j = 0; j < keyBuffer.length; j++) {
            keyBuffer[j] = 0;
        }
        for (int row = 0; row < blocks.length; row++) {
            for (int col = 0; col < blocks[row].length; col++) {
                blocks[row][col] = 0;
            }
        }

        // Each row r gets r+1 ids, 1+2+…+7 = 28 in total, and keyBuffer then takes 24 more. That
        // makes 52 draws, exactly validIds.length, so the pool ends empty. Enlarging any array
        // past that makes takeRandomByte spin forever.
        for (int row = 0; row < blocks.length; row++) {
            for (int col = 0; col < row + 1; col++) {
                blocks[row][col] = takeRandomByte(pool);
                // Entries left of the diagonal are offset by 64. The largest id is 61, so 61+64 =
                // 125 still fits in a signed byte.
                if (col < row) {
                    blocks[row][col] += 64;
                }
            }
        }
        lastLevel = -1;
        // lastScore starts at keyBuffer.length, 24.
        lastScore = keyBuffer.length;
        for (int i = 0; i < keyBuffer.length; i++) {
            keyBuffer[i] = takeRandomByte(pool);
            keyBuffer[i] += 64;
        }
    }

    public byte[] keyBuffer = new byte[24];
    public byte[] header = new byte[4];
    public byte[][] blocks = new byte[7][32];
}
