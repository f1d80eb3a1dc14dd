package com.evsato.webview.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evsato.webview.ZhWebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's own SQLite database, on which the page runs its SQL.
 */
public class ZhDataSource {
	public static final String DATABASE_NAME = "zhwebview.db";

	private SQLiteDatabase database;

	/**
	 * @param initialized
	 *            whether the app ran before; on its first run the database starts empty
	 */
	public ZhDataSource(Context context, boolean initialized) {
		if (!initialized) {
			context.deleteDatabase(DATABASE_NAME);
		}
		database = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
	}

	/**
	 * Runs the statement; a query gives one JSON object a row, keyed by column name. Any other
	 * statement, or one that SQLite rejects, gives an empty array.
	 */
	public JSONArray execute(String sql) {
		JSONArray rows = new JSONArray();
		try (Cursor cursor = database.rawQuery(sql, null)) {
			while (cursor.moveToNext()) {
				JSONObject row = new JSONObject();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					row.put(cursor.getColumnName(i), valueOf(cursor, i));
				}
				rows.put(row);
			}
		} catch (SQLException | JSONException e) {
			Log.e(ZhWebView.TAG, "Could not execute " + sql, e);
			return new JSONArray();
		}
		return rows;
	}

	private Object valueOf(Cursor cursor, int column) {
		switch (cursor.getType(column)) {
		case Cursor.FIELD_TYPE_NULL:
			return JSONObject.NULL;
		case Cursor.FIELD_TYPE_INTEGER:
			return cursor.getLong(column);
		case Cursor.FIELD_TYPE_FLOAT:
			return cursor.getDouble(column);
		default:
			return cursor.getString(column);
		}
	}
}
