/*
 * Loads two sets of packed sprite frames and expands one frame at a time into the shared pixels
 * buffer as colour values. loadImages has to run first: it allocates pixels, fills maulFrames and
 * obiFrames, and builds the matching byte-to-colour tables in FightCanvas. narrowCount and
 * wideCount decide how many slots each set gets and where the wide frames start. unpackFrame then
 * takes a frame slot, one of those tables and a mirror flag, and writes 4200 or 4160 pixels row by
 * row. Each packed byte holds two pixels, and the low nibble is the left one in an unmirrored
 * frame.
 */
package Elvetec.Fight;

public class FrameLoader2 implements Palette {
	
	public String narrowPath, widePath;
	/**
	 * One packed byte array per frame: slots 0 to narrowCount-1 hold the 56-wide frames, and the
	 * next wideCount slots hold the 80-wide ones.
	 */
	public byte[][] maulFrames, obiFrames;
	public int currentFrame;
	
	/**
	 * Both must be set before loadImages, since they size the frame arrays and give the first wide
	 * slot; at their default of 0 the arrays are empty.
	 */
	public byte narrowCount, wideCount;
	
	/**
	 * Sized by loadMaulImages to 4202 ints, which covers the larger 4200-pixel narrow frame.
	 */
	public int[] pixels;
	
	public FrameInfo[] frameInfos;
	
	private MainClass game;
	
	/**
	 * Points at the frame being decoded; each unpackFrame call replaces it, and because it is
	 * static every instance shares it.
	 */
	static byte[] frameData;
	
	
	public FrameLoader2(MainClass g) { game = g; }
	
	
	/**
	 * Passes every argument straight to unpackFrame.
	 */
	public void decodeFrame(byte frameType, int frame, byte[][] frameBuffers, int[] frameLut, byte mirrored) {
		unpackFrame(frameType, frame, frameBuffers, frameLut, mirrored);
	}
	
	/**
	 * frameLut must have two entries per byte value: the low-nibble colour at 2n and the
	 * high-nibble colour at 2n+1. A nonzero mirrored writes the frame flipped horizontally.
	 */
	public void unpackFrame(byte frameType, int frame, byte[][] frameBuffers, int[] frameLut, byte mirrored) {		
		// Pixel counts at two pixels per byte: frameType 0 is 56x75 = 4200 pixels from 2100 bytes,
		// and any other value is 80x52 = 4160 pixels from 2080 bytes.
		int size = 4160;		
		if( frameType == 0 )
			size = 4200;
		
		// frameBuffers[frame] must hold at least size/2 bytes.
		frameData = frameBuffers[frame];
		// An unmirrored frame is a straight walk where byte j fills pixels 2j and 2j+1, so rows
		// need no separate handling here.
		if( mirrored == 0 ) {
			for( int i=0, j=0 ; i<size ; i+=2, j++ ) {
				// Doubling the unsigned byte gives its pair in frameLut; for byte 0x3A (58) that
				// is entries 116 (low nibble) and 117 (high nibble).
				int index = (frameData[j] & 0xFF)<<1;
				pixels[i] = frameLut[index];
				pixels[i + 1] = frameLut[index + 1];
			}
		} else {
			// Rows and columns must agree with the sizes used in loadMaulImages and loadObiImages,
			// because the mirrored path steps through rows rather than a flat count.
			int rows, cols;			
			if( frameType == 0 ) {
				rows = 75;
				cols = 56;
			} else {
				rows = 52;
				cols = 80;
			}	
			int index = 0;
			int lut;
			
			// mirrored copy: each row is read back to front and the two pixels of every byte are swapped
			if( frameType == 0 ) {
				for( int i=0 ; i<rows ; i++ )	{
					// Starts one past the last byte of row i: with 28 bytes per row, row 2 starts
					// at 84 and the first pre-decrement reads byte 83.
					int pindex = i * (cols>>1) + (cols>>1);
					// Each of the 28 unrolled steps emits the high-nibble colour before the low
					// one, which turns the byte's two pixels around; 28 steps make the 56 pixels
					// of a row.
					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];
					
					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];
					
					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];
					
					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];
					
					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];

					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];

					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];

					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];
					
					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];
				
					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];

					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];

					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];
					
					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];
					
					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];

					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];
					
					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];
					
					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];
					
					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];
					
					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];

					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];

					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];
					
					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];
					
					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];

					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];
					
					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];
					
					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];
					
					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];
					
					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];
				}
			} else
				for( int i=0 ; i<rows ; i++ )	{
					// Same walk for the 80x52 layout, with 40 bytes per row unrolled 40 times, so
					// row 1 starts reading at byte 79.
					int pindex = i * (cols>>1) + (cols>>1);
					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];
					
					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];
					
					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];
					
					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];
					
					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];

					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];

					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];

					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];
					
					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];
				
					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];

					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];

					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];
					
					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];
					
					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];

					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];
					
					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];
					
					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];
					
					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];
					
					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];
					
					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];

					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];
					
					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];

					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];
				
					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];

					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];
					
					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];

					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];

					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];
					
					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];
				
					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];

					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];

					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];

					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];

					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];

					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];

					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];

					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];

					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];

					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];

					lut = (frameData[--pindex]&255)<<1;
					pixels[index++] = frameLut[lut+1];
					pixels[index++] = frameLut[lut];
			}
		}
	}
	
	/**
	 * The order matters: loadMaulImages allocates pixels, and decoding needs that buffer.
	 */
	public void loadImages() {
		loadMaulImages();
		loadObiImages();
	}
	
	/**
	 * Loads both maul frame files into one array and builds FightCanvas.maulColours from the first
	 * palette of the narrow file.
	 */
	private void loadMaulImages() {
		// Replaced on every call, so loadImages must come before any unpackFrame.
		pixels = new int[4202];
		
		maulFrames = new byte[narrowCount + wideCount][];
		// The 56 and 75 match the columns and rows unpackFrame uses for frameType 0; the narrow
		// frames go into slots starting at 0.
		int[][] packPalettes = game.loadFramesPacked(maulFrames, "/Elvetec/Fight/Images/maul-estrecha.bit", 0, narrowCount, 56, 75, true, -1);
		// Wide frames start at slot narrowCount; the palettes this call returns are not used, so
		// the colour table comes from the narrow file.
		game.loadFramesPacked(maulFrames, "/Elvetec/Fight/Images/maul-ancha.bit", narrowCount, wideCount, 80, 52, true, -1);
		int[] palette = packPalettes[0];
		
		// maps every packed byte to the colours of its low and high nibble
		for (int n = 0; n < 0x100; n++) {
			// Each table needs 512 entries, two per byte value; for n = 0x3A, entry 116 gets
			// palette[10] and entry 117 gets palette[3].
			FightCanvas.maulColours[n * 2] = palette[n & 15];
			FightCanvas.maulColours[n * 2 + 1] = palette[n >> 4];
		}
	}
	
	private void loadObiImages() {
		// Uses the same slot layout as maulFrames: narrow frames first, then wide ones.
		obiFrames = new byte[narrowCount + wideCount][];
		// Fills obiFrames the same way, so a slot number means the same frame size in either set.
		int[][] packPalettes = game.loadFramesPacked(obiFrames, "/Elvetec/Fight/Images/obi-estrecha.bit", 0, narrowCount, 56, 75, true, -1);
		game.loadFramesPacked(obiFrames, "/Elvetec/Fight/Images/obi-ancha.bit", narrowCount, wideCount, 80, 52, true, -1);
		// As for maul, only the narrow file's first palette feeds obiColours.
		int[] palette = packPalettes[0];
		
		// Builds the same two-entries-per-byte lookup as maulColours, but from the obi palette.
		for (int n = 0; n < 0x100; n++) {
			FightCanvas.obiColours[n * 2] = palette[n & 15];
			FightCanvas.obiColours[n * 2 + 1] = palette[n >> 4];
		}
	}
}
