package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

// Reads a gzip stream (RFC 1952) and gives the inflated bytes (RFC 1951).
// The whole member is inflated on the first read.
public class GzInputStream extends InputStream {

	private static final int[] LENGTH_BASE = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
			35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258 };
	private static final int[] LENGTH_EXTRA = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
			3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0 };
	private static final int[] DIST_BASE = { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
			257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577 };
	private static final int[] DIST_EXTRA = { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
			7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13 };
	private static final int[] CODE_LENGTH_ORDER = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };

	private InputStream in;
	private int compressedLength;
	private byte[] output = null;
	private int outputLength = 0;
	private int position = 0;

	private int bitBuffer = 0;
	private int bitCount = 0;

	// a Huffman decoding table: counts per code length and the symbols in code order
	private static class Huffman {
		int[] counts = new int[16];
		int[] symbols;

		Huffman(int[] lengths, int offset, int n) {
			symbols = new int[n];
			for (int i = 0; i < n; i++) {
				counts[lengths[offset + i]]++;
			}
			counts[0] = 0;
			int[] offs = new int[16];
			for (int i = 1; i < 16; i++) {
				offs[i] = offs[i - 1] + counts[i - 1];
			}
			for (int i = 0; i < n; i++) {
				if (lengths[offset + i] != 0) {
					symbols[offs[lengths[offset + i]]++] = i;
				}
			}
		}
	}

	public GzInputStream(InputStream in, int compressedLength) {
		this.in = in;
		this.compressedLength = compressedLength;
	}

	public int read() throws IOException {
		inflateAll();
		if (position >= outputLength) {
			return -1;
		}
		return output[position++] & 0xFF;
	}

	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		inflateAll();
		if (position >= outputLength) {
			return -1;
		}
		int n = Math.min(len, outputLength - position);
		System.arraycopy(output, position, b, off, n);
		position += n;
		return n;
	}

	public int available() throws IOException {
		inflateAll();
		return outputLength - position;
	}

	public void close() throws IOException {
		in.close();
		output = null;
	}

	private int readByte() throws IOException {
		int b = in.read();
		if (b == -1) {
			throw new IOException("unexpected end of gzip data");
		}
		return b;
	}

	private void skipHeader() throws IOException {
		if (readByte() != 0x1F || readByte() != 0x8B) {
			throw new IOException("not gzip data");
		}
		if (readByte() != 8) {
			throw new IOException("unknown compression method");
		}
		int flags = readByte();
		for (int i = 0; i < 6; i++) {
			readByte();
		}
		if ((flags & 4) != 0) {
			int extra = readByte() | (readByte() << 8);
			for (int i = 0; i < extra; i++) {
				readByte();
			}
		}
		if ((flags & 8) != 0) {
			while (readByte() != 0) {
			}
		}
		if ((flags & 16) != 0) {
			while (readByte() != 0) {
			}
		}
		if ((flags & 2) != 0) {
			readByte();
			readByte();
		}
	}

	private int bits(int n) throws IOException {
		while (bitCount < n) {
			bitBuffer |= readByte() << bitCount;
			bitCount += 8;
		}
		int value = bitBuffer & ((1 << n) - 1);
		bitBuffer >>>= n;
		bitCount -= n;
		return value;
	}

	private int decode(Huffman h) throws IOException {
		int code = 0;
		int first = 0;
		int index = 0;
		for (int len = 1; len < 16; len++) {
			code |= bits(1);
			int count = h.counts[len];
			if (code - count < first) {
				return h.symbols[index + (code - first)];
			}
			index += count;
			first += count;
			first <<= 1;
			code <<= 1;
		}
		throw new IOException("bad Huffman code");
	}

	private void put(int b) {
		if (outputLength == output.length) {
			byte[] bigger = new byte[output.length * 2];
			System.arraycopy(output, 0, bigger, 0, outputLength);
			output = bigger;
		}
		output[outputLength++] = (byte) b;
	}

	private void inflateAll() throws IOException {
		if (output != null) {
			return;
		}
		output = new byte[Math.max(1024, compressedLength * 4)];
		skipHeader();
		int last;
		do {
			last = bits(1);
			int type = bits(2);
			if (type == 0) {
				stored();
			} else if (type == 1) {
				int[] lengths = new int[288 + 30];
				for (int i = 0; i < 144; i++) {
					lengths[i] = 8;
				}
				for (int i = 144; i < 256; i++) {
					lengths[i] = 9;
				}
				for (int i = 256; i < 280; i++) {
					lengths[i] = 7;
				}
				for (int i = 280; i < 288; i++) {
					lengths[i] = 8;
				}
				for (int i = 288; i < 318; i++) {
					lengths[i] = 5;
				}
				codes(new Huffman(lengths, 0, 288), new Huffman(lengths, 288, 30));
			} else if (type == 2) {
				dynamic();
			} else {
				throw new IOException("bad block type");
			}
		} while (last == 0);
	}

	private void stored() throws IOException {
		bitBuffer = 0;
		bitCount = 0;
		int len = readByte() | (readByte() << 8);
		int nlen = readByte() | (readByte() << 8);
		if (len != (~nlen & 0xFFFF)) {
			throw new IOException("bad stored block");
		}
		for (int i = 0; i < len; i++) {
			put(readByte());
		}
	}

	private void dynamic() throws IOException {
		int nlen = bits(5) + 257;
		int ndist = bits(5) + 1;
		int ncode = bits(4) + 4;
		int[] lengths = new int[320];
		for (int i = 0; i < ncode; i++) {
			lengths[CODE_LENGTH_ORDER[i]] = bits(3);
		}
		Huffman lencode = new Huffman(lengths, 0, 19);
		int[] all = new int[nlen + ndist];
		int index = 0;
		while (index < nlen + ndist) {
			int symbol = decode(lencode);
			if (symbol < 16) {
				all[index++] = symbol;
			} else {
				int value = 0;
				int repeat;
				if (symbol == 16) {
					if (index == 0) {
						throw new IOException("bad repeat");
					}
					value = all[index - 1];
					repeat = 3 + bits(2);
				} else if (symbol == 17) {
					repeat = 3 + bits(3);
				} else {
					repeat = 11 + bits(7);
				}
				if (index + repeat > nlen + ndist) {
					throw new IOException("too many lengths");
				}
				while (repeat-- > 0) {
					all[index++] = value;
				}
			}
		}
		codes(new Huffman(all, 0, nlen), new Huffman(all, nlen, ndist));
	}

	private void codes(Huffman lencode, Huffman distcode) throws IOException {
		while (true) {
			int symbol = decode(lencode);
			if (symbol < 256) {
				put(symbol);
			} else if (symbol == 256) {
				return;
			} else {
				symbol -= 257;
				if (symbol >= 29) {
					throw new IOException("bad length code");
				}
				int len = LENGTH_BASE[symbol] + bits(LENGTH_EXTRA[symbol]);
				int dsym = decode(distcode);
				if (dsym >= 30) {
					throw new IOException("bad distance code");
				}
				int dist = DIST_BASE[dsym] + bits(DIST_EXTRA[dsym]);
				if (dist > outputLength) {
					throw new IOException("distance too far back");
				}
				for (int i = 0; i < len; i++) {
					put(output[outputLength - dist]);
				}
			}
		}
	}
}
