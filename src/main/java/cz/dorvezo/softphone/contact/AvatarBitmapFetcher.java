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
public class AvatarBitmapFetcher implements Application.OnFlushCache {

	private final static Log LOG = new Log(AvatarBitmapFetcher.class);

	// The most recently used avatar drawables, keyed by contact id.
	private static final int PREFETCH_SIZE = 10;
	/**
	 * Static and shared by all fetchers, holding at most PREFETCH_SIZE * 2 = 20 entries.
	 */
	private static final SoftLruCache<ContactId, Drawable> mAvatarCache = new SoftLruCache<>(PREFETCH_SIZE * 2);

	// The executor that will execute the asynchronous avatar loads.
	private ExecutorService mContactBitmapFetchThreadPool;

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
	 * Runs on a pool thread and loads the photo of one request for its holder.
	 */
	private void fetch(PhotoInfo photoInfo, BitmapFetchInterface bitmapFetchInterface) {
		if (Thread.interrupted()) {
			return;
		}
		if (null == bitmapFetchInterface) return;
		if (checkIfCacheHit(photoInfo, bitmapFetchInterface))return;
		// The tag is cleared during decoding and set to the contact id only after the drawable is
		// cached.
		bitmapFetchInterface.setTag(null);
		try (FileInputStream stream = new FileInputStream(photoInfo.path)) {
			Bitmap bitmap = BitmapFactory.decodeStream(stream);
			// If the file cannot be decoded, nothing is cached and no UI update is posted.
			if (bitmap == null) {
				return;
			}
			synchronized (mAvatarCache) {
				bitmapFetchInterface.setTag(photoInfo.contactId);
				mAvatarCache.put(photoInfo.contactId, AvatarDrawable.getDrawableFromBitmap(bitmap));
			}
		} catch (IOException e) {
			LOG.error("Failed to load avatar %s: %s", photoInfo.path, e);
			return;
		}

		if (Thread.interrupted()) return;

		AndroidUtil.handler.post(avatarRunnable(photoInfo, bitmapFetchInterface));
	}
	
	private boolean checkIfCacheHit(PhotoInfo photoInfo, BitmapFetchInterface bitmapFetchInterface) {
		if (mAvatarCache != null && mAvatarCache.size() > 0 && null != photoInfo) {
			Drawable thumbNail =  mAvatarCache.get(photoInfo.contactId);
			if (thumbNail != null) {
				AndroidUtil.handler.post(avatarRunnable(photoInfo, bitmapFetchInterface));
				return true;
			}
		}
		return false;
	}

	public void sendFetchContactBitmapMessage(PhotoInfo photoInfo,
			BitmapFetchInterface bitmapFetchInterface) {
		// create the pool lazily (again after a flush) and queue a load unless the avatar is cached
		synchronized (this) {
			if (null == mContactBitmapFetchThreadPool || mContactBitmapFetchThreadPool.isShutdown()) {
				mContactBitmapFetchThreadPool = Executors.newFixedThreadPool(3);
			}

			if (!checkIfCacheHit(photoInfo, bitmapFetchInterface)) {
				// Each request is queued with its own photo and holder on a three-thread pool.
				mContactBitmapFetchThreadPool.execute(() -> fetch(photoInfo, bitmapFetchInterface));
			}
		}
	}

	private Runnable avatarRunnable(PhotoInfo photoInfo, BitmapFetchInterface bitmapFetchInterface) {
		return () -> {
			// Runs on the handler thread. The drawable is applied only if the holder still wants
			// the contact of this request, so a reused view does not show another contact's
			// avatar.
			Drawable avatar = mAvatarCache.get(bitmapFetchInterface.getContactId());
			if (avatar != null) {
				if (bitmapFetchInterface.getContactId().equals(photoInfo.contactId)) {
					bitmapFetchInterface.setIconDrawable(avatar);
				}
			}
		};
	}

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
	 * A flush empties the whole cache and shuts down the loader pool; the next request makes a new one.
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
