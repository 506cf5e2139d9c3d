import javax.microedition.lcdui.Graphics;

/**
 * A juice drop, thrown from a squashed cell at a random speed and falling under gravity.
 */
public final class Splat {
	private int                  		x;
	private int                  		y;
	private int                  		speedX;
	private int                  		speedY;
	private int                  		color;

	public final void spawn(int _x, int _y, int _color) {
		x = _x;
		y = _y;
		color = _color;
		// -3..3 px sideways, and 2..6 px upward to start with.
		speedX = FruitSquash.random.nextInt() % 4;
		speedY = -2 - Math.abs(FruitSquash.random.nextInt() % 5);
	}

	/**
	 * Moves the drop one tick, pulling it 1 px per tick down. Returns whether it is still on
	 * screen.
	 */
	public final boolean update() {
		x += speedX;
		y += speedY;
		// From -6 a drop climbs 6 + 5 + 4 + 3 + 2 + 1 = 21 px before falling.
		speedY++;
		return y < FruitSquash.screenHeight && x >= 0 && x < FruitSquash.screenWidth;
	}

	public final void draw(Graphics graphics) {
		graphics.setColor(color);
		graphics.fillRect(x - 1, y - 1, 3, 3);
	}
}
