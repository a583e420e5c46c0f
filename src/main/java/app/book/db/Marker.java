/*
 * Turns a square cell's top-left corner into a centred marker with a minimum text size.
 */
package app.book.db;

public class Marker {
	/**
	 * 区域中心横坐标
	 */
	public int x;
	/**
	 * 区域中心纵坐标
	 */
	public int y;
	/**
	 * 文本内容
	 */
	public String text;
	/**
	 * 长度
	 */
	public int size;
	public int angle;

	public Marker(int left, int top, int cellSize, int difference, String text)
	{
		int i;
		this.text=text;
		if (difference<4) difference=4;
		if (cellSize<20) cellSize=20;
		// Example: left 10, top 20, cellSize 40, difference 5 gives i 20, size 15 and centre (30,
		// 40); cellSize 10 and difference 2 are raised to 20 and 4, giving size 6.
		i=cellSize/2;
		this.size=i-difference;
		if (this.size<6) this.size=6;
		this.x=left+i;
		this.y=top+i;
		this.angle=0;
	}
}
