package com.mellevex.east2westsdk;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The products that the game sells, read from the "products" asset: a JSON array of objects with
 * index, name, price (a decimal string, in yuan) and type.
 */
public class ConfigProducts {

	public static final int PRODUCT_TYPE_CONSUMABLE = 0;
	public static final int PRODUCT_TYPE_NON_CONSUMABLE = 1;
	public static final int PRODUCT_TYPE_RENEWABLE_SUBSCRIPTION = 2;

	public static class Item {
		public String sProductIndex;
		public String sProductName;
		public String sProductPrice;
		public int sProductType;
		public String sUserId;
	}

	private Map<String, Item> mItems = new HashMap<String, Item>();

	public ConfigProducts(Activity activity) {

		String JSONText = Utils.getAssers(activity, "products");
		if (null == JSONText) {
			Logger.LOGE("Please check the file [products]", true);
			return;
		}
		try {
			JSONArray products = new JSONArray(JSONText);
			for (int i = 0; i < products.length(); i++) {
				JSONObject product = products.getJSONObject(i);
				Item item = new Item();
				item.sProductIndex = product.getString("index");
				item.sProductName = product.getString("name");
				item.sProductPrice = product.getString("price");
				item.sProductType = product.optInt("type", PRODUCT_TYPE_CONSUMABLE);
				item.sUserId = "";
				mItems.put(item.sProductIndex, item);
			}
		} catch (JSONException e) {
			Logger.LOGE("products error[" + e.toString() + "]\n" + JSONText, true);
		}
	}

	/**
	 * The product with this id, or null when the game sells none.
	 */
	public Item getItem(String id) {
		return mItems.get(id);
	}
}
