package com.obvafen.client.activity;

import android.net.Uri;

import com.obvafen.client.tool.FabricLogger;

/**
 * Base for screens that show one indexable page (a title and an app URI). Each page view is
 * recorded from its start to its finish; at most one page is open at a time.
 */
public abstract class AbstractIndexedActivity extends BaseActivity {

	private String indexedTitle;
	private Uri indexedUri;

	/**
	 * Starting a different page first finishes the open one. Starting the page that is already
	 * open, as a reload does, records nothing new.
	 */
	protected void recordPageStart(String title, Uri uri) {
		if (uri == null || uri.equals(indexedUri)) {
			return;
		}
		if (indexedUri != null) {
			recordPageFinish(indexedTitle, indexedUri);
		}
		indexedTitle = title;
		indexedUri = uri;
		FabricLogger.getInstance().log(this, FabricLogger.Source.OTHER, "page start " + title + " " + uri);
	}

	/**
	 * Only the open page can be finished; any other URI is ignored.
	 */
	protected void recordPageFinish(String title, Uri uri) {
		if (uri != null && uri.equals(indexedUri)) {
			FabricLogger.getInstance().log(this, FabricLogger.Source.OTHER, "page finish " + title + " " + uri);
			indexedTitle = null;
			indexedUri = null;
		}
	}
}
