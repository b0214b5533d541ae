/*
 * Runs SQL statements and queries against the database from DBManager. After each call it closes
 * the database, unless the template was built in transaction mode, in which case the database
 * stays open for the caller.
 */
package com.briverix.readinghelperstu.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * SQL执行模板:非事务模式下每次操作后关闭数据库
 */
public class SQLiteTemplate {
	private final DBManager dbManager;
	private final boolean isTransaction;

	private SQLiteTemplate(DBManager dbManager, boolean isTransaction) {
		this.dbManager = dbManager;
		this.isTransaction = isTransaction;
	}

	public static SQLiteTemplate getInstance(DBManager dbManager, boolean isTransaction) {
		return new SQLiteTemplate(dbManager, isTransaction);
	}

	public void execSQL(String sql) {
		SQLiteDatabase dataBase = dbManager.openDatabase();
		try {
			dataBase.execSQL(sql);
		} finally {
			closeDatabase(dataBase);
		}
	}

	/**每行结果经rowMapper转换为一个元素*/
	public <T> List<T> queryForList(RowMapper<T> rowMapper, String sql, String[] args) {
		SQLiteDatabase dataBase = dbManager.openDatabase();
		List<T> list = new ArrayList<T>();
		Cursor cursor = null;
		try {
			cursor = dataBase.rawQuery(sql, args);
			while (cursor.moveToNext()) {
				// Each row goes to rowMapper with the cursor already on it and its zero-based
				// index; the mapper should read values and leave the cursor where it is, or rows
				// are skipped.
				list.add(rowMapper.mapRow(cursor, cursor.getPosition()));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeDatabase(dataBase);
		}
		return list;
	}

	private void closeDatabase(SQLiteDatabase dataBase) {
		// In transaction mode the database stays open for the caller's later statements on it.
		if (!isTransaction) {
			dataBase.close();
		}
	}

	public interface RowMapper<T> {
		T mapRow(Cursor cursor, int index);
	}
}
