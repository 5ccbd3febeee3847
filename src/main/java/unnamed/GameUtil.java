/*
 * Static helpers for a MIDP game: loading resources into byte and short arrays, table-based math,
 * rectangle tests, and drawing sprites and multi-part frames through clip rectangles. The
 * constructor stores the MIDlet that every resource lookup and the vibration call go through, so
 * it must run before loadBytes, loadShorts, initTables or vibrate2. initTables fills the shared
 * atan and sine tables from two resources and seeds the generator; until it has run, getAngle
 * yields 0 because the null table throws inside its try. loadFrameTable patches a frame file's
 * header so drawFrame can jump straight to any frame.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

final class GameUtil {

    private static FakeMIDlet midlet;
    private static long seed;
    private static byte[] atanTable;
    public static int[] sinTable;
    public static int vibrateEnabled;

    static {
        MultiME.classLoaded("k");
    }

    public GameUtil(FakeMIDlet ma) {
        midlet = ma;
    }

    /**
     * Loops because one read may return fewer bytes than asked; it stops at end of stream and
     * swallows errors, so the untouched part of b keeps whatever it held.
     */
    private static void readFully(InputStream s, byte[] b, int o, int l) {
        try {
            while (l > 0) {
                int n = s.read(b, o, l);
                if (n < 0) {
                    break;
                }
                o += n;
                l -= n;
            }
        } catch (Exception e) {
        }
    }

    /**
     * A resource shorter than l leaves the tail of the fresh array zero-filled; any exception
     * while opening or closing the stream yields null instead of the buffer.
     */
    public static byte[] loadBytes(String s, int l) {
        byte[] buf = null;
        try {
            InputStream is = MultiME.getResourceAsStream(midlet.getClass(), s, "k");
            buf = new byte[l];
            readFully(is, buf, 0, l);
            is.close();
        } catch (Exception e) {
            buf = null;
        }
        return buf;
    }

    // Reads a fixed table of 963 little-endian shorts; the count argument is not used.
    public static short[] loadShorts(String s, int count) {
        byte[] ld = {0, 0};
        short[] buf = null;
        try {
            InputStream is = MultiME.getResourceAsStream(midlet.getClass(), s, "k");
            buf = new short[963];
            for (int i = 0; i < 963; i ++) {
                readFully(is, ld, 0, 2);
                // Low byte first, then the high byte shifted up 8; masking with 0xff keeps sign
                // extension from the signed bytes out of the result.
                buf[i] = (short)((ld[0] & 0xff) | ((ld[1] & 0xff) << 8));
            }
            is.close();
        } catch (Exception e) {
            buf = null;
        }
        return buf;
    }

    // Linear congruential generator.
    public static int nextRandom() {
        // The seed is kept as a full 64-bit value and never masked; the result is bits 16 to 47
        // cut to an int, so it can be negative.
        return (int)((seed = (1103515245L * seed + 12345L)) >> 16);
    }

    // Integer square root by Newton iteration.
    public static int isqrt(int v) {
        // Non-positive input gives 1, not 0. For v=10 the guesses run 10, 5, 3, 3, and the loop
        // stops once q stops shrinking, returning 3.
        if (v <= 0)
            return 1;
        int q = v;
        int r;
        do {
            r = q;
            q = (q + v / q) >> 1;
        } while (q < r && q > 0);
        return q;
    }

    // Angle of the vector (x, y) looked up in the octant-based atan table.
    public static int getAngle(int x, int y) {
        try {
            int flags = 0;
            // Flags pick one of eight 64-entry blocks: 256 for negative x, 0x80 for negative y and
            // 0x40 when the coordinates are swapped. For (3, -6): flags 0x80, index (3<<6)/6 + 128
            // = 160.
            if (x < 0) {
                flags = 256;
                x = -x;
            }
            if (y < 0) {
                flags |= 0x80;
                y = -y;
            }
            if (x == y) {
                // Equal magnitudes read the diagonal entries after the 512-byte body; flags >> 6
                // gives 0, 2, 4 or 6 here.
                return atanTable[512 + (flags >> 6)] & 0xff;
            } else {
                if (y < x) {
                    flags |= 0x40;
                    int t = x;
                    x = y;
                    y = t;
                }
                if (y == 0) {
                    return atanTable[flags] & 0xff;
                } else {
                    // With x < y the quotient (x<<6)/y is 0 to 63, so the index stays inside the
                    // block chosen by flags.
                    return atanTable[((x << 6) / y) + flags] & 0xff;
                }
            }
        } catch (Exception e) {
        }
        return 0;
    }

    public static boolean rectsOverlap(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
        // On each axis the spans overlap if the first contains the second's start or end, or the
        // second strictly encloses the first; touching edges count, so x=0,w=10 and x2=10 overlap.
        if ((((x <= x2) && ((x + w) >= x2)) || ((x <= (x2 + w2)) && ((x + w) >= (x2 + w2))) || ((x2 < x) && ((x2 + w2) > (x + w)))) && (((y <= y2) && ((y + h) >= y2)) || ((y <= (y2 + h2)) && ((y + h) >= (y2 + h2))) || ((y2 < y) && ((y2 + h2) > (y + h)))))
            return true;
        return false;
    }

    // Copies one palette block from data2 into the image data, then decodes it.
    public static Image createImageFromData(byte[] data1, byte[] data2, int len, int index) {
        // Bytes 4-5 of data2 hold the block length and bytes 0-1 the target offset in data1;
        // blocks start at byte 8, so with length 48, index 2 reads from 104. data1 is changed in
        // place.
        int fl = (data2[4] & 0xff) | ((data2[5] & 0xff) << 8);
        System.arraycopy(data2, 8 + fl * index, data1, (data2[0] & 0xff) | ((data2[1] & 0xff) << 8), fl);
        return Image.createImage(data1, 0, len);
    }

    public static Image loadImage(String s) {
        try {
            return MultiME.createImage(s, "k");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * stride is the record length; with 6 bytes per record, bytes 4-5 give an anchor subtracted from
     * the position. The caller's clip is restored afterwards.
     */
    public static void drawSprite(Graphics g, Image sheet, byte[] data, int i, int x, int y, int stride) {
        // Stride 6 adds an anchor; other strides use bytes 0-3 only: clip width and height, then
        // the cell's x and y in the sheet.
        int oldx = g.getClipX();
        int oldy = g.getClipY();
        int oldw = g.getClipWidth();
        int oldh = g.getClipHeight();
        int off = i * stride;
        if (stride == 6) {
            x -= (data[off + 4] & 0xff);
            y -= (data[off + 5] & 0xff);
        }
        g.setClip(x, y, (data[off + 0] & 0xff), (data[off + 1] & 0xff));
        // Shifting the sheet left and up by the cell position puts that cell under the clip; a
        // 16-wide cell at sheet x 32 drawn at x 50 places the sheet at 18.
        g.drawImage(sheet, x - (data[off + 2] & 0xff), y - (data[off + 3] & 0xff), Graphics.TOP | Graphics.LEFT);
        g.setClip(oldx, oldy, oldw, oldh);
    }

    public static void drawImageClipped(Graphics g, Image sheet, int x, int y, int cl) {
        // The clip is set to a fixed 128 by 128 region from the origin and left that way for later
        // draws.
        g.setClip(0, 0, 128, 128);
        g.drawImage(sheet, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Draws the 8x8 cell at the given row of a vertical strip.
    public static void drawCell(Graphics g, Image sheet, int x, int y, boolean half, int cl, int row) {
        // The vertical offset row * 8 moves that row of the strip into the 8x8 clip.
        g.setClip(x, y, 8, 8);
        g.drawImage(sheet, x, y - row * 8, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawFrame(Graphics g, Image[] sheets, byte[] data, int i, int x, int y, boolean withinClip) {
        // A first byte of 6 selects the format with 2-byte offset slots filled by loadFrameTable;
        // any other value selects 3-byte slots of part count plus offset.
        if (data[0] == 6) {
            int oldx = g.getClipX();
            int oldy = g.getClipY();
            int oldw = g.getClipWidth();
            int oldh = g.getClipHeight();
            if (withinClip) {
                oldx = g.getClipX();
                oldy = g.getClipY();
                oldw = g.getClipWidth();
                oldh = g.getClipHeight();
            }
            int off = data[4 + (i << 1)] & 0xff;
            off |= (data[4 + (i << 1) + 1] & 0xff) << 8;
            int flip = 0;
            // The anchor comes from the record named by the index, read before a reference is
            // followed, so a mirrored alias keeps its own anchor.
            int anchorX = data[off + 1];
            // A set high bit marks a reference to another frame, optionally mirrored.
            if ((data[off] & 0x80) != 0) {
                if ((data[off] & 0x40) != 0)
                    flip = 1;
                off = (data[off + 2] & 0xff) | ((data[off + 3] & 0xff) << 8);
            }
            // The low 6 bits give the part count; the part list starts 2 bytes later, after the
            // anchor byte.
            int len = data[off] & 0x3f;
            off += 2;
            for (i = 0; i < len; i ++) {
                int cellX = data[off + 0] & 0xff;
                int cellY = data[off + 1] & 0xff;
                int w = data[off + 2] & 0x7f;
                int h = data[off + 3] & 0x7f;
                int dx = data[off + 4];
                int dy = data[off + 5];
                // The top bits of the width and height bytes form a sheet number 0 to 3: width bit
                // times 2 plus height bit, so 0x90 and 0x08 give a 16 by 8 part on sheet 2.
                int sheet = (data[off + 2] & 0x80) >> 6;
                sheet += (data[off + 3] & 0x80) >> 7;
                if (flip != 0) {
                    if (withinClip) {
                        g.setClip(oldx, oldy, oldw, oldh);
                    } else {
                        g.setClip(0, 0, 128, 128);
                    }
                    // Mirrored parts are positioned from their right edge, so the width w is
                    // subtracted as well as the offset.
                    g.drawRegion(sheets[sheet], cellX, cellY, w, h, Sprite.TRANS_MIRROR, x - w - dx + anchorX, y + dy, Graphics.TOP | Graphics.LEFT);
                } else {
                    if (withinClip) {
                        g.setClip(oldx, oldy, oldw, oldh);
                        // Intersecting with the saved clip keeps the part from drawing outside the
                        // caller's area.
                        g.clipRect(x + dx - anchorX, y + dy, w, h);
                    } else {
                        g.setClip(x + dx - anchorX, y + dy, w, h);
                    }
                    g.drawImage(sheets[sheet], x - cellX + dx - anchorX, y - cellY + dy, Graphics.TOP | Graphics.LEFT);
                }
                off += 6;
            }
            g.setClip(oldx, oldy, oldw, oldh);
        } else {
            int oldx = g.getClipX();
            int oldy = g.getClipY();
            int oldw = g.getClipWidth();
            int oldh = g.getClipHeight();
            // Each slot is 3 bytes from byte 4: part count, then a little-endian offset to 7-byte
            // parts of sheet, cell x, cell y, width, height and signed dx, dy.
            i = 4 + i * 3;
            int len = data[i++];
            int off = data[i++] & 0xff;
            off |= (data[i++] & 0xff) << 8;
            for (i = 0; i < len; i ++) {
                int sheet = data[off + 0];
                int cellX = data[off + 1] & 0xff;
                int cellY = data[off + 2] & 0xff;
                int w = data[off + 3] & 0xff;
                int h = data[off + 4] & 0xff;
                int dx = data[off + 5];
                int dy = data[off + 6];
                g.setClip(x + dx, y + dy, w, h);
                g.drawImage(sheets[sheet], x - cellX + dx, y - cellY + dy, 0);
                off += 7;
            }
            g.setClip(oldx, oldy, oldw, oldh);
        }
    }

    // Loads frame data and fills the header with each frame's offset.
    public static byte[] loadFrameTable(String s, int l) {
        // A null result from loadBytes is not checked, so a missing resource throws here.
        byte[] data = loadBytes(s, l);
        int aln = data[1] & 0xff | ((data[2] & 0xff) << 8);
        // Records follow the header directly; with 3 frames the first starts at 4 + 6 = 10.
        int off = 4 + (aln << 1);
        for (int i = 0; i < aln; i ++) {
            if ((data[off + 0] & 0x80) != 0) {
                data[4 + (i << 1)] = (byte)(off);
                data[4 + (i << 1) + 1] = (byte)(off >> 8);
                // A reference record is 4 bytes: flags, anchor and a 2-byte target offset.
                off += 4;
            } else {
                data[4 + (i << 1)] = (byte)(off);
                data[4 + (i << 1) + 1] = (byte)(off >> 8);
                // A normal record is 2 bytes plus 6 per part, so records must be stored in frame
                // order; two parts take 14 bytes.
                off += 2 + (data[off + 0] & 0x3f) * 6;
            }
        }
        return data;
    }

    // Expands the packed atan and sine tables and seeds the random generator.
    public static void initTables() {
        atanTable = new byte[512 + 8];
        byte[] tmp = loadBytes("/atan.bin", 32);
        // Bytes 24-31 of the resource become the eight diagonal entries at 512.
        System.arraycopy(tmp, 12 * 2, atanTable, 512, 8);
        int off = 0;
        // Bytes 0-15 are eight start and step pairs; each block's entry j is start plus step times
        // the count of set bits among the first j bits of the 64-bit mask in bytes 16-23, read
        // high bit first. That mask is shared by all eight blocks since sb restarts at 16.
        for (int i = 0; i < 16; i += 2) {
            int b = tmp[i];
            int dx = tmp[i + 1];
            int bit = 7;
            int sb = 16;
            for (int j = 0; j < 64; j ++) {
                atanTable[j + off] = (byte)b;
                if ((tmp[sb] & (1 << bit)) != 0)
                    b += dx;
                if (--bit < 0) {
                    bit = 7;
                    sb ++;
                }
            }
            off += 64;
        }
        System.gc();
        sinTable = new int[256];
        tmp = loadBytes("/sintab.bin", 128);
        int ti = 0;
        for (int rev = 0; rev < 2; rev ++) {
            int v = 0;
            int dx = 2;
            int off2 = 0;
            for (int i = 0; i < 128; i ++) {
                // The 64 little-endian shorts fill entries 0-63, 65536 sits at 64, and reversing
                // the step reads shorts 63 down to 1 for 65-127; the second pass repeats this
                // negated, giving 256 entries.
                if (i == 64) {
                    v = 65536;
                    dx = -dx;
                } else {
                    v = (tmp[off2] & 0xff) | ((tmp[off2 + 1] & 0xff) << 8);
                }
                if (rev == 1)
                    v = -v;
                sinTable[ti ++] = v;
                off2 += dx;
            }
        }
        System.gc();
        seed = -739132197L;
        // The generator is advanced 0 to 255 steps by the low 8 bits of the clock, so sequences
        // differ between runs.
        int cnt = ((int)System.currentTimeMillis()) & 0xff;
        while (cnt-- > 0)
            nextRandom();

    }

    public static void vibrate2(int time) {
        // Only runs when vibrateEnabled is nonzero; display errors are ignored.
        if (vibrateEnabled == 0)
            return;
        try {
            FakeDisplay.getDisplay(midlet).vibrate(time);
        } catch (Exception e) {
        }
    }

    public static byte[] stringToBytes(String s) {
        byte[] r = new byte[s.length()];
        // Each char is cut to its low 8 bits.
        for (int i = 0; i < s.length(); i ++) r[i] = (byte) s.charAt(i);
        return r;
    }

    /**
     * Repeats the static initializer's registration call.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("k");
    }

    public static void staticSuperCleaningRoutine() {
        // Returns all five static fields to their Java default values; the tables must be rebuilt
        // by initTables before use.
        midlet = null;
        seed = 0L;
        atanTable = null;
        sinTable = null;
        vibrateEnabled = 0;
    }
}
