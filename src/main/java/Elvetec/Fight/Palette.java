package Elvetec.Fight;

/**
 * Constant tables shared by the classes that implement this interface.
 */
public interface Palette {
    static final byte[] attackCounters = new byte[]{
        3, 10, 19, 10, 7, 12, 5, 8, 17, 8
    },
    comboOpeners = new byte[]{
        5, 17, 127, 127, 127, 127, 3, 17, 5, 3
    };
    static final byte[] transitionMoves = new byte[]{
	14, 15, 8, 9, 10, 11, 12, 13
	};
    static final byte[] alternatingMoves = new byte[] {
	0, 1, 2
	};
    /**
     * Groups of 4 shorts, each starting with an attack move id.
     */
    static final short[] blockedHits = new short[]{
        3, 190, -320, 760,
        19, 300, -300, 740,
        7, 370, -290, 930,
        5, 370, -260, 800,
        17, 400, -270, 820
    };
    /**
     * Groups of 6 shorts, each starting with an attack move id.
     */
    static final short[] landedHits = new short[]{
        3, -130, 50, 700, 20, 80,
        19, -130, 50, 700, 25, 150,
        7, -130, 50, 1000, 30, 110,
        5, -130, 50, 800, 10, 40,
        17, -130, 50, 920, 28, 150
    };
    /**
     * Pairs of values, each starting with an attack move id.
     */
    static final byte[] knockoutMoves = new byte[]{
        3, 23,
        19, 21,
        7, 23,
        5, 22,
        17, 22
    };
    static final byte[] lungeMoves = new byte[]{
        3, 5, 7, 8, 10, 12, 14, 4, 17, 6, 19
    };
    static final byte[] stagePalettes = new byte[]{
        5, 19, 20, 21, 22, 23, 25, 26
    },
    introFrames = new byte[]{
        24, 1, 27
    };
}
