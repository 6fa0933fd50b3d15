/*
 * Hosts the game in a fullscreen activity sized 540 by 960, shows a GameView, and loads the engine
 * by reflection on a background thread that the first onResume starts. Once the engine is
 * published in the volatile field, the callbacks forward pause, resume and finishing to it.
 * onPause, onResume, onDestroy and the loader's publishing step all synchronize on the activity,
 * so the resumed flag and the engine field change together. Static accessors expose the most
 * recently constructed activity and its view.
 */
package android.wrapper;

import app.view.GameView;

import app.engine.GameLifecycle;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.WindowManager;

public class MainActivity extends Activity implements Runnable
{
	//---------------------------------------------------------------------------//

	private GameView gameView;
	private volatile GameLifecycle lifecycle;
	/**
	 * Set by the constructor, so it holds the most recently constructed activity; getGameView
	 * returns null until one exists.
	 */
	private static MainActivity instance;
	// The thread that loads the engine, started once; resumed tells it whether to resume it.
	private Thread loader;
	private boolean resumed;

	//---------------------------------------------------------------------------//

	public MainActivity()
	{
		instance = this;
	}

	//---------------------------------------------------------------------------//

	private GameLifecycle createEngine()
	{
		GameLifecycle engine = null;
		try
		{
			// Any failure, such as a missing class, no usable no-arg constructor or an instance
			// that is not a GameLifecycle, is swallowed and leaves engine null, so every callback
			// then skips the engine.
			engine = (GameLifecycle) Class.forName("unnamed.GameMain", true, getClassLoader()).newInstance();
			engine.attach(this);
		}
		catch( Exception e){}
		return engine;
	}

	//---------------------------------------------------------------------------//

	public final static MainActivity getInstance(){ return instance; }
	public final static GameView getGameView(){ return instance != null ? instance.gameView : null; }
	public final int designWidth(){return 540;}
	public final int designHeight(){return 960;}

	//---------------------------------------------------------------------------//
	//event
	
	@Override
	protected final void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		// window size and fullscreen flag
		WindowManager.LayoutParams attrs = new WindowManager.LayoutParams();
		// The window asks for the fixed design size rather than the screen size.
		attrs.width = designWidth();
		attrs.height = designHeight();
		attrs.flags = attrs.flags | WindowManager.LayoutParams.FLAG_FULLSCREEN;
		this.getWindow().setAttributes(attrs);
		
		// full screen
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
		gameView = new GameView(this);
		
		// set content view
		setContentView(gameView);
	}
	
	@Override
	public final boolean onCreateOptionsMenu( Menu menu )
	{
		// The engine is paused and false is returned, so no options menu is shown.
		if( lifecycle != null )
			lifecycle.pause();
		return false;
	}
	
	@Override
	protected final synchronized void onDestroy()
	{
		try
		{
			if( lifecycle != null )
			{
				// The engine hears that it is finishing before the reference is dropped, so any
				// later callback sees null and skips it.
				lifecycle.setFinishing(true);
				lifecycle = null;
			}
		}
		catch(Exception e){}
		super.onDestroy();
	}
	
	@Override
	public final boolean onKeyDown( int keyCode, KeyEvent event )
	{
		// Only the first back press pauses the engine, and the event is consumed so the default
		// back handling does not run; repeats and other keys go to the default handling.
		if( keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0 )
		{
			if( lifecycle != null )	lifecycle.pause();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected final synchronized void onPause()
	{
		// Cleared before the engine is paused, so a loader that finishes after this point
		// publishes the engine without resuming it.
		resumed = false;
		try
		{
			if( lifecycle!= null ) lifecycle.pause();
		}
		catch(Exception e){}
		super.onPause();
	}
	
	@Override
	protected final synchronized void onResume()
	{
		super.onResume();
		resumed = true;
		
		// Fullscreen is asserted again on every resume.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		
		if( gameView!=null ) gameView.requestLayout();
		// the engine is loaded on a background thread the first time
		if( loader == null )
			( loader = new Thread(this) ).start();
		else if( lifecycle != null )
		{
			// While the loader is still running, lifecycle is null and nothing happens here; the
			// loader resumes the engine itself if the activity is still resumed.
			try{ lifecycle.resume(); } catch(Exception e){}
		}
	}
	
	//---------------------------------------------------------------------------//
	// implements Runnable
	
	@Override
	public final void run()
	{
		// Runs on the thread that the first onResume starts. Until this assignment lands,
		// activity callbacks skip the engine, which is then resumed only if the activity still is.
		GameLifecycle engine = createEngine();
		// Taking the same lock as onPause and onResume matters: if onPause ran during loading,
		// resumed is false and the engine stays paused, and a later onResume cannot interleave
		// between publishing and this check.
		synchronized( this )
		{
			lifecycle = engine;
			try{ if( lifecycle!=null && resumed ) lifecycle.resume();} catch(Exception e){}
		}
	}
	
}
