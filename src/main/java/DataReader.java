/**
 * Reads the big-endian fields of one received frame. A read past the end gives 0 (or "");
 * eof turns true once every byte has been read.
 */
public final class DataReader {

	final int opcode;
	private final byte[] data;
	private int pos;
	public boolean eof;

	DataReader(int opcode, byte[] data) {
		this.opcode = opcode;
		this.data = data;
		// An empty frame is at its end from the start.
		eof = data.length == 0;
	}

	private int next() {
		// Past the end the position still moves on, so every later read also gives 0.
		int b = pos < data.length ? data[pos] & 0xFF : 0;
		pos++;
		eof = pos >= data.length;
		return b;
	}

	public byte readByte() {
		return (byte) next();
	}

	public int readUnsignedByte() {
		return next();
	}

	public short readShort() {
		// Java evaluates operands left to right, so the high byte is read first: 0x01, 0x02 gives
		// 258.
		return (short) (next() << 8 | next());
	}

	public int readUShort() {
		return next() << 8 | next();
	}

	public int readInt() {
		return next() << 24 | next() << 16 | next() << 8 | next();
	}

	public long readLong() {
		// The low half is masked so that its sign does not fill the high 32 bits.
		return (long) readInt() << 32 | readInt() & 0xFFFFFFFFL;
	}

	/** A byte count, then that many bytes of UTF-8 (mode 0). */
	public String readString(int mode, int length) {
		// A bad length uses up the rest of the frame and gives "".
		if (length < 0 || pos + length > data.length) {
			pos = data.length;
			eof = true;
			return "";
		}
		String s;
		try {
			s = new String(data, pos, length, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			s = new String(data, pos, length);
		}
		pos += length;
		eof = pos >= data.length;
		return s;
	}

	/** DataOutputStream.writeUTF format: ushort length, then modified UTF-8. */
	public String readUTF() {
		int length = readUShort();
		StringBuffer sb = new StringBuffer(length);
		int end = pos + length;
		// Stops at the end of the data even when the length asks for more.
		while (pos < end && pos < data.length) {
			int c = next();
			// The lead byte picks the 3-byte or 2-byte form. The continuation bytes are taken
			// without checking.
			if (c >= 0xE0)
				c = (c & 0x0F) << 12 | (next() & 0x3F) << 6 | next() & 0x3F;
			else if (c >= 0xC0)
				c = (c & 0x1F) << 6 | next() & 0x3F;
			sb.append((char) c);
		}
		return sb.toString();
	}

	public String readUtf() {
		return readUTF();
	}

	/** A signed short, e.g. an icon id. */
	public int readValue() {
		return readShort();
	}

	/** An int count of seconds, returned in milliseconds; 0 = no limit. */
	public int readDuration() {
		// 60 gives 60000. More than 2147483 seconds overflows the int.
		return readInt() * 1000;
	}
}
