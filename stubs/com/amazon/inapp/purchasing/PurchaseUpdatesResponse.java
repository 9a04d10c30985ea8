/*
 * Stand-in for the in-app purchasing service: the answer to a purchase updates request, in one page.
 */
package com.amazon.inapp.purchasing;

import java.util.Collections;
import java.util.Set;

public class PurchaseUpdatesResponse
{
	public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

	private final String mRequestId;
	private final String mUserId;
	private final Set<Receipt> mReceipts;
	private final Offset mOffset;

	PurchaseUpdatesResponse(String requestId, String userId, Set<Receipt> receipts, Offset offset)
	{
		mRequestId = requestId;
		mUserId = userId;
		mReceipts = receipts;
		mOffset = offset;
	}

	public String getRequestId() { return mRequestId; }

	public String getUserId() { return mUserId; }

	/**
	 * Fixed here: SUCCESSFUL, no revoked skus and isMore false, whereas the real service can
	 * report each otherwise.
	 */
	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() { return PurchaseUpdatesRequestStatus.SUCCESSFUL; }

	public Set<Receipt> getReceipts() { return mReceipts; }

	public Set<String> getRevokedSkus() { return Collections.<String>emptySet(); }

	public Offset getOffset() { return mOffset; }

	public boolean isMore() { return false; }
}
