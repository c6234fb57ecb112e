/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: DirectGraphics drawn
 * with MIDP 2.0's Graphics.drawRegion and the matching Sprite transform.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(final Image image, final int x, final int y, final int anchor, final int manipulation) {
				int transform = Sprite.TRANS_NONE;
				if (manipulation == DirectGraphics.FLIP_HORIZONTAL) {
					transform = Sprite.TRANS_MIRROR;
				} else if (manipulation == DirectGraphics.FLIP_VERTICAL) {
					transform = Sprite.TRANS_MIRROR_ROT180;
				} else if (manipulation == 180) {
					transform = Sprite.TRANS_ROT180;
				}
				g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
			}
		};
	}
}
