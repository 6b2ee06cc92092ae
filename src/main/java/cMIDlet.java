/*
 * Forwards MIDlet start, pause and destroy to one GameCanvasApp created in the constructor, and
 * the static fields expose the MIDlet and its engine.
 */
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet
{
	public static final long _id = 23964382L;

	public static cMIDlet instance;

	public static GameCanvasApp engine;

	public cMIDlet()
	{
		instance = this;
		engine = new GameCanvasApp();
	}

	public void startApp()
	{
		engine.resumeDisplay();
	}

	public void pauseApp()
	{
		engine.pauseDisplay();
	}

	public void destroyApp(boolean unconditional)
	{
		engine.releaseDisplay();
		notifyDestroyed();
	}
}
