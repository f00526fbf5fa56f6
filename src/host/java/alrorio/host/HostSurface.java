package alrorio.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's screen: Robolectric's SurfaceView gives no canvas, so each SurfaceView here draws
 * into a real bitmap of its size. unlockCanvasAndPost shows the frame, and the host reads what
 * is shown.
 */
@Implements(SurfaceView.class)
public class HostSurface extends ShadowSurfaceView {
	/**
	 * The same holder is returned on every call, so the callbacks the view adds and the bitmaps
	 * the host reads stay together.
	 */
	private final Holder holder = new Holder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	public static class Holder implements SurfaceHolder {
		/**
		 * Callbacks may be added or removed while create or destroy is calling them, which a
		 * copy-on-write set allows.
		 */
		private final Set<Callback> callbacks = new CopyOnWriteArraySet<>();
		private Bitmap back, shown;
		private Canvas canvas;

		/** The surface exists from now on, at the given size; the callbacks are told so. */
		public void create(int width, int height) {
			// The bitmaps are replaced under the lock; the callbacks run after it is released, so
			// a drawing thread they start is not held up by it.
			synchronized (this) {
				back = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				shown = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				canvas = new Canvas(back);
			}
			for (Callback c : callbacks) c.surfaceCreated(this);
			for (Callback c : callbacks) c.surfaceChanged(this, android.graphics.PixelFormat.RGBA_8888, width, height);
		}

		public void destroy() {
			// The callbacks are told while lockCanvas still returns a canvas; after this it
			// returns null. shown is kept, so the last frame can still be read.
			for (Callback c : callbacks) c.surfaceDestroyed(this);
			synchronized (this) {
				back = null;
				canvas = null;
			}
		}

		/** A copy of the last frame posted, or null before the first. */
		public synchronized Bitmap shown() {
			// A copy, so later posts do not change the bitmap the caller holds.
			return shown == null ? null : shown.copy(Bitmap.Config.ARGB_8888, false);
		}

		@Override public void addCallback(Callback callback) { callbacks.add(callback); }
		@Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
		@Override public boolean isCreating() { return false; }
		@Override public void setType(int type) { }
		@Override public void setFixedSize(int width, int height) { }
		@Override public void setSizeFromLayout() { }
		@Override public void setFormat(int format) { }
		@Override public void setKeepScreenOn(boolean screenOn) { }
		@Override public Canvas lockCanvas() { return lockCanvas(null); }

		@Override
		public Canvas lockCanvas(Rect dirty) {
			synchronized (this) {
				// Drops any save the last frame left unbalanced, so its clip and matrix do not
				// carry over. The dirty rect is ignored; the canvas always covers the whole
				// bitmap.
				if (canvas != null) canvas.restoreToCount(1);
				return canvas;
			}
		}

		@Override
		public void unlockCanvasAndPost(Canvas c) {
			synchronized (this) {
				// The whole back bitmap becomes the shown frame, whatever canvas is passed. Before
				// create or after destroy nothing happens.
				if (back != null && shown != null) new Canvas(shown).drawBitmap(back, 0, 0, null);
			}
		}

		@Override
		public synchronized Rect getSurfaceFrame() {
			return back == null ? new Rect() : new Rect(0, 0, back.getWidth(), back.getHeight());
		}

		@Override public Surface getSurface() { return null; }
	}
}
