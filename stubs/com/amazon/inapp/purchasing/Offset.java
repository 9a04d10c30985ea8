/*
 * Stand-in for the in-app purchasing service: a position in the purchase updates, kept as text.
 */
package com.amazon.inapp.purchasing;

public class Offset
{
	public static final Offset BEGINNING = new Offset("BEGINNING");

	private final String mValue;

	private Offset(String value)
	{
		mValue = value;
	}

	public static Offset fromString(String value)
	{
		return BEGINNING.mValue.equals(value) ? BEGINNING : new Offset(value);
	}

	int position()
	{
		return this == BEGINNING ? 0 : Integer.parseInt(mValue);
	}

	@Override
	public String toString()
	{
		return mValue;
	}
}
