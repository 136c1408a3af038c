/*
 * Runs a SugarRecord.find query with the given where clause and arguments on a new background
 * thread, then delivers the list to the listener on the activity's UI thread.
 */
package com.obvafen.client.data.loader;

import android.app.Activity;

import com.orm.SugarRecord;

import java.util.List;

public class SugarLoader {

	public interface SugarLoaderListener {

		void onLoad(final List<? extends SugarRecord> result);
	}


	public void load(final Activity activity, final Class<? extends SugarRecord> clazz, 
			final SugarLoaderListener listener, final String whereClause, final String... whereArgs) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					final List<? extends SugarRecord> list = SugarRecord.find(clazz, whereClause, whereArgs);
					// If the activity or listener is null the query still runs but its result is
					// dropped; an exception from the query is only printed, so the listener is not
					// called in that case.
					if (activity != null && listener != null) {
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								listener.onLoad(list);
							}
						});
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}).start();
	}
}
