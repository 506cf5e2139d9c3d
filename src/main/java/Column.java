import javax.microedition.lcdui.Graphics;

/**
 * One board column. offset is negative while the column's waiting fruit slides into the board,
 * and reaches 0 when it is in.
 */
public final class Column {
	public int                   		offset;

	/**
	 * Starts a slide at -15, the 15 px strip above the board.
	 */
	public final void reset() {
		offset = -15;
	}

	/**
	 * Adds speed and stops at 0. Returns true while the slide is still going, and false once it
	 * is done.
	 */
	public final boolean advance(int speed) {
		if (offset < 0) {
			offset += speed;
			// A step that overshoots is clamped, so the slide always ends at exactly 0: -3 plus 6
			// gives 0.
			if (offset > 0)
				offset = 0;
		}
		return offset < 0;
	}

	/**
	 * Draws the strip's cover at the offset, so that the part of the fruit below it stays visible.
	 */
	public final void draw(int x, Graphics graphics) {
		// Anchor 20 is TOP | LEFT.
		graphics.drawImage(FruitSquash.topBorderImage, x, offset, 20);
	}
}
