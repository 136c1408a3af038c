/*
 * Runs AbstractRequest objects on two bounded work stacks, three threads for API calls and two for
 * downloads. It keeps each result in a Guava cache keyed by the request and posts the outcome back
 * through an Android Handler. A request goes from addRequest or addDownloadRequest to
 * PerformRequestTask, performRequest and getRequestResult, which executes it and caches the
 * result; the request can then adjust the cache before its callback is posted.
 * WebServiceGlobalResponseHandler sees every outcome first and can keep it from the callback.
 */
package com.obvafen.client.remoting;

import android.os.Handler;

import com.obvafen.client.remoting.requests.AbstractRequest;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;
import com.zenvavo.common.util.Logger;
import com.zenvavo.common.util.WorkStack;

import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class WebServiceEngine {
    /** Expiration of a request stored in the cache in seconds */
    private static final int CACHE_EXPIRATION = 600;

    private static final int MAX_API_THREAD_COUNT = 3;

    private static final int MAX_DOWNLOAD_THREAD_COUNT = 2;

    /**
     * The work queue used to handle short lived api requests. This way the
     * number of concurrently running web service requests can be limited
     */
    private WorkStack apiQueue;

    /**
     * The work queue used to handle download requests. This way the number of
     * concurrently running web service requests can be limited
     */
    private WorkStack downloadQueue;

    /**
     * Values are wrapped in Optional because Guava caches do not accept null values, so a request
     * that returns null is stored as Optional.absent(); lookups depend on AbstractRequest's equals
     * and hashCode.
     */
    private LoadingCache<AbstractRequest<?>, Optional<Object>> cache;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the engine, so
     * callbacks run on that thread.
     */
    private Handler handler = new Handler();

    public WebServiceEngine(int cacheExpiration) {
        // Entries expire a fixed time after being written, 600 seconds with the default
        // constructor, and each new put restarts that time.
        cache = CacheBuilder.newBuilder().expireAfterWrite(cacheExpiration, TimeUnit.SECONDS).recordStats()
                .build(new RequestLoader());
        apiQueue = new WorkStack(MAX_API_THREAD_COUNT);
        downloadQueue = new WorkStack(MAX_DOWNLOAD_THREAD_COUNT);
    }

    public WebServiceEngine() {
        this(CACHE_EXPIRATION);
    }

    public String getCacheStats() {
        CacheStats stats = cache.stats();
        return stats.toString();
    }

    public void clearCache() {
        cache.invalidateAll();
    }

    public void clearCache(Class<?> classToClear) {
        Set<Entry<AbstractRequest<?>, Optional<Object>>> entries = cache.asMap().entrySet();
        for (Entry<AbstractRequest<?>, Optional<Object>> entry : entries) {
            AbstractRequest<?> request = entry.getKey();
            // Matches subclasses too, so clearCache(AbstractRequest.class) clears every entry.
            if (classToClear.isInstance(request)) {
                cache.invalidate(request);
            }
        }
    }

    /**
     * Fills a missing entry when the cache is read through get: it executes the request, lets the
     * request edit the cache and stores the result.
     */
    private class RequestLoader extends CacheLoader<AbstractRequest<?>, Optional<Object>> {

        @Override
        public Optional<Object> load(AbstractRequest<?> request) throws Exception {
            Logger.d(this, request.getClass().getSimpleName() + ": Invoking cache loader");
            Object result = request.executeRequest();
            request.alterCache(cache);
            return Optional.fromNullable(result);
        }
    }

    public class PerformRequestTask implements Runnable {
        private AbstractRequest<?> request;

        PerformRequestTask(AbstractRequest<?> request) {
            this.request = request;
        }

        @Override
        public void run() {
            performRequest(request);
        }
    }

    private <T> void performRequest(AbstractRequest<T> request) {
        Preconditions.checkNotNull(request);
        Logger.d(this, request.getClass().getSimpleName() + ": Perform request");
        T result;
        try {
            result = getRequestResult(request);
            // alterCache runs after the result is stored and before invalidateAll, so a request
            // asking for invalidateAll also drops the result it just cached.
            request.alterCache(cache);
            if (request.invalidateAll()) {
                cache.invalidateAll();
            }
            Logger.d(this, getCacheStats());
            postOnWebServiceResultSuccess(request, result);
        } catch (Exception e) {
            // The direct cause is reported when it is an Exception, so a wrapping exception reaches
            // the callback as the error it wraps.
            Throwable t = e.getCause();
            if (!(t instanceof Exception)) {
                // For example, when there is no cause, or the cause is an Error, the exception
                // itself is posted.
                t = e;
            }
            Logger.w(this, request.getClass().getSimpleName() + ": Request failed due to Exception");
            e.printStackTrace();
            postOnWebServiceException(request, (Exception) t);
        }
    }

    /**
     * Runs synchronously on the calling thread and always overwrites the cache entry, which
     * restarts its expiry time.
     */
    public <T> T getRequestResult(AbstractRequest<T> request) {

        T result;
        // The cache is not read here; the request is always executed
        if (!request.getBypassCache()) {
        }
        result = request.executeRequest();
        cache.put(request, Optional.fromNullable(result));

        return result;
    }

    private <T> void postOnWebServiceResultSuccess(AbstractRequest<T> request, final T data) {
        final DataRequestCallback<T> callback = request.getCallback();
        // Without a callback the result is discarded; with one, the callback runs on the handler
        // thread unless handleSuccess claims the result, and the shown handleSuccess always
        // returns false.
        if (callback != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!WebServiceGlobalResponseHandler.getInstance().handleSuccess(data))
                        callback.onWebServiceResult(data);
                }
            });
    }

    private <T> void postOnWebServiceException(AbstractRequest<T> request, final Exception e) {
        final DataRequestCallback<T> callback = request.getCallback();
        if (callback != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A true from handleError, such as for an auth error that opened the login
                    // screen, means the callback never sees the exception.
                    if (!WebServiceGlobalResponseHandler.getInstance().handleError(e))
                        callback.onWebServiceException(e);
                }
            });
    }

    /**
     * Queue a request on the api queue
     */
    public <T> void addRequest(final AbstractRequest<T> request) {

        Preconditions.checkNotNull(request);
        Logger.d(this, "Add request " + request.getClass().getSimpleName() + " to the request apiQueue");

        try {
            // A submission failure is only logged, so the request's callback is never called.
            apiQueue.add(new PerformRequestTask(request));
        } catch (Exception e) {
            Logger.e(this, "Exception while submitting request task! " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Queue a request on the download queue
     */
    public <T> void addDownloadRequest(final AbstractRequest<T> request) {

        Preconditions.checkNotNull(request);
        Logger.d(this, "Add request " + request.getClass().getSimpleName() + " to the request downloadQueue");

        try {
            downloadQueue.add(new PerformRequestTask(request));
        } catch (Exception e) {
            Logger.e(this, "Exception while submitting request task! " + e.getMessage());
            e.printStackTrace();
        }
    }

    public <T> boolean isRequestCached(AbstractRequest<T> request) {
        // getIfPresent does not run the loader; an entry holding Optional.absent() still counts as
        // cached until it expires.
        return cache.getIfPresent(request) != null;
    }

}
