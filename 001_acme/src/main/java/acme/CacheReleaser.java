package acme;

import java.util.Vector;

/** gives back the spare capacity a working list keeps after elements were removed from it */
public class CacheReleaser
{
	public static void release(Vector list)
	{
		list.trimToSize();
	}
}
