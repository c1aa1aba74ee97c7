/*
 * Exposes a remote storage account as a network file system by turning each operation into a REST
 * call and keeping results in a local cache. Every operation first maps the path to a cached entry
 * from BoxnetFileSystemCache to get the remote id, then sends an HTTP request; the status element
 * of the XML reply decides success, and the cache is updated to match. Per-user auth tokens live
 * in the shared access_tokens map, which is stored in a config file under the private directory
 * given to setConfigDir, so that method must run before tokens are loaded or saved. Listings come
 * back as a zipped tree whose MD5 hash is stored on the folder entry, which lets listFiles answer
 * from the cache and refresh it in the background. Uploads run on a worker thread that reads from
 * a pipe the caller writes into.
 */
package com.pelvorix.android.pop.netfs;

import android.util.Log;

import com.pelvorix.android.pop.netfs.BoxnetFileSystemCache.BoxnetFileCacheEntry;
import com.pelvorix.android.pop.netfs.utils.HttpUtils;
import com.pelvorix.android.pop.netfs.utils.LengthStreamBody;
import com.pelvorix.android.pop.netfs.utils.UploadOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Tokens are added only through getUserLoginName or loadTokens; a path can be reached only after
 * its parent folder has been listed, because every call except a root listing needs the remote id
 * stored in the cache.
 */
public class BoxnetFileSystem implements INetFileSystem {
	private final String TAG="Boxnet";	
	
	/**
	 * Sent as the api_key parameter on every REST call and used to request login tickets.
	 */
	private static final String client_id="4h284f1sgbeusrmm22sm1osjsayt4i6b";
	/**
	 * Maps a login name to its auth token. Callers lock on the map itself, and several entry
	 * points reload it from disk when it is empty.
	 */
	private HashMap<String,String> access_tokens=new HashMap<String,String>();
	private boolean isLogOpen=false;
	
	/**
	 * Separates user and token on each line of the token file; String.split treats it as a regex,
	 * where '#' has no special meaning.
	 */
	private static final String CONFIG_SPLIT="#####";
	private static final String CONFIG_FILE="Boxnet.cfg";
	
	private String lastErrorString=null;
	/**
	 * Each request builds a new client with HTTP/1.1, a UTF-8 content charset, 30-second connect
	 * and read timeouts and a thread-safe connection manager, so no connections are shared between
	 * calls. If any setup step throws, a plain DefaultHttpClient without these settings is
	 * returned, so callers always get a client.
	 */
	public HttpClient getNewHttpClient(){
        HttpClient ret=null;
    	try{
	        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
	        // Loading with null arguments creates an empty keystore, which the SSLSocketFactory
	        // superclass constructor needs; the subclass below makes its own sockets instead.
	        trustStore.load(null, null);
	
	        SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
	        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
	
	        HttpParams params = new BasicHttpParams();
	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(params, "UTF-8");
	
	        SchemeRegistry schemeRegistry = new SchemeRegistry();
	        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        schemeRegistry.register(new Scheme("https", sf, 443));
	
	        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
    		
	    	int timeoutConnection = 30000;
	        HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
	        int timeoutSocket = 30000;
	        HttpConnectionParams.setSoTimeout(params, timeoutSocket);
	        
	        // The same params object, carrying the timeouts, is handed to the client as well as to
	        // the connection manager.
	        ret= new DefaultHttpClient(ccm, params);
    	}catch(Exception exp){
    		ret= new DefaultHttpClient();
    	}
		return ret;
	}    
	
	/**
	 * Both socket-creation overrides go through a TLS SSLContext that was initialised with null
	 * managers, which means the platform default key and trust managers are used rather than the
	 * empty keystore given to super.
	 */
	public class MySSLSocketFactory extends SSLSocketFactory {
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // system default trust managers
            sslContext.init(null, null, null);
        }

        /**
         * Layers TLS over a socket that is already connected, keeping the host and port for the
         * handshake.
         */
        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
                UnknownHostException {
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    } 
	
	private static final int STAT_NET_TYPE_BOX = 5;

	public BoxnetFileSystem() {
	}	
	/**
	 * Strips at most one trailing slash and leaves the root as it is: "/a/b/" becomes "/a/b",
	 * "/a//" becomes "/a/", and "/" stays "/".
	 */
	private String removeLastChar(String path) {
		if (path.endsWith("/") && path.equals("/") == false) {
			return path.substring(0, path.length() - 1);
		}
		return path;
	}

	/**
	 * The first path goes to the cache; the second is the directory of the token file, and until
	 * it is set the token file path starts with "null/".
	 */
	public void setConfigDir(String path,String private_path) {
		storePath=path;
		private_storePath=private_path;
		BoxnetFileSystemCache.setPath(path);
	}

	/**
	 * Registers the cache server "user@Boxnet" only when a token is already stored for the user.
	 * The password is never checked, and a missing token makes authenticate throw NOT_LOG_IN,
	 * which propagates from here.
	 */
	public boolean addServer(String user, String passwd)
			throws NetFsException {
		/*check if user&passwd is valid*/
		if(authenticate(user, passwd)==false){
			return false;
		}
		BoxnetFileSystemCache.instance().addServer(user+"@"+"Boxnet");
		saveTokens();
		return true;
	}

	/**
	 * Only the cache server is removed; the user's token stays in the map and in the token file.
	 */
	public void delServer(String user, String passwd) {
		BoxnetFileSystemCache.instance().delServer(user+"@"+"Boxnet");
	}
	
	/**
	 * Never returns null: a missing token raises NOT_LOG_IN. The password is not used.
	 */
	private String getToken(String username,String passwd) throws NetFsException{
		String token=null;
		synchronized(access_tokens){
			token=access_tokens.get(username);
		}

		if(token==null){
			throw new NetFsException("Not Authed",
					NetFsException.ERROR_CODE.NETFS_ERROR_NOT_LOG_IN);
			
		}
		return token;
	}
	
	/**
	 * Builds a directory entry from a folder element of the tree. The name is appended directly,
	 * so path is expected to end with a slash: "/docs/" plus "a" gives "/docs/a". If the shared
	 * attribute is missing or not a number the parse throws and the method returns null, and the
	 * listing skips that element.
	 */
	private 
	BoxnetFileCacheEntry getDirCacheEntry(Element file,String path){
		BoxnetFileCacheEntry cache_entry=null;
		try{
			cache_entry=new BoxnetFileCacheEntry();
			String name=file.getAttribute("name");
			cache_entry.isDir=1;
			cache_entry.path=path+name;
			cache_entry.isShared=Integer.parseInt(file.getAttribute("shared"));
			cache_entry.urlId=file.getAttribute("id");
		}catch(Exception exp){
			exp.printStackTrace();
			cache_entry=null;
		}
		return cache_entry;
	}
	
	/**
	 * Same as the directory case, but also reads size and the updated time, which is in seconds
	 * (convertToFileInfo scales it to milliseconds). A non-numeric attribute makes the method
	 * return null.
	 */
	private 
	BoxnetFileCacheEntry getFileCacheEntry(Element file,String path){
		BoxnetFileCacheEntry cache_entry=null;
		try{
			cache_entry=new BoxnetFileCacheEntry();
			String name=file.getAttribute("file_name");
			cache_entry.isDir=0;
			cache_entry.path=path+name;
			cache_entry.size=Long.parseLong(file.getAttribute("size"));
			cache_entry.isShared=Integer.parseInt(file.getAttribute("shared"));
			cache_entry.mtime = Integer.parseInt(file.getAttribute("updated"));
			cache_entry.urlId=file.getAttribute("id");
		}catch(Exception exp){
			exp.printStackTrace();
			cache_entry=null;
		}
		return cache_entry;
	}
	private NetFileInfo GetNetFileInfo(Object obj, String path) {
		return null;
	}	
	
	/**
	 * A server id of 0 means the host is not known. The server is then added and read again, and
	 * the result can still be 0 if adding it did not stick.
	 */
	private int getServerId(String username){
		String hostname=username+"@"+"Boxnet";
		int id=BoxnetFileSystemCache.instance().getServerId(hostname);	
		if(id==0){
			BoxnetFileSystemCache.instance().addServer(hostname);
			id=BoxnetFileSystemCache.instance().getServerId(hostname);
		}
		return id;
	}
	
	/**
	 * Returns null when the server id is 0; otherwise the path is turned into a path id and that
	 * entry is fetched from the cache.
	 */
	private BoxnetFileCacheEntry getCacheEntry(String username,String path) throws NetFsException{
		int serverid=getServerId(username);
		if(serverid==0)
			return null;
		int pathid=BoxnetFileSystemCache.instance().getPathId(serverid,path);
		return BoxnetFileSystemCache.instance().getFile(serverid,pathid);
	}
	
	/**
	 * mtime is stored in seconds and scaled after assignment, so 1700 becomes 1700000 ms. Shared
	 * folders get folder_type 64 and unshared ones 0; names starting with a dot are marked hidden.
	 */
	public NetFileInfo convertToFileInfo(BoxnetFileCacheEntry cache_entry){
		if(cache_entry==null){
			return null;
		}
		NetFileInfo info=new NetFileInfo();
		info.path=cache_entry.path;
		info.name=getPathName(cache_entry.path);
		info.lastModifiedTime=cache_entry.mtime;
		info.lastModifiedTime *= 1000;
		info.readable=true;
		info.writable=true;
		info.hidden = info.name.startsWith(".");
		info.isDirectory=(cache_entry.isDir==1 ? true:false);
		info.size=cache_entry.size;
		info.folder_type = (cache_entry.isShared==0 ? 0: 64);
		return info;
	}
	
	/**
	 * The reverse of convertToFileInfo: milliseconds are cut down to whole seconds (1999 ms gives
	 * 1), and an empty or null path becomes root. urlId and the database ids are not set.
	 */
	public BoxnetFileCacheEntry convertToCacheEntry(NetFileInfo info){
		BoxnetFileCacheEntry cache_entry=new BoxnetFileCacheEntry();
		cache_entry.path=info.path;
		cache_entry.mtime=(int)(info.lastModifiedTime/1000);
		cache_entry.isDir=(info.isDirectory ? 1:0);
		cache_entry.size=info.size;
		cache_entry.isShared=(info.folder_type==64 ? 1:0);
		if(cache_entry.path==null||cache_entry.path.length()==0){
			cache_entry.path="/";
		}
		return cache_entry;
	}
	/**
	 * The parent keeps its trailing slash, which getDirCacheEntry and the path lookups rely on:
	 * "/a/b" and "/a/b/" both give "/a/", "/a" gives "/", and root or a path with no slash gives
	 * null.
	 */
	private String getParentPath(String path) {
		String parentpath = null;
		if (path.equals("/") == false) {
			String tmppath=path;
			if(tmppath.endsWith("/")){
				tmppath=tmppath.substring(0,tmppath.length()-1);
			}
			int index = tmppath.lastIndexOf('/');
			if (index >= 0)
				parentpath = tmppath.substring(0, index + 1);
		}
		return parentpath;
	}
	/**
	 * Last path component without a trailing slash: "/a/b/" gives "b", and root gives null.
	 */
	private String getPathName(String path) {
		String nameutf8 = null;
		if (path.equals("/") == false) {
			String tmppath = removeLastChar(path);
			int index = tmppath.lastIndexOf('/');
			if (index >= 0)
				nameutf8 = tmppath.substring(index + 1);
		}
		return nameutf8;
	}
	
	/**
	 * Returns null, not an empty map, when the server or the path has no id (0) in the cache.
	 */
	private HashMap<String,BoxnetFileCacheEntry> listCacheFiles(int serverid,String path) throws NetFsException{
		HashMap<String,BoxnetFileCacheEntry> files=null;
		if(serverid!=0){
			int pathid=BoxnetFileSystemCache.instance().getPathId(serverid,path);
			if(pathid!=0){
				files=BoxnetFileSystemCache.instance().listFile(serverid,pathid);
			}
		}
		return files;
	}	
	
	/**
	 * Re-lists the folder on a new thread, passing the cached hash. If the tree is unchanged,
	 * listFilesInternal returns null, so need_refresh stays false. The early return still runs the
	 * finally block, so operation_end always follows operation_start.
	 */
	private
	void syncCacheEntries(final String username,final String password,final String path,final String hash,final INetRefreshCallback refreshCallback){
		Thread s=new Thread(){
			public void run(){
				boolean need_refresh=false;
				try{
					if(refreshCallback!=null){
						refreshCallback.operation_start();
					}
					HashMap<String,BoxnetFileCacheEntry> cache_entries=
							 listFilesInternal(username,password,path,hash);
					if(cache_entries==null)
						return;
					need_refresh=true;
				}catch(Exception exp){
					exp.printStackTrace();
					// Any NetFsException, not just an auth failure, drops the user's token and
					// rewrites the token file.
					if(exp instanceof NetFsException ){
						removeToken(username);
					}
				}
				finally{
					if(refreshCallback!=null){
						refreshCallback.operation_end(need_refresh);
					}
				}
			}
		};
		s.start();
}	
	
	/**
	 * Removes the token under the map lock, then saves; saveTokens takes the same lock again.
	 */
	private
	void removeToken(String username){
		synchronized(access_tokens){
			access_tokens.remove(username);
		}	
		saveTokens();		
	}	

	public HashMap<String,BoxnetFileCacheEntry> listFilesInternal(String username, String passwd, String path) throws NetFsException {
		return listFilesInternal(username,passwd,path,null);
	}
	
	/**
	 * Lists one folder level from the server and writes it into the cache. It returns null both on
	 * failure and when the tree's hash equals input_hash, which is how syncCacheEntries learns
	 * nothing changed. NetFsException is rethrown; any other error gives null.
	 */
	public HashMap<String,BoxnetFileCacheEntry> listFilesInternal(String username, String passwd, String path,String input_hash) throws NetFsException {
		final String listfile_url="https://www.box.com/api/1.0/rest";
		boolean isroot=path.equals("/");
		int server_id=getServerId(username);
		BoxnetFileCacheEntry folder_entry=getCacheEntry(username,path);
		try {
			String token=getToken(username,passwd);
			if(token==null){
				Log.e("Boxnet","can't get the token");
				return null;
			}
			String folder_id="";
			// Root is always folder id "0"; any other folder needs the remote id that an earlier
			// listing of its parent stored in the cache.
			if (path.equals("/")){
				folder_id="0";
			}
			else{
				folder_id=folder_entry.urlId;
			}
			String url=listfile_url+"?action=get_account_tree&api_key="+client_id
					+"&auth_token="+token+"&folder_id="+folder_id+"&params[]=onelevel";
			/*do query*/
			Document doc=getResponseDocument(url);
			String status=getElementValue(doc,"status");
			// A not_logged_in status means the server rejected the token, so it is dropped and an
			// auth error is raised; any other status just gives null.
			if(status==null||status.equals("listing_ok")==false){
				Log.e("Boxnet","can't list file, status:"+status);
				if(status!=null&&status.equals("not_logged_in")){
					removeToken(username);
					throw new NetFsException("Not Authed",
							NetFsException.ERROR_CODE.NETFS_ERROR_NOT_LOG_IN);
				}
				return null;
			}
			// The listing comes as base64 of a zip archive inside the tree element, and it is
			// unpacked to XML text here.
			String tree=getZippedElementValue(doc,"tree");
			if(tree==null)
				return null;
			// The hash is the hex MD5 of the unpacked tree text in the platform charset, so any
			// change to a child's attributes changes it.
			byte[] buffer=tree.getBytes();
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(buffer);
			byte[] messageDigest = digest.digest();
			String hash_code=HttpUtils.toHexStr(messageDigest);
			if(input_hash!=null&&hash_code.equals(input_hash)){
				Log.e("Boxnet","hash matched,ret null");
				return null;
			}
			// db was created by getResponseDocument earlier in this call, so it is not null here;
			// the dbf lock is needed because one DocumentBuilder is shared by all threads.
			synchronized(dbf){
				doc=db.parse(new ByteArrayInputStream(tree.getBytes()));
			}
			doc.normalize();	
			NodeList files_list=null;
			// Only the first "files" and "folders" elements are read, and their direct children
			// are the entries of this level.
			NodeList list=doc.getElementsByTagName("files");
			if(list!=null&&list.getLength()!=0){
				files_list=list.item(0).getChildNodes();
			}
			NodeList dirs_list=null;
			list=doc.getElementsByTagName("folders");
			if(list!=null&&list.getLength()!=0){
				dirs_list=list.item(0).getChildNodes();
			}			
			// Keyed by full path. Files are added after folders, so a file with the same path as a
			// folder replaces it.
			HashMap<String,BoxnetFileCacheEntry> files=new HashMap<String,BoxnetFileCacheEntry>();
			for(int i=0;dirs_list!=null&&i<dirs_list.getLength();i++){
				Element cur_element=(Element)dirs_list.item(i);
				BoxnetFileCacheEntry cache_entry=getDirCacheEntry(cur_element,path);
				if(cache_entry==null)
					continue;
				/*cache the dir*/
				NetFileInfo info=convertToFileInfo(cache_entry);
				files.put(cache_entry.path,cache_entry);
			}
			for(int i=0;files_list!=null&&i<files_list.getLength();i++){
				Element cur_element=(Element)files_list.item(i);
				BoxnetFileCacheEntry cache_entry=getFileCacheEntry(cur_element,path);
				if(cache_entry==null)
					continue;
				/*cache the file*/
				NetFileInfo info=convertToFileInfo(cache_entry);
				files.put(cache_entry.path,cache_entry);
			}

			// The folder itself has no cache entry yet, so one is made under its parent's path id
			// and read back so that folder_entry.id holds the id the cache assigned.
			if(folder_entry==null){
				folder_entry=new BoxnetFileCacheEntry();
				folder_entry.serverId=server_id;
				folder_entry.path=path;
				folder_entry.isDir=1;
				if(isroot){
					folder_entry.parentId=0;
					folder_entry.urlId="0";
				}
				else{
					int parent_id=BoxnetFileSystemCache.instance().getPathId(server_id,getParentPath(path));
					folder_entry.parentId=parent_id;
				}
				BoxnetFileSystemCache.instance().addFile(folder_entry);
				folder_entry=BoxnetFileSystemCache.instance().getFile(server_id,path);
			}
			// Replaces the cached children of this folder, then stores the new hash so that a
			// later listFiles without refresh can answer from the cache.
			BoxnetFileSystemCache.instance().updateFiles(server_id,folder_entry.id,files);
			folder_entry.hash=hash_code;	
			BoxnetFileSystemCache.instance().updateFile(folder_entry);		
			return files;
		} catch (Exception e) {
			e.printStackTrace();
			if(e instanceof NetFsException ){
				throw (NetFsException)e;
			}			
		}
		return null;
	}

	public Map<String, NetFileInfo> listFiles(String username, String passwd, String path, boolean refresh,
			INetRefreshCallback refreshCallback, HashMap<String, Object> customOptions) throws NetFsException {
		return listFiles(username,passwd,path,refresh,refreshCallback,customOptions,null);
	}
	
	/**
	 * Non-root folders must already have a cached remote id, or the method returns null without
	 * any network call. If refresh is false and the folder has a stored hash, cached children are
	 * returned at once and a background sync is started; otherwise the server is queried and
	 * waited on.
	 */
	public Map<String, NetFileInfo> listFiles(String username, String passwd, String path, boolean refresh,
			INetRefreshCallback refreshCallback, HashMap<String, Object> customOptions,String input_hash) throws NetFsException {
		if (path == null)
			return null;
		// Loads tokens from disk lazily on first use; setConfigDir must have run before this.
		if(access_tokens.size()==0){
			loadTokens();
		}
		boolean isroot=path.equals("/");
		BoxnetFileCacheEntry folder_entry=getCacheEntry(username,path);
		boolean idExist=(folder_entry!=null && folder_entry.urlId!=null&&folder_entry.urlId.length()!=0)?true:false;
        if(isroot ==false &&idExist==false){
        	return null;  	
        }		
		
		// Throws NOT_LOG_IN before any request if the user has no token.
		String token=getToken(username,passwd);

		Map<String, NetFileInfo> files=null;
		try {
			if(refresh==false&&folder_entry!=null&&folder_entry.isDir!=0&&folder_entry.hash!=null&&folder_entry.hash.length()!=0){
				// Starts empty, so a cached folder whose children cannot be read from the cache
				// gives an empty map rather than null.
				files=new HashMap<String, NetFileInfo>();
				HashMap<String,BoxnetFileCacheEntry> cache_entries=listCacheFiles(folder_entry.serverId,path);
				if(cache_entries!=null){
					files=new HashMap<String, NetFileInfo>();
					for (Map.Entry<String,BoxnetFileCacheEntry> cacheEntry : cache_entries.entrySet()) {
						NetFileInfo info=convertToFileInfo(cacheEntry.getValue());
						if(info!=null){
							files.put(info.path, info);
						}
					}
				}
				syncCacheEntries(username,passwd,path,folder_entry.hash,refreshCallback);
			}
			else{
				HashMap<String,BoxnetFileCacheEntry> new_entries=
						listFilesInternal(username,passwd,path);
				if (new_entries == null){
					return null;
				}	
				/*prepare net file info*/
				files=new HashMap<String, NetFileInfo>();
				Iterator<String> itor = new_entries.keySet().iterator();
				while (itor.hasNext()) {
					String key = itor.next();
					BoxnetFileCacheEntry cache_entry = new_entries.get(key);
					NetFileInfo info=convertToFileInfo(cache_entry);
					if(info!=null){
						files.put(key, info);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();	
			if(e instanceof NetFsException ){
				throw (NetFsException)e;
			}
			files=null;
		}
		return files;
	}

	/**
	 * Root always exists; any other path is checked only against the cache, so a path that has not
	 * been listed yet reports false.
	 */
	public boolean exists(String username, String passwd, String path) throws NetFsException {
		boolean isroot=path.equals("/");
		if(isroot)
			return true;
		/*exists by getFileInfo*/
		NetFileInfo info=getFileInfo(username,passwd,path);
		if(info==null)
			return false;
		return true;
	}

	/**
	 * Root counts as created. A file is made by opening an upload of length 0 and closing it; a
	 * folder is made with create_folder under the parent's cached remote id.
	 */
	public boolean createFile(String username, String passwd, String path, boolean isdir) throws NetFsException {
		boolean isroot=path.equals("/");
		if(isroot)
			return true;
		boolean ret=false;
		path=removeLastChar(path);		
		try {
			/*createFile=getOutputStream,then close*/
			if(isdir==false){
				// If the parent is not cached, getFileOutputStream returns null, and the
				// NullPointerException from close is caught below, leaving ret false.
				OutputStream outstream=getFileOutputStream(username,passwd,path, 0);
				outstream.close();
				ret=true;
			}
			else{
				int server_id=getServerId(username);	
				String destfolderpath=getParentPath(path);
				BoxnetFileCacheEntry dest_cache=getCacheEntry(username,destfolderpath);
				if(dest_cache==null||dest_cache.urlId==null||dest_cache.urlId.length()==0)
					return false;
				
				String token=getToken(username,passwd);
				if(token==null){
					Log.e("Boxnet","createFile, can't get the token");
					return false;
				}
				// Alternating key and value pairs, which buildGetUrl joins into the query string.
				Object[] args={"action","create_folder","api_key",client_id,
			            "auth_token",token,"parent_id",""+dest_cache.urlId,
			            "name",getPathName(path),"share","0"};
				String url="https://www.box.com"+HttpUtils.buildGetUrl("/api/1.0/rest", args);
				Document doc=getResponseDocument(url);
				if(doc==null)
					return false;
				String status=getElementValue(doc,"status");
				if(status==null||status.equals("create_ok")==false){
					Log.e("Boxnet","Can't create folder, status:"+status);
					if(status!=null&&status.equals("not_logged_in")){
						removeToken(username);
						throw new NetFsException("Not Authed",
								NetFsException.ERROR_CODE.NETFS_ERROR_NOT_LOG_IN);
					}
					return false;
				}
				/*OK,cache it*/
				String file_id=getElementValue(doc,"folder_id");
				if(file_id==null||file_id.length()==0){
					Log.e("Boxnet","Can't get the created file_id");
					return false;
				}
				BoxnetFileCacheEntry new_cache=new BoxnetFileCacheEntry();
				new_cache.serverId=server_id;
				new_cache.parentId=dest_cache.id;
				new_cache.path=path.endsWith("/")==false ? path:path.substring(0,path.length()-1);
				new_cache.isDir=1;
				new_cache.mtime=0;
				new_cache.urlId=file_id;
				BoxnetFileSystemCache.instance().addFile(new_cache);
				ret=true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(e instanceof NetFsException ){
				throw (NetFsException)e;
			}			
			
		}
		return ret;
	}

	/**
	 * Needs the cached remote id; folder or file is chosen from isDir, and success is the status
	 * s_delete_node, after which the cache entry is deleted too.
	 */
	public boolean deleteFile(String username, String passwd, String path) throws NetFsException {
		boolean ret=false;
		path=removeLastChar(path);
		try {
			int server_id=getServerId(username);	
			BoxnetFileCacheEntry file_cache=getCacheEntry(username,path);
			if(file_cache==null||file_cache.urlId==null||file_cache.urlId.length()==0)
				return false;
			
			String token=getToken(username,passwd);
			if(token==null){
				Log.e("Boxnet","createFile, can't get the token");
				return false;
			}
			Object[] args={"action","delete","api_key",client_id,
		            "auth_token",token,
		            "target",(file_cache.isDir!=0 ? "folder":"file"),
		            "target_id",file_cache.urlId};
			String url="https://www.box.com"+HttpUtils.buildGetUrl("/api/1.0/rest", args);
			Document doc=getResponseDocument(url);
			if(doc==null){
				return false;
			}
			String status=getElementValue(doc,"status");
			if(status==null||status.equals("s_delete_node")==false){
				Log.e("Boxnet","Can't delete status:"+status);
				if(status!=null&&status.equals("not_logged_in")){
					removeToken(username);
					throw new NetFsException("Not Authed",
							NetFsException.ERROR_CODE.NETFS_ERROR_NOT_LOG_IN);
				}
				return false;
			}
			if(file_cache!=null){
				BoxnetFileSystemCache.instance().deleteEntry(server_id,file_cache,true);
			}
			ret=true;
		} catch (Exception e) {
			e.printStackTrace();
			if(e instanceof NetFsException ){
				throw (NetFsException)e;
			}			
			
		}		
		return ret;
	}

	/**
	 * Only the last component of dest is sent as the new name. The cached entry gets the new path
	 * but keeps its parentId, so dest is expected to be in the same folder as src.
	 */
	public boolean renameFile(String username, String passwd,
			String src, String dest) throws NetFsException {
		boolean ret=false;
		try {
			BoxnetFileCacheEntry file_cache=getCacheEntry(username,src);
			if(file_cache==null||file_cache.urlId==null||file_cache.urlId.length()==0){
				return false;
			}
			String token=getToken(username,passwd);
			if(token==null){
				Log.e("Boxnet","createFile, can't get the token");
				return false;
			}
			Object[] args={"action","rename","api_key",client_id,
		            "auth_token",token,
		            "target",(file_cache.isDir!=0 ? "folder":"file"),
		            "target_id",file_cache.urlId,
		            "new_name",getPathName(dest)};
			String url="https://www.box.com"+HttpUtils.buildGetUrl("/api/1.0/rest", args);
			Document doc=getResponseDocument(url);
			if(doc==null){
				return false;
			}
			String status=getElementValue(doc,"status");
			if(status==null||status.equals("s_rename_node")==false){
				Log.e("Boxnet","Can't rename status:"+status);
				if(status!=null&&status.equals("not_logged_in")){
					removeToken(username);
					throw new NetFsException("Not Authed",
							NetFsException.ERROR_CODE.NETFS_ERROR_NOT_LOG_IN);
				}
				return false;
			}
			if(file_cache!=null){
				file_cache.path=removeLastChar(dest);
				BoxnetFileSystemCache.instance().updateFile(file_cache);
			}
			ret=true;
		} catch (Exception e) {
			e.printStackTrace();		
			if(e instanceof NetFsException ){
				throw (NetFsException)e;
			}			
		}
		return ret;
	}

	public boolean copyFile(String username, String passwd, String src, String dst) throws NetFsException {
		return moveCopyFile(username,passwd,src,dst,false);
	}
	
	public boolean moveFile(String username, String passwd, String src, String dst) throws NetFsException {
		return moveCopyFile(username,passwd,src,dst,true);
	}
	
	/**
	 * Both src and the parent folder of dst need cached remote ids. Copying a folder is refused.
	 * The server action and the expected status are chosen from ismove: move with s_move_node, or
	 * copy with s_copy_node.
	 */
	public boolean moveCopyFile(String username,
			String passwd,
			String src,
			String dst,
			boolean ismove) throws NetFsException{

		boolean ret=false;
		try{
			BoxnetFileCacheEntry file_cache=getCacheEntry(username,src);
			String dest_folder=getParentPath(dst);
			BoxnetFileCacheEntry dst_folder_cache=getCacheEntry(username,dest_folder);
			if(file_cache==null||file_cache.urlId==null||file_cache.urlId.length()==0){
				return false;
			}
			if(dst_folder_cache==null||dst_folder_cache.urlId==null||dst_folder_cache.urlId.length()==0){
				return false;
			}
			String token=getToken(username,passwd);
			if(token==null){
				Log.e("Boxnet","moveCopyFile, can't get the token");
				return false;
			}
			/*we don't support the copy dir case now*/
			if(ismove==false&&file_cache.isDir!=0){
				Log.e("Boxnet","moveCopyFile, don't support copy dir now");
				return false;
			}
			Object[] args={"action",(ismove ? "move":"copy"),"api_key",client_id,
		            "auth_token",token,
		            "target",(file_cache.isDir!=0 ? "folder":"file"),
		            "target_id",file_cache.urlId,
		            "destination_id",dst_folder_cache.urlId};
			String url="https://www.box.com"+HttpUtils.buildGetUrl("/api/1.0/rest", args);
			Document doc=getResponseDocument(url);
			if(doc==null){
				return false;
			}
			String status=getElementValue(doc,"status");
			String s_ret=(ismove ? "s_move_node":"s_copy_node");
			if(status==null||status.equals(s_ret)==false){
				Log.e("Boxnet","Can't move/copy status:"+status);
				if(status!=null&&status.equals("not_logged_in")){
					removeToken(username);
					throw new NetFsException("Not Authed",
							NetFsException.ERROR_CODE.NETFS_ERROR_NOT_LOG_IN);
				}
				return false;
			}
	
			// A move only re-parents and renames the existing cache entry, so the remote id stays
			// the same.
			if(ismove){
				if(file_cache!=null){
					file_cache.parentId=dst_folder_cache.id;
					file_cache.path=removeLastChar(dst);
					BoxnetFileSystemCache.instance().updateFile(file_cache);
				}
			}
			else{
				/*cache the new one*/
				BoxnetFileCacheEntry cache_entry=new BoxnetFileCacheEntry();
				cache_entry.serverId=file_cache.serverId;
				cache_entry.parentId=dst_folder_cache.id;
				cache_entry.path=removeLastChar(dst);
				cache_entry.isDir=file_cache.isDir;
				cache_entry.mtime=0;
				cache_entry.urlId="0";
				BoxnetFileSystemCache.instance().addFile(cache_entry);
				/*the copy gets its own id from the destination's listing*/
				listFilesInternal(username,passwd,dest_folder);
			}
			ret=true;
		}catch(Exception exp){
			exp.printStackTrace();
			if(exp instanceof NetFsException ){
				throw (NetFsException)exp;
			}			
		}
		return ret;
	}
	
	/**
	 * Answers from the cache only, and returns null for root, so isDir("/") is false and
	 * getFileLength("/") is 0. Errors are swallowed and give null.
	 */
	public NetFileInfo getFileInfo(String username, String passwd, String path) throws NetFsException {
		boolean isroot=path.equals("/");
		if(isroot)
			return null;
		/*file info comes from the cache only*/
		NetFileInfo ret=null;	
		try {
			BoxnetFileCacheEntry cache_entry=getCacheEntry(username,path);
			if(cache_entry==null){
				return ret;
			}
			ret=convertToFileInfo(cache_entry);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public long getFileLength(String username, String passwd, String path) throws NetFsException {
		NetFileInfo info=getFileInfo(username,passwd,path);
		return (info==null? 0 : info.size);
	}
	
	/**
	 * Downloads by token and remote id. A non-zero startOff asks for the rest of the file, e.g.
	 * 1024 sends "bytes=1024-", and both 200 and 206 are accepted. Only NOT_LOG_IN is rethrown;
	 * any other failure gives null. The caller owns and must close the returned stream.
	 */
	public InputStream getFileInputStream(String username, String passwd,String path, long startOff) throws NetFsException {
		if(access_tokens.size()==0){
			loadTokens();
		}
		/*get file id from cache*/
		try {
			BoxnetFileCacheEntry file_cache=getCacheEntry(username,path);
			if(file_cache==null||file_cache.urlId==null||file_cache.urlId.length()==0){
				return null;
			}
			String token=getToken(username,passwd);
			if(token==null){
				Log.e("Boxnet","getFileInputStream, can't get the token");
				return null;
			}
			InputStream ret=null;
			String fullUrl="https://www.box.com/api/1.0/download"+"/"+token+"/"+file_cache.urlId;
			HttpGet req = new HttpGet(boxUrl(fullUrl));
			if(startOff!=0){
				req.addHeader("Range","bytes="+startOff+"-");
			}
			HttpClient client = this.getNewHttpClient();
			HttpResponse resp=client.execute(req);

			if(resp.getStatusLine().getStatusCode()!=200&&resp.getStatusLine().getStatusCode()!=206){
				Log.e("Boxnet","getFileInputStream, ret error:"+resp.getStatusLine().getStatusCode());
				return null;
			}
			HttpEntity entity = resp.getEntity();
			if (entity != null){
				ret=entity.getContent();
			}			
			return ret;
		}catch(Exception exp){
			exp.printStackTrace();
			if(exp instanceof NetFsException ){
				if(((NetFsException)exp).error==NetFsException.ERROR_CODE.NETFS_ERROR_NOT_LOG_IN){
				 throw (NetFsException)exp;	
				}
			}					
		}
		return null;
	}
	
	private void openLog(){
		java.util.logging.Logger.getLogger("org.apache.http.wire").setLevel(Level.FINEST);
		java.util.logging.Logger.getLogger("org.apache.http.headers").setLevel(Level.FINEST);

		System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
		System.setProperty("org.apache.commons.logging.simplelog.showdatetime", "true");
		System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire", "debug");
		System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http", "debug");
		System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http.headers", "debug");
	}
	
	/**
	 * The caller writes to the returned stream, which is piped into the multipart body of a POST
	 * that a worker thread sends to the parent folder's upload URL. The worker reads the XML
	 * reply, checks for upload_ok and exactly one file element, then caches a new entry or updates
	 * the existing entry's remote id. It reports the outcome through out.setResult. Returns null
	 * if the parent folder is not cached or the pipe cannot be connected.
	 */
	public OutputStream getFileOutputStream(String username, String passwd, String path, long length) throws NetFsException {
		final HttpClient client=this.getNewHttpClient();
		try{
			final BoxnetFileCacheEntry existCacheEntry=getCacheEntry(username,path);
			String dest_folder=getParentPath(path);
			final BoxnetFileCacheEntry cacheEntry=getCacheEntry(username,dest_folder);
			if(cacheEntry==null||cacheEntry.urlId==null||cacheEntry.urlId.length()==0)
				return null;
			String token=getToken(username,passwd);
			if(token==null){
				Log.e("Boxnet","getFileOutputStream, can't get the token");
				return null;
			}
			UploadOutputStream out=new UploadOutputStream();
		    final PipedInputStream in = new PipedInputStream();
		    try {
		        in.connect(out);
		    } catch (IOException e1) {
		    	Log.e("Boxnet","Can't create pipe stream");
		        return null;
		    }
			final String fullUrl="https://upload.box.net/api/1.0/upload"+"/"+token+"/"+cacheEntry.urlId;
			final HttpPost req = new HttpPost(boxUrl(fullUrl));
		    MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,null,null);
		    // The body declares length as its size; 0 becomes 1, and the single space written
		    // below supplies that one byte.
		    LengthStreamBody bin =
		        new LengthStreamBody(in, getPathName(path), (length==0 ? 1:length));
		    entity.addPart("new_file1", bin);
		    StringBody upload = new StringBody("Upload File");
		    entity.addPart("upload_files", upload);
		    req.setEntity(entity);
				Thread s = new Thread() {
				    public void run() {
				    	try {
							HttpResponse resp = client.execute(req);
							String respXml = HttpUtils.readResponse(resp);
							if (respXml != null) {
								Document doc;
								// The worker may parse at the same time as other requests, so it
								// uses the same dbf lock and lazy creation of db.
								synchronized (dbf){
									if (db == null) {
										db = dbf.newDocumentBuilder();
									}
									doc = db.parse(new ByteArrayInputStream(respXml.getBytes()));
								}
								if (doc == null) {
									out.setResult(false);
									return ;
								}
								String status=getElementValue(doc,"status");
								if(status==null||status.equals("upload_ok")==false){
									out.setResult(false);								
									// Only the wrong auth token status drops the token; other
									// failures leave it in place.
									if(status!=null&&status.equals("wrong auth token")){
										removeToken(username);
									}
									return ;
								}			
								NodeList files=doc.getElementsByTagName("file");
								if(files==null||files.getLength()!=1){
									out.setResult(false);
									return ;
								}
								Element fileinfo=(Element)files.item(0);
								String file_id=fileinfo.getAttribute("id");
								if(file_id==null||file_id.length()==0){
									out.setResult(false);
									return ;
								}
								if(existCacheEntry==null){
									/*cache the new one*/
									BoxnetFileCacheEntry cache_entry=new BoxnetFileCacheEntry();
									cache_entry.serverId=cacheEntry.serverId;
									cache_entry.parentId=cacheEntry.id;
									cache_entry.path=removeLastChar(path);
									cache_entry.isDir=0;
									cache_entry.mtime=0;
									cache_entry.urlId=file_id;
									BoxnetFileSystemCache.instance().addFile(cache_entry);
								}
								else{
									// Replacing an existing file can return a different id, and
									// the cache must hold the new one for later downloads.
									if(file_id.equals(existCacheEntry.urlId)==false){
										existCacheEntry.urlId=file_id;
										BoxnetFileSystemCache.instance().updateFile(existCacheEntry);
									}
								}
								out.setResult(true);
								return ;
							}
						} catch (Exception e) {
							e.printStackTrace();
							// Closing the pipe input after a failure makes further writes from the
							// caller throw IOException instead of blocking on a pipe that nobody
							// reads.
							try {
								out.setResult(false);
								in.close();
							} catch (Exception e1) {
							}
						}				    	
				    }
				};	
				// Handed to the stream before the thread starts, so the stream knows its worker
				// and reader as soon as the caller can write.
				out.setTask(s, in);
				s.start();
				if(length==0){
					out.write(' ');
				}
				return out;			
		}catch(Exception exp){
			if(exp instanceof NetFsException ){
				if(((NetFsException)exp).error==NetFsException.ERROR_CODE.NETFS_ERROR_NOT_LOG_IN){
				 throw (NetFsException)exp;	
				}
			}					
		}
		return null;

	}


	/**
	 * Creates only the last component; createFile returns false when the parent folder has no
	 * cached remote id, so parents are not created.
	 */
	public boolean mkDirs(String username, String passwd, String path) throws NetFsException {
		return createFile(username,passwd,path,true);
	}

	public boolean isDir(String username, String passwd, String path) throws NetFsException {
		NetFileInfo info=getFileInfo(username,passwd,path);
		return (info==null? false : info.isDirectory);
	}

	public long getLeftSpaceSize(String username, String passwd, String path) throws NetFsException {
		return 0;
	}

	/**
	 * True only when a token is stored for the user; the password is never checked, and a missing
	 * token throws NOT_LOG_IN instead of returning false.
	 */
	public boolean authenticate(String user, String passwd)
			throws NetFsException {
		if(access_tokens.size()==0){
			loadTokens();
		}
		String token=getToken(user,passwd);
		return (token==null||token.length()==0 ? false:true);
	}

	@Override
	public int register(String schema, String hostname, Object[] args) throws NetFsException {
		return 100;
	}

	public String getLastErrorString(String username) {
		return lastErrorString;
	}

	public void close() {
	}

	public boolean isPagingSupported() {
		return false;
	}

	public InputStream getThumbnail(String username, String passwd,	String path) throws NetFsException {
		return null;
	}

	public void setPrivateContent(String username, String passwd, Object privateContent) {
	}

	public String getTokenType(String schema) {
		return null;
	}

	@Override
	public boolean getRegisterPrepareInfo(Object[] retValues) {
		return false;
	}
	
	private String storePath=null;
	private String private_storePath=null;
	
	
	/**
	 * dbf is also the lock that guards the shared builder db, which is created on first use under
	 * that lock.
	 */
	DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
	DocumentBuilder db=null;
	/**
	 * Fetches a URL and parses the XML reply. It returns null for a non-200 status, an empty body
	 * or a parse error, and rethrows only NOT_LOG_IN.
	 */
	private Document getResponseDocument(String url) throws NetFsException{
		try {
			/*the query carries the auth token, keep it out of the log*/
			int query=url.indexOf('?');
			Log.e("Boxnet","get url"+(query>=0 ? url.substring(0,query) : url));
			HttpGet req=new HttpGet(boxUrl(url));
			HttpClient client = this.getNewHttpClient();
			HttpResponse response=client.execute(req);
			if(isResponseSucc(response)==false){
				Log.e("Boxnet","get url error:"+response.getStatusLine().getStatusCode());
				return null;
			}
			String respXml = HttpUtils.readResponse(response);
			if (respXml == null) {
				Log.e("Boxnet","get url no xml returned");
				return null;
			}
			Log.e("Boxnet","get url ret: "+respXml);
			Document doc;
			synchronized (dbf){
				if (db == null) {
					db = dbf.newDocumentBuilder();
				}
				doc = db.parse(new ByteArrayInputStream(respXml.getBytes()));
			}
			// Normalizing merges adjacent text nodes, so the first child that getElementValue
			// reads holds an element's whole text.
			if(doc!=null)
				doc.getDocumentElement().normalize();
			return doc;
		} catch (Exception e) {
			Log.e("Boxnet","get url exception");
			e.printStackTrace();
			if(e instanceof NetFsException ){
				if(((NetFsException)e).error==NetFsException.ERROR_CODE.NETFS_ERROR_NOT_LOG_IN){
				 throw (NetFsException)e;	
				}
			}					
		}		
		return null;
	}
	
	/*the boxnet.server setting (as http://127.0.0.1:PORT), when set, takes the place of Box's scheme and host*/
	private static String boxUrl(String url){
		String server=System.getProperty("boxnet.server");
		return server==null ? url : url.replaceFirst("^https://[^/]+",server);
	}

	/**
	 * Only 200 counts as success here, unlike the download path, which also accepts 206.
	 */
	private boolean isResponseSucc(HttpResponse response){
		if(response.getStatusLine().getStatusCode()!=200){
			return false;
		}
		return true;
	}
	
	/**
	 * Base64-decodes the element text, opens it as a zip archive and reads only the first entry,
	 * decoded in the platform charset. It returns null if the element is missing, the archive has
	 * no entries, or reading fails.
	 */
	private String getZippedElementValue(Document doc,String elem){
		String zipped_base_64=getElementValue(doc,elem);
		if(zipped_base_64==null){
			return null;
		}
		String decompressed=null;
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new ByteArrayInputStream(HttpUtils.base64Decode(zipped_base_64))));
		try {
			ZipEntry ze = zis.getNextEntry();
			if (ze != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] newbuffer=new byte[1024];
				while (true) {
					int count = zis.read(newbuffer);
					if (count == -1)
						break;
					baos.write(newbuffer, 0, count);
				}
				byte[] bytes = baos.toByteArray();
				decompressed=new String(bytes);
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		finally{
			try {
				zis.close();
			} catch (Exception e2) {
			}
		}
		return decompressed;
	}
	
	/**
	 * Uses the first element with this tag anywhere in the document and returns the value of its
	 * first child, so <status>listing_ok</status> gives "listing_ok", and an empty element gives
	 * null.
	 */
	private String getElementValue(Document doc,String elem){
		Element cur_element=(Element)doc.getElementsByTagName(elem).item(0);
		if(cur_element==null)
			return null;
		Node first_node=cur_element.getFirstChild();
		if(first_node==null)
			return null;
		return (first_node.getNodeValue());
	}	
	
	
	/**
	 * First step of the login: requests a ticket and returns the login page URL for it, or null on
	 * any failure. The token for that ticket is later passed to getUserLoginName.
	 */
	@Override
	public String getOAuthLoginUrl() {
		String ret=null;
		final String get_ticket="https://www.box.com/api/1.0/rest?action=get_ticket&api_key="+client_id;
		try {
			Document doc=getResponseDocument(get_ticket);
			if(doc==null){
				return null;
			}
			String status=getElementValue(doc,"status");
			if(status==null||status.equalsIgnoreCase("get_ticket_ok")==false){
				return null;
			}
			String ticket=getElementValue(doc,"ticket");
			if(ticket!=null){
				ret=boxUrl("https://m.box.net/api/1.0/auth/"+ticket);
			}
		} catch (Exception e) {
		}
		return ret;
	}
	
	/**
	 * Checks a token by asking for the account info. On success it stores login to token, saves
	 * the file and registers the cache server, and it returns the login name, or null on any
	 * failure.
	 */
	public String getUserLoginName(String user_token){
		String ret=null;
		String url="https://www.box.com/api/1.0/rest?action=get_account_info&api_key="+client_id+"&auth_token="+user_token;
		try {
			Document doc=getResponseDocument(url);
			if(doc==null){
				return null;
			}
			String status=getElementValue(doc,"status");
			if(status==null){
				return null;
			}
			if(status.equalsIgnoreCase("get_account_info_ok")==true){
				String user=getElementValue(doc,"login");
				if(user!=null){
					synchronized(access_tokens){
						// Tokens are loaded from disk before the new one is added, so saving does
						// not drop other users' stored tokens. loadTokens and saveTokens lock the
						// same map again, which Java monitors allow.
						if(access_tokens.size()==0){
							loadTokens();
						}
						access_tokens.put(user,user_token);
						saveTokens();
						BoxnetFileSystemCache.instance().addServer(user+"@"+"Boxnet");
					}
				}
				ret=user;
			}
		} catch (Exception e) {
		}
		return ret;
	}
	
	/**
	 * Reads user and token pairs from the token file and skips lines that do not split into
	 * exactly two parts. A missing file leaves the map empty. The map is replaced only after the
	 * whole file has been read, so a read error returns false and leaves the map as it was.
	 */
	private boolean loadTokens(){
		HashMap<String,String> tmp_tokens=new HashMap<String, String>();
		try{
			File f=new File(private_storePath+"/"+CONFIG_FILE);
			if(f.exists()){
				FileInputStream fstream = new FileInputStream(f);
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String strLine;
				while ((strLine = br.readLine()) != null) { 
					String[] parts=strLine.split(CONFIG_SPLIT);
					if(parts.length!=2){
						continue;
					}
					tmp_tokens.put(parts[0], parts[1]);
				}
				in.close();
			}
			synchronized(access_tokens){
				access_tokens.clear();
				access_tokens.putAll(tmp_tokens);
			}
			return true;
		}catch(Exception exp){
			exp.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Writes every pair under the map lock to a temporary file and then renames it over the real
	 * file, so a failed write never replaces the saved tokens. The result of the rename is
	 * returned. CRLF line ends are removed again by readLine in loadTokens.
	 */
	private boolean saveTokens(){
		synchronized(access_tokens){
			File f=new File(private_storePath+"/"+CONFIG_FILE);
			File tmp=new File(f.getPath()+".tmp");
			try {
				FileWriter fstream = new FileWriter(tmp);
				BufferedWriter out = new BufferedWriter(fstream);
				Iterator it=access_tokens.entrySet().iterator();
				while(it.hasNext()){
					Map.Entry pairs = (Map.Entry)it.next();
					String user=(String)pairs.getKey();
					String token=(String)pairs.getValue();
					out.write(user+CONFIG_SPLIT+token+"\r\n");
			    }
			    out.flush();
				out.close();
				return tmp.renameTo(f);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	}
}
