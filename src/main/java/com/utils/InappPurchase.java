/*
 * Bridges the purchasing SDK's asynchronous observer callbacks to native game code. The activity
 * constructs one instance, which becomes the static singleton. onStart registers it with
 * PurchasingManager, and onResume asks for the user id, which is stored in mCurrentUser and names
 * the per-user SharedPreferences file. requestProductData, startPurchase and restorePurchases
 * start requests, and the matching on...Response callbacks turn their results into native calls,
 * always posted through queueEvent onto the GL thread. startPurchase records each request id with
 * its SKU so that an ALREADY_ENTITLED response can still be reported as a completion.
 */
package com.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class InappPurchase extends BasePurchasingObserver {
	private static final String TAG = "Amazon-IAP";
	private static final String OFFSET = "offset";
	/**
	 * Set by the constructor, so getInstance returns null until an instance exists and the most
	 * recently constructed one afterwards.
	 */
	private static InappPurchase instance = null;
	
	private Activity mActivity;
	private String mCurrentUser = null;
	/**
	 * Grows across calls to requestProductData and is never cleared, so each request asks again
	 * for every SKU ever passed in.
	 */
	private HashSet<String> SkuSet = new HashSet<String>();
	/**
	 * Replaced wholesale by each successful item data response; null until the first one arrives.
	 */
	private Map<String, Item> mItems;
	/**
	 * Keyed by the request id returned from initiatePurchaseRequest; entries are never removed.
	 */
	public Map<String, String> mRequestIds;	
	
	public InappPurchase(Activity activity) {
		super(activity);
		instance = this;
		mActivity = activity;
		mRequestIds = new HashMap<String, String>();
	}

	public static InappPurchase getInstance() {
		return instance;
	}

	public void onStart() {
		// Registration has to happen before any request is started, or the responses have no
		// observer to reach.
		PurchasingManager.registerObserver(this);
	}

	public void onResume() {
		// Re-requested on every resume so that mCurrentUser follows a user change made while the
		// activity was paused.
		PurchasingManager.initiateGetUserIdRequest();
	}

	/**
	 * Returns null until onGetUserIdResponse has set a user; the preferences file is named by the
	 * user id, so saved offsets are kept per user.
	 */
	private SharedPreferences getSharedPreferencesForCurrentUser() {
		return (mCurrentUser == null) ? null : mActivity.getSharedPreferences(mCurrentUser, Context.MODE_PRIVATE);
	}

	private Editor getSharedPreferencesEditor() {
		SharedPreferences pref = getSharedPreferencesForCurrentUser();
		return (pref == null) ? null : pref.edit();
	}

	public void requestProductData(String[] skuArray) {
		for(int i = 0; i < skuArray.length; ++i ) {
			SkuSet.add(skuArray[i]);         
        }
		// The whole accumulated set is sent, e.g. a call with {"a"} and then one with {"b"} makes
		// the second request ask for both.
		PurchasingManager.initiateItemDataRequest(SkuSet);
	}
	
	public String getItemPrice(String itemId)
	{
		// Looks for a value whose SKU matches rather than looking up the key; returns null when no
		// data has arrived or nothing matches.
		if (mItems == null || mItems.isEmpty()) {
			return null;
		} 
		
		Item item;
		for (String key : mItems.keySet()){
			item = mItems.get(key);
			if(item.getSku().equals(itemId))
			{
				return item.getPrice();
			}
		}
		return null;
	}

	// ----- Receiver callbacks ------

	@Override
	public void onSdkAvailable(boolean isSandboxMode) {
		Log.v(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);
		PurchasingManager.initiateGetUserIdRequest();
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
		Log.v(TAG, "onGetUserIdResponse recieved: Response -" + getUserIdResponse);
		Log.v(TAG, "RequestId:" + getUserIdResponse.getRequestId());
		Log.v(TAG, "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());
		mCurrentUser = getUserIdResponse.getUserId();
	}

	@Override
	public void onItemDataResponse(ItemDataResponse itemDataResponse) {
		Log.v(TAG, "onItemDataResponse recieved");
		Log.v(TAG, "ItemDataRequestStatus" + itemDataResponse.getItemDataRequestStatus());
		Log.v(TAG, "ItemDataRequestId" + itemDataResponse.getRequestId());
		switch (itemDataResponse.getItemDataRequestStatus()) {
		// Logs the unavailable SKUs and then falls through to SUCCESSFUL, so the available items
		// are still stored and reported.
		case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
			final Set<String> unavailableSkus = itemDataResponse.getUnavailableSkus();
			for (String sku : unavailableSkus)
				Log.v(TAG, "Unavailable SKU:" + sku);
		case SUCCESSFUL:
			mItems = itemDataResponse.getItemData();
			// Both lists are filled in one pass over the same keys, so prices[i] belongs to
			// keys[i].
			ArrayList<String> itemkeys = new ArrayList<String>();
			ArrayList<String> itemprices = new ArrayList<String>();
			for (String key : mItems.keySet()) {
				Item item = mItems.get(key);
				itemkeys.add(key);
				itemprices.add(item.getPrice());
			}
			OnItemListArrived(itemkeys.toArray(new String[itemkeys.size()]),itemprices.toArray(new String[itemprices.size()]));
			break;
		case FAILED:
			// A failure keeps the previous mItems and sends nothing to native code.
			break;
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
		Log.v(TAG, "onPurchaseResponse recieved");
		Log.v(TAG, "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());
		// A response for a different user replaces the stored user and is reported as failure code
		// 0 without looking at its status.
		if (!purchaseResponse.getUserId().equals(mCurrentUser)) {
			mCurrentUser = purchaseResponse.getUserId();
			callPurchaseFailedCallback();
			return;
		}
		switch (purchaseResponse.getPurchaseRequestStatus()) {
		case SUCCESSFUL:
			final Receipt receipt = purchaseResponse.getReceipt();
			// Only ENTITLED and CONSUMABLE receipts notify native code; other item types reach the
			// empty default.
			switch (receipt.getItemType()) {
			case ENTITLED:
			case CONSUMABLE:
				callPurchaseCompleteCallback(receipt.getSku());
			default:
			}
			break;
		case FAILED:
			Log.v(TAG, "Failed purchase for request");
			// Failure codes: FAILED and an unmatched ALREADY_ENTITLED send 1, while INVALID_SKU,
			// other statuses and a user mismatch send 0.
			callPurchaseFailedCallback(1);
			break;
		case INVALID_SKU:
			Log.v(TAG, "Invalid Sku for request ");
			callPurchaseFailedCallback();
			break;
		case ALREADY_ENTITLED:
			// Recovers the SKU that startPurchase stored under this request id; a request started
			// some other way has no entry and is reported as failure 1.
			String sku = mRequestIds.get(purchaseResponse.getRequestId());
			if(sku !=null) {
				callPurchaseCompleteCallback(sku);
			} else {
				callPurchaseFailedCallback(1);
			}
			break;
		default:
			callPurchaseFailedCallback();
			break;
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
		Log.v(TAG, "onPurchaseUpdatesRecived recieved: Response -" + purchaseUpdatesResponse);
		Log.v(TAG, "PurchaseUpdatesRequestStatus:" + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
		Log.v(TAG, "RequestID:" + purchaseUpdatesResponse.getRequestId());

		// Responses that arrive before the user id is known, or that belong to another user, are
		// ignored entirely.
		if ((mCurrentUser == null) || !purchaseUpdatesResponse.getUserId().equals(mCurrentUser)) {
			return;
		}

		// Revoked SKUs are only logged; native code is not told about them.
		for (String revokedSku : purchaseUpdatesResponse.getRevokedSkus()) {
			Log.v(TAG, "Revoked Sku:" + revokedSku);
		}

		switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
		case SUCCESSFUL:
			final List<String> receivedSkus = new LinkedList<String>();
			for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
				String sku = receipt.getSku();
				// During a restore only ENTITLED receipts are reported, with one completion
				// callback per receipt.
				switch (receipt.getItemType()) {
				case ENTITLED:
					callPurchaseCompleteCallback(sku);
				default:
				}
			}
			// The offset is saved so that the next restorePurchases resumes after the receipts
			// already seen; saving is skipped when there is no current user.
			final Offset newOffset = purchaseUpdatesResponse.getOffset();
			final Editor editor = getSharedPreferencesEditor();
			if (editor != null) {
				editor.putString(OFFSET, newOffset.toString());
				editor.commit();
			}
			// When more pages remain, another request is chained from the new offset and this page
			// ends with failure code 0; RestoreCompleteCallback fires only after the last page.
			if (purchaseUpdatesResponse.isMore()) {
				Log.v(TAG, "Initiating Another Purchase Updates with offset: "
						+ newOffset.toString());
				PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
				callPurchaseFailedCallback();
			} else {
				callRestoreCompleteCallback();
			}
			break;
		case FAILED:
			callPurchaseFailedCallback();
			break;
		// Statuses other than SUCCESSFUL and FAILED end the restore as complete.
		default:
			callRestoreCompleteCallback();
			break;
		}
	}

	// callbacks
	public void callPurchaseCompleteCallback(String id) {
		final String FinalID = id;
		// Posting the call through queueEvent runs the native callback on the GL thread rather
		// than on the SDK's callback thread.
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
			@Override
			public void run() {
				PurchaseCompleteCallback(FinalID);
			}
		});
	}

	private void callPurchaseFailedCallback() {
		// The no-argument form reports failure code 0.
		callPurchaseFailedCallback(0);
	}

	public void callPurchaseFailedCallback(int code) {
		final int rCode = code;
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
			@Override
			public void run() {
				PurchaseFailedCallback(rCode);
			}
		});
	};

	public void callRestoreCompleteCallback() {
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
			@Override
			public void run() {
				RestoreCompleteCallback();
			}
		});
	};

	public void startPurchase(String productid) {
		// The returned request id is remembered so that onPurchaseResponse can recover the SKU for
		// an ALREADY_ENTITLED status.
		String requestID = PurchasingManager.initiatePurchaseRequest(productid);
		mRequestIds.put(requestID,  productid);
	}

	public void restorePurchases() {
		// Starts from the beginning when there is no current user or no saved offset; otherwise it
		// resumes from the stored offset string.
		Offset offset = Offset.BEGINNING;
		SharedPreferences pref = getSharedPreferencesForCurrentUser();
		if (pref != null) {
			offset = Offset.fromString(pref.getString(OFFSET, Offset.BEGINNING
					.toString()));
		}
		PurchasingManager.initiatePurchaseUpdatesRequest(offset);
	}

	private void OnItemListArrived(final String[] itemkeys, final String[] itemprices)
	{
		// The arrays are captured by the Runnable and read later on the GL thread.
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
			@Override
			public void run() {
				OnItemListCb(itemkeys, itemprices);
			}
		});	
	}
	/**
	 * Implemented natively; calling any of these before a native implementation is bound throws
	 * UnsatisfiedLinkError.
	 */
	public native void OnItemListCb(String[] keys, String[] prices);
	public native void PurchaseCompleteCallback(String pid);
	public native void PurchaseFailedCallback(int code);
	public native void RestoreCompleteCallback();
}
