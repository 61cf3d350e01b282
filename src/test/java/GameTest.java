/*
 * Plays levels through the MIDlet as the emulator starts it, with its timer stopped so that each
 * test decides through update how many GameTask runs happen. Keys go through press, which sends
 * each press and its release to the canvas. aim puts the cursor on a tile or soldier, and place
 * puts a soldier on a tile. Assertions read canvas fields directly, and assertMapDrawn compares
 * the painted screen against a freshly drawn map. A tile is 24 pixels on a side and a cursor cell
 * is 8.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Jobs 8 to 20: a level in play, through the MIDlet started in MicroEmulator. Level 0 starts with
 * workers 0 to 2 at (4, 5), (6, 5), (5, 7), an enemy at (18, 17) and the enemy base (19, 19).
 * Level 1 adds an own base at (6, 3), kind-1 soldiers 3 and 4 at (8, 6), (8, 7), archer 5 at
 * (9, 8), enemies 6 to 8, the enemy base (19, 19) and an enemy tower (16, 18).
 */
public class GameTest extends Phone
{
	@Test
	public void heldDirectionKeysMoveTheCursorThenScrollTheMap() throws Exception
	{
		play(1);
		game.keyPressed(RIGHT);
		// Holds RIGHT through real timer ticks, for up to 3 s, until the map has scrolled two
		// cells.
		long end = System.currentTimeMillis() + 3000;
		while (game.scrollX < 2 && System.currentTimeMillis() < end)
			Thread.sleep(5);
		game.keyReleased(RIGHT);
		Thread.sleep(100);
		// The cursor stops at cell 20 and the map scrolls instead. The later check shows that
		// scrolling ends when the key is released.
		assertEquals(20, game.cursorX);
		assertTrue(game.scrollX >= 2);
		int scrolled = game.scrollX;
		Thread.sleep(100);
		assertEquals(scrolled, game.scrollX);
		assertMapDrawn();
	}

	@Test
	public void fireSelectsMovesAndAttacksStarCyclesHashSendsTheArmyRightSoftClears()
	{
		play(1);
		Piece knight = soldier(3), other = soldier(4), archer = soldier(5), enemy = soldier(6);
		aim(knight);
		press(game, FIRE);
		assertEquals(3, game.selectedSoldierIndex);
		assertTrue(knight.highlighted);
		aim(12, 10);
		press(game, FIRE);
		// A move sets the destination tile at once, and the soldier walks there on later updates.
		assertEquals(12, knight.column);
		assertEquals(10, knight.row);
		aim(enemy);
		press(game, FIRE);
		// Firing on an enemy sends the knight to the enemy's tile, (18, 17).
		assertEquals(18, knight.column);
		assertEquals(17, knight.row);
		aim(archer);
		press(game, FIRE);
		assertEquals(5, game.selectedSoldierIndex);
		assertTrue(archer.highlighted && !knight.highlighted);

		press(game, RIGHT_SOFT);
		assertFalse(archer.highlighted);
		aim(other);
		// A second FIRE on a selected soldier takes every own soldier of its kind: here the kind-1
		// soldiers 3 and 4, but not the archer.
		press(game, FIRE, FIRE);
		assertEquals(1, game.selectedGroupType);
		assertTrue(knight.highlighted && other.highlighted && !archer.highlighted);
		aim(3, 10);
		press(game, FIRE);
		assertEquals(3, knight.column);
		assertEquals(3, other.column);
		// The archer was not in the group, so it keeps column 9.
		assertEquals(9, archer.column);

		press(game, RIGHT_SOFT, '#');
		assertTrue(game.groupSelectMode);
		// '#' takes the whole army but not workers, so soldier 0 stays unselected and keeps column
		// 4.
		assertTrue(archer.highlighted && knight.highlighted && !soldier(0).highlighted);
		aim(2, 11);
		press(game, FIRE);
		assertEquals(2, archer.column);
		assertEquals(11, knight.row);
		assertEquals(4, soldier(0).column);
		press(game, '#');
		assertFalse(game.groupSelectMode || archer.highlighted);

		for (int i = 0; i < 6; ++i)
			press(game, '*');
		assertEquals(5, game.selectedSoldierIndex);
		// 88 and 110 are half of the 176 by 220 screen. The archer at tile (9, 8) sits at pixel
		// 216, 192, so scrollX is (216 - 88) / 8 = 16 and scrollY is (192 - 110) / 8 = 10.
		assertEquals((archer.pixelX - 88) / 8, game.scrollX);
		assertEquals((archer.pixelY - 110) / 8, game.scrollY);
		assertMapDrawn();
		press(game, '*');
		// One more press wraps back to index 0.
		assertEquals(0, game.selectedSoldierIndex);
	}

	@Test
	public void workersBuildAsBuildingTechUnlocksThenCutWoodMineGoldAndRepair()
	{
		play(0);
		// FIRE closes the first tutorial hint so that keys reach the map.
		press(game, FIRE);
		Piece builder = soldier(0), cutter = soldier(1), miner = soldier(2);
		aim(builder);
		press(game, FIRE, FIRE, FIRE, RIGHT);
		assertEquals(1, game.actionMenuMode);
		assertEquals(0, game.subMenuIndex);
		press(game, FIRE);
		Unit base = unit(1);
		assertEquals(0, base.kind);
		assertEquals(4, base.posX);
		// A new building starts at hp 0 and gains 1 per update. 39 updates give 39, and the
		// fortieth finishes the base at 40, which brings the second hint.
		assertEquals(0, base.hp);
		assertEquals(0, game.wood);
		update(39);
		assertEquals(39, base.hp);
		update(1);
		assertEquals(40, base.hp);
		assertEquals(empire.tutorialHints[1], game.message);
		press(game, FIRE);
		update(6);

		aim(builder);
		press(game, RIGHT_SOFT, FIRE, FIRE, FIRE, RIGHT);
		assertEquals(1, game.subMenuIndex);
		press(game, RIGHT, RIGHT_SOFT);
		// With the base standing, the build menu starts at index 1, and RIGHT_SOFT leaves it at 0
		// again.
		assertEquals(0, game.subMenuIndex);

		aim(cutter);
		press(game, FIRE, FIRE, RIGHT, FIRE, FIRE);
		// The task codes asserted here are 2 for wood, 5 for gold and 4 for repair.
		assertEquals(2, cutter.task);
		aim(miner);
		press(game, FIRE, FIRE, LEFT, LEFT, FIRE);
		assertEquals(5, miner.task);
		// The base is damaged to 10 so the repair has work, and 300 updates bring it back to 40
		// while the others gather.
		base.hp = 10;
		aim(builder);
		press(game, FIRE, FIRE, LEFT, FIRE);
		assertEquals(4, builder.task);
		update(300);
		assertEquals(40, base.hp);
		assertTrue(game.wood >= 20);
		assertTrue(game.gold >= 120);
	}

	@Test
	public void recruitingAtBaseAndBarracksTakesGoldAndPopulationThenTheRecruitAppears()
	{
		play(2);
		int soldiers = game.soldiers.size();
		aim(6, 3);
		press(game, FIRE);
		assertEquals(2, game.actionMenuMode);
		press(game, FIRE);
		assertEquals(280, game.gold);
		assertEquals(8, game.population);
		update(30);
		// After 30 updates the recruit is still pending. The 31st update places it at (6, 4), the
		// tile below the base at (6, 3).
		assertEquals(30, game.buildProgress);
		assertEquals(soldiers, game.soldiers.size());
		update(1);
		Piece worker = soldier(soldiers);
		assertEquals(0, worker.kind);
		assertEquals(6, worker.column);
		assertEquals(4, worker.row);

		aim(8, 9);
		press(game, FIRE);
		assertEquals(6, game.actionMenuMode);
		// Three RIGHT presses move the barracks choice to soldier kind 5. It costs 80 gold here,
		// taking 280 to 200, and arrives after 31 updates.
		press(game, RIGHT, RIGHT, RIGHT, FIRE);
		assertEquals(200, game.gold);
		update(31);
		assertEquals(5, soldier(soldiers + 1).kind);
		assertEquals(9, game.population);
	}

	@Test
	public void techBuildingBuysLevelsAndTheTechPanelShowsThem()
	{
		play(1);
		// A kind-4 building for side 0 at (2, 2) gives the level a tech building to select.
		game.units.addElement(new Unit(4, 2, 2, 0));
		aim(2, 2);
		press(game, FIRE);
		assertEquals(4, game.actionMenuMode);
		press(game, FIRE);
		assertEquals(1, game.techLevels[1]);
		assertEquals(50, game.gold);
		assertEquals("开始升级!", game.message);
		press(game, FIRE, LEFT_SOFT, DOWN, DOWN, FIRE);
		assertTrue(game.showTechPanel);
		screen();
		press(game, RIGHT_SOFT);
		assertFalse(game.showTechPanel);
	}

	@Test
	public void eightAndLeftSoftDemolishAnOwnBuildingLeavingARuin()
	{
		play(1);
		update(1);
		aim(6, 3);
		// RIGHT_SOFT cancels the first '8', so the three buildings stay. The second '8' asks for
		// confirmation, and LEFT_SOFT confirms.
		press(game, '8', RIGHT_SOFT);
		assertEquals(3, game.units.size());
		press(game, '8');
		assertTrue(game.showDemolishConfirm);
		press(game, LEFT_SOFT);
		assertEquals(2, game.units.size());
		// The demolished base leaves a kind-100 Marker on its own tile, (6, 3).
		Marker ruin = (Marker) game.ruins.lastElement();
		assertEquals(100, ruin.kind);
		assertEquals(6, ruin.posX);
		assertEquals(3, ruin.posY);
		assertMapDrawn();
	}

	@Test
	public void aBuildingShotDownByAnArcherLeavesItsRuinOnTheMap()
	{
		play(1);
		update(1);
		Unit hut = new Unit(1, 9, 10, 1);
		hut.hp = 1;
		game.units.addElement(hut);
		Piece archer = soldier(5);
		// The archer's pixel row puts it on tile row 9, with row 10 (the hut's row) as its
		// destination, and one update destroys the hut at hp 1.
		archer.pixelY = 9 * 24;
		archer.row = 10;
		aim(9, 10);
		update(1);
		assertEquals(1, game.buildingsDemolished);
		assertMapDrawn();
	}

	@Test
	public void zeroOrTheMenuShowsTheMinimapAndDirectionKeysScrollIt()
	{
		play(1);
		press(game, '0');
		assertTrue(game.showMinimap);
		// On the minimap each direction press scrolls by one, so RIGHT then DOWN twice gives (1,
		// 2).
		press(game, RIGHT, DOWN, DOWN);
		assertEquals(1, game.scrollX);
		assertEquals(2, game.scrollY);
		press(game, FIRE);
		assertFalse(game.showMinimap);
		// The fourth item of the game menu opens the minimap and closes the menu.
		press(game, LEFT_SOFT, DOWN, DOWN, DOWN, FIRE);
		assertTrue(game.showMinimap && !game.showMainMenu);
	}

	@Test
	public void gameMenuContinuesRestartsShowsTechAndReturnsToTheTitle()
	{
		play(1);
		press(game, LEFT_SOFT);
		assertTrue(game.showMainMenu && game.paused);
		press(game, FIRE);
		assertFalse(game.showMainMenu || game.paused);

		game.wood = 0;
		game.terrain[9][2] = 0;
		game.soldiers.removeElementAt(0);
		// Restart reloads the level file, so the wood, the changed tile and the removed soldier
		// all come back. It also starts new timers, which the test stops.
		press(game, LEFT_SOFT, DOWN, FIRE);
		empire.stopTimers();
		assertEquals(300, game.wood);
		assertEquals(22, game.terrain[9][2]);
		assertEquals(9, game.soldiers.size());

		press(game, LEFT_SOFT, DOWN, DOWN, FIRE);
		assertTrue(game.showTechPanel);
		// The fifth item leaves the level and shows the title.
		press(game, RIGHT_SOFT, LEFT_SOFT, DOWN, DOWN, DOWN, DOWN, FIRE);
		assertFalse(empire.inGame);
		assertShown(empire, empire.menu);
		assertTrue(empire.menu.titleVisible && empire.menu.menuOpen);
		press(empire.menu, FIRE, UP, FIRE, FIRE);
		assertTrue(empire.inGame);
		assertEquals(0, empire.level);
		// The first hint appearing again shows that level 0 was loaded afresh.
		assertEquals(empire.tutorialHints[0], game.message);
	}

	@Test
	public void soldiersMoveFightHealAndShootTowersShootFogLiftsAndWeatherFalls()
	{
		play(1);
		Piece knight = soldier(3), archer = soldier(5), enemy = soldier(6), target = soldier(7);
		// Enemy 6 beside the knight at (8, 6) starts a fight. The archer is sent onto the tile of
		// target 7 at (12, 8).
		place(enemy, 9, 6);
		place(target, 12, 8);
		archer.column = 12;
		archer.row = 8;
		soldier(0).health = 50;
		// A kind-4 soldier beside worker 0, whose health is set to 50, raises it to 51 in one
		// update.
		Piece priest = put(4, 4, 6, 0);
		// A kind-1 soldier at (17, 18) stands beside the enemy tower at (16, 18), so the tower
		// shoots it.
		Piece guard = put(1, 17, 18, 0);
		task.eventTimer = 500;
		update(1);
		assertEquals(1, task.eventTimer);
		assertTrue(knight.health < 200 && enemy.health < 200);
		assertEquals(51, soldier(0).health);
		assertEquals(1, priest.state);
		// One archer arrow takes 6 health, from 200 to 194.
		assertEquals(194, target.health);
		assertTrue(guard.health <= 194);
		String shooters = "";
		for (int i = 0; i < game.arrows.size(); ++i)
		{
			Piece owner = ((Tween) game.arrows.elementAt(i)).owner;
			shooters += owner == null ? "tower " : owner == archer ? "archer " : "";
		}
		assertEquals("archer tower ", shooters);
		assertFalse(game.unexplored[8][6]);
		// Fog lifts around own soldiers, but tile (23, 0) in the far corner stays unexplored.
		assertTrue(game.unexplored[23][0]);

		soldier(1).row = 10;
		update(6);
		// Worker 1 starts at row 5, pixel 120, and six updates bring it to 168, so it walks 8
		// pixels per update.
		assertEquals(7 * 24, soldier(1).pixelY);

		game.weatherType = 1;
		for (int i = 0; i < 12; ++i)
			screen();
		game.weatherType = 2;
		for (int i = 0; i < 30; ++i)
			screen();
		int rain = 0, snow = 0;
		for (int i = 0; i < 30; ++i)
			rain += game.rainAge[i];
		for (int i = 0; i < 50; ++i)
			snow += game.snowAge[i];
		assertTrue(rain > 0 && snow > 0);
	}

	@Test
	public void after1600UpdatesWavesComeFromEnemyBuildingsAndReachTheBase()
	{
		play(1);
		// 1998 updates give 399 ticks, and the next update brings the first wave.
		update(1998);
		assertEquals(399, game.tickCount);
		// Own soldiers are removed so that the wave is the only new soldier and nothing stops it
		// before the base.
		for (int i = game.soldiers.size() - 1; i >= 0; --i)
			if (soldier(i).team == 0)
				game.soldiers.removeElementAt(i);
		int soldiers = game.soldiers.size();
		update(1);
		assertEquals(soldiers + 1, game.soldiers.size());
		Piece wave = (Piece) game.soldiers.lastElement();
		assertEquals(1, wave.team);
		int x = wave.pixelX / 24, y = wave.pixelY / 24;
		// The wave starts on the enemy base or tower tile and heads for the own base at (6, 3).
		assertTrue(x == 19 && y == 19 || x == 16 && y == 18);
		assertEquals(6, wave.column);
		assertEquals(3, wave.row);
		Unit base = unit(0);
		for (int i = 0; i < 400 && base.hp == base.maxHp; ++i)
			update(1);
		assertTrue(base.hp < base.maxHp);
	}

	@Test
	public void theAutosaveRestartsTheTimersWithTheCountersKept() throws Exception
	{
		play(1);
		empire.unlockedLevel = 2;
		// The counters are set so that this single run of the task reaches the autosave, which
		// starts a fresh timer.
		task.dayTimer = 599;
		task.elapsed = 1599;
		task.updatePhase = empire.updateInterval;
		task.run();
		assertEquals(1, game.tickCount);
		// 700 ms of the new timer must add more ticks, which shows it runs, and resumeGame then
		// reads back the saved 2.
		Thread.sleep(700);
		empire.stopTimers();
		assertTrue(game.tickCount > 2);
		empire.unlockedLevel = 0;
		empire.resumeGame();
		assertEquals(2, empire.unlockedLevel);
	}

	@Test
	public void destroyingEveryEnemyWinsAndUnlocksTheNextLevelLosingEveryOwnSoldierLoses()
	{
		play(0);
		press(game, FIRE);
		// Level 0's only enemy soldier, index 3, is dead and its base has hp 1, with worker 0
		// placed beside the base and sent onto its tile, so one update wins.
		soldier(3).health = 0;
		unit(0).hp = 1;
		Piece worker = soldier(0);
		place(worker, 19, 18);
		worker.row = 19;
		update(1);
		assertEquals(-1, game.gameOverState);
		assertEquals(1, game.enemiesKilled);
		assertEquals(1, game.buildingsDemolished);
		assertEquals(1, empire.unlockedLevel);
		screen();
		empire.unlockedLevel = 0;
		empire.resumeGame();
		assertEquals(1, empire.unlockedLevel);
		// '5' on the result screen goes back to the level list.
		press(game, '5');
		assertFalse(empire.inGame);
		assertShown(empire, empire.menu);
		assertTrue(empire.menu.recordListOpen);

		play(empire, 1);
		for (int i = 0; i < 6; ++i)
			soldier(i).health = 0;
		update(3);
		assertEquals(-2, game.gameOverState);
	}

	@Test
	public void tutorialHintsFollowTheStepsOfLevelZeroInOrderAndPauseTheGame()
	{
		play(0);
		String[] hints = empire.tutorialHints;
		Piece builder = soldier(0), cutter = soldier(1), miner = soldier(2);
		assertEquals(hints[0], game.message);
		screen();
		// The hint pauses play, so an update leaves elapsed at 0.
		assertTrue(game.paused);
		update(1);
		assertEquals(0, task.elapsed);
		press(game, FIRE);
		assertFalse(game.showMessage || game.paused);

		aim(builder);
		press(game, FIRE, FIRE, FIRE, FIRE);
		update(40);
		assertEquals(hints[1], game.message);
		press(game, FIRE);
		update(6);
		aim(cutter);
		press(game, FIRE, FIRE, RIGHT, FIRE);
		assertEquals(hints[2], game.message);
		aim(4, 5);
		// Recruiting a worker at the base at (4, 5) brings the fourth hint 31 updates later.
		press(game, FIRE, FIRE, FIRE);
		update(31);
		assertEquals(hints[3], game.message);
		game.wood = 400;
		aim(builder);
		press(game, FIRE, FIRE, FIRE, FIRE, RIGHT, FIRE);
		update(20);
		assertEquals(hints[4], game.message);
		press(game, FIRE);
		update(6);
		aim(builder);
		press(game, RIGHT_SOFT, FIRE, FIRE, FIRE, RIGHT, RIGHT, FIRE);
		update(40);
		assertEquals(hints[5], game.message);
		aim(miner);
		press(game, FIRE, FIRE, FIRE, LEFT, LEFT, FIRE);
		assertEquals(hints[6], game.message);
		press(game, FIRE);
		update(6);
		aim(4, 7);
		press(game, FIRE, FIRE);
		update(31);
		assertEquals(hints[7], game.message);
	}

	@Test
	public void eventsPlayTheirSoundsAndDestructionVibratesOnlyWhileTheSettingIsOn()
	{
		play(start("Recorder"), 1);
		final Device phone = DeviceFactory.getDevice();
		final int[] vibrations = new int[1];
		// A proxy for the emulator's Device counts vibrate calls and forwards every call to the
		// real device.
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class }, (proxy, method, args) -> {
			if (method.getName().equals("vibrate"))
				vibrations[0]++;
			return method.invoke(phone, args);
		}));
		// An unfinished house beside worker 0 with task 1, a miner on (2, 9) with task 5, and an
		// enemy beside the knight give build, mine and fight sounds in one update.
		Unit house = new Unit(1, 4, 5, 0);
		house.hp = 0;
		game.units.addElement(house);
		soldier(0).task = 1;
		Piece miner = soldier(1);
		place(miner, 2, 9);
		miner.task = 5;
		Piece enemy = soldier(6);
		place(enemy, 9, 6);
		update(1);
		String sounds = ((Recorder) empire).sounds.toString();
		assertTrue(sounds, sounds.contains("build") && sounds.contains("mine") && sounds.contains("fight"));

		Piece wrecker = put(1, 16, 17, 0);
		wrecker.row = 18;
		// A soldier sent onto the enemy tower at units index 2, with hp 1, destroys it, and that
		// vibrates once.
		unit(2).hp = 1;
		update(1);
		assertEquals(1, vibrations[0]);
		// With vibration off, destroying a second building adds no vibration.
		empire.vibrateEnabled = false;
		Unit hut = new Unit(1, 7, 20, 1);
		hut.hp = 1;
		game.units.addElement(hut);
		place(wrecker, 7, 19);
		wrecker.row = 20;
		update(1);
		assertEquals(1, vibrations[0]);
		aim(6, 3);
		// Recruiting at the base gives the success sound after 31 updates, and the two
		// destructions each gave a destroy sound.
		press(game, FIRE, FIRE);
		update(31);
		sounds = ((Recorder) empire).sounds.toString();
		assertTrue(sounds, sounds.indexOf("destroy") != sounds.lastIndexOf("destroy") && sounds.contains("success"));
	}

	@Test
	public void leavingTheScreenPausesTheGameBehindItsMenu()
	{
		play(1);
		// Showing the menu in place of the game makes the game open its own menu and pause.
		Display.getDisplay(empire).setCurrent(empire.menu);
		assertShown(empire, empire.menu);
		long end = System.currentTimeMillis() + 3000;
		while (!game.showMainMenu && System.currentTimeMillis() < end)
			Thread.yield();
		assertTrue(game.showMainMenu && game.paused);
	}

	@Test
	public void sideOneSpritesAreRecolouredIntoImagesThePhoneAccepts()
	{
		play(1);
		for (int kind = 0; kind < 6; ++kind)
		{
			for (int direction = 0; direction < 3; ++direction)
				for (int state = 0; state < 2; ++state)
					for (int phase = 0; phase < 2; ++phase)
						assertNotNull(game.enemySoldierFrames[kind][direction][state][phase]);
			assertNotNull(game.loadRecoloredImage("/men/r" + kind + "_" + (kind < 5 ? 12 : 3) + ".png", 128, 0, 0, 0, 0, 128));
		}
		for (int kind = 0; kind < 5; ++kind)
			assertNotNull(game.loadRecoloredImage("/men/A" + kind + ".png", 128, 0, 0, 0, 0, 128));
		// At pixel (10, 10) the kind-1 frame is dark red for side 0 and dark blue for side 1.
		assertEquals(0x800000, rgb(game.soldierFrames[1][0][0][0], 10, 10));
		assertEquals(0x000080, rgb(game.enemySoldierFrames[1][0][0][0], 10, 10));
		assertNull(game.loadRecoloredImage("/item0.png", 128, 0, 0, 0, 0, 128));
	}

	@Test
	public void arrowsReachTheirEndOrLeaveAfterEightFrames()
	{
		// A tween from (0, 0) to (30, -60) advances five times and ends on its end point at the
		// sixth advance.
		Tween arrow = new Tween(0, 0, 30, -60, null);
		for (int i = 0; i < 5; ++i)
			assertTrue(arrow.advance());
		assertFalse(arrow.advance());
		assertEquals(30, arrow.currentX);
		assertEquals(-60, arrow.currentY);

		play(1);
		game.arrows.addElement(new Tween(50, 50, 50, 50, null));
		// A zero-length arrow stays for 7 paints and is gone after the 8th.
		for (int i = 0; i < 7; ++i)
			screen();
		assertEquals(1, game.arrows.size());
		screen();
		assertEquals(0, game.arrows.size());
	}

	@Test
	public void buildingIsRefusedWithoutWoodAwayFromTheBaseAndOffOpenGround()
	{
		play(1);
		aim(soldier(0));
		press(game, FIRE, FIRE, FIRE, FIRE);
		assertEquals("缺乏木材!", game.message);
		game.wood = 1000;
		press(game, FIRE, FIRE, FIRE, FIRE);
		// With 1000 wood, the same keys build and clear the refusal message.
		assertEquals("", game.message);
		aim(put(0, 16, 2, 0));
		press(game, FIRE, FIRE, FIRE, RIGHT, FIRE);
		// A worker placed at (16, 2) is refused a building far from the base, and one at (9, 2) is
		// refused off open ground.
		assertEquals("请在主基地附近修建该建筑!", game.message);
		aim(put(0, 9, 2, 0));
		press(game, FIRE, FIRE, FIRE, FIRE, FIRE);
		assertEquals("请在空地修建.", game.message);
		// Only the one allowed building was added to the level's three.
		assertEquals(4, game.units.size());
	}

	@Test
	public void recruitingAndUpgradingAreRefusedWithoutGoldOrRoomOrWhenTheTechIsDone()
	{
		play(1);
		game.gold = 10;
		aim(6, 3);
		press(game, FIRE, FIRE);
		assertEquals("缺乏黄金，无法招募!", game.message);
		game.gold = 1000;
		game.population = game.populationCap;
		press(game, FIRE, FIRE, FIRE);
		assertEquals("人口到达上限!", game.message);
		assertEquals(-1, game.pendingBuildType);

		game.units.addElement(new Unit(4, 2, 2, 0));
		game.techLevels[1] = 5;
		aim(2, 2);
		press(game, FIRE, FIRE, FIRE);
		// Tech 1 at level 5 is complete, and with no gold tech 2 stays at 0.
		assertEquals("该科技已发展完毕!", game.message);
		game.gold = 0;
		press(game, FIRE, FIRE, RIGHT, FIRE);
		assertEquals("缺乏黄金，无法升级!", game.message);
		assertEquals(0, game.techLevels[2]);
	}
}
