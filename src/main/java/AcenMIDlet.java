import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AcenMIDlet extends MIDlet {
	
	public static AcenMIDlet instance;
	
	public static Display display;
	public static GameCanvas canvas;
	public static GameController controller;
	
	public void startApp(){
		if( display == null ) display = Display.getDisplay( this );
		
		// startApp runs again after a pause, so the game objects are built only once; later calls
		// only undo pauseApp. Setting the canvas that is already current again would make
		// MicroEmulator call showNotify and then hideNotify, which leaves the game suspended.
		if( instance == null ){
			instance = this;
			canvas = new GameCanvas();
			controller = new GameController( canvas );
			display.setCurrent( canvas );
			controller.startGame();
		} else {
			canvas.showNotify();
		}
	}
	
	public void pauseApp(){
		// MicroEmulator only calls this when its window is minimised: stop as a hidden canvas does
		canvas.hideNotify();
	}
	
	public void destroyApp( boolean unconditional ){
		// ends the game loop, which ends here too when it stops first
		if( controller != null && controller.running ){
			controller.running = false;
			return;
		}
		
		if( SoundManager.loaded ){
			SoundManager.stop();
		}
		
        notifyDestroyed();
	}
}
