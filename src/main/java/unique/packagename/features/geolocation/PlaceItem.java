/*
 * A plain mutable holder for one place result: id, name, page url, address, icon url and position,
 * each set separately and returned unchanged. Nothing is validated, so any field stays null until
 * its setter runs.
 */
package unique.packagename.features.geolocation;

import com.google.android.gms.maps.model.LatLng;

/**
 * A place near a point, as the places web API lists it.
 */
public class PlaceItem {

	private String mId;
	private String mName;
	private String mUrl;
	private String mAddress;
	private String mIconUrl;
	/**
	 * Latitude and longitude of the place; null until setLatLng is called.
	 */
	private LatLng mLatLng;

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String address) {
		mAddress = address;
	}

	public String getIconUrl() {
		return mIconUrl;
	}

	public void setIconUrl(String iconUrl) {
		mIconUrl = iconUrl;
	}

	public LatLng getLatLng() {
		return mLatLng;
	}

	public void setLatLng(LatLng latLng) {
		mLatLng = latLng;
	}
}
