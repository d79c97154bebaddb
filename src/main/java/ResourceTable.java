import javax.microedition.lcdui.Image;

public final class ResourceTable
{
	public boolean[] flags;
	
	public Image[] images;
	
	public Object[] objects;
	
	public int[] ids;
	
	public int count;
	
	public int capacity;
	
	private ResourceTable()
	{
	}
	
	/**
	 * Both arguments go unread. The arrays stay null and count and capacity stay zero.
	 */
	public ResourceTable(Globals globals, int size)
	{
		this();
	}
}
