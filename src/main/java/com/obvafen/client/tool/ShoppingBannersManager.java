/*
 * Downloads the list of shopping banners for the device's screen resolution and hands it to
 * registered listeners. fetchBanners stores whatever the web service returns and notifies every
 * listener of success or failure. Lookups then read the stored list, falling back to an empty one.
 */
package com.obvafen.client.tool;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.obvafen.client.model.ShoppingBanner;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.WebService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ShoppingBannersManager {
	
	public interface ShoppingBannersListener {
		public void onBannersDownloaded(List<ShoppingBanner> banners);
		public void onBannersDownloadFailed();
	}
	
	private static ShoppingBannersManager instance;
	List<ShoppingBanner> banners = new ArrayList<ShoppingBanner>();
	private List<ShoppingBannersListener> listeners = new ArrayList<ShoppingBannersManager.ShoppingBannersListener>();
	private Context context;
	private String resolution;
	
	public static ShoppingBannersManager getInstance(Context context){
		if(instance == null) instance = new ShoppingBannersManager(context);
		return instance;
	}
	
	private ShoppingBannersManager(Context context){
		this.context = context;
		// The resolution is read once, so every fetch uses the value from when the singleton was
		// created.
		resolution = Utils.getResolution(context);
	}
	
	public void fetchBanners(){
		WebService.getInstance(context).getShoppingBanners(resolution, new DataRequestCallback<List<ShoppingBanner>>() {

			@Override
			public void onWebServiceResult(List<ShoppingBanner> result) {
				// The result replaces the stored list even when it is null or empty, so an empty
				// reply clears earlier banners; an exception leaves them in place.
				banners = result;
				if(banners != null && banners.size() > 0){
					for (ShoppingBannersListener listener : listeners) listener.onBannersDownloaded(result);
				} else {
					for (ShoppingBannersListener listener : listeners) listener.onBannersDownloadFailed();
				}
			}

			@Override
			public void onWebServiceException(Exception exception) {
				for (ShoppingBannersListener listener : listeners) listener.onBannersDownloadFailed();				
			}

		});
	}
	
	public List<ShoppingBanner> getAllBanners(){
		// Never returns null, even after a null reply.
		return banners != null ? banners : new LinkedList<ShoppingBanner>();
	}

	public ShoppingBanner getBannerByName(String key) {
		for (ShoppingBanner b : getAllBanners()) {
			if (b.getName().equals(key)) {
				return b;
			}
		}
		
		// On a miss, logs the key and all known names, such as "a, b, " with a trailing separator,
		// before returning null.
		String list = "";
		for (ShoppingBanner b : getAllBanners()) {
			list += b.getName() + ", ";
		}
		Crashlytics.log(String.format("WARNING: Null ShoppingBanner returned key = %s List {%s}", key, list));
		return null;
	}

	public void registerBannersListener(ShoppingBannersListener listener){
		// Duplicates are ignored, so each listener is notified once per fetch.
		if(!listeners.contains(listener)) listeners.add(listener);
	}

	public void unregisterBannersListener(ShoppingBannersListener listener){
		listeners.remove(listener);
	}
}
