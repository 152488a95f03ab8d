/*
 * Base for SIP managers that keeps the last registration status code, a registering flag and a
 * list of listeners. Subclasses report progress by calling setRegistering, onRegistrationResult
 * and the onOpen, onReady, onClose and onAccounts hooks, and each hook passes the event to every
 * listener. register, unregister and networkChanged do nothing here unless a subclass overrides
 * them, and close only resets the stored state.
 */
package com.jalvatra.sip;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the registration state and tells every registered listener of each change.
 */
public abstract class AbstractSipManager implements ISipManager {

	/**
	 * Copy-on-write, so each loop walks a snapshot: a listener may unregister itself inside a
	 * callback, and events may arrive from any thread.
	 */
	private final CopyOnWriteArrayList<SipManagerListener> mListeners = new CopyOnWriteArrayList<SipManagerListener>();
	/**
	 * Volatile so that results written on one thread are seen by queries on another; 200 is the
	 * only value counted as registered.
	 */
	private volatile int mRegistrationCode;
	private volatile boolean mRegistering;

	@Override
	public void registerListener(SipManagerListener listener) {
		if (listener != null)
			mListeners.addIfAbsent(listener);
	}

	@Override
	public void unregisterListener(SipManagerListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public boolean isRegistered() {
		return mRegistrationCode == 200;
	}

	@Override
	public boolean isRegistering() {
		return mRegistering;
	}

	/**
	 * Only a start is announced here; clearing the flag notifies nobody, because the end is
	 * reported through onRegistrationResult.
	 */
	protected void setRegistering(boolean registering) {
		mRegistering = registering;
		if (registering) {
			for (SipManagerListener l : mListeners)
				l.onRegistrationStarted(this);
		}
	}

	@Override
	public void register() throws SipManagerException {
	}

	@Override
	public void unregister() throws SipManagerException {
	}

	@Override
	public void networkChanged() throws SipManagerException {
	}

	@Override
	public void close() {
		// Resets the state without telling listeners; onClose is the separate hook for that.
		mRegistering = false;
		mRegistrationCode = 0;
	}

	public void onOpen() {
		for (SipManagerListener l : mListeners)
			l.onOpen(this);
	}

	protected void onReady() {
		for (SipManagerListener l : mListeners)
			l.onReady(this);
	}

	protected void onClose() {
		for (SipManagerListener l : mListeners)
			l.onClose(this);
	}

	protected void onAccounts() {
		for (SipManagerListener l : mListeners)
			l.onAccounts(this);
	}

	protected void onRegistrationResult(int code) {
		onRegistrationResult(code, "");
	}

	protected void onRegistrationResult(int code, String reason) {
		// The old code is passed along so listeners see transitions. For example, a result of 0
		// after 200 arrives as code 0 with previous 200, a registration that was lost.
		int previous = mRegistrationCode;
		mRegistrationCode = code;
		mRegistering = false;
		for (SipManagerListener l : mListeners)
			l.onRegistrationResult(this, code, previous, reason);
	}
}
