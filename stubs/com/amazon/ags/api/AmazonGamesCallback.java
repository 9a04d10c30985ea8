/*
 * Stand-in for the GameCircle sign-in service's callback, with only the members the project
 * implements.
 */
package com.amazon.ags.api;

public interface AmazonGamesCallback
{
	void onServiceReady(AmazonGamesClient client);

	void onServiceNotReady(AmazonGamesStatus reason);
}
