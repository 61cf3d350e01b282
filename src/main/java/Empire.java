/*
 * Runs the game as a MIDlet. The first startApp builds the menu canvas, shows it and starts a
 * java.util.Timer that runs a GameTask every 20 ms. startGame reuses one GameCanvas and calls
 * restartLevel, which stops the timer, parses the numbers in /level<n>.txt, passes terrain,
 * buildings and soldiers to GameCanvas.startLevel, and then starts a fresh timer. Progress is a
 * single unlocked-level byte in the record store named empire, written by saveProgress and read by
 * resumeGame. The canvases share the drawing helpers and short tones defined here.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

//主程序：建立菜单和游戏画面，计时器，存档，资源和公用绘图
public class Empire extends MIDlet
{
	public MenuCanvas menu;
	public GameCanvas gameCanvas;
	public boolean inGame;
	//每updateInterval次计时（每次20毫秒）执行一次游戏更新
	public int updateInterval = 4;
	public int level;
	public int selectedLevel;
	public int unlockedLevel;
	public int lastSaveIndex;
	public boolean fogEnabled = true;
	public boolean vibrateEnabled = true;
	//关卡名称
	public String[] levelNames = { "序章 开拓者", "第一章 林间哨所", "第二章 河谷之战", "第三章 金矿争夺", "第四章 边境要塞", "第五章 帝国决战" };
	//关卡简介
	public String[] levelBriefings = {
		"我们的船队来到了新大陆。带领工人修建主基地，砍伐树木，开采黄金，建立一支军队，消灭岛上的敌人。",
		"敌人在森林中建起了哨所。发展经济，招募士兵，摧毁哨所和守卫它的敌军。",
		"谷地里湖泊相连，敌人占据了谷地深处。修建箭塔守住基地，再发起进攻。",
		"山中发现了金矿，敌人也在争夺它。抢先开采黄金，发展科技，击败敌军。",
		"敌人在边境修建了坚固的要塞，他们的援军来得越来越快。稳住阵脚，攻破要塞。",
		"这是最后的决战。敌人的主力就在前方，消灭他们，建立属于你的帝国！" };
	//教学提示，按顺序出现
	public String[] tutorialHints = {
		"欢迎来到新大陆！选中工人按两次确定键，选择建造，在空地上修建主基地。",
		"主基地建成了！选中工人，选择伐木，工人会把木材运回主基地。",
		"工人开始伐木了。把光标移到主基地上按确定键，可以招募工人。",
		"新工人来了！在主基地附近修建民房，可以提高人口上限。",
		"民房建成了！接着在主基地附近修建兵营，用来招募士兵。",
		"兵营建成了！选中工人，选择采矿，黄金可以用来招募士兵。",
		"工人开始采矿了。把光标移到兵营上按确定键，招募一名士兵吧。",
		"士兵招募成功！带领军队消灭敌人所有的建筑和士兵吧！" };
	//游戏说明
	private String[] helpTopics = { "光标移动", "指挥士兵", "工人建造", "招募科技", "系统菜单" };
	private String[][] helpTexts = {
		{ "按住方向键移动光标", "光标到边缘卷动地图", "按0键显示小地图" },
		{ "确定键选中士兵", "再按确定键移动攻击", "*键切换士兵", "#键指挥全军" },
		{ "选中工人按两次确定", "建造伐木采矿修理", "按8键拆除建筑" },
		{ "确定键点主基地兵营", "招募工人和士兵", "点研究院升级科技" },
		{ "左软键打开选项菜单", "右软键取消选择", "拆除时左软键确认" } };
	private Timer timer;
	GameTask task;
	private Random rand = new Random();

	public void startApp()
	{
		// startApp runs again after a pause, and the null check keeps a resume from building a
		// second menu and a second timer.
		if (menu == null)
		{
			menu = new MenuCanvas(this);
			Display.getDisplay(this).setCurrent(menu);
			startTimers();
		}
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
		stopTimers();
	}

	public void exitGame()
	{
		destroyApp(true);
		notifyDestroyed();
	}

	public void startTimers()
	{
		// A new GameTask is made each time, because a TimerTask whose timer was cancelled cannot
		// be scheduled again.
		task = new GameTask(this);
		timer = new Timer();
		// The first run comes after 20 ms and then every 20 ms, so with updateInterval 4 a game
		// update comes about every 80 ms.
		timer.schedule(task, 20, 20);
	}

	public void stopTimers()
	{
		if (timer != null)
			timer.cancel();
		// Nulling the field makes a second stopTimers do nothing.
		timer = null;
	}

	public void startGame()
	{
		level = selectedLevel;
		// The canvas is built once and reused for every level.
		if (gameCanvas == null)
			gameCanvas = new GameCanvas(this);
		inGame = true;
		restartLevel();
		Display.getDisplay(this).setCurrent(gameCanvas);
	}

	/**
	 * 关卡数据 /level<n>.txt 里的数字依次为：宽 高，木材 黄金 人口 人口上限，scrollX scrollY
	 * cursorX cursorY，按行排列的地形，建筑数和每座的 种类 x y 阵营，士兵数和每个的 种类 x y 阵营。
	 * 数字以外的文字都只是说明。
	 */
	public void restartLevel()
	{
		// The timer is stopped first so that no GameTask runs against a half-loaded level, and it
		// is started again at the end.
		stopTimers();
		byte[] data;
		try
		{
			data = gameCanvas.readResource("/level" + level + ".txt");
		}
		catch (IOException e)
		{
			System.out.println("/level" + level + ".txt:error");
			return;
		}
		// Each number needs at least one digit plus a separator, so data.length slots are always
		// enough.
		int[] v = new int[data.length];
		int count = 0;
		int value = -1;
		// The loop runs to i == data.length so that a number ending the file is still stored, and
		// value -1 means no digit has been read since the last separator. For example, the bytes
		// "12 x3" give 1, then 12, stored at the space, then 3, stored at the end, so v = {12, 3}.
		for (int i = 0; i <= data.length; ++i)
		{
			if (i < data.length && data[i] >= '0' && data[i] <= '9')
				value = (value < 0 ? 0 : value * 10) + data[i] - '0';
			else if (value >= 0)
			{
				v[count++] = value;
				value = -1;
			}
		}
		int width = v[0];
		int height = v[1];
		// The header takes v[0] to v[9], and the terrain follows row by row from v[10]. With width
		// 28, tile (3, 1) is v[10 + 28 + 3] = v[41].
		int p = 10;
		byte[][] terrain = new byte[width][height];
		for (int y = 0; y < height; ++y)
			for (int x = 0; x < width; ++x)
				terrain[x][y] = (byte)v[p++];
		Vector units = new Vector();
		// Each block is a count followed by four numbers per item. p++ skips the count, then the
		// loop steps p by 4.
		for (int i = v[p++]; i > 0; --i, p += 4)
			units.addElement(new Unit(v[p], v[p + 1], v[p + 2], v[p + 3]));
		Vector soldiers = new Vector();
		for (int i = v[p++]; i > 0; --i, p += 4)
			soldiers.addElement(new Piece(v[p], v[p + 1], v[p + 2], v[p + 3], 1));
		// startLevel takes height before width, then scroll and cursor from v[6] to v[9], then
		// wood, gold, population and cap from v[2] to v[5].
		gameCanvas.startLevel(height, width, terrain, units, soldiers, v[6], v[7], v[8], v[9], v[2], v[3], v[4], v[5]);
		startTimers();
	}

	public void endGame()
	{
		inGame = false;
		stopTimers();
	}

	public void showMenu()
	{
		Display.getDisplay(this).setCurrent(menu);
	}

	public void resetMenu()
	{
		menu.titleVisible = true;
		menu.menuOpen = true;
		menu.menuCursor = 0;
	}

	//存档：已开放的关卡；新的征程没有读档，所以存档只增不减
	public void saveProgress()
	{
		// This is set before the store is touched, so it changes even when the write fails.
		lastSaveIndex = unlockedLevel;
		try
		{
			RecordStore store = RecordStore.openRecordStore("empire", true);
			byte[] data = { (byte)unlockedLevel };
			// The first record added to a new store gets id 1. Progress only rises: with 3 stored,
			// saving 1 leaves 3. Levels up to 5 fit the single signed byte.
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, 1);
			else if (store.getRecord(1)[0] < unlockedLevel)
				store.setRecord(1, data, 0, 1);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			System.out.println("save:error");
		}
	}

	public void resumeGame()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("empire", true);
			// An empty store leaves unlockedLevel unchanged.
			if (store.getNumRecords() > 0)
				unlockedLevel = store.getRecord(1)[0];
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			System.out.println("load:error");
		}
		lastSaveIndex = unlockedLevel;
	}

	//GameTask在调用前已停止计时器；新计时器接着原来的计数，敌人仍会按时到来
	public void autoSave()
	{
		saveProgress();
		GameTask last = task;
		startTimers();
		// Only these two counters carry over, and any other GameTask field starts from what its
		// constructor gives it.
		task.elapsed = last.elapsed;
		task.eventTimer = last.eventTimer;
	}

	public Image loadImage(String path)
	{
		try
		{
			return Image.createImage(path);
		}
		catch (IOException e)
		{
			System.out.println(path + ":error");
			// Callers get null for a missing image and must allow for it.
			return null;
		}
	}

	public int random(int n)
	{
		// Returns 0 to n - 1, and java.util.Random throws IllegalArgumentException unless n is
		// positive.
		return rand.nextInt(n);
	}

	public void drawText(Graphics g, String text, int x, int y)
	{
		g.setColor(255, 255, 255);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void drawBox(Graphics g, int x, int y, int width, int height)
	{
		g.setColor(0, 0, 128);
		g.fillRect(x, y, width, height);
		g.setColor(255, 255, 255);
		// The outline is drawn after the fill and reaches one pixel past it on the right and
		// bottom, because drawRect spans width + 1 pixels.
		g.drawRect(x, y, width, height);
	}

	public void drawFrame(Graphics g, int x, int y, int width, int height)
	{
		g.setColor(0, 0, 255);
		g.drawRect(x, y, width, height);
	}

	public void drawPanel(Graphics g, int x, int y, int width, int height)
	{
		g.setColor(0, 0, 0);
		g.fillRect(x, y, width, height);
		drawFrame(g, x, y, width, height);
	}

	//游戏说明：五个题目，光标所在题目的说明显示在下面
	public void drawSubMenu(Graphics g, int cursor)
	{
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, menu.getWidth(), menu.getHeight());
		menu.drawList(g, helpTopics, 8, 43, 20, cursor);
		for (int i = 0; i < helpTexts[cursor].length; ++i)
			drawText(g, helpTexts[cursor][i], 6, 122 + i * 20);
	}

	public void playBuildSound()
	{
		playTone(72, 30);
	}

	public void playMineSound()
	{
		playTone(76, 30);
	}

	public void playFightSound()
	{
		playTone(60, 30);
	}

	public void playDestroySound()
	{
		playTone(48, 300);
		if (vibrateEnabled)
			Display.getDisplay(this).vibrate(300);
	}

	public void playSuccessSound()
	{
		playTone(84, 200);
	}

	private void playTone(int note, int duration)
	{
		try
		{
			// Notes are MIDI numbers, with 60 as middle C, durations are in milliseconds and the
			// volume is 60 of 100. Any failure to play is dropped so that sound never stops the
			// game.
			Manager.playTone(note, duration, 60);
		}
		catch (Exception e)
		{
		}
	}
}
