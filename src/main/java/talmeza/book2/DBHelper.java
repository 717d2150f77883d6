/*
 * Creates the schema of two SQLite files opened through SQLiteOpenHelper. The constructor picks
 * the file by dbnum and remembers a schema type. onCreate, which the helper runs only when that
 * file is first created, then builds either the new-book, profile and review tables (create1) or
 * the price-list tables plus three seeded categories (create2). The version stays 1 and onUpgrade
 * is empty, so a changed schema only reaches a file that is created afresh.
 */
package talmeza.book2;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	private final static int _DBVersion = 1;
	/**
	 * File names indexed by dbnum: 1 opens +booklist.db and 2 opens MyBook.db.
	 */
	private final static String[] _DBName = { "",
			"+booklist.db", // 新書資料庫
			"MyBook.db", // 我的比價清單
	};
	private static String USEDB;
	/**
	 * Held static along with con, so onCreate reads whatever the latest constructor call stored;
	 * Downloaddb passes ty 2 with dbnum 2.
	 */
	private static int type = 0;
	private static Context con;

	public DBHelper(Context context, int ty, int dbnum) {

		super(context, _DBName[dbnum], null, _DBVersion);
		type = ty;
		con = context;

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Only ty 2 builds the price-list schema; any other value, including 0, builds the create1
		// tables.
		switch (type) {
		case 2:
			create2(db);
			break;

		default:
			create1(db);
			break;

		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public void onDelete(SQLiteDatabase db, String TableName) {

	}

	public void create1(SQLiteDatabase db) { // 新書清單DB

		// IF NOT EXISTS lets these statements run on a file that already holds the tables without
		// raising an error.
		String SQL = "CREATE TABLE IF NOT EXISTS newbooklist ( id INTEGER PRIMARY KEY AUTOINCREMENT, bookid INTEGER, bookname VARCHAR(200), isbn VARCHAR(20), publish VARCHAR(255),author VARCHAR(255),getdate VARCHAR(8),image TEXT,intro TEXT,grade int(2),rates float(5),reader int(10),preview int(10),cate int(2));";
		db.execSQL(SQL);
		SQL = "CREATE TABLE IF NOT EXISTS profile ( listnum INTEGER PRIMARY KEY AUTOINCREMENT, uid int(50), fbuid int(50), email VARCHAR(100),nick VARCHAR(50), imgpath TEXT,checkcode VARCHAR(15),status VARCHAR(2),testres VARCHAR(10),restitle VARCHAR(20),rescontent TEXT);";
		db.execSQL(SQL);
		SQL = "CREATE TABLE IF NOT EXISTS book_review ( listnum INTEGER PRIMARY KEY AUTOINCREMENT, isbn INTEGER, pf_listnum int(10), book_name VARCHAR(200), book_image TEXT,rate_num int(2),content TEXT,mdate VARCHAR(10),status VARCHAR(2));";
		db.execSQL(SQL);
	}

	public void create2(SQLiteDatabase db) { // 我的比價清單
		String SQL = "CREATE TABLE IF NOT EXISTS MyCate ( cate_id INTEGER PRIMARY KEY AUTOINCREMENT, cate_name VARCHAR(200), cate_status VARCHAR(2),cate_secret VARCHAR(2));";
		db.execSQL(SQL);

		SQL = "CREATE TABLE IF NOT EXISTS MyCateRelation ( cate_id INTEGER, isbn INTEGER );";
		db.execSQL(SQL);

		SQL = "CREATE TABLE IF NOT EXISTS MyBookList ( isbn INTEGER, book_name VARCHAR(200), book_author VARCHAR(255),book_publish VARCHAR(255),book_intro TEXT,book_image TEXT,book_rate float(5),book_reader int(10),book_review int(10),book_grade int(10),join_date VARCHAR(20));";
		db.execSQL(SQL);

		SQL = "CREATE TABLE IF NOT EXISTS ModifyLog ( log_id INTEGER PRIMARY KEY AUTOINCREMENT, table_name VARCHAR(50), time VARCHAR(14),act VARCHAR(2));";
		db.execSQL(SQL);

		// 插入類別
		ContentValues values = new ContentValues();

		// On a fresh MyCate these three rows get cate_id 1, 2 and 3 in insert order, with names
		// read through con, so con must be set before onCreate runs.
		values.put("cate_name", con.getString(R.string.booklist_btn1));
		values.put("cate_status", "L");
		values.put("cate_secret", "N");
		db.insert("MyCate", null, values);
		// clear drops the previous keys so each insert carries only its own three columns.
		values.clear();

		values.put("cate_name", con.getString(R.string.booklist_btn2));
		values.put("cate_status", "L");
		values.put("cate_secret", "N");
		db.insert("MyCate", null, values);
		values.clear();

		values.put("cate_name", con.getString(R.string.booklist_btn3));
		values.put("cate_status", "L");
		values.put("cate_secret", "N");
		db.insert("MyCate", null, values);
		values.clear();
	}

}
