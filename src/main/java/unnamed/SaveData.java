/*
 * Holds one saved deal and its counters, deals it afresh, and reads or writes it as a fixed
 * sequence of fields. reset draws ids at random and without repeats from a copy of validIds
 * through takeRandomByte, filling seven columns with 1 to 7 entries and then the 24-entry stock.
 * readFrom and writeTo must keep the same field order. The counters are static, while the arrays
 * belong to the single instance that getInstance returns.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Save game state

public class SaveData {
    /**
     * The 52 ids that reset deals from; none is 0, which takeRandomByte uses to mark a pool slot
     * as taken.
     */
    public static final byte[] validIds = new byte[] { 1,  2,  3,  4,  5,  6,  7,  8,  9,  10,
                                                       11, 12, 13, 17, 18, 19, 20, 21, 22, 23,
                                                       24, 25, 26, 27, 28, 29, 33, 34, 35, 36,
                                                       37, 38, 39, 40, 41, 42, 43, 44, 45, 49,
                                                       50, 51, 52, 53, 54, 55, 56, 57, 58, 59,
                                                       60, 61 };

    public static int dealNumber = 0;
    public static int dealsWon = 0;
    public static int stockCount;
    public static int wasteIndex;
    /**
     * True after any writeTo, or after reading data written that way; GameScreen uses it to enable
     * continuing and to require confirmation before a new deal.
     */
    public static boolean hasSave = false;
    private static SaveData instance = null;

    private SaveData() {
    }

    /**
     * Creates the one instance on first use and returns it from then on.
     */
    public static final SaveData getInstance() {
        if (instance == null) {
            instance = new SaveData();
        }
        return instance;
    }

    /**
     * Starts at a random slot and walks forward, wrapping to 0, to the next slot still holding an
     * id, then clears that slot, so each id comes out once per pool.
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
     * Reads 4+4+1+4+4 bytes of fields, then 24 stock, 4 foundation and 7×32 column bytes, 269 in
     * all, in the order writeTo writes them.
     */
    public final void readFrom(DataInputStream data) throws IOException {
        dealNumber = data.readInt();
        dealsWon = data.readInt();
        hasSave = data.readBoolean();
        wasteIndex = data.readInt();
        stockCount = data.readInt();

        for (int i = 0; i < stock.length; i++) {
            stock[i] = data.readByte();
        }
        for (int i = 0; i < foundations.length; i++) {
            foundations[i] = data.readByte();
        }
        for (int row = 0; row < columns.length; row++) {
            for (int col = 0; col < columns[row].length; col++) {
                columns[row][col] = data.readByte();
            }
        }
    }

    public final void writeTo(DataOutputStream data) throws IOException {
        // Marks the save as present before writing, so the stored flag is always true.
        hasSave = true;
        data.writeInt(dealNumber);
        data.writeInt(dealsWon);
        data.writeBoolean(hasSave);
        data.writeInt(wasteIndex);
        data.writeInt(stockCount);

        for (int i = 0; i < stock.length; i++) {
            data.writeByte(stock[i]);
        }
        for (int i = 0; i < foundations.length; i++) {
            data.writeByte(foundations[i]);
        }
        for (int row = 0; row < columns.length; row++) {
            for (int col = 0; col < columns[row].length; col++) {
                data.writeByte(columns[row][col]);
            }
        }
    }

    public final void reset() {
        byte[] pool = new byte[validIds.length];
        // Each reset bumps dealNumber and refills every array from a fresh pool copy.
        dealNumber++;
        System.arraycopy(validIds, 0, pool, 0, validIds.length);

        for (int i = 0; i < foundations.length; i++) {
            foundations[i] = 0;
        }
        for (int j = 0; j < stock.length; j++) {
            stock[j] = 0;
        }
        for (int row = 0; row < columns.length; row++) {
            for (int col = 0; col < columns[row].length; col++) {
                columns[row][col] = 0;
            }
        }

        // Each row r gets r+1 ids, 1+2+…+7 = 28 in total, and stock then takes 24 more. That
        // makes 52 draws, exactly validIds.length, so the pool ends empty. Enlarging any array
        // past that makes takeRandomByte spin forever.
        for (int row = 0; row < columns.length; row++) {
            for (int col = 0; col < row + 1; col++) {
                columns[row][col] = takeRandomByte(pool);
                if (col < row) {
                    // Every column entry except each row's last, and every stock entry, gets 64
                    // added; ids go up to 61, so the largest result, 125, still fits in a signed
                    // byte.
                    columns[row][col] += 64;
                }
            }
        }
        // No waste entry yet.
        wasteIndex = -1;
        // stockCount starts at stock.length, 24.
        stockCount = stock.length;
        for (int i = 0; i < stock.length; i++) {
            stock[i] = takeRandomByte(pool);
            stock[i] += 64;
        }
    }

    public byte[] stock = new byte[24];
    public byte[] foundations = new byte[4];
    /**
     * Each column has 32 slots, though reset fills only the first row + 1; the rest stay 0.
     */
    public byte[][] columns = new byte[7][32];
}
