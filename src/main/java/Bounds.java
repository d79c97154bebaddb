/**
 * Page margins and the gap between lines, in pixels.
 */
public final class Bounds {

	/** граница левого поля */
	public int left;
	/** граница верхнего поля */
	public int top;
	/** граница правого поля */
	public int right;
	/** граница нижнего поля */
	public int bottom;
	/** высота межстрочного пробела */
	public int gap;

	public Bounds(int _left, int _top, int _right, int _bottom, int _gap) {
		
		left = _left;
		top = _top;
		right = _right;
		bottom = _bottom;
		gap = _gap;
	}
}
