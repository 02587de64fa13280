/*
 * Fixed tuning tables for the deflate compressor, each with one entry for every compression level.
 */
package unnamed;

interface DeflateConstants {

	/**
	 * Evaluates to 65531.
	 */
	static final int MAX_BLOCK_SIZE = Math.min(65535, 65531);

	// Per-level compression parameters, indexed by level 0-9
	public static final int[] configGoodLength = { 
			0,
			4,
			4,
			4,
			4,
			8,
			8,
			8,
			32,
			32
	};

	/**
	 * Level 6 reads 16 here.
	 */
	public static final int[] configMaxLazy = { 
			0,
			4,
			5,
			6,
			4,
			16,
			16,
			32,
			128,
			258
	};

	/**
	 * Level 6 reads 128 here.
	 */
	public static final int[] configNiceLength = { 
			0,
			8,
			16,
			32,
			16,
			32,
			128,
			128,
			258,
			258
	};

	/**
	 * Level 6 reads 128 here.
	 */
	public static final int[] configMaxChain = { 
			0,
			4,
			8,
			32,
			16,
			32,
			128,
			256,
			1024,
			4096
	};

	/**
	 * Level 0 maps to 0, levels 1 to 4 to 1, and levels 5 to 9 to 2.
	 */
	public static final int[] configFunc = { 
			0,
			1,
			1,
			1,
			1,
			2,
			2,
			2,
			2,
			2
	};

}
