/*
 * Looks up places near a coordinate, optionally filtered by a keyword, through the Places
 * nearby-search web API. Each fetch builds a request URL from a configured base URL and a format
 * template, then starts an AsyncTask. The task performs a blocking HTTP GET in the background. On
 * the main thread it parses the JSON "results" array into PlaceItem objects and passes them to the
 * listener that was given with that fetch. Requests may overlap, and each task keeps its own
 * listener.
 */
package unique.packagename.features.geolocation;

import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.jalvatra.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

import unique.packagename.VippieApplication;

public class PlacesWebApiHelper {

    /**
     * Called on the main thread with the parsed places, which may be an empty list.
     */
    public interface IOnPlacesLoadedListener {

        public void onPlaces(List<PlaceItem> places);
    }

    /**
     * %1$s and %2$s take latitude and longitude, %3$s the key; radius is in metres. %s formats
     * doubles with String.valueOf, so (52.1, 21.0) gives location=52.1,21.0 regardless of locale.
     * Relative to the "places_api_url" setting.
     */
    private static final String PLACES_REQUEST_URL = "maps/api/place/nearbysearch/json?"
            + "location=%1$s,%2$s&radius=2000&sensor=true&" + "key=%3$s";

    private static final String PLACES_API_KEY = "YOUR_PLACES_API_KEY";

    /**
     * Overwritten by every fetch call. Running tasks are unaffected because each task receives its
     * own listener reference.
     */
    private IOnPlacesLoadedListener mListener;

    public void fetchPlaces(LatLng latLng, IOnPlacesLoadedListener listener) {
        mListener = listener;
        // The base URL comes from settings and must end where the relative template begins, for
        // example with a trailing slash.
        String requestUrl = getPlacesApiUrl() + String.format(PLACES_REQUEST_URL, latLng.latitude, latLng.longitude, PLACES_API_KEY);
        new FetchPlacesForLocationAsyncTask(requestUrl, mListener).execute();
    }

    public void fetchPlacesByName(String name, LatLng latLng, IOnPlacesLoadedListener listener) {
        mListener = listener;
        String requestUrl = getPlacesApiUrl() + String.format(PLACES_REQUEST_URL, latLng.latitude, latLng.longitude, PLACES_API_KEY);
        // Uri.encode escapes the name, so "coffee shop" is sent as keyword=coffee%20shop.
        requestUrl = requestUrl + "&keyword=" + Uri.encode(name);
        new FetchPlacesForLocationAsyncTask(requestUrl, mListener).execute();
    }

    private static String getPlacesApiUrl() {
        return VippieApplication.getSettings().getEditor().get("places_api_url").getValue();
    }

    /**
     * Static, so it holds no reference to the helper, only to the URL and listener it was given.
     */
    static class FetchPlacesForLocationAsyncTask extends AsyncTask<Void, Void, String> {

        private final String requestUrl;

        private final IOnPlacesLoadedListener mListener;

        public FetchPlacesForLocationAsyncTask(String requestUrl, IOnPlacesLoadedListener listener) {
            this.requestUrl = requestUrl;
            this.mListener = listener;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... params) {
            String response = requestPlaces(requestUrl);
            Log.d("PlacesWebApiHelper FetchPlacesForLocationAsyncTask doInBackground() requestUrl: "
                    + requestUrl.replace(PLACES_API_KEY, "***"));
            Log.d("PlacesWebApiHelper FetchPlacesForLocationAsyncTask doInBackground() response: " + response);
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // requestPlaces returns an empty string rather than null when the request fails. That
            // string fails to parse, so the listener still receives an empty list.
            if (result != null) {
                List<PlaceItem> places = parseGoogleParse(result);
                Log.d("PlacesWebApiHelper FetchPlacesForLocationAsyncTask onPostExecute() places size: " + places.size());
                if (mListener != null) {
                    mListener.onPlaces(places);
                }
            }
        }
    }

    /**
     * Returns the trimmed response body, or an empty string if any step throws.
     */
    private static String requestPlaces(String requestUrl) {
        String data = "";

        HttpClient hc = new DefaultHttpClient();

        HttpGet get = new HttpGet(requestUrl);

        try {
            HttpResponse rp = hc.execute(get);

            InputStream in = rp.getEntity().getContent();

            BufferedInputStream buffer = new BufferedInputStream(in);

            ByteArrayBuffer baf = new ByteArrayBuffer(20);

            int current = 0;
            // Reads one byte at a time into a growable buffer that starts at 20 bytes and expands
            // as needed.
            while ((current = buffer.read()) != -1) {
                baf.append((byte) current);
            }
            // Decodes the bytes with the platform default charset.
            data = new String(baf.toByteArray());
        } catch (Exception e) {
            Log.e(e);
        } finally {
            // Shuts down the per-call client's connection manager, whether the request succeeded
            // or failed.
            hc.getConnectionManager().shutdown();
        }
        return data.trim();
    }

    /**
     * Returns an empty list when the response is not valid JSON or has no "results" key.
     */
    private static ArrayList<PlaceItem> parseGoogleParse(final String response) {
        ArrayList<PlaceItem> temp = new ArrayList<PlaceItem>();
        try {
            JSONObject jsonObject = new JSONObject(response);

            if (jsonObject.has("results")) {
                JSONArray jsonArray = jsonObject.getJSONArray("results");

                for (int i = 0; i < jsonArray.length(); i++) {
                    PlaceItem poi = new PlaceItem();
                    // A result without a "name" is still added, as an empty PlaceItem.
                    if (jsonArray.getJSONObject(i).has("name")) {
                        JSONObject place = jsonArray.getJSONObject(i);
                        // getString throws if "place_id" is missing. The catch below then discards
                        // every place parsed so far.
                        poi.setId(place.getString("place_id"));
                        poi.setName(place.optString("name"));
                        poi.setUrl(place.optString("url"));
                        poi.setAddress(place.optString("vicinity"));
                        poi.setIconUrl(place.optString("icon"));
                        // A missing "geometry" or "location" also throws and empties the list. A
                        // missing lat or lng becomes NaN through optDouble.
                        JSONObject geometryLocation = place.optJSONObject("geometry").getJSONObject("location");
                        poi.setLatLng(new LatLng(geometryLocation.optDouble("lat"), geometryLocation.optDouble("lng")));
                    }
                    temp.add(poi);
                }
            }
        } catch (Exception e) {
            Log.e(e);
            temp = new ArrayList<PlaceItem>();
        }
        return temp;
    }

}
