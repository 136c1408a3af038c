/*
 * Copies ten banner images from the app's assets into a cache folder, in a normal and a big size,
 * and answers lookups about the copies. prepare() runs the copy on an AsyncTask. The task clears
 * both folders, copies the assets, then rebuilds a map from each big copy's path to its byte size
 * under the manager's lock. The map is also built lazily when it is read first.
 */
package com.obvafen.client.tool;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileBannerManager {
	private static ProfileBannerManager instance;
	private Context context;
	private static final String BANNERS_FOLDER = "banners/";
	private static final String BANNERS_BIG_SUFFIX = "big/";
	private static List<String> ASSETS_BANNERS = Arrays.asList("banner_one.jpg", "banner_two.jpg", "banner_three.jpg", "banner_four.jpg", "banner_five.jpg", "banner_six.jpg", "banner_seven.jpg", "banner_eight.jpg", 
																"banner_nine.jpg", "banner_ten.jpg");
	
	// Path of each prepared big banner mapped to its file size
	private Map<String, Long> preparedBannersSizeMap;
	
	public static ProfileBannerManager getInstance(Context context){
		// Only the first Context passed is kept; later calls return the same instance whatever
		// their argument.
		if(instance == null) instance = new ProfileBannerManager(context);
		return instance;
	}
	
	private ProfileBannerManager(Context context){
		this.context = context;
	}
	
	public void prepare(){
		new BannersPreparator().execute();
	}
	
	private class BannersPreparator extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... arg0) {
			// Each call deletes the folder's files and recreates the folder, so copies from an
			// earlier run are removed before copying starts.
			prepareFolder(null);
			prepareFolder(BANNERS_BIG_SUFFIX);
			
			for (String banner : ASSETS_BANNERS) {
				File preparedBanner = new File(getPreparedFolder() + banner);
				if(!preparedBanner.exists() || preparedBanner.length() == 0){
					prepareBanner(banner, null);
					prepareBanner(banner, BANNERS_BIG_SUFFIX);
				}
			}
			
			// Takes the same lock as getPreparedBannersSizeMap, so the map is cleared and rebuilt
			// in one step and readers wait instead of seeing the null.
			synchronized (ProfileBannerManager.this) {
				preparedBannersSizeMap = null;
				getPreparedBannersSizeMap();
			}
			
			return null;
		}
		
		private void prepareFolder(String suf){
			File folder = new File(getPreparedFolder() + (suf == null ? "" : suf));
			if(!folder.exists()){
				folder.mkdirs();
			} else {
				for (File file : folder.listFiles()) {
					file.delete();
				}
				folder.delete();
				folder.mkdirs();
			}
		}
		
		private void prepareBanner(String banner, String suf){
			OutputStream output = null;
			InputStream input = null;
			try {
				File preparedBanner = new File(getPreparedFolder() + (suf == null ? "" : suf) + banner);
				if(!preparedBanner.exists()) preparedBanner.createNewFile();
				output = new FileOutputStream(preparedBanner);
		      
				input = context.getAssets().open(BANNERS_FOLDER + (suf == null ? "" : suf) + banner);
				byte data[] = new byte[1024];
				int count;
				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
				}
				output.flush();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					output.close();
					input.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private String getPreparedFolder(){
		return context.getCacheDir().getAbsolutePath() + "/" + BANNERS_FOLDER;
	}
	
	public synchronized Map<String, Long> getPreparedBannersSizeMap(){
		// An empty map is treated like a missing one, so a read made before any big file exists
		// scans the folder again on the next call.
		if(preparedBannersSizeMap == null || preparedBannersSizeMap.size() == 0){
			Map<String, Long> sizeMap = new HashMap<String, Long>();
			List<String> banners = getPreparedBanners(BANNERS_BIG_SUFFIX);
			for (String banner : banners) {
				File f = new File(banner);
				if(f.exists()) sizeMap.put(banner, f.length());
			}
			preparedBannersSizeMap = sizeMap;
		}
		return preparedBannersSizeMap;
	}
	
	public String getPreparedBannerBySize(long size){
		for (Map.Entry<String, Long> entry : getPreparedBannersSizeMap().entrySet()) {
			// The Long is unboxed against the primitive, so byte counts are compared numerically;
			// if two banners share a size, HashMap iteration order decides which path is returned.
			if(entry.getValue() == size) return entry.getKey();
		}
		return null;
	}
	
	public List<String> getPreparedBanners(String suf){
		List<String> result = new ArrayList<String>();
		for (String banner : ASSETS_BANNERS) {
			if(suf == null) {
				File file = new File(getPreparedFolder() + banner );
				result.add(Uri.fromFile(file).toString());
			} else result.add(getPreparedFolder() + suf + banner);
		}
		return result;
	}
	
	public List<String> getPreparedBanners(){
		return getPreparedBanners(null);
	}
	
	public List<String> getPreparedBannersBig(){
		return getPreparedBanners(BANNERS_BIG_SUFFIX);
	}
}
