/*
 * Keeps, for each account, one SQLite table of cached folder and file rows, where each row names
 * its parent row by id and holds its full path. An account is first registered with addServer, and
 * its integer id is then the server argument of every other call. Paths resolve to row ids through
 * getPathId, and rows come back as maps keyed by path. updateFiles reconciles a folder's children
 * with a fresh listing, updateFile carries a path change down to every descendant, and deleteEntry
 * removes a subtree. setPath must run before instance(), which returns null until then; each later
 * setPath opens a new database object that replaces the shared one.
 */
package com.pelvorix.android.pop.netfs;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.HashMap;

/*the persistent cache of each account's folders and files, an SQLite database in the config folder*/
public class BoxnetFileSystemCache {
	/**
	 * One row of the files table. The tests use isDir and isShared as stored ints, with 1 for a
	 * folder and 0 for a file. id stays 0 until addFile stores the new row id. path is the full
	 * path and also the key of the maps that query returns.
	 */
	public static class BoxnetFileCacheEntry {
		public int id;
		public int serverId;
		public int parentId;
		public String path;
		public int isDir;
		public long size;
		public int isShared;
		public int mtime;
		public String urlId;
		public String hash;
	}

	/**
	 * Null until setPath runs; instance() hands out whatever setPath made last.
	 */
	private static BoxnetFileSystemCache cache=null;
	private final SQLiteDatabase db;

	private BoxnetFileSystemCache(String path){
		// The file is BoxnetCache.db inside the given folder, and both tables are made only if
		// absent, so reopening the same folder keeps earlier rows.
		db=SQLiteDatabase.openOrCreateDatabase(new File(path,"BoxnetCache.db"),null);
		db.execSQL("CREATE TABLE IF NOT EXISTS servers(id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT UNIQUE)");
		// server holds a servers.id and parent holds another files.id. query reads the columns by
		// position 0 to 9 in this order, so a new column must go at the end or those indexes must
		// change with it.
		db.execSQL("CREATE TABLE IF NOT EXISTS files(id INTEGER PRIMARY KEY AUTOINCREMENT,server INTEGER,parent INTEGER,"
				+"path TEXT,isdir INTEGER,size INTEGER,shared INTEGER,mtime INTEGER,urlid TEXT,hash TEXT)");
	}

	public static synchronized void setPath(String path){
		cache=new BoxnetFileSystemCache(path);
	}

	public static synchronized BoxnetFileSystemCache instance(){
		return cache;
	}

	public void addServer(String name){
		ContentValues values=new ContentValues();
		values.put("name",name);
		// The UNIQUE name makes a repeated addServer a no-op that keeps the first id.
		db.insertWithOnConflict("servers",null,values,SQLiteDatabase.CONFLICT_IGNORE);
	}

	public void delServer(String name){
		// An unknown name gives id 0, which no AUTOINCREMENT row has, so both deletes then remove
		// nothing.
		String[] server={""+getServerId(name)};
		db.delete("files","server=?",server);
		db.delete("servers","id=?",server);
	}

	public int getServerId(String name){
		return queryId("SELECT id FROM servers WHERE name=?",name);
	}

	/*a folder is found by its path with or without the trailing "/"*/
	public int getPathId(int server,String path){
		// Strips one trailing slash but never from the root, so "/a/" becomes "/a" while "/" stays
		// "/". The query then matches either stored form, "/a" or "/a/".
		String bare=(path.length()>1&&path.endsWith("/")) ? path.substring(0,path.length()-1):path;
		return queryId("SELECT id FROM files WHERE server=? AND (path=? OR path=?)",""+server,bare,bare+"/");
	}

	private int queryId(String sql,String... args){
		Cursor c=db.rawQuery(sql,args);
		try{
			// 0 means not found to every caller. When several rows match, the first row the cursor
			// gives wins.
			return c.moveToFirst() ? c.getInt(0):0;
		}finally{
			c.close();
		}
	}

	public BoxnetFileCacheEntry getFile(int server,String path){
		// An unknown path resolves to id 0, and so this returns null.
		return getFile(server,getPathId(server,path));
	}

	public BoxnetFileCacheEntry getFile(int server,int pathId){
		HashMap<String,BoxnetFileCacheEntry> files=query("server=? AND id=?",server,pathId);
		// Only one row can have a given id, so the map holds one entry or none.
		return files.isEmpty() ? null:files.values().iterator().next();
	}

	public HashMap<String,BoxnetFileCacheEntry> listFile(int server,int parentId){
		// Children are keyed by full path, so two rows with the same path would collapse to one
		// entry.
		return query("server=? AND parent=?",server,parentId);
	}

	private HashMap<String,BoxnetFileCacheEntry> query(String where,int server,int id){
		HashMap<String,BoxnetFileCacheEntry> files=new HashMap<String,BoxnetFileCacheEntry>();
		// Both values are bound as strings. The where text decides whether id is matched against
		// the row's own id or its parent column.
		Cursor c=db.query("files",null,where,new String[]{""+server,""+id},null,null,null);
		try{
			while(c.moveToNext()){
				BoxnetFileCacheEntry entry=new BoxnetFileCacheEntry();
				entry.id=c.getInt(0);
				entry.serverId=c.getInt(1);
				entry.parentId=c.getInt(2);
				entry.path=c.getString(3);
				entry.isDir=c.getInt(4);
				entry.size=c.getLong(5);
				entry.isShared=c.getInt(6);
				entry.mtime=c.getInt(7);
				entry.urlId=c.getString(8);
				entry.hash=c.getString(9);
				files.put(entry.path,entry);
			}
		}finally{
			c.close();
		}
		return files;
	}

	/**
	 * Every column except id, so an update never changes a row's id and an insert lets SQLite
	 * assign it.
	 */
	private ContentValues values(BoxnetFileCacheEntry entry){
		ContentValues values=new ContentValues();
		values.put("server",entry.serverId);
		values.put("parent",entry.parentId);
		values.put("path",entry.path);
		values.put("isdir",entry.isDir);
		values.put("size",entry.size);
		values.put("shared",entry.isShared);
		values.put("mtime",entry.mtime);
		values.put("urlid",entry.urlId);
		values.put("hash",entry.hash);
		return values;
	}

	public void addFile(BoxnetFileCacheEntry entry){
		// SQLite's insert returns the new row id, or -1 on failure, and that value is stored as it
		// is.
		entry.id=(int)db.insert("files",null,values(entry));
	}

	public void updateFile(BoxnetFileCacheEntry entry){
		// The old row is read before the update so that its path can be compared afterwards.
		BoxnetFileCacheEntry old=getFile(entry.serverId,entry.id);
		db.update("files",values(entry),"id=?",new String[]{""+entry.id});
		/*a renamed or moved folder takes the paths below it along*/
		if(old!=null&&old.path.equals(entry.path)==false){
			for(BoxnetFileCacheEntry child:listFile(entry.serverId,entry.id).values()){
				// For example, renaming /a to /b turns child /a/f.txt into "/b" + "/f.txt" =
				// /b/f.txt. The recursive updateFile repeats this for every level below.
				child.path=entry.path+child.path.substring(old.path.length());
				updateFile(child);
			}
		}
	}

	/*the folder's cached children become what a fresh listing gave*/
	public void updateFiles(int server,int parentId,HashMap<String,BoxnetFileCacheEntry> files){
		// Each path found in the new listing is removed from this map, so what is left at the end
		// is exactly what vanished.
		HashMap<String,BoxnetFileCacheEntry> old=listFile(server,parentId);
		for(BoxnetFileCacheEntry entry:files.values()){
			BoxnetFileCacheEntry kept=old.remove(entry.path);
			entry.serverId=server;
			entry.parentId=parentId;
			if(kept==null){
				addFile(entry);
			}else{
				// A matched entry keeps its row id and its cached hash, replacing any hash the new
				// entry held. All other columns take the listing's values.
				entry.id=kept.id;
				entry.hash=kept.hash;
				updateFile(entry);
			}
		}
		for(BoxnetFileCacheEntry gone:old.values()){
			deleteEntry(server,gone,true);
		}
	}

	public void deleteEntry(int server,BoxnetFileCacheEntry entry,boolean recursive){
		// Children go first, depth first, because a child is found only through its parent's id.
		// Deleting the parent first would leave its children unreachable.
		if(recursive){
			for(BoxnetFileCacheEntry child:listFile(server,entry.id).values()){
				deleteEntry(server,child,true);
			}
		}
		db.delete("files","server=? AND id=?",new String[]{""+server,""+entry.id});
	}
}
