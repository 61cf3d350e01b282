// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: DirectGraphics
// over a MIDP 2.0 Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(final Graphics g)
	{
		return new DirectGraphics()
		{
			public void drawImage(Image image, int x, int y, int anchor, int manipulation)
			{
				int transform = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
				g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
			}
		};
	}
}
