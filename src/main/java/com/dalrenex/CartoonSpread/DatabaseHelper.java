package com.dalrenex.CartoonSpread;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns the SQLite database "cartoons" at schema version 102. It holds the user's cartoons
 * (cartoon00), their stored cut images (storedimages, joined by toon_num to cartoon00._num) and a
 * single-row login/settings table (login00). Callers open the database and pass it to each method;
 * every method runs one or two statements and none closes it.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(final Context context) {
		// Opening a database stored at a lower version runs onUpgrade with that old version.
		super(context, "cartoons", null, 102); 
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		Cursor c;
		// IF NOT EXISTS lets onUpgrade call onCreate again on an existing database without
		// failing.
		db.execSQL("CREATE TABLE IF NOT EXISTS cartoon00 (" +
				"_num INTEGER PRIMARY KEY AUTOINCREMENT," +
				"title TEXT, " +
				"email TEXT," +
				"toon_id INTEGER," +
				"cdate TEXT," +
				"comment TEXT);"); 
		db.execSQL("CREATE TABLE IF NOT EXISTS storedimages (" +
				"_num INTEGER PRIMARY KEY AUTOINCREMENT," +
				"toon_num INTEGER," +
				"cut_num INTEGER," +
				"img BLOB);");
		db.execSQL("CREATE TABLE IF NOT EXISTS login00 (" +
				"_ver INTEGER PRIMARY KEY," +
				"state_sp INTEGER, " +
				"email_sp TEXT, " +
				"pwd_sp TEXT," +
				"last_ver_info INTEGER, " +
				"last_news_info INTEGER," +
				"noti INTEGER);"); 
		// Seeds login00 with one row (_ver 100, state 0, empty email and password, zero counters)
		// only when the table is empty, so other code can always read and update a single row.
		try{
			c = db.rawQuery("select * from login00", null);
			if (c.getCount() == 0){				
				db.execSQL("INSERT INTO login00 VALUES(100, 0,'','',0,0,0)");
			}			
			c.close();
		}catch(Exception e){}

	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVer, final int newVer) {
		// A version 100 database lacks comment, and anything below 102 lacks noti: upgrading from
		// 100 runs both ALTERs, from 101 only the second. onCreate then fills in any missing
		// tables and the seed row.
		if(oldVer == 100){
			db.execSQL("ALTER TABLE cartoon00 ADD comment TEXT AFTER cdate DEFAULT ''");
		}
		if(oldVer < 102){
			db.execSQL("ALTER TABLE login00 ADD noti INTEGER AFTER last_news_info DEFAULT 0");
		}		
		onCreate(db);
	}


	/**
	 * Binds all values as parameters and returns the new row's _num through selectLastRowId.
	 */
	public int insertCartoon(final SQLiteDatabase db, final String title, final String cartoonistEmail, 
			final int toon_id, final String cdate, final String comment){
		db.execSQL("INSERT INTO cartoon00(title,email,toon_id,cdate,comment) " +
				"VALUES(?,?,?,?,?);",
				new Object[] { title, cartoonistEmail, toon_id, cdate, comment });
		return selectLastRowId(db, "cartoon00");
	}	
	
	
	/**
	 * Keeps the row but blanks its title and resets toon_id to 0.
	 */
	public void unpublishCartoon(final SQLiteDatabase db, final int toon_id){
		db.execSQL("UPDATE cartoon00 SET title='',toon_id=0 WHERE toon_id="+String.valueOf(toon_id)+";");
	}
	
	/**
	 * Removes the cartoon by its local _num together with every stored image linked to it.
	 */
	public void deleteCartoon(final SQLiteDatabase db, final int toon_num){
		db.execSQL("DELETE FROM cartoon00 WHERE _num="+String.valueOf(toon_num)+";");	
		db.execSQL("DELETE FROM storedimages WHERE toon_num="+String.valueOf(toon_num)+";");	
	}
	
	public void clearMyCartoons(final SQLiteDatabase db){
		db.execSQL("DELETE FROM cartoon00 WHERE 1=1;");
		db.execSQL("DELETE FROM storedimages WHERE 1=1;");	
	}
	
	
	/**
	 * last_insert_rowid() reports the latest insert on this connection, whatever the table. It
	 * returns -1 when the table has no rows, since getInt on an empty cursor throws, or when the
	 * query fails.
	 */
	public int selectLastRowId(final SQLiteDatabase db, final String table_name){
		int ret_val = -1;
		try{
			final Cursor c = db.rawQuery("SELECT last_insert_rowid() from "+table_name+"", null);    
			c.moveToFirst();
			ret_val = c.getInt(0);
			c.close();	
		}catch(Exception e){}

		return ret_val;
	}
	
	
	public void updateVersion(final SQLiteDatabase db, final String ver, final String news){
		// WHERE 1=1 updates every row, which with the single seeded row means the one settings
		// row.
		db.execSQL("UPDATE login00 SET last_ver_info=?,last_news_info=? WHERE 1=1;", new Object[] { ver, news });
	}
	
	public void updateFirstNoti(final SQLiteDatabase db){
		db.execSQL("UPDATE login00 SET noti=1 WHERE 1=1;");
	}

	/**
	 * Values are bound as parameters; only the integer _num is placed directly into the SQL.
	 */
	public void updateToonId(final SQLiteDatabase db,final int toon_num,final String _title,final String _email,final String str_toon_id,final String _comment){
		db.execSQL("UPDATE cartoon00 SET title=?,email=?,toon_id=?,comment=? WHERE _num="+String.valueOf(toon_num)+";",
				new Object[] { _title, _email, str_toon_id, _comment });
	}

	public void updateAutoLogin(final SQLiteDatabase db, final int chkLogin, final String _email, final String _pwd){
		// Single quotes are doubled so email and password stay inside the SQL string literals
		// below.
		final String tmp_email = _email.replaceAll("'", "''");
		final String tmp_pwd = _pwd.replaceAll("'", "''");
		db.execSQL("UPDATE login00 SET state_sp="+String.valueOf(chkLogin)+",email_sp='"+tmp_email+"',pwd_sp='"+tmp_pwd+"' WHERE 1=1;");
	}	
	
}
