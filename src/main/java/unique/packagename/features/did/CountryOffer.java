/*
 * Value type for one country offer; iso and type select its areas, and lists show it as "country
 * (type)".
 */
package unique.packagename.features.did;

/**
 * Numbers of one type (e.g. geographic) on sale in a country.
 */
public class CountryOffer {

	public final String iso;
	public final String country;
	public final String type;

	public CountryOffer(String iso, String country, String type) {
		this.iso = iso;
		this.country = country;
		this.type = type;
	}

	@Override
	public String toString() {
		return country + " (" + type + ")";
	}
}
