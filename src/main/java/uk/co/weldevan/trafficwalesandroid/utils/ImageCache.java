package uk.co.weldevan.trafficwalesandroid.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Two-level image cache: at most 10 bitmaps in memory and one file per URL in the app cache
 * directory. Downloads run one at a time on a single background thread.
 */
public class ImageCache {

	/**
	 * Insertion-ordered map: once it holds more than 10 entries, the oldest one is dropped.
	 */
	private Map<String, Bitmap> mImageCache = Collections.synchronizedMap(new MaxSizeHashMap<String, Bitmap>(10));
	private File mCacheDirectory = null;
	private ImageQueue mImagesQueue = new ImageQueue();
	private ImageLoader mImageLoaderThread = new ImageLoader();
	private Activity mActivity;
	private int mDefaultResId = 0;
	private int mRequiredSize = 70;

	public ImageCache(Activity activity, int defaultResId) {
		mActivity = activity;
		mDefaultResId = defaultResId;
		mImageLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
		mCacheDirectory = mActivity.getCacheDir();
		if(!mCacheDirectory.exists()) {
			//noinspection ResultOfMethodCallIgnored
            mCacheDirectory.mkdirs();
		}
	}

	public void setRequiredSize(int size) {
		mRequiredSize = size;
	}

	private Bitmap getBitmap(String url) {
		//Check if we have it in local cache
		if(mImageCache.containsKey(url)) {			
			Bitmap image = mImageCache.get(url);
			if (image != null) {
				//Use the cached image
				return image;
			}
		}
		
		//Check if we have the image in the cache directory
		String filename = String.valueOf(url.hashCode());
		File imageFile = new File(mCacheDirectory, filename);
		
		//Decode the image
		Bitmap bitmap = decodeFile(imageFile);
		if (bitmap != null) {
			//Return cached image
			return bitmap;
		} else {
			//Download the image to the file
			try {
				URL imageUrl = new URL(url);    
			
				try (InputStream urlStream = imageUrl.openStream(); OutputStream outStream = new FileOutputStream(imageFile)) {
					ImageCache.copyStream(urlStream, outStream);
				}
				//Now decode that file again
				return decodeFile(imageFile);
			} catch (Exception e) {
				// A download that failed partway leaves no truncated file behind.
				//noinspection ResultOfMethodCallIgnored
				imageFile.delete();
			}
			return null;	
		}	
	}

	private Bitmap decodeFile(File f) {
		try {
			//Decode image size
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			try (FileInputStream stream = new FileInputStream(f)) {
				BitmapFactory.decodeStream(stream, null, options);
			}
			
			//The new size we want to scale to
			final int requiredSize = mRequiredSize;

			//Find the correct scale value. It should be the power of 2.
			int width_tmp = options.outWidth, height_tmp = options.outHeight;
			int scale = 1;
			// Halves the size while both halves stay at or above the required size. For example,
			// with 1000x800 and a required size of 70, scale goes up to 8, giving 125x100.
			while (true) {
				if (width_tmp / 2 < requiredSize || height_tmp / 2 < requiredSize) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			//Decode with inSampleSize
			BitmapFactory.Options options2 = new BitmapFactory.Options();
			options2.inSampleSize = scale;
			options2.inDither = false;
			options2.inPurgeable = true;
            options2.inInputShareable = true;
            options2.inTempStorage = new byte[32 * 1024];
			try (FileInputStream stream = new FileInputStream(f)) {
				return BitmapFactory.decodeStream(stream, null, options2);
			}
		} catch (FileNotFoundException ignored) {
		} catch (Exception e) {
            Log.e(ImageCache.class.getSimpleName(), e.getMessage(), e);
        }
        return null;
	}

	public boolean isUrlCached(String url)
	{
		return mImageCache != null && mImageCache.containsKey(url);
	}

	public void displayImage(String url, ImageView imageView) {		
		// A cache hit shows the bitmap at once; a miss shows the default resource until the loader
		// replaces it.
		if(mImageCache.containsKey(url)) {
            try {
                imageView.setImageBitmap(mImageCache.get(url));
            } catch (Exception ignored){}
		} else {
			queuePhoto(url, mActivity, imageView);	
			imageView.setImageResource(mDefaultResId);
		}
	}

	private void queuePhoto(String url, Activity activity, ImageView imageView) {
		//This ImageView might have been used for other images, so we clear 
		//the queue of old tasks before starting.
		MinimizeImage p = new MinimizeImage(url, imageView);
		synchronized (mImagesQueue.mImagesToLoad) {
			mImagesQueue.Clean(imageView);
			mImagesQueue.mImagesToLoad.push(p);
			mImagesQueue.mImagesToLoad.notifyAll();
		}

		//Start thread if it's not started yet
		if(mImageLoaderThread.getState() == Thread.State.NEW)
			mImageLoaderThread.start();
	}
	
	public void stopThread() {
		mImageLoaderThread.interrupt();
	}

	public void clearCache() {
        // Cached bitmaps are recycled, so any view still showing one must stop drawing it.
        synchronized (mImageCache) {
            for (Bitmap bitmap : mImageCache.values()) {
                bitmap.recycle();
            }
            mImageCache.clear();
        }
		File[] files = mCacheDirectory.listFiles();
		if (files == null || files.length <= 0) return;		
		for (File file : files) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
	}

	public static void copyStream(InputStream is, OutputStream os) throws IOException
	{
	    final int buffer_size=1024;
	    byte[] bytes=new byte[buffer_size];
	    while (true)
	    {
	      int count=is.read(bytes, 0, buffer_size);
	      if (count==-1)
	          break;
	      os.write(bytes, 0, count);
	    }
	}
	
	//Task for the queue
	private class MinimizeImage {
		public String mUrl;
		public ImageView mImageView;

		public MinimizeImage(String u, ImageView i) {
			mUrl = u; 
			mImageView = i;
		}
	}

	class ImageQueue {
		private Stack<MinimizeImage> mImagesToLoad = new Stack<>();

		public void Clean(ImageView view) {
            // Removes from the end, so no entry shifts past the index.
            for (int i = mImagesToLoad.size() - 1; i >= 0; i--) {
                MinimizeImage p = mImagesToLoad.get(i);
				if(p.mImageView == view)
					mImagesToLoad.remove(i);
			}
		}
	}
	
	class ImageLoader extends Thread {

        @Override
		public void run() {
			try {
				// The queue is a stack, so the most recently requested image is loaded first.
				do {
					//Thread waits until there are images in the 
					//queue to be retrieved					
					if(mImagesQueue.mImagesToLoad.size() == 0) {
						synchronized(mImagesQueue.mImagesToLoad) {
							// Checked again under the lock, so an image queued meanwhile is not missed.
							if(mImagesQueue.mImagesToLoad.size() == 0) mImagesQueue.mImagesToLoad.wait();
						}
					}
					
					//When we have images to be loaded
					if(mImagesQueue.mImagesToLoad.size() != 0) {
						MinimizeImage p;

						synchronized(mImagesQueue.mImagesToLoad) {
							p = mImagesQueue.mImagesToLoad.pop();
						}

						Bitmap bmp = getBitmap(p.mUrl);
						if(bmp != null) {
							mImageCache.put(p.mUrl, bmp);
						} else continue;

						Object tag = p.mImageView.getTag();
						//Make sure we have the right view - thread safety defender
						if(tag == null || !((String) tag).equals(p.mUrl))
							continue;
						
						BitmapDisplayer bmpDisplayer = 
							new BitmapDisplayer(bmp, p.mImageView);
						
						mActivity.runOnUiThread(bmpDisplayer);
					}		
				} while(!Thread.interrupted());
			} catch (InterruptedException e) {Log.e("ImageLoader", "Error:", e);}
		}
	}
	
	//Used to display bitmap in the UI thread
	class BitmapDisplayer implements Runnable {
		Bitmap bitmap;
		ImageView imageView;
		
		public BitmapDisplayer(Bitmap b, ImageView i) {
			bitmap = b; 
			imageView = i;
		}
		
		public void run(){
			if(bitmap != null) {
				Log.d(ImageCache.class.getSimpleName(), "Image Downloaded");
				imageView.setVisibility(ImageView.VISIBLE);
				imageView.setImageBitmap(bitmap);
			} else {
				Log.i(ImageCache.class.getSimpleName(), "Image Download Failed");
				imageView.setImageResource(0);
			}
		}
	}

	//Custom type of HashMap with max size
	private class MaxSizeHashMap<K, V> extends LinkedHashMap<K, V>  {
        private static final long serialVersionUID = -8343015257497852896L;

        private final int maxSize;

		 public MaxSizeHashMap(int maxSize) {
			 this.maxSize = maxSize;
		 }

		 @Override
		 protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
			 return size() > maxSize;
		 }
		 
		 @Override
		 public V remove(Object key) {
			 V v = super.remove(key);
             // Evicted or removed bitmaps are recycled. removeEldestEntry does not go through this
             // method, so eviction does not recycle.
             if (v instanceof Bitmap && v != null) {
                 ((Bitmap) v).recycle();
             }
			 return v;
		 }
	}
}
