/*
 * Creates one ServiceExecutor on the application context on first request and returns that same
 * instance to every caller.
 */
package unique.packagename.service;

import unique.packagename.VippieApplication;

/** The app's one service executor. */
public class ServiceExecutorProvider {

	private static IServiceExecutor sExecutor;

	/**
	 * Synchronized, so two threads asking at once cannot each create an executor.
	 */
	public static synchronized IServiceExecutor getServiceExecutor() {
		if (sExecutor == null)
			sExecutor = new ServiceExecutor(VippieApplication.getContext());
		return sExecutor;
	}
}
