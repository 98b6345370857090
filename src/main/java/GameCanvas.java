import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that draws whatever state.gameState selects. The static instance is what
 * repaintNow and drawItemList use, so only one GameCanvas should exist.
 */
public final class GameCanvas extends Canvas{

	public static GameCanvas		instance				= null;
	public static Graphics			screenGraphics			= null;
	public GameController			state					= null;
	public boolean					pendingRedraw			= false;
	public Image					backgroundImage			= null;

	private static boolean			fadingIn, fadingOut;
	private static byte				fadeLevel;

	private static final byte[]	PORTRAIT_FRAMES;
	private static final byte[]	PORTRAIT_FRAMESB;

	static {
		byte[] killValues = { 7, 8, 9, 9, 10, 13 };
		PORTRAIT_FRAMES = new byte[] { 0, 1, 2, 2, 3, 4 };
		PORTRAIT_FRAMESB = new byte[] { 0, 1, 3, 2, 0, 2 };
	}


	public	GameCanvas(){


		// Must be assigned before transition() runs, because repaintNow dereferences instance.
		instance = this;

		setFullScreenMode(true);
		// Read after full-screen mode is set, so the width is the whole display. It is captured
		// only once, here.
		Projectile.maxElapsed = (short)getWidth();
	}
	
	
	public				final void		keyPressed( int code ) {

		state.onKeyPressed(code, -100000);
	}
	
	public				final void		keyReleased( int code ) {

		state.onKeyReleased(code);
	}
	
	
	public				final void		paint( Graphics g ) {
		
		screenGraphics = g;
		BitmapFont.graphics = screenGraphics;
		
		int transX = screenGraphics.getTranslateX();
		int transY = screenGraphics.getTranslateY();
		
		if( transX != 0 || transY != 0 )
			screenGraphics.translate(-transX, -transY);		// undo any previous changes to the graphics object


		switch( state.gameState ) {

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

				state.currentScreen.paint(screenGraphics);

				break;

			case 9:

				if (state.pausedFlag)
					drawSplash(screenGraphics);
				else
					drawWorld(screenGraphics);

				break;

			case 12:

				drawSplash(screenGraphics);

				break;

			default:

				break;
		}


		// Each paint advances the fade by one step, so fade speed follows paint rate, not time.
		// transition() drives the 16 paints.
		if (fadingIn || fadingOut)	{
			// fading transition in progress

			screenGraphics.setClip(0, 0, getWidth(), getHeight());

			if (fadeLevel == 0)	{
				// total darkness

				screenGraphics.setColor(0x000000);
				screenGraphics.fillRect(0, 0,
						getWidth(), getHeight());
			} else	{
				// faded screen is shown

				screenGraphics.setColor(0x000000);

				// Every 16-pixel band gets 16 - fadeLevel black rows. For example, fadeLevel 4
				// blackens 12 of every 16 rows.
				for (int i = 0; i < getHeight(); i += 16)
					screenGraphics.fillRect(0, i,
							getWidth(), 16 - fadeLevel);
			}

			fadeLevel += fadingIn ? 1 : -1;

			// A fade-in runs from 0 up to 16 and a fade-out from 15 down to -1. Both end after
			// exactly 16 paints.
			if (fadeLevel >= 16 || fadeLevel < 0)
				fadingOut = fadingIn = false;
		}
		
		// draw progress-bar if loading resources
		if( state.gameState == 13 ) {
			
			int x = 0;
			int col;

			// The bar is filled in two halves of (width - 20) / 2, one per counter, and the halves
			// are added. Multiplying by 100 before dividing keeps precision: with width 240, a
			// half of 110 and 3 of 6 kills gives 110*100/6 = 1833, then *3/100 = 54 px.
			if( state.collectedCount <= state.totalCoins && state.totalObjects <= state.spawnedCount ) {

				if( Animations.totalKills == state.killCount )
					x = (getWidth() - 20) / 2;
				else
					x = (getWidth() - 20) / 2 * 100 / Animations.totalKills * state.killCount / 100;

				if( state.deathCount > 0 )
					x += (getWidth() - 20) / 2 * 100 / Animations.killTable.length * state.deathCount / 100;

				col = 0x00F0FF;
			} else {

				if( state.collectedCount > 0 ) {

					if( state.collectedCount == state.totalCoins )
						x = (getWidth() - 20) / 2;
					else
						x = (getWidth() - 20) / 2 * 100 / state.collectedCount * state.totalCoins / 100;
				}

				if( state.totalObjects > 0 )
					x += (getWidth() - 20) / 2 * 100 / state.totalObjects * state.spawnedCount / 100;

				col = 0x00909F;
			}
			
			// Keeps the fill inside the frame even when the halves sum past its width.
			if( x > getWidth() - 20 )
				x = getWidth() - 20;
			
			screenGraphics.setColor(0x000000);
			// The frame starts at x 8, and the fill starts 2 px inside it at x 10.
			screenGraphics.fillRect(8, getHeight() - 35, (getWidth() - 20) + 4, 8);
			screenGraphics.setColor(0x00F0FF);
			screenGraphics.drawRect(8, getHeight() - 35, (getWidth() - 20) + 3, 7);
			screenGraphics.setColor(col);
			screenGraphics.fillRect(10, getHeight() - 33, x, 4);
		}
	}
	

	private				void	drawTitleScreen( Graphics g ) {
		
		switch( state.gameState ) {
			
			case 0:
				
				g.setColor(0x000000);
				g.fillRect(0, 0, getWidth(), getHeight());
				
			return;
			
			case 1:
			case 2:
			case 3:
			
				g.setColor( (state.gameState == 3) ? 0x000000 : 0xFFFFFF );
				g.fillRect(0, 0, getWidth(), getHeight());
				
				if( backgroundImage != null ) {
					
					// x may go negative to keep the image centred, but y is clamped so the top of
					// the image stays visible.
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
		// Centres a map shorter than the screen. For example, 10 rows give 160 px, and on a 320 px
		// screen z = 80.
		int z = (state.tileMap.rows * 16 < getHeight()) ? (getHeight() - state.tileMap.rows * 16) / 2 : 0;		// center top-bottom
		
		g.translate(-state.tileMap.viewX, -(state.tileMap.viewY - z + state.flickerPhase));
		

		// Tilemap
		state.tileMap.paint(g);

		// bit 0 of the object flags marks visible objects
		for( int i = 0; i < state.objectCounts[6]; i++ )
			if( ( tempObject = state.objectLists[6][i] ).type == 22 && ( state.objectFlags[6][i] & 1 ) > 0 )
				tempObject.paint(g);


		// Type 22 objects of list 6 are painted first, so the rest of that list lands on top of
		// them. Later loops likewise paint over earlier ones.
		for( int i = 0; i < state.objectCounts[6]; i++ )
			if( ( tempObject = state.objectLists[6][i] ).type != 22 && ( state.objectFlags[6][i] & 1 ) > 0 )
				tempObject.paint(g);


		for( int i = 0; i < state.objectCounts[0]; i++ )
			if( ( tempObject = state.objectLists[0][i] ).type == 26 && (state.objectFlags[0][i] & 1) > 0 )
				tempObject.paint(g);


		for( int i = 0; i < state.objectCounts[0]; i++ )
			if( ( ( tempObject = state.objectLists[0][i] ).type == 17 || tempObject.type == 15 || tempObject.type == 45
				|| tempObject.type == 10 || tempObject.type == 2 || tempObject.type == 44
				|| tempObject.type == 14 || tempObject.type == 20 )
					&& (state.objectFlags[0][i] & 1) > 0)
						tempObject.paint(g);


		for( int i = 0; i < state.objectCounts[3]; i++ )
			if( ( state.objectFlags[3][i] & 1 ) > 0 )
				state.objectLists[3][i].paint(g);


		for( int i = 0; i < state.objectCounts[0]; i++ )
			if( (tempObject = state.objectLists[0][i]).type == 1 && (state.objectFlags[0][i] & 1) > 0 )
				tempObject.paint(g);


		// List 1 objects are painted only when they overlap the map view. They have no visibility
		// bit.
		for( int i = 0; i < state.objectCounts[1]; i++ )
			if( state.tileMap.overlapsObject(tempObject = state.objectLists[1][i]) )
				tempObject.paint(g);
		

		// other player(s)
		for( int i = 0; i < state.objectCounts[2]; i++ )
			if( i != state.activePlayerIndex && !( (Hero)state.objectLists[2][i] ).isReady() )
				state.objectLists[2][i].paint(g);


		// active player on top of others
		try {
			
			// Index -1 means no active player. Exceptions are printed so the rest of the frame and
			// the HUD still get drawn.
			if( state.activePlayerIndex != -1 && !( (Hero)state.objectLists[2][ state.activePlayerIndex ] ).isReady() )
				state.objectLists[2][ state.activePlayerIndex ].paint(g);
			
		} catch( Exception ex ) {
			ex.printStackTrace();
		}

		for( int i = 0; i < state.objectCounts[5]; i++ )
			state.objectLists[5][i].paint(g);


		g.setClip(state.tileMap.viewX, state.tileMap.viewY, state.tileMap.viewW, state.tileMap.viewH);


		// Walks list 4 backwards, so lower indices are painted last and appear on top. The clip
		// set just above limits them to the map view.
		for( int i = state.objectCounts[4] - 1; i >= 0; i-- )
			if( ( state.objectFlags[4][i] & 1 ) > 0 )
				state.objectLists[4][i].paint(g);


		// action animations
		if( state.activePlayerIndex != -1 && state.objectLists[2][ state.activePlayerIndex ] != null && ( (Hero)state.objectLists[2][ state.activePlayerIndex ] ).busy )
			( (Hero)state.objectLists[2][ state.activePlayerIndex ] ).performActions();


		if( state.lastKeyAction != 0 && state.activePlayerIndex != -1 ) {

			GameObject player = (Hero)state.objectLists[2][ state.activePlayerIndex ];

			// Effects are clipped to a 100 x 120 box spanning x -50..+50 and y -100..+20 around
			// the player.
			g.setClip(player.offsetX - 50, player.offsetY - 100, 100, 120);

			for( int i = 0; i < state.effectObjects.length; i++ )
				state.effectObjects[i].paintAt(player.offsetX, player.offsetY);

		}


		// menu UI - draw HUD and disable pending redraw flag
		g.translate(state.tileMap.viewX, (state.tileMap.viewY - z + state.flickerPhase));

		// The message box replaces the HUD. pendingRedraw must be set first, otherwise
		// drawPartyStatus returns at once.
		if( state.wrappedMessage != null )
			drawItemList();
		else {
			pendingRedraw = true;
			drawPartyStatus(g);
		}
		
		if(state.shakeAmount != -1){
			
			// With a non-negative shakeAmount, the screen flashes white only on even values.
			if(state.shakeAmount % 2 == 0){
				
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
	
	
	/**
	 * Blocks the calling thread for 16 synchronous paints of at least 30 ms each. serviceRepaints
	 * waits for each paint to finish.
	 */
	public				final void	transition( boolean in ) {

		startFade(in);

		for (int i = 0; i < 16; i++)	{
			repaintNow();
			sleepMs(30);
		}

		// After a fade-in the 16th paint still shows one black row per band, so one more paint
		// draws the clean frame. A fade-out ends black and stays that way.
		if (in)
			repaintNow();


		if ((state.gameState == 3) && in)
			SoundManager.load();

	}


	private static void repaintNow()	{

		instance.repaint();
		instance.serviceRepaints();
	}


	private static void sleepMs(int ms)	{

		try	{
			// An interrupted sleep is ignored and may end early.
			Thread.sleep(ms);
		} catch (Exception e)	{
		}
	}
	
	
	private void drawSplash( Graphics g ) {
		
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());

		g.drawImage(state.cutsceneImage, (getWidth() - state.cutsceneImage.getWidth()) / 2, (getHeight() - state.cutsceneImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		
		// drawItemList changes the clip, so it is saved here and restored afterwards.
		int[] backupClip = { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() };

		drawItemList();

		g.setClip(backupClip[0], backupClip[1], backupClip[2], backupClip[3]);
	}
	
	
	private							void	drawItemList(){

		if (state.wrappedMessage == null)
			return;

		int windowW = getWidth() - 20;

		screenGraphics.setClip(0,0,getWidth(), getHeight());

		// 63 alternating rows fill the box from y 10 to 72, and the round rect outlines the same
		// area.
		for( int i = 0; i < 63; i++ ) {

			screenGraphics.setColor((i % 2) == 0 ? 0x011C2A : 0x093B47);
			screenGraphics.drawLine(10, 10 + i, 10 + windowW, 10 + i);
		}

		screenGraphics.setColor(0x35FFF8);
		screenGraphics.drawRoundRect(10, 10, windowW - 1, 62, 3, 3);

		// draw icon on the first page
		if (state.pageIndex == 0 && state.messageIcon != null)
			state.messageIcon.paintAt(30, 50);

		screenGraphics.setClip(10, 10, windowW - 1, 62);

		BitmapFont.setColors(GameController.listsFont, GameController.menuFont);
		
		// Draws the lines of the current page. It stops at the page size, at the end of the
		// message, or once a line's top would pass 53 px. On page 0 with an icon, text shifts 40
		// px right.
		for( int i = 0; i < state.linesPerPage && i + state.pageIndex * state.linesPerPage < state.wrappedMessage.length && i * (BitmapFont.lineHeight(GameController.listsFont) + 2) <= 53; i++ )
			BitmapFont.drawText(state.wrappedMessage[ i + state.pageIndex * state.linesPerPage ], 13 + ( ( state.pageIndex == 0 && state.messageIcon != null ) ? 40 : 0), 15 + i * ( BitmapFont.lineHeight(GameController.listsFont) + 2 ), Graphics.LEFT | Graphics.TOP);

		String lText, rText;

		if( state.waitingChoice ) {
			lText = GameController.menuStrings[48];
			rText = GameController.menuStrings[49];
		}

		else {
			lText = GameController.menuStrings[0];
			rText = GameController.menuStrings[19];
		}
		
		// The right label is hidden once levelReady is set. The soft key gets an empty label then
		// as well.
		if( !state.levelReady )
			BitmapFont.drawStyledText(GameController.stateFont, rText, instance.getWidth() - BitmapFont.textWidth(GameController.stateFont, rText) - 1, instance.getHeight() - BitmapFont.lineHeight(GameController.stateFont) - 1, Graphics.LEFT | Graphics.TOP);
			
		MenuScreen.drawSoftKeys(screenGraphics, false, lText, state.levelReady ? "" : rText, false, true);

	}
	
	
	/**
	 * When the app is hidden during a running level, the hero is reset and the menu opens with
	 * state 8, so play does not resume unseen.
	 */
	public				final void	hideNotify() {
		
		// if in level and not explicitly paused
		if( state.currentScreen == null && state.gameState == 9 ) {

			if( state.activePlayerIndex != -1 && state.objectLists != null && state.objectLists[2][ state.activePlayerIndex ] != null ) {
				( (Hero)state.objectLists[2][ state.activePlayerIndex ] ).reset();
			}
			
			state.currentScreen = new MenuScreen((byte)1);
			state.gameState = 8;
		}
		
		GameController.suspended = true;

		SoundManager.stop();

	}
	
	
	public				final void	showNotify() {
		
		GameController.suspended = false;
		
		// Music resumes only once sounds are loaded and the state is past 5, except state 12.
		if( SoundManager.loaded && state.gameState > 5 && state.gameState != 12 )
			SoundManager.play(0, -1);
	}
	
	
	private				void drawPartyStatus( Graphics g ) {
		
		Hero tempPlayer;
		int x, yellow;


		// Draws only when drawWorld has just set pendingRedraw, and clears it so a later call
		// skips.
		if( !pendingRedraw )
			return;
		
		pendingRedraw = false;

		x = getWidth();

		g.setClip(0, 0, getWidth(), getHeight());

		// show health bars for each hero
 
		for( int i = 0; i < state.objectCounts[2]; i++ ) {
			int hW;			// head width
			tempPlayer = (Hero)state.objectLists[2][i];

			// Portraits are laid out right to left. Bits 8-15 of getBounds hold the width. For
			// example, width 240 and hW 30 place the first portrait at 208.
			if (i == state.activePlayerIndex)
				hW = (state.hudHealthBar.getBounds() & 0xFF00) >> 8;
			else	{
				// The frame is placed before reading bounds, because the bounds come from the
				// placed frame.
				state.backgroundObject.place(14, PORTRAIT_FRAMES[ tempPlayer.kind ]);
				hW = (state.backgroundObject.getBounds() & 0xFF00) >> 8;
			}
			x -= hW + 2;

			if (i == state.activePlayerIndex)
				(state.hudHealthBar).paintAt(x, 2);
			else
				state.backgroundObject.paintAt(x, 2);

			drawBar(g, x + 1, 37, hW - 2, 3, tempPlayer.maxHits, (((Creature)tempPlayer))	.health);

			// drawBar leaves the clip on the bar, so it is reset here before the next portrait.
			g.setClip(0, 0, getWidth(), getHeight());

			if (i == state.activePlayerIndex)	{
				state.backgroundObject.place(12, PORTRAIT_FRAMESB[ tempPlayer.kind ]);
				state.backgroundObject.paintAt(getWidth() - 4, getHeight() - 4);

			}
		}
		
		// draw gem or coin counter
		yellow = state.activePlayerIndex != -1 && ((Hero)state.objectLists[2][ state.activePlayerIndex ]).kind == 2 ?  (int)state.gemsCollected  : (int)state.coinsCollected;
		state.backgroundObject.place(11, yellow);
		state.backgroundObject.paintAt(getWidth() - 17, getHeight() - 20);

		if( state.goalType == 5 ) {
			// goalCounter is shown as m:ss, so 125 becomes "2:05".
			String timeText = "" + state.goalCounter / 60 + ":" + (state.goalCounter % 60 < 10 ? "0" : "") + state.goalCounter % 60;

			BitmapFont.drawStyledText(GameController.stateFont, timeText, 5, 5, Graphics.LEFT | Graphics.TOP);
		}
		
		state.backgroundObject.place(17, 0);
		state.backgroundObject.paintAt(5, getHeight() - 2);
	}
	
	
	private				static	void	drawBar( Graphics g, int x, int y, int w, int h, int baseVal, int curVal ) {

		int rW, rH, rX, rY;
		rX = x + 1;
		rY = y + 1;
		// baseVal must be non-zero. For example, w 28 gives 26 inner px, and baseVal 10 with
		// curVal 4 gives 26*100/10*4/100 = 10 px.
		rW = (w - 2) * 100 / baseVal * curVal / 100;
		rH = h - 2;

		g.setClip(x, y, w, h);

		g.setColor(0x000000);
		g.fillRect(x, y, w, h);

		g.setColor(0xFF0000);
		g.fillRect(rX, rY, rW, rH);

	}
	
	
}
