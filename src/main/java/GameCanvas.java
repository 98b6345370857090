/*
 * Draws every frame on one full-screen canvas and forwards key events to the GameController. paint
 * picks a renderer from game.gameState, then overlays the fade effect and, in state 13, a loading
 * bar. drawWorld paints the tile map and object lists back to front in world coordinates. It then
 * returns to screen coordinates for the message box or HUD. transition runs a fade by repainting
 * synchronously, and hideNotify and showNotify pause or resume the level and music when the canvas
 * is hidden or shown.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that draws whatever game.gameState selects. The static instance is what
 * repaintNow and drawMessageBox use, so only one GameCanvas should exist.
 */
public final class GameCanvas extends Canvas{

	public static GameCanvas		instance				= null;
	public static Graphics			screenGraphics			= null;
	public GameController			game					= null;
	/**
	 * drawWorld sets this just before calling drawPartyStatus, which returns early unless it is
	 * set and then clears it.
	 */
	public boolean					pendingRedraw			= false;
	public Image					backgroundImage			= null;

	/**
	 * Fade state shared by startFade and paint. fadeLevel counts the visible rows out of every 16.
	 */
	private static boolean			fadingIn, fadingOut;
	private static byte				fadeLevel;

	/**
	 * Both tables map a hero's kind (0..5) to a frame: one for the inactive portrait, one for the
	 * action icon.
	 */
	private static final byte[]	PORTRAIT_FRAMES;
	private static final byte[]	ACTION_ICON_FRAMES;

	static {
		PORTRAIT_FRAMES = new byte[] { 0, 1, 2, 2, 3, 4 };
		ACTION_ICON_FRAMES = new byte[] { 0, 1, 3, 2, 0, 2 };
	}


	public	GameCanvas(){


		instance = this;

		setFullScreenMode(true);
		// Projectiles are limited to travelling one canvas width.
		Projectile.maxTravel = (short)getWidth();
	}
	
	
	public				final void		keyPressed( int code ) {

		game.onKeyPressed(code, -100000);
	}
	
	public				final void		keyReleased( int code ) {

		game.onKeyReleased(code);
	}
	
	
	public				final void		paint( Graphics g ) {
		
		screenGraphics = g;
		// BitmapFont draws into the Graphics of the current frame.
		BitmapFont.graphics = screenGraphics;
		
		int transX = screenGraphics.getTranslateX();
		int transY = screenGraphics.getTranslateY();
		
		if( transX != 0 || transY != 0 )
			screenGraphics.translate(-transX, -transY);		// undo any previous changes to the graphics object


		switch( game.gameState ) {

			case 0:

			case 1:

			case 2:

			case 3:

				drawTitleScreen(screenGraphics);

				break;

			case 4:

			case 5:

			case 7:

			case 8:

			case 10:

			case 11:

			case 14:

				// these states are drawn by the current menu screen

				game.currentScreen.paint(screenGraphics);

				break;

			case 9:

				// During state 9, the cutscene image replaces the world while cutsceneShown is
				// set.
				if (game.cutsceneShown)
					drawCutscene(screenGraphics);
				else
					drawWorld(screenGraphics);

				break;

			case 12:

				drawCutscene(screenGraphics);

				break;

			default:

				break;
		}


		if (fadingIn || fadingOut)	{
			// fading transition in progress

			screenGraphics.setClip(0, 0, getWidth(), getHeight());

			// At level 0 the screen is black. Otherwise each 16-row band gets a black strip of 16
			// - fadeLevel rows at its top, so level 4 leaves 4 of every 16 rows visible.
			if (fadeLevel == 0)	{
				// total darkness

				screenGraphics.setColor(0x000000);
				screenGraphics.fillRect(0, 0,
						getWidth(), getHeight());
			} else	{
				// faded screen is shown

				screenGraphics.setColor(0x000000);

				for (int i = 0; i < getHeight(); i += 16)
					screenGraphics.fillRect(0, i,
							getWidth(), 16 - fadeLevel);
			}

			// The level moves one step per paint. Fading in starts at 0 and ends on reaching 16,
			// and fading out starts at 15 and ends below 0, each after 16 frames.
			fadeLevel += fadingIn ? 1 : -1;

			if (fadeLevel >= 16 || fadeLevel < 0)
				fadingOut = fadingIn = false;
		}
		
		// draw progress-bar if loading resources
		if( game.gameState == 13 ) {
			
			int x = 0;
			int col;

			// The bar is filled in two halves of (width - 20) / 2, one per counter, and the halves
			// are added. Multiplying by 100 before dividing keeps precision: with width 240, a
			// half of 110 and 3 of 6 sets read gives 110*100/6 = 1833, then *3/100 = 54 px.
			if( game.totalMapRows <= game.mapRowsRead && game.totalObjects <= game.spawnedCount ) {

				// Once map rows and objects are all read, the bar restarts in a brighter colour.
				// Its first half then tracks animation sets read and its second half tracks images
				// made.
				if( Animations.totalSets == game.setsRead )
					x = (getWidth() - 20) / 2;
				else
					x = (getWidth() - 20) / 2 * 100 / Animations.totalSets * game.setsRead / 100;

				if( game.imagesMade > 0 )
					x += (getWidth() - 20) / 2 * 100 / Animations.loadedSets.length * game.imagesMade / 100;

				col = 0x00F0FF;
			} else {

				// Before that, the first half follows map rows and the second follows spawned
				// objects, and each half is skipped while its total is 0.
				if( game.totalMapRows > 0 ) {

					if( game.totalMapRows == game.mapRowsRead )
						x = (getWidth() - 20) / 2;
					else
						x = (getWidth() - 20) / 2 * 100 / game.totalMapRows * game.mapRowsRead / 100;
				}

				if( game.totalObjects > 0 )
					x += (getWidth() - 20) / 2 * 100 / game.totalObjects * game.spawnedCount / 100;

				col = 0x00909F;
			}
			
			// The sum of the two halves is clamped to the inner width of the bar.
			if( x > getWidth() - 20 )
				x = getWidth() - 20;
			
			screenGraphics.setColor(0x000000);
			// The bar is a black box with a cyan outline 35 px above the bottom, and the fill
			// starts 2 px inside it.
			screenGraphics.fillRect(8, getHeight() - 35, (getWidth() - 20) + 4, 8);
			screenGraphics.setColor(0x00F0FF);
			screenGraphics.drawRect(8, getHeight() - 35, (getWidth() - 20) + 3, 7);
			screenGraphics.setColor(col);
			screenGraphics.fillRect(10, getHeight() - 33, x, 4);
		}
	}
	

	private				void	drawTitleScreen( Graphics g ) {
		
		switch( game.gameState ) {
			
			case 0:
				
				g.setColor(0x000000);
				g.fillRect(0, 0, getWidth(), getHeight());
				
			return;
			
			case 1:
			case 2:
			case 3:
			
				// States 1 and 2 use a white background and state 3 a black one. The image is
				// centred but never placed above the top edge.
				g.setColor( (game.gameState == 3) ? 0x000000 : 0xFFFFFF );
				g.fillRect(0, 0, getWidth(), getHeight());
				
				if( backgroundImage != null ) {
					
					int x = (getWidth() - backgroundImage.getWidth()) / 2;
					int y = (getHeight() - backgroundImage.getHeight()) / 2;
					
					if( y < 0)
						y = 0;	// don't clip top
					
					g.drawImage( backgroundImage, x, y, Graphics.TOP | Graphics.LEFT );
				}
				
			break;
			
			default:
				break;
		}
	}
	
	
	private				void	drawWorld( Graphics g ) {
		
		GameObject tempObject;
		// Maps shorter than the screen are centred vertically: 10 rows are 160 px, so on a 320 px
		// screen z = 80.
		int z = (game.tileMap.rows * 16 < getHeight()) ? (getHeight() - game.tileMap.rows * 16) / 2 : 0;		// center top-bottom
		
		// The shift moves drawing into world coordinates, and flickerPhase adds a vertical offset
		// to the whole scene.
		g.translate(-game.tileMap.viewX, -(game.tileMap.viewY - z + game.flickerPhase));
		

		// Tilemap
		game.tileMap.paint(g);

		// bit 0 of the object flags marks visible objects
		for( int i = 0; i < game.objectCounts[6]; i++ )
			if( ( tempObject = game.objectLists[6][i] ).type == 22 && ( game.objectFlags[6][i] & 1 ) > 0 )
				tempObject.paint(g);


		// Draw order sets the layering: list 6 (type 22 first), then selected list 0 types, then
		// list 3, with type 1 objects from list 0 drawn over those.
		for( int i = 0; i < game.objectCounts[6]; i++ )
			if( ( tempObject = game.objectLists[6][i] ).type != 22 && ( game.objectFlags[6][i] & 1 ) > 0 )
				tempObject.paint(g);


		for( int i = 0; i < game.objectCounts[0]; i++ )
			if( ( tempObject = game.objectLists[0][i] ).type == 26 && (game.objectFlags[0][i] & 1) > 0 )
				tempObject.paint(g);


		for( int i = 0; i < game.objectCounts[0]; i++ )
			if( ( ( tempObject = game.objectLists[0][i] ).type == 17 || tempObject.type == 15 || tempObject.type == 45
				|| tempObject.type == 10 || tempObject.type == 2 || tempObject.type == 44
				|| tempObject.type == 14 || tempObject.type == 20 )
					&& (game.objectFlags[0][i] & 1) > 0)
						tempObject.paint(g);


		for( int i = 0; i < game.objectCounts[3]; i++ )
			if( ( game.objectFlags[3][i] & 1 ) > 0 )
				game.objectLists[3][i].paint(g);


		for( int i = 0; i < game.objectCounts[0]; i++ )
			if( (tempObject = game.objectLists[0][i]).type == 1 && (game.objectFlags[0][i] & 1) > 0 )
				tempObject.paint(g);


		// List 1 objects are drawn only when tileMap.overlapsObject accepts them, and their flag
		// bit is not checked.
		for( int i = 0; i < game.objectCounts[1]; i++ )
			if( game.tileMap.overlapsObject(tempObject = game.objectLists[1][i]) )
				tempObject.paint(g);
		

		// other player(s)
		for( int i = 0; i < game.objectCounts[2]; i++ )
			if( i != game.activePlayerIndex && !( (Hero)game.objectLists[2][i] ).isInStage() )
				game.objectLists[2][i].paint(g);


		// active player on top of others
		try {
			
			// The active hero is drawn after the others so it is on top. An exception here is
			// printed and the rest of the frame is still drawn.
			if( game.activePlayerIndex != -1 && !( (Hero)game.objectLists[2][ game.activePlayerIndex ] ).isInStage() )
				game.objectLists[2][ game.activePlayerIndex ].paint(g);
			
		} catch( Exception ex ) {
			ex.printStackTrace();
		}

		for( int i = 0; i < game.objectCounts[5]; i++ )
			game.objectLists[5][i].paint(g);


		// List 4 is clipped to the view and drawn in reverse, so lower indexes end up on top.
		g.setClip(game.tileMap.viewX, game.tileMap.viewY, game.tileMap.viewW, game.tileMap.viewH);


		for( int i = game.objectCounts[4] - 1; i >= 0; i-- )
			if( ( game.objectFlags[4][i] & 1 ) > 0 )
				game.objectLists[4][i].paint(g);


		// action animations
		if( game.activePlayerIndex != -1 && game.objectLists[2][ game.activePlayerIndex ] != null && ( (Hero)game.objectLists[2][ game.activePlayerIndex ] ).busy )
			( (Hero)game.objectLists[2][ game.activePlayerIndex ] ).paintHints();


		if( game.hintMode != 0 && game.activePlayerIndex != -1 ) {

			GameObject player = game.objectLists[2][ game.activePlayerIndex ];

			// Hint effects are clipped to a 100 by 120 box that runs from 50 px left of and 100 px
			// above the player to 20 px below.
			g.setClip(player.offsetX - 50, player.offsetY - 100, 100, 120);

			for( int i = 0; i < game.effectObjects.length; i++ )
				game.effectObjects[i].paintAt(player.offsetX, player.offsetY);

		}


		// menu UI - draw HUD and disable pending redraw flag
		g.translate(game.tileMap.viewX, (game.tileMap.viewY - z + game.flickerPhase));

		// A message box replaces the HUD. Otherwise pendingRedraw is set just before
		// drawPartyStatus, so the HUD is drawn on every world frame.
		if( game.wrappedMessage != null )
			drawMessageBox();
		else {
			pendingRedraw = true;
			drawPartyStatus(g);
		}
		
		if(game.shakeAmount != -1){
			
			// A shakeAmount of -1 means no shake, and even values flash the whole screen white.
			if(game.shakeAmount % 2 == 0){
				
				// paint white flash
				g.setColor(0xFFFFFF);
				g.setClip(0, 0, getWidth(), getHeight());
				g.fillRect(0, 0, getWidth(), getHeight());
			}
		}
	}
	

	private  static		void	startFade( boolean in ) {

		if (in)	{
			fadingOut = false;
			fadingIn = true;

			fadeLevel = 0;
		} else	{
			fadingIn = false;
			fadingOut = true;

			fadeLevel = 15;
		}
	}
	
	
	public				final void	transition( boolean in ) {

		startFade(in);

		// Each of the 16 repaints is serviced synchronously, so each one advances fadeLevel
		// exactly once, about 30 ms apart. After a fade-in, the last loop frame still shows level
		// 15, and the extra repaint draws the clean screen.
		for (int i = 0; i < 16; i++)	{
			repaintNow();
			sleepMs(30);
		}

		if (in)
			repaintNow();


		// Sound is loaded after fading in while in state 3.
		if ((game.gameState == 3) && in)
			SoundManager.load();

	}


	private static void repaintNow()	{

		instance.repaint();
		instance.serviceRepaints();
	}


	private static void sleepMs(int ms)	{

		try	{
			Thread.sleep(ms);
		} catch (Exception e)	{
		}
	}
	
	
	private void drawCutscene( Graphics g ) {
		
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());

		g.drawImage(game.cutsceneImage, (getWidth() - game.cutsceneImage.getWidth()) / 2, (getHeight() - game.cutsceneImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		
		// drawMessageBox changes the clip, so it is saved here and restored afterwards.
		int[] backupClip = { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() };

		drawMessageBox();

		g.setClip(backupClip[0], backupClip[1], backupClip[2], backupClip[3]);
	}
	
	
	private							void	drawMessageBox(){

		if (game.wrappedMessage == null)
			return;

		int windowW = getWidth() - 20;

		screenGraphics.setClip(0,0,getWidth(), getHeight());

		// The box background is 63 one-pixel lines in two alternating colours, running from y 10
		// to 72.
		for( int i = 0; i < 63; i++ ) {

			screenGraphics.setColor((i % 2) == 0 ? 0x011C2A : 0x093B47);
			screenGraphics.drawLine(10, 10 + i, 10 + windowW, 10 + i);
		}

		screenGraphics.setColor(0x35FFF8);
		screenGraphics.drawRoundRect(10, 10, windowW - 1, 62, 3, 3);

		// draw icon on the first page
		if (game.pageIndex == 0 && game.messageIcon != null)
			game.messageIcon.paintAt(30, 50);

		// Text is clipped to the inside of the border.
		screenGraphics.setClip(10, 10, windowW - 1, 62);

		BitmapFont.setColors(GameController.messageFont, GameController.messageHighlightFont);
		
		// Page p starts at line p * linesPerPage. Drawing stops at linesPerPage lines, at the end
		// of the message, or once a line's offset passes 53 px. Text moves 40 px right when the
		// first-page icon is shown.
		for( int i = 0; i < game.linesPerPage && i + game.pageIndex * game.linesPerPage < game.wrappedMessage.length && i * (BitmapFont.lineHeight(GameController.messageFont) + 2) <= 53; i++ )
			BitmapFont.drawText(game.wrappedMessage[ i + game.pageIndex * game.linesPerPage ], 13 + ( ( game.pageIndex == 0 && game.messageIcon != null ) ? 40 : 0), 15 + i * ( BitmapFont.lineHeight(GameController.messageFont) + 2 ), Graphics.LEFT | Graphics.TOP);

		String lText, rText;

		// A pending choice uses menu strings 48 and 49 as soft key labels, and otherwise strings 0
		// and 19 are used.
		if( game.waitingChoice ) {
			lText = GameController.menuStrings[48];
			rText = GameController.menuStrings[49];
		}

		else {
			lText = GameController.menuStrings[0];
			rText = GameController.menuStrings[19];
		}
		
		// The right label is hidden once rightKeyHidden is set. The soft key gets an empty label then
		// as well.
		if( !game.rightKeyHidden )
			BitmapFont.drawStyledText(GameController.smallAccentFont, rText, instance.getWidth() - BitmapFont.textWidth(GameController.smallAccentFont, rText) - 1, instance.getHeight() - BitmapFont.lineHeight(GameController.smallAccentFont) - 1, Graphics.LEFT | Graphics.TOP);
			
		MenuScreen.drawSoftKeys(screenGraphics, false, lText, game.rightKeyHidden ? "" : rText, false, true);

	}
	
	
	public				final void	hideNotify() {
		
		// if in level and not explicitly paused
		if( game.currentScreen == null && game.gameState == 9 ) {

			// The active hero is reset only when the object lists and its slot exist.
			if( game.activePlayerIndex != -1 && game.objectLists != null && game.objectLists[2][ game.activePlayerIndex ] != null ) {
				( (Hero)game.objectLists[2][ game.activePlayerIndex ] ).reset();
			}
			
			// Hiding the canvas during play opens menu screen 1 and switches to state 8.
			game.currentScreen = new MenuScreen((byte)1);
			game.gameState = 8;
		}
		
		GameController.suspended = true;

		SoundManager.stop();

	}
	
	
	public				final void	showNotify() {
		
		GameController.suspended = false;
		
		// Music track 0 resumes only if sound is loaded and the state is above 5 and not 12.
		if( SoundManager.loaded && game.gameState > 5 && game.gameState != 12 )
			SoundManager.play(0, -1);
	}
	
	
	private				void drawPartyStatus( Graphics g ) {
		
		Hero tempPlayer;
		int x, itemCount;


		if( !pendingRedraw )
			return;
		
		pendingRedraw = false;

		// Portraits are laid out right to left from the right edge. With a 240 px screen and 30 px
		// heads, the first is at x 208 and the next at 176.
		x = getWidth();

		g.setClip(0, 0, getWidth(), getHeight());

		// show health bars for each hero
 
		for( int i = 0; i < game.objectCounts[2]; i++ ) {
			int hW;			// head width
			tempPlayer = (Hero)game.objectLists[2][i];

			if (i == game.activePlayerIndex)
				hW = (game.activePortrait.getBounds() & 0xFF00) >> 8;
			else	{
				game.hudSprite.place(14, PORTRAIT_FRAMES[ tempPlayer.kind ]);
				hW = (game.hudSprite.getBounds() & 0xFF00) >> 8;
			}
			x -= hW + 2;

			if (i == game.activePlayerIndex)
				(game.activePortrait).paintAt(x, 2);
			else
				game.hudSprite.paintAt(x, 2);

			// The health bar sits under each portrait, 1 px in from both sides.
			drawBar(g, x + 1, 37, hW - 2, 3, tempPlayer.maxHealth, tempPlayer.health);

			g.setClip(0, 0, getWidth(), getHeight());

			if (i == game.activePlayerIndex)	{
				game.hudSprite.place(12, ACTION_ICON_FRAMES[ tempPlayer.kind ]);
				game.hudSprite.paintAt(getWidth() - 4, getHeight() - 4);

			}
		}
		
		// draw gem or coin counter
		itemCount = game.activePlayerIndex != -1 && ((Hero)game.objectLists[2][ game.activePlayerIndex ]).kind == 2 ?  game.gemsCollected  : game.coinsCollected;
		game.hudSprite.place(11, itemCount);
		game.hudSprite.paintAt(getWidth() - 17, getHeight() - 20);

		if( game.goalType == 5 ) {
			// goalCounter is shown as m:ss: 125 gives 2:05 and 60 gives 1:00.
			String timeText = "" + game.goalCounter / 60 + ":" + (game.goalCounter % 60 < 10 ? "0" : "") + game.goalCounter % 60;

			BitmapFont.drawStyledText(GameController.smallAccentFont, timeText, 5, 5, Graphics.LEFT | Graphics.TOP);
		}
		
		game.hudSprite.place(17, 0);
		game.hudSprite.paintAt(5, getHeight() - 2);
	}
	
	
	private				static	void	drawBar( Graphics g, int x, int y, int w, int h, int baseVal, int curVal ) {

		int rW, rH, rX, rY;
		rX = x + 1;
		rY = y + 1;
		// The fill is scaled to the inner width. For w = 20, baseVal 50 and curVal 25: 18*100/50 =
		// 36, then 36*25/100 = 9 px.
		rW = (w - 2) * 100 / baseVal * curVal / 100;
		rH = h - 2;

		g.setClip(x, y, w, h);

		g.setColor(0x000000);
		g.fillRect(x, y, w, h);

		g.setColor(0xFF0000);
		g.fillRect(rX, rY, rW, rH);

	}
	
	
}
