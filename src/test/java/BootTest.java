import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.Test;

public class BootTest
{
	@Test
	public void firstStartShowsSplashThenNameBoxThenMenu() throws Exception
	{
		Phone.boot();
		assertEquals(1, StateManager.currentState);
		long shown = System.currentTimeMillis();

		// The splash ends by itself after four seconds, counted from start(): a first frame timed from
		// anything else would cut it short or stretch it. The record store is new, so the name box follows.
		Phone.waitState(2);
		long splash = System.currentTimeMillis() - shown;
		assertTrue("splash lasted " + splash + " ms", splash >= 3900 && splash < 5000);
		Phone.waitFor("the name box", () -> Display.getDisplay(GameMIDlet.instance).getCurrent() == StateManager.nameInput);
		assertEquals(GameMIDlet.texts[13], StateManager.nameInput.getTitle());
		assertEquals(GameMIDlet.texts[28], StateManager.nameInput.getString());

		StateManager.nameInput.setString("Tester");
		Phone.command(new Command(GameMIDlet.texts[6], Command.OK, 1));
		Phone.waitState(3);
		assertEquals("TESTER", GameMIDlet.playerName);
		Phone.waitFor("the canvas", () -> Display.getDisplay(GameMIDlet.instance).getCurrent() == GameCanvas.instance);
		assertEquals(6, ListScreen.items.size());
		for (int i = 0; i < 6; i++)
			assertEquals(GameMIDlet.texts[i], ListScreen.items.elementAt(i));

		// Pausing stops the frame loop; resuming lets it go on.
		GameMIDlet.instance.pauseApp();
		Thread.sleep(100);
		long frame = GameCanvas.lastTime;
		Thread.sleep(2000);
		assertEquals(frame, GameCanvas.lastTime);
		GameMIDlet.instance.startApp();
		Phone.waitFor("a new frame", () -> GameCanvas.lastTime > frame + 2000);
	}
}
