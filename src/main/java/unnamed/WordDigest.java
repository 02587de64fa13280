/*
 * Computes a 16-byte digest over bytes fed through the inherited update method. ChunkedDigest
 * groups input into 4-byte words and hands each to processWord, which packs it into a
 * little-endian int and runs processBlock after every 16 words. The compression follows the MD5
 * round structure and folds each 16-word block into four state words. doFinal has ChunkedDigest
 * pad the message and append its bit length, then writes the state out and resets, so one instance
 * can hash one message after another.
 */
package unnamed;

/**
 * Implementation of MD5. The output is a 128 bit value written as 16 bytes.
 *
 */
public final class WordDigest extends ChunkedDigest {

    /**
     * Current input block.
     */
    private int[] block = new int[16];
    /**
     * The block index.
     */
    private int blockOffset = 0;

    /**
     * Current state of algorithm.
     */
    private int stateA;
    /**
     * Current state of algorithm.
     */
    private int stateB;
    /**
     * Current state of algorithm.
     */
    private int stateC;
    /**
     * Current state of algorithm.
     */
    private int stateD;

    public WordDigest() {
        super();
        // Loads the initial state words. The field initializers have already run here, so block
        // exists and can be cleared.
        this.reset();
    }

    @Override
    protected final void processWord(final byte[] in, final int inOff) {
        // The first byte becomes the least significant, so bytes 01 02 03 04 pack to 0x04030201.
        // Masking with 0xff keeps a byte of 0x80 or above from sign-extending ones into the higher
        // bytes.
        block[blockOffset++] = (in[inOff] & 0xff) | ((in[inOff + 1] & 0xff) << 8) | ((in[inOff + 2] & 0xff) << 16) | ((in[inOff + 3] & 0xff) << 24);
        // A full block of 16 words (64 bytes) is compressed at once, and processBlock sets
        // blockOffset back to 0.
        if (blockOffset == 16) {
            processBlock();
        }
    }

    @Override
    protected final void processLength(final long bitLength) {
        // The length needs words 14 and 15 free. An offset of 15 means padding already filled word
        // 14, so that block is compressed and the length goes into a fresh, zeroed block. Example:
        // a 56-byte message fills 14 words, the 0x80 padding lands in word 14, the offset becomes
        // 15, and one extra block is processed.
        if (blockOffset > 14) {
            processBlock();
        }
        // The low 32 bits of the bit count go into word 14 and the high 32 bits into word 15.
        block[14] = (int) (bitLength & 0xffffffff);
        block[15] = (int) (bitLength >>> 32);
    }

    /**
     * Writes the word as four bytes, least significant first, the same order processWord reads
     * them in; the byte cast keeps only the low eight bits of each shift.
     */
    private static void writeWordLE(final int word, final byte[] out, final int outOff) {
        out[outOff] = (byte) word;
        out[outOff + 1] = (byte) (word >>> 8);
        out[outOff + 2] = (byte) (word >>> 16);
        out[outOff + 3] = (byte) (word >> 24);
    }

    /**
     * Finishes the digest and writes it to the start of <code>out</code>;
     * <code>outOff</code> is not used.
     */
    public final int doFinal(final byte[] out, final int outOff) {
        // finish pads, adds the length and compresses the last block, which leaves the result in
        // the four state words.
        this.finish();

        // Output always starts at index 0, so out must hold at least 16 bytes.
        writeWordLE(stateA, out, 0);
        writeWordLE(stateB, out, 4);
        writeWordLE(stateC, out, 8);
        writeWordLE(stateD, out, 12);

        // Resetting after output lets the same object start a new message without a separate reset
        // call.
        reset();

        return 16;
    }

    /**
     * Reset the message digest to initial state.
     */
    public final void reset() {
        // Clears the byte count and partial word held by ChunkedDigest before the state here is
        // restored.
        super.reset();

        stateA = 0x67452301;
        stateB = 0xefcdab89;
        stateC = 0x98badcfe;
        stateD = 0x10325476;

        blockOffset = 0;
        // Padding and processLength write only some words, so every other word must already be
        // zero.
        for (int i = 0; i != block.length; i++) {
            block[i] = 0;
        }
    }

    /*
       * Rotate Int
   */
    private static int rotateLeft(final int x, final int n) {
        // Shift counts used here range from 4 to 23, so both shifts stay within 1 to 31.
        return x << n | x >>> (32 - n);
    }

    /*
       * F, G, H and I are the basic MD5 functions.
   */
    private static int roundF(final int u, final int v, final int w) {
        // For each bit, takes v where u is 1 and w where u is 0.
        return u & v | ~u & w;
    }

    /*
       * F, G, H and I are the basic MD5 functions.
   */
    private static int roundG(final int u, final int v, final int w) {
        // For each bit, takes u where w is 1 and v where w is 0.
        return u & w | v & ~w;
    }

    /*
       * F, G, H and I are the basic MD5 functions.
   */
    private static int roundH(final int u, final int v, final int w) {
        return u ^ v ^ w;
    }

  /*
       * F, G, H and I are the basic MD5 functions.
   */
    private static int roundI(final int u, final int v, final int w) {
        return v ^ (u | ~w);
    }

    @Override
    protected final void processBlock() {
        // Works on copies so that the state words keep their previous values for the additions at
        // the end.
        int a = stateA;
        int b = stateB;
        int c = stateC;
        int d = stateD;

        // Round 1 - F cycle, 16 times.
        a = rotateLeft(a + roundF(b, c, d) + block[0] - 680876936, 7) + b; 
        // Each step adds one input word and a fixed constant, rotates, then adds the previous
        // variable, so each new value depends on the other three.
        d = rotateLeft(d + roundF(a, b, c) + block[1] - 389564586, 12) + a; 
        c = rotateLeft(c + roundF(d, a, b) + block[2] + 606105819, 17) + d; 
        b = rotateLeft(b + roundF(c, d, a) + block[3] - 1044525330, 22) + c;

        a = rotateLeft(a + roundF(b, c, d) + block[4] - 176418897, 7) + b; 
        d = rotateLeft(d + roundF(a, b, c) + block[5] + 1200080426, 12) + a;
        c = rotateLeft(c + roundF(d, a, b) + block[6] - 1473231341, 17) + d; 
        b = rotateLeft(b + roundF(c, d, a) + block[7] - 45705983, 22) + c;

        a = rotateLeft(a + roundF(b, c, d) + block[8] + 1770035416, 7) + b; 
        d = rotateLeft(d + roundF(a, b, c) + block[9] - 1958414417, 12) + a;
        c = rotateLeft(c + roundF(d, a, b) + block[10] - 42063, 17) + d;
        b = rotateLeft(b + roundF(c, d, a) + block[11] - 1990404162, 22) + c; 

        a = rotateLeft(a + roundF(b, c, d) + block[12] + 1804603682, 7) + b; 
        d = rotateLeft(d + roundF(a, b, c) + block[13] - 40341101, 12) + a; 
        c = rotateLeft(c + roundF(d, a, b) + block[14] - 1502002290, 17) + d; 
        b = rotateLeft(b + roundF(c, d, a) + block[15] + 1236535329, 22) + c; 

        // Round 2 - G cycle, 16 times.
        a = rotateLeft(a + roundG(b, c, d) + block[1] - 165796510, 5) + b; 
        // This round reads the words in the order (1 + 5i) mod 16 for step i: 1, 6, 11, 0, 5 and
        // so on, each word once.
        d = rotateLeft(d + roundG(a, b, c) + block[6] - 1069501632, 9) + a;
        c = rotateLeft(c + roundG(d, a, b) + block[11] + 643717713, 14) + d; 
        b = rotateLeft(b + roundG(c, d, a) + block[0] - 373897302, 20) + c;

        a = rotateLeft(a + roundG(b, c, d) + block[5] - 701558691, 5) + b;
        d = rotateLeft(d + roundG(a, b, c) + block[10] + 38016083, 9) + a; 
        c = rotateLeft(c + roundG(d, a, b) + block[15] - 660478335, 14) + d; 
        b = rotateLeft(b + roundG(c, d, a) + block[4] - 405537848, 20) + c;

        a = rotateLeft(a + roundG(b, c, d) + block[9] + 568446438, 5) + b; 
        d = rotateLeft(d + roundG(a, b, c) + block[14] - 1019803690, 9) + a; 
        c = rotateLeft(c + roundG(d, a, b) + block[3] - 187363961, 14) + d; 
        b = rotateLeft(b + roundG(c, d, a) + block[8] + 1163531501, 20) + c;

        a = rotateLeft(a + roundG(b, c, d) + block[13] - 1444681467, 5) + b; 
        d = rotateLeft(d + roundG(a, b, c) + block[2] - 51403784, 9) + a;
        c = rotateLeft(c + roundG(d, a, b) + block[7] + 1735328473, 14) + d; 
        b = rotateLeft(b + roundG(c, d, a) + block[12] - 1926607734, 20) + c;

        // Round 3 - H cycle, 16 times.
        a = rotateLeft(a + roundH(b, c, d) + block[5] - 378558, 4) + b; 
        // This round reads the words in the order (5 + 3i) mod 16: 5, 8, 11, 14, 1 and so on.
        d = rotateLeft(d + roundH(a, b, c) + block[8] - 2022574463, 11) + a;
        c = rotateLeft(c + roundH(d, a, b) + block[11] + 1839030562, 16) + d; 
        b = rotateLeft(b + roundH(c, d, a) + block[14] - 35309556, 23) + c;

        a = rotateLeft(a + roundH(b, c, d) + block[1] - 1530992060, 4) + b; 
        d = rotateLeft(d + roundH(a, b, c) + block[4] + 1272893353, 11) + a;
        c = rotateLeft(c + roundH(d, a, b) + block[7] - 155497632, 16) + d; 
        b = rotateLeft(b + roundH(c, d, a) + block[10] - 1094730640, 23) + c;

        a = rotateLeft(a + roundH(b, c, d) + block[13] + 681279174, 4) + b; 
        d = rotateLeft(d + roundH(a, b, c) + block[0] - 358537222, 11) + a;
        c = rotateLeft(c + roundH(d, a, b) + block[3] - 722521979, 16) + d; 
        b = rotateLeft(b + roundH(c, d, a) + block[6] + 76029189, 23) + c;

        a = rotateLeft(a + roundH(b, c, d) + block[9] - 640364487, 4) + b; 
        d = rotateLeft(d + roundH(a, b, c) + block[12] - 421815835, 11) + a;
        c = rotateLeft(c + roundH(d, a, b) + block[15] + 530742520, 16) + d; 
        b = rotateLeft(b + roundH(c, d, a) + block[2] - 995338651, 23) + c;

        // Round 4 - I cycle, 16 times.
        a = rotateLeft(a + roundI(b, c, d) + block[0] - 198630844, 6) + b; 
        // This round reads the words in the order 7i mod 16: 0, 7, 14, 5, 12 and so on.
        d = rotateLeft(d + roundI(a, b, c) + block[7] + 1126891415, 10) + a;
        c = rotateLeft(c + roundI(d, a, b) + block[14] - 1416354905, 15) + d; 
        b = rotateLeft(b + roundI(c, d, a) + block[5] - 57434055, 21) + c;

        a = rotateLeft(a + roundI(b, c, d) + block[12] + 1700485571, 6) + b;
        d = rotateLeft(d + roundI(a, b, c) + block[3] - 1894986606, 10) + a;
        c = rotateLeft(c + roundI(d, a, b) + block[10] - 1051523, 15) + d;
        b = rotateLeft(b + roundI(c, d, a) + block[1] - 2054922799, 21) + c;

        a = rotateLeft(a + roundI(b, c, d) + block[8] + 1873313359, 6) + b; 
        d = rotateLeft(d + roundI(a, b, c) + block[15] - 30611744, 10) + a;
        c = rotateLeft(c + roundI(d, a, b) + block[6] - 1560198380, 15) + d; 
        b = rotateLeft(b + roundI(c, d, a) + block[13] + 1309151649, 21) + c;

        a = rotateLeft(a + roundI(b, c, d) + block[4] - 145523070, 6) + b; 
        d = rotateLeft(d + roundI(a, b, c) + block[11] - 1120210379, 10) + a;
        c = rotateLeft(c + roundI(d, a, b) + block[2] + 718787259, 15) + d;
        b = rotateLeft(b + roundI(c, d, a) + block[9] - 343485551, 21) + c;

        // Int addition wraps modulo 2^32, as the digest arithmetic requires. The sums chain into
        // the next block or become the final output.
        stateA += a;
        stateB += b;
        stateC += c;
        stateD += d;


        // reset the offset and clean out the word buffer.
        blockOffset = 0;
        // Clearing here lets the next block, and the padding in finish, rely on unwritten words
        // being zero.
        for (int i = 0; i != block.length; i++) {
            block[i] = 0;
        }
    }
}
