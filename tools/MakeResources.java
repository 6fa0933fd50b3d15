import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;

/**
 * Writes the game's placeholder pictures, font and settings into src/main/resources/:
 * plain solid shapes, glyphs copied from the machine's DejaVu fonts, and the config bytes.
 * Run from the project root: java tools/MakeResources.java
 */
public class MakeResources {
    static final Path OUT = Path.of("src/main/resources");
    static final String DEJAVU = "/usr/share/fonts/truetype/dejavu/";

    /** One frame: its offsets, size and palette indices, row by row. */
    record Frame(int x, int y, int w, int h, byte[] px) {}

    public static void main(String[] args) throws Exception {
        // k45: the count, then the config bytes by index (see RESOURCES.md)
        byte[] config = {32, 8, 8, 9, 7, 0, 24, 3, 10, 4, 9, 3, 24, 10, 6, 4, 0, 48, 24,
                20, 10, 1, 2, 96, 96, 96, 127, 110, 20, 0, 17, 2, 0};
        Files.write(OUT.resolve("k45.hex"), config);

        // window background, an ordinary PNG
        BufferedImage window = new BufferedImage(540, 960, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = window.createGraphics();
        g.setColor(new Color(40, 40, 48));
        g.fillRect(0, 0, 540, 960);
        ImageIO.write(window, "png", new File(OUT.resolve("k81.hex").toString()));

        // font: one 6x9 frame per character of text 18, white; the dim palette is grey
        String text = Files.readString(OUT.resolve("k44.hex")).split(";")[18];
        Font mono = Font.createFont(Font.TRUETYPE_FONT, new File(DEJAVU + "DejaVuSansMono-Bold.ttf")).deriveFont(9f);
        Frame[] glyphs = new Frame[text.length()];
        for (int i = 0; i < glyphs.length; i++) {
            glyphs[i] = new Frame(0, 0, 6, 9, text(String.valueOf(text.charAt(i)), mono, 6, 9, 0, 7, 1));
        }
        write("k13", 6, 9, new int[] {0x000000, 0xffffff}, glyphs);
        Files.write(OUT.resolve("k42.hex"), new byte[] {2, 0, 0, 0, (byte) 130, (byte) 130, (byte) 130});

        // splash, the pictures below (k14) and above (k16) the menu, the help arrows
        write("k50", 100, 40, new int[] {0, 0xe0a020}, solid(100, 40));
        write("k14", 100, 22, new int[] {0, 0x30a0d0}, solid(100, 22));
        write("k16", 120, 30, new int[] {0, 0xd05050}, solid(120, 30));
        write("k15", 9, 5, new int[] {0, 0xffe040}, arrow(true), arrow(false));

        // 480x720 pictures: the menu background (k17) and one per level, each its own colour
        write("k17", 224, 208, new int[] {0x3c5aa0}, solid(480, 720, 0));
        write("k01", 224, 208, new int[] {0xd04040}, solid(480, 720, 0));
        write("k02", 224, 208, new int[] {0x40c0e0}, solid(480, 720, 0));

        // card bodies (one per suit, then the back), faces, and the two empty cells
        write("k21", 62, 88, new int[] {0, 0xf4f4ec, 0x2050b0},
                solid(62, 88), solid(62, 88), solid(62, 88), solid(62, 88), solid(62, 88, 2));
        Font sans = Font.createFont(Font.TRUETYPE_FONT, new File(DEJAVU + "DejaVuSans-Bold.ttf")).deriveFont(18f);
        String[] ranks = {"A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"};
        String suits = "\u2660\u2663\u2665\u2666";
        Frame[] faces = new Frame[52];
        for (int i = 0; i < 52; i++) {
            faces[i] = new Frame(3, 1, 56, 22, text(ranks[i % 13] + suits.charAt(i / 13), sans, 56, 22, 1, 18, i < 26 ? 1 : 2));
        }
        write("k20", 62, 88, new int[] {0, 0x101010, 0xd01818}, faces);
        write("k22", 62, 88, new int[] {0, 0x507050, 0x907830}, solid(62, 88), solid(62, 88, 2));
    }

    static Frame solid(int w, int h) {
        return solid(w, h, 1);
    }

    static Frame solid(int w, int h, int index) {
        byte[] px = new byte[w * h];
        java.util.Arrays.fill(px, (byte) index);
        return new Frame(0, 0, w, h, px);
    }

    /** A filled triangle, 9 wide and 5 high, pointing up or down. */
    static Frame arrow(boolean up) {
        byte[] px = new byte[45];
        for (int y = 0; y < 5; y++) {
            int row = up ? y : 4 - y;
            for (int x = 4 - row; x <= 4 + row; x++) px[y * 9 + x] = 1;
        }
        return new Frame(0, 0, 9, 5, px);
    }

    /** Renders text without antialiasing; its pixels get the given palette index. */
    static byte[] text(String s, Font font, int w, int h, int x, int baseline, int index) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setColor(Color.WHITE);
        g.setFont(font);
        g.drawString(s, x, baseline);
        byte[] px = new byte[w * h];
        for (int i = 0; i < px.length; i++) {
            if ((img.getRGB(i % w, i / w) & 0xff) > 127) px[i] = (byte) index;
        }
        return px;
    }

    /**
     * Writes a sheet in SpriteSheet.populate's format: size, header, palette with its PLTE CRC,
     * then per frame its offsets and size, scanlines with filter byte 0, Adler-32 and IDAT CRC.
     * A 224x208 size stands for a 480x720 frame.
     */
    static void write(String name, int w, int h, int[] palette, Frame... frames) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(new byte[] {0, (byte) w, (byte) h, (byte) palette.length});
        byte[] plte = new byte[4 + palette.length * 3];
        System.arraycopy("PLTE".getBytes(), 0, plte, 0, 4);
        for (int i = 0; i < palette.length; i++) {
            plte[4 + i * 3] = (byte) (palette[i] >> 16);
            plte[5 + i * 3] = (byte) (palette[i] >> 8);
            plte[6 + i * 3] = (byte) palette[i];
        }
        data.write(plte, 4, plte.length - 4);
        data.write(be(crc(plte)));
        data.write(frames.length);
        for (Frame f : frames) {
            boolean big = f.w == 480;
            data.write(new byte[] {(byte) f.x, (byte) (big ? 224 : f.w), (byte) f.y, (byte) (big ? 208 : f.h)});
            byte[] rows = new byte[(f.w + 1) * f.h];
            for (int y = 0; y < f.h; y++) System.arraycopy(f.px, y * f.w, rows, y * (f.w + 1) + 1, f.w);
            Adler32 adler = new Adler32();
            adler.update(rows);
            // the IDAT chunk populate assembles: type, zlib header, stored blocks, Adler-32
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            idat.write(new byte[] {'I', 'D', 'A', 'T', 0x78, (byte) 0xda});
            for (int at = 0; at < rows.length; at += 65535) {
                int len = Math.min(65535, rows.length - at);
                idat.write(new byte[] {(byte) (at + len == rows.length ? 1 : 0), (byte) len, (byte) (len >> 8), (byte) ~len, (byte) (~len >> 8)});
                idat.write(rows, at, len);
            }
            idat.write(be((int) adler.getValue()));
            data.write(rows);
            data.write(be((int) adler.getValue()));
            data.write(be(crc(idat.toByteArray())));
        }
        int size = data.size();
        byte[] head = size > 32767 ? new byte[] {(byte) size, (byte) (size >> 8 | 0x80), (byte) (size >> 15)}
                : new byte[] {(byte) size, (byte) (size >> 8)};
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(head);
        data.writeTo(file);
        Files.write(OUT.resolve(name + ".hex"), file.toByteArray());
    }

    static int crc(byte[] b) {
        CRC32 crc = new CRC32();
        crc.update(b);
        return (int) crc.getValue();
    }

    static byte[] be(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }
}
