import javax.microedition.lcdui.Image;

public final class ResourceTable
{
	public boolean[] cacheFlags;
	
	public Image[] cacheImages;
	
	public Object[] cacheRgb;
	
	public int[] palette;
	
	public int fg;
	
	public int bg;
	
	private ResourceTable()
	{
	}
	
	/**
	 * Both arguments go unread. The arrays stay null and fg and bg stay zero.
	 */
	public ResourceTable(Main globals, int size)
	{
		this();
	}
}
