/*
 * Wraps an Android Bitmap made from a stream, a classpath resource, a byte range, an int pixel
 * array, or as a blank image, and hands out a CanvasPainter that draws into that bitmap. The size
 * and pixel accessors read straight from the wrapped bitmap.
 */
package app.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class BitmapImage {
	private Bitmap bitmap;
	
	//---------------------------------------------------------------------------//
	
	protected BitmapImage(Bitmap h){bitmap = h;}
	public final static BitmapImage fromStream(InputStream s)
	{
		// decodeStream returns null for data it cannot decode, and the wrapper then holds null, so
		// its accessors would throw.
		return new BitmapImage(BitmapFactory.decodeStream(s));
	}
	public final static BitmapImage create(int width, int height)
	{
		// A bitmap created blank like this is mutable, which a Canvas needs, so images from here
		// can back createPainter.
		return new BitmapImage(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
	}
	public final static BitmapImage fromResource(java.lang.String n) throws java.io.IOException
	{
		// The stream is closed after decoding; a name without a leading slash resolves relative to
		// this class's package.
		try( InputStream s = BitmapImage.class.getResourceAsStream(n) ){ return fromStream(s); }
	}
	public final static BitmapImage fromBytes(byte[] s, int off, int len)
	{
		return new BitmapImage(BitmapFactory.decodeByteArray(s, off, len));
	}
	public final static BitmapImage fromPixels( int[] pixels, int width, int height, boolean hasAlpha )
	{
		// Both configs use 16 bits per pixel, so the 8-bit channels of the ARGB ints are reduced;
		// RGB_565 also drops alpha.
		return new BitmapImage(Bitmap.createBitmap(pixels, width, height, hasAlpha? Bitmap.Config.ARGB_4444 : Bitmap.Config.RGB_565 ));
	}
	
	//---------------------------------------------------------------------------//
	
	public final int getHeight(){ return bitmap.getHeight(); }
	public final int getWidth(){ return bitmap.getWidth(); }
	public final Bitmap getBitmap(){ return bitmap; }
	public final void getPixels(int[] rgb, int offset, int scanlength, int x, int y, int width, int height)
	{
		// rgb receives ARGB ints; scanlength is the row stride within rgb, starting at offset.
		bitmap.getPixels(rgb, offset, scanlength, x, y, width, height);
	}
	
	//---------------------------------------------------------------------------//
	
	public final CanvasPainter createPainter()
	{
		return new CanvasPainter(bitmap);
	}
}
