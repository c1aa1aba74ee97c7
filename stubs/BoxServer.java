/*
 * A stand-in for Box's v1 server, for runs and tests here, where Box itself can't be reached.
 * It keeps accounts, folders and files in memory and answers the calls that BoxnetFileSystem makes:
 * rest (get_ticket, get_account_info, get_account_tree, create_folder, delete, rename, move, copy),
 * download, upload, and auth/<ticket>?login=NAME, a plain sign-in page that answers a new auth_token.
 * Start: java stubs/BoxServer.java [port]   (0, the default, takes a free port; it prints the port)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BoxServer {
	static class Item {
		String id, name, parent;
		boolean folder;
		byte[] data = new byte[0];
		long updated = System.currentTimeMillis() / 1000;
	}

	static final Map<String, Map<String, Item>> accounts = new HashMap<>(); // login -> id -> item; the root is "0"
	static final Map<String, String> tokens = new HashMap<>(); // auth_token -> login
	static final Set<String> tickets = new HashSet<>();
	static long lastId = 0;

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 0), 0);
		server.createContext("/api/1.0/", BoxServer::handle);
		server.start();
		System.out.println(server.getAddress().getPort());
	}

	static void handle(HttpExchange ex) throws IOException {
		String[] parts = ex.getRequestURI().getPath().split("/"); // "", api, 1.0, what, ...
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String login = parts.length > 4 ? tokens.get(parts[4]) : null;
		try {
			switch (parts[3]) {
				case "rest": reply(ex, 200, "<response>" + rest(q) + "</response>"); break;
				case "auth":
					if (tickets.remove(parts[4]))
						reply(ex, 200, signIn(q.get("login")));
					else
						reply(ex, 404, "");
					break;
				case "upload": reply(ex, 200, "<response>" + (login == null ? status("wrong auth token") : upload(ex, login, parts[5])) + "</response>"); break;
				case "download": download(ex, login == null ? null : accounts.get(login).get(parts[5])); break;
				default: reply(ex, 404, "");
			}
		} catch (RuntimeException e) {
			reply(ex, 500, String.valueOf(e));
		}
	}

	/**
	 * Any login signs in here with no password and gets a new token, and its account is made with
	 * an empty root on first use. Box's own sign-in page checks the account's credentials.
	 */
	static String signIn(String login) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, login);
		accounts.computeIfAbsent(login, l -> new LinkedHashMap<>()).putIfAbsent("0", item(null, "", true));
		return token;
	}

	static String rest(Map<String, String> q) throws IOException {
		String action = q.get("action");
		if (action.equals("get_ticket")) {
			String ticket = UUID.randomUUID().toString();
			tickets.add(ticket);
			return status("get_ticket_ok") + "<ticket>" + ticket + "</ticket>";
		}
		String login = tokens.get(q.get("auth_token"));
		if (login == null)
			return status("not_logged_in");
		Map<String, Item> items = accounts.get(login);
		Item target = items.get(q.getOrDefault("target_id", q.getOrDefault("folder_id", q.get("parent_id"))));
		Item dest = items.get(q.get("destination_id"));
		boolean targeted = q.containsKey("target");
		if (!action.equals("get_account_info") && (target == null || (targeted && (target.parent == null || target.folder != q.get("target").equals("folder")))
				|| (!targeted && !target.folder) || (q.containsKey("destination_id") && (dest == null || !dest.folder))))
			return status("e_" + action);
		switch (action) {
			case "get_account_info":
				return status("get_account_info_ok") + "<user><login>" + esc(login) + "</login></user>";
			case "get_account_tree":
				return status("listing_ok") + "<tree>" + zip(tree(items, target)) + "</tree>";
			case "create_folder":
				Item folder = add(items, item(target.id, q.get("name"), true));
				return status("create_ok") + "<folder><folder_id>" + folder.id + "</folder_id></folder>";
			case "delete":
				remove(items, target);
				return status("s_delete_node");
			case "rename":
				target.name = q.get("new_name");
				return status("s_rename_node");
			case "move":
				target.parent = dest.id;
				return status("s_move_node");
			case "copy":
				if (target.folder)
					return status("e_copy");
				add(items, item(dest.id, target.name, false)).data = target.data;
				return status("s_copy_node");
		}
		return status("e_" + action);
	}

	static String upload(HttpExchange ex, String login, String folderId) throws IOException {
		Map<String, Item> items = accounts.get(login);
		Item folder = items.get(folderId);
		if (folder == null || !folder.folder)
			return status("upload_error");
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0];
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		StringBuilder files = new StringBuilder();
		for (String part : body.split(Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
			if (!m.find())
				continue;
			String name = new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			Item file = items.values().stream().filter(i -> folderId.equals(i.parent) && !i.folder && i.name.equals(name))
					.findFirst().orElseGet(() -> add(items, item(folderId, name, false)));
			file.data = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			file.updated = System.currentTimeMillis() / 1000;
			files.append("<file file_name=\"").append(esc(name)).append("\" id=\"").append(file.id).append("\"/>");
		}
		return status("upload_ok") + "<files>" + files + "</files>";
	}

	static void download(HttpExchange ex, Item file) throws IOException {
		if (file == null || file.folder) {
			reply(ex, 404, "");
			return;
		}
		String range = ex.getRequestHeaders().getFirst("Range");
		// Only the start of the Range header is read, so bytes=6-8 still sends from byte 6 to the
		// end. The 206 reply also carries no Content-Range header, which HTTP requires of a
		// partial response.
		int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
		byte[] data = Arrays.copyOfRange(file.data, Math.min(from, file.data.length), file.data.length);
		ex.sendResponseHeaders(range == null ? 200 : 206, data.length == 0 ? -1 : data.length);
		ex.getResponseBody().write(data);
		ex.close();
	}

	/*the folder one level deep, as get_account_tree zips it: the same bytes while it is unchanged*/
	static String tree(Map<String, Item> items, Item folder) {
		StringBuilder folders = new StringBuilder(), files = new StringBuilder();
		for (Item i : items.values()) {
			if (!folder.id.equals(i.parent))
				continue;
			if (i.folder)
				folders.append("<folder id=\"" + i.id + "\" name=\"" + esc(i.name) + "\" shared=\"0\"/>");
			else
				files.append("<file id=\"" + i.id + "\" file_name=\"" + esc(i.name) + "\" size=\"" + i.data.length
						+ "\" shared=\"0\" updated=\"" + i.updated + "\"/>");
		}
		return "<folder id=\"" + folder.id + "\" name=\"" + esc(folder.name) + "\" shared=\"0\"><folders>" + folders
				+ "</folders><files>" + files + "</files></folder>";
	}

	static String zip(String xml) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("tree.xml"));
			zip.write(xml.getBytes(StandardCharsets.UTF_8));
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	static Item item(String parent, String name, boolean folder) {
		Item i = new Item();
		i.id = parent == null ? "0" : "" + (++lastId);
		i.parent = parent;
		i.name = name;
		i.folder = folder;
		return i;
	}

	static Item add(Map<String, Item> items, Item i) {
		items.put(i.id, i);
		return i;
	}

	static void remove(Map<String, Item> items, Item gone) {
		items.remove(gone.id);
		for (Item i : items.values().toArray(new Item[0]))
			if (gone.id.equals(i.parent))
				remove(items, i);
	}

	static String status(String status) {
		return "<status>" + status + "</status>";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return q;
	}

	static void reply(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
