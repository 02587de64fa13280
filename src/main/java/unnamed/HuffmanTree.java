/*
 * Builds and writes one deflate Huffman code. Callers count symbols into freq, and buildTree turns
 * those counts into code lengths no longer than maxBits. assignCodes turns the lengths into
 * canonical codes, which writeSymbol sends through the owner's pending bit writer; setCodes
 * installs ready-made codes and lengths instead. countLengthCodes and writeLengthCodes run-length
 * encode this tree's lengths: the first counts symbols into a second tree's freq, the second
 * writes them with that tree's codes.
 */
package unnamed;

final class HuffmanTree
{
    short[] freq;
    private short[] codes;
    byte[] lengths;
    /**
     * lengthCounts[i] is the number of symbols whose code length is i + 1.
     */
    private int[] lengthCounts;
    
    private int minCodes;
    /**
     * One past the highest used symbol, but at least minCodes; only this many lengths are
     * run-length encoded.
     */
    int codeCount;
    private int maxBits;

    private final DeflaterCore owner;
    
    HuffmanTree(final DeflaterCore deflaterCore, final int n, final int minCodes, final int maxBits) {
    	owner = deflaterCore;
        this.minCodes = minCodes;
        this.maxBits = maxBits;
        freq = new short[n];
        lengthCounts = new int[maxBits];
    }
    
    final void reset() {
        for (int i = 0; i < freq.length; ++i) {
        	freq[i] = 0;
        }
        codes = null;
        lengths = null;
    }
    
    final void writeSymbol(final int n) {
    	owner.pending.writeBits(codes[n] & 0xFFFF, lengths[n]);
    }
    
    final void setCodes(final short[] codes, final byte[] lengths) {
        this.codes = codes;
        this.lengths = lengths;
    }
    
    public final void assignCodes() {
        // Canonical assignment: array[i] is the next code of length i + 1, left-aligned in 16
        // bits, where one code of length L spans 1 << (16 - L). For lengths {2, 1, 3, 3} the
        // starts are 0x0000, 0x8000 and 0xC000. Symbol 1 gets 0x0000, symbol 0 gets 0x8000, and
        // symbols 2 and 3 get 0xC000 and 0xE000, each stored after bitReverse.
        final int[] array = new int[maxBits];
        int n = 0;
        codes = new short[freq.length];
        for (int i = 0; i < maxBits; ++i) {
            array[i] = n;
            n += lengthCounts[i] << 15 - i;
        }
        for (int j = 0; j < codeCount; ++j) {
            final byte b;
            if ((b = lengths[j]) > 0) {
            	codes[j] = DeflaterCore.bitReverse(array[b - 1]);
                final int n2 = b - 1;
                array[n2] += 1 << 16 - b;
            }
        }
    }
    
    private void buildLengths(final int[] array) {
    	lengths = new byte[freq.length];
        // Each node has two slots: a leaf holds its symbol and -1, an internal node its two
        // children, and the root is last. Children have lower indices than their parents, so one
        // downward pass sets every depth. A child deeper than maxBits is held at maxBits, and each
        // such clamp is counted in n3.
        final int n = array.length / 2;
        final int n2 = (n + 1) / 2;
        int n3 = 0;
        for (int i = 0; i < maxBits; ++i) {
        	lengthCounts[i] = 0;
        }
        final int[] array2;
        (array2 = new int[n])[n - 1] = 0;
        for (int j = n - 1; j >= 0; --j) {
            if (array[2 * j + 1] != -1) {
                int n4;
                if ((n4 = array2[j] + 1) > maxBits) {
                    n4 = maxBits;
                    ++n3;
                }
                final int n5 = array[2 * j];
                array2[array[2 * j + 1]] = n4;
                array2[n5] = n4;
            }
            else {
                final int n6 = array2[j];
                final int[] array3 = lengthCounts;
                final int n7 = n6 - 1;
                ++array3[n7];
                lengths[array[2 * j]] = (byte)array2[j];
            }
        }
        if (n3 == 0) {
            return;
        }
        // Move overflowing codes down so that no length exceeds maxBits
        int maxBits2 = maxBits - 1;
        do {
            while (lengthCounts[--maxBits2] == 0) {}
            do {
                --lengthCounts[maxBits2];
                final int[] lengthCounts2 = lengthCounts;
                final int n8 = 1 + maxBits2++;
                lengthCounts2[n8] += 1;
                n3 -= 1 << maxBits - 1 - maxBits2;
            } while (n3 > 0 && maxBits2 < maxBits - 1);
        } while (n3 > 0);
        final int[] lengthCounts3 = lengthCounts;
        final int n9 = maxBits - 1;
        lengthCounts3[n9] += n3;
        final int[] lengthCounts4 = lengthCounts;
        final int n10 = maxBits - 2;
        lengthCounts4[n10] -= n3;
        // Lengths are dealt out again by count, longest first, to leaves read as children of
        // internal nodes in merge order, so the lightest leaves get the longest codes. An internal
        // node met there does not use up a count.
        int n11 = 2 * n2;
        for (int k = maxBits; k != 0; --k) {
            for (int n12 = lengthCounts[k - 1]; n12 > 0; --n12) {
                final int n13 = 2 * array[n11++];
                if (array[n13 + 1] == -1) {
                    lengths[array[n13]] = (byte)k;
                }
                else {
                    ++n12;
                }
            }
        }
    }
    
    final void buildTree() {
        final int[] array = new int[freq.length];
        int n = 0;
        int minCodes = 0;
        // Min-heap of used symbols ordered by frequency
        for (int i = 0; i < array.length; ++i) {
            final short n5;
            if ((n5 = freq[i]) == 0) {
                continue;
            }
            int n2 = minCodes++;
            int n4;
            while (n2 > 0 && freq[array[n4 = (n2 - 1) / 2]] > n5) {
                array[n2] = array[n4];
                n2 = n4;
            }
            array[n2] = i;
            n = i;
        }
        // Padding to two leaves uses symbol n + 1 while n is below 2, else symbol 0. No used
        // symbols gives leaves 1 and 2; only symbol 7 used gives 7 and 0.
        while (minCodes < 2) {
            int n6;
            if (n < 2) {
                n6 = ++n;
            }
            else {
                n6 = 0;
            }
            array[minCodes++] = n6;
        }
        codeCount = Math.max(n + 1, this.minCodes);
        final int n7 = minCodes;
        // L leaves make 2L - 1 nodes, each with two slots in array2 and one weight in array3.
        final int[] array2 = new int[4 * minCodes - 2];
        final int[] array3 = new int[2 * minCodes - 1];
        int n8 = n7;
        for (int j = 0; j < minCodes; ++j) {
            final int n9 = array[j];
            array2[2 * j] = n9;
            array2[2 * j + 1] = -1;
            // A weight is the frequency shifted up 8 bits, with the subtree depth in the low byte.
            // From here on, array holds node indices, which for leaves equal their heap positions.
            array3[j] = freq[n9] << 8;
            array[j] = j;
        }
        // Repeatedly merge the two lightest nodes into a new parent node
        do {
            // Takes the lightest node from the root and fills the hole by moving it down to a leaf
            // and sifting the last entry up. It then peeks the next lightest, which the new parent
            // later replaces by the same step.
            final int n10 = array[0];
            array[0] = array[--minCodes];
            int n11 = 0;
            int n12 = 1;
            while (n12 < minCodes) {
                if (n12 + 1 < minCodes && array3[array[n12]] > array3[array[n12 + 1]]) {
                    ++n12;
                }
                array[n11] = array[n12];
                n11 = n12;
                n12 = 2 * n12 + 1;
            }
            final int n13 = array[minCodes];
            int n21;
            while (true) {
                n21 = n11;
                if (n11 <= 0 || array3[array[n11 = (n21 - 1) / 2]] <= array3[n13]) {
                    break;
                }
                array[n21] = array[n11];
            }
            array[n21] = n13;
            final int n14 = array[0];
            final int n15 = n8++;
            array2[2 * n15] = n10;
            array2[2 * n15 + 1] = n14;
            // The parent's weight is the sum of both weights, with the low byte set to the deeper
            // child's depth plus one. For example, 5<<8|0 and 3<<8|2 give 8<<8|3, so ties favor
            // shallower subtrees.
            final int min = Math.min(array3[n10] & 0xFF, array3[n14] & 0xFF);
            final int[] array4 = array3;
            final int n16 = n15;
            final int n17 = array3[n10] + array3[n14] - min + 1;
            array4[n16] = n17;
            int n18 = 0;
            int n19 = 1;
            while (n19 < minCodes) {
                if (n19 + 1 < minCodes && array3[array[n19]] > array3[array[n19 + 1]]) {
                    ++n19;
                }
                array[n18] = array[n19];
                n18 = n19;
                n19 = 2 * n19 + 1;
            }
            final int n20 = n15;
            int n22;
            while (true) {
                n22 = n18;
                if (n18 <= 0 || array3[array[n18 = (n22 - 1) / 2]] <= array3[n20]) {
                    break;
                }
                array[n22] = array[n18];
            }
            array[n22] = n15;
        } while (minCodes > 1);
        // The last node created, index 2L - 2, must end up as the root.
        if (array[0] != array2.length / 2 - 1) {
            throw new RuntimeException("Weird!");
        }
        buildLengths(array2);
    }
    
    /**
     * Bits the symbols cost with the current lengths, extra bits not included; lengths must
     * already be set.
     */
    final int totalBits() {
        int n = 0;
        for (int i = 0; i < freq.length; ++i) {
            n += freq[i] * lengths[i];
        }
        return n;
    }
    
    /**
     * Adds to the given tree's freq exactly the symbols that writeLengthCodes emits, so both loops
     * must change together. A zero run counts its first zero and may reach 138. A new nonzero
     * length is sent as itself first and then repeated at most 6 times.
     */
    final void countLengthCodes(final HuffmanTree huffmanTree) {
        byte b = -1;
        int i = 0;
        while (i < codeCount) {
            int n2 = 1;
            byte b2;
            int n3;
            if ((b2 = lengths[i]) == 0) {
                n3 = 138;
            }
            else {
                n3 = 6;
                if (b != b2) {
                    ++huffmanTree.freq[b2];
                    n2 = 0;
                }
            }
            b = b2;
            ++i;
            while (i < codeCount && b == lengths[i]) {
                ++i;
                if (++n2 >= n3) {
                    break;
                }
            }
            // Runs under 3 become plain length symbols. Longer runs become 16 (3 to 6 repeats of
            // the last length), 17 (3 to 10 zeros) or 18 (11 to 138 zeros).
            if (n2 < 3) {
                final short[] freq = huffmanTree.freq;
                final int n4 = b;
                freq[n4] += (short)n2;
            }
            else if (b != 0) {
                ++huffmanTree.freq[16];
            }
            else if (n2 <= 10) {
                ++huffmanTree.freq[17];
            }
            else {
                ++huffmanTree.freq[18];
            }
        }
    }
    
    // Run-length encodes the code lengths using the repeat symbols 16, 17 and 18
    final void writeLengthCodes(final HuffmanTree huffmanTree) {
        byte b = -1;
        int i = 0;
        // The given tree must already hold codes built from what countLengthCodes counted.
        while (i < codeCount) {
            int n2 = 1;
            byte b2;
            int n3;
            if ((b2 = lengths[i]) == 0) {
                n3 = 138;
            }
            else {
                n3 = 6;
                if (b != b2) {
                    huffmanTree.writeSymbol(b2);
                    n2 = 0;
                }
            }
            b = b2;
            ++i;
            while (i < codeCount && b == lengths[i]) {
                ++i;
                if (++n2 >= n3) {
                    break;
                }
            }
            if (n2 < 3) {
                while (n2-- > 0) {
                	huffmanTree.writeSymbol(b);
                }
            }
            else if (b != 0) {
            	huffmanTree.writeSymbol(16);
                // Five 8s give 8 followed by 16 with 4 - 3 = 1 in 2 bits; twelve zeros give 18
                // with 12 - 11 = 1 in 7 bits.
                owner.pending.writeBits(n2 - 3, 2);
            }
            else if (n2 <= 10) {
            	huffmanTree.writeSymbol(17);
                owner.pending.writeBits(n2 - 3, 3);
            }
            else {
            	huffmanTree.writeSymbol(18);
                owner.pending.writeBits(n2 - 11, 7);
            }
        }
    }
}
