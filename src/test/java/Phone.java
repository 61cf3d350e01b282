import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless mode and presses its keys, as the phone does. */
public class Phone
{
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	public static Empire start()
	{
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Empire" });
		Empire empire = (Empire) MIDletBridge.getCurrentMIDlet();
		assertShown(empire, empire.menu);
		return empire;
	}

	/** Display.setCurrent takes effect on the phone's event thread, so this waits for it. */
	public static void assertShown(Empire empire, Displayable screen)
	{
		long end = System.currentTimeMillis() + 3000;
		while (Display.getDisplay(empire).getCurrent() != screen && System.currentTimeMillis() < end)
			Thread.yield();
		Assert.assertSame(screen, Display.getDisplay(empire).getCurrent());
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

	public static void press(MenuCanvas menu, int... keys)
	{
		for (int key : keys)
			menu.keyPressed(key);
	}
}
