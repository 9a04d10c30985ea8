package com.talrevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.utils.InappPurchase;

import java.util.Arrays;

import org.junit.Test;

public class InappPurchaseTest extends GameTest
{
	@Test
	public void productDataGivesTheCataloguedItemsAndPrices()
	{
		PurchasingManager.addItem("coins", "$0.99", Item.ItemType.CONSUMABLE);
		InappPurchase purchases = InappPurchase.getInstance();
		purchases.requestProductData(new String[] {"coins", "unknown"});
		// Only catalogued SKUs come back, as one array of SKUs and a parallel array of prices, so
		// "unknown" is dropped.
		assertArrayEquals(new Object[] {new String[] {"coins"}, new String[] {"$0.99"}}, Natives.await("OnItemListCb"));
		assertEquals("$0.99", purchases.getItemPrice("coins"));
		// An SKU that was missing from the answer has no price and gives null.
		assertNull(purchases.getItemPrice("unknown"));
	}

	@Test
	public void unpaidAndUnknownPurchasesFail()
	{
		PurchasingManager.addItem("level2", "$1.99", Item.ItemType.ENTITLED);
		InappPurchase.getInstance().startPurchase("level2");
		// A catalogued but unpaid SKU fails with 1 as the first argument, while the unknown SKU
		// below fails with 0.
		assertEquals(1, Natives.await("PurchaseFailedCallback")[0]);
		InappPurchase.getInstance().startPurchase("unknown");
		assertEquals(0, Natives.await("PurchaseFailedCallback")[0]);
	}

	@Test
	public void aBoughtItemCompletesAndIsRestoredWithItsOffset()
	{
		PurchasingManager.addItem("level3", "$2.99", Item.ItemType.ENTITLED);
		PurchasingManager.addItem("level4", "$2.99", Item.ItemType.ENTITLED);
		PurchasingManager.markPaid("level4");
		PurchasingManager.markPaid("level3");
		InappPurchase purchases = InappPurchase.getInstance();
		purchases.startPurchase("level3");
		assertEquals("level3", Natives.await("PurchaseCompleteCallback")[0]);
		// A second purchase of the same entitled item still completes.
		purchases.startPurchase("level3");
		assertEquals("level3", Natives.await("PurchaseCompleteCallback")[0]);

		purchases.restorePurchases();
		assertEquals("level3", Natives.await("PurchaseCompleteCallback")[0]);
		Natives.await("RestoreCompleteCallback");
		// level4 could be paid for but was never bought
		assertEquals(Arrays.asList(), Natives.all("PurchaseCompleteCallback"));
		// Restoring stores the offset "1" as text in the preferences named after the local user.
		assertEquals("1", activity.getSharedPreferences(System.getProperty("user.name"), 0).getString("offset", null));
	}
}
