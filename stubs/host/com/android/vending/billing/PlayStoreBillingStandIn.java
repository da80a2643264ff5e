/*
 * Stand-in for the Play Store's in-app billing service (not the real store). It answers unpaid:
 * billing is supported, nothing is owned, and every purchase request is refused. Only a test's
 * own call to addOwnedPurchase gives it an owned purchase. install() registers it with
 * Robolectric as the installed Play Store, reached through the service's BIND intent.
 */
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.ArrayList;

public class PlayStoreBillingStandIn extends IInAppBillingService.Stub {
	static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	static final String STORE_PACKAGE = "com.android.vending";

	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ERROR = 6;

	private final ArrayList<String> mSkus = new ArrayList<>();
	private final ArrayList<String> mPurchaseData = new ArrayList<>();
	private final ArrayList<String> mSignatures = new ArrayList<>();

	public static PlayStoreBillingStandIn install(Application app) {
		PlayStoreBillingStandIn service = new PlayStoreBillingStandIn();
		ComponentName name = new ComponentName(STORE_PACKAGE, "com.android.vending.billing.InAppBillingService");
		Intent bind = new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
		shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(BIND_ACTION));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, service);
		return service;
	}

	/** For tests only: the store reports this purchase as owned. */
	public void addOwnedPurchase(String sku, String purchaseData, String signature) {
		mSkus.add(sku);
		mPurchaseData.add(purchaseData);
		mSignatures.add(signature);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	/** Purchases are refused: no buy intent is handed out. */
	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_ERROR);
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(mSkus));
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(mPurchaseData));
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(mSignatures));
		return answer;
	}
}
