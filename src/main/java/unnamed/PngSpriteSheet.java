package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Multi-frame PNG image loader that stores palette, alpha, and pixel data for a sprite sheet
 * in a compact format and assembles a PNG image for every frame while loading.
 *
 * Palettes can be rebuilt through an HSL round trip, which also recomputes their CRCs.
 */
public final class PngSpriteSheet {
    /** Total number of frames in this sheet */
    private int frameCount;

    /** Decoded frame images, indexed by frame number */
    public Image[] images;

    /** Original palette data per palette bank */
    private byte[][] palettes;

    /** Alternative palette data (recolored variants) per palette bank */
    private byte[][] variantPalettes;

    /** Per-frame palette bank index (negative = no palette, use truecolor with alpha) */
    private byte[] paletteIndex;

    /** Alpha channel data per palette bank */
    private byte[][] alphaChunks;

    /** Per-frame widths in pixels */
    private short[] widths;

    /** Per-frame heights in pixels */
    private short[] heights;

    /** Compressed image data for the frame currently being decoded */
    private byte[] frameData;

    /** Running total of pixels across all frames */
    private static int pixelTotal = 0;

    /** PNG signature and IHDR chunk template; width, height, color type and CRC are filled in per frame */
    private static final byte[] pngHeader = {-119, 80, 78, 71, '\r', '\n', 26, '\n', 0, 0, 0, 13, 'I', 'H', 'D', 'R', 0, 0, 0, 13, 0, 0, 0, 13, 8, 3, 0, 0, 0, 0, 0, 0, 0};

    /** Pre-built PNG file trailer (IEND chunk marker) */
    private static final byte[] pngTrailer = {0, 0, 0, 0, 'I', 'E', 'N', 'D', -82, 'B', 96, -126};

    /** 0.5 in 16.16 fixed-point */
    private static final int halfPoint = fixedDiv(65536, 131072);

    /** 1/3 in 16.16 fixed-point */
    private static final int oneThird = fixedDiv(65536, 196608);

    /** 1/6 in 16.16 fixed-point */
    private static final int oneSixth = fixedDiv(65536, 393216);

    /** 2/3 in 16.16 fixed-point */
    private static final int twoThirds = fixedDiv(131072, 196608);

    /** 1.0 in 16.16 fixed-point */
    private static final int unit = 65536;

    /** 2.0 in 16.16 fixed-point */
    private static final int twoUnits = 131072;

    /** 6.0 in 16.16 fixed-point */
    private static final int sixUnits = 393216;

    /** 60 degrees in 16.16 fixed-point */
    private static final int sixtyDegrees = 3932160;

    /** 120 degrees in 16.16 fixed-point */
    private static final int oneTwentyDegrees = 7864320;

    /** 240 degrees in 16.16 fixed-point */
    private static final int twoFortyDegrees = 15728640;

    /** 360 degrees in 16.16 fixed-point */
    private static final int fullCircle = 23592960;

    /** CRC-32 lookup table */
    private static int[] crcTable;

    /** "PLTE" chunk type bytes */
    private static final byte[] plteType = {80, 76, 84, 69};

    /**
     * Creates a PngSpriteSheet by reading packed frame data from the input stream.
     *
     * @param source the input stream containing the sprite sheet data
     */
    public PngSpriteSheet(InputStream source) {
        try {
            DataInputStream dis = new DataInputStream(source);

            // Verify magic
            int magic = dis.readInt();
            if (magic != 1212631373) {
                return;
            }

            // Verify version marker
            byte[] version = new byte[4];
            dis.read(version);
            if (version[3] != 9) {
                return;
            }

            // Read palette banks
            int paletteCount = readVarInt(dis);
            palettes = new byte[paletteCount][];
            alphaChunks = new byte[paletteCount][];

            for (int i = 0; i < paletteCount; i++) {
                int paletteLen = readVarInt(dis);
                palettes[i] = new byte[paletteLen];
                dis.readFully(palettes[i]);

                int alphaLen = readVarInt(dis);
                if (alphaLen > 0) {
                    alphaChunks[i] = new byte[alphaLen];
                    dis.readFully(alphaChunks[i]);
                }
            }

            // Read frame metadata
            frameCount = readVarInt(dis);
            images = new Image[frameCount];
            paletteIndex = new byte[frameCount];
            widths = new short[frameCount];
            heights = new short[frameCount];

            dis.readFully(paletteIndex);

            for (int i = 0; i < frameCount; i++) {
                widths[i] = (short) readVarInt(dis);
                heights[i] = (short) readVarInt(dis);
                pixelTotal += widths[i] * heights[i];
            }

            // Use original palettes until recolor() is called
            variantPalettes = palettes;

            // Read compressed frame data
            for (int i = 0; i < frameCount; i++) {
                byte[] compressed = new byte[readVarInt(dis)];
                frameData = compressed;
                dis.readFully(compressed);
                images[i] = createFrameImage(i);
                frameData = null;
            }
        } catch (IOException e) {
        }
    }

    /**
     * Assembles a complete PNG file for one frame from the header template, the frame's
     * palette and transparency chunks, the current frame data and the trailer, and creates
     * an image from it.
     */
    private Image createFrameImage(int frame) {
        if (frame < 0) {
            return null;
        }
        int bank = paletteIndex[frame];
        byte[] palette = bank >= 0 ? variantPalettes[bank] : null;
        byte[] alpha = bank >= 0 ? alphaChunks[bank] : null;

        byte[] png = new byte[33 + (8 + (palette != null ? palette.length : 0))
                + (8 + (alpha != null ? alpha.length : 0)) + (8 + frameData.length) + 12];
        System.arraycopy(pngHeader, 0, png, 0, pngHeader.length);
        png[18] = (byte) (widths[frame] >> 8);
        png[19] = (byte) widths[frame];
        png[22] = (byte) (heights[frame] >> 8);
        png[23] = (byte) heights[frame];
        // Color type: indexed with a palette bank, truecolor with alpha otherwise
        png[25] = (byte) (bank >= 0 ? 3 : 6);
        int headerCrc = pngCrc(png);
        png[29] = (byte) (headerCrc >> 24);
        png[30] = (byte) (headerCrc >> 16);
        png[31] = (byte) (headerCrc >> 8);
        png[32] = (byte) headerCrc;

        int pos = 33;
        if (bank >= 0) {
            if (palette != null) {
                // PLTE chunk; the stored palette already ends with its CRC
                png[33] = (byte) (palette.length - 4 >> 24);
                png[34] = (byte) (palette.length - 4 >> 16);
                png[35] = (byte) (palette.length - 4 >> 8);
                png[36] = (byte) (palette.length - 4);
                png[37] = 80;
                png[38] = 76;
                png[39] = 84;
                png[40] = 69;
                System.arraycopy(palette, 0, png, 41, palette.length);
                pos = 41 + palette.length;
            }
            if (alpha != null) {
                // tRNS chunk
                png[pos++] = (byte) (alpha.length - 4 >> 24);
                png[pos++] = (byte) (alpha.length - 4 >> 16);
                png[pos++] = (byte) (alpha.length - 4 >> 8);
                png[pos++] = (byte) (alpha.length - 4);
                png[pos++] = 116;
                png[pos++] = 82;
                png[pos++] = 78;
                png[pos++] = 83;
                System.arraycopy(alpha, 0, png, pos, alpha.length);
                pos += alpha.length;
            }
        }

        // IDAT chunk
        png[pos++] = (byte) (frameData.length - 4 >> 24);
        png[pos++] = (byte) (frameData.length - 4 >> 16);
        png[pos++] = (byte) (frameData.length - 4 >> 8);
        png[pos++] = (byte) (frameData.length - 4);
        png[pos++] = 73;
        png[pos++] = 68;
        png[pos++] = 65;
        png[pos++] = 84;
        System.arraycopy(frameData, 0, png, pos, frameData.length);
        pos += frameData.length;
        System.arraycopy(pngTrailer, 0, png, pos, pngTrailer.length);

        Image image = null;
        if (bank >= 0) {
            image = ImageLoader.decodePng(png);
        }
        if (image == null) {
            image = Image.createImage(png, 0, png.length);
        }
        return image;
    }

    /**
     * Rebuilds the variant palettes: every palette color is converted to HSL and back
     * to RGB, then the PLTE chunk CRC of each palette is recomputed.
     *
     * @param r unused
     * @param g unused
     * @param b unused
     * @param noRecolor unused
     */
    final void recolor(int r, int g, int b, boolean noRecolor) {
        variantPalettes = new byte[palettes.length][];

        for (int palIdx = 0; palIdx < palettes.length; palIdx++) {
            byte[] srcPal = palettes[palIdx];
            byte[] dstPal = variantPalettes[palIdx] = new byte[srcPal.length];
            int bodyLen = dstPal.length - 4;

            for (int i = 0; i < bodyLen; i += 3) {
                int fRed = fixedDiv(((int) srcPal[i] & 255) << 16, 16711680);
                int fGreen = fixedDiv(((int) srcPal[i + 1] & 255) << 16, 16711680);
                int fBlue = fixedDiv(((int) srcPal[i + 2] & 255) << 16, 16711680);

                // RGB to HSL conversion (all in 16.16 fixed-point)
                int hue = 0;
                int sat = 0;
                int max = fRed >= fGreen && fRed >= fBlue ? fRed : (fGreen >= fRed && fGreen >= fBlue ? fGreen : fBlue);
                int min = fRed <= fGreen && fRed <= fBlue ? fRed : (fGreen <= fRed && fGreen <= fBlue ? fGreen : fBlue);

                // Hue: determine dominant channel
                if (max == min) {
                    hue = 0;
                } else if (max == fRed && fGreen >= fBlue) {
                    hue = fixedMul(sixtyDegrees, fixedDiv(fGreen - fBlue, max - min));
                } else if (max == fRed && fGreen < fBlue) {
                    hue = fixedMul(sixtyDegrees, fixedDiv(fGreen - fBlue, max - min)) + fullCircle;
                } else if (max == fGreen) {
                    hue = fixedMul(sixtyDegrees, fixedDiv(fBlue - fRed, max - min)) + oneTwentyDegrees;
                } else if (max == fBlue) {
                    hue = fixedMul(sixtyDegrees, fixedDiv(fRed - fGreen, max - min)) + twoFortyDegrees;
                }

                int threeChannelMax = (max + min) >> 1;

                // Saturation: normalize to [0, 1]
                if (threeChannelMax == 0 || max == min) {
                    sat = 0;
                } else if (threeChannelMax <= halfPoint) {
                    sat = fixedDiv(max - min, threeChannelMax << 1);
                } else if (threeChannelMax > halfPoint) {
                    sat = fixedDiv(max - min, twoUnits - (threeChannelMax << 1));
                }

                // Wrap hue into [0, 360]
                while (hue < 0) {
                    hue += fullCircle;
                }
                while (hue > fullCircle) {
                    hue -= fullCircle;
                }

                // HSL to RGB conversion
                int vLightness = threeChannelMax + 0 / 100;
                sat = sat + 0 / 100;
                int q;
                if (vLightness < halfPoint) {
                    q = fixedMul(vLightness, sat + 65536);
                } else {
                    q = vLightness + sat - fixedMul(vLightness, sat);
                }
                int p = fixedMul(twoUnits, vLightness) - q;
                int chunk = fixedDiv(hue, fullCircle);
                int nHue1 = wrapHue(chunk + oneThird);
                int nHue2 = wrapHue(chunk);
                int nHue3 = wrapHue(chunk - oneThird);

                // Convert to RGB
                byte[] c = new byte[3];
                c[0] = (byte) ((channelFromHue(nHue1, q, p) * 255) >> 16);
                c[1] = (byte) ((channelFromHue(nHue2, q, p) * 255) >> 16);
                c[2] = (byte) ((channelFromHue(nHue3, q, p) * 255) >> 16);
                dstPal[i] = c[0];
                dstPal[i + 1] = c[1];
                dstPal[i + 2] = c[2];
            }

            // Rebuild PNG CRC for this palette
            byte[] palData = dstPal;
            int palStart = bodyLen;
            if (crcTable == null) {
                buildCrcTable();
            }
            int value = -1;
            int index = 0;

            for (int i = -4; i < palStart; i++) {
                byte b0;
                if (i < 0) {
                    b0 = plteType[index];
                } else {
                    b0 = palData[i];
                }
                value = crcTable[(value ^ b0) & 255] ^ value >>> 8;
                index++;
            }

            int crc = ~value;
            palData[palStart] = (byte) (crc >> 24);
            palData[palStart + 1] = (byte) (crc >>> 16);
            palData[palStart + 2] = (byte) (crc >>> 8);
            palData[palStart + 3] = (byte) crc;
        }
    }

    /**
     * Wraps a value into the [0, 1.0] range in 16.16 fixed-point.
     */
    private static int wrapHue(int h) {
        while (h < 0) {
            h += 65536;
        }
        while (h > 65536) {
            h -= 65536;
        }
        return h;
    }

    /**
     * Computes one RGB channel value from a hue offset and the HSL helper values
     * q (passed as lightness) and p (passed as saturation).
     */
    private static int channelFromHue(int hue, int lightness, int saturation) {
        if (hue < oneSixth) {
            return saturation + fixedMul(fixedMul(lightness - saturation, 393216), hue);
        }
        if (hue >= oneSixth && hue < halfPoint) {
            return lightness;
        }
        if (hue >= halfPoint && hue < twoThirds) {
            return saturation + fixedMul(fixedMul(lightness - saturation, 393216), twoThirds - hue);
        }
        return saturation;
    }

    /** Multiplies two 16.16 fixed-point numbers */
    private static int fixedMul(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    /** Divides two 16.16 fixed-point numbers */
    private static int fixedDiv(int a, int b) {
        return (int) (((long) a << 32) / b >> 16);
    }

    /**
     * Reads a variable-length integer from the stream.
     */
    private static int readVarInt(DataInputStream dis) throws IOException {
        int value;
        value = dis.readByte();
        if ((value & 128) != 0) {
            value = value & 127 | readVarInt(dis) << 7;
        }
        return value;
    }

    /** Builds the standard CRC-32 lookup table */
    private final static void buildCrcTable() {
        crcTable = new int[256];
        for (int i = 0; i < 256; i++) {
            int cr = i;
            for (int k = 0; k < 8; k++) {
                if ((cr & 1) != 0) {
                    cr = 0xedb88320 ^ cr >>> 1;
                } else {
                    cr >>>= 1;
                }
            }
            crcTable[i] = cr;
        }
    }

    /**
     * Computes the CRC-32 checksum of the PNG IHDR chunk type and data (indices 12 through 28).
     */
    private final static int pngCrc(byte[] data) {
        if (crcTable == null) {
            buildCrcTable();
        }
        int crcValue = -1;
        for (int n = 12; n < 29; n++) {
            crcValue = crcTable[(crcValue ^ data[n]) & 255] ^ crcValue >>> 8;
        }
        return ~crcValue;
    }
}
