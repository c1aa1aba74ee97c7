/*
 * Exercises the cache alone. Each test gets a fresh database in a temporary folder, with one
 * account and a root row "/" whose urlId is "0".
 */
package com.pelvorix.android.pop.netfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvorix.android.pop.netfs.BoxnetFileSystemCache.BoxnetFileCacheEntry;

import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoxnetFileSystemCacheTest {
	private BoxnetFileSystemCache cache;
	private int server;
	private BoxnetFileCacheEntry root;

	@Before
	public void open() throws Exception {
		BoxnetFileSystemCache.setPath(Files.createTempDirectory("cache").toString());
		cache = BoxnetFileSystemCache.instance();
		cache.addServer("u@Boxnet");
		server = cache.getServerId("u@Boxnet");
		// The root is added directly, because updateFiles only fills a parent that already has a
		// row id.
		root = entry("/", 1, "0");
		root.serverId = server;
		cache.addFile(root);
	}

	private static BoxnetFileCacheEntry entry(String path, int isDir, String urlId) {
		BoxnetFileCacheEntry entry = new BoxnetFileCacheEntry();
		entry.path = path;
		entry.isDir = isDir;
		entry.urlId = urlId;
		return entry;
	}

	private static HashMap<String, BoxnetFileCacheEntry> listing(BoxnetFileCacheEntry... entries) {
		HashMap<String, BoxnetFileCacheEntry> files = new HashMap<String, BoxnetFileCacheEntry>();
		for (BoxnetFileCacheEntry entry : entries)
			files.put(entry.path, entry);
		return files;
	}

	@Test
	public void updateFilesKeepsWhatStaysAndDropsWhatVanishedWithAllBelowIt() {
		cache.updateFiles(server, root.id, listing(entry("/a", 1, "1"), entry("/b", 1, "2")));
		BoxnetFileCacheEntry a = cache.getFile(server, "/a");
		a.hash = "h";
		cache.updateFile(a);
		cache.updateFiles(server, cache.getPathId(server, "/b"), listing(entry("/b/f", 0, "3")));
		// This root listing drops /b, so updateFiles deletes /b recursively, and /b/f goes with
		// it. /a is matched by path, so it keeps its id and hash "h" while its urlId becomes "4".
		cache.updateFiles(server, root.id, listing(entry("/a", 1, "4")));
		BoxnetFileCacheEntry kept = cache.getFile(server, "/a");
		assertEquals(a.id, kept.id);
		assertEquals("h", kept.hash);
		assertEquals("4", kept.urlId);
		// 0 is getPathId's not-found value.
		assertEquals(0, cache.getPathId(server, "/b"));
		assertEquals(0, cache.getPathId(server, "/b/f"));
	}

	@Test
	public void aFolderIsFoundWithAndWithoutItsTrailingSlash() {
		cache.updateFiles(server, root.id, listing(entry("/a", 1, "1")));
		assertTrue(cache.getPathId(server, "/a") != 0);
		// /a was stored without a slash, yet "/a/" finds it too. "/" is never stripped down to an
		// empty path.
		assertEquals(cache.getPathId(server, "/a"), cache.getPathId(server, "/a/"));
		assertEquals(root.id, cache.getPathId(server, "/"));
	}
}
