/*
 * Stand-in for the in-app purchasing service: the receipt of a paid item.
 */
package com.amazon.inapp.purchasing;

public class Receipt
{
	private final String mSku;
	private final Item.ItemType mItemType;

	Receipt(String sku, Item.ItemType itemType)
	{
		mSku = sku;
		mItemType = itemType;
	}

	public String getSku() { return mSku; }

	public Item.ItemType getItemType() { return mItemType; }
}
