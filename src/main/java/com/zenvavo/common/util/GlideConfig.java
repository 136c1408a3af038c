/*
 * Configures Glide at startup through the GlideModule hook. It sets a size-bounded disk cache in
 * the app's internal cache directory, an in-memory LRU cache, fixed thread pools for disk-cache
 * work and resizing, and RGB_565 decoding. registerComponents adds nothing.
 */
package com.zenvavo.common.util;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.module.GlideModule;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Executors;

/**
 * Glide image cache configuration
 * 
 */
@SuppressWarnings("javadoc")
public class GlideConfig implements GlideModule {
	
	private static final int MEMORY_CACHE_SIZE = 1024 * 1024 * 10; // 10 MB
	private static final int DISK_CACHE_SIZE = 1024 * 1024 * 50; // 50 MB
	private static final int MAX_CACHE_THREADS = 2;
	private static final int MAX_RESIZE_THREADS = 3;
	
	@Override
	public void applyOptions(Context context, GlideBuilder builder) {
		builder.setDiskCache(new InternalCacheDiskCacheFactory(context, DISK_CACHE_SIZE));
		builder.setMemoryCache(new LruResourceCache(MEMORY_CACHE_SIZE));
		
		// Fixed pools cap concurrency at two disk-cache jobs and three resize jobs; daemon threads
		// do not keep the process alive on their own.
		builder.setDiskCacheService(Executors.newFixedThreadPool(MAX_CACHE_THREADS, 
				new ThreadFactoryBuilder().setDaemon(true).build()));
		builder.setResizeService(Executors.newFixedThreadPool(MAX_RESIZE_THREADS, 
				new ThreadFactoryBuilder().setDaemon(true).build()));
		
		// RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888 and has no alpha channel, so a
		// 100x100 image takes 20,000 bytes instead of 40,000.
		builder.setDecodeFormat(DecodeFormat.PREFER_RGB_565);
	}
	
	@Override
	public void registerComponents(Context context, Glide glide) {
		// we don't need to register any components
	}
}
