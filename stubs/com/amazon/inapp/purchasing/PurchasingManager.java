/*
 * Stand-in for the in-app purchasing service. It answers each request on the main looper through
 * the registered observer, like the store, but takes no payment: its catalogue starts empty, and
 * a purchase is unpaid (FAILED) unless a test's own call has marked that item paid. Only tests
 * call addItem and markPaid; nothing in the program does.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PurchasingManager
{
	private static BasePurchasingObserver sObserver = null;
	private static int sLastRequestId = 0;
	private static final Map<String, Item> sCatalogue = new HashMap<String, Item>();
	private static final Set<String> sPaid = new HashSet<String>();
	/** The entitled items bought, in purchase order. */
	private static final List<String> sBought = new ArrayList<String>();

	private PurchasingManager() {}

	public static void addItem(String sku, String price, Item.ItemType itemType)
	{
		sCatalogue.put(sku, new Item(sku, price, itemType));
	}

	public static void markPaid(String sku)
	{
		sPaid.add(sku);
	}

	public static void registerObserver(final BasePurchasingObserver observer)
	{
		sObserver = observer;
		answer(new Runnable()
		{
			public void run()
			{
				// Always reports sandbox mode here, whereas the real service passes false outside
				// the sandbox.
				observer.onSdkAvailable(true);
			}
		});
	}

	public static String initiateGetUserIdRequest()
	{
		final String requestId = nextRequestId();
		answer(new Runnable()
		{
			public void run()
			{
				sObserver.onGetUserIdResponse(new GetUserIdResponse(requestId, userId()));
			}
		});
		return requestId;
	}

	public static String initiateItemDataRequest(Set<String> skus)
	{
		final String requestId = nextRequestId();
		final Map<String, Item> items = new HashMap<String, Item>();
		final Set<String> unavailable = new HashSet<String>();
		for (String sku : skus)
		{
			if (sCatalogue.containsKey(sku))
				items.put(sku, sCatalogue.get(sku));
			else
				unavailable.add(sku);
		}
		answer(new Runnable()
		{
			public void run()
			{
				sObserver.onItemDataResponse(new ItemDataResponse(requestId, items, unavailable));
			}
		});
		return requestId;
	}

	public static String initiatePurchaseRequest(String sku)
	{
		final String requestId = nextRequestId();
		Item item = sCatalogue.get(sku);
		PurchaseResponse.PurchaseRequestStatus status;
		Receipt receipt = null;
		if (item == null)
			status = PurchaseResponse.PurchaseRequestStatus.INVALID_SKU;
		else if (!sPaid.contains(sku))
			status = PurchaseResponse.PurchaseRequestStatus.FAILED;
		else if (item.getItemType() == Item.ItemType.ENTITLED && sBought.contains(sku))
			status = PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED;
		else
		{
			status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
			receipt = new Receipt(sku, item.getItemType());
			if (item.getItemType() == Item.ItemType.ENTITLED)
				sBought.add(sku);
		}
		final PurchaseResponse response = new PurchaseResponse(requestId, userId(), status, receipt);
		answer(new Runnable()
		{
			public void run()
			{
				sObserver.onPurchaseResponse(response);
			}
		});
		return requestId;
	}

	/** The receipts of bought entitled items past the offset, in one page. */
	public static String initiatePurchaseUpdatesRequest(Offset offset)
	{
		final String requestId = nextRequestId();
		final Set<Receipt> receipts = new LinkedHashSet<Receipt>();
		for (String sku : sBought.subList(offset.position(), sBought.size()))
			receipts.add(new Receipt(sku, Item.ItemType.ENTITLED));
		final Offset newOffset = Offset.fromString(String.valueOf(sBought.size()));
		answer(new Runnable()
		{
			public void run()
			{
				sObserver.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, userId(), receipts, newOffset));
			}
		});
		return requestId;
	}

	private static String userId()
	{
		// Gives the local user's name here, whereas the real service gives the store account's
		// user id.
		return System.getProperty("user.name");
	}

	private static String nextRequestId()
	{
		return String.valueOf(++sLastRequestId);
	}

	/** With no observer registered, nobody hears the answer. */
	private static void answer(Runnable response)
	{
		if (sObserver != null)
			new Handler(Looper.getMainLooper()).post(response);
	}
}
