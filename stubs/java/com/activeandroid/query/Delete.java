// Stand-in for ActiveAndroid's Delete: starts a statement that deletes a model's rows.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {

	public Delete() {
	}

	public From from(Class<? extends Model> table) {
		return new From(table, true);
	}
}
