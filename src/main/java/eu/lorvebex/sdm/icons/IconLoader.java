package eu.lorvebex.sdm.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import eu.lorvebex.sdm.tools.Logger;
import eu.lorvebex.sdm.ui.IconViewTarget;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads app icons from the PackageManager on its own thread and keeps the recent ones. A loaded
 * icon goes to its target on the main thread.
 */
public final class IconLoader {
	private static IconLoader instance;
	private Context context;
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static synchronized IconLoader getInstance(Context context) {
		if (instance == null) instance = new IconLoader();
		instance.context = context.getApplicationContext();
		return instance;
	}

	/**
	 * Drops the loads that have not started.
	 */
	public final void cancelAll() {
		executor.getQueue().clear();
	}

	/**
	 * Queues a load unless the icon is kept already. Returns the key of the icon.
	 */
	public final String load(final String packageName, final IconViewTarget target) {
		if (cache.get(packageName) != null) return packageName;
		final Context appContext = context;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final Bitmap bitmap = toBitmap(appContext.getPackageManager().getApplicationIcon(packageName));
					cache.put(packageName, bitmap);
					handler.post(new Runnable() {
						@Override
						public void run() {
							target.setBitmap(bitmap);
						}
					});
				} catch (Exception e) {
					Logger.warn("SDM:IconLoader", "No icon for " + packageName + ": " + e);
				}
			}
		});
		return packageName;
	}

	/**
	 * The kept icon, or null while it is not loaded.
	 */
	public final Bitmap getBitmap(String key) {
		return cache.get(key);
	}

	private static Bitmap toBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int width = Math.max(1, drawable.getIntrinsicWidth());
		int height = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}
}
