//士兵类
public class Piece
{
	public byte kind;
	public byte speed;
	public byte range;
	public int pixelX;
	public int pixelY;
	public byte team;
	public int column;
	public int row;
	public byte orientation;
	public byte state;
	public byte phase;
	public int health;
	public int maxHealth;
	public boolean highlighted;
	public byte tileSize = 24; //格子大小
	public byte task;
	public int attackTimer;
	/**
	 * x and y are grid cells, and the pixel position is the cell times 24. Kinds 0 to 5 set speed,
	 * range and maxHealth. Any other kind leaves them at 0, so health also starts at 0.
	 */
	public Piece(int kind, int x, int y, int team, int orientation)
	{
		this.kind = (byte)kind;
		this.team = (byte)team;
		this.pixelX = x * tileSize;
		this.pixelY = y * tileSize;
		this.column = x;
		this.row = y;
		this.orientation = (byte)orientation;
		if (this.kind == 0)
		{
			speed = 4;
			range = 2;
			maxHealth = 100;
		}
		if (this.kind == 1)
		{
			speed = 4;
			range = 3;
			maxHealth = 200;
		}
		if (this.kind == 2)
		{
			speed = 3;
			range = 7;
			maxHealth = 100;
		}
		if (this.kind == 3)
		{
			speed = 6;
			range = 3;
			maxHealth = 400;
		}
		if (this.kind == 4)
		{
			speed = 3;
			range = 5;
			maxHealth = 100;
		}
		if (this.kind == 5)
		{
			speed = 2;
			range = 10;
			maxHealth = 600;
		}
		this.health = maxHealth;
		this.highlighted = false;
		this.state = 0;
		this.phase = 0;
		this.task = 0;
		this.attackTimer = 0;
	}

	/**
	 * Orientations 1 and 3 round the pixel position down to a cell. Orientations 0 and 2 add 18
	 * first, so a piece 6 or more pixels past a cell's start counts as the next cell: pixelX 30
	 * gives 1 or 2. Any other orientation gives 0.
	 */
	public int getGridX()
	{
		int g = 0;
		if (orientation == 1 || orientation == 3)
			g = pixelX / tileSize;
		if (orientation == 0 || orientation == 2)
			g = (pixelX + tileSize - 6) / tileSize;
		return g;
	}

	public int getGridY()
	{
		int g = 0;
		if (orientation == 1 || orientation == 3)
			g = pixelY / tileSize;
		if (orientation == 0 || orientation == 2)
			g = (pixelY + tileSize - 6) / tileSize;
		return g;
	}
}
