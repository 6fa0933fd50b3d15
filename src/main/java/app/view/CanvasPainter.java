/*
 * Draws onto a Canvas with one Paint, either a frame canvas that GameView supplies or a canvas
 * made over a BitmapImage's bitmap. beginClip restores the last saved state and saves again, so a
 * save must come first: the bitmap constructor makes one, and GameView saves before building its
 * painter. The methods take x, y, width and height and convert them to right and bottom edges.
 */
package app.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class CanvasPainter {
	
	private Canvas canvas;
	private Paint paint;
	private int offsetX;
	private int offsetY;
	
	public CanvasPainter(Bitmap bitmap){
		this(new Canvas(bitmap));
		canvas.save();
	}

	public CanvasPainter(Canvas canvas){
		// The field is always null at this point, so each painter gets a new Paint.
		if( paint == null )
			paint = new Paint();
		this.canvas = canvas;
	}

	public final void setColor(int color){
		// Alpha is forced to opaque, e.g. 0x80FF0000 becomes 0xFFFF0000.
		paint.setColor(0xFF000000|color);
	}

	public final void fillRect(int x, int y, int mWidth, int mHeight){
		canvas.drawRect(x, y, x+mWidth, y+mHeight, paint);
	}

	public final void clipRect(int x, int y, int mWidth, int mHeight){
		canvas.clipRect(x, y, x+mWidth, y+mHeight);
	}

	public final void beginClip(int clipX, int clipY, int clipWidth, int clipHeight){
		// Restoring first drops the previous clip, so each beginClip replaces the clip instead of
		// intersecting with it.
		canvas.restore();
		canvas.save();
		canvas.translate(offsetX, offsetY);
		clipRect(clipX, clipY, clipWidth, clipHeight);
	}

	public final void drawImage(BitmapImage image, int x, int y, int anchor){
		// Bit 0x4 puts the left edge at x, 0x40 centers the image on x, otherwise the right edge
		// is at x; vertically 0x10 means top, 0x20 centers, otherwise bottom. A 100-wide image at
		// x=200 with 0x40 starts at 150.
		final int pivotX = ((anchor&0x4)!= 0) ? x : ((anchor&0x40) != 0) ? x-image.getWidth()/2 : x-image.getWidth();
		final int pivotY = ((anchor&0x10)!=0) ? y : ((anchor&0x20) != 0) ? y-image.getHeight()/2 : y-image.getHeight();
		canvas.drawBitmap(image.getBitmap(), pivotX, pivotY, null);

	}

}
