/*
 * Base class for the engine that the activity loads by reflection: the activity calls its public
 * final methods, which forward to abstract hooks a subclass implements. exit needs attach to have
 * run first. pause swallows exceptions from onPause, while resume and setFinishing let them reach
 * the caller.
 */
package app.engine;

import android.wrapper.MainActivity;

public abstract class GameLifecycle
{
	private MainActivity activity = null;

	//---------------------------------------------------------------------------//

	protected abstract void onFinishing( boolean finishing );
	protected abstract void onResume();
	protected abstract void onPause();

	protected GameLifecycle(){}

	//---------------------------------------------------------------------------//

	public final void attach(MainActivity activity) { this.activity = activity; }
	public final void exit(){ activity.finish(); }
	public final void setFinishing( boolean finishing ){ onFinishing(finishing); }
	public final void resume(){ onResume(); }
	public final void pause(){ try{ onPause(); }catch(Exception exception){} }
	
	public final String getAppProperty( String key )
	{
		// The key is ignored and the result is always null.
		return null;
	}

}
