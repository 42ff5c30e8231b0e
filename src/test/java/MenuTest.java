/*
 * Three tests drive the booted game through Phone from the main menu: the local high-score list,
 * the help page and the options screens. They share one game per JVM and its static fields, so
 * each test starts with Phone.menu() and, except the last, goes back to state 3. A round played
 * earlier in the JVM can already sit in the record store, which the list test allows for.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The options test ends with Exit, which stops the game, so it runs last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
	@Test
	public void localListHoldsScoresBestFirstAndScrolls() throws Exception
	{
		Phone.menu();
		Phone.hit();
		Phone.waitRoundEnd();
		// GameScreen.score counts tenths, the unit the list loop below compares it in.
		int played = GameScreen.score;
		Phone.back(3);

		Phone.choose(GameMIDlet.texts[1]);
		Phone.waitState(5);
		Phone.choose(GameMIDlet.texts[8]);
		Phone.waitState(6);
		// A placing score replaced the lowest: five records, each a rank and name line, a score line
		// and an empty line, best first.
		assertEquals(15, ListScreen.items.size());
		assertEquals("1. " + GameMIDlet.texts[28], ListScreen.items.elementAt(0));
		assertEquals("323.5", ListScreen.items.elementAt(1));
		assertEquals("", ListScreen.items.elementAt(2));
		// Starting at the largest int lets the first row pass; equal neighbouring scores also
		// pass.
		int last = Integer.MAX_VALUE;
		boolean found = false;
		for (int i = 0; i < 5; i++)
		{
			assertTrue(((String) ListScreen.items.elementAt(3 * i)).startsWith((i + 1) + ". "));
			// "323.5" becomes 3235; rounding keeps a floating error from giving 3234.
			int tenths = (int) Math.round(10 * Double.parseDouble((String) ListScreen.items.elementAt(3 * i + 1)));
			assertTrue(tenths <= last);
			last = tenths;
			found |= tenths == played;
		}
		assertTrue(found);

		// From the top, two DOWN presses give scrollTop 2, so each press scrolls one row; twenty
		// more stop at 15 minus visibleRows, the last full page.
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.DOWN);
		assertEquals(2, ListScreen.scrollTop);
		Phone.press(Canvas.UP);
		assertEquals(1, ListScreen.scrollTop);
		for (int i = 0; i < 20; i++)
			Phone.press(Canvas.DOWN);
		assertEquals(15 - ListScreen.visibleRows, ListScreen.scrollTop);
		Phone.press(Canvas.FIRE);
		Phone.waitState(5);
		Phone.choose(GameMIDlet.texts[10]);
		Phone.waitState(3);
	}

	@Test
	public void helpPageWrapsToTheScreenAndScrolls() throws Exception
	{
		Phone.menu();
		Phone.choose(GameMIDlet.texts[3]);
		Phone.waitState(11);
		// More lines than fit, or the scroll check below would prove nothing.
		assertTrue(ListScreen.items.size() > ListScreen.visibleRows);
		int[] widths = new int[ListScreen.items.size()];
		// measureText uses GameMIDlet's scratch fields, so it runs where frames and paints run.
		Phone.onEventThread(() -> {
			for (int i = 0; i < widths.length; i++)
				widths[i] = GameMIDlet.measureText((String) ListScreen.items.elementAt(i));
		});
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < widths.length; i++)
		{
			String line = (String) ListScreen.items.elementAt(i);
			assertTrue(line, widths[i] <= GameCanvas.screenWidth);
			all.append(line).append(' ');
		}
		// Nothing is lost but the line breaks.
		assertEquals(GameMIDlet.texts[14].replace('$', ' ').replaceAll(" +", " "), all.toString().replaceAll(" +", " ").trim());
		Phone.press(Canvas.DOWN);
		assertEquals(1, ListScreen.scrollTop);
		Phone.press(Canvas.FIRE);
		Phone.waitState(3);
	}

	@Test
	public void optionsStoreNameAndLanguageAndExitSavesThem() throws Exception
	{
		Phone.menu();
		Phone.choose(GameMIDlet.texts[2]);
		Phone.waitState(8);
		Phone.choose(GameMIDlet.texts[11]);
		Phone.waitState(9);
		StateManager.nameInput.setString("Neo");
		Phone.command(new Command(GameMIDlet.texts[6], Command.OK, 1));
		Phone.waitState(8);
		assertEquals("NEO", GameMIDlet.playerName);

		// Choosing the second language re-reads the texts and relabels the commands.
		Phone.choose(GameMIDlet.texts[12]);
		Phone.waitState(10);
		assertEquals("ENGLISH", ListScreen.items.elementAt(0));
		Phone.choose("FRANCAIS");
		// Both are awaited, since the texts change before the state returns to 10.
		Phone.waitFor("the language list again", () -> "JOUER".equals(GameMIDlet.texts[0]) && StateManager.currentState == 10);
		assertEquals("RETOUR", GameMIDlet.menuCommands[2].getLabel());
		assertEquals("RETOUR", ListScreen.items.lastElement());
		Phone.back(8);
		assertEquals("NOM", ListScreen.items.elementAt(0));
		Phone.back(3);
		assertEquals("JOUER", ListScreen.items.elementAt(0));

		// Exit saves language and name; the next start reads them back.
		while (!ListScreen.getSelected().equals(GameMIDlet.texts[5]))
			Phone.press(Canvas.DOWN);
		Phone.keyDown(Canvas.FIRE);
		Phone.waitState(16);
		// Record 1 holds two UTF strings: language, then name.
		RecordStore store = RecordStore.openRecordStore("yeti1dc_settings", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		assertEquals("fr FRANCAIS", in.readUTF());
		assertEquals("NEO", in.readUTF());
		store.closeRecordStore();
		// Clearing the name and switching to English means only loadSettings can bring back NEO
		// and JOUER.
		GameMIDlet.playerName = null;
		GameMIDlet.selectLanguage("en");
		GameMIDlet.loadSettings();
		assertEquals("NEO", GameMIDlet.playerName);
		assertEquals("JOUER", GameMIDlet.texts[0]);
	}
}
