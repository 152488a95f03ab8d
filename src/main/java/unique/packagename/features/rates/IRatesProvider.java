/*
 * Receives results from RatesProvider on its worker thread, so view updates must move to the main
 * thread.
 */
package unique.packagename.features.rates;

import java.util.Set;

/**
 * Told what RatesProvider fetched; called on a worker thread.
 */
public interface IRatesProvider {

	void onRates(RateEntries entries);

	/** The ISO codes of the countries the server has rates for. */
	void onIsoListReady(Set<String> isoList);
}
