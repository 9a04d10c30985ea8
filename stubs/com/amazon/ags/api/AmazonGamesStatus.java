/*
 * Stand-in for the GameCircle sign-in service's status: the reasons a service can be not ready.
 */
package com.amazon.ags.api;

public enum AmazonGamesStatus
{
	CANNOT_BIND,
	CANNOT_AUTHORIZE,
	NOT_AUTHORIZED,
	SERVICE_NOT_OPTED_IN
}
