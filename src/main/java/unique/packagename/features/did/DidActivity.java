/*
 * One list view serves both steps: it first holds country offers, then the areas of the chosen
 * country, and a tap acts by the item's class. DidOfferProvider answers on its worker thread, so
 * every result is moved to the UI thread before it touches the adapter or shows a toast. A
 * successful purchase closes the screen, while errors leave it open for another try.
 */
package unique.packagename.features.did;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;

/**
 * Buys a number: lists the country offers, then the areas of the one picked; picking an area buys
 * a number there.
 */
public class DidActivity extends VippieActionBarActivity implements IDidOfferProvider {

	private DidOfferProvider mProvider;
	/**
	 * Holds Object items because it shows CountryOffer and AreaOffer entries at different times.
	 */
	private ArrayAdapter<Object> mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		setContentView(list);
		mAdapter = new ArrayAdapter<Object>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = mAdapter.getItem(position);
				// Any item that is not a CountryOffer is taken to be an AreaOffer.
				if (item instanceof CountryOffer) {
					mProvider.getAreas((CountryOffer) item);
				} else {
					mProvider.buy((AreaOffer) item);
				}
			}
		});
		mProvider = new DidOfferProvider(this, this);
		mProvider.getCountries();
	}

	private void show(final Collection<?> items) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Replaces the whole list, so picking a country swaps the countries for its areas.
				mAdapter.clear();
				mAdapter.addAll(items);
			}
		});
	}

	private void toast(final String text, final boolean finish) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(DidActivity.this, text, Toast.LENGTH_LONG).show();
				if (finish) {
					finish();
				}
			}
		});
	}

	@Override
	public void onCountryList(TreeMap<String, CountryOffer[]> list) {
		// Flattens the map: countries come in name order, and each country's offers in server
		// order.
		List<CountryOffer> offers = new ArrayList<CountryOffer>();
		for (CountryOffer[] countryOffers : list.values()) {
			for (CountryOffer offer : countryOffers) {
				offers.add(offer);
			}
		}
		show(offers);
	}

	@Override
	public void onAreaList(ArrayList<AreaOffer> list) {
		show(list);
	}

	@Override
	public void onBuyResponse(DidNumber number) {
		toast(getString(R.string.did_bought, number.number), true);
	}

	@Override
	public void onBuyErrorNoFounds() {
		toast(getString(R.string.did_no_funds), false);
	}

	@Override
	public void onBuyErrorUnknown() {
		toast(getString(R.string.did_buy_error), false);
	}

	@Override
	public void onCommunicationError() {
		toast(getString(R.string.did_communication_error), false);
	}

	/**
	 * This screen does not use the number list, progress or removal callbacks.
	 */
	@Override
	public void onNumbersList(ArrayList<DidNumber> list) {
	}

	@Override
	public void onRequestStart() {
	}

	@Override
	public void onRequestEnd() {
	}

	@Override
	public void onRemoveResponse(String uuid) {
	}

	@Override
	public String getName() {
		return getString(R.string.did_title);
	}
}
