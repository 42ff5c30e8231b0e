import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

class GameCanvas extends Canvas implements Runnable, CommandListener
{
	// Singleton instance
	static final GameCanvas instance = new GameCanvas();

	/**
	 * The 100x100 reference space (fixed point) to which the screen
	 * coordinates are mapped for the game logic layer.
	 */
	static final int referenceWidth = GameMIDlet.intToFixed(100);
	static final int referenceHeight = GameMIDlet.intToFixed(100);

	// Video output (actual screen dimensions)
	static int screenWidth;
	static int screenHeight;
	static int playAreaHeight;
	static int[] cameraX;
	static int[] cameraY;

	static int offsetY;

	static int timeScale = GameMIDlet.makeFixed(1, 0);

	// Frame timing
	static long now;
	static long lastTime;
	static int frameTime;
	static Thread gameThread;
	static volatile boolean paused;
	static boolean keyPending;
	static boolean releasePending;
	static boolean commandPending;
	static int pressedKey;
	static int releasedKey;
	static Command pendingCommand;

	static void initLayout()
	{
		// set screen size
		screenWidth = instance.getWidth();
		screenHeight = instance.getHeight();

		// play area height depends on the screen width
		if (screenWidth < 176)
		{
			playAreaHeight = 96;
		}
		else
		{
			playAreaHeight = 144;
		}

		// Centers the play area: a height of 208 with playAreaHeight 144 gives offsetY 32.
		offsetY = (screenHeight - playAreaHeight) >> 1;

		// init the camera coordinates
		cameraX = new int[3];
		cameraY = new int[3];

		// Must follow the screen size setup, because the splash sprite is laid out with it.
		StateManager.showSplash();

		instance.setCommandListener(instance);
	}

	static void start()
	{
		Display.getDisplay(GameMIDlet.instance).setCurrent(instance);
		StateManager.resume();
		lastTime = System.currentTimeMillis();
		paused = false;

		// Only one game thread is created. Later starts just clear paused.
		if (gameThread == null)
		{
			gameThread = new Thread(instance);
			gameThread.start();
		}
	}

	static void pause()
	{
		StateManager.pause();
		paused = true;
	}

	static void stop()
	{
		paused = true;
		gameThread = null;
		StateManager.stop();
	}

	// Game loop
	static void tick(int frameMillis)
	{
		StateManager.updateState(frameMillis);
	}

	// Video output
	public void paint(Graphics g)
	{
		StateManager.paintState(g);
	}

	// Keyboard input is queued and handled on the game thread
	protected void keyPressed(int keyCode)
	{
		// Only the latest press is kept. A second press before the next frame replaces the first.
		keyPending = true;
		pressedKey = keyCode;
	}

	protected void keyReleased(int keyCode)
	{
		releasePending = true;
		releasedKey = keyCode;
	}

	public void commandAction(Command c, Displayable d)
	{
		commandPending = true;
		pendingCommand = c;
	}


	// Video sync
	public void run()
	{
		while (gameThread != null)
		{
			if (paused)
			{
				continue;
			}

			if (commandPending)
			{
				// A command drops pending key events, so the same input is not also handled as a
				// key.
				StateManager.handleCommand(pendingCommand);
				keyPending = false;
				releasePending = false;
				commandPending = false;
			}

			if (releasePending)
			{
				StateManager.handleKeyRelease(releasedKey);
				releasePending = false;
			}

			if (keyPending)
			{
				StateManager.handleKeyPress(pressedKey);
				keyPending = false;
			}

			if (paused)
			{
				continue;
			}
			now = System.currentTimeMillis();

			// Capped at 200 ms, so a stall advances the game by at most 200 ms. A timeScale of 1.0
			// leaves the value unchanged.
			frameTime = Math.min(((int) (now - lastTime)), 200);
			frameTime = GameMIDlet.fixedToInt(GameMIDlet.fixedMul(GameMIDlet.intToFixed(frameTime), timeScale));
			lastTime = now;


			tick(frameTime);
			repaint();

			// schedule the next frame; run() is entered again through the display
			try
			{
				// Each callSerially runs one more frame on the display event thread after pending
				// paints. The break ends this pass.
				Display.getDisplay(GameMIDlet.instance).callSerially(instance);
			}
			catch (Exception e)
			{
			}
			break;
		}
	}

	final void removeAllCommands()
	{
		for (int i = 0; i < GameMIDlet.menuCommands.length; i++)
		{
			if (GameMIDlet.menuCommands[i] != null)
				removeCommand(GameMIDlet.menuCommands[i]);
		}
	}

	static int scale(int value, int measuredSize, int targetSize)
	{
		// Multiplies before dividing to keep precision. The result truncates, and measuredSize
		// must be nonzero: scale(50, 100, 176) = 88.
		return value * targetSize / measuredSize;
	}
}
