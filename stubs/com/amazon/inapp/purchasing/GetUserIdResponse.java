/*
 * Stand-in for the in-app purchasing service: the answer to a user id request.
 */
package com.amazon.inapp.purchasing;

public class GetUserIdResponse
{
	public enum GetUserIdRequestStatus { SUCCESSFUL, FAILED }

	private final String mRequestId;
	private final String mUserId;

	GetUserIdResponse(String requestId, String userId)
	{
		mRequestId = requestId;
		mUserId = userId;
	}

	public String getRequestId() { return mRequestId; }

	/**
	 * Fixed at SUCCESSFUL here, whereas the real service can report FAILED.
	 */
	public GetUserIdRequestStatus getUserIdRequestStatus() { return GetUserIdRequestStatus.SUCCESSFUL; }

	public String getUserId() { return mUserId; }
}
