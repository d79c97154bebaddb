import java.io.ByteArrayOutputStream;

/**
 * A byte output stream whose bytes are handed to RecordStore.addRecord without a copy.
 */
public final class RecordBuffer extends ByteArrayOutputStream
{
	public byte[] getBuffer()
	{
		return buf;
	}
}
