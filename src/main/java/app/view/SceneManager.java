/*
 * Keeps one lazily created shared instance and the current scene. setScene hands a new scene to
 * the activity's GameView only when it differs from the current one, so setting the same scene
 * again does nothing.
 */
package app.view;

import android.wrapper.MainActivity;

import app.engine.GameLifecycle;

public class SceneManager{
	
	//---------------------------------------------------------------------------//
	
	private static SceneManager instance;
	private Scene scene;
	
	//---------------------------------------------------------------------------//
	
	public final static SceneManager getInstance(GameLifecycle x)
	{
		if( instance == null )
			instance = new SceneManager();
		return instance;
	}

	//---------------------------------------------------------------------------//
	
	public final void setScene(Scene x )
	{
		if( scene != x )
		{
			scene = x;
			// Needs the activity's view to exist; before onCreate has created it, getGameView
			// returns null and this call throws.
			MainActivity.getGameView().setScene(x);	
		}
	}
	
}
