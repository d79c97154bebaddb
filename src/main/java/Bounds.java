/**
 * A hit region of the page view: its rectangle on screen and the markup offset of the element it
 * belongs to.
 */
public final class Bounds {

	public int x;
	public int y;
	public int width;
	public int height;
	/** смещение элемента в разметке */
	public int node;

	public Bounds(int _x, int _y, int _width, int _height, int _node) {
		
		x = _x;
		y = _y;
		width = _width;
		height = _height;
		node = _node;
	}
}
