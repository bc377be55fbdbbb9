import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GrandNational extends MIDlet {

	private static RaceCanvas raceCanvas ;
	private static Display display;
	
	public GrandNational() {
		raceCanvas = new RaceCanvas(this);
		display = Display.getDisplay(this);
	}
	
	public void startApp() {
		// The canvas must be current before startThread runs.
		Display.getDisplay(this).setCurrent(raceCanvas);
		raceCanvas.startThread();
	}
	
	
	public void pauseApp() {
		
		if ( raceCanvas != null ) {
			// Pausing only raises a flag; a non-null canvas is required because the constructor
			// sets it, and menu may still be null before the race starts.
			RaceCanvas.pauseRequested = true;
			if ( RaceCanvas.menu != null ) {
				RaceCanvas.menu.redrawFrames = 10;
			}
		}
		
	}

	public void destroyApp(boolean unconditional) {
	}

	// wrapper for getClass().getResourceAsStream()
	public InputStream getResource(String name) {
		return getClass().getResourceAsStream(name);
	}
}
