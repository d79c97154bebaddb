/*
 * Parses a stream of tagged records. readRecord reads a one-byte tag and fills only the fields
 * that tag carries, while readHeader reads a fixed header whose trailing fields depend on the
 * version byte read by the constructor. Every readRecord call returns the same reusable instance
 * after resetting most of its fields, so callers must take what they need before the next call.
 * State shared across records lives in pending, which tag 'C' sets for the next field record, and
 * in in and stream, which tag '2' replaces with an inflating stream. Tag 'Q' or end of input
 * clears more.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class RecordReader {

	public DataInputStream in;
	public int code, kind, index, id, width, flags, depth;
	public int version, group, level, constraints, offset, size, mode, extra;
	public String name, label;
	public String text, desc, fieldName, value;
	public char[] chars;
	public boolean readOnly, pending, more;
	public byte[] buffer;
	private byte[] scratch;
	private InputStream stream;

	/**
	 * The single instance handed out by readRecord; it is built with the no-argument constructor,
	 * so it owns the 512-char array that readBlock decodes into.
	 */
	private RecordReader reusable;

	/**
	 * When versioned is set, the first byte is the format version that gates optional fields in
	 * readHeader and in tags 'x' and '@'.
	 */
	public RecordReader(InputStream in, boolean versioned) throws IOException {
		reusable = new RecordReader();
		more = true;
		scratch = new byte[4];
		buffer = new byte[1536];
		this.stream = in;
		this.in = new DataInputStream(in);
		if (versioned) {
			version = this.in.readUnsignedByte();
		}
	}

	public RecordReader() {
		code = 45;
		chars = new char[512];
	}

	/**
	 * Reads an unsigned 16-bit length and then that many bytes into buffer. A length above 1536
	 * throws IOException before any payload is read.
	 */
	private int readBlock(char[] text) throws IOException {
		int size = in.readUnsignedShort();
		if (size > buffer.length) {
			throw new IOException();
		}
		in.readFully(buffer, 0, size);
		return Main.decodeUtf8(buffer, 0, size, text, 0);
	}
	
	public final void readHeader() throws IOException {
		id = in.readInt();
		width = in.readUnsignedShort();
		in.readUnsignedShort();
		offset = in.readUnsignedShort();
		size = in.readUnsignedShort();
		in.readUnsignedShort();
		in.readInt();
		kind = in.readUnsignedShort();
		depth = in.readUnsignedShort();
		flags = in.readUnsignedShort();
		in.readUnsignedShort();
		index = in.readUnsignedShort();
		// Version gates: mode is present from version 5, level (a signed byte) from 6, code from
		// 13 (else 0xFFFF), and group from 20 (else 0).
		if (version > 4) {
			mode = in.readUnsignedShort();
		}
		if (version > 5) {
			level = in.readByte();
		}
		if (version > 12) {
			code = in.readUnsignedShort();
		} else {
			code = 0xFFFF;
		}
		if (version > 19) {
			group = in.readUnsignedShort();
		} else {
			group = 0;
		}
		name = in.readUTF();
	}
	
	/**
	 * The tag alone decides how many bytes follow. A tag with no case reads nothing further, so
	 * the next call treats the following byte as a new tag.
	 */
	public final RecordReader readRecord() throws IOException {	
		RecordReader record = reusable;
		record.in = null;
		record.code = 45;
		record.kind = 0;
		record.name = null;
		record.buffer = null;
		record.id = 0;
		record.width = 0;
		record.text = null;
		record.flags = 0;
		record.desc = null;
		record.fieldName = null;
		record.value = null;
		record.constraints = 0;
		record.offset = 0;
		record.readOnly = false;
		record.pending = false;
		record.extra = 0;
		record.version = 0;
		record.group = 45;
		// Only a failure on the tag byte counts as end of input: it clears more and returns the
		// record with in still null. Failures later in a record propagate.
		try {
			record.code = in.readUnsignedByte();
		} catch (IOException e) {
			more = false;
			return record;
		}
		// Exposes to the caller the stream the tag was read from.
		record.in = in;
		switch (record.code) {
			case 'L':
			case 'P':
			case 'T':
			case 'W':
			case 'Z':
			case '^':
			case 'm':
				record.index = readBlock(record.chars);
				break;
			case 'I':
				int id = in.readUnsignedShort();
				int width = in.readUnsignedShort();
				int depth = in.readUnsignedShort();
				record.index = readBlock(record.chars);
				record.id = id;
				record.width = width;
				record.depth = depth;
				break;
			// Skips a 2-byte field and then a payload of the given length; a short skip throws
			// IOException.
			case '\\':
				in.readUnsignedShort();
				int length = in.readUnsignedShort();

				int skipped = in.skipBytes(length);
				if (skipped < length) {
					throw new IOException();
				}
				break;
			case 'Q':
				more = false;
				break;
			// scratch is shared, so the next 'S' record overwrites these 4 bytes.
			case 'S':
				in.readFully(scratch);
				record.buffer = scratch;
				break;
			case 'X':
				record.id = in.readUnsignedByte();
				record.width = in.readUnsignedByte();
				record.depth = in.readUnsignedShort();
				break;
			case 'k':
				record.group = in.readUnsignedByte();
				record.name = in.readUTF();
				break;
			case 'O':
				record.group = in.readUnsignedShort();
				in.readUnsignedShort();
				in.readUnsignedShort();
				break;
			case 'C':
				// Flags the next field record as a continuation through its more field.
				pending = true;
				break;
			case 'F':
				record.text = in.readUTF();
				record.flags = in.readUnsignedByte();
				record.desc = in.readUTF();
				// An empty description is stored as null.
				if (record.desc != null && record.desc.length() == 0) {
					record.desc = null;
				}
				break;
			case 'R':
			case 'D':
				// The cast to short turns values above 32767 negative, so 65535 becomes -1.
				record.kind = (short) in.readUnsignedShort();
				break;
			case 'M':
				record.label = in.readUTF();
				record.name = in.readUTF();
				break;
			// From here on, every read goes through an InflaterStream over the current stream. The
			// preceding 4-byte value goes into this reader's extra, not the record's.
			case '2':
				extra = in.readInt();
				stream = new InflaterStream(stream);
				in = new DataInputStream(stream);
				break;
			case '3':
				extra = in.readInt();
				break;
			case 'J':
				record.id = in.readUnsignedShort();
				record.width = in.readUnsignedShort();
				break;
			case 'K':
				record.id = in.readUnsignedShort();
				record.width = in.readUnsignedShort();
				record.version = (short) in.readUnsignedShort();
				break;
			case 'c':
			case 'r':
				// pending from an earlier 'C' moves onto this record and is then cleared, so it
				// marks only one field record.
				record.more = pending;
				record.fieldName = in.readUTF();
				record.value = in.readUTF();
				record.pending = in.readByte() != 0;
				pending = false;
				break;
			case 'b':
			case 'i':
			case 'e':
			case 'h':
			case 'p':
			case 'a':
			case 'u':
				record.more = pending;
				record.fieldName = in.readUTF();
				record.value = in.readUTF();
				pending = false;
				break;
			case 'x':
				record.more = pending;
				// The constraints byte is present only from version 24.
				if (version > 23) {
					record.constraints = in.readByte();
				}
				record.fieldName = in.readUTF();
				record.value = in.readUTF();
				pending = false;
				break;
			case 's':
				record.more = pending;
				record.fieldName = in.readUTF();
				record.pending = in.readByte() != 0;
				record.offset = in.readShort();
				pending = false;
				break;
			case 'o':
				record.more = pending;
				record.fieldName = in.readUTF();
				record.value = in.readUTF();
				record.pending = in.readByte() != 0;
				pending = false;
				break;
			case '+':
				// Reads the next record into the same reusable instance, then flags it read-only.
				// The recursive call's reset runs first, so the flag survives.
				readRecord();
				record.readOnly = true;
				break;
			case '%':
				record.more = pending;
				record.fieldName = in.readUTF();
				record.value = in.readUTF();
				pending = false;
				break;
			case '@':
				record.version = in.readUnsignedByte();
				record.id = in.readUnsignedByte();
				// text is present only from version 22.
				if (version > 21) {
					record.text = in.readUTF();
				}
				break;
			case 'N':
				record.name = in.readUTF();
				break;
			case 'A':
				record.label = in.readUTF();
				break;
			case 't':
				record.depth = in.readInt();
				break;
			case 'y':
				record.version = (short) in.readUnsignedShort();
				break;
			case 'Y':
				record.version = in.readUnsignedByte();
				break;
			case 'z':
				record.kind = (short) in.readUnsignedShort();
				break;
			case '0':
				record.extra = in.readUnsignedByte();
				break;
		}
		return record;
	}
}
