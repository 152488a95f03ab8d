/*
 * Stand-in for Google Play's in-app billing service (the AIDL interface IInAppBillingService, API 3, bound from
 * the Play Store app), which can't be had here: the interface the app calls, its Stub, and Unpaid, the service as it
 * answers here. Unpaid takes no payment: billing is unavailable (3) and getBuyIntent hands back no buy intent.
 * The user owns a purchase only when a test's own call adds one (addPurchase); consuming removes it.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public interface IInAppBillingService extends IInterface {

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	/**
	 * With no onTransact, calls that reach this binder from another process get to none of these
	 * methods, unlike an AIDL-generated Stub, which unpacks and dispatches them.
	 */
	abstract class Stub extends Binder implements IInAppBillingService {

		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** The service behind the binder; null for none (or one of another process). */
		public static IInAppBillingService asInterface(IBinder binder) {
			IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
			return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	class Unpaid extends Stub {

		static final int BILLING_UNAVAILABLE = 3;
		static final int ITEM_NOT_OWNED = 8;

		private final ArrayList<String> mData = new ArrayList<String>();
		private final ArrayList<String> mSignatures = new ArrayList<String>();

		/** A test's own call: the user owns this purchase (Play's purchase JSON and its signature). */
		public synchronized void addPurchase(String purchaseData, String signature) {
			mData.add(purchaseData);
			mSignatures.add(signature);
		}

		/** The purchases still owned (not consumed). */
		public synchronized ArrayList<String> getOwned() {
			return new ArrayList<String>(mData);
		}

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return BILLING_UNAVAILABLE;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
			return answer;
		}

		@Override
		public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
				String continuationToken) {
			// Ignores type and continuationToken and gives every purchase in one answer, without
			// the INAPP_PURCHASE_ITEM_LIST and INAPP_CONTINUATION_TOKEN keys Play's service also
			// returns.
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", 0);
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(mData));
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(mSignatures));
			return answer;
		}

		@Override
		public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			for (int i = 0; i < mData.size(); i++) {
				try {
					if (purchaseToken.equals(new JSONObject(mData.get(i)).optString("purchaseToken"))) {
						mData.remove(i);
						mSignatures.remove(i);
						return 0;
					}
				} catch (JSONException e) {
					// not a purchase of this token
				}
			}
			return ITEM_NOT_OWNED;
		}
	}
}
