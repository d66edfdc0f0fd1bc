/*
 * Keeps one flag for each possible edge between nodes on two different levels of a LevelGraph,
 * plus a count of set flags. markEdge sets a flag and reports whether it was already set,
 * isEdgeMarked only reads it, and clear resets everything.
 */
package acme;

import java.util.Arrays;

class EdgeMarkSet {
	/**
	 * marks[low][high - low - 1] is a flat levelSizes[low] by levelSizes[high] grid; with sizes
	 * {2, 3, 4} the blocks hold 6, 8 and 12 flags.
	 */
	private final boolean[][][] marks;
	final LevelGraph g;
	private int slotCount;
	private int markedCount;

	EdgeMarkSet(LevelGraph g) {
		this.g = g;
		slotCount = 0;
		markedCount = 0;
		marks = new boolean[g.levelSizes.length - 1][][];
		for (int li = 0; li < marks.length; li++) {
			marks[li] = new boolean[g.levelSizes.length - 1 - li][];
			for (int lj = 0; lj < marks[li].length; lj++) {
				marks[li][lj] = new boolean[g.levelSizes[li] * g.levelSizes[li + lj + 1]];
				slotCount += marks[li][lj].length;
			}
		}
	}

	void clear() {
		for (int li = 0; li < marks.length; li++)
			for (int lj = 0; lj < marks[li].length; lj++)
				Arrays.fill(marks[li][lj], false);
		markedCount = 0;
	}

	int getMarkedCount() {
		return markedCount;
	}

	boolean markEdge(int li, int lj, int hi, int hj) {
		if (li == hi) {
			System.err.println("Seed " + g.seed);
			throw new IllegalArgumentException("a == b");
		}

		if (!(li < hi)) {
			int tempi = li;
			li = hi;
			hi = tempi;
			int tempj = lj;
			lj = hj;
			hj = tempj;
		}

		// The ends were put low level first, so (2,1)-(0,1) and (0,1)-(2,1) share block [0][1] at
		// index 1 * 4 + 1 = 5.
		final int f = lj * g.levelSizes[hi] + hj;
		final int offset = hi - li - 1;
		final boolean b = marks[li][offset][f];
		if (!b) {
			markedCount++;
			marks[li][offset][f] = true;
		}
		return b;
	}

	boolean isEdgeMarked(int li, int lj, int hi, int hj) {
		if (li == hi) {
			System.err.println("Seed " + g.seed);
			throw new IllegalArgumentException("a == b");
		}

		if (!(li < hi)) {
			int tempi = li;
			li = hi;
			hi = tempi;
			int tempj = lj;
			lj = hj;
			hj = tempj;
		}

		final int f = lj * g.levelSizes[hi] + hj;
		final int offset = hi - li - 1;
		return marks[li][offset][f];
	}
}
