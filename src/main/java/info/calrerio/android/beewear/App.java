/*
 * Sets up the Universal Image Loader singleton once per process, with a 50MB size-capped disc
 * cache and a 2MB LRU memory cache.
 */
package info.calrerio.android.beewear;

import android.app.Application;

import com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

public class App extends Application {

	@Override
	public void onCreate() {

		File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(),
			"beewear_cache");
		// Load threads run below normal priority. LIFO serves the newest requests first. Cached
		// files are named by the MD5 hash of the image URI.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
			.threadPriority(Thread.NORM_PRIORITY - 2)
			.tasksProcessingOrder(QueueProcessingType.LIFO)
			.discCache(new TotalSizeLimitedDiscCache(cacheDir, 50 * 1024 * 1024)) // 50MB
			.discCacheFileNameGenerator(new Md5FileNameGenerator())
			.memoryCache(new LruMemoryCache(2*1024*1024)) // 2MB
			.build();
		// Application.onCreate runs before any activity, service or receiver is created, so
		// ImageLoader is ready before any of them use it.
		ImageLoader.getInstance().init(config);
	}
}
