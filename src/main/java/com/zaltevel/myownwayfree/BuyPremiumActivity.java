package com.zaltevel.myownwayfree;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockActivity;
import com.zaltevel.myownwayfree.billing.IabHelper;
import com.zaltevel.myownwayfree.billing.IabResult;

/**
 * Buys the premium features through in-app billing. Answers RESULT_OK with the boolean extra
 * "result" (true only for a completed and verified purchase), or RESULT_CANCELED when the user
 * backs out.
 */
public class BuyPremiumActivity extends SherlockActivity {
	private static final String TAG = "BuyPremiumActivity";
	private static final int RC_PURCHASE = 10001;

	IabHelper mHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHelper = new IabHelper(this, getString(R.string.iab_key));
		mHelper.enableDebugLogging(true);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (result.isFailure()) {
					Log.e(TAG, "Problem setting up in-app billing: " + result);
					finishWithResult(false);
				} else if (mHelper != null) {
					mHelper.launchPurchaseFlow(BuyPremiumActivity.this, MainActivity.SKU_PREMIUM, RC_PURCHASE, mPurchaseFinishedListener);
				}
			}
		});
	}

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, String sku) {
			Log.i(TAG, "Purchase finished: " + result);
			if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED) {
				setResult(RESULT_CANCELED);
				finish();
			} else {
				finishWithResult(result.isSuccess() && MainActivity.SKU_PREMIUM.equals(sku));
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void finishWithResult(boolean purchased) {
		setResult(RESULT_OK, new Intent().putExtra("result", purchased));
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mHelper != null) {
			mHelper.dispose();
		}
		mHelper = null;
	}
}
