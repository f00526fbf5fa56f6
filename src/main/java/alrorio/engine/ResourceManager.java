/*
 * Caches bitmaps decoded from app assets, keyed by asset path or, for cropped regions, by a
 * path#x.y.w.h key, with a reference count per entry so repeated requests share one Bitmap. A
 * request on a cached entry whose bitmap is present just adds a reference; releaseImage drops one,
 * and at zero the bitmap is dropped while the entry and its size stay in the map, so a later
 * request decodes again into that same entry. Decoding picks RGB_565 for bmp and jpeg files or
 * forced-opaque requests and ARGB_8888 otherwise, retrying on OutOfMemoryError up to trysNum times
 * with growing sleeps. It also parses XML assets into DOM documents and opens raw assets as file
 * descriptors.
 */
package alrorio.engine;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

import alrorio.feeding_lite.Hub;

public class ResourceManager {
	
	/**
	 * Returned to callers: the bitmap, plus the cache key to hand back to releaseImage, which for
	 * crops is the path#x.y.w.h key rather than the asset path.
	 */
	public static class ImageResult
	{
		public Bitmap bitmap;
		public String path;
		
		public ImageResult() { bitmap = null; }
	}
	
	/**
	 * Attempts per decode or crop; the retry loops set their counter to 100 on success purely to
	 * leave the loop.
	 */
	public final int trysNum = 24;
	
	private static ResourceManager mObj = null;	
	static int msMemGcCounter = 0;
	private TreeMap< String, BitmapResource > mBitmaps;
	
	// ------------------------------------------------------
	
	private static class Resource
	{		
		/**
		 * Starts at 1 for a new entry, counting the request that created it.
		 */
		protected int counter;

		public Resource() { counter = 1; }		
		
		public int getCounter() { return counter; }
		public void addRef() { ++counter; }
		/**
		 * Used together with addRef to restart the count at 1 when a released entry is refilled.
		 */
		public void resetCounter() { counter = 0;  }
		public void release() { --counter; }
		
	}
	
	/**
	 * x and y are the crop origin; w and h are recorded from the first bitmap and kept after
	 * release, so sizes can be answered without decoding again.
	 */
	private static class BitmapResource extends Resource
	{
		private Bitmap bitmap;
		private int w = 0;
		private int h = 0;
		private int x = 0;
		private int y = 0;
		
		public BitmapResource( Bitmap bitmap_ )
		{
			init( bitmap_, 0, 0 );
		}
		
		public BitmapResource( Bitmap bitmap_, int x_, int y_ )
		{
			init( bitmap_, x_, y_ );
		}
		
		private void init( Bitmap bitmap_, int x_, int y_ )
		{
			bitmap = bitmap_;
			if( bitmap != null )
			{
				w = bitmap.getWidth();
				h = bitmap.getHeight();
			}
			x = x_;
			y = y_;
		}
		
		public void setBitmap( Bitmap bitmap_ )
		{
			if( null != bitmap_ )
			{
				// A refill must match the recorded size; these Java asserts run only when
				// assertions are enabled.
				assert( bitmap_.getWidth() == w );
				assert( bitmap_.getHeight() == h );
				bitmap = bitmap_;
			}
			else {
				bitmap = null;
			}
		}
		
		public int getW() { return w; };
		public int getH() { return h; };
		public int getX() { return x; };
		public int getY() { return y; };
		public Bitmap getBitmap() { return bitmap; }
		
		/**
		 * The bitmap is dropped only on the release that brings the count to exactly zero.
		 */
		public void release()
		{
			super.release();
			
			if( getCounter() == 0 )
			{
				setBitmap( null );
			}
		}
	}
	
	// ------------------------------------------------------
	
	public static ResourceManager Init() {
		if (mObj != null) {
			return mObj;
		} else {
			mObj = new ResourceManager();
			return mObj;
		}
	}
	
	/**
	 * Drops every cached bitmap reference and then the singleton, so a later Init starts with an
	 * empty cache.
	 */
	public static void DeInit() {
		for( Map.Entry< String, BitmapResource > bs : mObj.mBitmaps.entrySet() )
		{
			bs.getValue().bitmap = null;
		}
		mObj = null;
	}

	// ------------------------------------------------------
	
	private ResourceManager()
	{
		mBitmaps = new TreeMap< String, BitmapResource >();
	}
	
	/**
	 * Returns null when the asset cannot be opened or parsed; the stream is closed on both the
	 * success and the parse-error paths.
	 */
	public Document getXml(String file_name) {
		Document doc = null;
		
		InputStream is = openInputStream(file_name);
		if (is == null) {
			doc = null;
		}
		else {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = null;
			try {
				docBuilder = docBuilderFactory.newDocumentBuilder();
			} catch (ParserConfigurationException e1) {
			}
			
			try {
				doc = docBuilder.parse (is);
			}
			catch (Exception e) {
				doc = null;
				Hub.LogError("Error parsing xml: "+file_name);
				closeInputStream(is);
				return null;
			}
			closeInputStream(is);
		}
		return doc;
	}
	
	public ImageResult getImage( String name ){
		return getImage(name, false);
	}	

	/**
	 * Logs and returns null for a missing asset. The reset is a best-effort rewind, and any
	 * exception from it is ignored.
	 */
	private InputStream openInputStream(String fname) {
		InputStream ret_val = null;

		AssetManager a = Hub.MainContext.getResources().getAssets();		
		try {
			ret_val = a.open(fname);			
		} catch (IOException e) {
			Hub.LogError("Error reading file: "+fname);
			ret_val = null;
			return null;
		}
		
		try {
			if( ret_val != null )
				ret_val.reset();
		} catch (Exception ex) {
			
		}

		return ret_val;		
	}

	private void closeInputStream(InputStream is) {
		try {
			is.close();
		} catch (IOException e) {

		}
	}


	/**
	 * Rewinds before every decode so one stream can be decoded several times: once with
	 * inJustDecodeBounds for the size, again for the pixels, and again on each OutOfMemoryError
	 * retry.
	 */
	public Bitmap decodeInputStreamAsBitmap(InputStream is, Rect outPadding, BitmapFactory.Options opts)
	{
		try {
			if( is != null )
				is.reset();
		} catch (Exception ex) {
			
		}
		return BitmapFactory.decodeStream(is, outPadding, opts);
	}
	
	/**
	 * Whole-image request. A cached entry under this name that has a non-zero crop origin makes
	 * the call return null.
	 */
	public ImageResult getImage( String name, boolean forced_opaque )
	{
		ImageResult ret = null;
		
		BitmapResource br = null;
		
		if( mBitmaps.containsKey( name ) )
		{
			br = mBitmaps.get( name );
			
			if( br.getX() > 0 || br.getY() > 0 )
			{
				return ret;
			}
			
			
			
			// An entry whose bitmap was released falls through to a fresh decode that refills the
			// same entry.
			if( br.bitmap != null )
			{
				br.addRef();
				ret = new ImageResult();
				ret.bitmap = br.getBitmap();
				ret.path = name;	
				return ret;
			}
		}

		
		InputStream is = openInputStream(name);
		if( is != null )
		{
			BitmapFactory.Options opts = new BitmapFactory.Options();
			if( forced_opaque ){
				opts.inPreferredConfig = Bitmap.Config.RGB_565;			
			}
			else {
				// Examples: img/bg.JPG gives ext JPG and RGB_565, img/hero.png gives ARGB_8888,
				// and a name with no dot gets ARGB_8888.
				int pos = name.lastIndexOf('.');
				String ext = "";
				if( pos > -1 )
				{
					ext = name.substring( pos + 1 );
				}
				
				if( ext.equalsIgnoreCase("bmp") || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("jpg") ){
					opts.inPreferredConfig = Bitmap.Config.RGB_565;
				}
				
				else{
					opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
				}
			}
			Bitmap bmp = null;
			
			{
				
				int tryCnt = 0;
			    // Each failure sleeps 400 + tryCnt*50 ms after incrementing, so 450, 500 and so on
			    // up to 1600 ms on the 24th, about 24.6 seconds in all before giving up.
			    while (tryCnt < trysNum) {
			        try {
			            bmp = decodeInputStreamAsBitmap(is, null, opts);
			            tryCnt = 100; // success.
			        }
			        catch (OutOfMemoryError e) { // something terrible happened.
			            ++tryCnt;
			            
			            Log.w("OOM", "decodeStream");
			            Hub.gc();
			            try
			            {
			            	Thread.sleep(400+tryCnt*50);
			            }
			            catch( InterruptedException ex ){ex.printStackTrace();}
			            
			        }
			    }
			}
			
			// decodeStream also returns null for data it cannot decode, and that case is reported
			// with the same OutOfMemoryError as memory exhaustion.
			if( bmp == null ){
				Hub.LogError("Error decoding file: "+name);
				closeInputStream(is);
				throw new OutOfMemoryError();
			}
			
			// Copies to RGB_565 even though that config was requested, because inPreferredConfig
			// is only a preference to the decoder.
			if( forced_opaque )
				bmp = bmp.copy(Bitmap.Config.RGB_565, false);
			
			doGcIfNeeded( opts.outWidth, opts.outHeight );
			
			closeInputStream(is);
			if( bmp != null )
			{
				// A released entry is refilled in place and its count restarts at 1.
				if( br != null )
				{
					br.bitmap = bmp;
					br.resetCounter();
					br.addRef();
				}
				else
				{
					br = new BitmapResource( bmp );
					mBitmaps.put( name, br );
				}
				
				ret = new ImageResult();
				ret.bitmap = br.getBitmap();
				ret.path = name;
			}
		}
		
		return ret;
	}
	
	/**
	 * The asset's descriptor: its data starts at the start offset and runs for the length; the
	 * caller closes it.
	 */
	public AssetFileDescriptor getRawFile( String name )
	{
		AssetManager a = Hub.MainContext.getResources().getAssets();
		AssetFileDescriptor fd = null;
		try {
			// openFd throws for assets stored compressed in the package; that case, like a missing
			// file, ends in a logged null.
			fd = a.openFd( name );			
		} catch (IOException e) {
		}
		
		if( null == fd )
		{
			Hub.LogError("Error reading file: "+name);			
			return null;
		}
		else{
			return fd;
		}
	}
	
	/**
	 * Answers from the cache when it can, including released entries whose w and h were kept;
	 * otherwise it decodes only the header. Returns null for a crop-origin entry, a missing asset
	 * or a zero-sized header.
	 */
	public Point getImageDimentions( String name )
	{
		Point ret = null;
		
		if( mBitmaps.containsKey( name ) )
		{
			BitmapResource br = mBitmaps.get( name );			
			if( br.getX() > 0 || br.getY() > 0 )
			{
				return ret;
			}
			else
			{
				ret = new Point( br.getW(), br.getH() );
				return ret;
			}
		}
		
		InputStream is = openInputStream(name);
		if( is != null )
		{
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			decodeInputStreamAsBitmap( is, null, opts );
			closeInputStream(is);
			
			if( opts.outHeight == 0 || opts.outWidth == 0 )
			{
				Hub.LogError("Error parsing file: "+name);
				return ret;
			}
			else
			{
				ret = new Point( opts.outWidth, opts.outHeight );
			}
		}
		
		return ret;
	}

	public ImageResult getImage( String name, int x_, int y_, int w_, int h_ )
	{
		return getImage(name, x_, y_, w_, h_, false);
	}
	
	/**
	 * Returns a region of an image, sharing the whole-image entry when the region covers it all.
	 * Negative arguments become 0, and the width and height are clipped to the image edges before
	 * the key is built, so a request for 60,0,50,50 on a 100x80 image is stored under
	 * name#60.0.40.50.
	 */
	public ImageResult getImage( String name, int x_, int y_, int w_, int h_, boolean forced_opaque )
	{
		ImageResult ret = null;
		
		BitmapResource br = null;
		
		int x = x_ > 0 ? x_ : 0;
		int y = y_ > 0 ? y_ : 0;
		int w = w_ > 0 ? w_ : 0;
		int h = h_ > 0 ? h_ : 0;		
		
		String partname = name + "#"+x+"."+y+"."+w+"."+h; 
		String retname = "";
		
		boolean the_whole = false;
		
		// Only whole images are stored under the bare name, so that entry can serve the request
		// only at origin 0,0.
		if( x == 0 && y == 0 && mBitmaps.containsKey( name ) )
		{
			br = mBitmaps.get( name );
			retname = name;
			

			if( x + w > br.getW() ){
				w = br.getW()-x;
			}
			
			if( y + h > br.getH() ){
				h = br.getH()-y;
			}

			partname = name + "#"+x+"."+y+"."+w+"."+h;
			
			if( br.getW() == w && br.getH() == h )
			{
				the_whole = true;
				
				if( br.bitmap != null )
				{
					br.addRef();
					
					ret = new ImageResult();
					ret.bitmap = br.bitmap;
					ret.path = name;	
					return ret;
				}
			}
			else
			{
				// The cached image is larger than the region, so the crop key is looked up
				// instead.
				br = null;
				retname = "";
			}

				
		}
		
		if( br == null && mBitmaps.containsKey( partname ) )
		{
			br = mBitmaps.get( partname );
			retname = partname;
			the_whole = false;
			
			if( br.bitmap != null )
			{
				br.addRef();
				
				ret = new ImageResult();
				ret.bitmap = br.bitmap;
				ret.path = partname;	
				return ret;
			}
		}

		
		InputStream is = openInputStream(name);
		if( is == null )
		{
			return ret;
		}
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		if( forced_opaque ){
			opts.inPreferredConfig = Bitmap.Config.RGB_565;			
		}
		else {
			int pos = name.lastIndexOf('.');
			String ext = "";
			if( pos > -1 )
			{
				ext = name.substring( pos + 1 );
			}
			
			if( ext.equalsIgnoreCase("bmp") || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("jpg") ){
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
			}
			else{
				opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			}
		}

			// No entry is known yet, so only the header is read to clip the region against the
			// real size, and the cache is checked again under the clipped key. A br already set
			// here is a released entry whose stored size stands in for the header.
			if( br == null )
			{
				opts.inJustDecodeBounds = true;
				
				if( is != null )
					decodeInputStreamAsBitmap( is, null, opts );
				
				if( opts.outHeight == 0 || opts.outWidth == 0 )
				{
					Hub.LogError("Error parsing file: "+name);
					closeInputStream(is);
					return null;
				}
				
	
				if( x + w > opts.outWidth ){
					w = opts.outWidth-x;
				}
				
				if( y + h > opts.outHeight ){
					h = opts.outHeight-y;
				}

				partname = name + "#"+x+"."+y+"."+w+"."+h;

				// Example: a 64x64 image requested as 0,0,100,100 clips to 64x64 and counts as
				// whole, so it is cached under the bare name.
				if( opts.outWidth == w && opts.outHeight == h && x == 0 && y == 0 )
				{
					the_whole = true;
					retname = name;
				}	
				else {
					the_whole = false;
					retname = partname;
				}
				
				
				
				if( mBitmaps.containsKey( retname ) )
				{
					br = mBitmaps.get( retname );
					
					if( br.bitmap != null )
					{
						closeInputStream(is);
						
						br.addRef();
						
						ret = new ImageResult();
						ret.bitmap = br.getBitmap();
						ret.path = retname;	
						return ret;
					}
				}
				
			}
			
			opts.inJustDecodeBounds = false;
			
			Bitmap bmp = null;
		

			
			// A crop decodes the full image into a temporary bitmap and then copies the region
			// with createBitmap, each step with its own retry loop.
			if( !the_whole )
			{
			    int tryCnt = 0;
			    Bitmap bmp_tmp = null;
			    while (tryCnt < trysNum) {
			        try {
			        	bmp_tmp = decodeInputStreamAsBitmap(is, null, opts);
			            tryCnt = 100;
			        }
			        catch (OutOfMemoryError e) {
			        	Log.w("OOM", "decodeStream");
			        	Hub.gc();
			            try
			            {
			            	Thread.sleep(400+(++tryCnt)*50);
			            }
			            catch( InterruptedException ex ){ex.printStackTrace();}			            
			        }
			    }
			    
			    if( bmp_tmp == null ) {
			    	closeInputStream(is);
			    	throw new OutOfMemoryError();
			    }
			    
				tryCnt = 0;
				while (tryCnt < trysNum) {
					try {
						bmp = Bitmap.createBitmap( bmp_tmp, x, y, w, h );
						tryCnt = 100; // success.
					} catch (OutOfMemoryError e) { // something terrible happened.
						Log.w("OOM", "createBitmap");
						Hub.gc();
						try {
							Thread.sleep(400+(++tryCnt)*50);
						} catch( InterruptedException ex ){ex.printStackTrace();}
					}
				}
				
				if( bmp != null ){
					if( forced_opaque ){
						if( !bmp.getConfig().equals(Bitmap.Config.RGB_565) ){
							bmp = bmp.copy(Bitmap.Config.RGB_565, false);
						}
					}					
				}
			}
			else
			{

			    int tryCnt = 0;
			    while (tryCnt < trysNum) {
				    try {
				    	bmp = decodeInputStreamAsBitmap(is, null, opts);
				    	tryCnt = 100;
			        }
			        catch (OutOfMemoryError e) { // something terrible happened.
			            Log.w("OOM", "decodeStream");
			            Hub.gc();
			            try {
			            	Thread.sleep(400+(++tryCnt)*50);
			            } catch( InterruptedException ex ){ex.printStackTrace();}
			        }				    
			    }
			    
			    if( bmp == null ) {
			    	closeInputStream(is);
			    	throw new OutOfMemoryError();
			    }
			    
			    if( forced_opaque ){
			    	
					if( !bmp.getConfig().equals(Bitmap.Config.RGB_565) ){
						bmp = bmp.copy(Bitmap.Config.RGB_565, false);
					}
				}
			}
			
			doGcIfNeeded(w, h);
			
			try {
					is.close();				

			} catch (IOException e) {
			}
		    
		    // Reached with null only when every createBitmap attempt ran out of memory; this path
		    // logs and returns null instead of throwing.
		    if( bmp == null )
			{
				Hub.LogError("Error parsing file: "+name);
				return null;
			}
			else
			{
				// Refilling a released entry: the crop origin must match the stored one, and
				// setBitmap checks the size.
				if( br != null )
				{
					assert( x == br.getX() );
					assert( y == br.getY() );
					br.setBitmap(bmp);
					br.resetCounter();
					br.addRef();
				}
				else
				{

					br = new BitmapResource( bmp, x, y );
					// New entries go under retname, which is the bare name for whole images and
					// the crop key otherwise, matching ret.path.
					mBitmaps.put( retname, br );
				}
				
				ret = new ImageResult();
				ret.bitmap = br.getBitmap();
				ret.path = retname;
			}

		
		return ret;
	}

	/**
	 * Drops one reference for a key returned in ImageResult.path; keys not in the cache are
	 * ignored.
	 */
	public void releaseImage(String name) {
		if( mBitmaps.containsKey( name ) )
		{
			BitmapResource br = mBitmaps.get( name );
			br.release();
		}

	}
	

	private void doGcIfNeeded( int w, int h )
	{
	}
}
