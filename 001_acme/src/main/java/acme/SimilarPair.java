package acme;

/**
 * Two items (X and Y) and their similarity score in percent.
 */
public class SimilarPair
{
	public final int idX;
	public final String nameX;
	public final int idY;
	public final String nameY;
	public final int score;

	public SimilarPair(int idX, String nameX, int idY, String nameY, int score)
	{
		this.idX = idX;
		this.nameX = nameX;
		this.idY = idY;
		this.nameY = nameY;
		this.score = score;
	}
}
