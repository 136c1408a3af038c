/*
 * Loads every stored FacebookAccount record off the UI thread and hands them, keyed by account id,
 * to the listener given at construction. doInBackground builds the map in list order, and
 * onPostExecute passes it to the listener on the UI thread.
 */
package com.obvafen.client.data.loader;

import android.os.AsyncTask;

import com.obvafen.client.model.v2.FacebookAccount;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StoredFacebookAccountLoader extends AsyncTask<Void, Void, Map<String, FacebookAccount>>{
	
	private StoredFacebookAccountLoaderListener listener;
	
	public StoredFacebookAccountLoader(StoredFacebookAccountLoaderListener listener) {
		this.listener = listener;
	}
	
	public interface StoredFacebookAccountLoaderListener {
		public void onFacebookAccountsLoaded(Map<String, FacebookAccount> result);
	}

	@Override
	protected Map<String, FacebookAccount> doInBackground(Void... arg0) {
		List<FacebookAccount> facebookAccountsList = FacebookAccount.listAll(FacebookAccount.class);
		Map<String, FacebookAccount> result = null;
		// When no accounts are stored the result stays null rather than an empty map, so the
		// listener must handle null.
		if(facebookAccountsList != null && facebookAccountsList.size() > 0){
			result = new LinkedHashMap<String, FacebookAccount>();
			
			// An account whose id repeats an earlier one replaces that value, while LinkedHashMap
			// keeps the key's first insertion position.
			for(FacebookAccount account: facebookAccountsList)
				result.put(account.getAccountId(), account);
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(Map<String, FacebookAccount> result) {
		// Runs on the UI thread after doInBackground returns, so the listener can update views
		// directly.
		listener.onFacebookAccountsLoaded(result);
	}

}
