package cz.dorvezo.softphone.contact;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.SoftLruCache;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads contact avatar bitmaps asynchronously and caches them.
 *
 */
public class AvatarBitmapFetcher implements Runnable, Application.OnFlushCache {

	private final static Log LOG = new Log(AvatarBitmapFetcher.class);

	private BitmapFetchInterface mBitmapFetchInterface;

	// The most recently used avatar drawables, keyed by contact id.
	private static final int PREFETCH_SIZE = 10;
	/**
	 * Static and shared by all fetchers, holding at most PREFETCH_SIZE * 2 = 20 entries.
	 */
	private static final SoftLruCache<ContactId, Drawable> mAvatarCache = new SoftLruCache<>(PREFETCH_SIZE * 2);

	// The executor that will execute the asynchronous avatar loads.
	private ExecutorService mContactBitmapFetchThreadPool;

	private PhotoInfo mPhotoInfo;

	private static AvatarBitmapFetcher sInstance;
	
	/**
	 * Created on the first call. The constructor registers the fetcher for cache flushes.
	 */
	public static AvatarBitmapFetcher getInstance() {
		if (sInstance == null) {
			sInstance = new AvatarBitmapFetcher();
		}
		
		return sInstance;
	}

	private AvatarBitmapFetcher() {
		Application.onFlushCache.add(this);
	}
	
	/**
	 * Runs on a pool thread using the fields of the most recent request, because each request
	 * overwrites them.
	 */
	public void run() {
		if (Thread.interrupted()) {
			return;
		}
		if (null == mBitmapFetchInterface) return;
		if (checkIfCacheHit())return;
		// The tag is cleared during decoding and set to the contact id only after the drawable is
		// cached.
		mBitmapFetchInterface.setTag(null);
		try (FileInputStream stream = new FileInputStream(mPhotoInfo.path)) {
			Bitmap bitmap = BitmapFactory.decodeStream(stream);
			// If the file cannot be decoded, nothing is cached and no UI update is posted.
			if (bitmap == null) {
				return;
			}
			synchronized (mAvatarCache) {
				mBitmapFetchInterface.setTag(mPhotoInfo.contactId);
				mAvatarCache.put(mPhotoInfo.contactId, AvatarDrawable.getDrawableFromBitmap(bitmap));
			}
		} catch (IOException e) {
			LOG.error("Failed to load avatar %s: %s", mPhotoInfo.path, e);
			return;
		}

		if (Thread.interrupted()) return;

		// Removing before posting keeps at most one pending UI update.
		AndroidUtil.handler.removeCallbacks(mAvatarRunnable);
		AndroidUtil.handler.post(mAvatarRunnable);
	}
	
	private boolean checkIfCacheHit() {
		if (mAvatarCache != null && mAvatarCache.size() > 0 && null != mPhotoInfo) {
			Drawable thumbNail =  mAvatarCache.get(mPhotoInfo.contactId);
			if (thumbNail != null) {
				AndroidUtil.handler.removeCallbacks(mAvatarRunnable);
				AndroidUtil.handler.post(mAvatarRunnable);
				return true;
			}
		}
		return false;
	}

	public void sendFetchContactBitmapMessage(PhotoInfo path,
			BitmapFetchInterface bitmapFetchInterface) {
		mPhotoInfo = path;
		mBitmapFetchInterface = bitmapFetchInterface;

		// create the pool lazily and queue a load unless the avatar is cached
		synchronized (this) {
			if (null == mContactBitmapFetchThreadPool) {
				mContactBitmapFetchThreadPool = Executors.newFixedThreadPool(3);
			}

			if (!checkIfCacheHit()) {
				if (!mContactBitmapFetchThreadPool.isTerminated() && !mContactBitmapFetchThreadPool.isShutdown()) { // Add the task if everything is alright
					// Queues the singleton itself on a three-thread pool. Once onFlushCache has
					// shut the pool down, loads are no longer queued, though cache hits still post
					// updates.
					mContactBitmapFetchThreadPool.execute(sInstance);
				}
			}
		}
	}

	Runnable mAvatarRunnable = new Runnable() {

		@Override
		public void run() {
			// Runs on the handler thread. The drawable is applied only if the holder still wants
			// the contact of the latest request, so a reused view does not show another contact's
			// avatar.
			Drawable bmpHolder = mAvatarCache.get(mBitmapFetchInterface.getContactId());
			if (bmpHolder != null) {
				ContactId tag = mPhotoInfo.contactId;
				if (mBitmapFetchInterface.getContactId().equals(tag)) {
					mBitmapFetchInterface.setIconDrawable(bmpHolder);
				}
			}
		}
	};

	public Drawable getDrawable(ContactId contactId) {
		if (mAvatarCache != null) {
			return mAvatarCache.get(contactId);
		}
		return null;
	}
	
	public void clearCache(boolean selectionOnly) {
		mAvatarCache.clear(selectionOnly);
	}

	/**
	 * A flush empties the whole cache and shuts down the loader pool.
	 */
	@Override public void onFlushCache() {
		clearCache(false);
		destroyAvatarFetcher();
	}
	
	private void destroyAvatarFetcher() {
		if (mContactBitmapFetchThreadPool != null) {
			Utils.shutdownThreadPool(mContactBitmapFetchThreadPool);
		}
	}
}
