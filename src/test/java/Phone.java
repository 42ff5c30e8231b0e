import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

/**
 * Boots the game in the emulator's headless host, once per test JVM, and drives it the way a
 * player does: by keys and commands, which the game's frame loop picks up.
 */
class Phone
{
	static void boot() throws Exception
	{
		if (GameMIDlet.instance == null)
			org.microemu.app.Headless.main(new String[] {
				"--appclassloader", "system", "--propertiesjad", "yeti.jad", "GameMIDlet" });
		waitFor("the frame loop", () -> GameCanvas.gameThread != null);
	}

	/** Boots the game if needed and goes on past the splash and the name box to the main menu. */
	static void menu() throws Exception
	{
		boot();
		if (StateManager.currentState == 1)
		{
			press(Canvas.FIRE);
			waitState(2);
			command(new Command(GameMIDlet.texts[6], Command.OK, 1));
		}
		waitState(3);
	}

	/** From the main menu, opens the game and launches the penguin. */
	static void launch() throws Exception
	{
		choose(GameMIDlet.texts[0]);
		waitState(4);
		waitFor("the round", () -> GameScreen.penguinSprite != null && GameScreen.penguinSprite.state == 0);
		press(Canvas.FIRE);
	}

	/** Launches the penguin and swings the yeti in time to hit it. */
	static void hit() throws Exception
	{
		hit(39000);
	}

	/** Launches the penguin and swings the yeti once it has dropped below this height. */
	static void hit(int dropY) throws Exception
	{
		launch();
		waitFor("the drop", () -> GameScreen.penguinSprite.sprite.anchorY > dropY);
		press(Canvas.FIRE);
		waitFor("the hit", () -> GameScreen.penguinSprite.state == 2);
	}

	static void waitRoundEnd() throws InterruptedException
	{
		waitFor("the end of the round", () -> GameScreen.penguinSprite.state == 5);
	}

	interface Condition
	{
		boolean holds();
	}

	static void waitFor(String what, Condition c) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 15000;
		while (!c.holds())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (state " + StateManager.currentState + ")");
			Thread.sleep(5);
		}
	}

	static void waitState(int state) throws InterruptedException
	{
		waitFor("state " + state, () -> StateManager.currentState == state);
	}

	static void keyDown(int action) throws InterruptedException
	{
		GameCanvas.instance.keyPressed(GameCanvas.instance.getKeyCode(action));
		waitFor("the key press", () -> !GameCanvas.keyPending);
	}

	static void keyUp(int action) throws InterruptedException
	{
		GameCanvas.instance.keyReleased(GameCanvas.instance.getKeyCode(action));
		waitFor("the key release", () -> !GameCanvas.releasePending);
	}

	static void press(int action) throws InterruptedException
	{
		keyDown(action);
		keyUp(action);
	}

	static void command(Command c) throws InterruptedException
	{
		GameCanvas.instance.commandAction(c, GameCanvas.instance);
		waitFor("the command", () -> !GameCanvas.commandPending);
	}

	/** Gives the Back command and waits for the state it leads to. */
	static void back(int state) throws InterruptedException
	{
		command(GameMIDlet.menuCommands[2]);
		waitState(state);
	}

	/**
	 * Runs r on the display's event thread, where the game's frames and paints run, and waits for
	 * it: game code that uses GameMIDlet's scratch fields must not run beside them.
	 */
	static void onEventThread(Runnable r) throws InterruptedException
	{
		Throwable[] failure = new Throwable[1];
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(GameMIDlet.instance).callSerially(() -> {
			try
			{
				r.run();
			}
			catch (Throwable t)
			{
				failure[0] = t;
			}
			done.countDown();
		});
		if (!done.await(15, TimeUnit.SECONDS))
			throw new AssertionError("timed out waiting for the event thread");
		if (failure[0] instanceof Error)
			throw (Error) failure[0];
		if (failure[0] != null)
			throw (RuntimeException) failure[0];
	}

	/** Moves the list selection to the item with this text and opens it. */
	static void choose(String item) throws InterruptedException
	{
		while (ListScreen.selected > 0)
			press(Canvas.UP);
		while (!ListScreen.getSelected().equals(item))
			press(Canvas.DOWN);
		press(Canvas.FIRE);
	}
}
