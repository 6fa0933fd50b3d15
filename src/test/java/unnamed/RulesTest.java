/*
 * Checks the game's rules and file formats by calling its classes directly, with no activity
 * running. Each test starts from fresh statics, a new GameMain, a PointerController on screen 5, a
 * newly dealt SaveData and a new SolitaireCanvas, then uses layout to set exact cards. Cards are
 * bytes with the rank in the low four bits and the suit in the bits above; adding 0x40 marks a
 * face-down card, and 0 is an empty slot. Piles use the table's numbering: 1 stock, 2 waste, 4 to
 * 7 foundations, 9 to 15 columns.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static android.wrapper.JobsTest.layout;

import android.graphics.Bitmap;
import android.wrapper.JobsTest;
import app.view.CanvasPainter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The rules and error paths that the jobs rest on, by part, through the game's own classes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {
    SolitaireCanvas table;
    /**
     * SaveData is a single shared instance, so this field and the static helpers see the same card
     * arrays.
     */
    SaveData save = SaveData.getInstance();

    @Before
    public void engine() {
        JobsTest.freshStatics();
        new GameMain();
        // A screen has to be current before the table is made.
        GameMain.currentScreen = new PointerController(5);
        save.reset();
        table = new SolitaireCanvas();
    }

    // Klondike moves

    @Test
    public void placeCard_onColumns() {
        // Column 9 (index 0) holds a face-up black 6, and column 10 holds the same card face down
        // (0x40 added).
        layout(new byte[] {0x06}, new byte[] {0x46});
        assertFalse(table.placeCard(9, (byte) 0x16)); // same colour
        assertFalse(table.placeCard(9, (byte) 0x24)); // two ranks lower
        assertTrue(table.placeCard(9, (byte) 0x25));
        // An accepted card lands in the first empty slot of the column, here index 1.
        assertEquals(0x25, save.columns[0][1]);
        assertFalse(table.placeCard(10, (byte) 0x35)); // face-down top
        assertFalse(table.placeCard(11, (byte) 0x2C)); // only a king on an empty column
        assertTrue(table.placeCard(11, (byte) 0x0D));
        assertEquals(0x0D, save.columns[2][0]);
    }

    @Test
    public void placeCard_onFoundationsBySuitFromTheAce() {
        layout();
        assertFalse(table.placeCard(4, (byte) 0x22));
        // Foundations are kept by suit, so any foundation pile takes the ace and stores it in slot
        // 2, the slot for suit 0x20.
        assertTrue(table.placeCard(7, (byte) 0x21));
        assertEquals(0x21, save.foundations[2]);
        assertFalse(table.placeCard(6, (byte) 0x23));
        assertTrue(table.placeCard(4, (byte) 0x22));
        assertEquals(0x22, save.foundations[2]);
        // The waste never accepts a card that is placed on it.
        assertFalse(table.placeCard(2, (byte) 0x01));
    }

    @Test
    public void refusedMoveLeavesTheSource() {
        layout(new byte[] {0x25}, new byte[] {0x16});
        save.stock[0] = 0x35;
        SaveData.stockCount = 1;
        SaveData.wasteIndex = 0;
        // Index 2 is the waste; its card 0x35 cannot go onto the 5 in column 0. The refused move
        // clears the selection but keeps the card and the waste position.
        table.selectedIndex = 2;
        table.cursor = 9;
        table.handleSelect();
        assertEquals(0x35, save.stock[0]);
        assertEquals(0, SaveData.wasteIndex);
        assertEquals(-1, table.selectedIndex);
        table.selectedIndex = 2;
        // On the black 6 the move succeeds: the card leaves the stock, and with none left,
        // wasteIndex goes back to −1.
        table.cursor = 10;
        table.handleSelect();
        assertEquals(0x35, save.columns[1][1]);
        assertEquals(0, SaveData.stockCount);
        assertEquals(-1, SaveData.wasteIndex);
    }

    @Test
    public void moveRun_kingToEmptyColumnAndRunOntoCard() {
        layout(new byte[] {0x46, 0x0D, 0x2C}, new byte[0], new byte[] {0x29}, new byte[] {0x18, 0x27, 0x06}, new byte[] {0x19});
        table.selectedIndex = 9;
        table.cursor = 10;
        // The run starts at the deepest face-up card, so king and queen move together and the
        // face-down 0x46 stays behind.
        assertTrue(table.moveRun());
        assertArrayEquals(new byte[] {0x0D, 0x2C, 0}, Arrays.copyOf(save.columns[1], 3));
        assertArrayEquals(new byte[] {0x46, 0}, Arrays.copyOf(save.columns[0], 2));
        table.selectedIndex = 12;
        table.cursor = 13;
        assertFalse(table.moveRun()); // the 8 of clubs on a black 9
        assertArrayEquals(new byte[] {0x18, 0x27, 0x06}, Arrays.copyOf(save.columns[3], 3));
        table.cursor = 11;
        // Onto a red 9 the whole three-card run moves, and the source column is left empty.
        assertTrue(table.moveRun());
        assertArrayEquals(new byte[] {0x29, 0x18, 0x27, 0x06, 0}, Arrays.copyOf(save.columns[2], 5));
        assertEquals(0, save.columns[3][0]);
    }

    @Test
    public void moveRun_leavesFaceDownCards() {
        layout(new byte[] {0x46}, new byte[] {0x05}, new byte[] {0x47, 0x06}, new byte[] {0x18}, new byte[] {0x4D, 0x0C});
        table.selectedIndex = 10;
        table.cursor = 9;
        assertFalse(table.moveRun()); // a black 5 onto a hidden 6
        table.selectedIndex = 11;
        table.cursor = 12;
        assertFalse(table.moveRun()); // the 6 with the hidden 7 under it onto a black 8
        table.selectedIndex = 13;
        table.cursor = 14;
        assertFalse(table.moveRun()); // the queen with the hidden king under it to an empty column
    }

    @Test
    public void popCard_ofFoundationStopsAtTheAce() {
        layout();
        save.foundations[0] = 0x03;
        save.foundations[1] = 0x11;
        // popCard returns the foundation's top card and lowers it by one rank; an ace (rank 1) is
        // not taken, and 0 comes back.
        assertEquals(0x03, table.popCard(4));
        assertEquals(0x02, save.foundations[0]);
        assertEquals(0, table.popCard(5));
        assertEquals(0x11, save.foundations[1]);
    }

    @Test
    public void handleSelect_stockWrapsAcesGoUpFlipsAndCancels() {
        layout(new byte[] {0x31}, new byte[] {0x45}, new byte[] {0x06});
        SaveData.stockCount = 2;
        table.cursor = 1;
        // With two stock cards, selecting the stock shows card 0, then card 1, then wraps to −1
        // with no card showing.
        for (int expected : new int[] {0, 1, -1}) {
            table.handleSelect();
            assertEquals(expected, SaveData.wasteIndex);
        }
        table.cursor = 9;
        // An ace goes straight to its suit's foundation (slot 3 for 0x31), with no selection.
        table.handleSelect();
        assertEquals(0x31, save.foundations[3]);
        assertEquals(0, save.columns[0][0]);
        table.cursor = 10;
        // Selecting a face-down top card turns it face up (0x45 becomes 0x05) and selects nothing.
        table.handleSelect();
        assertEquals(0x05, save.columns[1][0]);
        assertEquals(-1, table.selectedIndex);
        table.cursor = 11;
        table.handleSelect();
        assertEquals(11, table.selectedIndex);
        // Selecting the same column again cancels the selection.
        table.handleSelect();
        assertEquals(-1, table.selectedIndex);
    }

    @Test
    public void isWon_onlyWithStockWasteAndColumnsEmpty() {
        layout(new byte[] {0x01});
        assertFalse(table.isWon());
        // layout() also empties the foundations, so the check looks only at stock, waste and
        // columns.
        layout();
        assertTrue(table.isWon());
        SaveData.stockCount = 1;
        assertFalse(table.isWon());
    }

    // SaveData

    @Test
    public void reset_dealsEachCardOnce() {
        byte[] cards = new byte[52];
        int n = 0;
        // Column r holds r + 1 cards, all face down (64 or more) except the last, followed by a 0;
        // that makes 28 cards, and the 24 in the stock bring the total to 52.
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col <= row; col++) {
                assertEquals(col < row, save.columns[row][col] >= 64);
                cards[n++] = (byte) (save.columns[row][col] & 0x3f);
            }
            assertEquals(0, save.columns[row][row + 1]);
        }
        for (byte card : save.stock) cards[n++] = (byte) (card & 0x3f);
        // After masking off the face-down flag and sorting, the cards have to equal validIds, so
        // each of the 52 appears exactly once.
        Arrays.sort(cards);
        assertArrayEquals(SaveData.validIds, cards);
        assertEquals(24, SaveData.stockCount);
        assertEquals(-1, SaveData.wasteIndex);
    }

    @Test
    public void writeToAndReadFrom_keepTheDeal() throws Exception {
        SaveData.wasteIndex = 5;
        byte[][] deal = save.columns.clone();
        for (int i = 0; i < deal.length; i++) deal[i] = deal[i].clone();
        byte[] stock = save.stock.clone();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        save.writeTo(new DataOutputStream(bytes));
        // The record has a fixed length of 269 bytes.
        assertEquals(269, bytes.size());
        // reset deals new cards before reading, so the matches have to come from the bytes.
        save.reset();
        save.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertArrayEquals(deal, save.columns);
        assertArrayEquals(stock, save.stock);
        assertEquals(5, SaveData.wasteIndex);
        assertTrue(SaveData.hasSave);
    }

    // GameMain's texts

    @Test
    public void readText_entriesAndMissingFile() {
        assertEquals("Continue", GameMain.readText(0, "/k44.hex"));
        assertTrue(GameMain.readText(19, "/k44.hex").startsWith("Klondike"));
        // Entry 4 of this file names the text file for a language.
        assertEquals("/k46.hex", GameMain.readText(4, "/k60.hex"));
        // A missing file gives null rather than an exception.
        assertNull(GameMain.readText(0, "/missing.hex"));
    }

    @Test
    public void wrapText_longAndNewlineTexts() {
        String[] lines = GameMain.wrapText("the quick brown fox jumps over the lazy dog", 60);
        assertEquals("the quick brown fox jumps over the lazy dog", String.join(" ", lines));
        // layoutText with a null painter is used as a measure, and no wrapped line is wider than
        // 60.
        for (String line : lines) assertTrue(GameMain.layoutText(null, line, 0, 0) <= 60);
        assertArrayEquals(new String[] {"ab", "", "cd"}, GameMain.wrapText("ab\n\ncd", 60));
        // fitLine stops at the first newline and sets lineBroken.
        assertEquals("one two", GameMain.fitLine("one two\nthree", 200));
        assertTrue(GameMain.lineBroken);
    }

    @Test
    public void layoutText_centresOnX10000() {
        Bitmap centred = Bitmap.createBitmap(480, 60, Bitmap.Config.ARGB_8888);
        Bitmap placed = Bitmap.createBitmap(480, 60, Bitmap.Config.ARGB_8888);
        // An x of 10000 centres the text; the returned width is 18, and the pixels match the same
        // text drawn at x 71.
        assertEquals(18, GameMain.layoutText(new CanvasPainter(centred), "abc", 10000, 0));
        GameMain.layoutText(new CanvasPainter(placed), "abc", 71, 0);
        assertTrue(centred.sameAs(placed));
    }

    // SpriteSheet

    @Test
    public void populate_expandsFramesThreeTimesAndShades() {
        SpriteSheet font = SpriteSheet.load("/k13.hex");
        // There is one font frame for each character of text 18.
        assertEquals(GameMain.readDefaultText(18).length(), font.getFrameCount());
        assertEquals(6, font.getFrameWidth(0));
        // Frames are stored three times as high, and the splash three times as wide (300).
        assertEquals(27, font.frames[0].getHeight());
        Bitmap splash = SpriteSheet.load("/k50.hex").frames[0].getBitmap();
        assertEquals(300, splash.getWidth());
        // The red channel falls from column 0 to column 2, so the frame is shaded across its
        // width.
        assertTrue((splash.getPixel(2, 0) & 0xff0000) < (splash.getPixel(0, 0) & 0xff0000));
    }

    @Test
    public void populate_readsA480x720FrameRaw() {
        // A 480 × 720 level picture is read at full size, unscaled.
        SpriteSheet level = SpriteSheet.loadNumbered(2, 64);
        assertEquals(480, level.frames[0].getWidth());
        assertEquals(720, level.frames[0].getHeight());
        assertEquals(0xff40c0e0, level.frames[0].getBitmap().getPixel(479, 719));
    }

    @Test
    public void populate_paletteFlags() {
        // The load flags change colours: 0x40 makes palette index 0 opaque, 4097 gives the card
        // body a darker colour than 1, and 512 dims the font.
        assertEquals(0, SpriteSheet.load("/k13.hex").frames[0].getBitmap().getPixel(0, 0) >>> 24);
        assertEquals(0xff, SpriteSheet.loadCached("/k13.hex", 0x40).frames[0].getBitmap().getPixel(0, 0) >>> 24);
        assertEquals(0xfff4f4ec, SpriteSheet.loadCached("/k21.hex", 1).frames[0].getBitmap().getPixel(30, 40));
        assertEquals(0xffb7b7b1, SpriteSheet.loadCached("/k21.hex", 4097).frames[0].getBitmap().getPixel(30, 40));
        Bitmap lit = SpriteSheet.load("/k13.hex").frames[0].getBitmap();
        Bitmap dim = SpriteSheet.loadCached("/k13.hex", 512).frames[0].getBitmap();
        int x = 0;
        while ((lit.getPixel(x % 18, x / 18) >>> 24) == 0) x++;
        assertTrue((dim.getPixel(x % 18, x / 18) & 0xff) < (lit.getPixel(x % 18, x / 18) & 0xff));
    }

    // PointerController

    @Test
    public void regionsHitStrictlyInside() {
        PointerController pointer = GameMain.currentScreen;
        pointer.setRegion(10, 10, 20, 20);
        // Region x 10 to 30, y 10 to 30: only points strictly inside count, so 10 and 30 miss,
        // while 11 and 29 hit.
        for (int[] hit : new int[][] {{10, 15, 0}, {11, 15, 1}, {29, 29, 1}, {30, 15, 0}, {15, 30, 0}}) {
            pointer.dx = hit[0];
            pointer.dy = hit[1];
            pointer.updateHits();
            assertEquals(hit[2] == 1, pointer.inPrimary);
        }
    }

    @Test
    public void releaseInARegionIsASoftKey() throws Exception {
        // Screen 9 is the confirm screen; touch coordinates are three times the region
        // coordinates, so the release at 360, 630 falls inside the secondary region.
        PointerController pointer = new PointerController(9);
        pointer.switchMode(9);
        java.lang.reflect.Field field = PointerController.class.getDeclaredField("gameScreen");
        field.setAccessible(true);
        GameScreen confirm = (GameScreen) field.get(pointer);
        pointer.setSecondaryRegion(100, 200, 50, 30);
        pointer.onTouchDown(3 * 120, 3 * 210);
        pointer.onTouchUp(3 * 120, 3 * 210);
        assertEquals(3, confirm.getNextState());
        int deal = SaveData.dealNumber;
        pointer.setRegion(0, 200, 50, 30);
        pointer.onTouchDown(3 * 20, 3 * 210);
        pointer.onTouchUp(3 * 20, 3 * 210);
        // A release in the primary region confirms, moving to state 5 and counting up the deal
        // number.
        assertEquals(5, confirm.getNextState());
        assertEquals(deal + 1, SaveData.dealNumber);
    }
}
