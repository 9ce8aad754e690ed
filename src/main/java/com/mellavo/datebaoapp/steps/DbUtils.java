/*
 * Keeps one static SQLiteDatabase holding the StepData table: id, today as text and step as text.
 * createDb must run before any other call, because every query, insert and update uses that field.
 * Reads all go through query, which always builds StepData rows ordered by id; the generic methods
 * cast them to T, so the only class that works is StepData.
 */
package com.mellavo.datebaoapp.steps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/** The step table (StepData, one row a day) on Android's own SQLite. */
public class DbUtils {
	/**
	 * Shared by all callers, and set only by createDb.
	 */
	private static SQLiteDatabase db;

	public static void createDb(Context context, String name) {
		String path = context.getDatabasePath(name + ".db").getPath();
		// The database is reopened only when none is open or the name points to another file, so
		// calling this more than once costs little.
		if (db == null || !db.isOpen() || !db.getPath().equals(path)) {
			db = context.getApplicationContext().openOrCreateDatabase(name + ".db", Context.MODE_PRIVATE, null);
			db.execSQL("CREATE TABLE IF NOT EXISTS StepData (id INTEGER PRIMARY KEY AUTOINCREMENT, today TEXT, step TEXT)");
		}
	}

	/** The rows whose column equals one of the values. */
	@SuppressWarnings("unchecked")
	public static <T> List<T> getQueryByWhere(Class<T> cls, String column, Object[] values) {
		StringBuilder where = new StringBuilder();
		// The values [a, b] with column today give "today = ? OR today = ?" and args {"a", "b"};
		// the values are bound, not pasted into the SQL.
		String[] args = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			where.append(i == 0 ? "" : " OR ").append(column).append(" = ?");
			args[i] = String.valueOf(values[i]);
		}
		// The rows are StepData whatever class was passed, so cls must be StepData.class.
		return (List<T>) query(where.toString(), args);
	}

	/** The row with this id, or null. */
	@SuppressWarnings("unchecked")
	public static <T> T getQueryByWhere(Class<T> cls, int id) {
		// Ids are unique, so the list holds at most one row.
		List<StepData> list = query("id = ?", new String[] { String.valueOf(id) });
		return list.isEmpty() ? null : (T) list.get(0);
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> getQueryAll(Class<T> cls) {
		return (List<T>) query(null, null);
	}

	public static void insert(StepData data) {
		// The new row id is written back into data, so a later update call finds the row;
		// SQLiteDatabase.insert returns -1 when the insert fails.
		data.setId((int) db.insert("StepData", null, values(data)));
	}

	public static void update(StepData data) {
		db.update("StepData", values(data), "id = ?", new String[] { String.valueOf(data.getId()) });
	}

	private static ContentValues values(StepData data) {
		ContentValues values = new ContentValues();
		values.put("today", data.getToday());
		values.put("step", data.getStep());
		return values;
	}

	private static List<StepData> query(String where, String[] args) {
		List<StepData> list = new ArrayList<StepData>();
		// Columns are read by index, so the order id, today, step must match the getInt and
		// getString calls below.
		Cursor c = db.query("StepData", new String[] { "id", "today", "step" }, where, args, null, null, "id");
		while (c.moveToNext()) {
			StepData data = new StepData();
			data.setId(c.getInt(0));
			data.setToday(c.getString(1));
			data.setStep(c.getString(2));
			list.add(data);
		}
		c.close();
		return list;
	}
}
