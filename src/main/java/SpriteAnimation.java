/*
 * Holds one sprite sheet's layout, parsed from a stream, and draws its frames onto the shared
 * GameCanvas graphics. load fills regions, frames, boxes, the per-sequence frame/ticks pairs,
 * flags and anchors in stream order. loadImage then binds the image that drawFrame cuts regions
 * from, so it must run after load and before any drawFrame. getFrameId and getFrameTicks read one
 * pair of a sequence and return -1 for an out-of-range index. drawFrame combines each part's
 * transform with the caller's flips to get a region rectangle, a clip and an image draw.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite data read by load: 4-byte regions (x, y, width, height), frames built from 4-byte parts
 * with 8 box bytes each, and per-sequence frame/ticks pair lists with up to four anchors. The
 * image is chosen by type.
 */
public final class SpriteAnimation {
	/**
	 * Stays -1 until load reads it; loadImage matches no case for -1 and leaves image as it was.
	 */
	int				type			= -1;
	byte[]			regions;
	/**
	 * One array per frame, 4 bytes per part; boxes holds the 8 box bytes of frame i at i * 8.
	 */
	byte[][]		frames;
	byte[]			flags;
	byte[]			boxes;
	/**
	 * pairs[i] holds a frame id at each even index and its ticks at the following odd index;
	 * counts[i] is the number of pairs.
	 */
	byte[][]		pairs;
	byte[]			counts;
	Image			image;
	/**
	 * Four slots per sequence starting at i * 4; slots the stream does not fill stay 0.
	 */
	short[]			anchors;

	/**
	 * Both indices are checked against counts rather than the pair array; j = 2 reads pairs[i][5].
	 * The byte is returned signed, so a stored value above 127 comes back negative.
	 */
	public final int getFrameTicks(final int i, final int j) {
		if (i < 0 || i >= this.counts.length) {
			return -1;
		}
		if (j < 0 || j >= this.counts[i]) {
			return -1;
		}
		return this.pairs[i][j * 2 + 1];
	}

	/**
	 * Same checks as getFrameTicks, reading the even slot, so j = 2 returns pairs[i][4].
	 */
	public final int getFrameId(final int i, final int j) {
		if (i < 0 || i >= this.counts.length) {
			return -1;
		}
		if (j < 0 || j >= this.counts[i]) {
			return -1;
		}
		return this.pairs[i][j * 2];
	}

	/**
	 * A type with no case keeps the previous image, which is null after WorldManager.clearCache.
	 * The result is true in every case.
	 */
	final boolean loadImage() {
		switch (this.type) {
			case 3:
				this.image = GameCanvas.bufferImage;
				break;
			case 4:
				this.image = GameCanvas.enemy2Image;
				break;
			case 5:
				this.image = GameCanvas.tvImage;
				break;
			case 6:
				this.image = GameCanvas.engineImage;
				break;
			case 7:
				this.image = GameCanvas.dogImage;
				break;
			case 8:
				this.image = GameCanvas.extraImage;
				break;
			case 9:
				this.image = GameCanvas.tiziImage;
				break;
			case 10:
				this.image = GameCanvas.bossImage;
				break;
			case 11:
				this.image = GameCanvas.unusedImage3;
				break;
			case 12:
				this.image = GameCanvas.unusedBackground;
				break;
			case 13:
				this.image = GameCanvas.unusedImage4;
				break;
			case 20:
				this.image = GameCanvas.tangmuImage;
				break;
			case 21:
				this.image = GameCanvas.ceoImage;
				break;
			case 22:
				this.image = GameCanvas.keyHelpImage;
				break;
			case 23:
				this.image = GameCanvas.aimImage;
				break;
			case 24:
				this.image = GameCanvas.enemy1Image;
				break;
			case 25:
				this.image = GameCanvas.iconImage1;
				break;
			case 26:
				this.image = GameCanvas.enemy3Image;
				break;
			case 27:
				this.image = GameCanvas.unusedImage5;
				break;
			case 28:
				this.image = GameCanvas.resImage;
				break;
			case 29:
				this.image = GameCanvas.luziImage;
				break;
			case 30:
				this.image = GameCanvas.mubeiImage;
				break;
			case 31:
				this.image = GameCanvas.unusedImage2;
				break;
			case 32:
				this.image = GameCanvas.zhujiaoImage;
				break;
		}
		return true;
	}

	/**
	 * Returns the number of bytes it tallied, which callers can use to step past this sprite in a
	 * larger stream.
	 */
	public final int load(final InputStream inputStream) throws Exception {
		int bytesRead = 0;
		this.type = GameCanvas.readUnsignedShort(inputStream);
		int count = GameCanvas.readUnsignedShort(inputStream);
		this.regions = new byte[count * 4];
		// The 4 covers both header shorts, the type and the region count.
		bytesRead += 4;
		bytesRead += GameCanvas.readBytes(inputStream, this.regions, 0, count * 4);
		count = GameCanvas.readUnsignedShort(inputStream);
		bytesRead += 2;
		this.boxes = new byte[count * 8];
		this.frames = new byte[count][];
		for (int i = 0; i < count; ++i) {
			// The first byte of each frame header is read and dropped; only the second, the part
			// count, is used.
			GameCanvas.readByte(inputStream);
			final int partCount = GameCanvas.readByte(inputStream);
			bytesRead += 2;
			this.frames[i] = new byte[partCount * 4];
			bytesRead += GameCanvas.readBytes(inputStream, this.frames[i], 0, partCount * 4);
			bytesRead += GameCanvas.readBytes(inputStream, this.boxes, i * 8, 8);
		}
		count = GameCanvas.readUnsignedShort(inputStream);
		bytesRead += 2;
		this.counts = new byte[count];
		this.pairs = new byte[count][];
		this.flags = new byte[count];
		this.anchors = new short[count * 4];
		for (int i = 0; i < count; ++i) {
			final int blockSize = GameCanvas.readByte(inputStream);
			final int pairCount = GameCanvas.readByte(inputStream);
			bytesRead += 2;
			this.counts[i] = (byte) pairCount;
			this.pairs[i] = new byte[pairCount * 2];
			bytesRead += GameCanvas.readBytes(inputStream, this.pairs[i], 0, pairCount * 2);
			this.flags[i] = (byte) GameCanvas.readByte(inputStream);
			++bytesRead;
			// remaining bytes of the block hold 16-bit anchor values
			final int anchorCount = (blockSize - 1 - pairCount * 2 - 1) / 2;
			for (int j = 0; j < anchorCount; ++j) {
				this.anchors[i * 4 + j] = (short) GameCanvas.readUnsignedShort(inputStream);
				bytesRead += 2;
			}
		}
		return bytesRead;
	}

	/**
	 * frameIndex is not range-checked, so a bad index throws ArrayIndexOutOfBoundsException. Parts
	 * draw in stored order, so later parts cover earlier ones.
	 */
	public final void drawFrame(final int x, final int y, final boolean flipX, final boolean flipY, final int frameIndex) {
		final byte[] frame = this.frames[frameIndex];
		final int width = this.image.getWidth();
		final int height = this.image.getHeight();
		// each part is 4 bytes: region index, transform, x offset, y offset
		for (int i = 0; i < frame.length; i += 4) {
			int regionOffset = (frame[i] & 0xFF) * 4;
			int transform = frame[i + 1] & 0xFF;
			int srcX = this.regions[regionOffset] & 0xFF;
			int srcY = this.regions[regionOffset + 1] & 0xFF;
			int srcWidth = this.regions[regionOffset + 2] & 0xFF;
			int srcHeight = this.regions[regionOffset + 3] & 0xFF;
			// Regions that run past the image are trimmed to its edge; a region lying wholly
			// outside ends up with a width or height of 0 or less and is skipped.
			if (srcX + srcWidth > width) {
				srcWidth = width - srcX;
			}
			if (srcY + srcHeight > height) {
				srcHeight = height - srcY;
			}
			if (srcWidth > 0 && srcHeight > 0) {
				int drawX = x;
				int drawY = y;
				// Part offsets are signed bytes. A flip mirrors the offset about the anchor and
				// toggles transform bit 1 (bit 2 for Y). Example: an offset of 5 draws at x + 5
				// unflipped and at x - 5 when flipped.
				if (flipX) {
					drawX -= frame[i + 2];
					transform ^= 0x1;
				} else {
					drawX += frame[i + 2];
				}
				if (flipY) {
					drawY -= frame[i + 3];
					transform ^= 0x2;
				} else {
					drawY += frame[i + 3];
				}
				// With bit 4 set the drawn box is turned, so its width is srcHeight. A mirrored
				// axis moves the anchor to the far edge, so the box is shifted back by its size.
				// Example: x 40, offset 5, transform 1, srcWidth 12 gives drawX 45 - 12 = 33.
				if ((transform & 0x4) != 0x0) {
					if ((transform & 0x1) == 0x0) {
						drawX -= srcHeight;
					}
					if ((transform & 0x2) != 0x0) {
						drawY -= srcWidth;
					}
				} else {
					if ((transform & 0x1) != 0x0) {
						drawX -= srcWidth;
					}
					if ((transform & 0x2) != 0x0) {
						drawY -= srcHeight;
					}
				}
				final int clipWidth = (transform & 0x4) != 0x0 ? srcHeight : srcWidth;
				final int clipHeight = (transform & 0x4) != 0x0 ? srcWidth : srcHeight;
				int manipulation = 0;
				// Mirroring the whole image also mirrors where the region sits inside it. Example:
				// image width 64, srcX 10, srcWidth 12 gives 64 - 10 - 12 = 42.
				switch (transform) {
					case 0: {
						manipulation = 0;
						break;
					}
					case 1: {
						manipulation = 8192;
						srcX = width - srcX - srcWidth;
						break;
					}
					case 2: {
						manipulation = 16384;
						srcY = height - srcY - srcHeight;
						break;
					}
					case 3: {
						manipulation = 180;
						srcX = width - srcX - srcWidth;
						srcY = height - srcY - srcHeight;
						break;
					}
					// Turns are counter-clockwise and follow the flip, so 270 is a quarter turn
					// clockwise and 8192 | 90 swaps the axes.
					case 4: {
						manipulation = 270;
						final int tmp = srcX;
						srcX = height - srcY - srcHeight;
						srcY = tmp;
						break;
					}
					case 5: {
						manipulation = 8192 | 90;
						final int tmp = srcX;
						srcX = srcY;
						srcY = tmp;
						break;
					}
					case 6: {
						manipulation = 8192 | 270;
						final int tmp = srcX;
						srcX = height - srcY - srcHeight;
						srcY = width - tmp - srcWidth;
						break;
					}
					case 7: {
						manipulation = 90;
						final int tmp = srcX;
						srcX = srcY;
						srcY = width - tmp - srcWidth;
						break;
					}
				}
				// Only parts that reach rows 0 to 219 are drawn, and the clip is trimmed to those
				// rows. Example: drawY -5 with clipHeight 20 gives a clip at y 0 with height 15.
				if (drawY + clipHeight >= 0 && drawY < 220) {
					if (drawY < 0) {
						GameCanvas.graphics.setClip(drawX, 0, clipWidth, clipHeight - (0 - drawY));
						GameCanvas.graphics.clipRect(drawX, 0, clipWidth, clipHeight - (0 - drawY));
					} else if (drawY + clipHeight > 220) {
						GameCanvas.graphics.setClip(drawX, drawY, clipWidth, 220 - drawY);
						GameCanvas.graphics.clipRect(drawX, drawY, clipWidth, 220 - drawY);
					} else {
						GameCanvas.graphics.setClip(drawX, drawY, clipWidth, clipHeight);
						GameCanvas.graphics.clipRect(drawX, drawY, clipWidth, clipHeight);
					}
					if (manipulation == 0) {
						// The whole image is offset so the region lands in the clip.
						GameCanvas.graphics.drawImage(this.image, drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
					} else {
						// srcX and srcY already hold the region's position in the transformed
						// image, so the same offset lands the region in the clip.
						GameCanvas.directGraphics.drawImage(this.image, drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT, manipulation);
					}
				}
			}
		}
	}
}
