package fr.mivodor.donate.util;

import java.util.HashMap;
import java.util.Map;

// The SKU details and the purchases that Play returned, by SKU
public class Inventory {

	/**
	 * IabHelper.queryInventory fills these in the package; both getters give null for an absent
	 * SKU.
	 */
	Map<String, SkuDetails> _skuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> _purchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return _skuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return _purchaseMap.get(sku);
	}
}
