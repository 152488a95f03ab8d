/*
 * Lets an executor inject the bound SipService before running, so subclasses receive it as a
 * parameter instead of looking it up.
 */
package unique.packagename.service;

/**
 * Work that needs the SIP service: the executor hands it the service and runs it on the SIP
 * thread.
 */
public abstract class ServiceRunnable implements Runnable {

	private SipService mService;

	public void setService(SipService service) {
		mService = service;
	}

	@Override
	public final void run() {
		// Passes whatever setService last stored, which is null if setService was never called
		// before run.
		run(mService);
	}

	public abstract void run(SipService service);
}
