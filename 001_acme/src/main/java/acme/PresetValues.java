/*
 * Preset arrays shared as interface constants: three of boxed Short values and one of primitive
 * short flags.
 */
package acme;

public interface PresetValues
{
  public static Short shortPresets[] = { 10, 20, 30 };
  public static Short mediumPresets[] = { 10, 20, 30 };
  public static Short longPresets[] = { 10, 20, 30, 40, 50 };
  public static short flagPresets[] = { 1, 2 };
}
