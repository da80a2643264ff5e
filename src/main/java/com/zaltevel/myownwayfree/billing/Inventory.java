package com.zaltevel.myownwayfree.billing;

import java.util.HashMap;
import java.util.Map;

/** The verified purchases that the billing service reports as owned, by SKU. */
public class Inventory {
	private final Map<String, String> mPurchases = new HashMap<String, String>();

	void addPurchase(String sku, String purchaseData) {
		mPurchases.put(sku, purchaseData);
	}

	public boolean hasPurchase(String sku) {
		return mPurchases.containsKey(sku);
	}
}
