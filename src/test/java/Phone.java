import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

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
