/*
 * Reads and writes the tree_load table of subject, grade and publisher rows through one shared
 * DBManager. The database name comes from a string resource. getInstance builds the singleton and
 * opens the manager, and destroy clears both so the next getInstance rebuilds them. saveAuthData
 * fills the table from Auth objects and deleteTreeLoad empties it. The three get methods narrow
 * step by step: subjects, then publishers for a subject, then grades for a subject and publisher.
 */
package com.briverix.readinghelperstu.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.briverix.readinghelperstu.R;
import com.briverix.readinghelperstu.bean.Auth;

import java.util.List;

public class LoginManager {
	/**
	 * Static and set only in the constructor, so every query method shares the manager made by the
	 * first getInstance call.
	 */
	private static DBManager manager = null;
	private static LoginManager loginManager = null;

	private LoginManager(Context context) {
		String databaseName = context.getResources().getString(R.string.db_name);
		manager = DBManager.getInstance(context, databaseName);
	}
	
	/**实例化*/
	public static LoginManager getInstance(Context context) {
		// The context is used only on the first call; later calls return the existing instance
		// whatever context they pass.
		if (loginManager == null)
			loginManager = new LoginManager(context);
		return loginManager;
	}

	/** 销毁 */
	public static void destroy() {
		loginManager = null;
		manager = null;
	}

	public void saveAuthData(List<Auth> authlist) {
		String sql1 = "insert into tree_load (subject,grade,publisher) values (?,?,?)";
		SQLiteDatabase dataBase = manager.openDatabase();
		SQLiteStatement stat = dataBase.compileStatement(sql1);
		
		// All inserts run in one transaction and are committed at endTransaction only because
		// setTransactionSuccessful is called first. Nothing removes earlier rows, so saving the
		// same list twice stores duplicate rows, which the group-by queries then collapse.
		dataBase.beginTransaction();
		
		// The one compiled statement is rebound for each Auth, giving one row per list entry.
		for (Auth user : authlist) {
			stat.bindString(1, user.getSubject());
			stat.bindString(2, user.getGrade());
			stat.bindString(3, user.getPublisher());
			stat.executeInsert();
		}
		dataBase.setTransactionSuccessful();
		dataBase.endTransaction();
		stat.close();
		dataBase.close();
	}

	@SuppressLint("NewApi")
	public List<String> getSubjectData(String splist) {
		String sql = "";
		// A null or empty splist lists every subject. Any other value is pasted into the IN clause
		// unchanged, so it must already be a valid SQL list such as 'a','b'.
		if (splist==null||"".equals(splist)) {
			sql = "select subject ,count(*) from tree_load group by subject";
		}else {
			sql = "select subject ,count(*) from tree_load  where subject in ("+splist+") group by subject  ";
		}
		
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
		// Grouping yields one row per distinct subject; the count column is read by nothing,
		// because the mapper takes only "subject".
		return st.queryForList(new SQLiteTemplate.RowMapper<String>() {
			@Override
			public String mapRow(Cursor cursor, int index) {
				return cursor.getString(cursor.getColumnIndex("subject"));
			}

		}, sql, null);
	}

	@SuppressLint("NewApi")
	public List<String> getPublishData(String subject) {
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
		// Distinct publishers for one subject, with the subject bound as a parameter rather than
		// pasted into the SQL.
		return st.queryForList(new SQLiteTemplate.RowMapper<String>() {
			@Override
			public String mapRow(Cursor cursor, int index) {
				return cursor.getString(cursor.getColumnIndex("publisher"));
			}

		}, "select publisher ,count(*) from tree_load where subject = ? group by publisher  ", new String[] { subject });
	}

	@SuppressLint("NewApi")
	public List<String> getGradeData(String subject, String publish) {
		SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
		// Distinct grades for the chosen subject and publisher pair, both bound as parameters.
		return st.queryForList(new SQLiteTemplate.RowMapper<String>() {
			@Override
			public String mapRow(Cursor cursor, int index) {
				return cursor.getString(cursor.getColumnIndex("grade"));
			}

		}, "select grade ,count(*) from tree_load where subject = ? and publisher = ? group by grade  ", new String[] { subject, publish });
	}
    //删除课文树table数据
    public void deleteTreeLoad(){
    	SQLiteTemplate st = SQLiteTemplate.getInstance(manager, false);
		 // Clears every row, so a following saveAuthData starts from an empty table instead of
		 // adding to old rows.
		 String mysql="delete from tree_load";
	     st.execSQL(mysql);
    }
}
