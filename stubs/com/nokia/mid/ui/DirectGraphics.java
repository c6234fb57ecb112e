/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: only the member the
 * game calls. DirectUtils hands out the implementation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
	int	FLIP_HORIZONTAL	= 8192;
	int	FLIP_VERTICAL	= 16384;

	/** Draws the whole image with a manipulation: a flip or 180 (rotate by 180 degrees). */
	void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
