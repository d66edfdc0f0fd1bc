/*
 * Plain mutable holder of four package-visible int values, with no behavior.
 */
package acme;

class IntQuad {    
    int first;
    int second;
    int third;
    int fourth;
}
