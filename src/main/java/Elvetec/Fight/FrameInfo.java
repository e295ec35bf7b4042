package Elvetec.Fight;

/**
 * One move's animation: its frame count, how many of its first frames can be interrupted, its
 * loop mode (127 does not loop), the offset applied when the next move starts, and its frames
 * as groups of 4 bytes: sprite frame, dx, dy and the shadow's x offset.
 */
class FrameInfo {
	public byte frameCount, interruptibleFrames, loopMode, exitDx, exitDy;
	public byte[] data;
}
