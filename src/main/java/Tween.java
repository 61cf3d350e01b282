/**
 * Moves a point from (sx, sy) toward (ex, ey) in steps of one sixth of each distance, rounded
 * toward zero. advance adds one step, counts it, and returns false once the point has reached or
 * passed the end on every axis it moves along. Going from 0 to 24 uses steps of 4 and ends on the
 * sixth call. When both distances are under 6, both steps are 0 and advance keeps returning true.
 */
public class Tween
{
	public int startX;
	public int startY;
	public int endX;
	public int endY;
	public int stepX;
	public int stepY;
	public int currentX;
	public int currentY;
	public Piece owner;
	public int steps;
	public Tween(int sx, int sy, int ex, int ey, Piece o)
	{
		this.startX = sx;
		this.startY = sy;
		this.endX = ex;
		this.endY = ey;
		this.stepX = (endX - startX) / 6;
		this.stepY = (endY - startY) / 6;
		this.currentX = startX;
		this.currentY = startY;
		this.owner = o;
		this.steps = 0;
	}

	public boolean advance()
	{
		currentX = currentX + stepX;
		currentY = currentY + stepY;
		steps = steps + 1;
		if (stepX > 0 && stepY > 0)
			if (currentX >= endX && currentY >= endY)
				return false;
		if (stepX == 0 && stepY > 0 && currentY >= endY)
			return false;
		if (stepX < 0 && stepY > 0 && currentX <= endX && currentY >= endY)
			return false;
		if (stepX < 0 && stepY == 0 && currentX <= endX)
			return false;
		if (stepX > 0 && stepY < 0 && currentX >= endX && currentY <= endY)
			return false;
		if (stepX > 0 && stepY == 0 && currentX >= endX)
			return false;
		if (stepX < 0 && stepY < 0 && currentX <= endX && currentY <= endY)
			return false;
		if (stepX == 0 && stepY < 0 && currentY <= endY)
			return false;
		return true;
	}
}
