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
		// only put the canvas back on screen.
		if( instance == null ){
			instance = this;
			canvas = new GameCanvas();
			controller = new GameController( canvas );
			display.setCurrent( canvas );
			controller.startGame();
		} else {
			display.setCurrent( canvas );
		}
	}
	
	public void pauseApp(){
		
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
