/*
 * Marker interface adding no members beyond those inherited from LogConstantsExt.
 */
package acme;

public interface SimilarityCapable extends LogConstantsExt
{
}
