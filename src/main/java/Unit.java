public class Unit
{
	//当前生命值
	public int hp;
	//最大生命值
	public int maxHp;
	//是否激活
	public boolean active;
	//种族
	public byte kind;
	//阵营
	public byte team;
	//位置X
	public int posX;
	//位置Y
	public int posY;
	//计数
	public int counter;
	//新建筑，传参：种族，x,y,阵营
	public Unit(int k, int x, int y, int team)
	{
		//按种族设定生命值
		if(k == 0)
			this.maxHp = 40;
		if(k == 1)
			this.maxHp = 20;
		if(k == 2)
			this.maxHp = 40;
		if(k == 3)
			this.maxHp = 30;
		if(k == 4)
			this.maxHp = 50;
		//赋值
		this.kind = (byte)k;
		this.posX = x;
		this.posY = y;
		this.team = (byte)team;
		// A kind outside 0 to 4 leaves maxHp at 0, so the unit starts with 0 hp.
		this.hp = maxHp;
		this.counter = 0;
	}
}
