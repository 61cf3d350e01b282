import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless mode and presses its keys, as the phone does. */
public class Phone
{
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	public Empire empire;
	public GameCanvas game;
	/** The level's GameTask, run by the test in place of the timer, so a test decides how many run. */
	public GameTask task;

	public static Empire start()
	{
		return start("Empire");
	}

	public static Empire start(String midlet)
	{
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", midlet });
		Empire empire = (Empire) MIDletBridge.getCurrentMIDlet();
		assertShown(empire, empire.menu);
		return empire;
	}

	/** Starts the MIDlet, skips the intro and opens the title menu with the cursor on item. */
	public static Empire title(int item)
	{
		Empire empire = start();
		press(empire.menu, FIRE, LEFT_SOFT);
		for (int i = 0; i < item; ++i)
			press(empire.menu, DOWN);
		return empire;
	}

	/** Picks the level from the level list and starts it, then stops the timers. */
	public void play(Empire midlet, int level)
	{
		empire = midlet;
		MenuCanvas menu = empire.menu;
		if (!menu.introDone)
			press(menu, FIRE, LEFT_SOFT, FIRE);
		empire.lastSaveIndex = 5;
		while (menu.recordCursor != level)
			press(menu, DOWN);
		press(menu, FIRE, FIRE);
		empire.stopTimers();
		game = empire.gameCanvas;
		task = empire.task;
	}

	public void play(int level)
	{
		play(start(), level);
	}

	/** Runs n game updates; the timers an autosave starts again are stopped. */
	public void update(int n)
	{
		for (int i = 0; i < n; ++i)
		{
			task.updatePhase = empire.updateInterval;
			task.run();
			empire.stopTimers();
		}
	}

	/** Puts the cursor on the map pixel x, y, scrolling as far as needed. */
	public void point(int x, int y)
	{
		game.scrollX = Math.max(0, x / 8 - 10);
		game.scrollY = Math.max(0, y / 8 - 12);
		game.cursorX = x / 8 - game.scrollX;
		game.cursorY = y / 8 - game.scrollY;
	}

	public void aim(int x, int y)
	{
		point(x * 24 + 8, y * 24 + 8);
	}

	public void aim(Piece soldier)
	{
		point(soldier.pixelX + 8, soldier.pixelY + 8);
	}

	/** Places a soldier, as a level's data would, and returns it. */
	public Piece put(int kind, int x, int y, int side)
	{
		Piece soldier = new Piece(kind, x, y, side, 1);
		game.soldiers.addElement(soldier);
		return soldier;
	}

	/** What the game canvas paints now. */
	public Image screen()
	{
		Image screen = Image.createImage(176, 220);
		game.paint(screen.getGraphics());
		return screen;
	}

	public static int rgb(Image image, int x, int y)
	{
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		return pixel[0] & 0xffffff;
	}

	/**
	 * The map under the sprites, seen without fog and arrows (they move at each paint), is the one
	 * drawn afresh for the current scroll.
	 */
	public void assertMapDrawn()
	{
		int[] shown = new int[176 * 220];
		int[] fresh = new int[176 * 220];
		empire.fogEnabled = false;
		game.arrows.removeAllElements();
		screen().getRGB(shown, 0, 176, 0, 0, 176, 220);
		game.drawBackBuffer(game.backBufferGraphics);
		screen().getRGB(fresh, 0, 176, 0, 0, 176, 220);
		empire.fogEnabled = true;
		Assert.assertArrayEquals(fresh, shown);
	}

	/** Moves a soldier to tile x, y at once, with that tile as its destination. */
	public static void place(Piece soldier, int x, int y)
	{
		soldier.pixelX = x * 24;
		soldier.pixelY = y * 24;
		soldier.column = x;
		soldier.row = y;
	}

	public Piece soldier(int i)
	{
		return (Piece) game.soldiers.elementAt(i);
	}

	public Unit unit(int i)
	{
		return (Unit) game.units.elementAt(i);
	}

	public static void press(MenuCanvas menu, int... keys)
	{
		for (int key : keys)
			menu.keyPressed(key);
	}

	public static void press(GameCanvas game, int... keys)
	{
		for (int key : keys)
		{
			game.keyPressed(key);
			game.keyReleased(key);
		}
	}

	/** Display.setCurrent takes effect on the phone's event thread, so this waits for it. */
	public static void assertShown(Empire empire, Displayable screen)
	{
		long end = System.currentTimeMillis() + 3000;
		while (Display.getDisplay(empire).getCurrent() != screen && System.currentTimeMillis() < end)
			Thread.yield();
		Assert.assertSame(screen, Display.getDisplay(empire).getCurrent());
	}
}
