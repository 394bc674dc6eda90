// Stand-in for ActiveAndroid's From: the table and optional where clause of a Select or Delete;
// the clause's values go in as SQL parameters.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.List;

public final class From {

	private final Class<? extends Model> mType;
	private final boolean mDelete;
	private String mWhere;
	private String[] mWhereArgs;

	From(Class<? extends Model> type, boolean delete) {
		mType = type;
		mDelete = delete;
	}

	public From where(String clause, Object... args) {
		mWhere = clause;
		mWhereArgs = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			mWhereArgs[i] = String.valueOf(args[i]);
		}
		return this;
	}

	/**
	 * The matching rows; for a Delete, deletes them and returns null.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Model> List<T> execute() {
		String table = ActiveAndroid.getTableName(mType);
		if (mDelete) {
			ActiveAndroid.getDatabase().delete(table, mWhere, mWhereArgs);
			return null;
		}
		return (List<T>) query(table, null);
	}

	/**
	 * The first matching row, or null.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Model> T executeSingle() {
		List<? extends Model> rows = query(ActiveAndroid.getTableName(mType), "1");
		return rows.isEmpty() ? null : (T) rows.get(0);
	}

	private List<? extends Model> query(String table, String limit) {
		return ActiveAndroid.readRows(mType, ActiveAndroid.getDatabase()
				.query(table, null, mWhere, mWhereArgs, null, null, null, limit));
	}
}
