/*
 * Runs the whole flow once against a local server process: sign in, register, list, make a folder,
 * upload, download whole and from an offset, rename, copy, move, delete, then a cached listing
 * with a background sync, printing each result. BoxnetFileSystemTest reuses its static helpers, so
 * a change to them changes those tests too.
 */
package com.pelvorix.android.pop.netfs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/*The app's part, step by step, against the Box stand-in of stubs/: mvn test -Dtest=BoxnetExample*/
@RunWith(RobolectricTestRunner.class)
public class BoxnetExample {
	/*starts stubs/BoxServer.java on a free port and points BoxnetFileSystem at it*/
	static Process startServer() throws IOException {
		// With port 0 the server picks a free port and prints it as its first output line, which
		// is read next. The server must print nothing before that line.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/BoxServer.java", "0").start();
		String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		// This is set before any file system is made. The tests expect the sign-in URL to start
		// with this address.
		System.setProperty("boxnet.server", "http://127.0.0.1:" + port);
		return server;
	}

	static INetFileSystem newFileSystem(String privatePath) throws IOException {
		INetFileSystem fs = new BoxnetFileSystem();
		// Each call gets a fresh public folder. Passing the same private folder again lets a new
		// instance find tokens kept by an earlier one, as the tests do.
		fs.setConfigDir(Files.createTempDirectory("public").toString(), privatePath);
		return fs;
	}

	/*the user's browser: opens the sign-in page as login, then the app hands on the token it got*/
	static String signIn(INetFileSystem fs, String login) throws IOException {
		// The sign-in page's body is the token itself. getUserLoginName turns it into the user
		// name that the later calls pass as username.
		try (InputStream in = new URL(fs.getOAuthLoginUrl() + "?login=" + login).openStream()) {
			return fs.getUserLoginName(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	static String read(InputStream in) throws IOException {
		// Closes the given stream even when reading fails.
		try (in) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/*what a background sync reports: wait for it with changed()*/
	static class Sync implements INetRefreshCallback {
		private final CountDownLatch done = new CountDownLatch(1);
		private boolean started, changed;

		public void operation_start() {
			started = true;
		}

		public void operation_end(boolean changed) {
			// A change counts only if operation_start came first. The latch makes changed() block
			// until operation_end runs, so a sync that never ends hangs the run.
			this.changed = started && changed;
			done.countDown();
		}

		boolean changed() throws InterruptedException {
			done.await();
			return changed;
		}
	}

	static void print(String what, Map<String, NetFileInfo> files) {
		System.out.println(what + ":");
		for (NetFileInfo info : files.values())
			System.out.println("  " + info.path + (info.isDirectory ? "/" : "  " + info.size + " bytes"));
	}

	@Test
	public void run() throws Exception {
		Process server = startServer();
		try {
			INetFileSystem fs = newFileSystem(Files.createTempDirectory("private").toString());
			String user = signIn(fs, "alice");
			System.out.println("signed in as " + user + ", addServer: " + fs.addServer(user, null));
			print("listFiles /", fs.listFiles(user, null, "/", true, null, null));
			System.out.println("mkDirs /docs: " + fs.mkDirs(user, null, "/docs"));
			// 9 is exactly the byte count of "hello box", which is written next.
			OutputStream out = fs.getFileOutputStream(user, null, "/docs/hello.txt", 9);
			out.write("hello box".getBytes("UTF-8"));
			out.close();
			System.out.println("uploaded /docs/hello.txt");
			print("listFiles /", fs.listFiles(user, null, "/", true, null, null));
			print("listFiles /docs/", fs.listFiles(user, null, "/docs/", true, null, null));
			System.out.println("download: " + read(fs.getFileInputStream(user, null, "/docs/hello.txt", 0)));
			System.out.println("download from 6: " + read(fs.getFileInputStream(user, null, "/docs/hello.txt", 6)));
			System.out.println("rename to /docs/hi.txt: " + fs.renameFile(user, null, "/docs/hello.txt", "/docs/hi.txt"));
			System.out.println("copy to /hi.txt: " + fs.copyFile(user, null, "/docs/hi.txt", "/hi.txt"));
			System.out.println("mkDirs /old: " + fs.mkDirs(user, null, "/old"));
			System.out.println("move /docs/hi.txt to /old/hi.txt: " + fs.moveFile(user, null, "/docs/hi.txt", "/old/hi.txt"));
			System.out.println("delete /docs: " + fs.deleteFile(user, null, "/docs/"));
			Sync sync = new Sync();
			// With refresh false the listing comes from the cache, and the server sync runs in the
			// background and reports to sync.
			print("listFiles / from the cache", fs.listFiles(user, null, "/", false, sync, null));
			System.out.println("background sync saw a change: " + sync.changed());
			print("listFiles /old/", fs.listFiles(user, null, "/old/", true, null, null));
		} finally {
			server.destroy();
		}
	}
}
