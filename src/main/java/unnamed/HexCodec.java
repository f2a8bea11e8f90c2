package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A class that provides encoding/decoding of byte arrays to a hexadecimal
 * representation.
 */
public class HexCodec {

    /**
     * The lower case hex digit characters.
     */
    protected final byte[] digits = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c',
            'd', 'e', 'f'};

    /**
     * Maps hex digit characters (lower and upper case) to their values.
     */
    protected final byte[] decodeTable = new byte[128];

    public HexCodec() {
        initTables();
    }

    /**
     * Returns true for newline, carriage return, tab and space.
     */
    private static boolean isWhitespace(char pChar) {
        return (pChar == '\n' || pChar == '\r' || pChar == '\t' || pChar == ' ');
    }

    /**
     * Writes pLen bytes of pInput, starting at pOffs, as hex digits.
     */
    public int encode(byte[] pInput, int pOffs, int pLen, OutputStream pOut)
            throws IOException {
        int d, ptr;

        ptr = pOffs;
        while (ptr < pOffs + pLen) {
            d = pInput[ptr++] & 0xff;
            pOut.write(digits[d >>> 4]);
            pOut.write(digits[d & 15]);
        }

        return (pLen << 1);
    }

    /**
     * Decodes the first pLen hex characters of pIn; pOffs is not used.
     */
    public int decode(byte[] pIn, int pOffs, int pLen, OutputStream pOut)
            throws IOException {

        int ptr, todo;
        byte idx1, idx2;
        int result = 0;

        ptr = 0;

        /* ignore trailing whitespace */
        todo = pLen;

        while (todo > 0 && isWhitespace((char) pIn[todo - 1])) {
            todo--;
        }

        while (ptr < todo) {
            while (ptr < todo && isWhitespace((char) pIn[ptr])) {
                ptr++;
            }
            idx1 = decodeTable[pIn[ptr++]];
            while (ptr < todo && isWhitespace((char) pIn[ptr])) {
                ptr++;
            }
            idx2 = decodeTable[pIn[ptr++]];
            pOut.write((idx1 << 4) | idx2);

            ++result;
        }

        return result;
    }

    /**
     * Decodes a hex string.
     */
    public int decodeString(String data, OutputStream pOut) throws IOException {
        int ptr, todo;
        byte idx1, idx2;
        int result = 0;

        ptr = 0;

        /* ignore trailing whitespace */
        todo = data.length();

        while (todo > 0 && isWhitespace(data.charAt(todo - 1))) {
            todo--;
        }

        while (ptr < todo) {
            while (ptr < todo && isWhitespace(data.charAt(ptr))) {
                ptr++;
            }
            idx1 = decodeTable[data.charAt(ptr++)];
            while (ptr < todo && isWhitespace(data.charAt(ptr))) {
                ptr++;
            }
            idx2 = decodeTable[data.charAt(ptr++)];
            pOut.write((idx1 << 4) | idx2);
            ++result;
        }

        return result; /* returns byte[].length, that is 1/2 of hexStr length */
    }

    /**
     * Fills the decode table.
     */
    protected void initTables() {
        int i;

        for (i = 0; i < digits.length; i++) {
            decodeTable[digits[i]] = (byte) i;
        }
        decodeTable['A'] = decodeTable['a'];
        decodeTable['B'] = decodeTable['b'];
        decodeTable['C'] = decodeTable['c'];
        decodeTable['D'] = decodeTable['d'];
        decodeTable['E'] = decodeTable['e'];
        decodeTable['F'] = decodeTable['f'];
    }

}
