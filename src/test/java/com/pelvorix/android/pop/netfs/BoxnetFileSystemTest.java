/*
 * Checks the file system end to end against one server process, started once for the class. Before
 * each test a new instance signs in a new login (user1, user2, ...) and lists the root once with
 * refresh. Since the server keeps every account in memory, the counter is what gives each test an
 * empty account.
 */
package com.pelvorix.android.pop.netfs;

import static com.pelvorix.android.pop.netfs.BoxnetExample.read;
import static com.pelvorix.android.pop.netfs.BoxnetExample.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoxnetFileSystemTest {
	private static Process server;
	/**
	 * Static, so it keeps counting across tests. Resetting it would put two tests in the same
	 * account on the shared server.
	 */
	private static int logins = 0;
	private String privatePath;
	private INetFileSystem fs;
	private String user;

	@BeforeClass
	public static void startServer() throws Exception {
		server = BoxnetExample.startServer();
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@Before
	public void signInNewUser() throws Exception {
		privatePath = Files.createTempDirectory("private").toString();
		fs = BoxnetExample.newFileSystem(privatePath);
		user = signIn(fs, "user" + (++logins));
		fs.listFiles(user, null, "/", true, null, null);
	}

	private void upload(String path, String text) throws Exception {
		// text.length() is taken as the byte length, which equals the UTF-8 byte count only for
		// ASCII text like that used here.
		OutputStream out = fs.getFileOutputStream(user, null, path, text.length());
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	private Map<String, NetFileInfo> list(String path) throws Exception {
		return fs.listFiles(user, null, path, true, null, null);
	}

	private String config() throws Exception {
		// The kept tokens live in Boxnet.cfg in the private folder.
		return new String(Files.readAllBytes(new File(privatePath, "Boxnet.cfg").toPath()), "UTF-8");
	}

	@Test
	public void signInKeepsTheTokenAndRegistersTheAccount() throws Exception {
		assertTrue(fs.getOAuthLoginUrl().startsWith(System.getProperty("boxnet.server") + "/api/1.0/auth/"));
		// Each line starts with the user name and then "#####". aTokenThatBoxDoesNotKnowIsDropped
		// writes a line in this form: name, token, CRLF.
		assertTrue(config().startsWith(user + "#####"));
		// The account is registered in the cache as the user name plus "@Boxnet".
		assertTrue(BoxnetFileSystemCache.instance().getServerId(user + "@Boxnet") != 0);
	}

	@Test
	public void keptTokensAcceptTheLoginAndRefuseAnUnknownOne() throws Exception {
		// A second instance on the same private folder works from the kept token alone, with no
		// new sign-in.
		INetFileSystem again = BoxnetExample.newFileSystem(privatePath);
		assertTrue(again.authenticate(user, null));
		assertTrue(again.addServer(user, null));
		try {
			// A name with no kept token must throw NETFS_ERROR_NOT_LOG_IN rather than return
			// false.
			again.addServer("nobody", null);
			fail();
		} catch (NetFsException e) {
			assertEquals(NetFsException.ERROR_CODE.NETFS_ERROR_NOT_LOG_IN, e.error);
		}
		again.delServer(user, null);
		// delServer also drops the cache registration, so the id falls back to 0.
		assertEquals(0, BoxnetFileSystemCache.instance().getServerId(user + "@Boxnet"));
	}

	@Test
	public void listingIsCachedAndSyncedInTheBackground() throws Exception {
		fs.mkDirs(user, null, "/a");
		assertTrue(list("/").get("/a").isDirectory);
		BoxnetExample.Sync sync = new BoxnetExample.Sync();
		// The count comes from the cache at once. Nothing changed on the server, so the sync must
		// report no change.
		assertEquals(1, fs.listFiles(user, null, "/", false, sync, null).size());
		assertFalse(sync.changed());
		fs.mkDirs(user, null, "/b");
		sync = new BoxnetExample.Sync();
		// The listing already counts /b, and the background sync must still report a change.
		assertEquals(2, fs.listFiles(user, null, "/", false, sync, null).size());
		assertTrue(sync.changed());
	}

	@Test
	public void listingsAndUploadsInSeveralThreadsAtOnceAllSucceed() throws Exception {
		fs.mkDirs(user, null, "/a");
		// 200 uploads into /a, each followed by a root listing, run on 8 threads over one shared
		// instance. get() rethrows any failure, and that fails the test.
		ExecutorService threads = Executors.newFixedThreadPool(8);
		List<Future<Map<String, NetFileInfo>>> lists = new ArrayList<>();
		for (int i = 0; i < 200; i++) {
			String name = "/a/" + i;
			lists.add(threads.submit(() -> {
				upload(name, "x");
				return list("/");
			}));
		}
		for (Future<Map<String, NetFileInfo>> listing : lists) {
			assertNotNull(listing.get());
		}
		threads.shutdown();
	}

	@Test
	public void fileInfoComesFromTheCache() throws Exception {
		fs.mkDirs(user, null, "/a");
		upload("/a/f.txt", "12345");
		// Listing /a/ first puts f.txt in the cache for the metadata calls that follow.
		list("/a/");
		assertEquals("f.txt", fs.getFileInfo(user, null, "/a/f.txt").name);
		assertTrue(fs.exists(user, null, "/a/f.txt"));
		assertFalse(fs.exists(user, null, "/a/g.txt"));
		assertTrue(fs.isDir(user, null, "/a/"));
		assertFalse(fs.isDir(user, null, "/a/f.txt"));
		assertEquals(5, fs.getFileLength(user, null, "/a/f.txt"));
	}

	@Test
	public void foldersAreMade() throws Exception {
		assertTrue(fs.mkDirs(user, null, "/a"));
		// With isdir true a folder is made, here given with a trailing slash.
		assertTrue(fs.createFile(user, null, "/a/b/", true));
		assertTrue(list("/").get("/a").isDirectory);
		assertTrue(list("/a/").get("/a/b").isDirectory);
	}

	@Test
	public void anEmptyFileIsMade() throws Exception {
		assertTrue(fs.createFile(user, null, "/e.txt", false));
		assertFalse(list("/").get("/e.txt").isDirectory);
	}

	@Test
	public void anUploadIsCachedWithItsBoxId() throws Exception {
		upload("/f.txt", "hello");
		assertEquals("hello", read(fs.getFileInputStream(user, null, "/f.txt", 0)));
		// The listed size is the upload's byte count, 5 for "hello".
		assertEquals(5, list("/").get("/f.txt").size);
	}

	@Test
	public void aDownloadStartsAtItsOffset() throws Exception {
		upload("/f.txt", "hello box");
		assertEquals("hello box", read(fs.getFileInputStream(user, null, "/f.txt", 0)));
		// Offset 6 skips the six bytes of "hello ", leaving "box".
		assertEquals("box", read(fs.getFileInputStream(user, null, "/f.txt", 6)));
	}

	@Test
	public void aRenamedFolderTakesItsFilesAlong() throws Exception {
		fs.mkDirs(user, null, "/a");
		upload("/a/f.txt", "x");
		assertTrue(fs.renameFile(user, null, "/a/", "/b/"));
		assertEquals("x", read(fs.getFileInputStream(user, null, "/b/f.txt", 0)));
		// Afterwards the root holds only /b, and the file is listed under /b/f.txt.
		assertEquals(1, list("/").size());
		assertTrue(list("/b/").containsKey("/b/f.txt"));
	}

	@Test
	public void aFolderIsMovedWithItsFiles() throws Exception {
		fs.mkDirs(user, null, "/a");
		fs.mkDirs(user, null, "/b");
		upload("/a/f.txt", "x");
		// The destination is the folder's new full path, not its new parent.
		assertTrue(fs.moveFile(user, null, "/a/", "/b/a/"));
		assertEquals("x", read(fs.getFileInputStream(user, null, "/b/a/f.txt", 0)));
		assertEquals(1, list("/").size());
		assertTrue(list("/b/a/").containsKey("/b/a/f.txt"));
	}

	@Test
	public void aFileIsCopiedAndAFolderIsNot() throws Exception {
		fs.mkDirs(user, null, "/a");
		upload("/f.txt", "x");
		assertTrue(fs.copyFile(user, null, "/f.txt", "/a/f.txt"));
		assertTrue(list("/").containsKey("/f.txt"));
		assertEquals(1, list("/a/").get("/a/f.txt").size);
		// Copying a folder returns false instead of throwing.
		assertFalse(fs.copyFile(user, null, "/a/", "/b/"));
	}

	@Test
	public void filesAndFoldersAreDeleted() throws Exception {
		fs.mkDirs(user, null, "/a");
		upload("/a/f.txt", "x");
		upload("/g.txt", "y");
		assertTrue(fs.deleteFile(user, null, "/g.txt"));
		assertTrue(fs.deleteFile(user, null, "/a/"));
		assertNull(fs.getFileInfo(user, null, "/a/f.txt"));
		assertTrue(list("/").isEmpty());
	}

	@Test
	public void aTokenThatBoxDoesNotKnowIsDropped() throws Exception {
		// Replaces the kept tokens with one line for ghost, holding a token the server never
		// issued.
		Files.write(new File(privatePath, "Boxnet.cfg").toPath(), ("ghost#####nosuchtoken\r\n").getBytes("UTF-8"));
		INetFileSystem again = BoxnetExample.newFileSystem(privatePath);
		try {
			again.listFiles("ghost", null, "/", true, null, null);
			fail();
		} catch (NetFsException e) {
			assertEquals(NetFsException.ERROR_CODE.NETFS_ERROR_NOT_LOG_IN, e.error);
		}
		// The refused token's line is gone from the file afterwards.
		assertFalse(config().contains("ghost"));
	}
}
