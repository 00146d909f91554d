/*
 * Plain record of a labeled code with level, visibility, lock and taken flags.
 */
package game2;

final class ConfigEntry
{

	public boolean taken = false;
	public String label;
	public short code;
	public byte level;
	public boolean visible;
	public boolean locked;
}
