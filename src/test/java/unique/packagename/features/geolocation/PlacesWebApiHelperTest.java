/*
 * Checks that a places fetch around a point returns only the server's places near that point, in
 * the server's table order, and leaves out the one far away.
 */
package unique.packagename.features.geolocation;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import replacement.ProfileScreensEndpoints.Place;
import unique.packagename.features.profile.ProfileTestBase;

@RunWith(RobolectricTestRunner.class)
public class PlacesWebApiHelperTest extends ProfileTestBase {

	@Test
	public void placesNearThePointAreListed() throws Exception {
		tables.places.add(new Place("1", "Corner Cafe", "Main Street 1", 51.5007, -0.1246));
		tables.places.add(new Place("2", "Far Away Inn", "High Street 9", 51.7520, -1.2577));
		tables.places.add(new Place("3", "River Bar", "Quay 3", 51.5080, -0.1280));
		// A one-slot array lets the callback lambda store its result; creating a generic array
		// needs the unchecked suppression.
		@SuppressWarnings("unchecked")
		List<PlaceItem>[] found = new List[1];

		new PlacesWebApiHelper().fetchPlaces(new LatLng(51.5010, -0.1250), places -> found[0] = places);
		// The callback can arrive later, so the test polls until the slot is filled, or fails when
		// the wait runs out.
		waitFor(() -> found[0] != null);

		assertEquals(2, found[0].size());
		assertEquals("Corner Cafe", found[0].get(0).getName());
		assertEquals("River Bar", found[0].get(1).getName());
	}
}
