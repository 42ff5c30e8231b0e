/*
 * Runs the app as a state machine keyed by byte codes. GameCanvas's game thread calls updateState
 * each frame, paintState on repaint, and handleKeyPress, handleKeyRelease and handleCommand for
 * queued input. setState calls exitState and then enterState before it updates currentState, so
 * both can compare the state being left with the new one. A working transition first shows busy
 * state 0, which sets transitionReady when painted, and the next update moves on to
 * workingNextState. Static fields carry message text, the splash timer, the splash sprite and the
 * name TextBox between these methods.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

class StateManager
{
	/**
	 * Starts at -1 so the first setState(1) from showSplash is not skipped by the equality check,
	 * and so enterState treats the previous state as a non-list state and loads images.
	 */
	static byte currentState = -1;
	/**
	 * Set just before a working transition; paintState draws these in the busy screen and then
	 * nulls them, so they show on one busy screen only.
	 */
	static String messageTitle;
	static String messageBody;
	/**
	 * Cleared when a working transition starts and set by paintState after the busy screen is
	 * drawn; updateState polls it.
	 */
	static boolean transitionReady;
	/**
	 * Target of the pending working transition; exitState also reads it to decide whether lists
	 * stay open and images stay loaded.
	 */
	static byte workingNextState;
	/**
	 * Milliseconds left on the splash, counted down by updateState.
	 */
	static long splashTimeLeft;
	static Sprite splashSprite;
	/**
	 * Exists only while in state 2 or 9; exitState drops it.
	 */
	static TextBox nameInput;

	static void showSplash()
	{
		// The splash is entered directly, without the busy screen.
		setState((byte) 1, false);
	}

	static void resume()
	{
	} // resume

	static void pause()
	{
	} // pause

	static void stop()
	{
	} // stop

	/**
	 * Runs three switches: the first builds the new state's screen or data, the second frees
	 * caches and reloads images unless the previous state was a list, and the third lays out
	 * sprites and adds commands. States 13, 15 and 16 return from the first switch and skip the
	 * other two.
	 */
	static void enterState(byte nextState)
	{
		switch (nextState)
		{
			// busy screen shown between working transitions
			case 0:
				GameMIDlet.queueFontImage();
				break;

			// splash
			case 1:
				splashTimeLeft = 4000;
				splashSprite = GameMIDlet.createSprite("splash");
				GameMIDlet.queueFontImage();
				break;

			// player name entry
			case 2:
			case 9:
				// The box holds at most 16 characters and starts with the current player name; its
				// OK command is queued through GameCanvas.commandAction and handled in
				// handleCommand.
				nameInput = new TextBox(GameMIDlet.texts[13], GameMIDlet.playerName, 16, TextField.ANY);

				nameInput.addCommand(new Command(GameMIDlet.texts[6], Command.OK, 1));
				nameInput.setCommandListener(GameCanvas.instance);

				// The TextBox replaces the canvas on screen; handleCommand puts the canvas back.
				Display.getDisplay(GameMIDlet.instance).setCurrent(nameInput);
				break;

			// main menu
			case 3:
				// Menus here pass 0 and use addItem; the text pages (6, 7, 11, 12) pass 1 and use
				// addItems.
				ListScreen.showList(GameMIDlet.texts[7], (byte) 0);
				ListScreen.addItem(GameMIDlet.texts[0]);

				ListScreen.addItem(GameMIDlet.texts[1]);

				ListScreen.addItem(GameMIDlet.texts[2]);

				ListScreen.addItem(GameMIDlet.texts[3]);

				ListScreen.addItem(GameMIDlet.texts[4]);

				ListScreen.addItem(GameMIDlet.texts[5]);
				break;

			// game
			case 4:
				GameScreen.loadResources();
				break;

			// score list menu
			case 5:
				ListScreen.showList(GameMIDlet.texts[1], (byte) 0);
				ListScreen.addItem(GameMIDlet.texts[8]);

				ListScreen.addItem(GameMIDlet.texts[9]);

				ListScreen.addItem(GameMIDlet.texts[10]);
				break;

			// local score list
			case 6:
				ListScreen.showList(GameMIDlet.texts[8], (byte) 1);
				// Each readNextRecord call fills GameMIDlet.userName and score, and -1 ends the
				// list; entries are numbered from 1.
				int i = 1;
				GameMIDlet.openEnumeration();
				while (GameMIDlet.readNextRecord() != -1)
				{
					ListScreen.addItems(i + ". " + GameMIDlet.userName);
					// Reduces the stored score in place, then prints it with one decimal: 12345
					// becomes 123, shown as "12.3$$".
					GameMIDlet.score /= 100;
					ListScreen.addItems((GameMIDlet.score / 10) + "." + (GameMIDlet.score % 10) + "$$");
					i++;
				}
				break;

			// global score list
			case 7:
				ListScreen.showList(GameMIDlet.texts[9], (byte) 1);
				StringBuffer url = new StringBuffer();
				// The base URL comes from the EWGAMEURL app property; a null reply shows texts[27]
				// instead of scores.
				url.append(GameMIDlet.instance.getAppProperty("EWGAMEURL"));
				url.append("/loadscore.php");
				String scorelist = GameMIDlet.fetchUrl(url.toString());
				if (scorelist != null)
				{
					ListScreen.addItems(scorelist.toUpperCase());
				}
				else
				{
					ListScreen.addItems(GameMIDlet.texts[27]);
				}
				break;

			// help menu
			case 8:
				ListScreen.showList(GameMIDlet.texts[2], (byte) 0);
				ListScreen.addItem(GameMIDlet.texts[11]);
				ListScreen.addItem(GameMIDlet.texts[12]);
				ListScreen.addItem(GameMIDlet.texts[10]);
				break;

			// languages
			case 10:
				ListScreen.showList(GameMIDlet.texts[12], (byte) 0);
				// Each entry is shown without its first three characters; state 15 later passes
				// the full entry, picked by list index, to selectLanguage. The back entry is added
				// last.
				for (int j = 0; j < GameMIDlet.languages.length; j++)
					ListScreen.addItem(GameMIDlet.languages[j].substring(3));
				ListScreen.addItem(GameMIDlet.texts[10]);
				break;

			// text pages
			case 11:
				ListScreen.showList(GameMIDlet.texts[3], (byte) 1);
				ListScreen.addItems(GameMIDlet.texts[14]);
				break;
			case 12:
				ListScreen.showList(GameMIDlet.texts[4], (byte) 1);
				ListScreen.addItems(GameMIDlet.texts[15]);
				break;

			case 13:
			case 15:
				// These states do their work in updateState, so no images are reloaded and no
				// commands are added.
				return;

			// score upload failed
			case 14:
				GameMIDlet.queueFontImage();
				break;

			// exit
			case 16:
				try
				{
					GameMIDlet.instance.destroyApp(true);
				}
				catch (Exception e)
				{
				}
				return;
		}

		// currentState still holds the state being left. Moving between list states keeps caches
		// and images. Any other previous state, including -1 and busy state 0, clears both caches
		// and reloads images.
		switch (currentState)
		{
			case 3:
			case 5:
			case 6:
			case 7:
			case 8:
			case 10:
			case 11:
			case 12:
				break;
			default:
				// clear animation cache
				if (GameMIDlet.animationCache != null)
				{
					GameMIDlet.animationCache.clear();
					GameMIDlet.animationCache = null;
				}
				// clear string table
				if (GameMIDlet.stringTable != null)
				{
					GameMIDlet.stringTable.clear();
					GameMIDlet.stringTable = null;
				}
				System.gc();
				GameMIDlet.loadImages();
		}

		//ensure data is loaded
		switch (nextState)
		{
			case 1:
				splashSprite.layout();
				GameMIDlet.playMusic();
				break;

			case 3:
				// Unlike the list above, state 7 is missing here, so coming back from the global
				// scores lays out the list sprites again.
				switch (currentState)
				{
					case 3:
					case 5:
					case 6:
					case 8:
					case 10:
					case 11:
					case 12:
						break;
					default:
						ListScreen.layoutSprites();
				}
				GameCanvas.instance.addCommand(GameMIDlet.menuCommands[1]);
				// In state 3, handleCommand treats menuCommands[4] as exit and any other command
				// as FIRE.
				GameCanvas.instance.addCommand(GameMIDlet.menuCommands[4]);
				break;

			case 4:
				GameScreen.initSprites();
				GameScreen.addMenuCommands();
				break;

			case 5:
			case 6:
			case 7:
			case 8:
			case 10:
			case 11:
			case 12:
				ListScreen.addMenuCommands();
				break;

			case 14:
				// handleCommand in state 14 retries the upload on menuCommands[3]; any other
				// command goes to the main menu.
				GameCanvas.instance.addCommand(GameMIDlet.menuCommands[3]);
				GameCanvas.instance.addCommand(GameMIDlet.menuCommands[2]);
				break;
		}

		System.gc();
	}

	/**
	 * Called before currentState changes. It frees what the outgoing state built, then nulls image
	 * slots, keeping more of them on the transitions listed below.
	 */
	static void exitState(byte nextState)
	{
		GameMIDlet.log("StateManager.destroy(): currentState: " + currentState + " nextState: " + nextState +
		                   " workingNextState = " + workingNextState);

		switch (currentState)
		{
			case 0:
				// Leaving the busy screen toward 6, 7 or 15 returns before any image slot is
				// released.
				switch (workingNextState)
				{
					case 6:
					case 7:
					case 15:
						return;
				}
				break;

			case 1:
				splashSprite = null;
				break;

			// Leaving name entry returns early, so no image slots are released.
			case 2:
			case 9:
				nameInput = null;
				System.gc();
				return;

			case 3:
			case 5:
			case 6:
			case 7:
			case 8:
			case 10:
			case 11:
			case 12:
			case 15:

				ListScreen.removeMenuCommands();

				// Moving to another list, to name entry 9, to language 15, or through the busy
				// screen toward 6, 7, 9 or 15 closes the list with false and returns without
				// releasing images. Other targets close it with true and fall through to the image
				// release.
				switch (nextState)
				{
					case 0:
						switch (workingNextState)
						{
							case 6:
							case 7:
							case 9:
							case 15:
								ListScreen.close(false);
								System.gc();
								return;
						}
						ListScreen.close(true);
						break;

					case 3:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
					case 15:
						ListScreen.close(false);
						System.gc();
						return;

					default:
						ListScreen.close(true);
				}
				break;

			case 4:
				// Commands are removed before the game's resources are released.
				GameScreen.removeMenuCommands();
				GameScreen.releaseResources();
				break;

			case 14:
				GameCanvas.instance.removeAllCommands();
				break;
		}

		// On the following transitions keep the font image and some background images
		if (((currentState == 3) && (nextState == 0)) ||
		        ((currentState == 0) && (nextState == 4)) ||
		        ((currentState == 4) && (nextState == 0)) ||
		        ((currentState == 0) && (nextState == 13)) ||
		        ((currentState == 13) && (nextState == 0)) ||
		        ((currentState == 13) && (nextState == 14)) ||
		        ((currentState == 14) && (nextState == 0)) ||
		        ((currentState == 0) && (nextState == 3)))
		{

			GameMIDlet.log("StateManager.destroy(): releasing all images but " + "yeti and pingu with sign: " + GameMIDlet.images.length);

			// An 18-image table keeps the font and slots 5 and 8. Any other size keeps the font, 5
			// and 8 through 12; a 20-image table keeps the font, 5, 8, 9, 10, 11 and 12.
			if (GameMIDlet.images.length == 18)
			{
				for (int j = 0; j < GameMIDlet.images.length; j++)
				{
					if ((j != GameMIDlet.fontImageIndex) && (j != 5) &&
					        (j != 8))
					{
						GameMIDlet.images[j] = null;
						GameMIDlet.imageNames[j] = null;
					}
				}
			}
			else
			{
				for (int j = 0; j < GameMIDlet.images.length; j++)
				{
					if ((j != GameMIDlet.fontImageIndex) && (j != 5) &&
					        ((j < 8) || (j > 12)))
					{
						GameMIDlet.images[j] = null;
						GameMIDlet.imageNames[j] = null;
					}
				}
			}
		}
		else
		{
			GameMIDlet.log("StateManager.destroy(): releasing all images");

			//release all but the font image
			for (int j = 0; j < GameMIDlet.images.length; j++)
			{
				if (j != GameMIDlet.fontImageIndex)
				{
					// Image and name slots are nulled together, so the two arrays stay in step.
					GameMIDlet.images[j] = null;
					GameMIDlet.imageNames[j] = null;
				}
			}
		}

		System.gc();
	}

	static void setState(byte nextState, boolean working)
	{
		GameMIDlet.log("******************************");
		GameMIDlet.log("StateManager.setState(): currentState: " + currentState + " nextState: " + nextState +
		                   " workingState: " + working + " workingNextState: " +
		                   workingNextState);

		// Asking for the current state does nothing, not even a working transition.
		if (currentState == nextState)
			return;

		if (working)
		{
			// go through the busy screen first, the real state follows once it was painted
			transitionReady = false;
			workingNextState = nextState;
			exitState((byte) 0);
			enterState((byte) 0);

			currentState = 0;
		}
		else
		{
			exitState(nextState);
			enterState(nextState);

			currentState = nextState;
		}

		GameMIDlet.log("StateManager.setState(): Done.");
		GameMIDlet.log("FREE MEM: " + Runtime.getRuntime().freeMemory());
		GameMIDlet.log("******************************");
	}

	static void updateState(int frameMillis)
	{
		switch (currentState)
		{
			case 0:
				if (transitionReady)
				{
					setState(workingNextState, false);
				}
				break;

			case 1:
				// The splash ends when its time runs out; a key press in handleKeyPress takes the
				// same three branches at once.
				if ((splashTimeLeft -= frameMillis) <= 0)
				{
					// The first run goes straight to name entry; otherwise pending scores are
					// uploaded behind a busy message, or the main menu is shown.
					if (GameMIDlet.firstRun)
					{
						setState((byte) 2, false);
					}
					else
					{
						if (GameMIDlet.postScores)
						{
							messageTitle = GameMIDlet.texts[20];
							messageBody = GameMIDlet.texts[21];
							setState((byte) 13, true);
						}
						else
						{
							setState((byte) 3, true);
						}
					}
				}
				break;

			case 3:
			case 5:
			case 8:
			case 10:
				ListScreen.update(frameMillis);
				break;

			case 4:
				GameScreen.update(frameMillis);
				break;

			case 13:
				// The upload runs on the game thread; failure shows retry screen 14 directly, and
				// success goes to the main menu through the busy screen.
				if (!GameMIDlet.uploadScores())
					setState((byte) 14, false);
				else
					setState((byte) 3, true);
				break;

			case 15:
				// ListScreen.selected still indexes the language list left in state 10, so it
				// picks the matching languages entry.
				GameMIDlet.selectLanguage(GameMIDlet.languages[ListScreen.selected]);
				setState((byte) 10, false);
		}
	}

	static void paintState(Graphics g)
	{
		switch (currentState)
		{
			case 0:
				GameMIDlet.drawTitleScreen(g, messageTitle, messageBody);
				// Set only after drawing, so the busy screen is painted at least once before
				// updateState moves on.
				transitionReady = true;

				messageTitle = null;
				messageBody = null;
				break;

			case 1:
				if (GameMIDlet.instance.getAppProperty("EWUSERSPLASH") != null &&
				    		GameMIDlet.instance.getAppProperty("EWUSERSPLASH").startsWith("1"))
				{
					// user supplied splash image
					g.setColor(0);
					g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					// The anchor is set again on every paint because layout calls savePosition,
					// which overwrites anchorX and anchorY with the computed top-left corner.
					splashSprite.anchorX = 50000;
					splashSprite.anchorY = 50000;
					splashSprite.layout();
					splashSprite.drawFrame(g);
				}
				else
				{
					// default splash with gradient and loading text
					g.setColor(0x243040);
					// A solid fill covers the top 80% and the gradient covers the rest; the
					// loading text sits centred on the 80% line, y 166 on a 208-pixel screen.
					g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight * 80 / 100);
					GameMIDlet.fillGradient(g, 0, GameCanvas.screenHeight * 80 / 100, GameCanvas.screenWidth, GameCanvas.screenHeight,
								  0x243040,
								  0x83abe7);
					splashSprite.drawFrame(g);
					GameMIDlet.drawText(g, GameMIDlet.texts[26], (GameCanvas.screenWidth -
															GameMIDlet.measureText(GameMIDlet.texts[26])) >> 1,
										   GameCanvas.screenHeight * 80 / 100);
				}
				break;

			case 3:
			case 5:
			case 6:
			case 7:
			case 8:
			case 10:
			case 11:
			case 12:
				ListScreen.paint(g);
				break;

			case 4:
				GameScreen.paint(g);
				break;

			case 14:
				GameMIDlet.drawTitleScreen(g, GameMIDlet.texts[22],
							  GameMIDlet.texts[23]);
				break;
		}
	}

	static void handleKeyPress(int key)
	{
		// Maps the raw key to a game action; FIRE picks the selected entry and other keys go to
		// ListScreen for navigation.
		int gameKey = GameCanvas.instance.getGameAction(key);

		switch (currentState)
		{
			case 1:

				if (GameMIDlet.firstRun)
				{
					setState((byte) 2, false);
				}
				else
				{
					if (GameMIDlet.postScores)
					{
						messageTitle = GameMIDlet.texts[20];
						messageBody = GameMIDlet.texts[21];
						setState((byte) 13, true);
					}
					else
					{
						setState((byte) 3, true);
					}
				}
				break;

			case 3:
				switch (gameKey)
				{
					case Canvas.FIRE:
						if (ListScreen.getSelected() == GameMIDlet.texts[0])
						{
							setState((byte) 4, true);
						}
						else if (ListScreen.getSelected() == GameMIDlet.texts[1])
						{
							// The score menu is shown only when scores are posted online;
							// otherwise the local list opens directly.
							if (GameMIDlet.postScores)
								setState((byte) 5, false);
							else
								setState((byte) 6, false);
						}
						else if (ListScreen.getSelected() == GameMIDlet.texts[2])
							setState((byte) 8, false);

						else if (ListScreen.getSelected() == GameMIDlet.texts[3])
							setState((byte) 11, false);

						else if (ListScreen.getSelected() == GameMIDlet.texts[4])
							setState((byte) 12, false);

						else
							setState((byte) 16, false);
						break;

					default:

						ListScreen.handleKeyPress(key);
				}
				break;

			case 4:
				GameScreen.handleKeyPress(key);
				break;

			case 5:
				switch (gameKey)
				{
					case Canvas.FIRE:
						if (ListScreen.getSelected() == GameMIDlet.texts[8])
						{
							setState((byte) 6, true);
						}
						else if (ListScreen.getSelected() == GameMIDlet.texts[9])
						{
							setState((byte) 7, true);
						}
						else if (ListScreen.getSelected() == GameMIDlet.texts[10])
							setState((byte) 3, false);
						break;

					default:
						ListScreen.handleKeyPress(key);
				}
				break;

			case 6:
			case 7:
				switch (gameKey)
				{
					case Canvas.FIRE:
						if (GameMIDlet.postScores)
						{
							setState((byte) 5, false);
						}
						else
						{
							setState((byte) 3, false);
						}
						break;

					default:
						ListScreen.handleKeyPress(key);
				}
				break;

			case 8:
				switch (gameKey)
				{
					case Canvas.FIRE:
						if (ListScreen.getSelected() == GameMIDlet.texts[11])
							setState((byte) 9, false);

						else if (ListScreen.getSelected() == GameMIDlet.texts[12])
							setState((byte) 10, false);

						else
							setState((byte) 3, false);
						break;

					default:
						ListScreen.handleKeyPress(key);
				}
				break;

			case 10:
				switch (gameKey)
				{
					case Canvas.FIRE:
						// The back entry returns to help; any language entry goes through the busy
						// screen to state 15.
						if (ListScreen.getSelected().equals(GameMIDlet.texts[10]))
							setState((byte) 8, false);
						else
							setState((byte) 15, true);
						break;

					default:
						ListScreen.handleKeyPress(key);
				}
				break;

			case 11:
			case 12:

				switch (gameKey)
				{
					case Canvas.FIRE:
						setState((byte) 3, false);
						break;

					default:
						ListScreen.handleKeyPress(key);
				}
				break;

		}
	}

	static void handleKeyRelease(int key)
	{
		switch (currentState)
		{
			case 4:
				GameScreen.handleKeyRelease(key);
				break;
		}
	}

	static void handleCommand(Command command)
	{
		switch (currentState)
		{
			case 2:
				// The name is stored in upper case, and the canvas is put back before setState so
				// the busy screen paints on it.
				GameMIDlet.playerName = nameInput.getString().toUpperCase();
				Display.getDisplay(GameMIDlet.instance).setCurrent(GameCanvas.instance);
				setState((byte) 3, true);
				break;

			case 9:
				GameMIDlet.playerName = nameInput.getString().toUpperCase();
				Display.getDisplay(GameMIDlet.instance).setCurrent(GameCanvas.instance);
				setState((byte) 8, false);
				break;

			case 14:
				if (command == GameMIDlet.menuCommands[3])
				{
					messageTitle = GameMIDlet.texts[20];
					messageBody = GameMIDlet.texts[21];
					setState((byte) 13, true);
				}
				else
				{
					setState((byte) 3, true);
				}
				break;

			case 4:
				GameScreen.onCommand(command);
				break;

			case 3:
				if (command == GameMIDlet.menuCommands[4])
					setState((byte) 16, false);
				else
					handleKeyPress(GameCanvas.instance.getKeyCode(Canvas.FIRE));
				break;

			case 5:
			case 6:
			case 7:
			case 8:
			case 10:
			case 11:
			case 12:
				if (command == GameMIDlet.menuCommands[1])
				{
					// The select command acts as FIRE on the current entry.
					handleKeyPress(GameCanvas.instance.getKeyCode(Canvas.FIRE));
				}
				else
				{
					// select the last item (back) and confirm it
					ListScreen.selected = ListScreen.items.size() - 1;
					handleKeyPress(GameCanvas.instance.getKeyCode(Canvas.FIRE));
				}
				break;
		}
	}
}
