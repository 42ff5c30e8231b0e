import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This is the screen where the player plays the actual game.
 */
class GameScreen
{
	/**
	 * The maximum number of penguin trails.
	 */
	private static final byte maxTraces = 10;
	
	/**
	 * The image holding the static background in piece, for practical reasons (see
	 * screenWidth / screenHeight).
	 */
	static Image bg;
	
	/**
	 * The image holding one frame of the penguin trace.
	 */
	static Sprite traceSprite;
	
	/**
	 * The images holding all skating ice pieces.
	 */
	static Sprite iceSprite;
	
	/**
	 * The images holding all small and tall clouds.
	 */
	static Animator cloud1Sprite, cloud2Sprite;
	
	/**
	 * The images holding all small and tall trees.
	 */
	static Animator tree1Sprite, tree2Sprite;
	
	/**
	 * The sea in which the penguin can drown,
	 */
	static Animator seaSprite;

	/**
	 * The penguin's shadow.
	 */
	static Animator penguinShadow;

	/**
	 * The penguin and his states.
	 */
	static Animator penguinSprite;
	
	/**
	 * Another penguin for his cushion.
	 */
	static Animator cushionSprite;
	
	/**
	 * The Yeti and its states.
	 */
	static Animator yetiSprite;

	/**
	 * The margin inside which the penguin can move freely, without making the camera
	 * scroll.
	 */
	static final int scrollMargin = GameMIDlet.intToFixed(30);
	
	/**
	 * The extra margin needed for the camera to scroll.
	 */
	static final int scrollSlack = GameMIDlet.intToFixed(3);

	/**
	 * Is the penguin going left ?
	 */
	static boolean leftHeld;

	/**
	 * Is the penguin going right ?
	 */
	static boolean rightHeld;

	/**
	 * The X positions of all penguin traces left in the ice.
	 */
	static int[] tracePositions;
	
	/**
	 * Whether a new top score was made since the game screen opened.
	 */
	static boolean newTopScore;
	
	/**
	 * The slot of tracePositions that the next touchdown writes.
	 */
	static int traceIndex;
	/**
	 * The score taken from the player's record, or from the first record if the player
	 * has none.
	 */
	static int bestScore;
	
	/**
	 * Whether the high score must be displayed in the menu.
	 */
	static boolean showHighScore;

	/**
	 * The rank of the last score in the high scores, 0 when it did not place.
	 */
	static int rank;
	
	/**
	 * The score to display when drowning.
	 */
	static int score;
	
	/**
	 * A string buffer for text.
	 */
	static StringBuffer textBuffer;
	
	/**
	 * General purpose index.
	 */
	static int i;

	/**
	 * The last game action read from a key event.
	 */
	static int key;
	
	
	/**
	 * Load global resources for the game screen.
	 */
	static void loadResources()
	{
		/*
		 * Store the background in a narrow image strip.
		 */
		bg = Image.createImage(GameCanvas.screenWidth >> 4, GameCanvas.playAreaHeight + (GameCanvas.playAreaHeight >> 3));
		// The strip is a sixteenth of the screen wide and is tiled across the screen in paint().
		// It is 9/8 of playAreaHeight tall, for example 90 pixels when playAreaHeight is 80. The
		// second gradient starts at 58% of playAreaHeight, which is above where the first one stops
		// at 65%, so it paints over the lower edge of the top band.
		GameMIDlet.fillGradient(bg.getGraphics(), 0, 0, GameCanvas.screenWidth >> 4,
				GameCanvas.playAreaHeight * 65 / 100, 0xB3D5EE, 0x358AB7);
		GameMIDlet.fillGradient(bg.getGraphics(), 0, GameCanvas.playAreaHeight * 58 / 100,
				GameCanvas.screenWidth >> 4, GameCanvas.playAreaHeight + (GameCanvas.playAreaHeight >> 3),
				0xC0DBED, 0xFFFFFF);
		
		/*
		 * Initialise all sprites.
		 */
		iceSprite = GameMIDlet.createSprite("ice");
		traceSprite = GameMIDlet.createSprite("trace");
		cloud1Sprite = GameMIDlet.createAnimatedItem("cloud1");
		tree1Sprite = GameMIDlet.createAnimatedItem("tree1");
		cloud2Sprite = GameMIDlet.createAnimatedItem("cloud2");
		tree2Sprite = GameMIDlet.createAnimatedItem("tree2");
		seaSprite = GameMIDlet.createAnimatedItem("sea");
		penguinShadow = GameMIDlet.createAnimatedItem("ps");
		penguinSprite = GameMIDlet.createAnimatedItem("pingu");
		cushionSprite = GameMIDlet.createAnimatedItem("cushion");
		yetiSprite = GameMIDlet.createAnimatedItem("yeti");
		
		GameMIDlet.queueDigitImages();
		GameMIDlet.queueFontImage();
		
		/*
		 * Initialise the arrays holding penguin trails.
		 */
		tracePositions = new int[maxTraces];
		/*
		 * Get the best score to show, the player's own if in the high scores list.
		 */
		int seen = 0;
		GameMIDlet.openEnumeration();
		// A record whose player name matches userName wins and ends the loop. Otherwise the first
		// record's score is kept. With no records at all, bestScore keeps whatever value it
		// already had.
		while (GameMIDlet.readNextRecord() != -1)
		{
			if (GameMIDlet.playerName.equals(GameMIDlet.userName))
			{
				bestScore = GameMIDlet.score;
				break;
			}
			
			if (seen == 0)
			{
				bestScore = GameMIDlet.score;
				seen = 1;
			}
		}
		/*
		 * Initialise the buffer used for score display.
		 */
		textBuffer = new StringBuffer();
		newTopScore = false;
	}

	/*
	 * Initialise global resources for the game screen.
	 */
	static void initSprites()
	{
		iceSprite.layout();
		traceSprite.layout();
		
		cloud1Sprite.prepare();
		tree1Sprite.prepare();
		cloud2Sprite.prepare();
		tree2Sprite.prepare();
		
		seaSprite.prepare();
		penguinShadow.prepare();
		penguinSprite.prepare();
		
		cushionSprite.prepare();
		yetiSprite.prepare();
		
		// This runs after layout() and prepare(), so the reset works on sprites that are already
		// sized for the screen.
		resetGame();
	}
	
	/*
	 * Reset the game's objects.
	 */
	static void resetGame()
	{
		/*
		 * Reset all sprites.
		 */
		iceSprite.savePosition();
		traceSprite.savePosition();
		
		cloud1Sprite.reset();
		tree1Sprite.reset();
		cloud2Sprite.reset();
		tree2Sprite.reset();
		
		seaSprite.reset();
		penguinShadow.reset();
		penguinSprite.reset();
		
		cushionSprite.reset();
		yetiSprite.reset();
		
		/*
		 * Reset game variables.
		 */
		rightHeld = false;
		leftHeld = false;
		
		// Index 0 is the main camera; indexes 1 and 2 are the parallax layers that updateScroll()
		// derives from it.
		for (i = 0; i < 3; ++i)
			GameCanvas.cameraX[i] = GameCanvas.cameraY[i] = 0;
		
		traceIndex = 0;
		
		// Every one of the maxTraces trails restarts at the same fixed X of 150.
		for (i = 0; i < tracePositions.length; ++i)
			tracePositions[i] = GameMIDlet.intToFixed(150);
		
		showHighScore = false;
	}
	
	/*
	 * Activate the Game's menu and commands.
	 */
	static void addMenuCommands()
	{
		GameCanvas.instance.addCommand(GameMIDlet.menuCommands[0]);
		GameCanvas.instance.addCommand(GameMIDlet.menuCommands[2]);
	}

	/*
	 * Remove the Game's menu and commands.
	 */
	static void removeMenuCommands()
	{
		GameCanvas.instance.removeAllCommands();
	}

	/**
	 * Release resources allocated by loadResources().
	 */
	static void releaseResources()
	{
		bg = null;
		traceSprite = null;
		iceSprite = null;
		penguinShadow = null;
		seaSprite = null;
		tree2Sprite = null;
		tree1Sprite = null;
		cloud2Sprite = null;
		cloud1Sprite = null;
		cushionSprite = null;
		yetiSprite = null;
		penguinSprite = null;
		
		tracePositions = null;
		
		textBuffer = null;
	
		for (i = 0; i < 3; ++i)
			GameCanvas.cameraX[i] = GameCanvas.cameraY[i] = 0;
	}

	static void update(int elapsedTime)
	{
		// The penguin moves first so that updateScroll() places the camera for its new position
		// before the other sprites update.
		penguinSprite.update(elapsedTime);
		updateScroll();
		cushionSprite.update(elapsedTime);
		cloud1Sprite.update(elapsedTime);
		tree1Sprite.update(elapsedTime);
		cloud2Sprite.update(elapsedTime);
		tree2Sprite.update(elapsedTime);
		penguinShadow.update(elapsedTime);
		yetiSprite.update(elapsedTime);
	}

	/**
	 * Draws the game screen.
	 * 
	 * @param g the graphics context.
	 */
	static void paint(Graphics g)
	{
		/*
		 * Fill entire screen in white/blue.
		 */
		g.setColor(0xB3D5EE);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.offsetY);
		g.setColor(0xFFFFFF);
		// This fills an offsetY-tall band below the sky strip, starting at 110% of playAreaHeight.
		// It slightly overlaps the strip, which is 112.5% tall.
		g.fillRect(0, GameCanvas.offsetY + GameCanvas.playAreaHeight * 110 / 100,
				GameCanvas.screenWidth, GameCanvas.offsetY);
		
		/*
		 * Translate the coordinates at the top of the sky.
		 */
		int skyTop = GameCanvas.offsetY
				+ GameCanvas.scale(-GameCanvas.cameraY[0], GameCanvas.referenceHeight,
						GameCanvas.playAreaHeight);
		
		// The clip stays in force for every sprite drawn below, so nothing appears above the top
		// of the sky.
		g.setClip(0, skyTop, GameCanvas.screenWidth, GameCanvas.screenHeight);

		/*
		 * Draw the blue background at the top of the sky.
		 */
		for (i = 0; i < GameCanvas.screenWidth; i += GameCanvas.screenWidth >> 4)
			g.drawImage(bg, i, skyTop, Graphics.LEFT | Graphics.TOP);
		
		/*
		 * Draw decorative elements around the penguin.
		 */
		cloud2Sprite.draw(g);
		tree2Sprite.draw(g);
		cloud1Sprite.draw(g);
		tree1Sprite.draw(g);
		penguinShadow.draw(g);
		/*
		 * Draw the moving ice piece on which the penguin will skate.
		 */
		iceSprite.drawFrame(g);
		/*
		 * Draw the sea.
		 */
		seaSprite.draw(g);
		yetiSprite.draw(g);
		
		/*
		 * Draw the penguin's traces behind him.
		 */
		for (i = 0; i < tracePositions.length; ++i)
		{
			// A single trace sprite is reused for every trail; only its X changes.
			traceSprite.anchorX = tracePositions[i];
			traceSprite.drawFrame(g);
		}
		
		/*
		 * Draw the penguin's cushion.
		 */
		cushionSprite.draw(g);
		/*
		 * Draw the penguin on top of all other sprites.
		 */
		penguinSprite.draw(g);

		// In state 5 the score is shown, and FIRE restarts the game (see handleKeyPress).
		if (penguinSprite.state == Animator.STATE_END)
		{
			textBuffer.setLength(0);
			textBuffer.append(GameMIDlet.texts[17]);
			textBuffer.append(' ');
			
			// The score is kept in tenths, so 123 is shown as "12.3".
			textBuffer.append(score / 10);
			textBuffer.append('.');
			textBuffer.append(score % 10);
			
			String text = textBuffer.toString();
			GameMIDlet.drawText(g, text, (GameCanvas.screenWidth - GameMIDlet.measureText(text)) >> 1, (GameCanvas.screenHeight >> 3));
			
			if (showHighScore)
			{
				text = GameMIDlet.texts[18];
				// Text lines are 14 pixels apart, the same as the list row height.
				GameMIDlet.drawText(g, text, (GameCanvas.screenWidth - GameMIDlet.measureText(text)) >> 1, (GameCanvas.screenHeight >> 3) + 14);
				textBuffer.setLength(0);
				textBuffer.append(GameMIDlet.texts[19]);
				textBuffer.append(' ');
				textBuffer.append(rank);
				textBuffer.append('.');
				
				text = textBuffer.toString();
				GameMIDlet.drawText(g, text, (GameCanvas.screenWidth - GameMIDlet.measureText(text)) >> 1, (GameCanvas.screenHeight >> 3) + 28);
			}
		}
	}
	
	static void handleKeyPress(int keyCode)
	{
		key = GameCanvas.instance.getGameAction(keyCode);
		
		switch (key)
		{
			case Canvas.LEFT:
				switch (penguinSprite.state)
				{
					// Left and right are only latched in state 2, but releasing the key clears
					// them in any state.
					case 2:
						leftHeld = true;
						break;
						
					default:
						break;
				}
				
				break;

			case Canvas.RIGHT:
				switch (penguinSprite.state)
				{
					case 2:
						rightHeld = true;
						break;
						
					default:
						break;
				}

				break;
			
			case Canvas.FIRE:
				switch (penguinSprite.state)
				{
					case 0:
						penguinSprite.setState(Animator.STATE_LEAVE);
						yetiSprite.setState(Animator.STATE_WAIT);
						break;
	
					case 1:
						yetiSprite.setState(Animator.STATE_ANTICIPATE);
						break;
	
					case 5:
						resetGame();
						break;
					
					default:
						break;
				}
				
				break;

			default:
				break;
		}
	}
	
	static void handleKeyRelease(int keyCode)
	{
		key = GameCanvas.instance.getGameAction(keyCode);
		
		switch (key)
		{
			case Canvas.LEFT:
				leftHeld = false;
				break;
				
			case Canvas.RIGHT:
				rightHeld = false;
				break;
				
			default:
				break;
		}
	}
	
	static void onCommand(Command c)
	{
		// Any command other than menuCommands[0] leaves the game, going to state 13 with a message
		// when postScores and newTopScore are both set, and to state 3 otherwise.
		if (c == GameMIDlet.menuCommands[0])
			resetGame();
		else if (GameMIDlet.postScores && newTopScore)
		{
			StateManager.messageTitle = GameMIDlet.texts[20];
			StateManager.messageBody = GameMIDlet.texts[21];
			StateManager.setState((byte) 13, true);
		}
		else
			StateManager.setState((byte) 3, true);
	}
	
	/**
	 * Updates the scrolling of the screen according to the players' position.
	 */
	static void updateScroll()
	{
		// cameraX[0] only goes negative. For example, with anchorX at 20 and a margin of 30 (fixed
		// point), it becomes -10.
		if (penguinSprite.sprite.anchorX >= scrollMargin)
			GameCanvas.cameraX[0] = 0;
		else
			GameCanvas.cameraX[0] = penguinSprite.sprite.anchorX - scrollMargin;
	
		/*
		 * Translate the coordinates.
		 */
		int offset = GameCanvas.scale(GameCanvas.offsetY, GameCanvas.screenHeight, GameCanvas.referenceHeight);
		// Unary minus binds before the shift, so the test is anchorY <= (-offset) * 2. If neither
		// branch applies, cameraY[0] keeps its previous value.
		if (offset + penguinSprite.sprite.anchorY < scrollSlack)
			GameCanvas.cameraY[0] = offset + penguinSprite.sprite.anchorY - scrollSlack;
		else if (penguinSprite.sprite.anchorY <= -offset << 1)
			GameCanvas.cameraY[0] = offset + penguinSprite.sprite.anchorY;

		/*
		 * Update the camera's offset for parallax.
		 */
		for (i = 1; i < 3; ++i)
		{
			// Each layer moves 2/3 as far horizontally and 16/17 as far vertically as the layer in
			// front. For example, cameraX of -90 gives -60 and then -40; the division truncates
			// toward zero.
			GameCanvas.cameraX[i] = (GameCanvas.cameraX[i - 1] << 1) / 3;
			GameCanvas.cameraY[i] = (GameCanvas.cameraY[i - 1] << 4) / 17;
		}
	}

}
