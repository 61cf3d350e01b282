// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
	int FLIP_HORIZONTAL = 8192;

	/**
	 * Draws the image turned by manipulation; FLIP_HORIZONTAL mirrors it left to right.
	 */
	void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
