/*
 * Holds the game's global state and helpers: fonts, a sprite sheet cache, saved progress, text
 * resources and glyph-by-glyph text layout. init stores the host lifecycle and must run before
 * anything that reads resources or config, since openResource and readConfigInt both go through
 * host. The lifecycle callbacks route through handleStart, requestPause and reset, and the first
 * handleStart builds the PointerController, restores progress and shows it as the scene. Progress
 * is serialized into bytes by saveState and written to a private file with a length prefix, and
 * loadState reads it back in the same order.
 */
package unnamed;

import android.wrapper.MainActivity;
import app.engine.GameLifecycle;
import app.view.CanvasPainter;
import app.view.SceneManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

public final class GameMain extends GameLifecycle {
    /**
     * The sheet layoutText draws with; the label methods switch it to smallFont for one draw and
     * then set it back to normalFont.
     */
    public static SpriteSheet font;
    public static SpriteSheet normalFont;
    public static SpriteSheet smallFont;
    public static Random random = new Random();
    public static GameLifecycle host;
    public static int languageCount = 1;
    /**
     * Set by fitLine when it cuts at a newline and cleared once it trims characters; splitWords
     * uses it to skip that newline character.
     */
    public static boolean lineBroken;
    public static String resourcePath = null;
    public static PointerController currentScreen;
    public static int savedLevel = 1;
    public static int savedScore = 0;
    public static int savedStage = 1;
    /**
     * Maps a character code to a font frame, filled in init from text entry 18; codes absent from
     * that entry stay at frame 0.
     */
    public static byte[] charIndexes = new byte[128];
    /**
     * cachedNames, cachedSheets and cachedFlags are parallel: slot i of all three forms one cache
     * entry.
     */
    public static String[] cachedNames = new String[0];
    public static SpriteSheet[] cachedSheets = new SpriteSheet[0];
    public static int[] cachedFlags = new int[0];
    public static boolean pauseRequested = false;
    /**
     * Zero means the size has not been read yet, and the getters fill it lazily.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static boolean firstRun = true;

    public GameMain() {
        // Calling init here sets host and loads the fonts as soon as an instance exists.
        init(this);
    }

    public static final SpriteSheet findCached(String name, int flags) {
        // Linear scan; a hit needs both the same flags and an equal name, otherwise the method
        // returns null.
        for (int slot = 0; slot < cachedNames.length; slot++) {
            if (flags == cachedFlags[slot] && name.compareTo(cachedNames[slot]) == 0) {
                return cachedSheets[slot];
            }
        }
        return null;
    }

    public static final void growCache(int length) {
        // length must not exceed the current array length or arraycopy throws; the new last slot
        // is left null or 0 for the caller to fill.
        SpriteSheet[] sheets = new SpriteSheet[length + 1];
        String[] names = new String[length + 1];
        System.arraycopy(cachedNames, 0, names, 0, length);
        System.arraycopy(cachedSheets, 0, sheets, 0, length);
        int[] flags = new int[length + 1];
        System.arraycopy(cachedFlags, 0, flags, 0, length);
        cachedNames = names;
        cachedSheets = sheets;
        cachedFlags = flags;
    }

    public static final void drawLeftLabel(CanvasPainter painter, String text, int x, int y) {
        if (currentScreen.pressed && currentScreen.inPrimary) {
            font = smallFont;
        }
        // The hit region starts 20 px above y and is the text width plus 20 wide; e.g. 40 px of
        // text at (10, 100) gives a region at (10, 80) that is 60 wide and margin + 21 high.
        currentScreen.setRegion(x, y - 20, layoutText(painter, text, x, y) + 20, GameScreen.margin + 20 + 1);
        font = normalFont;
    }

    public static final void saveState() {
        // Clamps the stage to between savedLevel and levelCount + 1. The write order below must
        // match the read order in loadState.
        savedStage = Math.max(savedStage, savedLevel);
        // E.g. savedLevel 3, levelCount 5: stage 1 becomes 3, stage 9 becomes 6.
        savedStage = Math.min(savedStage, PointerController.levelCount + 1);
        // Any failure is swallowed, so progress is simply not written.
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(savedLevel);
            dataOutputStream.writeInt(savedScore);
            dataOutputStream.writeInt(savedStage);
            SaveData.getInstance().writeTo(dataOutputStream);
            saveRecord("rms_data", byteArrayOutputStream.toByteArray());
        } catch (Exception e) {
        }
    }

    public static final byte[] loadKeyData() {
        try {
            InputStream stream = openResource("/k45.hex");
            // The first byte gives the payload length, 0 to 255; a missing resource throws inside
            // the try and yields null.
            byte[] data = new byte[stream.read()];
            SpriteSheet.readFully(stream, data);
            stream.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static final int getScreenHeight() {
        if (screenHeight == 0) {
            // Falls back to 240 when the property is missing, empty or not a number.
            screenHeight = readConfigInt("Device-Display-Height", 240);
        }
        return screenHeight;
    }

    public static final void requestPause() {
        pauseRequested = true;
    }

    public static final void drawRightLabel(CanvasPainter painter, String text, int x, int y) {
        if (currentScreen.pressed && currentScreen.inSecondary) {
            font = smallFont;
        }
        // Mirrors drawLeftLabel, but the region extends 20 px to the left of x.
        currentScreen.setSecondaryRegion(x - 20, y - 20, layoutText(painter, text, x, y) + 20, GameScreen.margin + 20 + 1);
        font = normalFont;
    }

    public static final String readDefaultText(int id) {
        // resourcePath, when set, replaces the default text resource.
        return readText(id, resourcePath == null ? "/k44.hex" : resourcePath);
    }

    public static final byte[] loadResource(String path) {
        return readResourceBytes(path, true);
    }

    public static final String[] wrapText(String text, int width) {
        Vector lines = splitWords(new Vector(), text, width);
        String[] result = new String[lines.size()];
        for (int n = 0; n < result.length; n++) {
            result[n] = (String) lines.elementAt(n);
        }
        return result;
    }

    public static final void reset() {
        if (currentScreen != null) {
            // Stops the running screen, clears the scene and sets firstRun so the next handleStart
            // builds a fresh controller before the host exits.
            currentScreen.stop();
        }
        currentScreen = null;
        SceneManager.getInstance(host).setScene(currentScreen);
        firstRun = true;
        host.exit();
    }

    public static final void clearCache() {
        cachedNames = new String[0];
        cachedSheets = new SpriteSheet[0];
        cachedFlags = new int[0];
        System.gc();
    }

    public static final int readConfigInt(String key, int fallback) {
        try {
            String value = host.getAppProperty(key);
            // Integer.parseInt throws on non-numeric text, which the catch turns into the
            // fallback.
            return (value == null || value.length() <= 0) ? fallback : Integer.parseInt(value);
        } catch (Exception e) {
            return fallback;
        }
    }

    public static final void init(GameLifecycle lifecycle) {
        // host must be set first because readDefaultText reads through openResource, which uses
        // host.
        host = lifecycle;
        font = SpriteSheet.load("/k13.hex");
        normalFont = font;
        // Loads the same font file a second time under cache flags 512.
        smallFont = SpriteSheet.loadCached("/k13.hex", 512);
        String characters = readDefaultText(18);
        for (int i = 0; i < characters.length(); i++) {
            // Each character's position in the entry becomes its frame index.
            charIndexes[(byte) characters.charAt(i)] = (byte) i;
        }
    }

    public static final int getScreenWidth() {
        if (screenWidth == 0) {
            screenWidth = readConfigInt("Device-Display-Width", 160);
        }
        return screenWidth;
    }

    public static final void handleStart() {
        if (firstRun) {
            firstRun = false;
            // The controller is created, then loadState runs, and only then is its thread started
            // and the controller shown.
            currentScreen = new PointerController(1);
            loadState();
            currentScreen.startThread();
            SceneManager.getInstance(host).setScene(currentScreen);
            return;
        }
        requestPause();
    }

    public static final void loadState() {
        try {
            // readRecord returns an empty array on failure, so readInt throws and the catch
            // restores the defaults.
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(readRecord("rms_data")));
            savedLevel = dataInputStream.readInt();
            savedScore = dataInputStream.readInt();
            savedStage = dataInputStream.readInt();
            SaveData.getInstance().readFrom(dataInputStream);
        } catch (Exception e) {
            savedLevel = 1;
            savedScore = 0;
            savedStage = 1;
            SaveData.getInstance().reset();
        }
    }

    public static final int randomInt(int bound) {
        // nextInt's remainder can be negative, so abs gives 0 to bound-1; e.g. -7 % 5 = -2 becomes
        // 2. The zero guard avoids division by zero.
        return bound == 0 ? 0 : Math.abs(random.nextInt() % bound);
    }

    // Writes a two-byte big-endian length followed by the data.
    public static final void saveRecord(String name, byte[] data) {
        try {
            FileOutputStream out = MainActivity.getInstance().openFileOutput(name, MainActivity.MODE_PRIVATE);
            int length = data.length;
            // write keeps only the low 8 bits, so these two calls emit the high byte and then the
            // low byte; e.g. 300 gives 1, 44.
            out.write(length >> 8);
            out.write(length);
            for (int i = 0; i < length; i++) {
                out.write(data[i]);
            }
            out.close();
        } catch (Exception e) {
        }
    }

    public static final String fitLine(String text, int width) {
        int newline = text.indexOf("\n");
        if (newline >= 0) {
            lineBroken = true;
            text = text.substring(0, newline);
        }
        // Drops characters until the text ends in a space, is one character long or has no space
        // after index 0, then measures again; e.g. "ab cd" too wide becomes "ab ".
        while (layoutText(null, text, 0, 0) > width) {
            do {
                lineBroken = false;
                text = text.substring(0, text.length() - 1);
            } while (!text.endsWith(" ") && text.length() > 1 && text.indexOf(" ") > 0);
        }
        return text;
    }

    public static final byte[] readResourceBytes(String path, boolean palette) {
        try {
            InputStream stream = openResource(path);
            // With palette set, the first byte counts 3-byte entries, and 0 stands for 256, which is
            // 768 bytes. Otherwise the length is two bytes, low byte first.
            int length = palette ? stream.read() * 3 : (stream.read() & 255) | (stream.read() << 8);
            if (palette && length == 0) {
                length = 768;
            }
            byte[] data = new byte[length];
            SpriteSheet.readFully(stream, data);
            stream.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static final Vector splitWords(Vector lines, String text, int width) {
        int start = 0;
        // Leading spaces are skipped but still counted in consumed.
        while (start < text.length() && text.charAt(start) == ' ') {
            start++;
        }
        // At most 30 characters are tried per line.
        int end = Math.min(text.length(), start + 30);
        lineBroken = false;
        String line = fitLine(text.substring(start, end), width);
        // Counts the skipped spaces, the newline if the cut was there, and the untrimmed fitted
        // text; e.g. "hello world" fitted to "hello " consumes 6 and recurses on "world". Empty
        // text yields a single empty line.
        int consumed = start + (lineBroken ? 1 : 0) + line.length();
        lines.addElement(line.trim());
        return consumed >= text.length() ? lines : splitWords(lines, text.substring(consumed), width);
    }

    // Returns the i-th ';'-separated entry of the resource, without carriage returns.
    public static final String readText(int id, String path) {
        try {
            InputStream stream = openResource(path);
            String text = "";
            // Characters before the first ';' are entry 0, and each ';' moves on by one; e.g. id 1
            // on "a;bc;d" gives "bc", and an id past the last entry gives "".
            for (int c = stream.read(); c >= 0; c = stream.read()) {
                if (c != ';') {
                    if (id == 0 && c != '\r') {
                        text = text + ((char) c);
                    }
                } else {
                    id--;
                    if (id < 0) {
                        break;
                    }
                }
            }
            stream.close();
            System.gc();
            return text;
        } catch (Exception e) {
            return null;
        }
    }

    public static final int layoutText(CanvasPainter painter, String text, int x, int y) {
        byte[] bytes = text.getBytes();
        // 10000 asks for centring: with a screen 160 wide and text 40 wide, x becomes 60.
        if (x == 10000) {
            x = (getScreenWidth() - layoutText(null, text, 0, 0)) >> 1;
        }
        int pen = x;
        for (int n = 0; n < bytes.length; n++) {
            // A space moves the pen 6 px without drawing anything.
            if (bytes[n] == 32) {
                pen += 6;
            } else {
                byte frame = charIndexes[bytes[n]];
                // A null painter only measures the width.
                if (painter != null) {
                    font.drawFrame(painter, charIndexes[bytes[n]], pen, y);
                }
                // Each glyph advances by its frame's offset plus frame width, and the returned
                // value is the total advance.
                pen += font.offsetX[frame] + font.getFrameWidth(frame);
            }
        }
        return pen - x;
    }

    public static final byte[] readRecord(String name) {
        try {
            // Reads the two-byte big-endian length written by saveRecord; a missing file lands in
            // the catch and returns an empty array.
            FileInputStream in = MainActivity.getInstance().openFileInput(name);
            int high = in.read() & 255;
            int length = (high << 8) | (in.read() & 255);
            byte[] data = new byte[length];
            for (int i = 0; i < length; i++) {
                data[i] = (byte) in.read();
            }
            in.close();
            return data;
        } catch (Exception e) {
            return new byte[0];
        }
    }

    public static final InputStream openResource(String path) {
        // Resources are resolved through the host's class, so init must have run.
        return host.getClass().getResourceAsStream(path);
    }

    @Override
    protected final void onPause() {
        requestPause();
    }

    @Override
    protected final void onResume() {
        handleStart();
    }

    @Override
    protected final void onFinishing(boolean finishing) {
        // Resets on every finish, whatever the flag says.
        reset();
    }
}
