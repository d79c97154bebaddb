/*
 * Decodes a JPEG byte stream incrementally into packed RGB integers in pixels. The caller feeds
 * chunks to decode, and the state field carries the parse position between calls. Marker segments
 * fill the Huffman, quantisation and frame tables, and entropy-coded blocks are decoded,
 * inverse-transformed and written into per-component buffers one MCU row at a time. After each
 * completed row, the buffers are colour-converted into pixels. The bit helpers share data, pos,
 * remaining, bitBuffer and bitCount with decode, so decode must set the input window before any of
 * them run.
 */
import java.io.DataInputStream;

public final class JpegDecoder {

    /**
     * Input array of the current decode call; the bit-reading helpers read it through pos.
     */
    public byte[] data;
    /**
     * Read cursor into data; every step that advances it lowers remaining by the same amount, so
     * the two stay paired.
     */
    public int pos;
    /**
     * Count of unread bytes from pos to the end of the caller's window; decode returns it when it
     * must stop and wait for more input.
     */
    public int remaining;
    /**
     * Parser state: 0 start of image, 1 and 2 marker search, 3 frame component list, 4
     * entropy-coded data, 5 waiting for a restart marker, 6 end of image.
     */
    public int state;
    /**
     * Bytes of a segment still to discard; it can exceed the current chunk, and the remainder
     * carries into the next decode call.
     */
    private int skipBytes;
    /**
     * Bytes of the current marker segment not yet consumed; state 3 uses it to find leftover
     * frame-header bytes.
     */
    private int segmentLength;

    // --- Frame information ---
    public int width, height;
    public int componentCount;
    /**
     * Component identifiers from the frame header, in frame order; the scan header matches its ids
     * against these to find frame indices.
     */
    private int[] componentIds = new int[4];
    /**
     * Vertical sampling factor per frame component index, from the low nibble of the frame
     * header's sampling byte.
     */
    public int[] vSampling = new int[4];
    /**
     * Horizontal sampling factor per frame component index, from the high nibble of the sampling
     * byte.
     */
    public int[] hSampling = new int[4];
    /**
     * Largest sampling factors over all frame components; they set the MCU size as 8 times each
     * factor.
     */
    public int maxVSampling, maxHSampling;
    /**
     * Image width rounded up to a whole number of MCUs; it is set only for multi-component frames
     * and is used to count blocks per interleaved row.
     */
    private int paddedWidth;
    /**
     * Image height rounded up to a whole number of MCUs; it fixes how many MCU rows an interleaved
     * scan has.
     */
    public int paddedHeight;

    // --- Scan information ---
    public int scanComponentCount;
    /**
     * Frame component indices of the components in the current scan, in scan order.
     */
    public int[] scanComponents = new int[4];
    /**
     * Position in scanComponents of the component whose blocks are being decoded.
     */
    public int scanIndex;
    /**
     * Blocks already decoded for the current component within the current MCU.
     */
    public int blockIndex;
    /**
     * MCUs decoded since the last restart; compared with restartInterval after each MCU.
     */
    public int mcuIndex;
    /**
     * MCUs between restart markers from the DRI segment; 0 turns restart handling off.
     */
    public int restartInterval;
    /**
     * Blocks decoded in the current MCU row per frame component; maps each new block to its place
     * in the row buffer.
     */
    public int[] blocksDecoded = new int[4];
    /**
     * Despite its name, counts blocks, not MCUs, still to decode in the current MCU row; reaching
     * 0 triggers colour conversion.
     */
    public int mcusLeft;

    // --- Component buffers ---
    public byte[][] componentBuffers = new byte[4][];
    /**
     * Width of each component buffer in 8-pixel blocks; one buffer row is stride times 8 bytes.
     */
    public int[] componentStride = new int[4];
    /**
     * Index of the MCU row being decoded; it gives the first output line of the row as 8 times
     * maxVSampling times mcuRow.
     */
    public int mcuRow;
    /**
     * Output image, width times height entries, each packed as red<<16 | green<<8 | blue.
     */
    public int[] pixels;

    // --- Huffman tables ---
    public int[] huffmanSelectors = new int[8];
    /**
     * Indexed as [2c] for the DC table and [2c+1] for the AC table of frame component c; AC table
     * ids are offset by 4.
     */
    public int[][] huffMaxCode = new int[16][];
    /**
     * Per table id and code length minus one, the largest code of that length, or -1 when no code
     * has that length.
     */
    public int[][] huffFirstCode = new int[16][];
    /**
     * Per table id and code length minus one, the first canonical code of that length.
     */
    public short[][] huffValIndex = new short[16][];
    /**
     * Per table id and code length minus one, the index in huffValues of the first symbol with
     * that length.
     */
    public byte[][] huffValues = new byte[16][];
    /**
     * Symbols of each table in code order, as listed in the DHT segment.
     */
    public byte[][] huffLookup = new byte[16][];

    // --- Entropy decoding state ---
    public short[] dcPredictor = new short[4];
    /**
     * Last decoded DC value per frame component; each block's DC difference is added to it.
     */
    public int bitBuffer;
    /**
     * Bit reservoir aligned at bit 31, with the next unread bit as the most significant bit.
     */
    public int bitCount;

    // --- Quantization tables ---
    public int[] quantIndex = new int[4];
    /**
     * Quantisation table id per frame component, from the frame header.
     */
    public int[][] quantTables = new int[4][];

    // --- Static tables ---
    public static short[] clampTable;
    /**
     * Static tables are shared by every instance and loaded once from a resource stream.
     */
    public static short[] crRedTable;
    public static short[] cbBlueTable;
    public static int[] zigzag;
    /**
     * Maps each output slot to the coded-order position read from block and from the DQT data.
     */
    public static int[] idctScale;

    // -------------------------------------------------------------------------
    //  Constructor: initialise static tables on first use
    // -------------------------------------------------------------------------
    public JpegDecoder() {
        // Loads the shared tables only on first construction, while clampTable is still null, then
        // resets the parse state. Each table is delta-coded: entry i is the running short sum of
        // the first i+1 values read, so the inputs 5, 3 and -2 give 5, 8 and 6. Any failure while
        // loading returns early and skips the state resets below.
        if (clampTable == null) {
            DataInputStream in = null;
            try {
                in = Main.openResource(1);
                // Table sizes fix how many shorts are read, 768+256+256+64+64 = 1408 in total, in
                // this order.
                clampTable = new short[768];
                crRedTable = new short[256];
                cbBlueTable = new short[256];
                zigzag = new int[64];
                idctScale = new int[64];
                // The running sum is reset before each table, so each table's deltas start from
                // zero.
                short val = 0;
                for (int i = 0; i < 768; i++) { val += in.readShort(); clampTable[i] = val; }
                val = 0;
                for (int i = 0; i < 256; i++) { val += in.readShort(); crRedTable[i] = val; }
                val = 0;
                for (int i = 0; i < 256; i++) { val += in.readShort(); cbBlueTable[i] = val; }
                val = 0;
                for (int i = 0; i < 64; i++) { val += in.readShort(); zigzag[i] = val; }
                val = 0;
                for (int i = 0; i < 64; i++) { val += in.readShort(); idctScale[i] = val; }
            } catch (Throwable t) {
                // Table loading failed: leave the decoder uninitialised
                try {
                    in.close();
                    return;
                } catch (Throwable t2) {
                    return;
                }
            }
            try { in.close(); } catch (Throwable t) {}
        }
        // Clears the parser to expect the start marker and drops the first three per-component
        // buffers and Huffman tables.
        state = 0;
        skipBytes = 0;
        componentCount = 0;
        restartInterval = 0;
        for (int i = 0; i < 3; i++) {
            componentBuffers[i] = null;
            huffMaxCode[i] = null;
            huffFirstCode[i] = null;
            huffValIndex[i] = null;
            huffValues[i] = null;
            huffLookup[i] = null;
        }
    }

    // -------------------------------------------------------------------------
    //  computeMcuCount: number of blocks left in the current MCU row
    // -------------------------------------------------------------------------
    public void computeMcuCount() {
        // Sets mcusLeft to the number of blocks in one MCU row of the current scan and zeroes the
        // block counters of the scanned components. For a single-component scan, a row is the
        // component's width in blocks: width 100 with h=1 and maxH=2 gives a component width of
        // (100+1)/2 = 50, and (50+7)>>3 = 7 blocks.
        if (scanComponentCount == 1) {
            int comp = scanComponents[scanIndex];
            int compWidth = (width * hSampling[comp] + maxHSampling - 1) / maxHSampling;
            mcusLeft = (compWidth + 7) >> 3;
            // Only the scanned component's counter is reset; the others keep their values.
            blocksDecoded[scanComponents[scanIndex]] = 0;
        } else {
            // Interleaved scan: blocks per MCU summed over the scanned components, times MCUs
            // across.
            mcusLeft = 0;
            for (int i = 0; i < scanComponentCount; i++) {
                mcusLeft += vSampling[scanComponents[i]] * hSampling[scanComponents[i]];
                blocksDecoded[scanComponents[i]] = 0;
            }
            // For 4:2:0 the MCU holds 4+1+1 = 6 blocks; width 100 pads to 112, and 112/16 = 7 MCUs
            // gives 42 blocks per row.
            mcusLeft *= paddedWidth / (8 * maxHSampling);
        }
    }

    // -------------------------------------------------------------------------
    //  decode: incremental JPEG parser
    // -------------------------------------------------------------------------
    public final int decode(byte[] buf, int off, int len) {
        // Resumes parsing from the saved state on the new chunk. It returns 0 when a skip swallows
        // the whole chunk or after the end marker. Otherwise it returns the count of trailing
        // bytes left unconsumed when a segment or block is incomplete. Those bytes are then
        // presented again in front of the next chunk, because pos was not moved past them.
        data = buf;
        pos = off;
        remaining = len;
        int result = 0;

        // The loop runs until a handler sets a non-zero result or returns directly.
        while (result == 0) {
            // Skip bytes of unknown segments
            while (skipBytes > 0) {
                // The segment extends past this chunk, so the rest of the skip carries into the
                // next call.
                if (skipBytes >= remaining) {
                    skipBytes -= remaining;
                    return 0;
                }
                pos += skipBytes;
                remaining -= skipBytes;
                skipBytes = 0;
            }

            switch (state) {
                case 0: // Start of Image marker
                    // The first two bytes of the stream are taken as the start-of-image marker and
                    // passed over.
                    if (remaining < 2) {
                        return remaining;
                    }
                    pos += 2;
                    remaining -= 2;
                    state = 1;
                    continue;

                case 1: // Headers (looking for SOF, SOS, DHT, DQT, etc.)
                case 2: // Between markers once a frame header or scan is done
                    // Every marker handler needs at least the two marker bytes.
                    if (remaining < 2) {
                        return remaining;
                    }
                    // The scan continues only while no skip is pending and the state has not moved
                    // on; a handler that sets skipBytes or changes state leaves this loop so the
                    // outer loop can act on it.
                    while (remaining >= 2 && result == 0 && skipBytes == 0 && (state == 1 || state == 2)) {
                        // Check for 0xFF marker byte
                        if ((data[pos] & 0xFF) != 255) {
                            pos++;
                            remaining--;
                            continue;
                        }
                        // Check second byte for valid marker
                        switch (data[pos + 1] & 0xFF) {
                            // 0xFF followed by 0x00 or by another 0xFF does not start a segment,
                            // so only one byte is dropped and the scan rechecks from the next
                            // byte.
                            case 0:      // stuffed 0xFF
                            case 255:    // fill byte
                                pos++;
                                remaining--;
                                continue;

                            // Both frame types are parsed the same way. The fixed part (marker,
                            // length, precision, height, width, component count) is 10 bytes and
                            // must be complete before anything is consumed.
                            case 192:    // SOF0 (Baseline DCT)
                            case 193:    // SOF1 (Extended Sequential)
                                if (remaining < 4) {
                                    return remaining;
                                }
                                // The segment length counts its own two bytes but not the marker.
                                segmentLength = (data[pos + 2] & 0xFF) << 8 | (data[pos + 3] & 0xFF);
                                if (remaining < 10) {
                                    return remaining;
                                }
                                pos += 4;
                                remaining -= 4;
                                segmentLength -= 2;
                                // After the marker and length, offset 0 is precision, offsets 1-2
                                // the height and offsets 3-4 the width, all big-endian.
                                width = (data[pos + 3] & 0xFF) << 8 | (data[pos + 4] & 0xFF);
                                height = (data[pos + 1] & 0xFF) << 8 | (data[pos + 2] & 0xFF);
                                // The output array is allocated at the frame size before any block
                                // is decoded.
                                pixels = new int[width * height];
                                componentCount = data[pos + 5] & 0xFF;
                                // Default table choice for each component: DC table 0 and AC table
                                // 4, until a scan header picks others.
                                for (int c = 0; c < 4; c++) {
                                    huffmanSelectors[c << 1] = 0;
                                    huffmanSelectors[(c << 1) + 1] = 4;
                                }
                                resetEntropy();
                                pos += 6;
                                remaining -= 6;
                                segmentLength -= 6;
                                // The per-component entries (3 bytes each, now counted in
                                // segmentLength) are read in state 3.
                                state = 3;
                                continue;

                            case 196:    // DHT (Define Huffman Table)
                                // Unlike the frame and scan handlers, this sets result -2, which
                                // ends both loops and makes decode return remaining.
                                if (remaining < 4) {
                                    result = -2;
                                    continue;
                                }
                                segmentLength = (data[pos + 2] & 0xFF) << 8 | (data[pos + 3] & 0xFF);
                                // The whole segment must be present, because a table is built in
                                // one pass with no partial state.
                                if (remaining < segmentLength + 2) {
                                    result = -2;
                                    continue;
                                }
                                // A segment may hold several tables; each pass reads one class/id
                                // byte, 16 counts and the symbols.
                                segmentLength -= 2;
                                pos += 4;
                                remaining -= 4;
                                while (segmentLength > 0) {
                                    // Low nibble is the id and bit 4 the class; (0x10>>2) adds 4
                                    // for AC, so DC 1 gives id 1 and AC 1 gives id 5.
                                    int htIndex = (data[pos] & 0x0F) | ((data[pos] & 0x10) >> 2);
                                    pos++;
                                    remaining--;
                                    segmentLength--;

                                    // Read 16 code length counts
                                    int totalCodes = 0;
                                    // bitLengthCounts[i] is the number of codes of length i+1.
                                    short[] bitLengthCounts = new short[16];
                                    for (int i = 0; i < 16; i++) {
                                        bitLengthCounts[i] = (short) (data[pos + i] & 0xFF);
                                        totalCodes += bitLengthCounts[i];
                                    }

                                    // Build code size lookup table
                                    int[] codeSizes = new int[totalCodes + 1];
                                    int codeIndex = 0;
                                    for (int bits = 0; bits < 16; bits++) {
                                        for (int count = 0; count < bitLengthCounts[bits]; count++) {
                                            // Counts {0,2,1} for lengths 1-3 give sizes 2, 2, 3
                                            // and then the 0 sentinel.
                                            codeSizes[codeIndex++] = bits + 1;
                                        }
                                    }
                                    codeSizes[codeIndex] = 0;

                                    // Build Huffman codes (canonical)
                                    int code = 0;
                                    int k = 0;
                                    // Canonical assignment: codes of one length are consecutive,
                                    // and moving to a longer length shifts the next code left once
                                    // per extra bit.
                                    int startNumBits = codeSizes[0];
                                    int[] huffCodes = new int[totalCodes];
                                    // With sizes 2, 2, 3 the codes are 00 and 01, then the next
                                    // code 2 is shifted once to 100.
                                    while (codeSizes[k] != 0) {
                                        while (codeSizes[k] == startNumBits) {
                                            huffCodes[k] = code;
                                            code++;
                                            k++;
                                        }
                                        // The length-raising loop is skipped at the sentinel, so
                                        // it never runs past the array.
                                        if (codeSizes[k] != 0) {
                                            while (codeSizes[k] != startNumBits) {
                                                code <<= 1;
                                                startNumBits++;
                                            }
                                        }
                                    }

                                    // Store tables
                                    huffFirstCode[htIndex] = new int[16];
                                    huffMaxCode[htIndex] = new int[16];
                                    huffValIndex[htIndex] = new short[16];
                                    int val = 0;
                                    // val walks huffCodes, pointing at the first code of each
                                    // length and then at its last, so maximum and first codes are
                                    // read from the same list.
                                    for (int bits = 0; bits < 16; bits++) {
                                        if (bitLengthCounts[bits] == 0) {
                                            // -1 makes every code exceed the maximum, so the slow
                                            // decoder always takes another bit past an unused
                                            // length.
                                            huffMaxCode[htIndex][bits] = -1;
                                        } else {
                                            huffValIndex[htIndex][bits] = (short) val;
                                            huffFirstCode[htIndex][bits] = huffCodes[val];
                                            val += bitLengthCounts[bits] - 1;
                                            huffMaxCode[htIndex][bits] = huffCodes[val];
                                            val++;
                                        }
                                    }
                                    pos += 16;
                                    remaining -= 16;
                                    segmentLength -= 16;

                                    // Read Huffman values
                                    huffValues[htIndex] = new byte[totalCodes];
                                    for (int i = 0; i < totalCodes; i++) {
                                        huffValues[htIndex][i] = data[pos + i];
                                    }
                                    pos += totalCodes;
                                    remaining -= totalCodes;
                                    segmentLength -= totalCodes;

                                    // Build lookup table for fast Huffman decoding
                                    huffLookup[htIndex] = new byte[512];
                                    for (int i = 0; i < 256; i++) {
                                        huffLookup[htIndex][i] = 9;
                                    }
                                    int index = 0;
                                    for (int bits = 1; bits <= 8; bits++) {
                                        for (int i = 0; i < bitLengthCounts[bits - 1]; i++) {
                                            // A code of length bits fills every 8-bit prefix that
                                            // starts with it: code 10 of length 2 has base 128 and
                                            // fills entries 128 to 191.
                                            int base = huffCodes[index] << (8 - bits);
                                            for (int j = 0; j < 1 << 8 - bits; j++) {
                                                huffLookup[htIndex][base | j] = (byte) bits;
                                                // The upper half, at offset 256 plus the same
                                                // prefix, holds the symbol for that prefix.
                                                huffLookup[htIndex][256 | (base | j)] = huffValues[htIndex][index];
                                            }
                                            index++;
                                        }
                                    }
                                }
                                // Resets result and continues the marker loop after the table.
                                result = 0;
                                continue;

                            // The whole scan header must be present before it is consumed.
                            case 218:    // SOS (Start of Scan)
                                if (remaining < 4) {
                                    return remaining;
                                }
                                segmentLength = (data[pos + 2] & 0xFF) << 8 | (data[pos + 3] & 0xFF);
                                if (remaining < segmentLength + 2) {
                                    return remaining;
                                }
                                // Offset 4 is the component count; each component then takes 2
                                // bytes, an id and a table byte.
                                this.scanComponentCount = data[pos + 4] & 0xFF;
                                pos += 5;
                                remaining -= 5;
                                // The length counts its 2 bytes plus the count byte, hence 3; what
                                // is left after the component entries is skipped below.
                                segmentLength -= 3;
                                for (int c = 0; c < this.scanComponentCount; c++) {
                                    int id = data[pos] & 0xFF;
                                    // Without a match in componentIds, the scan position is used
                                    // as the frame index.
                                    scanComponents[c] = c;
                                    for (int j = 0; j < componentCount; j++) {
                                        if (id == componentIds[j]) {
                                            scanComponents[c] = j;
                                            // Setting j to componentCount ends the search at the
                                            // first match.
                                            j = componentCount;
                                        }
                                    }
                                    // Assign Huffman tables
                                    int tables = data[pos + 1] & 0xFF;
                                    // High nibble chooses the DC table and low nibble the AC
                                    // table, offset by 4 as the DHT ids are.
                                    huffmanSelectors[scanComponents[c] << 1] = tables >> 4;
                                    huffmanSelectors[(scanComponents[c] << 1) + 1] = 4 + (tables & 0x0F);
                                    pos += 2;
                                    remaining -= 2;
                                    segmentLength -= 2;
                                }
                                // Each scan starts with zero DC predictors, an empty bit buffer
                                // and fresh row counters.
                                resetEntropy();
                                blockIndex = 0;
                                scanIndex = 0;
                                mcuIndex = 0;
                                mcuRow = 0;
                                computeMcuCount();
                                // Skips the three bytes after the component list: a 3-component
                                // scan of length 12 leaves 12-3-6 = 3.
                                pos += segmentLength;
                                remaining -= segmentLength;
                                state = 4;
                                continue;

                            case 219:    // DQT (Define Quantization Table)
                                // Same incomplete-segment handling as DHT: the whole segment must
                                // be present.
                                if (remaining < 4) {
                                    result = -2;
                                    continue;
                                }
                                segmentLength = (data[pos + 2] & 0xFF) << 8 | (data[pos + 3] & 0xFF);
                                if (remaining < segmentLength + 2) {
                                    result = -2;
                                    continue;
                                }
                                pos += 4;
                                remaining -= 4;
                                segmentLength -= 2;
                                while (segmentLength > 0) {
                                    // A non-zero high nibble means 16-bit entries, 128 bytes per
                                    // table; otherwise 8-bit entries, 64 bytes.
                                    boolean isLongQuant = (data[pos] & 0xF0) != 0;
                                    int tableId = data[pos] & 0x0F;
                                    pos++;
                                    remaining--;
                                    segmentLength--;
                                    quantTables[tableId] = new int[64];
                                    if (isLongQuant) {
                                        for (int i = 0; i < 64; i++) {
                                            // Entries are read from coded positions given by
                                            // zigzag, stored by output slot, and multiplied by
                                            // idctScale, so dequantisation and IDCT prescaling are
                                            // one multiply per coefficient.
                                            int z = zigzag[i];
                                            quantTables[tableId][i] = (data[pos + (z << 1)] & 0xFF) << 8
                                                    | (data[pos + (z << 1) + 1] & 0xFF);
                                            quantTables[tableId][i] *= idctScale[i];
                                        }
                                        pos += 128;
                                        remaining -= 128;
                                        segmentLength -= 128;
                                    } else {
                                        for (int i = 0; i < 64; i++) {
                                            int z = zigzag[i];
                                            quantTables[tableId][i] = data[pos + z] & 0xFF;
                                            quantTables[tableId][i] *= idctScale[i];
                                        }
                                        pos += 64;
                                        remaining -= 64;
                                        segmentLength -= 64;
                                    }
                                }
                                result = 0;
                                continue;

                            case 221:    // DRI (Define Restart Interval)
                                if (remaining < 4) {
                                    return remaining;
                                }
                                // skipBytes first takes the segment length; after the 6 bytes
                                // (marker, length, interval) are consumed, subtracting 4 leaves 0
                                // for a standard 4-byte length.
                                skipBytes = (data[pos + 2] & 0xFF) << 8 | (data[pos + 3] & 0xFF);
                                if (remaining < 6) {
                                    return remaining;
                                }
                                restartInterval = (data[pos + 4] & 0xFF) << 8 | (data[pos + 5] & 0xFF);
                                // The restart count starts over with the new interval.
                                mcuIndex = 0;
                                pos += 6;
                                remaining -= 6;
                                skipBytes -= 4;
                                continue;

                            case 217:    // EOI (End of Image)
                                // The loop condition already guarantees both marker bytes are
                                // present.
                                pos += 2;
                                remaining -= 2;
                                state = 6;
                                continue;

                            default:
                                // Unknown marker: skip
                                if (remaining < 4) {
                                    return remaining;
                                }
                                // The length includes its own 2 bytes, so a length of 16 skips the
                                // 14 payload bytes once the 4 header bytes are consumed.
                                skipBytes = (data[pos + 2] & 0xFF) << 8 | (data[pos + 3] & 0xFF);
                                pos += 4;
                                remaining -= 4;
                                skipBytes -= 2;
                                continue;
                        }
                    }
                    continue;

                case 3: // SOF component specifications
                    // All 3-byte component entries must be present before any is read.
                    if (remaining < componentCount * 3) {
                        return remaining;
                    }
                    for (int c = 0; c < componentCount; c++) {
                        componentIds[c] = data[pos] & 0xFF;
                        int sampling = data[pos + 1] & 0xFF;
                        int v = sampling & 0x0F;
                        // Sampling byte: high nibble horizontal, low nibble vertical.
                        int h = sampling >>> 4;
                        if (h > maxHSampling) {
                            maxHSampling = h;
                        }
                        if (v > maxVSampling) {
                            maxVSampling = v;
                        }
                        hSampling[c] = h;
                        vSampling[c] = v;
                        quantIndex[c] = data[pos + 2] & 0xFF;
                        pos += 3;
                        remaining -= 3;
                        segmentLength -= 3;
                    }
                    // Leftover frame-header bytes after the component list are discarded by the
                    // skip step.
                    if (segmentLength > 0) {
                        skipBytes = segmentLength;
                    }
                    for (int c = 0; c < componentCount; c++) {
                        // Stride is the component width in blocks: width 100, h=2 and maxH=2 give
                        // 100 pixels, and (100+7)>>3 = 13 blocks.
                        componentStride[c] = ((width * hSampling[c] + maxHSampling - 1) / maxHSampling + 7) >> 3;
                        // Each buffer holds one MCU row of its component: 8v lines of stride times
                        // 8 bytes.
                        componentBuffers[c] = new byte[64 * componentStride[c] * vSampling[c]];
                    }
                    mcuRow = 0;
                    if (componentCount > 1) {
                        // Rounds the size up to a whole number of MCUs: width 100 with maxH 2
                        // gives 16*((15+100)/16) = 112.
                        paddedWidth = maxHSampling * 8 * ((8 * maxHSampling - 1 + width) / (maxHSampling * 8));
                        paddedHeight = maxVSampling * 8 * ((8 * maxVSampling - 1 + height) / (maxVSampling * 8));
                    }
                    state = 2;
                    continue;

                case 4: // Entropy-coded data: decode MCUs
                    // Coefficients in coded order; index 0 is DC and 1 to 63 are AC.
                    short[] block = new short[64];
                    while (true) {
                        int compIndex = scanComponents[scanIndex];
                        for (int i = 0; i < 64; i++) {
                            block[i] = 0;
                        }
                        // Decode one block's coefficients; roll back the input if data runs out
                        int savedRemaining = remaining;
                        int savedBitBuffer = bitBuffer;
                        int savedBitCount = bitCount;
                        int decResult;
                        // Each read failure undoes the block the same way: it rewinds pos by the
                        // bytes consumed, then restores remaining and the bits.
                        block: {
                            int category = decodeHuffman(huffmanSelectors[compIndex << 1]);
                            if (category < 0) {
                                decResult = category;
                                pos -= savedRemaining - remaining;
                                remaining = savedRemaining;
                                bitBuffer = savedBitBuffer;
                                bitCount = savedBitCount;
                                break block;
                            }
                            // The DC category gives how many amplitude bits follow; category 0
                            // reads none and gives a difference of 0.
                            int amplitude = readBits(category);
                            if (amplitude < 0) {
                                decResult = amplitude;
                                pos -= savedRemaining - remaining;
                                remaining = savedRemaining;
                                bitBuffer = savedBitBuffer;
                                bitCount = savedBitCount;
                                break block;
                            }
                            block[0] = (short) (extend(category, amplitude) + dcPredictor[compIndex]);
                            int acTable = huffmanSelectors[(compIndex << 1) + 1];
                            for (int acIndex = 1; acIndex < 64; acIndex++) {
                                // Each AC symbol packs a zero run in the high nibble and an
                                // amplitude size in the low nibble.
                                int rs = decodeHuffman(acTable);
                                if (rs < 0) {
                                    decResult = rs;
                                    pos -= savedRemaining - remaining;
                                    remaining = savedRemaining;
                                    bitBuffer = savedBitBuffer;
                                    bitCount = savedBitCount;
                                    break block;
                                }
                                int size = rs & 0x0F;
                                int run = rs >> 4;
                                if (size == 0) {
                                    // Size 0 with run 15 skips 16 slots: 15 here and 1 from the
                                    // loop step. Size 0 with any other run ends the block.
                                    if (run != 15) {
                                        break; // end of block
                                    }
                                    acIndex += run;
                                } else {
                                    int nonZero = readBits(size);
                                    if (nonZero < 0) {
                                        decResult = nonZero;
                                        pos -= savedRemaining - remaining;
                                        remaining = savedRemaining;
                                        bitBuffer = savedBitBuffer;
                                        bitCount = savedBitCount;
                                        break block;
                                    }
                                    acIndex += run;
                                    // A run past the last slot is clamped to slot 63.
                                    if (acIndex >= 64) {
                                        acIndex = 63;
                                    }
                                    block[acIndex] = (short) extend(size, nonZero);
                                }
                            }
                            // Stored only once the block decodes completely, so a rolled-back
                            // block leaves the predictor unchanged.
                            dcPredictor[compIndex] = block[0];
                            decResult = 0;
                        }  // end block:
                        if (decResult != 0) {
                            result = decResult;
                            break;
                        }

                        // Dequantize, IDCT, and store block
                        int mcuColumn = blocksDecoded[compIndex] / (vSampling[compIndex] * hSampling[compIndex]);
                        // Blocks of a component come in MCU groups of v*h. For 4:2:0 luma, block 5
                        // is MCU 1, position 1, so blockX = 2*1+1 = 3 and blockY = 0.
                        int blockInMcu = blocksDecoded[compIndex] % (vSampling[compIndex] * hSampling[compIndex]);
                        int blockX = hSampling[compIndex] * mcuColumn + blockInMcu % hSampling[compIndex];
                        // Blocks past the buffer width are padding in the last MCU; they are
                        // decoded, so the bit position and predictor stay correct, but not stored.
                        // With width 100 at 4:2:0, luma blockX 13 is dropped.
                        if (blockX < componentStride[compIndex]) {
                            int blockY = blockInMcu / hSampling[compIndex];
                            // The byte offset is 8*blockX + 64*blockY*stride, because + binds
                            // before <<; blockX 3, blockY 1 and stride 13 give 24+832 = 856.
                            int bufIndex = blockX + (blockY * componentStride[compIndex] << 3) << 3;
                            byte[] buffer = componentBuffers[compIndex];
                            int bufStep = componentStride[compIndex] << 3;
                            int[] tbuf = new int[64];

                            // Row butterfly pass
                            for (int row = 0; row < 64; row += 8) {
                                // The DC slot of each row is always multiplied by its table entry.
                                tbuf[row]     = block[zigzag[row]]     * quantTables[quantIndex[compIndex]][row];
                                tbuf[row + 1] = block[zigzag[row + 1]];
                                tbuf[row + 2] = block[zigzag[row + 2]];
                                tbuf[row + 3] = block[zigzag[row + 3]];
                                tbuf[row + 4] = block[zigzag[row + 4]];
                                tbuf[row + 5] = block[zigzag[row + 5]];
                                tbuf[row + 6] = block[zigzag[row + 6]];
                                tbuf[row + 7] = block[zigzag[row + 7]];

                                // When every AC entry of a row is zero, the multiplies and the
                                // butterfly are skipped; the butterfly would only produce zeros
                                // there and move them, so the result is the same.
                                if (tbuf[row + 1] != 0 || tbuf[row + 2] != 0 || tbuf[row + 3] != 0
                                        || tbuf[row + 4] != 0 || tbuf[row + 5] != 0 || tbuf[row + 6] != 0 || tbuf[row + 7] != 0) {
                                    tbuf[row + 1] *= quantTables[quantIndex[compIndex]][row + 1];
                                    tbuf[row + 2] *= quantTables[quantIndex[compIndex]][row + 2];
                                    tbuf[row + 3] *= quantTables[quantIndex[compIndex]][row + 3];
                                    tbuf[row + 4] *= quantTables[quantIndex[compIndex]][row + 4];
                                    tbuf[row + 5] *= quantTables[quantIndex[compIndex]][row + 5];
                                    tbuf[row + 6] *= quantTables[quantIndex[compIndex]][row + 6];
                                    tbuf[row + 7] *= quantTables[quantIndex[compIndex]][row + 7];

                                    // Butterfly stage: the sums and differences of slots 1/7 and
                                    // 3/5, the differences of 5-3 and 2-6, and the sum 2+6 are
                                    // written back into the row.
                                    int a = tbuf[row + 1] + tbuf[row + 7];
                                    int b = tbuf[row + 3] + tbuf[row + 5];
                                    int c = tbuf[row + 1] - tbuf[row + 7];
                                    tbuf[row + 1] = tbuf[row + 4];
                                    tbuf[row + 4] = tbuf[row + 5] - tbuf[row + 3];
                                    tbuf[row + 3] = tbuf[row + 2] + tbuf[row + 6];
                                    tbuf[row + 2] -= tbuf[row + 6];
                                    tbuf[row + 5] = a - b;
                                    tbuf[row + 6] = c;
                                    tbuf[row + 7] = a + b;
                                }
                            }
                            // Column butterfly pass
                            for (int col = 0; col < 8; col++) {
                                // Same butterfly down each column, skipped when rows 1 to 7 of the
                                // column are all zero, since it would leave them all zero.
                                if (tbuf[col + 8] != 0 || tbuf[col + 16] != 0 || tbuf[col + 24] != 0
                                        || tbuf[col + 32] != 0 || tbuf[col + 40] != 0 || tbuf[col + 48] != 0 || tbuf[col + 56] != 0) {
                                    int a = tbuf[col + 8] + tbuf[col + 56];
                                    int b = tbuf[col + 24] + tbuf[col + 40];
                                    int c = tbuf[col + 8] - tbuf[col + 56];
                                    tbuf[col + 8] = tbuf[col + 32];
                                    tbuf[col + 32] = tbuf[col + 40] - tbuf[col + 24];
                                    tbuf[col + 24] = tbuf[col + 16] + tbuf[col + 48];
                                    tbuf[col + 16] -= tbuf[col + 48];
                                    tbuf[col + 40] = a - b;
                                    tbuf[col + 48] = c;
                                    tbuf[col + 56] = a + b;
                                }
                            }

                            // IDCT main pass
                            int temp = fixedMultiply(tbuf[4] + tbuf[6], 1567);
                            // Selected entries are scaled through fixedMultiply by fixed
                            // constants; groups of four entries in rows 0, 1, 3 and 7 are treated
                            // the same way.
                            tbuf[2] = fixedMultiply(tbuf[2], 2896);
                            tbuf[4] = -fixedMultiply(tbuf[4], 2217) - temp;
                            tbuf[5] = fixedMultiply(tbuf[5], 2896);
                            tbuf[6] = fixedMultiply(tbuf[6], 5352) - temp;
                            temp = fixedMultiply(tbuf[12] + tbuf[14], 1567);
                            tbuf[10] = fixedMultiply(tbuf[10], 2896);
                            tbuf[12] = -fixedMultiply(tbuf[12], 2217) - temp;
                            tbuf[13] = fixedMultiply(tbuf[13], 2896);
                            tbuf[14] = fixedMultiply(tbuf[14], 5352) - temp;
                            temp = fixedMultiply(tbuf[28] + tbuf[30], 1567);
                            tbuf[26] = fixedMultiply(tbuf[26], 2896);
                            tbuf[28] = -fixedMultiply(tbuf[28], 2217) - temp;
                            tbuf[29] = fixedMultiply(tbuf[29], 2896);
                            tbuf[30] = fixedMultiply(tbuf[30], 5352) - temp;
                            temp = fixedMultiply(tbuf[60] + tbuf[62], 1567);
                            tbuf[58] = fixedMultiply(tbuf[58], 2896);
                            tbuf[60] = -fixedMultiply(tbuf[60], 2217) - temp;
                            tbuf[61] = fixedMultiply(tbuf[61], 2896);
                            tbuf[62] = fixedMultiply(tbuf[62], 5352) - temp;

                            // Rows 2 and 5 use a second constant set, and some entries are doubled
                            // by a shift instead of a multiply.
                            temp = fixedMultiply(tbuf[20] + tbuf[22], 2217);
                            tbuf[16] = fixedMultiply(tbuf[16], 2896);
                            tbuf[17] = fixedMultiply(tbuf[17], 2896);
                            tbuf[18] <<= 1;
                            tbuf[19] = fixedMultiply(tbuf[19], 2896);
                            tbuf[20] = -fixedMultiply(tbuf[20], 3135) - temp;
                            tbuf[21] <<= 1;
                            tbuf[22] = fixedMultiply(tbuf[22], 7568) - temp;
                            tbuf[23] = fixedMultiply(tbuf[23], 2896);
                            temp = fixedMultiply(tbuf[44] + tbuf[46], 2217);
                            tbuf[40] = fixedMultiply(tbuf[40], 2896);
                            tbuf[41] = fixedMultiply(tbuf[41], 2896);
                            tbuf[42] <<= 1;
                            tbuf[43] = fixedMultiply(tbuf[43], 2896);
                            tbuf[44] = -fixedMultiply(tbuf[44], 3135) - temp;
                            tbuf[45] <<= 1;
                            tbuf[46] = fixedMultiply(tbuf[46], 7568) - temp;
                            tbuf[47] = fixedMultiply(tbuf[47], 2896);
                            // The old tbuf[32] is kept in temp because both new values of 32 and
                            // 48 are computed from it.
                            temp = tbuf[32];
                            tbuf[32] = -fixedMultiply(temp, 3784) - fixedMultiply(tbuf[48], 1567);
                            tbuf[48] = -fixedMultiply(temp, 1567) + fixedMultiply(tbuf[48], 3784);
                            // When entries 33 to 39 are all zero this branch gives the same values
                            // as the general branch below, with the multiplies by zero taken out:
                            // the general form of m, n, p, q, r and s reduces to e, f, g and
                            // hTemp.
                            if (tbuf[33] == 0 && tbuf[34] == 0 && tbuf[35] == 0 && tbuf[36] == 0
                                    && tbuf[37] == 0 && tbuf[38] == 0 && tbuf[39] == 0) {
                                tbuf[33] = -fixedMultiply(tbuf[49], 1567);
                                tbuf[49] = fixedMultiply(tbuf[49], 3784);
                                tbuf[34] = -fixedMultiply(tbuf[50], 2217);
                                tbuf[50] = fixedMultiply(tbuf[50], 5352);
                                tbuf[35] = -fixedMultiply(tbuf[51], 1567);
                                tbuf[51] = fixedMultiply(tbuf[51], 3784);
                                tbuf[37] = -fixedMultiply(tbuf[53], 2217);
                                tbuf[53] = fixedMultiply(tbuf[53], 5352);
                                tbuf[39] = -fixedMultiply(tbuf[55], 1567);
                                tbuf[55] = fixedMultiply(tbuf[55], 3784);
                                int e = fixedMultiply(tbuf[52] - tbuf[54], 2896);
                                int f = fixedMultiply(-tbuf[52] - tbuf[54], 2896);
                                int g = tbuf[54] << 1;
                                int hTemp = -tbuf[52] << 1;
                                tbuf[36] = e + g;
                                tbuf[38] = f - hTemp;
                                tbuf[52] = f + hTemp;
                                tbuf[54] = -e + g;
                            } else {
                                temp = tbuf[33];
                                tbuf[33] = -fixedMultiply(temp, 3784) - fixedMultiply(tbuf[49], 1567);
                                tbuf[49] = -fixedMultiply(temp, 1567) + fixedMultiply(tbuf[49], 3784);
                                temp = tbuf[34];
                                tbuf[34] = -fixedMultiply(temp, 5352) - fixedMultiply(tbuf[50], 2217);
                                tbuf[50] = -fixedMultiply(temp, 2217) + fixedMultiply(tbuf[50], 5352);
                                temp = tbuf[35];
                                tbuf[35] = -fixedMultiply(temp, 3784) - fixedMultiply(tbuf[51], 1567);
                                tbuf[51] = -fixedMultiply(temp, 1567) + fixedMultiply(tbuf[51], 3784);
                                temp = tbuf[37];
                                tbuf[37] = -fixedMultiply(temp, 5352) - fixedMultiply(tbuf[53], 2217);
                                tbuf[53] = -fixedMultiply(temp, 2217) + fixedMultiply(tbuf[53], 5352);
                                temp = tbuf[39];
                                tbuf[39] = -fixedMultiply(temp, 3784) - fixedMultiply(tbuf[55], 1567);
                                tbuf[55] = -fixedMultiply(temp, 1567) + fixedMultiply(tbuf[55], 3784);
                                int m = tbuf[36] - tbuf[54];
                                int n = tbuf[38] + tbuf[52];
                                int p = fixedMultiply(m + n, 2896);
                                int q = fixedMultiply(m - n, 2896);
                                int r = (tbuf[36] + tbuf[54]) << 1;
                                int s = (tbuf[38] - tbuf[52]) << 1;
                                tbuf[36] = p + r;
                                tbuf[38] = q - s;
                                tbuf[52] = q + s;
                                tbuf[54] = -p + r;
                            }

                            // IDCT final pass (rows)
                            for (int row = 0; row < 64; row += 8) {
                                // Final butterfly per row, combining the partial terms into the
                                // eight outputs in place.
                                int u1 = tbuf[row + 7];
                                int u2 = tbuf[row + 6] - tbuf[row + 7];
                                int u3 = u2 - tbuf[row + 5];
                                int u4 = tbuf[row + 0] - tbuf[row + 1];
                                int u5 = u4 + tbuf[row + 2] - tbuf[row + 3];
                                int u6 = u4 - tbuf[row + 2] + tbuf[row + 3];
                                int u7 = tbuf[row + 0] + tbuf[row + 1];
                                int u8 = u7 + tbuf[row + 3];
                                int u9 = u7 - tbuf[row + 3];
                                int u10 = tbuf[row + 4] - u3;
                                tbuf[row + 0] = u8 + u1;
                                tbuf[row + 1] = u5 + u2;
                                tbuf[row + 2] = u6 - u3;
                                tbuf[row + 3] = u9 - u10;
                                tbuf[row + 4] = u9 + u10;
                                tbuf[row + 5] = u6 + u3;
                                tbuf[row + 6] = u5 - u2;
                                tbuf[row + 7] = u8 - u1;
                            }

                            // IDCT final pass (columns)
                            for (int col = 0; col < 8; col++) {
                                // The same butterfly per column produces the spatial values, still
                                // scaled up by 2^11.
                                int u1 = tbuf[col + 56];
                                int u2 = tbuf[col + 48] - tbuf[col + 56];
                                int u3 = u2 - tbuf[col + 40];
                                int u4 = tbuf[col + 0] - tbuf[col + 8];
                                int u5 = u4 + tbuf[col + 16] - tbuf[col + 24];
                                int u6 = u4 - tbuf[col + 16] + tbuf[col + 24];
                                int u7 = tbuf[col + 0] + tbuf[col + 8];
                                int u8 = u7 + tbuf[col + 24];
                                int u9 = u7 - tbuf[col + 24];
                                int u10 = tbuf[col + 32] - u3;
                                tbuf[col + 0] = u8 + u1;
                                tbuf[col + 8] = u5 + u2;
                                tbuf[col + 16] = u6 - u3;
                                tbuf[col + 24] = u9 - u10;
                                tbuf[col + 32] = u9 + u10;
                                tbuf[col + 40] = u6 + u3;
                                tbuf[col + 48] = u5 - u2;
                                tbuf[col + 56] = u8 - u1;
                            }

                            // Store pixels
                            for (int i = 0; i < 64; ) {
                                // Each value is shifted down by 11 and offset by 128 + 256, so it
                                // indexes clampTable at value+384. The lookup stays in the
                                // 768-entry range for shifted values from -384 to 383. Each
                                // 8-sample row then moves one buffer row down by bufStep.
                                buffer[bufIndex]     = (byte) clampTable[(tbuf[i++] >> 11) + 128 + 256];
                                buffer[bufIndex + 1] = (byte) clampTable[(tbuf[i++] >> 11) + 128 + 256];
                                buffer[bufIndex + 2] = (byte) clampTable[(tbuf[i++] >> 11) + 128 + 256];
                                buffer[bufIndex + 3] = (byte) clampTable[(tbuf[i++] >> 11) + 128 + 256];
                                buffer[bufIndex + 4] = (byte) clampTable[(tbuf[i++] >> 11) + 128 + 256];
                                buffer[bufIndex + 5] = (byte) clampTable[(tbuf[i++] >> 11) + 128 + 256];
                                buffer[bufIndex + 6] = (byte) clampTable[(tbuf[i++] >> 11) + 128 + 256];
                                buffer[bufIndex + 7] = (byte) clampTable[(tbuf[i++] >> 11) + 128 + 256];
                                bufIndex += bufStep;
                            }
                        }

                        // Both counters advance for stored and dropped blocks alike, so the row
                        // still ends after its padding blocks.
                        blocksDecoded[compIndex]++;
                        mcusLeft--;
                        if (mcusLeft == 0) {
                            // Full row decoded: convert YCbCr to RGB and write to pixel buffer
                            int mcuRowHeight = maxVSampling << 3;
                            int startY = mcuRowHeight * mcuRow;
                            // 21.11 fixed-point sample positions and steps per component
                            int[] rowPos = new int[3];
                            int[] rowStep = new int[3];
                            int[] colPos = new int[3];
                            int[] colStep = new int[3];
                            if (componentCount == 3) {
                                rowPos[0] = 0;
                                // Fixed-point steps with 11 fractional bits: chroma with v=1 and
                                // maxV=2 steps 2048/2 = 1024, half a row per line, so each chroma
                                // row serves two output lines.
                                rowStep[0] = (vSampling[0] << 11) / maxVSampling;
                                colStep[0] = (hSampling[0] << 11) / maxHSampling;
                                rowPos[1] = 0;
                                rowStep[1] = (vSampling[1] << 11) / maxVSampling;
                                colStep[1] = (hSampling[1] << 11) / maxHSampling;
                                rowPos[2] = 0;
                                rowStep[2] = (vSampling[2] << 11) / maxVSampling;
                                colStep[2] = (hSampling[2] << 11) / maxHSampling;
                            }
                            for (int y = 0; y < mcuRowHeight; y++) {
                                // Lines below the image height are padding and are not written.
                                if (startY + y < height) {
                                    if (componentCount == 3) {
                                        int destOffset = (startY + y) * width;
                                        // The source row index is the integer part of the row
                                        // position, then times the row width in bytes (stride
                                        // times 8).
                                        int yIdx = (rowPos[0] >> 11) * componentStride[0] << 3;
                                        rowPos[0] += rowStep[0];
                                        colPos[0] = 0;
                                        int cbOffset = (rowPos[1] >> 11) * componentStride[1] << 3;
                                        rowPos[1] += rowStep[1];
                                        colPos[1] = 0;
                                        int crOffset = (rowPos[2] >> 11) * componentStride[2] << 3;
                                        rowPos[2] += rowStep[2];
                                        colPos[2] = 0;
                                        // Horizontal 2:1 chroma: each Cb/Cr pair is shared by two
                                        // adjacent luma samples, so the chroma terms are worked
                                        // out once per pair.
                                        if (hSampling[0] == 2 && hSampling[1] == 1 && hSampling[2] == 1) {
                                            // Fast path: horizontal 2x sampling
                                            int pixelPairsPerRow = width >> 1;
                                            for (int p = 0; p < pixelPairsPerRow; p++) {
                                                int y1 = componentBuffers[0][yIdx + (p << 1)] & 0xFF;
                                                int y2 = componentBuffers[0][yIdx + (p << 1) + 1] & 0xFF;
                                                int cb = componentBuffers[1][cbOffset + p] & 0xFF;
                                                int cr = componentBuffers[2][crOffset + p] & 0xFF;
                                                int crR = crRedTable[cr];
                                                int cbB = cbBlueTable[cb];
                                                // The table lookups use the raw 0-255 values, and
                                                // only the green term uses the values centred on
                                                // 128.
                                                cb -= 128;
                                                cr -= 128;
                                                int cbCrG = (cb * 705 + cr * 1463) >> 11;
                                                int r1 = clampTable[y1 + crR + 256];
                                                int g1 = clampTable[y1 - cbCrG + 256];
                                                int b1 = clampTable[y1 + cbB + 256];
                                                // Channels are packed as 0xRRGGBB, with each
                                                // component looked up at value+256 in clampTable.
                                                pixels[destOffset++] = r1 << 16 | g1 << 8 | b1;
                                                int r2 = clampTable[y2 + crR + 256];
                                                int g2 = clampTable[y2 - cbCrG + 256];
                                                int b2 = clampTable[y2 + cbB + 256];
                                                pixels[destOffset++] = r2 << 16 | g2 << 8 | b2;
                                            }
                                            // For an odd width the last pixel uses chroma sample
                                            // (width-1)>>1 after the pairs loop.
                                            if ((width & 1) != 0) {
                                                int y1 = componentBuffers[0][yIdx + width - 1] & 0xFF;
                                                int cb = componentBuffers[1][cbOffset + (width - 1 >> 1)] & 0xFF;
                                                int cr = componentBuffers[2][crOffset + (width - 1 >> 1)] & 0xFF;
                                                int b1 = clampTable[y1 + cbBlueTable[cb] + 256];
                                                cb -= 128;
                                                cr -= 128;
                                                int g1 = clampTable[y1 - ((cb * 705 + cr * 1463) >> 11) + 256];
                                                // cr was already lowered by 128 here, so adding 128
                                                // back restores the raw index into crRedTable.
                                                int r1 = clampTable[y1 + crRedTable[cr + 128] + 256];
                                                pixels[destOffset] = r1 << 16 | g1 << 8 | b1;
                                            }
                                        } else if (hSampling[0] == 1 && hSampling[1] == 1 && hSampling[2] == 1) {
                                            // Fast path: no horizontal subsampling
                                            for (int x = 0; x < width; x++) {
                                                int y1 = componentBuffers[0][yIdx + x] & 0xFF;
                                                int cb = componentBuffers[1][cbOffset + x] & 0xFF;
                                                int cr = componentBuffers[2][crOffset + x] & 0xFF;
                                                int b1 = clampTable[y1 + cbBlueTable[cb] + 256];
                                                int g1 = clampTable[y1 - ((705 * (cb - 128) + 1463 * (cr - 128)) >> 11) + 256];
                                                int r1 = clampTable[y1 + crRedTable[cr] + 256];
                                                pixels[destOffset++] = r1 << 16 | g1 << 8 | b1;
                                            }
                                        } else {
                                            // General path with arbitrary sampling
                                            for (int x = 0; x < width; x++) {
                                                // General sampling: each component's column position
                                                // advances by its own fixed-point step, so it reads
                                                // sample colPos>>11 for each output pixel.
                                                int yVal = componentBuffers[0][yIdx + (colPos[0] >> 11)] & 0xFF;
                                                colPos[0] += colStep[0];
                                                int cbVal = componentBuffers[1][cbOffset + (colPos[1] >> 11)] & 0xFF;
                                                colPos[1] += colStep[1];
                                                int crVal = componentBuffers[2][crOffset + (colPos[2] >> 11)] & 0xFF;
                                                colPos[2] += colStep[2];
                                                int b1 = clampTable[yVal + cbBlueTable[cbVal] + 256];
                                                int g1 = clampTable[yVal - ((705 * (cbVal - 128) + 1463 * (crVal - 128)) >> 11) + 256];
                                                int r1 = clampTable[yVal + crRedTable[crVal] + 256];
                                                pixels[destOffset++] = r1 << 16 | g1 << 8 | b1;
                                            }
                                        }
                                    } else {
                                        for (int x = 0; x < width; x++) {
                                            // Single-component output: buffer row y gives the grey
                                            // value, and multiplying by 0x10101 copies the byte
                                            // into all three channels, so 0x80 gives 0x808080.
                                            pixels[(startY + y) * width + x] = (componentBuffers[0][(y * componentStride[0] << 3) + x] & 0xFF) * 0x10101;
                                        }
                                    }
                                }
                            }
                            mcuRow++;
                            // Row limits: interleaved scans have paddedHeight/(8*maxV) MCU rows,
                            // and single-component scans have their own height in blocks,
                            // ((v*height+maxV-1)/maxV+7)>>3; height 75 with v=1 and maxV=2 gives
                            // (38+7)>>3 = 5.
                            if (scanComponentCount > 1 && mcuRow >= paddedHeight / (8 * maxVSampling)
                                    || scanComponentCount == 1 && mcuRow >= (vSampling[compIndex] * height + maxVSampling - 1) / maxVSampling + 7 >> 3) {
                                // Once the last row is done, control returns to the marker search
                                // for the next scan or the end marker.
                                state = 2;
                                break;
                            }
                            // Sets up the counters for the next MCU row.
                            computeMcuCount();
                        }
                        blockIndex++;
                        // Interleaved scans take v*h blocks of one component before moving to the
                        // next; a single-component scan treats every block as a whole MCU.
                        if (blockIndex >= vSampling[compIndex] * hSampling[compIndex] || scanComponentCount == 1) {
                            blockIndex = 0;
                            scanIndex++;
                            if (scanIndex >= scanComponentCount) {
                                scanIndex = 0;
                                mcuIndex++;
                            }
                        }
                        // Restart marker handling
                        if (mcuIndex == restartInterval && restartInterval > 0) {
                            // At the interval, the predictors and bit buffer are reset, which
                            // drops any padding bits before the restart marker.
                            mcuIndex = 0;
                            resetEntropy();
                            state = 5; // Wait for restart marker
                            break;
                        }
                    }
                    continue;

                case 5: // Wait for restart marker (0xFFD0-0xFFD7)
                    while (state == 5) {
                        if (remaining < 2) {
                            return remaining;
                        }
                        // A lone 0xFF or stuffed 0xFF00 does not end the wait; other bytes are
                        // passed over one at a time.
                        if ((data[pos] & 0xFF) == 255 && data[pos + 1] != 0) {
                            // Check if it's a RSTn marker (0xD0-0xD7)
                            if ((data[pos + 1] & 0xFF) >= 208 && (data[pos + 1] & 0xFF) <= 215) {
                                // A restart marker (0xD0 to 0xD7) is consumed and block decoding
                                // resumes.
                                state = 4;
                                pos += 2;
                                remaining -= 2;
                                break;   // back to case 4
                            } else {
                                // Any other marker is left unconsumed, so the marker search
                                // handles it, for example an end marker.
                                state = 2;
                                break;
                            }
                        } else {
                            pos++;
                            remaining--;
                        }
                    }
                    continue;

                case 6: // EOI received, done
                    return 0;

                default:
                    continue;
            }
        }

        // -2 only signals incomplete data; the caller receives the unconsumed byte count instead.
        if (result == -2) {
            return remaining;
        } else {
            return result;
        }
    }

    // -------------------------------------------------------------------------
    //  Helper methods
    // -------------------------------------------------------------------------

    public void resetEntropy() {
        // Called at each frame, scan and restart boundary, so a DC difference never carries over
        // one and no stale bits are read.
        for (int i = 0; i < 4; i++) {
            dcPredictor[i] = 0;
        }
        bitBuffer = 0;
        bitCount = 0;
    }

    /**
     * Returns the next numBits bits as an unsigned value, most significant first, or -2 when the
     * buffer cannot be filled before a marker or the end of input. On failure nothing is consumed.
     */
    public int readBits(int numBits) {
        if (numBits == 0) {
            return 0;
        }
        if (bitCount < numBits) {
            fillBitBuffer();
            if (bitCount < numBits) {
                return -2;
            }
        }
        // With bits 101 on top, asking for 3 gives 5, and the buffer shifts left so the next bit
        // moves to the top.
        int result = bitBuffer >>> 32 - numBits;
        bitBuffer <<= numBits;
        bitCount -= numBits;
        return result;
    }

    /**
     * Turns an amplitude of numBits bits into a signed value: values below 2^(numBits-1) are
     * negative. With numBits 3, value 2 gives 2-8+1 = -5 and value 5 stays 5. With numBits 0 the
     * shift count -1 wraps to 31, the bound is negative, and 0 is returned unchanged.
     */
    public static int extend(int numBits, int value) {
        if (value < 1 << numBits - 1) {
            return value + (-1 << numBits) + 1;
        }
        return value;
    }

    /**
     * Returns the next symbol from the given table. If 8 bits are buffered, the 512-entry lookup
     * handles codes up to 8 bits in one step. Longer codes, or fewer than 8 bits left before a
     * marker or the end of input, go to the bit-by-bit slow decoder.
     */
    public int decodeHuffman(int table) {
        if (bitCount < 8) {
            fillBitBuffer();
            if (bitCount < 8) {
                return decodeHuffmanSlow(table, 1);
            }
        }
        // The top 8 buffered bits index the lookup, which gives the code length and, from the
        // upper half, the symbol.
        int peek = bitBuffer >>> 24;
        byte len = huffLookup[table][peek];
        if (len <= 8) {
            bitBuffer <<= len;
            bitCount -= len;
            return huffLookup[table][256 | peek] & 0xFF;
        }
        // A length entry of 9 means no code of up to 8 bits matches, so the first 9 bits are read
        // at once.
        return decodeHuffmanSlow(table, 9);
    }

    /**
     * Reads initialBits bits, then adds one bit at a time while the code exceeds the largest code
     * of its length. The symbol index is that length's first index plus the code's distance from
     * the first code of the length. It returns -2 if the input runs out before a full code is
     * read.
     */
    private int decodeHuffmanSlow(int table, int initialBits) {
        int length = initialBits - 1;
        int code = readBits(initialBits);
        if (code < 0) {
            return code;
        }
        // The search stops after 16 bits, the longest code length the tables hold.
        while (length < 16 && code > huffMaxCode[table][length]) {
            length++;
            int bit = readBits(1);
            if (bit < 0) {
                return bit;
            }
            code = code << 1 | bit;
        }
        int index = huffValIndex[table][length];
        index += code - huffFirstCode[table][length];
        return huffValues[table][index] & 0xFF;
    }

    /**
     * Appends whole bytes below the valid bits until more than 24 are held or input ends. A 0xFF
     * byte is taken only when 0x00 follows; its stuffed 0x00 is skipped. At any other 0xFF, or a
     * 0xFF that is the last byte, filling stops, so a marker is never read as data.
     */
    private void fillBitBuffer() {
        while (bitCount <= 24 && remaining > 0) {
            int b = data[pos] & 0xFF;
            if (b == 255) {
                if (remaining < 2 || data[pos + 1] != 0) {
                    return;
                }
                pos++;
                remaining--;
            }
            pos++;
            remaining--;
            // With bitCount 0 the byte goes into bits 31 to 24, and with bitCount 8 into bits 23
            // to 16.
            bitBuffer |= b << 24 - bitCount;
            bitCount += 8;
        }
    }

    /**
     * Fixed-point product that drops the low 8 bits of a and 3 of b before multiplying; 1024 and
     * 2896 give 4 * 362 = 1448.
     */
    public static int fixedMultiply(int a, int b) {
        return (a >> 8) * (b >> 3);
    }
}
