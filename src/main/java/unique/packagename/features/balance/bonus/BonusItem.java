/*
 * Immutable pair of a bonus's description and its minute count, parsed from the balance answer.
 */
package unique.packagename.features.balance.bonus;

/**
 * Free minutes the user holds, with what they are for.
 */
public class BonusItem {

	public final String description;
	public final int minutes;

	public BonusItem(String description, int minutes) {
		this.description = description;
		this.minutes = minutes;
	}
}
