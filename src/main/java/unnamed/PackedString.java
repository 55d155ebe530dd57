/*
 * Holds text as bytes in one of two layouts. Encoding 0 stores two bytes per unit, high byte
 * first; any other encoding stores one byte per unit, with units above 0x7F mapped through
 * SceneFactory.encodeUnit and decodeUnit. Flag bit 0x80, set only by the capacity constructor,
 * makes a buffer writable. append, appendString, appendInt, setCharAt and setLength do nothing on
 * other instances, and every operation that builds a new instance returns one that is not
 * writable. copyEncoded is the shared copier behind appending, concatenation and join, which fills
 * backslash placeholders from an array of segments.
 */
package unnamed;

public final class PackedString {
    byte[] data;
    /**
     * Byte index of unit 0 in data. It is nonzero only for substrings, which share their source's
     * array.
     */
    int offset;
    /**
     * Counts units, not bytes; in encoding 0 the bytes used are twice this value.
     */
    short length;
    /**
     * The low seven bits hold the encoding, and bit 0x80 marks the text as writable.
     */
    byte flags;
    /**
     * Scratch buffer for appendInt, holding up to 11 characters.
     */
    private byte[] digits;

    public PackedString() { }

    /**
     * Builds read-only text in encoding 1, one byte per char; chars above 0x7F are first mapped
     * through encodeUnit.
     */
    public PackedString(String s) {
        this.flags = 1;
        this.offset = 0;
        this.length = (short) s.length();
        this.data = new byte[this.length];
        for (int i = 0; i < this.length; ++i) {
            this.data[i] = (byte) (s.charAt(i) > 0x7F ? SceneFactory.encodeUnit((short) s.charAt(i)) : s.charAt(i));
            s.charAt(i);
        }
    }

    public PackedString(int capacity, int encoding) {
        this.flags = (byte)(0x80 | encoding);
        // Encoding 0 allocates two bytes per unit of capacity.
        this.data = new byte[encoding == 0 ? capacity << 1 : capacity];
        this.offset = 0;
        this.length = 0;
    }

    /**
     * Copies count units and returns the number of bytes they occupy in the destination. Widening
     * runs when the encodings differ and either the target is encoding 0 or the source is not
     * encoding 1. It reads one byte per source unit, decodes values above 0x7F, and writes the
     * high byte first. Otherwise the raw bytes are copied; for example, 5 units into encoding 0
     * copy 10 bytes.
     */
    private static int copyEncoded(byte[] src, int srcOff,
                                   byte[] dst, int dstOff,
                                   short count, int srcEnc, int dstEnc) {
        int bytes = dstEnc == 0 ? (count << 1) : count;
        if (srcEnc != dstEnc && (srcEnc != 1 || dstEnc == 0)) {
            for (int i = srcOff; i < srcOff + count; ++i) {
                short ch = (short)(src[i] & 0xFF);
                if (ch > 0x7F) ch = SceneFactory.decodeUnit(ch);
                dst[dstOff++] = (byte)(ch >> 8);
                dst[dstOff++] = (byte) ch;
            }
        } else {
            System.arraycopy(src, srcOff, dst, dstOff, bytes);
        }
        return bytes;
    }

    public final boolean isMutable() { return (this.flags & 0x80) != 0; }

    public final PackedString append(PackedString rhs) {
        if (!this.isMutable()) return this;
        byte thisEnc = (byte)(this.flags & 0x7F);
        byte otherEnc = (byte)(rhs.flags & 0x7F);
        // Refuses, returning this unchanged, unless the encodings match, the other text is
        // encoding 1, or this buffer is two-byte.
        if (otherEnc != thisEnc && otherEnc != 1 && thisEnc != 0) return this;
        int existingLen = thisEnc == 0 ? (this.length << 1) : this.length;
        copyEncoded(rhs.data, rhs.offset, this.data, this.offset + existingLen,
                rhs.length, otherEnc, thisEnc);
        this.length = (short)(this.length + rhs.length);
        return this;
    }

    /**
     * Grows the length first, so setCharAt writes each char in place; setCharAt encodes chars
     * above 0x7F for one-byte buffers.
     */
    public final PackedString appendString(String s) {
        if (!this.isMutable()) return this;
        int start = this.length;
        this.length = (short)(start + s.length());
        for (int i = 0; i < s.length(); ++i)
            this.setCharAt(start + i, s.charAt(i));
        return this;
    }

    /**
     * Writes decimal digits right-aligned into digits, keeping pos at the leftmost nonzero digit,
     * then adds a minus sign in front. Working in a long keeps the negation of Integer.MIN_VALUE
     * exact. For -305 the digits end in '3','0','5' with pos 8, the minus sign goes at 7, and four
     * characters are copied. For 0, pos stays at 10 and a single '0' is emitted.
     */
    public final PackedString appendInt(int value) {
        if (!this.isMutable()) return this;
        if (this.digits == null) this.digits = new byte[11];
        int pos = 10;
        long v = value;
        if (value < 0) v = -v;
        for (int i = 10; i >= 0; --i) {
            this.digits[i] = (byte)(0x30L | (v % 10L));
            v /= 10L;
            if (this.digits[i] != 0x30) pos = i;
        }
        if (value < 0) this.digits[--pos] = 0x2D;
        short digitsUsed = (short)(11 - pos);
        int encoding = this.flags & 0x7F;
        int existingLen = encoding == 0 ? (this.length << 1) : this.length;
        // The digits are copied as encoding 1, so a two-byte buffer widens them.
        copyEncoded(this.digits, pos, this.data, this.offset + existingLen,
                digitsUsed, 1, encoding);
        this.length = (short)(this.length + digitsUsed);
        return this;
    }

    /**
     * Two-byte text returns the stored unit unchanged; one-byte text decodes units above 0x7F.
     */
    public final char charAt(int i) {
        short code = this.unitAt(i);
        if (code > 0x7F && (this.flags & 0x7F) != 0)
            return (char) SceneFactory.decodeUnit(code);
        return (char) code;
    }

    public final void setCharAt(int i, char ch) {
        if (!this.isMutable()) return;
        int encoding = this.flags & 0x7F;
        short code = (short) ch;
        if (code > 0x7F && encoding != 0) code = SceneFactory.encodeUnit(code);
        int pos = this.offset + (encoding == 0 ? i << 1 : i);
        if (encoding == 0) this.data[pos++] = (byte)(code >> 8);
        this.data[pos] = (byte) code;
    }

    /**
     * Returns the raw stored unit without decoding; two-byte units are read high byte first.
     */
    final short unitAt(int i) {
        int encoding = this.flags & 0x7F;
        if (encoding == 0) {
            int pos = this.offset + (i << 1);
            return (short)(((this.data[pos] & 0xFF) << 8) | (this.data[pos + 1] & 0xFF));
        }
        return (short)(this.data[this.offset + i] & 0xFF);
    }

    // expands "\N" placeholders with segments[N - '0'] and "\\" with a single backslash
    public final PackedString join(PackedString[] segments) {
        int blueprintEncoding = this.flags & 0x7F;
        PackedString result = new PackedString();
        result.flags = (byte) blueprintEncoding;
        result.offset = 0;
        int estimatedLen = 0;
        for (int i = 0; i < segments.length; ++i) {
            if (segments[i] == null) continue;
            // Sizing guess in which each segment replaces a two-unit placeholder. Each copy grows
            // the array first if it would overrun, and the array is trimmed at the end.
            estimatedLen += segments[i].length - 2;
            byte segEnc = (byte)(segments[i].flags & 0x7F);
            // The result keeps the blueprint's encoding unless a segment has a different encoding
            // other than 1, in which case it becomes two-byte.
            if (segEnc != result.flags && segEnc != 1) result.flags = 0;
        }
        int outShift = result.flags == 0 ? 1 : 0;
        if (estimatedLen < 0) estimatedLen = 0;
        result.data = new byte[(estimatedLen + this.length) << outShift];
        int outPos = 0;
        int scanPos = 0;
        int inShift = blueprintEncoding == 0 ? 1 : 0;
        for (int i = 0; i < this.length; ++i) {
            int readByte = this.offset + (i << inShift);
            short marker = blueprintEncoding == 0
                    ? (short)(((this.data[readByte] & 0xFF) << 8) | (this.data[readByte + 1] & 0xFF))
                    : (short)(this.data[readByte] & 0xFF);
            // Only a backslash stops the scan; the text since scanPos is then copied verbatim.
            if (marker != 0x5C) continue;
            short runLen = (short)(i - scanPos);
            if (outPos + (runLen << outShift) > result.data.length) {
                byte[] grown = new byte[outPos + (runLen << outShift)];
                System.arraycopy(result.data, 0, grown, 0, outPos);
                result.data = grown;
            }
            outPos += copyEncoded(this.data, this.offset + (scanPos << inShift),
                    result.data, outPos, runLen, blueprintEncoding, result.flags);
            // scanPos now points at the backslash and i at the unit after it. If that unit is
            // neither a backslash nor a placeholder, both units stay in the output as they are.
            scanPos = i++;
            if (i < this.length) {
                readByte += 1 << inShift;
                marker = blueprintEncoding == 0
                        ? (short)(((this.data[readByte] & 0xFF) << 8) | (this.data[readByte + 1] & 0xFF))
                        : (short)(this.data[readByte] & 0xFF);
                // A doubled backslash keeps only the second one, which starts the next verbatim
                // run.
                if (marker == 0x5C) {
                    scanPos = i;
                } else if (marker >= 0x30 && marker <= 0x5A) {
                    // Units '0' to 'Z' index segments by their distance from '0', so "\2" uses
                    // segments[2]; scanPos then moves past the placeholder.
                    int segIdx = marker - 0x30;
                    if (outPos + (segments[segIdx].length << outShift) > result.data.length) {
                        byte[] grown = new byte[outPos + (segments[segIdx].length << outShift)];
                        System.arraycopy(result.data, 0, grown, 0, outPos);
                        result.data = grown;
                    }
                    outPos += copyEncoded(segments[segIdx].data, segments[segIdx].offset,
                            result.data, outPos, segments[segIdx].length,
                            (byte)(segments[segIdx].flags & 0x7F), result.flags);
                    scanPos = i + 1;
                }
            }
        }
        short tail = (short)(this.length - scanPos);
        if (outPos + (tail << outShift) > result.data.length) {
            byte[] grown = new byte[outPos + (tail << outShift)];
            System.arraycopy(result.data, 0, grown, 0, outPos);
            result.data = grown;
        }
        outPos += copyEncoded(this.data, this.offset + (scanPos << inShift),
                result.data, outPos, tail, blueprintEncoding, result.flags);
        if (outPos < result.data.length) {
            byte[] trimmed = new byte[outPos];
            System.arraycopy(result.data, 0, trimmed, 0, outPos);
            result.data = trimmed;
        }
        // length counts units, so the byte total is halved for two-byte output.
        result.length = (short)(outPos >> outShift);
        return result;
    }

    public final PackedString concat(PackedString other) {
        int enc1 = this.flags & 0x7F;
        int enc2 = other.flags & 0x7F;
        PackedString result = new PackedString();
        result.length = (short)(this.length + other.length);
        result.offset = 0;
        // The result is two-byte when the encodings differ and the other text is not encoding 1;
        // otherwise it takes this text's encoding.
        if (enc1 != enc2 && enc2 != 1) result.flags = 0;
        else result.flags = (byte) enc1;
        result.data = new byte[result.flags == 0 ? (result.length << 1) : result.length];
        int destOff = 0;
        destOff = copyEncoded(this.data, this.offset, result.data, destOff, this.length, enc1, result.flags);
        copyEncoded(other.data, other.offset, result.data, destOff, other.length, enc2, result.flags);
        return result;
    }

    public final String toString() {
        StringBuffer buf = new StringBuffer(this.length);
        for (int i = 0; i < this.length; ++i) buf.append(this.charAt(i));
        return buf.toString();
    }

    /**
     * Concatenating the empty encoding-1 text gives a fresh array in this text's encoding. The
     * copy is not writable even when this text is.
     */
    public final PackedString copy() { return this.concat(new PackedString("")); }

    public final int length() { return this.length; }
    /**
     * Only the unit count changes: shrinking truncates, and no bytes are cleared or allocated.
     */
    public final void setLength(int newLength) {
        if (!this.isMutable()) return;
        this.length = (short) newLength;
    }
    public final int getEncoding() { return this.flags & 0x7F; }

    /**
     * Shares data with this text and shifts offset by beginIndex units, so later writes to this
     * buffer show through. The result is not writable.
     */
    public final PackedString substring(int beginIndex, int endIndex) {
        PackedString result = new PackedString();
        result.flags = (byte)(this.flags & 0x7F);
        result.length = (short)(endIndex - beginIndex);
        result.offset = this.offset + ((this.flags & 0x7F) == 0 ? beginIndex << 1 : beginIndex);
        result.data = this.data;
        return result;
    }

    public final PackedString concatText(String s) { return this.concat(new PackedString(s)); }
    public final PackedString concatInt(int value) {
        // Expands "\0" in this text with the decimal form of value.
        return this.join(new PackedString[]{new PackedString("" + value)});
    }
    public final PackedString joinOne(PackedString other) {
        return this.join(new PackedString[]{other});
    }
}
