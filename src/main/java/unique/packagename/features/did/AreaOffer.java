/*
 * Value type for one area of a number offer: id is sent to buy, and lists show it as "name -
 * price".
 */
package unique.packagename.features.did;

/**
 * An area of a country offer whose numbers can be bought, at a monthly price.
 */
public class AreaOffer {

	public final String id;
	public final String name;
	public final String price;

	public AreaOffer(String id, String name, String price) {
		this.id = id;
		this.name = name;
		this.price = price;
	}

	@Override
	public String toString() {
		return name + " - " + price;
	}
}
