/*
 * Loads a set of frames from resourcePath, choosing the decoder by the path's last three
 * characters: a png becomes an Image, a bit file is handed to the owner MainClass, and any other
 * file is read as packed 4-bit palette indices. frameCount, width, height, resourcePath and
 * colorIndex must be set before loading, and setOwner must be called before loading a bit file.
 * Every public load method runs the same loadAnim.
 */
package Elvetec.Fight;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class FrameLoader
{
    public int             frameCount;
    public int[][]         frames;
    public int             width;
    public int             height;
    public String          resourcePath;
    public int             colorIndex;
    public int             paletteIndex;
    public Image           image;
    public static MainClass owner;
    
    public FrameLoader()
    {
        // paletteIndex is passed to owner.loadFrames for bit files.
        this.paletteIndex = -1;
        System.gc();
    }
    
    public static void setOwner(final MainClass mainClass) {
        FrameLoader.owner = mainClass;
    }
    
    public void loadFrames(final boolean transparent) {
        this.loadAnim(transparent);
    }
    
    public void reloadFrames(final boolean transparent) {
        this.loadAnim(transparent);
    }
    
    public void loadDefault() {
        this.loadAnim(false);
    }
    
    private void loadAnim(final boolean transparent) {
        // frames is replaced on every load; for png files it keeps only null entries, and image
        // holds the picture.
        this.frames = new int[this.frameCount][];
        if (this.resourcePath.substring(this.resourcePath.length() - 3).compareTo("png") == 0) {
            // The old image is dropped and collected before a new one is decoded; a failed decode
            // leaves image null.
            if (this.image != null) {
                this.image = null;
                System.gc();
            }
            try {
                this.image = Image.createImage(this.resourcePath);
            }
            catch (Exception ex) {}
        }
        else if (this.resourcePath.substring(this.resourcePath.length() - 3).compareTo("bit") == 0) {
            // Only this path uses the transparent flag.
            FrameLoader.owner.loadFrames(this.frames, this.resourcePath, 0, this.frameCount, this.width, this.height, transparent, this.paletteIndex);
        }
        else {
            // Read failures are swallowed, leaving any frames that were not reached null.
            try {
                final InputStream resourceAsStream = this.getClass().getResourceAsStream(this.resourcePath);
                for (int i = 0; i < this.frameCount; ++i) {
                    this.frames[i] = new int[this.width * this.height];
                    // each byte holds two 4-bit palette indices
                    for (int j = 0; j < this.width * this.height / 2; ++j) {
                        final int read = resourceAsStream.read();
                        // High nibble first: byte 0x3A gives entries 3 and 10 from palette row
                        // colorIndex. With an odd width times height, the last pixel stays 0.
                        this.frames[i][j * 2] = MainClass.palettes[this.colorIndex][(read & 0xFF) >> 4];
                        this.frames[i][j * 2 + 1] = MainClass.palettes[this.colorIndex][read & 0xF];
                    }
                }
                resourceAsStream.close();
            }
            catch (Exception ex2) {}
        }
    }
    
    public void reload() {
        this.loadDefault();
    }
}
