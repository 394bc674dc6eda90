// Stand-in for ActiveAndroid's Select: starts a query that reads rows back into model objects.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {

	public Select() {
	}

	public From from(Class<? extends Model> table) {
		return new From(table, false);
	}
}
