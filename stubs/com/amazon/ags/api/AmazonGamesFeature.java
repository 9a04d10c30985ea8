/*
 * Stand-in for the GameCircle sign-in service's features, with only those the project asks for.
 */
package com.amazon.ags.api;

public enum AmazonGamesFeature
{
	Achievements,
	Leaderboards
}
