/*
 * Tests FrameLoader2's frame unpacking and the MIDlet's pack readers against the running emulator.
 * The unpack test builds an identity colour table and a frame whose bytes step by 7, so each
 * pixel's expected value follows from its source byte: byte b becomes the lut entries at 2b and
 * 2b+1, and the mirrored pass reverses the bytes within each row and swaps each pair. The pack
 * test reads one sprite resource through loadFramesPacked and loadFrames, and feeds readBlock a
 * stream that hands out at most 3 bytes per read.
 */
package Elvetec.Fight;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Frame unpacking, and the reading of a sprite pack (pack.bit: 8 colours, two 4x2 frames). */
public class FrameLoader2Test {
    private static final String PACK = "/Elvetec/Fight/pack.bit";

    @BeforeClass
    public static void startMidlet() throws Exception {
        // MainClass.instance is needed below, both as the loader's MIDlet and for the pack
        // readers.
        Emulator.start();
    }

    @Test
    public void unpackFrameWritesNarrowAndWideFramesPlainAndMirrored() {
        // These sizes match the frame lengths checked in MainClassTest, 56*75/2 and 80*52/2 bytes.
        unpack(0, 56, 75);
        unpack(1, 80, 52);
    }

    private static void unpack(int frameType, int width, int height) {
        // With an identity table every looked-up index comes back as itself, so the pixels show
        // which entries the unpacker chose; 512 entries cover the highest index, 2*255+1 = 511.
        int[] lut = new int[512];
        for (int i = 0; i < lut.length; i++) {
            lut[i] = i;
        }
        // Two pixels share a byte, so 56x75 needs 2100 bytes; the byte cast wraps i*7, and the
        // 0xff mask below reads it back as 0..255.
        byte[] frame = new byte[width * height / 2];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) (i * 7);
        }
        FrameLoader2 loader = new FrameLoader2(MainClass.instance);
        // 4202 ints hold either frame: 56*75 = 4200 and 80*52 = 4160 pixels.
        loader.pixels = new int[4202];

        loader.unpackFrame((byte) frameType, 0, new byte[][]{frame}, lut, (byte) 0);
        for (int i = 0; i < frame.length; i++) {
            assertEquals(2 * (frame[i] & 0xff), loader.pixels[2 * i]);
            assertEquals(2 * (frame[i] & 0xff) + 1, loader.pixels[2 * i + 1]);
        }

        loader.unpackFrame((byte) frameType, 0, new byte[][]{frame}, lut, (byte) 1);
        // row is the number of bytes per row; for width 56 it is 28, so pair 0 of row y reads byte
        // y*28+27 with its two pixels swapped.
        int row = width / 2;
        for (int y = 0; y < height; y++) {
            for (int k = 0; k < row; k++) {
                int packed = frame[y * row + row - 1 - k] & 0xff;
                assertEquals(2 * packed + 1, loader.pixels[y * width + 2 * k]);
                assertEquals(2 * packed, loader.pixels[y * width + 2 * k + 1]);
            }
        }
    }

    @Test
    public void decodeFrameSetReadsThePaletteAndTheFramesOfAPack() {
        MainClass game = MainClass.instance;
        byte[][] packed = new byte[3][];
        // Frames land from slot 1 on, so slot 0 stays null.
        int[][] palettes = game.loadFramesPacked(packed, PACK, 1, 2, 4, 2, true, -1);
        assertNull(packed[0]);
        assertArrayEquals(new byte[]{0x21, 0x43, 0x65, 0x07}, packed[1]);
        assertArrayEquals(new byte[]{0x70, 0x56, 0x34, 0x12}, packed[2]);
        assertEquals(16, palettes[0].length);
        assertEquals(0, palettes[0][0]);
        assertEquals(0xffff0000, palettes[0][1]);
        assertEquals(0xffffffff, palettes[0][7]);

        // as pixels, the low nibble is the left one, and colour 0 stays opaque without the flag
        int[][] pixels = new int[2][];
        game.loadFrames(pixels, PACK, 0, 2, 4, 2, false, -1);
        // Frame 0's bytes 0x21, 0x43, 0x65, 0x07 give colour indexes 1 to 7 and then 0, so the
        // last pixel is colour 0, shown here with alpha 0xff.
        assertArrayEquals(new int[]{0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffff00,
            0xff00ffff, 0xffff00ff, 0xffffffff, 0xff102030}, pixels[0]);

        // a type picks one of the game's palettes in place of the pack's
        game.loadFrames(pixels, PACK, 0, 2, 4, 2, true, 18);
        // The first pixel has index 1 and the last index 0, so both look up palette 18 at those
        // indexes.
        assertEquals(MainClass.palettes[18][1], pixels[0][0]);
        assertEquals(MainClass.palettes[18][0], pixels[0][7]);

        // a stream may hand over a block in pieces
        byte[] bytes = {4, 0, 0, 0, 'n', 'f', 'r', 52, 9, 8, 7, 6};
        // Splits every read into at most 3 bytes, so the 12 bytes arrive over four reads; the
        // assertion holds only if readBlock keeps reading until the block is complete.
        InputStream pieces = new ByteArrayInputStream(bytes) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 3));
            }
        };
        assertArrayEquals(Arrays.copyOfRange(bytes, 4, 12), Arrays.copyOfRange(game.readBlock(pieces), 4, 12));
    }
}
