/**
 * A board cell by column and row, as cellAt finds it from a touch. -1 means outside the grid.
 */
public final class GridCell {
	/**
	 * A new GridCell reads 0, 0, which is a real cell, until set.
	 */
	public int                   		col;
	public int                   		row;
}
