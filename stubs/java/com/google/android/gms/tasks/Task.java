// Stand-in for Google Play services' Task: a task that has already succeeded with its result;
// success listeners run on the main looper.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

	private final TResult mResult;

	/**
	 * Made by the location stand-in with the result it read.
	 */
	public Task(TResult result) {
		mResult = result;
	}

	public Task<TResult> addOnSuccessListener(Activity activity, final OnSuccessListener<? super TResult> listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onSuccess(mResult);
			}
		});
		return this;
	}
}
