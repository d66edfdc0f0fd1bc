package acme;

/**
 * A graph whose nodes lie on levels: levelSizes[i] nodes on level i. seed is the seed it was
 * generated from, printed so that a failing graph can be reproduced.
 */
class LevelGraph {
	final int[] levelSizes;
	final long seed;

	LevelGraph(int[] levelSizes, long seed) {
		this.levelSizes = levelSizes;
		this.seed = seed;
	}
}
