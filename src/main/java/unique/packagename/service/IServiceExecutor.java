/*
 * Defines how callers hand ServiceRunnable work to the SIP service, and how the executor is
 * closed.
 */
package unique.packagename.service;

/** Runs work on the SIP service once it is bound. */
public interface IServiceExecutor {

	void execute(ServiceRunnable runnable);

	void close();

	void closeIfInitOnly();
}
