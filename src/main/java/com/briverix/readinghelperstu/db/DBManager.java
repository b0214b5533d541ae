/*
 * Keeps one SQLiteOpenHelper for the process and hands out its writable database; the schema is a
 * single tree_load table created on first open.
 */
package com.briverix.readinghelperstu.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库管理:一个数据库名对应的唯一实例
 */
public class DBManager {
	/**
	 * Process-wide single instance; once it is set, later getInstance calls return it even when
	 * they pass another database name.
	 */
	private static DBManager dbManager = null;
	private final DatabaseHelper helper;

	private DBManager(Context context, String databaseName) {
		// The application context is kept so the helper does not hold on to an activity.
		helper = new DatabaseHelper(context.getApplicationContext(), databaseName);
	}

	/**实例化*/
	public static synchronized DBManager getInstance(Context context, String databaseName) {
		if (dbManager == null)
			dbManager = new DBManager(context, databaseName);
		return dbManager;
	}

	/**打开可写数据库,关闭后再次调用会重新打开*/
	public SQLiteDatabase openDatabase() {
		return helper.getWritableDatabase();
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context, String databaseName) {
			// Schema version 1, and onUpgrade is empty, so existing tables are left as they are.
			super(context, databaseName, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			//课文树:学科、年级、出版社
			db.execSQL("create table if not exists tree_load (subject text, grade text, publisher text)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
