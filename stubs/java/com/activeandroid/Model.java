// Stand-in for ActiveAndroid's Model: the base of a stored object; save() writes its @Column
// fields to its table as SQL parameters.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.Date;

public abstract class Model {

	private Long mId;

	public Model() {
	}

	final void setId(Long id) {
		mId = id;
	}

	/**
	 * Inserts a new row, or updates this object's row once it has one. A unique column with
	 * REPLACE on conflict replaces the row holding the same value.
	 */
	public final void save() {
		String table = ActiveAndroid.getTableName(getClass());
		ContentValues values = new ContentValues();
		try {
			for (Field field : ActiveAndroid.getColumnFields(getClass())) {
				putValue(values, "\"" + ActiveAndroid.getColumnName(field) + "\"", field.get(this));
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Cannot save " + getClass().getName(), e);
		}
		SQLiteDatabase db = ActiveAndroid.getDatabase();
		if (mId == null) {
			mId = db.insertOrThrow(table, null, values);
		} else {
			db.update(table, values, "Id = ?", new String[] { String.valueOf(mId) });
		}
	}

	private static void putValue(ContentValues values, String column, Object value) {
		if (value == null) {
			values.putNull(column);
		} else if (value instanceof String) {
			values.put(column, (String) value);
		} else if (value instanceof Integer) {
			values.put(column, (Integer) value);
		} else if (value instanceof Long) {
			values.put(column, (Long) value);
		} else if (value instanceof Double) {
			values.put(column, (Double) value);
		} else if (value instanceof Float) {
			values.put(column, (Float) value);
		} else if (value instanceof Boolean) {
			values.put(column, (Boolean) value ? 1 : 0);
		} else if (value instanceof Date) {
			values.put(column, ((Date) value).getTime());
		} else {
			throw new IllegalArgumentException("Unsupported column type " + value.getClass().getName());
		}
	}
}
