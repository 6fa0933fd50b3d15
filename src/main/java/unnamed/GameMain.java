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
    public static SpriteSheet font;
    public static SpriteSheet normalFont;
    public static SpriteSheet smallFont;
    public static Random random = new Random();
    public static GameLifecycle host;
    public static int languageCount = 1;
    public static boolean lineBroken;
    public static String resourcePath = null;
    public static PointerController currentScreen;
    public static int savedLevel = 1;
    public static int savedScore = 0;
    public static int savedStage = 1;
    public static byte[] charIndexes = new byte[128];
    public static String[] cachedNames = new String[0];
    public static SpriteSheet[] cachedFonts = new SpriteSheet[0];
    public static int[] cachedSizes = new int[0];
    public static boolean exitRequested = false;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static boolean firstRun = true;

    public GameMain() {
        init(this);
    }

    /**
     * Returns the cached sheet whose name and size both match, or null when none is cached.
     */
    public static final SpriteSheet findFont(String str, int i) {
        for (int i2 = 0; i2 < cachedNames.length; i2++) {
            if (i == cachedSizes[i2] && str.compareTo(cachedNames[i2]) == 0) {
                return cachedFonts[i2];
            }
        }
        return null;
    }

    /**
     * Grows the three parallel cache arrays to i + 1 slots, keeping the first i entries; i is
     * expected to be the current length, so the caller fills the new last slot.
     */
    public static final void growCache(int i) {
        SpriteSheet[] spriteSheetArr = new SpriteSheet[i + 1];
        String[] strArr = new String[i + 1];
        System.arraycopy(cachedNames, 0, strArr, 0, i);
        System.arraycopy(cachedFonts, 0, spriteSheetArr, 0, i);
        int[] iArr = new int[i + 1];
        System.arraycopy(cachedSizes, 0, iArr, 0, i);
        cachedNames = strArr;
        cachedFonts = spriteSheetArr;
        cachedSizes = iArr;
    }

    public static final void drawText(CanvasPainter graphics, String str, int i, int i2) {
        // While the screen is pressed inside the primary region, the text is drawn with the small
        // font. normalFont is restored afterwards.
        if (currentScreen.pressed && currentScreen.inPrimary) {
            font = smallFont;
        }
        // The hit region starts 20 px above the baseline and is 20 px wider and margin + 21 px
        // taller than the text.
        currentScreen.setRegion(i, (i2 - 20) + 0, layoutText(graphics, str, i, i2) + 0 + 20, 0 + GameScreen.margin + 20 + 1);
        font = normalFont;
    }

    public static final void saveState() {
        // Clamps the stage to between savedLevel and levelCount + 1. The write order below must
        // match the read order in loadState.
        savedStage = Math.max(savedStage, savedLevel);
        savedStage = Math.min(savedStage, PointerController.levelCount + 1);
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
            InputStream openResource = openResource("/k45.hex");
            // The first byte of the resource gives the key length, so it is at most 255 bytes.
            byte[] bArr = new byte[openResource.read()];
            SpriteSheet.readFully(openResource, bArr);
            openResource.close();
            return bArr;
        } catch (Exception e) {
            return null;
        }
    }

    public static final int getScreenHeight() {
        // Zero means not yet read. The value is read once and then kept.
        if (screenHeight == 0) {
            screenHeight = readConfigInt("Device-Display-Height", 240);
        }
        return screenHeight;
    }

    public static final void requestExit() {
        exitRequested = true;
    }

    public static final void drawWrapped(CanvasPainter graphics, String str, int i, int i2) {
        if (currentScreen.pressed && currentScreen.inSecondary) {
            font = smallFont;
        }
        currentScreen.setSecondaryRegion(i - 20, (i2 - 20) + 0, layoutText(graphics, str, i, i2) + 0 + 20, 0 + GameScreen.margin + 20 + 1);
        font = normalFont;
    }

    public static final String readDefaultText(int i) {
        return readText(i, resourcePath == null ? "/k44.hex" : resourcePath);
    }

    public static final byte[] loadResource(String str) {
        return readResourceBytes(str, true);
    }

    public static final String[] wrapText(String str, int i) {
        Vector splitWords = splitWords(new Vector(), str, i);
        String[] strArr = new String[splitWords.size()];
        for (int i2 = 0; i2 < strArr.length; i2++) {
            strArr[i2] = (String) splitWords.elementAt(i2);
        }
        return strArr;
    }

    public static final void reset() {
        if (currentScreen != null) {
            currentScreen.stop();
        }
        currentScreen = null;
        SceneManager.getInstance(host).setScene(currentScreen);
        firstRun = true;
        host.exit();
    }

    public static final void clearCache() {
        cachedNames = new String[0];
        cachedFonts = new SpriteSheet[0];
        cachedSizes = new int[0];
        System.gc();
    }

    public static final int readConfigInt(String str, int i) {
        try {
            String translate = host.translate(str);
            // A missing, empty or unparsable value yields the default.
            return (translate == null || translate.length() <= 0) ? i : Integer.parseInt(translate);
        } catch (Exception e) {
            return i;
        }
    }

    public static final void init(GameLifecycle gameLifecycle) {
        host = gameLifecycle;
        font = SpriteSheet.load("/k13.hex");
        normalFont = font;
        smallFont = SpriteSheet.loadCached("/k13.hex", 512);
        String readDefaultText = readDefaultText(18);
        for (int i = 0; i < readDefaultText.length(); i++) {
            // Maps each character of text entry 18 to its frame index. Only characters below 128
            // fit, because charIndexes has 128 entries.
            charIndexes[(byte) readDefaultText.charAt(i)] = (byte) i;
        }
    }

    public static final int getScreenWidth() {
        if (screenWidth == 0) {
            screenWidth = readConfigInt("Device-Display-Width", 160);
        }
        return screenWidth;
    }

    public static final void handleStart() {
        // Only the first resume builds the screen and loads the save. Later resumes request exit
        // until reset sets firstRun again.
        if (firstRun) {
            firstRun = false;
            currentScreen = new PointerController(1);
            loadState();
            currentScreen.startThread();
            SceneManager.getInstance(host).setScene(currentScreen);
            return;
        }
        requestExit();
    }

    public static final void loadState() {
        try {
            // A missing record gives an empty array, so readInt fails and every field falls back
            // to its default.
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

    public static final int randomInt(int i) {
        // A zero bound returns 0 rather than dividing by zero.
        return i == 0 ? 0 : Math.abs(random.nextInt() % i);
    }

    // Writes a two-byte big-endian length followed by the data.
    public static final void saveRecord(String str, byte[] bArr) {
        try {
            FileOutputStream openFileOutput = MainActivity.getInstance().openFileOutput(str, 0);
            int length = bArr.length;
            // The length is written as two big-endian bytes, so readRecord can only restore
            // records up to 65535 bytes.
            openFileOutput.write((byte) (length >> 8) & -1);
            openFileOutput.write((byte) length & -1);
            for (int i = 0; i < length; i++) {
                openFileOutput.write(bArr[i]);
            }
            openFileOutput.close();
        } catch (Exception e) {
        }
    }

    public static final String fitLine(String str, int i) {
        // Keeps only the text before the first newline. lineBroken tells splitWords to skip that
        // newline.
        int indexOf = str.indexOf("\n");
        if (indexOf >= 0) {
            lineBroken = true;
            str = str.substring(0, indexOf);
        }
        while (layoutText(null, str, 0, 0) > i) {
            // Drops characters back to a space while one remains after the first character. Once
            // text is cut, the newline is no longer at the cut point, so lineBroken is cleared.
            do {
                lineBroken = false;
                str = str.substring(0, str.length() - 1);
            } while (!str.endsWith(" ") && str.length() > 1 && str.indexOf(" ") > 0);
        }
        return str;
    }

    public static final byte[] readResourceBytes(String str, boolean z) {
        try {
            InputStream openResource = openResource(str);
            // With z set, the first byte counts 3-byte entries, and 0 stands for 256, which is 768
            // bytes. Otherwise the length is two bytes, low byte first.
            int read = z ? openResource.read() * 3 : (openResource.read() & 255) | (openResource.read() << 8);
            if (z && read == 0) {
                read = 768;
            }
            byte[] bArr = new byte[read];
            SpriteSheet.readFully(openResource, bArr);
            openResource.close();
            return bArr;
        } catch (Exception e) {
            return null;
        }
    }

    public static final Vector splitWords(Vector vector, String str, int i) {
        int i2 = 0;
        while (i2 < str.length() && str.charAt(i2) == ' ') {
            i2++;
        }
        // Each line is fitted from a window of at most 30 characters after the leading spaces.
        int min = Math.min(str.length(), i2 + 30);
        lineBroken = false;
        String fitLine = fitLine(new String(str.substring(i2, min)), i);
        // The amount consumed is the skipped spaces, plus the newline if one ended the line, plus
        // the fitted text. For example, with 2 spaces, a newline and "ab", 5 characters are
        // consumed.
        int length = i2 + (lineBroken ? 1 : 0) + fitLine.length();
        vector.addElement(fitLine.trim());
        return length >= str.length() ? vector : splitWords(vector, str.substring(length), i);
    }

    // Returns the i-th ';'-separated entry of the resource, without carriage returns.
    public static final String readText(int i, String str) {
        try {
            InputStream openResource = openResource(str);
            String str2 = new String("");
            for (int read = openResource.read(); read >= 0; read = openResource.read()) {
                if (((char) read) != ';') {
                    if (i == 0 && ((char) read) != '\r') {
                        str2 = str2 + ((char) read);
                    }
                } else {
                    i--;
                    if (i < 0) {
                        break;
                    }
                }
            }
            openResource.close();
            System.gc();
            return str2;
        } catch (Exception e) {
            return null;
        }
    }

    public static final int layoutText(CanvasPainter graphics, String str, int i, int i2) {
        byte[] bytes = str.getBytes();
        // An x of 10000 centres the text. With a 160 px screen and a 60 px text, x becomes 50.
        if (i == 10000) {
            i = (getScreenWidth() - layoutText(null, str, 0, 0)) >> 1;
        }
        int i3 = i;
        for (int i4 = 0; i4 < bytes.length; i4++) {
            if (bytes[i4] == 32) {
                // A space advances 6 px without drawing a frame.
                i3 += 6;
            } else {
                byte b = charIndexes[bytes[i4]];
                // A null graphics only measures the width.
                if (graphics != null) {
                    font.drawFrame(graphics, charIndexes[bytes[i4]], i3, i2);
                }
                i3 += font.offsetX[b] + font.getFrameWidth(b);
            }
        }
        // Returns the advance width, not the end position.
        return i3 - i;
    }

    public static final byte[] readRecord(String str) {
        try {
            FileInputStream openFileInput = MainActivity.getInstance().openFileInput(str);
            int read = openFileInput.read() & 255;
            int read2 = (read << 8) | (openFileInput.read() & 255);
            byte[] bArr = new byte[read2];
            for (int i = 0; i < read2; i++) {
                bArr[i] = (byte) openFileInput.read();
            }
            openFileInput.close();
            return bArr;
        } catch (Exception e) {
            return new byte[0];
        }
    }

    public static final InputStream openResource(String str) {
        return host.getClass().getResourceAsStream(str);
    }

    @Override
    protected final void onPause() {
        requestExit();
    }

    @Override
    protected final void onResume() {
        handleStart();
    }

    @Override
    protected final void onFinishing(boolean z) {
        reset();
    }
}
