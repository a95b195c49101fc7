/*
 * Adds one field, half, set to 32768, to FixedMath.
 */
package app.gfx;

public class Settings extends FixedMath {
	int half = 32768;
}
