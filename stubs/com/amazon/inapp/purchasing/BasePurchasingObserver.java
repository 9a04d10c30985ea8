/*
 * Stand-in for the in-app purchasing service's observer, with only the members the project overrides. The
 * stand-in's PurchasingManager answers through it.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver
{
	public BasePurchasingObserver(Context context) {}

	public void onSdkAvailable(boolean isSandboxMode) {}

	public void onGetUserIdResponse(GetUserIdResponse response) {}

	public void onItemDataResponse(ItemDataResponse response) {}

	public void onPurchaseResponse(PurchaseResponse response) {}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {}
}
