/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: DirectGraphics drawn
 * with MIDP 2.0's Graphics.drawRegion and the matching Sprite transform.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Offers only getDirectGraphics, unlike Nokia's DirectUtils, which also creates images; drawImage
 * here always draws the whole image through Graphics.drawRegion.
 */
public class DirectUtils {
	/** Sprite transforms by clockwise quarter turns, unmirrored and mirrored first. */
	private static final int[][]	TRANSFORMS	= {
			{ Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 },
			{ Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 } };

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(final Image image, final int x, final int y, final int anchor, final int manipulation) {
				// The flip comes first, then the counter-clockwise turn in the low bits. A vertical
				// flip is a horizontal one turned by 180 degrees.
				final boolean vertical = (manipulation & DirectGraphics.FLIP_VERTICAL) != 0;
				final boolean mirror = vertical != ((manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0);
				final int turn = ((manipulation & 0xFFF) + (vertical ? 180 : 0)) % 360;
				final int transform = TRANSFORMS[mirror ? 1 : 0][(360 - turn) % 360 / 90];
				g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
			}
		};
	}
}
