// Stand-in for ActiveAndroid's Column annotation: marks a model field stored in its table.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

	/**
	 * SQLite's conflict resolution for a unique column: ABORT fails the insert, REPLACE deletes the
	 * old row first.
	 */
	enum ConflictAction {
		ABORT, REPLACE
	}

	/**
	 * The column name; the field name when empty.
	 */
	String name() default "";

	boolean unique() default false;

	ConflictAction onUniqueConflict() default ConflictAction.ABORT;
}
