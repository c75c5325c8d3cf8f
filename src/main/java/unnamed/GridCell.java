/*
 * Mutable row and column pair, both zero until set; no bounds are checked.
 */
package unnamed;

public class GridCell {

	private int row = 0;
	private int column = 0;

	public GridCell() {}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getColumn() {
		return column;
	}

	public void setColumn(int column) {
		this.column = column;
	}
}
