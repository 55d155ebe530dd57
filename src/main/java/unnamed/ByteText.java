/*
 * Holds text as a byte array with a per-instance coder: either two bytes per char, high byte
 * first, or one byte per char. Mutable instances, created with a capacity, are written in place by
 * the append methods, setCharAt and setLength, which do nothing on immutable ones. concat, format
 * and copy return new immutable texts whose coder is two-byte when an input needs it. copyChars
 * does every bulk copy, and SceneFactory.encodeUnit and decodeUnit map chars above 0x7F in and out
 * of one-byte storage.
 */
package unnamed;

public final class ByteText {
	/*
	 * coder property
	 * 0x80, 0x00 - utf-16
	 * 0x80, 0x01 - Latin-1
	 * 0x00, 0x00 - utf-16 immutable
	 * 0x00, 0x01 - Latin-1 immutable
	 */

	byte[] data;
	/**
	 * offset is the byte index of char 0; length counts chars, and being a short it wraps above
	 * 32767.
	 */
	int offset;
	short length;
	byte coder;
	private byte[] digitBuffer;

	public ByteText() {

	}

	/**
	 * Gives immutable one-byte text: coder 1 without the 0x80 flag.
	 */
	public ByteText(String string) {
		coder = 1; //Latin-1
		offset = 0;
		length = (short) string.length();
		data = new byte[length];
		for (int i = 0; i < length; i++) {
			data[i] = (byte) (string.charAt(i) > 0x7F ? SceneFactory.encodeUnit((short) string.charAt(i)) : string.charAt(i));
			string.charAt(i);

		}
	}

	/**
	 * coderType 0 allocates two bytes per char; the append methods never grow data, so capacity
	 * must cover every later append.
	 */
	public ByteText(int capacity, int coderType) {
		coder = (byte) (coderType | 0x80); //mutable
		data = new byte[coderType == 0? capacity << 1: capacity];
		offset = 0;
		length = 0;
	}

	public final boolean isMutable() {
		// Bit 0x80 marks a mutable text; the low bits give the storage width.
		if ((coder & 0x80) != 0) {
			return true;
		}
		return false;
	}

	//Append one ByteText to this
	public final ByteText append(ByteText byteText) {
		if (!isMutable()) {
			return this;
		}
		// A two-byte source cannot go into one-byte storage, so that case returns this unchanged;
		// one-byte sources fit either coder.
		byte thisCoder = (byte) (coder & 0x7F);
		byte toCopyCoder = (byte) (byteText.coder & 0x7F);
		if (toCopyCoder != thisCoder && toCopyCoder != 1) {
			if (thisCoder != 0) {
				return this;
			}
		}

		// Writing starts after the bytes in use: length times the bytes per char.
		int usedBytes = 0;
		if (thisCoder == 0) {
			usedBytes = this.length << 1;
		} else {
			usedBytes = this.length;
		}
		copyChars(byteText.data, byteText.offset, this.data, this.offset + usedBytes, byteText.length, toCopyCoder, thisCoder);
		length += byteText.length;
		return this;
	}

	public final ByteText appendString(String string) {
		if (!isMutable()) {
			return this;
		}
		// length is raised first, and setCharAt writes by position without checking length.
		short pos = length;
		length += string.length();
		for (int i = 0; i < string.length(); i++) {
			setCharAt(pos + i, string.charAt(i));
		}
		return this;
	}

	public final ByteText appendInt(int value) {
		if (!isMutable()) {
			return this;
		}
		if (digitBuffer == null) {
			digitBuffer = new byte[11]; //min -2^31 = -2147483648
		}
		int first = 10;
		// A long lets -2147483648 be negated without overflow.
		long v = value;
		if (value < 0) {
			v = -v;
		}
		for (int j = 10; j >= 0; j--) {
			// Fills all eleven slots from the right, so first ends on the leftmost non-zero digit. For
			// -305 the digits land at 8..10, the sign goes to 7 and len is 4. For 0, first stays 10
			// and "0" is written.
			digitBuffer[j] = (byte) ((v % 10) | '0');
			v /= 10;
			if (digitBuffer[j] != '0') {
				first = j;
			}
		}
		if (value < 0) {
			digitBuffer[--first] = '-';
		}
		short len = (short) (11 - first);

		byte thisCoder = (byte) (coder & 0x7F);
		int usedBytes = 0;
		if (thisCoder == 0) {
			usedBytes = length << 1;
		} else {
			usedBytes = length;
		}
		// Digits are ASCII, so they are copied as a one-byte source and widened when this text is
		// two-byte.
		copyChars(digitBuffer, first, this.data, offset + usedBytes, len, 1/*Latin-1*/, thisCoder);
		length += len;
		return this;
	}

	public final void setCharAt(int pos, char c) {
		if (!isMutable()) {
			return;
		}

		short v = (short) c;
		byte thisCoder = (byte) (coder & 0x7F);
		// In one-byte storage, chars above 0x7F pass through SceneFactory.encodeUnit; charAt reverses
		// this with decode.
		if (v > 0x7F && thisCoder != 0) { //Letter is too big for literal enconding
			v = SceneFactory.encodeUnit(v);
		}
		// pos counts chars; two-byte storage writes the high byte first.
		int i = offset;
		if (thisCoder == 0) {
			i += (pos << 1);
		} else {
			i += (pos);
		}
		for (int j = 0; j < (thisCoder == 0? 2: 1); j++) {
			if (j == 0 && thisCoder == 0) {
				data[i] = (byte) (v >> 8);
			} else {
				data[i] = (byte) v;
			}
			i++;
		}
	}

	public final char charAt(int index) {
		short v = rawCharAt(index);

		if (v > 0x7F && (coder & 0x7F) != 0) {
			v = SceneFactory.decodeUnit(v);
		}
		return (char) v;
	}

	/**
	 * Returns the stored unit without decoding.
	 */
	final short rawCharAt(int index) {
		short v = 0;
		if ((coder & 0x7F) == 0) {
			int i = offset + (index << 1);
			v = (short)(((data[i++] & 0xFF) << 8) | (data[i] & 0xFF));
		} else {
			v = (short) (data[offset + index] & 0xFF);
		}
		return v;
	}

	/**
	 * Replaces \N with args[N - '0'] for N from '0' to 'Z'. Two backslashes give one, and a
	 * backslash before any other char, or at the end, stays literal. "a\0b" with args[0] "XY"
	 * gives "aXYb". The result is immutable, and it is two-byte when this text is or when a
	 * non-null arg is.
	 */
	public final ByteText format(ByteText[] args) {
		byte thisCoder = (byte) (coder & 0x7F);
		ByteText string = new ByteText();
		string.coder = (byte) (thisCoder);
		string.offset = 0;
		int extraLength = 0;
		for (int i = 0; i < args.length; i++) {
			if (args[i] == null) {
				continue;
			}
			// The first size assumes each non-null arg replaces a two-char placeholder; a short
			// array is grown below and a long one trimmed at the end.
			extraLength += args[i].length - 2; //"\N" => string
			byte argCoder = (byte) (args[i].coder & 0x7F);
			if (argCoder != string.coder && argCoder != 1) { //Not Latin-1, not equal to thisCoder
				string.coder = 0; //UTF-16
			}
		}
		int mul = (string.coder == 0? 2: 1);
		if (extraLength < 0) {
			extraLength = 0;
		}
		string.data = new byte[(extraLength + length) << (mul - 1)];
		int current = 0;
		int prev = 0;
		int mulT = (thisCoder == 0? 2: 1);
		for (int i = 0; i < length; i++) {
			int index = offset + (i << (mulT - 1));
			short c = 0;
			if (thisCoder == 0) {
				c = (short) (((data[index] & 0xFF) << 8) | (data[index + 1] & 0xFF));
			} else {
				c = (short) (data[index] & 0xFF);
			}
			if (c == '\\') {
				// Flushes the literal run since prev before handling the escape.
				short runLength = (short) (i - prev);
				if ((current + (runLength << (mul - 1))) > string.data.length) {
					byte[] temp = new byte[(current + (runLength << (mul - 1)))];
					System.arraycopy(string.data, 0, temp, 0, current);
					string.data = temp;
				}
				current += copyChars(this.data, this.offset + (prev << (mulT - 1)), string.data, current, runLength, thisCoder, string.coder);
				// prev now points at the backslash, so the next run copies it when no placeholder
				// follows.
				prev = i++;
				if (i >= length) {
					continue;
				}
				index += (1 << (mulT - 1));
				if (thisCoder == 0) {
					c = (short) (((data[index++] & 0xFF) << 8) | (data[index] & 0xFF));
				} else {
					c = (short) (data[index] & 0xFF);
				}
				// The second backslash becomes the start of the next literal run.
				if (c == '\\') {
					prev = i;
					continue;
				}
				if (c < '0' || c > 'Z') {
					continue;
				}
				int argI = c - '0';
				if ((current + (args[argI].length << (mul - 1))) > string.data.length) {
					byte[] temp = new byte[(current + (args[argI].length << (mul - 1)))];
					System.arraycopy(string.data, 0, temp, 0, current);
					string.data = temp;
				}
				current += copyChars(args[argI].data, args[argI].offset, string.data, current, args[argI].length, (byte) (args[argI].coder & 0x7F), string.coder);
				// Skips past the placeholder char.
				prev = i + 1;
			}
		}
		short runLength = (short) (length - prev);
		if ((current + (runLength << (mul - 1))) > string.data.length) {
			byte[] temp = new byte[(current + (runLength << (mul - 1)))];
			System.arraycopy(string.data, 0, temp, 0, current);
			string.data = temp;
		}
		current += copyChars(this.data, this.offset + (prev << (mulT - 1)), string.data, current, runLength, thisCoder, string.coder);
		if (current < string.data.length) {
			byte[] temp = new byte[current];
			System.arraycopy(string.data, 0, temp, 0, current);
			string.data = temp;
		}
		string.length = (short) (current >> (mul - 1));
		return string;
	}

	/**
	 * The coder stays this text's unless the other text is two-byte and differs; the one-byte side
	 * is then widened while copying.
	 */
	public final ByteText concat(ByteText byteText) {
		byte thisCoder = (byte) (coder & 0x7F);
		byte toCopyCoder = (byte) (byteText.coder & 0x7F);
		ByteText newB = new ByteText();
		newB.length = (short) (length + byteText.length);
		newB.offset = 0;
		if (toCopyCoder != thisCoder && toCopyCoder != 1) {
			newB.coder = 0; //UTF-16
		} else {
			newB.coder = thisCoder;
		}
		newB.data = new byte[(newB.coder == 0? newB.length << 1: newB.length)];
		int copied = copyChars(this.data, offset, newB.data, 0, length, thisCoder, newB.coder);
		copyChars(byteText.data, byteText.offset, newB.data, copied, byteText.length, toCopyCoder, newB.coder);
		return newB;
	}

	public final String toString() {
		StringBuffer buffer = new StringBuffer(length);
		for (int i = 0; i < length; i++) {
			buffer.append(charAt(i));
		}
		return buffer.toString();
	}

	/**
	 * Concat with an empty text gives a fresh, immutable array.
	 */
	public final ByteText copy() {
		return concat(new ByteText(""));
	}

	public final int length() {
		return length;
	}

	public final int getCoder() {
		return coder & 0x7F;
	}

	/**
	 * Shares this text's array and offset, so later writes to a mutable source show through.
	 */
	public final ByteText view(int start, int end) {
		ByteText result = new ByteText();
		result.coder = (byte) (coder & 0x7F);
		result.length = 3; //start and end are not used
		result.offset = offset;
		result.data = data;
		return result;
	}

	public final ByteText concatString(String string) {
		return concat(new ByteText(string));
	}

	/**
	 * Formats this text with the decimal value as args[0], so "\0" here is replaced by it.
	 */
	public final ByteText concatInt(int value) {
		return format(new ByteText[] {new ByteText("" + value)});
	}

	public final ByteText substitute(ByteText substitution) {
		return format(new ByteText[] {substitution});
	}

	/**
	 * Can make string greater if it hadn't the end yet
	 */
	public final void setLength(int newLength) {
		if (!isMutable()) {
			return;
		}
		// No check against the size of data.
		length = (short) newLength;
	}

	private static int copyChars(byte[] src, int srcOffset, byte[] dst, int dstOffset, short count, int srcCoder, int dstCoder) {
		// Returns count times the destination width, which callers add to their write position.
		int byteCount = (dstCoder == 0)? count << 1: count;
		if (srcCoder != dstCoder && (srcCoder != 1 || dstCoder == 0)) {
			//Each source byte becomes a two-byte char
			for (int i = srcOffset; i < srcOffset + count; i++) {
				short c = 0;
				// Values above 127 are decoded before widening.
				if ((c = (short) (src[i] & 0xFF)) > 127) {
					c = SceneFactory.decodeUnit(c);
				}
				dst[dstOffset++] = (byte) (c >> 8);
				dst[dstOffset++] = (byte) (c);
			}
		} else {
			// With equal widths the bytes are copied raw.
			System.arraycopy(src, srcOffset, dst, dstOffset, byteCount);
		}
		return byteCount;
	}
}
