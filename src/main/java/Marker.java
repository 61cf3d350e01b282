//标记：倒下的士兵、建筑废墟和位置
public class Marker
{
	//种类，100为建筑废墟
	public int kind;
	//阵营
	public int team;
	//位置X
	public int posX;
	//位置Y
	public int posY;
	/**
	 * Stores the four values as given, and nothing here checks kind, team or position ranges.
	 */
	public Marker(int kind, int team, int posX, int posY)
	{
		this.kind = kind;
		this.team = team;
		this.posX = posX;
		this.posY = posY;
	}
}
