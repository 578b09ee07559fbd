import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class GloftMIB2 extends MIDlet
{
	public static Display display; // global display object
	public static GloftMIB2 instance;

	public GloftMIB2()
	{
		instance = this;
	}

	public final void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}

	public final void pauseApp()
	{
		// Another screen hides the canvas until startApp makes it current again.
		display.setCurrent(new Form(""));
	}

	public final void startApp()
	{
		// The canvas is built once; later resumes after a pause only make it current again.
		if (GameCanvas.instance == null)
		{
			display = Display.getDisplay(this);

			// Create new game canvas
			GameCanvas.instance = new GameCanvas();

			// Start the game thread
			GameCanvas.instance.startThread();
		}
		// Runs on every start, including resumes, so the canvas returns to the screen.
		display.setCurrent(GameCanvas.instance);
	}
}
