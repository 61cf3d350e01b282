/*
 * Drives the game from a timer. Before play it steps the intro counter on the menu canvas and asks
 * for repaints at set ticks. During play it runs one game update each time updatePhase catches up
 * with the empire's updateInterval. Each update can change the weather, then advances the soldier,
 * fog and training logic on the game canvas, saves every 600 updates and then repaints.
 */
import java.util.TimerTask;

public class GameTask extends TimerTask
{
	public Empire empire;
	public int tickCount;
	public int elapsed;
	public int eventTimer;
	public int dayTimer;
	public int idleTicks;
	public int updatePhase;
	public GameTask(Empire empire)
	{
		this.empire = empire;
		tickCount = 0;
		elapsed = 0;
		eventTimer = 0;
		dayTimer = 0;
		idleTicks = 0;
		updatePhase = 0;
	}

	public void run()
	{
		if (!empire.inGame)
		{
			if (!empire.menu.introDone) //加载时，启动机制
			{
				if (empire.menu.introTick == 50)
				{
					empire.menu.repaint();
					empire.menu.serviceRepaints();
				}
				if (empire.menu.introTick == 100 || empire.menu.introTick == 200)
				{
					empire.menu.repaint();
					empire.menu.serviceRepaints();
				}
				if (empire.menu.introTick == 300)
				{
					empire.menu.introDone = true;
					empire.menu.titleVisible = true; //标题
					empire.menu.repaint();
					empire.menu.serviceRepaints();
					empire.stopTimers();
					empire.startTimers(); //stop加start刷新
				}
				// Counting stops at 301, so the block for tick 300 runs only once.
				if (empire.menu.introTick <= 300) //重复循环
					++empire.menu.introTick;
			}
		}
		else
		{
			//updatePhase追上updateInterval时执行一次游戏更新
			if (updatePhase == empire.updateInterval)
			{
				if (empire.gameCanvas != null)
				{
					if (!empire.gameCanvas.paused)
					{
						try
						{
							//每500次随机设定类型
							if (eventTimer == 500)
							{
								// Values 0 to 5 give weather 0, 6 and 7 give 1, anything else
								// gives 2. Because the counter is reset to 0 and then raised to 1
								// below, the weather changes every 500 updates.
								int w = empire.random(10);
								if (w >= 0 && w < 6)
									empire.gameCanvas.weatherType = 0;
								else if (w >= 6 && w < 8)
									empire.gameCanvas.weatherType = 1;
								else
									empire.gameCanvas.weatherType = 2;
								eventTimer = 0;
							}
							elapsed++;
							eventTimer++;
							dayTimer++;
							empire.gameCanvas.updateSoldiers();
							empire.gameCanvas.updateFog();
							empire.gameCanvas.updateTraining();
							// Once 1600 updates have passed, tick runs on every update.
							if (elapsed >= 1600)
								empire.gameCanvas.tick();
							if (dayTimer == 600)
							{
								empire.stopTimers();
								empire.autoSave();
								dayTimer = 0;
							}
						}
						catch (Exception ex)
						{
							// An exception from any update step is printed and swallowed, and the
							// canvas is still repainted.
							System.out.println("error0"); //调试
						}
						empire.gameCanvas.repaint();
						empire.gameCanvas.serviceRepaints();
					}
				}
				// The phase is reset even when paused or with no game canvas, so the cycle keeps
				// its pace.
				updatePhase = 0;
			}
			// The phase moves one step toward updateInterval per run. With an interval of 2 it
			// goes 1, then 2, then the update runs, resets it to 0 and it rises to 1 in the same
			// call, so an update comes every second run.
			if (empire.updateInterval > updatePhase)
				updatePhase = updatePhase + 1;
			if (empire.updateInterval < updatePhase)
				updatePhase = updatePhase - 1;
		}
	}
}
