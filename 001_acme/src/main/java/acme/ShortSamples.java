/*
 * Holds fixed boxed and primitive short arrays of multiples of ten, two boxed ones with equal
 * contents.
 */
package acme;

public interface ShortSamples
{
	Short[] boxedTensFive=new Short[] { 10, 20, 30, 40, 50 };
	Short[] boxedTensFiveCopy=new Short[] { 10, 20, 30, 40, 50 };
	Short[] boxedTensThree=new Short[] { 10, 20, 30 };
	short[] primitiveTensThree=new short[] { 10, 20, 30 };
	short[] primitiveTensFour=new short[] { 10, 20, 30, 40 };

}
