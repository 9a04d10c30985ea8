/*
 * Stand-in for the in-app purchasing service: a catalogue item.
 */
package com.amazon.inapp.purchasing;

public class Item
{
	public enum ItemType { CONSUMABLE, ENTITLED }

	private final String mSku;
	private final String mPrice;
	private final ItemType mItemType;

	Item(String sku, String price, ItemType itemType)
	{
		mSku = sku;
		mPrice = price;
		mItemType = itemType;
	}

	public String getSku() { return mSku; }

	public String getPrice() { return mPrice; }

	/**
	 * Package-private here, while the service's Item exposes getItemType publicly.
	 */
	ItemType getItemType() { return mItemType; }
}
