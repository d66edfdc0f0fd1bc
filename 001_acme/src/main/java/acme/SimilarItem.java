package acme;

/**
 * One item found similar to another: its id, name, score in percent and, for typed indexes, its type.
 */
public class SimilarItem
{
	public final int id;
	public final String name;
	public final int score;
	public final String type;

	public SimilarItem(int id, String name, int score)
	{
		this(id, name, score, null);
	}

	public SimilarItem(int id, String name, int score, String type)
	{
		this.id = id;
		this.name = name;
		this.score = score;
		this.type = type;
	}
}
