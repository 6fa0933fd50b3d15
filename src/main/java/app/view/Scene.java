/*
 * Base for screens shown in GameView: a subclass draws through draw and overrides the touch and
 * key hooks. As the view's key listener, onKey splits events from its own view into first press,
 * repeat and release, and returns false so the view's default key handling still runs.
 * invalidateView only posts a redraw request, so it can be called from any thread.
 */
package app.view;

import android.view.KeyEvent;
import android.view.View;

public abstract class Scene implements View.OnKeyListener
{
	private GameView view;
	
	//---------------------------------------------------------------------------//
	
	protected abstract void draw(CanvasPainter canvas);
	protected void onTouchUp(int x, int y){}
	protected void onTouchDown(int x, int y){}
	protected void onTouchMove(int x, int y){}
	protected void onKeyDown(int keyCode)
	{
		// By default a key press only asks for a redraw.
		invalidateView();
	}
	protected void onKeyUp(int keyCode){}
	protected final void onKeyRepeat(int keyCode){}
	
	protected Scene(){}
	
	//---------------------------------------------------------------------------//
	
	public final int passThrough(int k) { return k; }
	public final void invalidateView()
	{
		// Does nothing until setView has linked a view.
		if( view != null ) view.postInvalidate();
	}
	public final void setView(GameView s) { view = s; }
	@Override
	public final boolean onKey(View v, int keyCode, KeyEvent event)
	{
		// Key events from any other view are ignored.
		if( v == view )
		{
			if( event.getAction() == KeyEvent.ACTION_DOWN )
			{
				if( event.getRepeatCount()==0	)
					onKeyDown( keyCode);
				else
					onKeyRepeat(keyCode);
			}
			else if( event.getAction() == KeyEvent.ACTION_UP )
				onKeyUp(keyCode);
		}
		return false;
	}


}
