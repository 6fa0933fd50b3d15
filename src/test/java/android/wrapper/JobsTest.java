/*
 * Drives the whole app under Robolectric the way a user would, with one test for each job. Each
 * test feeds key codes, touches and frames, then waits on the game's own state fields, which it
 * reads by reflection from the current PointerController. Before each test, freshStatics puts the
 * game's statics back as a new process would have them, and start launches MainActivity; after
 * each test, stop tears the activity down. The helpers build on one another: until polls a check
 * frame by frame, untilScreen and menu wait for settled screens, and play reaches a running deal.
 * Between them, layout rewrites SaveData so that a test can set exact cards before tapping or
 * keying.
 */
package android.wrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Random;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import unnamed.GameMain;
import unnamed.GameScreen;
import unnamed.PointerController;
import unnamed.SaveData;
import unnamed.SolitaireCanvas;

/** One test a job of the program, run as a user would: MainActivity, touches, keys, frames. */
public class JobsTest extends App {

    /** The state of the game's statics in a fresh process. */
    public static void freshStatics() {
        if (GameMain.host != null) { // else no engine ran yet, and GameScreen's statics are fresh
            GameScreen.keySeqDone = false;
            GameScreen.lastSelection = 0;
            GameScreen.inputDone = false;
            SolitaireCanvas.boardImage = null;
            PointerController.setDelay(25);
        }
        // A new Random each time, so no test inherits the position of an earlier test's sequence.
        GameMain.random = new Random();
        GameMain.currentScreen = null;
        GameMain.languageCount = 1;
        GameMain.resourcePath = null;
        GameMain.savedLevel = 1;
        GameMain.savedScore = 0;
        GameMain.savedStage = 1;
        GameMain.pauseRequested = false;
        GameMain.firstRun = true;
        // Fields set on SaveData itself are reset here; its card arrays are left alone, and
        // RulesTest calls reset on them separately.
        GameMain.clearCache();
        SaveData.dealNumber = 0;
        SaveData.dealsWon = 0;
        SaveData.hasSave = false;
    }

    /**
     * The statics must be fresh before start, because launching the activity is what starts the
     * engine that reads them.
     */
    @Before
    public void fresh() {
        freshStatics();
        start();
    }

    @After
    public void end() throws Exception {
        // controller stays null only if start never ran, so a test that failed during setup does
        // not fail again here.
        if (controller != null) stop();
    }

    /**
     * Reads a private field by reflection; getDeclaredField looks only at the object's own class,
     * so a field that is declared in a superclass throws NoSuchFieldException.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Both getters return null while no engine screen exists, so checks can call them before the
     * game has built its screens.
     */
    GameScreen screen() throws Exception {
        return GameMain.currentScreen == null ? null : (GameScreen) field(GameMain.currentScreen, "gameScreen");
    }

    SolitaireCanvas table() throws Exception {
        return GameMain.currentScreen == null ? null : (SolitaireCanvas) field(GameMain.currentScreen, "solitaire");
    }

    interface Check { boolean ok() throws Exception; }

    /**
     * Checks before each frame, so a condition that already holds costs no frame; otherwise it
     * frames until the condition holds, failing with the given label after 20 seconds.
     */
    void until(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            frame();
        }
    }

    void untilScreen(int state) throws Exception {
        // States 3, 12 and 7 also have to reach phase 2 before they count, so a caller never acts
        // on them mid-transition; every other state matches as soon as it is set.
        until("screen " + state, () -> screen() != null && screen().state == state && (state != 3 && state != 12 && state != 7 || screen().phase == 2));
    }

    /** From the start through the language list (English) to the settled main menu. */
    void menu() throws Exception {
        untilScreen(12);
        // Key 23 (D-pad centre) takes the first language, English; key 20 first picks the next
        // one, as languageChoice shows.
        key(23);
        untilScreen(3);
    }

    /** Opens New game from the menu (no save yet) and starts play. */
    void play() throws Exception {
        menu();
        key(20);
        key(23);
        until("deal intro", () -> table() != null && table().state == 0);
        key(23);
        until("play", () -> table().state == 2);
    }

    /**
     * The press stays down across two frames, so the game's frame step sees it before the release
     * arrives; the frame after the release lets the release act.
     */
    void tap(int x, int y) throws Exception {
        touch(MotionEvent.ACTION_DOWN, x, y);
        frame();
        frame();
        touch(MotionEvent.ACTION_UP, x, y);
        frame();
    }

    /** Window centre of a pile: 1 stock, 2 waste, 4-7 foundations, 9-15 columns. */
    void tapPile(int pile) throws Exception {
        // Piles 1 to 7 share the top row and columns 9 to 15 the lower one; for example, pile 12
        // gives slot 3 and is tapped at x 67 + 68 × 3 = 271, y 304.
        int slot = pile < 8 ? pile - 1 : pile - 9;
        tap(67 + 68 * slot, pile < 8 ? 244 : 304);
    }

    /** Empties the stock, the waste and the columns, then lays the given columns out. */
    public static void layout(byte[]... columns) {
        SaveData save = SaveData.getInstance();
        for (byte[] column : save.columns) java.util.Arrays.fill(column, (byte) 0);
        java.util.Arrays.fill(save.foundations, (byte) 0);
        java.util.Arrays.fill(save.stock, (byte) 0);
        SaveData.stockCount = 0;
        SaveData.wasteIndex = -1;
        for (int i = 0; i < columns.length; i++) System.arraycopy(columns[i], 0, save.columns[i], 0, columns[i].length);
    }

    /** Lays out a deal one move from the end and makes that move by keys: 2 of spades onto its ace. */
    void winDeal() throws Exception {
        // Only column 0 holds a card, and the foundation already holds its ace, so placing it
        // leaves stock, waste and columns empty; by the isWon rule that is a win.
        layout(new byte[] {2});
        SaveData.getInstance().foundations[0] = 1;
        // Setting the cursor directly puts the selection on column 0 whatever the cursor was
        // before.
        table().cursor = 9;
        key(23);
        for (int code : new int[] {22, 22, 22, 19, 23}) key(code);
        until("won message", () -> table().state == 4);
    }

    /**
     * Scans the half-open rectangle [x0, x1) × [y0, y1) of the last drawn frame and returns on the
     * first opaque white pixel.
     */
    boolean white(int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if (screen.getPixel(x, y) == 0xffffffff) return true;
        return false;
    }

    @Test
    public void start_showsSplashThenTitle() throws Exception {
        untilScreen(1);
        assertTrue(GameMain.host instanceof GameMain);
        // The view draws whichever screen GameMain holds as current; both must be the same object.
        assertEquals(GameMain.currentScreen, view().scene);
        // One more frame, so that the bitmap holds the splash drawn after the state check.
        frame();
        assertEquals(0xff003018, screen.getPixel(40, 210));
        untilScreen(2);
    }

    @Test
    public void languageChoice_setsTheTextFile() throws Exception {
        untilScreen(12);
        key(20);
        key(23);
        untilScreen(3);
        // Choosing the second language switches the text file, and texts are then read from it.
        assertEquals("/k46.hex", GameMain.resourcePath);
        assertEquals("Nueva partida", GameMain.readDefaultText(1));
    }

    @Test
    public void mainMenu_keysMoveAndReleaseOpens() throws Exception {
        menu();
        // With no save yet, items 0 and 2 are disabled.
        boolean[] enabled = (boolean[]) field(screen(), "labelEnabled");
        assertFalse(enabled[0]);
        assertFalse(enabled[2]);
        key(20);
        key(20);
        assertEquals(2, screen().selectedIndex);
        key(19);
        assertEquals(1, screen().selectedIndex);
        // A touch press moves the selection to the item under it but opens nothing; state 7 only
        // follows the release.
        touch(MotionEvent.ACTION_DOWN, 270, 622);
        frame();
        frame();
        assertEquals(3, screen().selectedIndex);
        assertEquals(3, screen().state);
        touch(MotionEvent.ACTION_UP, 270, 622);
        untilScreen(7);
    }

    @Test
    public void newGame_confirmsOnlyOverASave() throws Exception {
        play();
        // The first right soft key (2) pauses play; the second leaves to the main menu.
        key(2);
        key(2);
        untilScreen(3);
        int deal = SaveData.dealNumber;
        key(23);
        untilScreen(9);
        // On the confirm screen (9), the right soft key cancels back to the menu and the left one
        // (key 1) confirms, which deals the next numbered deal.
        key(2);
        untilScreen(3);
        key(23);
        untilScreen(9);
        key(1);
        until("new deal", () -> table() != null && table().state == 0);
        assertEquals(deal + 1, SaveData.dealNumber);
    }

    @Test
    public void dealIntro_showsCountersAndTapStarts() throws Exception {
        menu();
        key(20);
        key(23);
        until("deal intro", () -> table() != null && table().state == 0);
        frame();
        // The counters are drawn in white in the middle of the intro.
        assertTrue(white(200, 480, 340, 560));
        tap(270, 800);
        until("play", () -> table().state == 2);
    }

    @Test
    public void playByTouch_turnsStockAndMovesCards() throws Exception {
        play();
        assertEquals(-1, SaveData.wasteIndex);
        tapPile(1);
        // Tapping the stock turns its first card over onto the waste.
        assertEquals(0, SaveData.wasteIndex);
        // 0x25 is a red 5 and 0x06 a black 6, so the move onto column 10 is legal.
        layout(new byte[] {0x25}, new byte[] {0x06});
        tapPile(9);
        assertEquals(9, table().selectedIndex);
        tapPile(10);
        assertEquals(0, SaveData.getInstance().columns[0][0]);
        assertEquals(0x25, SaveData.getInstance().columns[1][1]);
    }

    @Test
    public void playByKeys_movesCursorAndCards() throws Exception {
        play();
        layout(new byte[] {0x25}, new byte[] {0x06});
        // The cursor starts on column 9 once play begins: right gives 10, up from a column goes to
        // the waste (2), left gives the stock (1), and down from the stock goes back to column 9.
        key(22);
        assertEquals(10, table().cursor);
        key(19);
        assertEquals(2, table().cursor);
        key(21);
        assertEquals(1, table().cursor);
        key(20);
        assertEquals(9, table().cursor);
        key(23);
        assertEquals(9, table().selectedIndex);
        key(22);
        key(23);
        assertEquals(0x25, SaveData.getInstance().columns[1][1]);
        // Up also leads from a column further right (13) to pile 2.
        table().cursor = 13;
        key(19);
        assertEquals(2, table().cursor);
    }

    @Test
    public void autoMove_holdSendsCardsUp() throws Exception {
        play();
        // The foundation holds the ace, and the 2 and 3 of the same suit top the first two
        // columns. Holding the press long enough sends both up without a release, so foundation 0
        // reaches 3.
        layout(new byte[] {0x02}, new byte[] {0x03});
        SaveData.getInstance().foundations[0] = 1;
        touch(MotionEvent.ACTION_DOWN, 67 + 68 * 5, 304);
        until("auto-move", () -> SaveData.getInstance().foundations[0] == 3);
        touch(MotionEvent.ACTION_UP, 67 + 68 * 5, 304);
        frame();
        frame();
        // After the release, the input state has to be back at idle (0).
        assertEquals(0, table().inputState);
    }

    @Test
    public void pause_softKeysDoubleTapAndMenu() throws Exception {
        play();
        key(1);
        assertEquals(3, table().state);
        key(1);
        assertEquals(2, table().state);
        // A double tap pauses, as the left soft key does.
        tap(270, 800);
        tap(270, 800);
        assertEquals(3, table().state);
        // The frames let the pause screen settle; the blink is then checked on two frames in a
        // row, so one of them has to show the labels.
        frames(300);
        boolean shown = white(30, 860, 200, 914); // the soft labels blink, one frame on, one off
        frame();
        assertTrue(shown || white(30, 860, 200, 914));
        key(1);
        key(2);
        assertEquals(3, table().state);
        // The save file does not exist until play is left for the menu; pausing alone writes
        // nothing.
        assertFalse(new File(controller.get().getFilesDir(), "rms_data").exists());
        key(2);
        untilScreen(3);
        assertTrue(new File(controller.get().getFilesDir(), "rms_data").exists());
        // Once the deal is saved, Continue (item 0) becomes enabled.
        assertTrue(((boolean[]) field(screen(), "labelEnabled"))[0]);
    }

    @Test
    public void win_showsMessagePictureAndNextDeal() throws Exception {
        play();
        winDeal();
        // Winning raises the saved level, counts the win and writes the save file at once, before
        // any tap.
        assertEquals(2, GameMain.savedLevel);
        assertEquals(1, SaveData.dealsWon);
        assertTrue(new File(controller.get().getFilesDir(), "rms_data").exists());
        // The first tap leaves the won message (state 4) for the level's picture (5); the next tap
        // deals the next level.
        tap(270, 800);
        until("picture", () -> table().state == 5);
        frame();
        assertEquals(0xffd04040, screen.getPixel(40, 300));
        tap(270, 800);
        until("next deal", () -> table().state == 0);
        assertEquals(2, table().levelNumber);
    }

    @Test
    public void continue_bringsTheSavedDealBack() throws Exception {
        play();
        key(2);
        key(2);
        untilScreen(3);
        // clone on a 2-D array copies only the outer array, so each column is cloned too;
        // otherwise reset would change the expected deal as well.
        byte[][] deal = SaveData.getInstance().columns.clone();
        for (int i = 0; i < deal.length; i++) deal[i] = deal[i].clone();
        stop();
        freshStatics();
        // Clearing the cards in memory means that a match afterwards can only come from the save
        // file.
        SaveData.getInstance().reset();
        start();
        menu();
        // With a save present, the menu opens on Continue.
        assertEquals(0, screen().selectedIndex);
        key(23);
        until("saved deal", () -> table() != null);
        assertArrayEquals(deal, SaveData.getInstance().columns);
    }

    @Test
    public void gallery_stepsThroughWonPictures() throws Exception {
        play();
        for (int deal = 0; deal < 2; deal++) {
            winDeal();
            // The two taps pass the won message and the picture, so each win adds one picture to
            // the gallery.
            tap(270, 800);
            tap(270, 800);
            until("next deal", () -> table().state == 0);
            key(23);
            until("play", () -> table().state == 2);
        }
        key(2);
        key(2);
        untilScreen(3);
        key(20);
        key(23);
        untilScreen(6);
        frame();
        assertEquals(0xffd04040, screen.getPixel(40, 300));
        // Right steps from the first won picture to the second, each drawn in its level's colour.
        key(22);
        frame();
        assertEquals(0xff40c0e0, screen.getPixel(40, 300));
        key(21);
        assertEquals(1, screen().cursorIndex);
        key(1);
        untilScreen(3);
    }

    @Test
    public void help_scrollsAndCloses() throws Exception {
        menu();
        key(20);
        key(20);
        key(20);
        key(23);
        untilScreen(7);
        assertTrue(screen().scrollMax > 0);
        // A held down key scrolls on every frame, so 300 ms of frames leave dragScroll negative.
        keyEvent(android.view.KeyEvent.ACTION_DOWN, 20);
        frames(300);
        keyEvent(android.view.KeyEvent.ACTION_UP, 20);
        int scrolled = screen().dragScroll;
        assertTrue(scrolled < 0);
        touch(MotionEvent.ACTION_DOWN, 270, 700);
        frame();
        // Dragging 300 window pixels upward moves the text by 100 << 5 = 3200 scroll units,
        // clamped at −scrollMax, and the drag does not close the screen.
        touch(MotionEvent.ACTION_MOVE, 270, 400);
        frame();
        touch(MotionEvent.ACTION_UP, 270, 400);
        frame();
        assertEquals(7, screen().state);
        assertEquals(Math.max(scrolled - (100 << 5), -screen().scrollMax), screen().dragScroll);
        // A tap with no drag closes the help screen.
        tap(270, 500);
        untilScreen(3);
        GameMain.resourcePath = "/short.hex"; // a help text that needs no scrolling
        key(23);
        untilScreen(7);
        assertEquals(0, screen().scrollMax);
        tap(270, 500);
        untilScreen(3);
    }

    @Test
    public void exit_finishesTheActivity() throws Exception {
        menu();
        for (int i = 0; i < 4; i++) key(20);
        key(23);
        // Choosing the last menu item finishes the activity, and the engine drops its screen and
        // the view's scene.
        until("finish", () -> controller.get().isFinishing());
        assertNull(GameMain.currentScreen);
        assertNull(view().scene);
    }

    @Test
    public void unlockCode_keysOrCornersThenWinAndTestLayout() throws Exception {
        menu();
        // The key sequence sets inputDone, and a white flash covers the game area, its
        // bottom-right corner included.
        for (int code : new int[] {17, 13, 16, 13, 16, 17}) key(code);
        assertTrue(GameScreen.inputDone);
        assertEquals(0xffffffff, screen.getPixel(500, 900)); // the flash fills the game area
        GameScreen.inputDone = false;
        // The same code by touch: one tap near each corner of the game area, in this order.
        for (int[] corner : new int[][] {{32, 196}, {507, 911}, {507, 196}, {32, 911}}) tap(corner[0], corner[1]);
        assertTrue(GameScreen.inputDone);
        assertEquals(0xffffffff, screen.getPixel(500, 900));
        key(20);
        key(23);
        until("deal intro", () -> table() != null && table().state == 0);
        key(23);
        until("play", () -> table().state == 2);
        // This deal is laid out differently from a random one: column 0 starts with card 13, and
        // key 17 goes straight to the won state (4).
        tapPile(12);
        assertEquals(13, SaveData.getInstance().columns[0][0]);
        key(17);
        assertEquals(4, table().state);
    }

    @Test
    public void lifecycle_pausesAndDestroyStops() throws Exception {
        play();
        // The back key (4) pauses play as well.
        key(4);
        assertEquals(3, table().state);
        // Key 1 alone would resume play, so state 3 after the activity's pause and again after its
        // resume shows that these lifecycle steps leave the table paused.
        key(1);
        controller.pause();
        frame();
        assertEquals(3, table().state);
        key(1);
        controller.resume();
        frame();
        assertEquals(3, table().state);
        // Destroying the activity drops the current screen at once; the frames then let the
        // engine's thread end.
        controller.pause().stop().destroy();
        assertNull(GameMain.currentScreen);
        assertTrue(controller.get().isFinishing());
        frames(200);
        freshStatics();
        // host is cleared so that until can tell when the new engine has set it.
        GameMain.host = null;
        controller = org.robolectric.Robolectric.buildActivity(MainActivity.class);
        // The activity's monitor is held across setup and pause, so the activity is already paused
        // when the engine appears.
        synchronized (controller.get()) { controller.setup().pause(); } // paused before the engine lands
        until("engine", () -> GameMain.host != null);
        frames(200);
        // An engine made while the activity is paused builds no screen until resume.
        assertNull(GameMain.currentScreen);
        controller.resume();
        untilScreen(1);
    }
}
