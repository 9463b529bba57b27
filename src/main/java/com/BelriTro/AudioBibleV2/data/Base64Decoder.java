/*
 * Decodes standard Base64 text, given as a byte array, into raw bytes. decode first strips every
 * byte that is neither in the alphabet nor '='. It then walks the rest in whole groups of four,
 * using the static decodeTable to turn each character into its 6-bit value. Four values pack into
 * three bytes, or fewer when the group carries '=' padding.
 */
package com.BelriTro.AudioBibleV2.data;

public class Base64Decoder {

    // array for decoding Base64 string to bytes
    private static byte[] decodeTable = new byte[255];
    private static byte[] encodeTable = new byte[64];

    static {
        // initialising table with invalid characters
        for (int i = 0; i < decodeTable.length; i++) {
            decodeTable[i] = (byte) -1;
        }
        // initialising decode table
        // 'A' = 65, 'Z' = 90 --> characters 0 - 25
        for (int i = (int) 'Z'; i >= (int) 'A'; i--) {
            decodeTable[i] = (byte) (i - (int) 'A');
        }
        // 'a' = 97, 'z' = 122 --> characters 26 - 51
        for (int i = (int) 'z'; i >= (int) 'a'; i--) {
            decodeTable[i] = (byte) (i - (int) 'a' + 26);
        }
        // '0' = 48, '9' = 57 --> characters 52 - 61
        for (int i = (int) '9'; i >= (int) '0'; i--) {
            decodeTable[i] = (byte) (i - (int) '0' + 52);
        }
        // character '+' = 43 --> character 62
        decodeTable[(int) '+'] = 62;
        // character '/' = 47 --> character 63
        decodeTable[(int) '/'] = 63;


        // init encode table
        for (int i = 0; i <= 25; i++) {
            encodeTable[i] = (byte) ('A' + i);
        }
        for (int i = 26, j = 0; i <= 51; i++, j++) {
            encodeTable[i] = (byte) ('a' + j);
        }
        for (int i = 52, j = 0; i <= 61; i++, j++) {
            encodeTable[i] = (byte) ('0' + j);
        }
        encodeTable[62] = (byte) '+';
        encodeTable[63] = (byte) '/';
    }

    /**
     * Bytes at or above 0x80 are negative in Java, so the b >= 0 test stops them from indexing the
     * table with a negative number. '=' is accepted so that padding survives the filtering.
     */
    private static boolean isBase64Char(byte b) {
        if (b == '=') {
            return true;
        } else return b >= 0 && decodeTable[b] != -1;
    }

    public static byte[] decode(byte[] buff) {
        buff = removeInvalidChars(buff);
        if (buff.length == 0) {
            return new byte[0];
        }

        // Characters past the last full group of four are ignored.
        int nrGroups = buff.length / 4;
        int endLength = buff.length;

        // remove the padding
        while (buff[endLength - 1] == '=') {
            endLength--;
            if (endLength == 0) {
                return new byte[0];
            }
        }

        // Each full group yields three bytes, minus one for each padding character, so the size is
        // endLength - nrGroups. For example, 8 characters ending in one '=' give nrGroups 2,
        // endLength 7 and a 5-byte result.
        byte[] result = new byte[endLength - nrGroups];

        for (int i = 0; i < nrGroups; i++) {
            int inputIndex = i * 4; // direct input index
            int outputIndex = i * 3; // direct output index
            byte b31 = buff[inputIndex + 2];
            byte b41 = buff[inputIndex + 3];
            byte b21 = buff[inputIndex + 1];
            byte b11 = buff[inputIndex];

            byte b1 = decodeTable[b11];
            byte b2 = decodeTable[b21];

            if (b31 != '=' && b41 != '=') {
                byte b3 = decodeTable[b31];
                byte b4 = decodeTable[b41];

                // The first byte takes all 6 bits of value 1 and the top 2 of value 2. The second
                // takes the low 4 bits of value 2 and the high 4 of value 3. The third takes the
                // low 2 bits of value 3 and all 6 of value 4, and the cast drops anything above 8
                // bits.
                result[outputIndex] = (byte) ((b1 << 2) | (b2 >> 4));
                result[outputIndex + 1] = (byte) (((b2 & 0xf) << 4) | (b3 >> 2 & 0xf));
                result[outputIndex + 2] = (byte) (b3 << 6 | b4);
            } else if (b31 == '=') {
                result[outputIndex] = (byte) ((b1 << 2) | (b2 >> 4));
            } else if (b41 == '=') {
                byte b3 = decodeTable[b31];

                result[outputIndex] = (byte) ((b1 << 2) | (b2 >> 4));
                result[outputIndex + 1] = (byte) (((b2 & 0xf) << 4) | (b3 >> 2 & 0xf));
            }
        }
        return result;
    }

    static byte[] removeInvalidChars(byte[] buff) {
        byte[] result = new byte[buff.length];
        int goodChars = 0;

        for (int n = 0; n < buff.length; n++) {
            if (isBase64Char(buff[n])) {
                result[goodChars++] = buff[n];
            }
        }

        // create resulting array
        byte[] temp = new byte[goodChars];
        System.arraycopy(result, 0, temp, 0, goodChars);
        return temp;
    }


}
