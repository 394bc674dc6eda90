// Stand-in for ActiveAndroid: a small ORM over Android's SQLite. Each Model subclass is stored in
// the table its @Table names, one column per @Column field plus an "Id" primary key; tables are
// created on first use.
package com.activeandroid;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ActiveAndroid {

	private static final String DATABASE_NAME = "activeandroid.db";

	private static SQLiteOpenHelper sHelper;
	private static final Set<Class<?>> sCreatedTables = new HashSet<Class<?>>();

	private ActiveAndroid() {
	}

	public static synchronized void initialize(Context context) {
		// A repeated call closes the old helper and forgets which tables were created, whereas
		// ActiveAndroid ignores a repeated initialize.
		if (sHelper != null) {
			sHelper.close();
		}
		sCreatedTables.clear();
		sHelper = new SQLiteOpenHelper(context.getApplicationContext(), DATABASE_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public static void beginTransaction() {
		getDatabase().beginTransaction();
	}

	public static void setTransactionSuccessful() {
		getDatabase().setTransactionSuccessful();
	}

	public static void endTransaction() {
		getDatabase().endTransaction();
	}

	// The members below serve Model and the query stand-ins.

	public static synchronized SQLiteDatabase getDatabase() {
		return sHelper.getWritableDatabase();
	}

	/**
	 * The quoted table name of a model class; creates the table on first use.
	 */
	public static synchronized String getTableName(Class<? extends Model> type) {
		String table = "\"" + type.getAnnotation(Table.class).name() + "\"";
		if (sCreatedTables.add(type)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table)
					.append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
			for (Field field : getColumnFields(type)) {
				Column column = field.getAnnotation(Column.class);
				sql.append(", \"").append(getColumnName(field)).append("\" ").append(getSqlType(field.getType()));
				if (column.unique()) {
					sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
				}
			}
			getDatabase().execSQL(sql.append(")").toString());
		}
		return table;
	}

	/**
	 * Reads every row of the cursor into a new object made through its no-arg constructor.
	 */
	public static <T extends Model> List<T> readRows(Class<T> type, Cursor cursor) {
		List<T> rows = new ArrayList<T>();
		try {
			List<Field> fields = getColumnFields(type);
			Constructor<T> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			while (cursor.moveToNext()) {
				T model = constructor.newInstance();
				model.setId(cursor.getLong(cursor.getColumnIndexOrThrow("Id")));
				for (Field field : fields) {
					int index = cursor.getColumnIndexOrThrow(getColumnName(field));
					if (!cursor.isNull(index)) {
						field.set(model, readValue(field.getType(), cursor, index));
					}
				}
				rows.add(model);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Cannot read " + type.getName(), e);
		} finally {
			cursor.close();
		}
		return rows;
	}

	static List<Field> getColumnFields(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.isAnnotationPresent(Column.class) && !Modifier.isStatic(field.getModifiers())) {
					field.setAccessible(true);
					fields.add(field);
				}
			}
		}
		return fields;
	}

	static String getColumnName(Field field) {
		String name = field.getAnnotation(Column.class).name();
		return name.isEmpty() ? field.getName() : name;
	}

	private static String getSqlType(Class<?> type) {
		if (type == String.class) {
			return "TEXT";
		}
		if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
			return "REAL";
		}
		return "INTEGER";
	}

	private static Object readValue(Class<?> type, Cursor cursor, int index) {
		if (type == String.class) {
			return cursor.getString(index);
		} else if (type == int.class || type == Integer.class) {
			return cursor.getInt(index);
		} else if (type == long.class || type == Long.class) {
			return cursor.getLong(index);
		} else if (type == double.class || type == Double.class) {
			return cursor.getDouble(index);
		} else if (type == float.class || type == Float.class) {
			return cursor.getFloat(index);
		} else if (type == boolean.class || type == Boolean.class) {
			return cursor.getInt(index) != 0;
		} else if (type == Date.class) {
			return new Date(cursor.getLong(index));
		}
		throw new IllegalArgumentException("Unsupported column type " + type.getName());
	}
}
