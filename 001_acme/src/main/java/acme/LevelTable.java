/*
 * Declares two constant three-element Short arrays with identical values.
 */
package acme;

public interface LevelTable {
    public static final Short[] LEVELS = {(short)10, (short)20, (short)30};
    public static final Short[] LEVEL_ALIASES = {(short)10, (short)20, (short)30};
}
