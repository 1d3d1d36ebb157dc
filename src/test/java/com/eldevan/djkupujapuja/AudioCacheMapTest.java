/*
 * Robolectric tests of AudioCacheMap. They cover deleting the file cached first once more keys are
 * cached than the size allows, merging another map, file names for URIs that share a name, and
 * reading back what write produced while rejecting malformed input.
 */
package com.eldevan.djkupujapuja;

import com.eldevan.djkupujapuja.CacheItem.CacheState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
	@Test
	public void cachingPastTheSizeDeletesTheFileCachedFirst() throws Exception
	{
		List<String> deleted = new ArrayList<>();
		AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + ok));
		// With a size of 2, caching the third key, "c", should delete the file of "a" and report
		// "a true" to the callback.
		for (String key : new String[] {"a", "b", "c"})
		{
			map.setPath(key, key + ".mp3");
			new File(map.getDirectory()).mkdirs();
			new File(map.getPath(key)).createNewFile();
			map.setCached(key, true);
		}
		// The deletion is reported asynchronously, so the assertions wait for it.
		Phone.until(() -> !deleted.isEmpty());

		assertEquals("[a true]", deleted.toString());
		assertFalse(new File(map.getPath("a")).exists());
		assertFalse(map.isCached("a"));
		assertTrue(map.isCached("b") && map.isCached("c"));
	}

	@Test
	public void mergeKeepsTheCachedFiles()
	{
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setCached("kept", true);
		map.setState("taken", CacheState.ERROR);
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setState("kept", CacheState.QUEUED);
		other.setCached("taken", true);
		other.setState("new", CacheState.DOWNLOADED);

		// Expected result: "kept" stays cached with state READY rather than the other map's
		// QUEUED, "taken" becomes cached, and "new" is added.
		map.merge(other);

		assertTrue(map.isCached("kept"));
		assertEquals(CacheState.READY, map.getState("kept"));
		assertTrue(map.isCached("taken"));
		assertEquals(CacheState.DOWNLOADED, map.getState("new"));
	}

	@Test
	public void fileNamesOfUrisWithTheSameNameDiffer()
	{
		AudioCacheMap map = new AudioCacheMap(10, null);
		// Spaces become underscores, and the names still differ between hosts.
		String name = map.createFileName("http://a/x/song one.mp3");
		assertTrue(name.endsWith("_song_one.mp3"));
		assertNotEquals(name, map.createFileName("http://b/x/song one.mp3"));
	}

	@Test
	public void readRejectsWhatIsNotACacheFile() throws Exception
	{
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setProgressState("http://a/x.mp3", 5, CacheState.CANCELLED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		map.write(out);
		AudioCacheMap read = new AudioCacheMap(10, null);
		read.read(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(CacheState.CANCELLED, read.getState("http://a/x.mp3"));

		// Each input must make read throw IOException: text that is not in the line format, a
		// state name that CacheState lacks, and a last field that is not a number.
		for (String bad : new String[] {"<html>", "k\tp\ttrue\tGONE\t0", "k\tp\ttrue\tREADY\tx"})
		{
			try
			{
				new AudioCacheMap(10, null).read(new ByteArrayInputStream(bad.getBytes("UTF-8")));
				fail(bad);
			}
			catch (IOException expected)
			{
			}
		}
	}
}
