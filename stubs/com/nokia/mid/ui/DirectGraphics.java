/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: only the member the
 * game calls. DirectUtils hands out the implementation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Only drawImage and the two flips, unlike Nokia's DirectGraphics, which also draws polygons and
 * pixels.
 */
public interface DirectGraphics {
	int	FLIP_HORIZONTAL	= 8192;
	int	FLIP_VERTICAL	= 16384;

	/**
	 * Draws the whole image with a manipulation: a flip, a counter-clockwise turn of 90, 180 or 270
	 * degrees, or a flip followed by a turn.
	 */
	void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
