package uk.co.weldevan.trafficwalesandroid.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Keeps decoded bitmaps in a small in-memory map backed by files in the app cache directory, and
 * fetches queued URLs on one background thread that reports through the listener.
 */
public class SimpleImageCache {
	//TAG of the class
	private static final String TAG = SimpleImageCache.class.getSimpleName();
	
	//Defining the cache directory for the downloaded images
	private File mCacheDirectory;
	//Activity used to retrieve the cache directory
	private Activity mContext;
	//Defining a cache in memory for all the images that are loaded/downloaded
	private Map<String, Bitmap> mSimpleImageCache = Collections.synchronizedMap(new MaxSizeHashMap<String, Bitmap>(8));
	//Queue of images waiting to be loaded/downloaded
	private SimpleImageQueue mSimpleImageQueue = new SimpleImageQueue();
	//Loader responsible for loading the images and calling the listener whenever is done
	private SimpleImageLoader mSimpleImageLoader = new SimpleImageLoader();
	//Listener callback whenever an image has finished downloading or if the queue list is complete
	private SimpleImageCacheListener mListener;
	//Target size in pixels used when scaling down decoded images, 70 by default
	private int mRequiredSize = 70;

	public SimpleImageCache(Activity context, SimpleImageCacheListener listener) {
		mContext = context;
		mListener = listener;
		// Runs the loader just below normal priority so downloads yield to the UI thread.
		mSimpleImageLoader.setPriority(Thread.NORM_PRIORITY-1);
		//Retrieving the application's cache directory
		mCacheDirectory = mContext.getCacheDir();
		//Checking if the cache directory exists or not
		if(! mCacheDirectory.exists()){
			mCacheDirectory.mkdirs();
		}
	}

	/**
	 * Defines the size of the photos to be included in the lists. Size should be provided in pixels.
	 * The photos should be square so you only need to provide the width.
	 * @param size
	 */
	public void setRequiredSize(final int size) {
		mRequiredSize = size;
	}


	public void addImageToQueue(final String image, final boolean onTop) {
		// Already in memory, so the listener is told at once on the caller's thread and nothing is
		// queued.
		if (mSimpleImageCache.containsKey(image)) {
			if (mListener != null) mListener.onSimpleImageCacheImageDownloaded(image);
		} else {
			synchronized (mSimpleImageQueue.mImagesToLoad) {
				if (onTop) {
					// push puts an "on top" image next in line; index 0 is the bottom of the stack,
					// popped last.
					mSimpleImageQueue.mImagesToLoad.push(image);
				} else {
					mSimpleImageQueue.mImagesToLoad.add(0, image);
				}
				// Wakes the loader if it is waiting on this same stack monitor.
				mSimpleImageQueue.mImagesToLoad.notifyAll();
			}
			//Check if the ImageLoader is alive (checks if it has started) and if not, it starts it so it can be used.
			if (mSimpleImageLoader.getState() == Thread.State.NEW) mSimpleImageLoader.start();
		}
	}

	public void addImagesToQueue(final List<String> images, final boolean onTop) {
		for (String image : images) addImageToQueue(image, onTop);
	}

	public void stopSimpleImageLoader() {
		try {
			mSimpleImageLoader.interrupt();
		} catch (Exception e) {
			Log.e(TAG, "Error:", e);
		}
	}

	public void clearCache() {
		mSimpleImageCache.clear();
		// listFiles returns null if the directory is missing or unreadable.
		File[] files = mCacheDirectory.listFiles();
		for (File f : files) {
			f.delete();
		}
	}

	public String getImageFileLocation(String uri) {
		// Files are named by the URI's hashCode, so two URIs with equal hashes share one file.
		String filename = String.valueOf(uri.hashCode());
		File f = new File(mCacheDirectory, filename);
		if (f.exists()) {
			return f.getAbsolutePath();
		} else {
			return null;
		}
	}

	public Bitmap getBitmapOrNullFromCache(final String image) {
		if (mSimpleImageCache.containsKey(image)) {
			Bitmap bm = mSimpleImageCache.get(image);
			if (bm != null) return bm;
		}
		// Falls back to the file copy without putting the result in the memory cache.
		String filename = String.valueOf(image.hashCode());
		File f = new File(mCacheDirectory, filename);

		Bitmap bm = decodeFile(f);
		if (bm != null) return bm;
		return null;
	}

	private Bitmap getBitmapFromCacheOrDownload(final String image) {
		if (mSimpleImageCache.containsKey(image)) {
			Bitmap bm = mSimpleImageCache.get(image);
			if (bm != null) return bm;
		}
		String filename = String.valueOf(image.hashCode());
		File f = new File(mCacheDirectory, filename);

		Bitmap bm = decodeFile(f);
		if (bm != null) return bm;

		try {
			URL imageUrl = new URL(image);
			try (InputStream is = imageUrl.openStream(); OutputStream os = new FileOutputStream(f)) {
				ImageCache.copyStream(is, os);
			}
			// Decodes from the saved file rather than the network stream, so the scaling in
			// decodeFile applies.
			return decodeFile(f);
		} catch (Exception ex) {
			// A download that failed partway leaves no truncated file behind.
			f.delete();
			return null;
		}
	}

	//Decodes image and scales it to reduce memory consumption
	private Bitmap decodeFile(File f) {
		try {
			// decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			try (FileInputStream stream = new FileInputStream(f)) {
				BitmapFactory.decodeStream(stream, null, o);
			}

			//Find the correct scale value. It should be the power of 2.
			int scale = 1;
			// Halves while both halves stay at least mRequiredSize; e.g. 640x480 with size 70
			// gives scale 4 (160x120), since 60 would fall below 70.
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			while (true) {
				if (width_tmp / 2 < mRequiredSize || height_tmp / 2 < mRequiredSize) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}
			// decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			// BitmapFactory treats inSampleSize as a power of two, which is why scale only
			// doubles.
			o2.inSampleSize = scale;
			o2.inDither = false;           //Disable Dithering mode
			o2.inPurgeable = true;         //Tell to gc that whether it needs free memory, the Bitmap can be cleared
			o2.inInputShareable = true;    //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
			o2.inTempStorage = new byte[32 * 1024];

			try (FileInputStream stream2 = new FileInputStream(f)) {
				return BitmapFactory.decodeStream(stream2, null, o2);
			}
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * A specialized HashMap to keep only a certain number of entries, and
	 * discards all internal references in the least recently inserted order.
	 *
	 * @param <K>
	 * @param <V>
	 */
	private class MaxSizeHashMap<K, V> extends LinkedHashMap<K, V> {
		private static final long serialVersionUID = -8343015257497852896L;
		private final int maxSize;

		public MaxSizeHashMap(int maxSize) {
			this.maxSize = maxSize;
		}

		@Override
		protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
			// With maxSize 8, inserting a ninth entry drops the one inserted first.
			return size() > maxSize;
		}

		/**
		 * Recycles the removed value if it is a bitmap
		 */
		@Override
		public V remove(Object key) {
			V removedObject = super.remove(key);

			// A bitmap removed here is recycled, so any view still drawing it must not keep using
			// it.
			if (removedObject instanceof Bitmap) {
				Bitmap bm = (Bitmap) removedObject;
				if (bm != null) bm.recycle();
			}
			return removedObject;
		}
	}

	class SimpleImageQueue {

		private Stack<String> mImagesToLoad = new Stack<String>();

		public void CleanAll() {
			// Removes from the end, so no entry shifts past the index.
			for (int i = mImagesToLoad.size() - 1; i >= 0; i--) {
				mImagesToLoad.remove(i);
			}
		}
	}

	/**
	 * This class runs on a separate thread to download all the url images queued in the list.
	 */

	class SimpleImageLoader extends Thread {
		public void run() {
			try {
				while (true) {
					//thread waits until there are images in the
					//queue to be retrieved
					if (mSimpleImageQueue.mImagesToLoad.size() == 0) {
						// Called on the loader thread, not the UI thread, every time the stack is
						// found empty.
						if (mListener != null) mListener.onSimpleImageCacheComplete();
						synchronized (mSimpleImageQueue.mImagesToLoad) {
							// Checked again under the lock, so an image queued meanwhile is not missed.
							if (mSimpleImageQueue.mImagesToLoad.size() == 0) mSimpleImageQueue.mImagesToLoad.wait();
						}
					}
					if (mSimpleImageQueue.mImagesToLoad.size() != 0) {
						String imageToLoad;
						synchronized (mSimpleImageQueue.mImagesToLoad) {
							imageToLoad = mSimpleImageQueue.mImagesToLoad.pop();
						}
						//Download the image
						Bitmap bmp = getBitmapFromCacheOrDownload(imageToLoad);
						// A failed download stores null, which both getters treat as missing and
						// retry from the file.
						mSimpleImageCache.put(imageToLoad, bmp);
						if (mListener != null) mListener.onSimpleImageCacheImageDownloaded(imageToLoad);
					}
				}
			} catch (Exception e) {
				// An interrupt while waiting lands here and ends the loop for good.
				Log.e(TAG, "Error:", e);
			}
		}
	}

}
