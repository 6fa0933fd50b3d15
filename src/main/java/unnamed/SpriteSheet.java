/*
 * Loads sprite sheets from packed resources and turns each frame into a drawable image by
 * rebuilding an image file in memory. A fixed byte template supplies the framing, the resource
 * supplies the palette and per-frame pixel rows, and CRC-32 values and deflate stored-block
 * headers are computed around them. loadCached and the load helpers look sheets up in GameMain's
 * cache by lower-cased path and render flags, and build and store a new sheet on a miss. Each
 * constructor runs populate once, which reads the header, may recolor the palette, and per frame
 * may mirror rows, pick the matching trailer, decode, then expand or shade the result. drawFrame
 * later places frames using the per-frame offsets, scaling coordinates by three unless rawSize is
 * set.
 */
package unnamed;

import app.view.BitmapImage;
import app.view.CanvasPainter;

import java.io.InputStream;

public final class SpriteSheet {
    /**
     * One image per frame; an entry stays null for an empty frame, and unless rawSize is set each
     * image is stored at three times its source size.
     */
    public BitmapImage frames[];
    /** Set to true to skip the 3x pixel expansion. */
    public boolean rawSize = false;
    /** Color tint scale factors applied when the 0x10 palette flag is set. */
    public static final int redScale = PointerController.readConfig(22) & 0xff;
    public static final int greenScale = PointerController.readConfig(23) & 0xff;
    public static final int blueScale = PointerController.readConfig(24) & 0xff;
    /**
     * Offsets are precomputed as (256 - scale) * target * 256, with the target read from config
     * entries 25 to 27, so each tinted channel in remapPalette needs only one multiply and one
     * add.
     */
    public static final int redOffset = (256 - redScale) * (PointerController.readConfig(25) & 0xff) * 256;
    public static final int greenOffset = (256 - greenScale) * (PointerController.readConfig(26) & 0xff) * 256;
    public static final int blueOffset = (256 - blueScale) * (PointerController.readConfig(27) & 0xff) * 256;
    /**
     * Per-frame placement added to the draw position; drawFrame reads x unsigned and y signed, and
     * populate mirrors them when it flips a frame.
     */
    public byte[] offsetX;
    public byte[] offsetY;
    /**
     * Sheet dimensions from the resource header (or the image size on the 0x80 path), used to
     * mirror frame offsets when flipping.
     */
    public int width;
    public int height;
    /**
     * Built on the first crc32 call and shared by all later calls.
     */
    public static long crcTable[];
    /**
     * populate copies fixed slices of this table: 0 to 28 to start each frame, 29 to 41 unless
     * flag 0x40 is set, 42 to 47 before the data, 49 to 60 at the end, and 61 to 68 to start the
     * palette chunk.
     */
    public static final byte pngTemplate[] = {
        -119,
        80,
        78,
        71,
        13,
        10,
        26,
        10,
        0,
        0,
        0,
        13,
        73,
        72,
        68,
        82,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        8,
        3,
        0,
        0,
        0,
        0,
        0,
        0,
        1,
        116,
        82,
        78,
        83,
        0,
        64,
        -26,
        -40,
        102,
        73,
        68,
        65,
        84,
        120,
        -38,
        1,
        0,
        0,
        0,
        0,
        73,
        69,
        78,
        68,
        -82,
        66,
        96,
        -126,
        0,
        0,
        0,
        0,
        80,
        76,
        84,
        69
    };

    /**
     * Builds a two-digit zero-padded name, so index 7 gives "/k07.hex" and 12 gives "/k12.hex",
     * then loads it through the cache.
     */
    public static final SpriteSheet loadNumbered(int index, int flags) {
        return loadCached((new StringBuilder()).append("/k").append(index >= 10 ? "" : "0").append(index).append(".hex").toString(), flags);
    }

    /**
     * Goes through the cache with no render flags.
     */
    public static final SpriteSheet load(String path) {
        return loadCached(path, 0);
    }

    /**
     * The cache key is the lower-cased path together with the flags, so one path loaded with
     * different flags yields separate sheets.
     */
    public static final SpriteSheet loadCached(String path, int flags) {
        SpriteSheet spriteSheet = null;
        try {
            String lowerPath = path.toLowerCase();
            spriteSheet = GameMain.findCached(lowerPath, flags);
            if (spriteSheet == null) {
                // The new entry takes the index equal to the current array length once growCache
                // has been given that slot; name, sheet and flags share that index across the
                // three parallel arrays.
                int slot = GameMain.cachedNames.length;
                GameMain.growCache(slot);
                GameMain.cachedNames[slot] = lowerPath.toLowerCase();
                // populate catches its own errors, so a sheet is stored even when its resource is
                // missing or unreadable, possibly with no frames.
                spriteSheet = new SpriteSheet(flags, lowerPath);
                GameMain.cachedSheets[slot] = spriteSheet;
                GameMain.cachedFlags[slot] = flags;
            }
        } catch (Exception e) { }
        // An exception anywhere above yields null unless a sheet had already been assigned.
        return spriteSheet;
    }

    public SpriteSheet(int flags, String path) {
        populate(flags, path);
    }

    /**
     * rawSize is set before populate so frames are not expanded to 3x and drawFrame does not
     * triple coordinates; populate may still shade them.
     */
    public SpriteSheet(int flags, int index) {
        rawSize = true;
        String path = (new StringBuilder()).append("/k").append(index >= 10 ? "" : "0").append(index).append(".hex").toString();
        populate(flags, path);
    }

    /**
     * Writes the value big-endian, as used for chunk lengths and CRCs; 0x01020304 becomes bytes 01
     * 02 03 04.
     */
    private void writeInt(byte buffer[], int offset, int value) {
        buffer[offset++] = (byte)(value >> 24);
        buffer[offset++] = (byte)(value >> 16);
        buffer[offset++] = (byte)(value >> 8);
        buffer[offset++] = (byte)value;
    }

    public static final void readFully(InputStream inputStream, byte buffer[]) {
        readFully(inputStream, buffer, 0, buffer.length);
    }

    /**
     * Keeps reading until length bytes have arrived or the stream ends, advancing past each
     * partial read; exceptions are ignored, leaving the rest of the buffer unchanged.
     */
    public static final void readFully(InputStream inputStream, byte buffer[], int offset, int length) {
        try {
            int count;
            do {
                count = inputStream.read(buffer, offset, length);
                offset += count;
                length -= count;
            } while (count != -1 && length > 0);
        } catch (Exception e) { }
    }

    /** Expands each pixel to a 3x3 block whose right column and bottom row are shaded. */
    public static final BitmapImage expandPixels(BitmapImage image) {
        // The result is three times each dimension, e.g. 10x4 becomes 30x12; each source pixel
        // fills a 2x2 block with its color and the right column and bottom row of its 3x3 block
        // with a shade.
        int width = image.getWidth();
        int height = image.getHeight();
        int scaledWidth = width * 3;
        int scaledHeight = height * 3;
        // row1 and row2 are the offsets one and two scaled rows below dst.
        int row1 = scaledWidth;
        int row2 = scaledWidth + scaledWidth;
        int pixels[] = new int[width * height];
        int buf[] = new int[scaledWidth * scaledHeight];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int src = 0;
        int dst = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[src];
                buf[dst] = pixel;
                buf[dst + 1] = pixel;
                buf[dst + row1] = pixel;
                buf[dst + row1 + 1] = pixel;
                int shadow = pixel;
                // Only fully opaque pixels are shaded; each channel becomes a quarter plus a half
                // of itself, e.g. 200 gives 50 + 100 = 150.
                if ((shadow & 0xff000000) == 0xff000000) {
                    shadow = ((shadow >> 2) & 0xff3f3f3f) + ((shadow >> 1) & 0xff7f7f7f);
                }
                buf[dst + 2] = shadow;
                buf[dst + row1 + 2] = shadow;
                buf[dst + row2] = shadow;
                buf[dst + row2 + 1] = shadow;
                buf[dst + row2 + 2] = shadow;
                dst += 3;
                src++;
            }

            // Stepping across a source row moves dst only along the first scaled row, so the two
            // rows already filled below it are skipped.
            dst += scaledWidth + scaledWidth;
        }

        return BitmapImage.fromPixels(buf, scaledWidth, scaledHeight, true);
    }

    public static final BitmapImage darkenPixels(BitmapImage image) {
        // Applies the shade pattern of expandPixels to an image already at 3x: in each band of
        // three rows, every third column from column 2 in the first two rows, and the whole third
        // row.
        int width = image.getWidth();
        int height = image.getHeight();
        int pixels[] = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        int i = 0;
        // i carries across bands; when the width is a multiple of three each column loop ends on
        // column 2 of the next row, so i -= 2 lands at the start of the band's third row, and the
        // last loop ends at the next band.
        for (int y = 0; y < height; y += 3) {
            i += 2;
            for (int x = 2; x < width; x += 3) {
                int pixel = pixels[i];
                if ((pixel & 0xff000000) == 0xff000000) {
                    pixels[i] = ((pixel >> 2) & 0xff3f3f3f) + ((pixel >> 1) & 0xff7f7f7f);
                }
                i += 3;
            }

            for (int x = 2; x < width; x += 3) {
                int pixel = pixels[i];
                if ((pixel & 0xff000000) == 0xff000000) {
                    pixels[i] = ((pixel >> 2) & 0xff3f3f3f) + ((pixel >> 1) & 0xff7f7f7f);
                }
                i += 3;
            }

            i -= 2;
            for (int x = 0; x < width; x++) {
                int pixel = pixels[i];
                if ((pixel & 0xff000000) == 0xff000000) {
                    pixels[i] = ((pixel >> 2) & 0xff3f3f3f) + ((pixel >> 1) & 0xff7f7f7f);
                }
                i++;
            }
        }

        return BitmapImage.fromPixels(pixels, width, height, true);
    }

    /**
     * Standard CRC-32 with the reflected polynomial 0xEDB88320 and all-ones start and final xor,
     * over data[start, end).
     */
    public static final int crc32(int start, int end, byte data[]) {
        if (crcTable == null) {
            crcTable = new long[256];
            for (int n = 0; n < 256; n++) {
                long c = n;
                for (int bit = 7; bit >= 0; bit--) {
                    long lowBit = c & 1L;
                    c >>= 1;
                    if (lowBit == 1L) {
                        c ^= 0xedb88320L;
                    }
                }

                crcTable[n] = c;
            }

        }
        long crc = 0xffffffffL;
        for (int pos = start; pos < end; pos++) {
            // Masking to 0..255 after the xor discards the sign extension of negative bytes.
            crc = crcTable[(int)((crc ^ (long)data[pos]) & 255L)] ^ crc >> 8;
        }

        return (int)(crc ^ 0xffffffffL);
    }

    /**
     * Writes a 5-byte deflate stored-block header: 1 marks the final block, then LEN
     * little-endian, then its one's complement; length 300 gives 00 or 01, 2C 01, D3 FE. Returns
     * the offset just past the header.
     */
    public final int writeStoredBlock(byte buffer[], int offset, int length, boolean last) {
        buffer[offset++] = (byte)(last ? 1 : 0);
        buffer[offset++] = (byte)(length & 0xff);
        buffer[offset++] = (byte)(length >> 8 & 0xff);
        int complement = 65535 - length;
        buffer[offset++] = (byte)(complement & 0xff);
        buffer[offset++] = (byte)(complement >> 8 & 0xff);
        return offset;
    }

    public final byte[] remapPalette(int mode, byte data[]) {
        // Color count sits in data[3], with 0 meaning 256, and RGB triples start at data[4]; a
        // recolored copy is returned and a mode matching no case returns a plain copy.
        int colors = data[3] & 0xff;
        colors = colors != 0 ? colors : 256;
        byte palette[] = new byte[colors * 3];
        System.arraycopy(data, 4, palette, 0, palette.length);
        for (int k = 0; k < palette.length / 3; k++) {
            int offset = k * 3;
            // Channels are scaled by 256 so each case can shift back down in fixed point.
            int red = (palette[offset + 0] & 0xff) << 8;
            int green = (palette[offset + 1] & 0xff) << 8;
            int blue = (palette[offset + 2] & 0xff) << 8;
            switch (mode) {
                case 16:
                    // Blends toward the configured color as (c * scale + (256 - scale) * target) /
                    // 256; with scale 128, target 0 and channel 200: 200 * 256 * 128 = 6553600,
                    // and >> 16 gives 100.
                    int tintedRed = red * redScale;
                    int tintedGreen = green * greenScale;
                    int tintedBlue = blue * blueScale;
                    tintedRed += redOffset;
                    tintedGreen += greenOffset;
                    tintedBlue += blueOffset;
                    palette[offset + 0] = (byte)(tintedRed >> 16);
                    palette[offset + 1] = (byte)(tintedGreen >> 16);
                    palette[offset + 2] = (byte)(tintedBlue >> 16);
                    break;

                case 256:
                    // The weights total 127, so white gives 65280 * 127 = 8290560, and >> 16 gives
                    // 126.
                    int gray = red * 0x26 + green * 75 + blue * 14;
                    palette[offset + 0] = (byte)(gray >> 16);
                    palette[offset + 1] = (byte)(gray >> 16);
                    palette[offset + 2] = (byte)(gray >> 16);
                    break;

                case 2048:
                    // The gray is scaled by 179/256 and each channel adds its own fixed amount
                    // before the shift, giving a tinted monochrome.
                    int toned = (red * 0x26 + green * 75 + blue * 14) * 179;
                    palette[offset + 0] = (byte)((toned >> 8) + 1907097 >> 16);
                    palette[offset + 1] = (byte)((toned >> 8) + 1258291 >> 16);
                    palette[offset + 2] = (byte)((toned >> 8) + 1592524 >> 16);
                    break;

                case 4096:
                    // A quarter plus a half of each channel, e.g. 200 gives 50 + 100 = 150.
                    palette[offset + 0] = (byte)((red >> 10) + (red >> 9));
                    palette[offset + 1] = (byte)((green >> 10) + (green >> 9));
                    palette[offset + 2] = (byte)((blue >> 9) + (blue >> 10));
                    break;

                case 131072:
                    // Halves each channel, e.g. 200 gives 100.
                    palette[offset + 0] = (byte)(red >> 9);
                    palette[offset + 1] = (byte)(green >> 9);
                    palette[offset + 2] = (byte)(blue >> 9);
                    break;
            }
        }

        return palette;
    }

    /** Mirrors each scanline in place, skipping its filter byte; returns the trailer bytes to skip. */
    public final int flipHorizontal(byte data[], int offset, int rowLength, int rows) {
        // offset arrives at the first row's filter byte and offset++ steps past it; each row swaps
        // rowLength / 2 pairs, e.g. rowLength 5 swaps (0,4) and (1,3), leaving the middle byte.
        // One byte is one pixel.
        int half = rowLength / 2 - 1;
        offset++;
        for (int row = rows - 1; row >= 0; row--) {
            int left = offset;
            int right = offset + rowLength - 1;
            for (int n = half; n >= 0; n--) {
                byte swap = data[left];
                data[left] = data[right];
                data[right] = swap;
                right--;
                left++;
            }

            // Rows are rowLength + 1 apart, which skips the next row's filter byte.
            offset += rowLength + 1;
        }

        // Returns the size of one trailer, which populate adds to skipped.
        return 8;
    }

    /** Swaps scanlines top to bottom in place, skipping their filter bytes; returns the trailer bytes to skip. */
    public final int flipVertical(byte data[], int offset, int rowLength, int rows) {
        // bottomRow starts at the first pixel of the last row; rows / 2 pairs are swapped, so 5
        // rows swaps 0 with 4 and 1 with 3, and the filter bytes stay put.
        int topRow = offset + 1;
        int pairs = rows / 2 - 1;
        int bottomRow = (rowLength + 1) * (rows - 1) + topRow;
        for (; pairs >= 0; pairs--) {
            int top = topRow;
            int bottom = bottomRow;
            for (int n = rowLength - 1; n >= 0; n--) {
                byte swap = data[top];
                data[top] = data[bottom];
                data[bottom] = swap;
                bottom++;
                top++;
            }

            topRow += rowLength + 1;
            bottomRow -= rowLength + 1;
        }

        return 8;
    }

    public final int getFrameCount() {
        // Zero when populate never assigned frames.
        return frames == null ? 0 : frames.length;
    }

    public final int getFrameWidth(int frame) {
        // Divides by 3 to report source pixels for expanded frames; a null frame reports 0.
        return frames[frame] == null ? 0 : frames[frame].getWidth() / 3;
    }

    public final int getFrameHeight(int frame) {
        return frames[frame] == null ? 0 : frames[frame].getHeight() / 3;
    }

    public final void drawFrame(CanvasPainter painter, int frame, int x, int y) {
        // offsetX is read unsigned, offsetY signed below; null frames draw nothing.
        x += offsetX[frame] & 0xff;
        if (frame < frames.length && frames[frame] != null) {
            y += offsetY[frame];
            // Expanded frames and their offsets are in source pixels, so the whole position is
            // tripled; raw frames use it as is.
            if (!rawSize) {
                x *= 3;
                y *= 3;
            }
            painter.drawImage(frames[frame], x, y, 20);
        }
    }

    public final void populate(int renderFlags, String path) {
        byte palette[] = null;
        // Flag 0x80 loads the resource as one plain image with zero offsets; otherwise the packed
        // format is parsed.
        if ((renderFlags & 0x80) > 0) {
            try {
                BitmapImage image = BitmapImage.fromResource(path);
                if (image != null) {
                    frames = new BitmapImage[1];
                    frames[0] = image;
                    width = frames[0].getWidth();
                    height = frames[0].getHeight();
                    offsetX = new byte[1];
                    offsetY = new byte[1];
                    offsetX[0] = 0;
                    offsetY[0] = 0;
                }
            } catch (Exception e) { }
        } else {
            try {
                InputStream inputStream = GameMain.openResource(path);
                if (inputStream == null) {
                    return;
                }
                // Size is 16 bits little-endian; above 32767 a third byte supplies bits 15 and up,
                // so bytes 10 80 02 give 0x8010, then 0x0010 | 2 << 15 = 65552.
                int size = inputStream.read() & 0xff | inputStream.read() << 8;
                byte data[] = new byte[size > 32767 ? size & 0x7fff | inputStream.read() << 15 : size];
                readFully(inputStream, data);
                inputStream.close();
                // Header: data[0] format bits, data[1] and data[2] sheet width and height, data[3]
                // palette color count.
                byte format = data[0];
                boolean flip = (format & 0x20) == 32;
                width = data[1] & 0xff;
                height = data[2] & 0xff;
                if ((renderFlags & 1) > 0) {
                    rawSize = true;
                }
                if (width == 224 && height == 208) {
                    rawSize = true;
                    width = 480;
                    height = 720;
                }
                boolean verticalFlip = (format & 0x40) == 64;
                boolean enablePalette = (format & 4) == 0;
                // Each remap flag overwrites palette, so when several are set the later check
                // wins: 0x200, then 0x1000, 0x20000, 0x800, 0x10, 0x100.
                if ((renderFlags & 0x100) > 0) {
                    palette = remapPalette(256, data);
                }
                if ((renderFlags & 0x10) > 0) {
                    palette = remapPalette(16, data);
                }
                if ((renderFlags & 0x800) > 0) {
                    palette = remapPalette(2048, data);
                }
                if ((renderFlags & 0x20000) > 0) {
                    palette = remapPalette(0x20000, data);
                }
                if ((renderFlags & 0x1000) > 0) {
                    palette = remapPalette(4096, data);
                }
                if ((renderFlags & 0x200) > 0) {
                    palette = GameMain.loadResource("/k42.hex");
                }
                int paletteSize = palette == null ? (data[3] & 0xff) * 3 : palette.length;
                // Without a remap the size is count * 3, and a count of 0 means 768 bytes.
                paletteSize = palette == null ? paletteSize != 0 ? paletteSize : 768 : paletteSize;
                // plte holds 8 template bytes, the palette and a 4-byte CRC; bytes 2 and 3 then
                // receive the palette length big-endian.
                byte plte[] = new byte[paletteSize + 12];
                System.arraycopy(pngTemplate, 61, plte, 0, 8);
                plte[2] = (byte)(paletteSize >> 8 & 0xff);
                plte[3] = (byte)(paletteSize & 0xff);
                if (palette == null) {
                    // The unmodified palette is copied with the 4 bytes after it in the resource
                    // as its check value; a remapped one gets a fresh CRC over index 4 to the
                    // palette's end.
                    System.arraycopy(data, 4, plte, 8, paletteSize + 4);
                } else {
                    System.arraycopy(palette, 0, plte, 8, paletteSize);
                    writeInt(plte, paletteSize + 8, crc32(4, paletteSize + 8, plte));
                }
                // Skips the 4-byte header and, when format bit 0x04 is clear, the palette and its
                // 4-byte check.
                int pos = enablePalette ? paletteSize + 4 : 0;
                pos += 4;
                frames = new BitmapImage[data[pos++]];
                offsetX = new byte[frames.length];
                offsetY = new byte[frames.length];
                for (int frame = 0; frame < frames.length; frame++) {
                    offsetX[frame] = data[pos++];
                    int frameWidth = data[pos++] & 0xff;
                    // Width 0 marks an empty entry: its y offset and height are skipped and the
                    // frame stays null.
                    if (frameWidth == 0) {
                        pos += 2;
                    } else {
                        offsetY[frame] = data[pos++];
                        int frameHeight = data[pos++] & 0xff;
                        if (frameWidth == 224 && frameHeight == 208) {
                            frameWidth = 480;
                            frameHeight = 720;
                        }
                        // Each row is one filter byte plus one byte per pixel, e.g. 16x8 gives 17
                        // * 8 = 136.
                        int dataSize = (frameWidth + 1) * frameHeight;
                        // Height 0 leaves the frame null with pos just past its header.
                        if (frameHeight == 0) {
                            continue;
                        }
                        // image data over 65535 bytes is split into several stored deflate blocks
                        int splitBytes = dataSize > 65535 ? 25 : 0;
                        // The fixed 68 bytes are the 33-byte header, 4-byte length, 6 template
                        // bytes, 5-byte block header, 8-byte trailer and 12 closing bytes; the
                        // 13-byte slice is added unless flag 0x40 is set.
                        byte png[] = new byte[plte.length + 36 + 2 * 16 + dataSize + splitBytes + ((renderFlags & 0x40) == 0 ? 13 : 0)];
                        int out = plte.length + 33;
                        System.arraycopy(pngTemplate, 0, png, 0, 29);
                        png[18] = (byte)(frameWidth >> 8 & 0xff);
                        png[19] = (byte)(frameWidth & 0xff);
                        png[22] = (byte)(frameHeight >> 8 & 0xff);
                        png[23] = (byte)(frameHeight & 0xff);
                        // The CRC covers bytes 12 to 28 and is written at 29 to 32, after width
                        // went into 18 and 19 and height into 22 and 23.
                        writeInt(png, 29, crc32(12, 29, png));
                        System.arraycopy(plte, 0, png, 33, plte.length);
                        if ((renderFlags & 0x40) == 0) {
                            System.arraycopy(pngTemplate, 29, png, out, 13);
                            out += 13;
                        }
                        writeInt(png, out, dataSize + 4 + 7 + splitBytes);
                        out += 4;
                        System.arraycopy(pngTemplate, 42, png, out, 6);
                        out += 6;
                        // One stored block holds at most 65535 bytes, so larger data opens with a
                        // full non-final block and further headers are inserted after the copy.
                        int split = 65535;
                        if (splitBytes > 0) {
                            out = writeStoredBlock(png, out, split, false);
                        } else {
                            out = writeStoredBlock(png, out, dataSize, true);
                        }
                        // dataStart is the first filter byte, the position both flip helpers
                        // expect.
                        int dataStart = out;
                        System.arraycopy(data, pos, png, out, dataSize);
                        pos += dataSize;
                        // the source stores one 8-byte trailer per flip variant; skipped selects the matching one
                        int skipped = 0;
                        int trailerSize = 8;
                        if (flip) {
                            if ((renderFlags & 0x20) != 0) {
                                skipped += flipHorizontal(png, dataStart, frameWidth, frameHeight);

                                // Mirrors the placement within the sheet, e.g. width 40, offsetX
                                // 5, frameWidth 10 gives 25.
                                offsetX[frame] = (byte)((width - offsetX[frame]) - frameWidth);
                            }
                            // Counts this variant's trailer for skipping whether or not the flip
                            // was applied.
                            trailerSize += 8;
                        }
                        if (verticalFlip) {
                            if ((renderFlags & 0x400) != 0) {
                                // With both variants present the order is base, horizontal,
                                // vertical, both: vertical alone skips 16 to the third, both skip
                                // 8 + 16 = 24 to the fourth.
                                skipped += flipVertical(png, dataStart, frameWidth, frameHeight) + (flip ? 8 : 0);

                                offsetY[frame] = (byte)((height - offsetY[frame]) - frameHeight);
                            }
                            trailerSize += 8;
                            if (flip) {
                                trailerSize += 8;
                            }
                        }
                        out += dataSize;
                        // At each of four 65535-byte boundaries, shifted by the headers already
                        // inserted, the remaining tail moves right 5 bytes and a header fills the
                        // gap; the last is final with the remaining length.
                        if (splitBytes > 0) {
                            System.arraycopy(png, dataStart + split, png, dataStart + split + 5, dataSize - split);
                            writeStoredBlock(png, dataStart + split, 65535, false);

                            split += 65535;
                            System.arraycopy(png, dataStart + split + 5, png, dataStart + split + 10, dataSize - split);
                            writeStoredBlock(png, dataStart + split + 5, 65535, false);

                            split += 65535;
                            System.arraycopy(png, dataStart + split + 10, png, dataStart + split + 15, dataSize - split);
                            writeStoredBlock(png, dataStart + split + 10, 65535, false);

                            split += 65535;
                            System.arraycopy(png, dataStart + split + 15, png, dataStart + split + 20, dataSize - split);
                            writeStoredBlock(png, dataStart + split + 15, 65535, false);

                            split += 65535;
                            System.arraycopy(png, dataStart + split + 20, png, dataStart + split + 25, dataSize - split);
                            writeStoredBlock(png, dataStart + split + 20, dataSize - split, true);
                            out += splitBytes;
                        }
                        // Copies the chosen 8-byte trailer, then pos jumps past all of the frame's
                        // trailers; with trailerSize 32 and skipped 24 it reads at pos + 24 and
                        // ends at pos + 32.
                        int trailerPos = pos + skipped;
                        System.arraycopy(data, trailerPos, png, out, 4 * 2);
                        pos = trailerPos + (trailerSize - skipped);
                        out += 4 * 2;
                        System.arraycopy(pngTemplate, 49, png, out, 12);
                        out += 12;
                        BitmapImage decoded = BitmapImage.fromBytes(png, 0, png.length);
                        // Raw frames are shaded unless flag 0x1 is set or the flags are exactly
                        // 0x40; other frames are expanded to 3x with shading.
                        if (rawSize) {
                            if ((renderFlags ^ 0x40) != 0 && (renderFlags & 1) <= 0) {
                                frames[frame] = darkenPixels(decoded);
                            } else {
                                frames[frame] = decoded;
                            }
                        } else {
                            frames[frame] = expandPixels(decoded);
                        }
                    }
                }

            } catch (Exception e) { }
            // Runs after the packed path whether or not parsing succeeded, requesting collection
            // of the large temporary buffers.
            System.gc();
        }
    }
}
