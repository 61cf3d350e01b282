/*
 * Drives the title menu of the MIDlet as the emulator starts it, pressing keys through MenuCanvas
 * and checking the fields the menu sets. Each test starts a new MIDlet, and the title helper skips
 * the intro and opens the menu on a chosen item.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1 to 7: from the title, through the MIDlet as MicroEmulator starts it. */
public class MenuTest extends Phone
{
	@Test
	public void introRunsOnTheTimerThenShowsTheTitleAndAnyKeySkipsIt() throws Exception
	{
		Empire empire = start();
		MenuCanvas menu = empire.menu;
		// The real timer advances the intro for 200 ms. It is then stopped, and a fresh GameTask
		// is run by hand: 300 runs leave the intro unfinished and the 301st ends it.
		Thread.sleep(200);
		assertTrue(menu.introTick > 0);
		assertFalse(menu.introDone);
		empire.stopTimers();
		menu.introTick = 0;
		GameTask task = new GameTask(empire);
		for (int i = 0; i < 300; ++i)
			task.run();
		assertFalse(menu.introDone);
		task.run();
		assertTrue(menu.introDone && menu.titleVisible);

		menu.introDone = false;
		// Any key, here '5', ends the intro at once.
		press(menu, '5');
		assertTrue(menu.introDone && menu.titleVisible);
	}

	@Test
	public void titleMenuOpensOnLeftSoftKeyWrapsAndChooses()
	{
		Empire empire = title(0);
		MenuCanvas menu = empire.menu;
		assertTrue(menu.menuOpen);
		press(menu, UP);
		// There are five items, so UP from the first wraps to 4 and DOWN from 4 wraps back to 0.
		assertEquals(4, menu.menuCursor);
		press(menu, DOWN);
		assertEquals(0, menu.menuCursor);
		press(menu, DOWN, DOWN, FIRE);
		assertTrue(menu.settingsOpen);
		assertFalse(menu.menuOpen);
		// RIGHT_SOFT closes settings. LEFT_SOFT reopens the menu, three DOWN presses reach help,
		// and LEFT_SOFT chooses it.
		press(menu, RIGHT_SOFT, LEFT_SOFT, DOWN, DOWN, DOWN, LEFT_SOFT);
		assertTrue(menu.subMenuOpen);
	}

	@Test
	public void newCampaignListsLevelsTypesTheBriefingAndStartsTheLevel()
	{
		Empire empire = title(0);
		MenuCanvas menu = empire.menu;
		// lastSaveIndex 2 makes the list hold levels 0 to 2, so UP from 0 wraps to 2.
		empire.lastSaveIndex = 2;
		press(menu, FIRE);
		assertTrue(menu.recordListOpen);
		press(menu, RIGHT_SOFT);
		assertTrue(menu.titleVisible && !menu.recordListOpen);
		press(menu, LEFT_SOFT, FIRE, UP);
		assertEquals(2, menu.recordCursor);
		press(menu, DOWN);
		assertEquals(0, menu.recordCursor);
		press(menu, UP, LEFT_SOFT);
		assertTrue(menu.startScreenOpen);
		assertEquals(2, empire.selectedLevel);
		// On the start screen, typedChar already holds the briefing's last character.
		assertEquals(empire.levelBriefings[2].substring(empire.levelBriefings[2].length() - 1), menu.typedChar);
		press(menu, RIGHT_SOFT);
		assertTrue(menu.recordListOpen);
		press(menu, FIRE, FIRE);
		assertTrue(empire.inGame);
		assertFalse(menu.busy);
		assertShown(empire, empire.gameCanvas);
		assertEquals(28, empire.gameCanvas.mapWidth);
		// Level 2's map is 28 tiles wide.
		assertEquals(24, empire.gameCanvas.terrain[3][11]);
	}

	@Test
	public void continueLoadsTheSavedProgressAndListsEveryUnlockedLevel()
	{
		Empire empire = title(1);
		empire.unlockedLevel = 3;
		empire.saveProgress();
		empire.unlockedLevel = 0;
		empire.lastSaveIndex = 0;
		// Continue reads the saved 3 into both unlockedLevel and lastSaveIndex, and UP then wraps
		// to level 3.
		press(empire.menu, FIRE);
		assertTrue(empire.menu.recordListOpen);
		assertEquals(3, empire.unlockedLevel);
		assertEquals(3, empire.lastSaveIndex);
		press(empire.menu, UP);
		assertEquals(3, empire.menu.recordCursor);
		// a new campaign starts from level 0 without loading; its saves keep the progress made
		empire.unlockedLevel = 1;
		empire.saveProgress();
		empire.resumeGame();
		assertEquals(3, empire.unlockedLevel);
	}

	@Test
	public void settingsSwitchFogAndVibrationAndFogHidesTheMap()
	{
		Empire empire = title(2);
		MenuCanvas menu = empire.menu;
		assertTrue(empire.fogEnabled && empire.vibrateEnabled);
		// LEFT leaves the chosen switch off and RIGHT turns it on, while UP and DOWN move between
		// fog and vibration.
		press(menu, FIRE, LEFT, LEFT);
		assertFalse(empire.fogEnabled);
		press(menu, DOWN, LEFT);
		assertFalse(empire.vibrateEnabled);
		press(menu, RIGHT, UP, RIGHT);
		assertTrue(empire.fogEnabled && empire.vibrateEnabled);
		press(menu, RIGHT_SOFT);
		assertFalse(menu.settingsOpen);

		empire.startGame();
		empire.stopTimers();
		GameCanvas game = empire.gameCanvas;
		game.showMessage = false;
		// Fog is worked out once with the hint closed, then each view is painted with fog off and
		// then on.
		game.updateFog();
		// on screen, tile 0, 7 lies under fog and tile 5, 6 beside the workers is explored; on the
		// minimap, tile 1, 1 lies under fog
		for (int fog = 0; fog < 2; ++fog)
		{
			empire.fogEnabled = fog == 1;
			game.showMinimap = false;
			Image screen = Image.createImage(176, 220);
			game.paint(screen.getGraphics());
			game.showMinimap = true;
			Image map = Image.createImage(176, 220);
			game.paint(map.getGraphics());
			assertEquals(fog == 1, rgb(screen, 5, 170) == 0);
			assertTrue(rgb(screen, 124, 148) != 0);
			assertEquals(fog == 1, rgb(map, 5, 5) == 0);
		}
	}

	@Test
	public void helpShowsFiveTopicsWrapsAndCloses()
	{
		Empire empire = title(3);
		MenuCanvas menu = empire.menu;
		press(menu, FIRE);
		assertTrue(menu.subMenuOpen);
		Image screen = Image.createImage(176, 220);
		for (int i = 0; i < 5; ++i)
		{
			menu.paint(screen.getGraphics());
			press(menu, DOWN);
		}
		// Five DOWN presses wrap back to 0, UP wraps to 4, and FIRE closes help.
		assertEquals(0, menu.subMenuCursor);
		press(menu, UP);
		assertEquals(4, menu.subMenuCursor);
		press(menu, FIRE);
		assertFalse(menu.subMenuOpen);
	}

	@Test
	public void exitEndsTheMIDlet() throws Exception
	{
		final Empire empire = title(4);
		// the key handler's last repaint waits for a display that has gone with the MIDlet
		Thread key = new Thread(() -> press(empire.menu, FIRE));
		key.setDaemon(true);
		key.start();
		// Waits up to 5 s for the emulator to drop the MIDlet.
		for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == empire; ++i)
			Thread.sleep(100);
		assertNotSame(empire, MIDletBridge.getCurrentMIDlet());
	}
}
