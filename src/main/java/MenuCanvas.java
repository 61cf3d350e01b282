/*
 * Draws and drives the title screens: the intro pictures, the main menu, the settings page, the
 * help sub-menu, the save list and a briefing screen that types text one character at a time.
 * Boolean flags pick what is showing. paint draws every flagged layer in turn, and keyPressed
 * sends each key to the first open screen it finds, changes flags and cursors, then repaints. The
 * timer task advances the intro counter and ends the intro at tick 300, and any key ends it
 * sooner. Starting a level calls the empire's startGame while a wait box is shown.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuCanvas extends FullCanvas  
{
	public Empire empire;
	/**
	 * This stays true until a level is started. While it is true the title shows the splash
	 * picture and the right soft key can hide the menu.
	 */
	public boolean firstRun = true;
	public int introTick;
	public boolean introDone;
	public boolean menuOpen;
	public boolean titleVisible;
	public boolean subMenuOpen;
	public boolean recordListOpen;
	public String[] menuItems;
	public int menuX;
	public int menuY;
	public int itemHeight;
	public int menuCursor;
	public int screenWidth;
	public int screenHeight;
	public int subMenuCursor;
	public int optionsCursor;
	public String[] recordNames;
	public int recordCursor;
	public boolean startScreenOpen;
	public String typedChar;
	public int textX;
	public int textY;
	public boolean clearStart;
	public boolean busy;
	public int settingsCursor;
	public boolean settingsOpen;
	public int barValue;
	public boolean progressOpen = false; //启动时不进行进度条循环
	public int pendingAction;

	public MenuCanvas(Empire empire)
	{
		super();
		this.empire = empire;
		introTick = 0;
		introDone = false;
		subMenuOpen = false;
		recordListOpen = false;
		titleVisible = true;
		menuOpen = false;
		menuItems = new String[5];
		menuItems[0] = "新的征程";
		menuItems[1] = "继续游戏";
		menuItems[2] = "游戏设置";
		menuItems[3] = "游戏说明";
		menuItems[4] = "退出游戏";
		// drawList takes y before x, so the menu box is drawn with menuX as its top edge and menuY
		// as its left edge.
		menuX = 52;
		menuY = 38;
		itemHeight = 20;
		menuCursor = 0;
		screenWidth = getWidth();
		screenHeight = getHeight();
		subMenuCursor = 0;
		optionsCursor = 0;
		startScreenOpen = false;
		typedChar = "";
		textX = 0;
		textY = 0;
		clearStart = true;
		recordNames = new String[5];
		recordCursor = 0;
		busy = false;
		settingsOpen = false;
		settingsCursor = 0;
		barValue = 20;
		progressOpen = false;
		pendingAction = -1;
	}

	public void paint(Graphics g)
	{
		if (!introDone)
		{
			// Only ticks 0 to 99, 100 and 200 draw anything. The timer repaints at ticks 50, 100
			// and 200, so each picture stays until the next repaint.
			if (introTick >= 0 && introTick < 100)
			{
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(empire.loadImage("/P1.png"), 38, 55, Graphics.TOP | Graphics.LEFT);
			}
			else if (introTick == 100)
			{
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, this.screenWidth, this.screenHeight);
				g.drawImage(empire.loadImage("/P2.png"), 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			else if (introTick == 200)
			{
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(empire.loadImage("/logo.png"), 24, 40, Graphics.TOP | Graphics.LEFT);
			}
		}
		else
		{
			// Layers are drawn in this order, so when several flags are set, later screens cover
			// earlier ones.
			if (startScreenOpen) //开始界面
				drawStartScreen(g);
			if (titleVisible) //标题
				drawTitle(g);
			if (subMenuOpen)
				empire.drawSubMenu(g, subMenuCursor);
			if (recordListOpen) //时空坐标界面
				drawRecords(g);
			if (busy)
				drawProgress(g);
			if (settingsOpen)
				drawSettings(g);
			if (progressOpen)
			{
				g.setColor(0, 0, 0);
				// Draws 14 bars at y = 20 + i * 153 / 14, that is 20, 30, 41 and so on up to 162.
				// Each bar is barValue / 2 pixels tall, which is 10 for the starting value of 20.
				for (int i = 0; i < 14; ++i)
					g.fillRect(6, 20 + i * 153 / 14, 163, 10 * barValue / 20);
				return;
			}
		}
	}

	public void drawTitle(Graphics g)
	{
		if (firstRun)
			g.drawImage(empire.loadImage("/firstP.png"), 0, 0, Graphics.TOP | Graphics.LEFT);
		else
		{
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// Because menuOpen is set here while painting, the menu list is always shown with the
			// title once a level has been started.
			menuOpen = true;
		}
		System.gc();
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(255, 255, 255);
		g.drawString("菜单", 2, getHeight() - 20, Graphics.TOP | Graphics.LEFT);
		if (menuOpen)
			drawList(g, menuItems, menuX, menuY, itemHeight, menuCursor);
	}

	public void drawSettings(Graphics g)
	{
		g.setColor(180, 74, 27);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(67, 151, 214);
		g.fillRect(20, 40 + settingsCursor * 40, 138, 20); //光标框
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(255, 255, 255);
		empire.drawText(g, "黑雾设置:", 20, 20);
		if (empire.fogEnabled)
			g.drawString("<< 黑雾打开 >>", 30, 40, Graphics.TOP | Graphics.LEFT);
		else
			g.drawString("<< 黑雾关闭 >>", 30, 40, Graphics.TOP | Graphics.LEFT);
		empire.drawText(g, "震动设置:", 20, 60);
		if (empire.vibrateEnabled)
			g.drawString("<< 震动打开 >>", 30, 80, Graphics.TOP | Graphics.LEFT);
		else
			g.drawString("<< 震动关闭 >>", 30, 80, Graphics.TOP | Graphics.LEFT);
		g.setColor(255, 255, 0);
		g.drawString("返回", 137, 183, Graphics.TOP | Graphics.LEFT);
	}

	public void drawProgress(Graphics g)
	{
		empire.drawBox(g, 40, 100, 80, 30);
		empire.drawText(g, "请稍候", 45, 105);
	}

	/**
	 * The box is 90 wide and items * lineHeight + 5 tall, for example 105 for five 20-pixel rows.
	 * The selected row is then filled and redrawn over the plain text.
	 */
	public void drawList(Graphics g, String[] items, int y, int x, int lineHeight, int cursor)
	{
		int boxWidth = 90;
		g.setColor(0, 0, 0); //背景
		g.fillRect(x, y, boxWidth, items.length * lineHeight + 5);
		g.setColor(0, 0, 255); //边框
		g.drawRect(x, y, boxWidth, items.length * lineHeight + 5);
		g.setColor(255, 255, 255); //文字
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		for (int i = 0; i < items.length; ++i)
			g.drawString(items[i], x + 5, i * lineHeight + y + 6, 0);
		g.setColor(0, 0, 128); //光标，前景深蓝，凸显在最前面的效果
		g.fillRect(x + 3, cursor * lineHeight + y + 4, boxWidth - 7, lineHeight - 2);
		g.setColor(0, 0, 255);
		g.drawRect(x + 3, cursor * lineHeight + y + 4, boxWidth - 7, lineHeight - 2);
		g.setColor(255, 255, 255);
		g.drawString(items[cursor], x + 5, cursor * lineHeight + y + 6, 0);
	}

	public void drawRecords(Graphics g)
	{
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (empire.levelNames.length > 0)
		{
			// The clamp undoes the -1 set for an empty list, so a list that later has entries
			// starts at the first one.
			if (recordCursor < 0)
				recordCursor = 0;
			drawRecordNames(g);
			drawRecordHighlight(g);
		}
		else
		{
			// With no saves the cursor is set to -1, and nothing can be chosen.
			g.drawString("没有数据!", 10, 50, 0);
			recordCursor = -1;
		}
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(255, 255, 0);
		g.drawString("选择", 2, this.getHeight() - 20, 0);
		g.drawString("返回", 146, this.getHeight() - 20, 0);
	}

	public void drawRecordNames(Graphics g)
	{
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(255, 255, 255);
		// Row i is drawn at y 24 + 22 * i, which lines up with the 20-pixel highlight drawn from
		// 23 + 22 * i.
		for (int i = 0; i < empire.levelNames.length; ++i)
			if (i <= empire.lastSaveIndex) //只显示到最后一个存档位置
				g.drawString(empire.levelNames[i], 32, 24 + 22 * i, 0);
	}

	public void drawRecordHighlight(Graphics g)
	{
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(67, 151, 214);
		g.fillRect(2, 23 + 22 * recordCursor, 172, 20);
		g.setColor(0, 0, 0);
		g.drawString(empire.levelNames[recordCursor], 32, 25 + 22 * recordCursor, 0);
	}

	public void keyPressed(int k)
	{
		int act;
		// Any key during the intro skips straight to the title, and the key does nothing else.
		if (!introDone)
		{
			introDone = true; //跳过片头
			titleVisible = true;
			repaint();
			serviceRepaints();
		}
		else
		{
			if (busy)
				return;
			act = this.getGameAction(k);
			// Only the first open screen in this order gets the key. A key that opens a screen is
			// not seen by that screen until the next press.
			if (!subMenuOpen && !recordListOpen && !startScreenOpen && !settingsOpen)
			{
				// Key -6 is the left soft key, -7 the right one.
				if (act == DOWN) //下降光标
				{
					menuCursor++;
					if (menuCursor == 5)
						menuCursor = 0;
				}
				if (act == UP) //上升光标
				{
					menuCursor--;
					if (menuCursor == -1)
						menuCursor = 4;
				}
				// FIRE acts only while the list is visible. UP and DOWN move the cursor even when
				// the list is hidden, wrapping over the five entries.
				if (act == FIRE && menuOpen) //菜单被打开时能被选择
				{
					activateMenuItem(); //选中光标
					menuOpen = false; //关闭菜单
				}
				if (k == -6) //左软键，启动菜单！
				{
					// Opening the menu stops the empire's timers and puts the cursor back on the
					// first entry.
					if (menuOpen == false) //未打开时打开菜单
					{
						menuOpen = true;
						empire.stopTimers();
						menuCursor = 0;
					}
					else
					{
						activateMenuItem(); //选中光标
						menuOpen = false; //关闭菜单
					}
				}
				if (k == -7)
				{
					// Before the first level this hides the menu. Afterwards drawTitle reopens it
					// on the next paint.
					if (firstRun)
						menuOpen = false;
				}
			}
			else if (settingsOpen)
			{
				if (act == UP)
				{
					settingsCursor--;
					if (settingsCursor == -1)
						settingsCursor = 1;
				}
				if (act == DOWN)
				{
					settingsCursor++;
					if (settingsCursor == 2)
						settingsCursor = 0;
				}
				// Row 0 is the fog switch and row 1 is vibration. LEFT always turns the selected
				// one off and RIGHT always turns it on.
				if (act == LEFT)
				{
					if (settingsCursor == 0)
						empire.fogEnabled = false;
					if (settingsCursor == 1)
						empire.vibrateEnabled = false;
				}
				if (act == RIGHT)
				{
					if (settingsCursor == 0)
						empire.fogEnabled = true;
					if (settingsCursor == 1)
						empire.vibrateEnabled = true;
				}
				if (k == -7)
					settingsOpen = false;
			}
			else if (subMenuOpen)
			{
				if (act == UP)
				{
					subMenuCursor--;
					if (subMenuCursor == -1)
						subMenuCursor = 4;
				}
				if (act == DOWN)
				{
					subMenuCursor++;
					if (subMenuCursor == 5)
						subMenuCursor = 0;
				}
				// Either soft key or FIRE closes the help sub-menu, and the cursor is not used.
				if (k == -7 || k == -6 || act == FIRE)
					subMenuOpen = false;
			}
			else if (recordListOpen)
			{
				if (act == UP) //光标上升，存档时空坐标
				{
					recordCursor--; //向上移动光标
					// The cursor wraps within 0 to lastSaveIndex. With lastSaveIndex 2, DOWN goes
					// 0, 1, 2, 0, and UP from 0 jumps to 2.
					if (recordCursor == -1)
						recordCursor = empire.lastSaveIndex;
				}
				if (act == DOWN) //光标下降
				{
					recordCursor++; //向下移动光标
					if (recordCursor == empire.lastSaveIndex + 1)
						recordCursor = 0;
				}
				if (k == -7) //返回界面
				{
					recordListOpen = false;
					titleVisible = true;
					startScreenOpen = false;
				}
				// Key -5 is accepted as well as the left soft key. typeText runs on this thread,
				// so this call does not return until every briefing character has been shown.
				if ((k == -6 || k == -5) && recordCursor >= 0) //传送
				{
					System.gc(); //手动回收垃圾！！传送前清理数据
					startScreenOpen = true;
					recordListOpen = false;
					empire.selectedLevel = recordCursor;
					titleVisible = false; //换界面
					typeText(empire.levelBriefings[empire.selectedLevel], 9, 12, 9);
				}
			}
			else if (startScreenOpen)
			{
				if (k == -6 || act == FIRE) //开始
				{
					firstRun = false;
					// busy is set and the canvas is repainted first, so the wait box is visible
					// and keys are ignored while startGame runs. The flags are put back to the
					// title state before the call.
					busy = true;
					repaint();
					serviceRepaints();
					recordListOpen = false;
					startScreenOpen = false;
					titleVisible = true; //开始前设置
					Runtime.getRuntime().gc(); //手动回收垃圾
					empire.startGame();
					busy = false;
				}
				if (k == -7)
				{
					// Going back leaves the typed text state as it is. The next selection calls
					// typeText, which resets it.
					recordListOpen = true;
					startScreenOpen = false;
					titleVisible = false;
				}
			}
			repaint();
			serviceRepaints();
		}
	}

	public void activateMenuItem()
	{
		switch (menuCursor)
		{
		case 0:
			recordListOpen = true;
			startScreenOpen = false;
			titleVisible = false;
			break;
		case 1:
			// Entry 1 calls resumeGame and then opens the same save list as entry 0.
			empire.resumeGame();
			recordListOpen = true;
			startScreenOpen = false;
			titleVisible = false;
			break;
		case 2:
			settingsOpen = true;
			repaint();
			serviceRepaints();
			break;
		case 3:
			subMenuOpen = true;
			repaint();
			serviceRepaints();
			break;
		case 4:
			empire.exitGame();
			break;
		}
	}

	public void drawStartScreen(Graphics g)
	{
		// Only the first paint after typeText clears the screen and draws the soft key labels.
		// Later paints draw just the newest character at textX, textY.
		if (clearStart)
		{
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, getWidth(), getHeight());
			clearStart = false;
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			g.setColor(255, 255, 0);
			g.drawString("开始", 2, getHeight() - 20, 0);
			g.drawString("返回", 146, getHeight() - 20, 0);
		}
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		empire.drawText(g, typedChar, textX, textY);
	}

	public void typeText(String text, int startX, int startY, int charsPerLine)
	{
		clearStart = true;
		int charWidth = 18;
		textX = startX;
		textY = startY;
		int lineCount = 0;
		for (int i = 0; i < text.length(); ++i)
		{
			typedChar = text.substring(i, i + 1);
			textX += charWidth;
			// A line break falls when i is a multiple of charsPerLine, including i = 0. With
			// arguments 9, 12, 9, the characters land at x 9, 27, ... 153 on y 30, then the line
			// restarts at x 9 on y 48 from i = 9.
			if (i % charsPerLine == 0)
			{
				textY += 18; //移行
				textX = startX;
			}
			repaint();
			serviceRepaints(); // 提交绘制
			// Each character costs one repaint plus a 6 ms sleep on the calling thread.
			pause(6); // 延时
		}
	}

	private void pause(int ms)
	{
		try
		{
			// An interrupt ends the wait early and is ignored.
			Thread.sleep(ms);
		}
		catch (Exception e)
		{
		}
	}
}
