/*
 * Writes a save under one key and reads it back, then shows that reading a key that was never
 * written gives an empty array.
 */
package com.talrevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FileHelperTest extends GameTest
{
	@Test
	public void savesComeBackAndAMissingOneIsEmpty()
	{
		FileHelper files = FileHelper.getInstance();
		files.writePersistentData("slot1", new byte[] {1, 2, 3});
		assertArrayEquals(new byte[] {1, 2, 3}, files.readPersistentData("slot1"));
		assertEquals(0, files.readPersistentData("slot2").length);
	}
}
