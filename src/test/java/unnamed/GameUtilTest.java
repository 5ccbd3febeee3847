/*
 * Checks the static helpers of GameUtil and the sound setup after GameMIDlet has started once in
 * the emulator: lookup tables, angles, square roots, the random sequence, overlap tests, resource
 * loading, palette swaps, sprite and frame drawing, vibration and the static reset. Each test
 * draws into a fresh 140x40 mutable image and reads pixels back through getRGB. Tests that clear
 * the static state call Host.restart in a finally block, so later tests again find the tables and
 * players in place.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class GameUtilTest {

    /**
     * Colours are 0xRRGGBB without alpha, which is what pixel returns.
     */
    static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff, YELLOW = 0xffff00, CYAN = 0x00ffff, WHITE = 0xffffff;

    Image target;
    Graphics g;

    @Before
    public void setUp() {
        // Starts the MIDlet only on the first call in the JVM; after that it returns at once.
        Host.start();
        target = Image.createImage(140, 40);
        g = target.getGraphics();
    }

    // A mutable image of w x h cells, one colour each, laid left to right or top to bottom.
    static Image cells(int w, int h, boolean down, int... colours) {
        // With down false, three colours at w=8, h=8 give a 24x8 image with cells at x 0, 8 and
        // 16.
        Image img = Image.createImage(down ? w : w * colours.length, down ? h * colours.length : h);
        Graphics sg = img.getGraphics();
        for (int i = 0; i < colours.length; i ++) {
            sg.setColor(colours[i]);
            sg.fillRect(down ? 0 : i * w, down ? i * h : 0, w, h);
        }
        return img;
    }

    static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so a pixel compares with the colour constants.
        return rgb[0] & 0xffffff;
    }

    // Asserts the colour of each (x, y, colour) triple.
    void assertPixels(int... xyc) {
        for (int i = 0; i < xyc.length; i += 3)
            assertEquals("pixel " + xyc[i] + "," + xyc[i + 1], xyc[i + 2], pixel(target, xyc[i], xyc[i + 1]));
    }

    void assertClip(int x, int y, int w, int h) {
        assertArrayEquals(new int[] {x, y, w, h}, new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
    }

    @Test
    public void startFillsTablesAndPlayers() {
        assertEquals(65536, GameUtil.sinTable[64]);
        assertEquals(38, GameUtil.getAngle(3, 4));
        // The counts match GameMIDlet's two regular sounds and one alternate, which make three
        // players.
        assertEquals(2, SoundPlayer.soundCount);
        assertEquals(1, SoundPlayer.altCount);
        assertEquals(3, SoundPlayer.players.length);
        for (int i = 0; i < 3; i ++)
            assertNotNull(SoundPlayer.players[i]);
    }

    @Test
    public void loadsBytesAndLittleEndianShorts() {
        byte[] b = GameUtil.loadBytes("/atan.bin", 40);
        assertEquals(40, b.length);
        // A requested size larger than the file pads with zeros; here bytes 32 to 39 must read 0.
        assertEquals(64, b[0]);
        assertEquals(32, b[24]);
        for (int i = 32; i < 40; i ++)
            assertEquals(0, b[i]);
        assertNull(GameUtil.loadBytes("/missing.bin", 4));

        short[] s = GameUtil.loadShorts("/sintab.bin", 64);
        assertEquals(963, s.length);
        assertEquals(1608, s[1]);
        assertTrue(s[22] < 0);
        // Entries above 32767 come back negative as shorts, so only the low 16 bits are compared
        // with the int table.
        assertEquals(GameUtil.sinTable[22], s[22] & 0xffff);
        assertNull(GameUtil.loadShorts("/missing.bin", 4));
    }

    @Test
    public void anglesAndTables() {
        // Angles run 256 to a turn, so 64 is a quarter turn; (3, 4) lies about 53.1 degrees round,
        // and 53.1 / 360 * 256 rounds to 38.
        int[][] cases = {
            {1, 0, 0}, {0, 1, 64}, {-1, 0, 128}, {0, -1, 192},
            {3, 4, 38}, {4, 3, 26}, {3, -4, 218}, {4, -3, 230},
            {-3, 4, 90}, {-4, 3, 102}, {-3, -4, 166}, {-4, -3, 154},
            {1, 1, 32}, {2, -2, 224}, {-5, 5, 96}, {-1, -1, 160},
        };
        for (int[] c : cases)
            assertEquals(c[0] + "," + c[1], c[2], GameUtil.getAngle(c[0], c[1]));
        // Sine is scaled so 65536 stands for 1.0: a quarter turn gives 65536, and an eighth gives
        // 46341, which is 0.7071 times 65536.
        assertEquals(0, GameUtil.sinTable[0]);
        assertEquals(46341, GameUtil.sinTable[32]);
        assertEquals(65536, GameUtil.sinTable[64]);
        assertEquals(46341, GameUtil.sinTable[96]);
        assertEquals(0, GameUtil.sinTable[128]);
        assertEquals(-65536, GameUtil.sinTable[192]);
        assertEquals(-1608, GameUtil.sinTable[255]);
    }

    @Test
    public void isqrtOfSquaresAndOfZeroOrNegative() {
        assertEquals(1, GameUtil.isqrt(1));
        assertEquals(12, GameUtil.isqrt(144));
        assertEquals(46340, GameUtil.isqrt(46340 * 46340));
        // The test pins 1 as the result for zero and for negative input.
        assertEquals(1, GameUtil.isqrt(0));
        assertEquals(1, GameUtil.isqrt(-9));
    }

    @Test
    public void randomFollowsItsGenerator() throws Exception {
        // Clears the generator's state, so the sequence starts from a known point; the restart in
        // finally sets everything up again.
        GameUtil.staticSuperCleaningRoutine();
        try {
            assertEquals(0, GameUtil.nextRandom());
            assertEquals(207868892, GameUtil.nextRandom());
            assertEquals(1862117124, GameUtil.nextRandom());
        } finally {
            Host.restart();
        }
    }

    @Test
    public void rectsOverlap() {
        assertTrue(GameUtil.rectsOverlap(0, 0, 10, 10, 5, 5, 10, 10));
        assertTrue(GameUtil.rectsOverlap(5, 5, 10, 10, 0, 0, 10, 10));
        // Rectangles that only meet at corner (10, 10) still count as overlapping.
        assertTrue(GameUtil.rectsOverlap(0, 0, 10, 10, 10, 10, 5, 5));
        assertTrue(GameUtil.rectsOverlap(2, 2, 2, 2, 0, 0, 10, 10));
        assertTrue(GameUtil.rectsOverlap(0, 0, 10, 10, 2, 2, 2, 2));
        assertFalse(GameUtil.rectsOverlap(0, 0, 10, 10, 11, 0, 5, 5));
        // The second rectangle spans y -6 to -2, so a gap of one row means no overlap.
        assertFalse(GameUtil.rectsOverlap(0, 0, 10, 10, 0, -6, 5, 5));
    }

    @Test
    public void loadsAndRecoloursImages() {
        Image img = GameUtil.loadImage("/indexed.png");
        assertEquals(1, img.getWidth());
        assertEquals(0x000000, pixel(img, 0, 0));
        assertNull(GameUtil.loadImage("/missing.png"));

        // The PLTE chunk's data starts at byte 41; each 7-byte block is one RGB entry and its CRC.
        byte[] data1 = GameUtil.loadBytes("/indexed.png", 82);
        // Eight header bytes, with the data offset at byte 0 and the block size at byte 4, then
        // two 7-byte blocks; the last argument picks block 0 (red) or block 1 (blue).
        byte[] data2 = new byte[8 + 14];
        data2[0] = 41;
        data2[4] = 7;
        putPaletteBlock(data2, 8, RED);
        putPaletteBlock(data2, 15, BLUE);
        assertEquals(RED, pixel(GameUtil.createImageFromData(data1, data2, 82, 0), 0, 0));
        assertEquals(BLUE, pixel(GameUtil.createImageFromData(data1, data2, 82, 1), 0, 0));
    }

    static void putPaletteBlock(byte[] b, int at, int rgb) {
        CRC32 crc = new CRC32();
        // The CRC covers the chunk type and the data, as PNG requires for each chunk.
        crc.update(new byte[] {'P', 'L', 'T', 'E', (byte)(rgb >> 16), (byte)(rgb >> 8), (byte)rgb});
        long c = crc.getValue();
        for (int i = 0; i < 3; i ++)
            b[at + i] = (byte)(rgb >> (16 - 8 * i));
        for (int i = 0; i < 4; i ++)
            b[at + 3 + i] = (byte)(c >> (24 - 8 * i));
    }

    @Test
    public void drawsSpritesCellsAndClippedImages() {
        Image sheet = cells(8, 8, false, RED, GREEN);
        g.setClip(1, 2, 100, 30);
        // 4-byte records: width, height, then the cell's position in the sheet.
        byte[] data = {8, 8, 0, 0, 8, 8, 8, 0};
        // The last argument is the record size; record 1 starts at byte 4, so it draws the green
        // cell at x 8 of the sheet.
        GameUtil.drawSprite(g, sheet, data, 0, 4, 4, 4);
        GameUtil.drawSprite(g, sheet, data, 1, 20, 4, 4);
        // 6-byte record: the anchor (2, 3) is subtracted from the position.
        GameUtil.drawSprite(g, sheet, new byte[] {8, 8, 8, 0, 2, 3}, 0, 40, 10, 6);
        // The clip set before drawing must be the same after each call.
        assertClip(1, 2, 100, 30);
        // The third sprite is drawn at (40-2, 10-3) = (38, 7) and covers up to (45, 14).
        assertPixels(4, 4, RED, 11, 11, RED, 12, 4, WHITE, 20, 4, GREEN, 27, 11, GREEN, 19, 4, WHITE,
                38, 7, GREEN, 45, 14, GREEN, 37, 7, WHITE, 38, 6, WHITE);

        // In a vertical sheet of three 8x8 cells, cell 1 is the green one at y 8 to 15.
        GameUtil.drawCell(g, cells(8, 8, true, RED, GREEN, BLUE), 60, 4, false, 0, 1);
        assertPixels(60, 4, GREEN, 67, 11, GREEN, 60, 12, WHITE, 60, 3, WHITE);

        // The pixels at (124, 0) lie outside the clip set above, yet the test expects red there;
        // column 128 must stay white.
        GameUtil.drawImageClipped(g, sheet, 124, 0, 0);
        assertPixels(124, 0, RED, 127, 7, RED, 128, 0, WHITE);
    }

    @Test
    public void drawsAnimationFrames() {
        // frames.bin: frame 0 is one part, cell (4, 0) 4x4 of sheet 0 drawn at (+2, +1); frame 1
        // refers to frame 0, mirrored; frame 2 has a part on sheet 1 (high bit of the height) and
        // one on sheet 2 (high bit of the width), 4 pixels right.
        byte[] data = GameUtil.loadFrameTable("/frames.bin", 36);
        // The frame offsets are 16-bit little-endian values: frame 0 starts at byte 10, frame 1 at
        // 18 and frame 2 at 22.
        assertArrayEquals(new byte[] {10, 0, 18, 0, 22, 0}, Arrays.copyOfRange(data, 4, 10));
        // Sheet 0 is 8x4 with red at x 0 to 3, green at 4 to 5 and blue at 6 to 7, so cell (4, 0)
        // 4x4 shows green then blue.
        Image[] sheets = {cells(2, 4, false, RED, RED, GREEN, BLUE), cells(8, 4, false, YELLOW), cells(8, 4, false, CYAN)};

        GameUtil.drawFrame(g, sheets, data, 0, 10, 10, false);
        GameUtil.drawFrame(g, sheets, data, 1, 30, 10, false);
        GameUtil.drawFrame(g, sheets, data, 2, 50, 10, false);
        // Frame 0 puts green at 12 to 13 and blue at 14 to 15. Mirrored frame 1 flips the offset
        // as well: 30 - 2 - 4 = 24, which gives blue at 24 and green at 26.
        assertPixels(12, 11, GREEN, 14, 14, BLUE, 11, 11, WHITE, 16, 11, WHITE, 12, 15, WHITE,
                24, 11, BLUE, 26, 11, GREEN, 28, 11, WHITE,
                50, 10, YELLOW, 54, 10, CYAN, 58, 10, WHITE);

        // Drawn within the caller's clip, which is given back.
        g.setClip(0, 20, 13, 20);
        GameUtil.drawFrame(g, sheets, data, 0, 10, 20, true);
        assertClip(0, 20, 13, 20);
        // A clip ending at x 12 cuts the green part after its first column.
        assertPixels(12, 21, GREEN, 13, 21, WHITE);

        // Without the 6 marker: entries of a part count and an offset, parts of 7 bytes (sheet,
        // cell x, y, w, h, dx, dy).
        byte[] seven = {0, 0, 0, 0, 2, 7, 0, 1, 0, 0, 4, 4, -2, 3, 2, 0, 0, 4, 4, 4, 3};
        g.setClip(0, 0, 140, 40);
        // Frame 0 reads count 2 and offset 7 from bytes 4 and 5. The first part is sheet 1 at
        // (80-2, 10+3) = (78, 13), 4x4 yellow; the second is sheet 2 at 84, cyan.
        GameUtil.drawFrame(g, sheets, seven, 0, 80, 10, false);
        assertPixels(78, 13, YELLOW, 81, 16, YELLOW, 82, 13, WHITE, 78, 12, WHITE, 84, 13, CYAN, 88, 13, WHITE);
    }

    @Test
    public void vibratesOnlyWhenEnabled() {
        Device real = DeviceFactory.getDevice();
        int[] vibrated = {0};
        // The proxy records the duration asked of vibrate and passes every other call on to the
        // real device.
        DeviceFactory.setDevice((Device)Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrated[0] = (Integer)args[0];
                        return true;
                    }
                    return method.invoke(real, args);
                }));
        try {
            GameUtil.vibrateEnabled = 0;
            GameUtil.vibrate2(100);
            assertEquals(0, vibrated[0]);
            GameUtil.vibrateEnabled = 1;
            GameUtil.vibrate2(150);
            assertEquals(150, vibrated[0]);
        } finally {
            // Puts back the flag and the device so later tests are not affected.
            GameUtil.vibrateEnabled = 0;
            DeviceFactory.setDevice(real);
        }
    }

    @Test
    public void stringToBytesKeepsLowBits() {
        assertArrayEquals(new byte[] {'A', 0x42, (byte)0xe9}, GameUtil.stringToBytes("A\u0142\u00e9"));
    }

    @Test
    public void staticResetClearsBothClasses() throws Exception {
        GameUtil.vibrateEnabled = 1;
        GameUtil.staticSuperCleaningRoutine();
        SoundPlayer.staticSuperCleaningRoutine();
        try {
            assertNull(GameUtil.sinTable);
            assertEquals(0, GameUtil.vibrateEnabled);
            // With the tables cleared, (1, 1) gives 0 and not 32.
            assertEquals(0, GameUtil.getAngle(1, 1));
            assertNull(GameUtil.loadBytes("/atan.bin", 32));
            assertNull(SoundPlayer.midlet);
            assertNull(SoundPlayer.players);
            assertFalse(SoundPlayer.enabled);
            assertEquals(0, SoundPlayer.soundCount);
            assertEquals(0, SoundPlayer.altCount);
        } finally {
            Host.restart();
        }
    }
}
