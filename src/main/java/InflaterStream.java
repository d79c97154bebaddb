/*
 * Decompresses a DEFLATE stream into a 32 KiB circular window, or passes the source bytes through
 * a 512-byte buffer unchanged when built with the two-argument constructor. Every read,
 * markSupported and close call dispatches on mode: -1 selects the raw path and any other value
 * selects the inflating path. readCompressed drives a block state machine keyed by state. It reads
 * each block header with readBits, builds decode trees with buildTable, and produces bytes through
 * decodeBlock and copyMatch. Decoded bytes land in window before they are copied to the caller, so
 * window also serves as the back-reference history.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class InflaterStream extends InputStream {
	// the source stream
	public InputStream source;
	// bit reader state; in raw mode the buffer position and count
	public int bitBuffer, bitCount;
	// bytes read in raw mode; final-block flag when inflating
	public int bytesRead;
	// window/buffer
	private byte[] window;
	private int windowPos, windowEnd, copyLength, copyFrom;
	/**
	 * Left at 0 by the inflating constructor; the raw constructor sets it to -1.
	 */
	public int mode;
	/**
	 * Values 0, 1 and 2 are header block types, and 3, 4 and 5 resume a stored, fixed or dynamic
	 * block that a full request cut off. Value 6 is the initial state and 7 the finished state;
	 * neither has a case, so both go straight to the final-block check after the switch.
	 */
	private int state;
	public byte[] buffer;
	// lookup tables
	private static int[] DIST_BASE;
	private static int[] LENGTH_BASE;
	/**
	 * Each tree is stored as slot pairs: slot n is the child for bit 0 and slot n+1 the child for
	 * bit 1, and an entry with bit 15 set is a leaf. 288 literal leaves need 287 pairs, which is
	 * 574 slots, and 32 distance leaves need 62 slots.
	 */
	private short[] distTable, literalTable;
	private byte[] lengths;
	
	static {
		// For i of at least 1, entry i+1 is 2^(i/2)+2^((i-1)/2)+1. For example, i=4 gives 4+2+1=7
		// for distance code 5, and i=28 gives 16384+8192+1=24577 for code 29.
		DIST_BASE = new int[30];
		DIST_BASE[0] = 1;
		DIST_BASE[1] = 2;
		for (int i = 1; i < 29; i++) {
			DIST_BASE[i + 1] = (1 << (i >> 1)) + (1 << (i - 1 >> 1)) + 1;
		}
		// Indexed by length symbol minus 257. The base rises by 1 up to 10, then the step doubles
		// every four entries, so entries 8 to 11 are 11, 13, 15 and 17; entry 28 is fixed at 258.
		LENGTH_BASE = new int[29];
		for (int i = 3, j = 0; j < 28; j++) {
			LENGTH_BASE[j] = i;
			i += j < 8 ? 1 : 1 << (j - 4 >> 2);
		}
		LENGTH_BASE[28] = 258;
	}

	// constructors
	public InflaterStream(InputStream in) {
		state = 6;
		window = new byte[32768];
		lengths = new byte[288];
		buffer = new byte[1];
		source = in;
		literalTable = new short[574];
		distTable = new short[62];
	}

	// raw pass-through mode
	public InflaterStream(InputStream in, int ignore) {
		mode = -1;
		buffer = new byte[512];
		source = in;
	}

	/**
	 * Raw-mode byte read: bitBuffer is the position in buffer and bitCount the bytes left there.
	 * When empty it refills up to 512 bytes, adds them to bytesRead, and returns -1 at end of
	 * source.
	 */
	public final int fillAndRead() throws IOException {
		if (bitCount < 1) {
			bitBuffer = 0;
			bitCount = source.read(buffer, 0, 512);
			if (bitCount > 0) {
				bytesRead += bitCount;
			}
			if (bitCount < 0) {
				return -1;
			}
		}
		bitCount--;
		return buffer[bitBuffer++] & 0xFF;
	}
	
	public int read() throws IOException {
		if (mode != -1) {
			return readSingle();
		} else {
			return fillAndRead();
		}
	}

	/**
	 * Returns count bits, first bit read in the lowest position, pulling one source byte at a
	 * time. For example, readBits(2) with bitBuffer 0b110 yields 0b10 = 2. It throws EOFException
	 * if the source ends mid-field.
	 */
	private final int readBits(int count) throws IOException {
		int bits = 0;
		for (int i = 0; i < count; i++) {
			if (bitCount == 0) {
				bitBuffer = source.read();
				if (bitBuffer < 0) {
					throw new EOFException();
				}
				bitCount = 8;
			}
			bits |= (bitBuffer & 1) << i;
			bitBuffer >>= 1;
			bitCount--;
		}
		return bits;
	}
	
	/**
	 * Copies bytes still held in buffer first, then reads straight from source until len bytes
	 * arrive or the source ends; returns -1 only when nothing at all was copied.
	 */
	public final int readRaw(byte[] b, int off, int len) throws IOException {
		int count = 0;
		if (bitCount > 0) {
			int length = Math.min(bitCount, len);
			System.arraycopy(buffer, bitBuffer, b, off, length);
			count = length;
			bitCount -= length;
			bitBuffer += length;
			off += length;
			len -= length;
		}
		while (len > 0) {
			int read = source.read(b, off, len);
			if (read < 0) {
				return count > 0 ? count : -1;
			}
			bytesRead += read;
			count += read;
			off += read;
			len -= read;
		}
		return count;
	}
	
	public int read(byte[] b, int off, int len) throws IOException {
		if (mode != -1) {
			return readCompressed(b, off, len);
		} else {
			return readRaw(b, off, len);
		}
	}

	/**
	 * Builds a canonical Huffman tree: codes are handed out by length, then by symbol number, and
	 * each length starts at the previous length's end shifted left. Each code is walked from its
	 * top bit down, moving to slot head+1 for a 1 bit and allocating a new pair at nextNode where
	 * a branch is missing. Example: lengths 1, 2, 2 for symbols 0, 1, 2 give codes 0, 10 and 11,
	 * so slot 0 is leaf 0, slot 1 points to pair 2, and slots 2 and 3 are leaves 1 and 2.
	 */
	private static final void buildTable(byte[] lengths, int maxSymbol, short[] table) {
		int nextNode, i, j, code;

		// Clearing is required because any nonzero slot is taken as an existing branch.
		for (i = 0; i < table.length; i++) {
			table[i] = 0;
		}
		for (i = 0, code = 0, nextNode = 2; i < 16; i++) {
			int codeLen = i + 1, head, shift;
			for (j = 0; j <= maxSymbol; j++) {
				if (lengths[j] != codeLen) {
					continue;
				}
				for (head = 0, shift = codeLen - 1; shift >= 0; shift--) {
					if ((code & 1 << shift) != 0) {
						head++;
					}
					if (shift == 0) {
						break;
					}
					if (table[head] == 0) {
						table[head] = (short) nextNode;
						head = nextNode;
						nextNode += 2;
					} else {
						head = table[head];
					}
				}
				// Setting bit 15 makes the short negative, which stops the walk in decodeSymbol.
				table[head] = (short)(j | 1 << 15);
				code++;
			}
			code <<= 1;
		}
	}
	
	/**
	 * Follows one input bit per step from pair 0 until it reaches a negative leaf entry, then
	 * masks off the leaf flag. For example, symbol 256 is stored as 0x8100 (-32512), and 0x8100 &
	 * 4095 = 256.
	 */
	private int decodeSymbol(short[] table) throws IOException {
		short symbol = 0;
		while (symbol >= 0) {
			if (bitCount == 0) {
				bitBuffer = source.read();
				if (bitBuffer < 0) {
					throw new EOFException();
				}
				bitCount = 8;
			}
			symbol = table[symbol + (bitBuffer & 1)];
			bitBuffer >>= 1;
			bitCount--;
		}
		return symbol & 4095;
	}

	/**
	 * Symbols 0 to 15 are literal lengths. Symbol 16 repeats the previous length 3 to 6 times (2
	 * extra bits), 17 writes 3 to 10 zeros (3 bits), and 18 writes 11 to 138 zeros (7 bits plus
	 * 8).
	 */
	private byte[] readLengths(short[] codeTable, int count) throws IOException {
		byte[] lengths = new byte[count];
		for (int i = 0; i < count;) {
			int code = decodeSymbol(codeTable);
			if (code < 16) {
				lengths[i++] = (byte) code;
			} else {
				int length = 3 + readBits(code == 18 ? 7 : code - 14);
				if (code == 18) {
					length += 8;
				}
				byte replicated = code > 16 ? 0 : lengths[i - 1];
				while (length-- > 0) {
					lengths[i++] = replicated;
				}
			}
		}
		return lengths;
	}

	/**
	 * Returns true as soon as the requested window slice is full, possibly in the middle of a
	 * match, and false on end-of-block symbol 256. A match left partly copied by the previous call
	 * is finished first.
	 */
	private boolean decodeBlock() throws IOException {
		if (copyLength > 0 && copyMatch()) {
			return true;
		}
		for (int code;(code = decodeSymbol(literalTable)) != 256;) {
			if (code > 256) {
				int tableIndex = code - 257;
				copyLength = LENGTH_BASE[tableIndex];
				// Length symbols 265 to 284 carry (index-4)/4 extra bits. For example, 265 (index
				// 8) reads 1 bit for lengths 11 to 12, while 285 (index 28) is exactly 258.
				if (tableIndex > 7 && tableIndex != 28) {
					copyLength += readBits(tableIndex - 4 >> 2);
				}
				tableIndex = decodeSymbol(distTable);
				int distance = DIST_BASE[tableIndex];
				// Distance codes above 3 carry (code-2)/2 extra bits; code 4, for example, reads 1
				// bit for distances 5 to 6.
				if (tableIndex > 3) {
					distance += readBits(tableIndex - 2 >> 1);
				}
				// The back-reference source wraps around the circular window.
				copyFrom = windowPos - distance;
				if (copyFrom < 0) {
					copyFrom = 32768 + copyFrom;
				}
				if (copyMatch()) {
					return true;
				}
			} else {
				window[windowPos++] = (byte) code;
			}
			if (windowEnd == windowPos) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Copies one byte at a time so a match longer than its distance repeats bytes it has just
	 * written. If the slice fills first, copyLength keeps the remainder for the next call.
	 */
	private boolean copyMatch() {
		while (copyLength-- > 0) {
			window[windowPos++] = window[copyFrom++];
			if (copyFrom == 32768) {
				copyFrom = 0;
			}
			if (windowEnd == windowPos) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Produces at most up to the window's end, so a call may return fewer bytes than requested.
	 * windowEnd marks where this call stops, and the new bytes are copied out starting at
	 * windowPos-len.
	 */
	public int readCompressed(byte[] b, int off, int len) throws IOException {		
		if (windowPos == 32768) {
			windowPos = 0;
		}
		// For example, windowPos 32000 and len 1000 give avail 768, so at most 768 bytes are
		// produced.
		int avail = 32768 - windowPos;
		len = Math.min(len, avail);
		windowEnd = windowPos + len;
		while (windowEnd != windowPos) {
			switch (state) {
				case 0:
					// Dropping the leftover bits aligns to a byte boundary before the 16-bit block
					// length, and the two complement bytes after it are skipped.
					bitCount = 0;
					copyLength = readBits(16); // length
					source.skip(2);
					state = 3;
				case 3:
					while (copyLength > 0) {
						copyLength--;
						int c = source.read();
						if (c < 0) {
							throw new EOFException();
						}
						window[windowPos++] = (byte) c;
						if (windowEnd == windowPos) {
							System.arraycopy(window, windowPos - len, b, off, len);
							return len;
						}
					}
					break;
				case 1:
					int i;
					// Fixed code lengths: literals 0 to 143 get 8 bits, 144 to 255 get 9, 256 to
					// 279 get 7, and 280 to 287 get 8. All 32 distance codes get 5 bits.
					for (i = 0; i < 144; i++) {
						lengths[i] = 8;
					}
					for (; i < 256; i++) {
						lengths[i] = 9;
					}
					for (; i < 280; i++) {
						lengths[i] = 7;
					}
					for (; i < 288; i++) {
						lengths[i] = 8;
					}
					buildTable(lengths, 287, literalTable);
					for (int n = 0; n < 32; n++) {
						lengths[n] = 5;
					}
					buildTable(lengths, 31, distTable);
					state = 4;
				case 4:
					if (decodeBlock()) {
						System.arraycopy(window, windowPos - len, b, off, len);
						return len;
					}
					break;
				case 2:
					// Header counts: 257 plus 5 bits of literal/length codes, 1 plus 5 bits of
					// distance codes, and 4 plus 4 bits of code-length codes.
					int litCount = readBits(5) + 257;
					int distCount = readBits(5) + 1;
					int lenCount = readBits(4) + 4;
					// Code-length lengths arrive in the order
					// 16,17,18,0,8,7,9,6,10,5,11,4,12,3,13,2,14,1,15. The branches map position j
					// to that symbol, so j=4 gives 8 and j=5 gives 7; entries past lenCount become
					// 0.
					for (int j = 0; j < 19; j++) {
						int k;
						if (j < 3) {
							k = j + 16;
						} else if (j == 3) {
							k = 0;
						} else {
							if ((j & 1) == 1) {
								k = 7 - (j - 5 >> 1);
							} else {
								k = 8 + (j - 4 >> 1);
							}
						}
						lengths[k] = j < lenCount ? (byte) readBits(3) : 0;
					}
					short[] table = new short[36];
					buildTable(lengths, 18, table);
					// Literal and distance lengths are read as one run, so a repeat code may span
					// both sets; the run is split afterwards.
					byte[] literalLens = readLengths(table, litCount + distCount);
					buildTable(literalLens, litCount - 1, literalTable);
					byte[] distLens = new byte[distCount];
					System.arraycopy(literalLens, litCount, distLens, 0, distCount);
					buildTable(distLens, distCount - 1, distTable);
					state = 5;
				case 5:
					if (decodeBlock()) {
						System.arraycopy(window, windowPos - len, b, off, len);
						return len;
					}
					break;
			}
			// bytesRead holds the final flag from the last header, so after the final block ends
			// no further header is read.
			if (bytesRead == 1) {
				state = 7; // past the final block: later reads end at once
				break;
			}
			// The next header is a 1-bit final flag followed by a 2-bit block type, which becomes
			// the next state.
			this.bytesRead = readBits(1);
			state = readBits(2);
		}
		// Removes the unfilled part of the slice. The result is -1 only when the final block ended
		// before this call produced anything.
		len -= windowEnd - windowPos;
		System.arraycopy(window, windowPos - len, b, off, len);
		return len > 0 || windowEnd == windowPos ? len : -1;
	}
	
	public final boolean markSupportedRaw() {
		return false;
	}

	public boolean markSupportedCompressed() {
		return false;
	}

	public boolean markSupported() {
		if (mode != -1) {
			return markSupportedCompressed();
		} else {
			return markSupportedRaw();
		}
	}
	
	public final void closeRaw() throws IOException {
		source.close();
	}

	public void closeCompressed() throws IOException {
		source.close();
	}

	public void close() throws IOException {
		if (mode != -1) {
			closeCompressed();
		} else {
			closeRaw();
		}
	}
	
	public int getBytesRead() {
		return bytesRead;
	}
	
	/**
	 * Uses buffer[0] with the block read, so it follows the same mode dispatch as other reads.
	 */
	public int readSingle() throws IOException {
		return read(buffer, 0, 1) < 0 ? -1 : buffer[0] & 0xFF;
	}
}
