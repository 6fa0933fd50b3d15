/*
 * Draws a background bitmap, then lets the current Scene draw in a 480 by 720 area whose origin is
 * at (30,194), and passes touches to that scene in the same shifted coordinates. setScene links
 * scene and view both ways and makes the scene the key listener. Nothing is drawn while no scene
 * is set.
 */
package app.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public class GameView extends View{
	
	//---------------------------------------------------------------------------//
	
	public Scene scene;
	public Bitmap background;
	
	//---------------------------------------------------------------------------//
	
	public GameView(Context ctx)
	{
		super(ctx);
		setFocusable(true);
		// The background is read once at construction; I/O errors from the stream are ignored.
		try( java.io.InputStream in = Scene.class.getResourceAsStream("/k81.hex") ){ background = BitmapFactory.decodeStream(in); }
		catch( java.io.IOException e ){}
	}
	
	//---------------------------------------------------------------------------//
	
	public final void setScene( Scene x )
	{
		scene = x;
		if( scene !=null) scene.setView(this);
		// The listener is set even when x is null, which clears the previous scene's listener.
		setOnKeyListener(scene);
	}
	
	//---------------------------------------------------------------------------//
	//event
	
	@Override
	protected final void onDraw(Canvas canvas)
	{
		if( scene != null )
		{
			canvas.drawBitmap(background, 0, 0, null);
			// The translate and clip define the scene's area, so scene coordinate (0,0) lands at
			// screen point (30,194).
			canvas.translate(30,194);
			canvas.clipRect(0,0,480,720);
			// Saving after the clip lets CanvasPainter.beginClip's restore return to this state,
			// keeping the offset and the 480 by 720 limit; the final restore removes the scene's
			// own clips.
			canvas.save(); //for backup original clip1
			scene.draw(new CanvasPainter(canvas));
			canvas.restore();
		}
	}
	
	@Override
	protected final void onSizeChanged( int w, int h, int ox, int oy ){
		// Redraws after any size change.
		invalidate(); }
	@Override
	public final boolean onKeyDown(int a, KeyEvent b)
	{
		return super.onKeyDown(a, b);
	}
	@Override
	public final boolean onKeyUp(int a, KeyEvent b){ return super.onKeyUp(a, b); }
	
	@Override
	public final boolean onTouchEvent (MotionEvent event)
	{
		switch( event.getAction() )
		{
		case MotionEvent.ACTION_MOVE:
			if( scene != null )
				scene.onTouchMove(Math.round(event.getX()-30), Math.round(event.getY()-194));
			break;
		case MotionEvent.ACTION_DOWN:
			if( scene!= null )
				scene.onTouchDown(Math.round(event.getX()-30), Math.round(event.getY()-194));
			break;
		case MotionEvent.ACTION_UP:
			if( scene != null )
				scene.onTouchUp(Math.round(event.getX()-30), Math.round(event.getY()-194));
		}
		// Returning true for every event keeps the later move and up events of a gesture coming to
		// this view.
		return true;
	}
}
