package Elvetec.Fight;

/**
 * Holds the placement, size and flags of a frame together with its raw bytes.
 */
class FrameInfo {
	public byte left, top, width, height, flags;
	public byte[] data;
}
