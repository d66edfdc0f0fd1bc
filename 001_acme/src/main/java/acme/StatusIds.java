/*
 * Status ids as boxed Shorts; StatusCodes gives id 20 no label or color.
 */
package acme;

public interface StatusIds
{
	final Short[] statusIds = {(short) 10, (short) 20, (short) 30};
}
