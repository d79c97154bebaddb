/*
 * Holds a font with offset and spacing values; the no-argument form leaves font null and every
 * number zero.
 */
import javax.microedition.lcdui.Font;

public final class FontSpec
{
	public Font font;
	
	public int offset;
	
	public int spacing;
	
	public int color;
	
	public FontSpec()
	{
		font = null;
		offset = 0;
		spacing = 0;
	}
	
	public FontSpec(int face, int style, int size, int offset, int spacing)
	{
		font = null;
		this.offset = 0;
		this.spacing = 0;
		font = Font.getFont(face, style, size);
		this.offset = offset;
		this.spacing = spacing;
	}
}
