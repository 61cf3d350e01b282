//士兵类
public class Piece
{
	public byte kind;
	public byte range;
	public byte speed;
	public int pixelX;
	public int pixelY;
	public byte facing;
	public int column;
	public int row;
	public byte orientation;
	public byte state;
	public byte phase;
	public int health;
	public int maxHealth;
	public boolean moving;
	public byte tileSize = 24; //格子大小
	public byte attackCooldown;
	public int attackTimer;
	/**
	 * The grid position x, y is stored and scaled by 24 to pixels. A kind outside 0 to 5 leaves
	 * health and range at 0.
	 */
	public Piece(int kind, int x, int y, int facing, int attackPhase)
	{
		this.kind = (byte)kind;
		this.facing = (byte)facing;
		this.pixelX = x * tileSize;
		this.pixelY = y * tileSize;
		this.column = x;
		this.row = y;
		this.orientation = (byte)attackPhase;
		if (this.kind == 0)
		{
			range = 4;
			speed = 2;
			maxHealth = 100;
		}
		if (this.kind == 1)
		{
			range = 4;
			speed = 3;
			maxHealth = 200;
		}
		if (this.kind == 2)
		{
			range = 3;
			speed = 7;
			maxHealth = 100;
		}
		if (this.kind == 3)
		{
			range = 6;
			speed = 3;
			maxHealth = 400;
		}
		if (this.kind == 4)
		{
			range = 3;
			speed = 5;
			maxHealth = 100;
		}
		if (this.kind == 5)
		{
			range = 2;
			speed = 10;
			maxHealth = 600;
		}
		this.health = maxHealth;
		this.moving = false;
		this.state = 0;
		this.phase = 0;
		this.attackCooldown = 0;
		this.attackTimer = 0;
	}

	public int getGridX()
	{
		int g = 0;
		if (orientation == 1 || orientation == 3)
			g = pixelX / tileSize;
		// Orientations 0 and 2 round up once 6 px into a tile: pixelX 30 gives (30 + 18) / 24 = 2.
		// Orientations 1 and 3 floor. Any other orientation returns 0.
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
