import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.AfterClass;
import org.junit.Test;

public class UploadTest
{
	static Process server;

	/** Starts the score server stand-in on the JAD's port, as the README does. */
	static void startServer() throws Exception
	{
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", "8765")
			.redirectErrorStream(true).start();
		assertTrue(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().startsWith("score server"));
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		if (server != null)
			server.destroyForcibly().waitFor();
	}

	/** Lowers every stored score and plays a round that hits, so it makes the top score. */
	static void playTopScore() throws Exception
	{
		// The enumeration follows changes, so every id is read before any record is changed.
		java.util.Vector ids = new java.util.Vector();
		GameMIDlet.openEnumeration();
		for (int id; (id = GameMIDlet.readNextRecord()) != -1; )
			ids.addElement(Integer.valueOf(id));
		for (int i = 0; i < ids.size(); i++)
			GameMIDlet.saveRecord(((Integer) ids.elementAt(i)).intValue(), "LOW", 100, false);
		Phone.hit();
		Phone.waitFor("the end of the round", () -> GameScreen.penguinSprite.state == 5);
		assertEquals(1, GameScreen.highScore);
	}

	static int pendingRecords()
	{
		int pending = 0;
		GameMIDlet.openEnumeration();
		while (GameMIDlet.readNextRecord() != -1)
			pending += GameMIDlet.pendingUpload ? 1 : 0;
		return pending;
	}

	static void openGlobalList() throws Exception
	{
		Phone.choose(GameMIDlet.texts[1]);
		Phone.waitState(5);
		Phone.choose(GameMIDlet.texts[9]);
		Phone.waitState(7);
	}

	@Test
	public void topScoreIsPostedOnLeavingTheRoundAndListedGlobally() throws Exception
	{
		Phone.menu();
		startServer();
		playTopScore();
		assertEquals(1, pendingRecords());
		int score = GameScreen.score;

		// Back goes through the upload, which posts the record and unmarks it, to the main menu.
		Phone.command(GameMIDlet.menuCommands[2]);
		Phone.waitState(13);
		Phone.waitState(3);
		assertEquals(0, pendingRecords());

		openGlobalList();
		assertEquals("1. " + GameMIDlet.playerName, ListScreen.items.elementAt(0));
		assertEquals((score / 10) + "." + (score % 10), ListScreen.items.elementAt(1));
		Phone.command(GameMIDlet.menuCommands[2]);
		Phone.waitState(5);
		Phone.choose(GameMIDlet.texts[10]);
		Phone.waitState(3);
	}

	@Test
	public void failedUploadOffersRetryAndBack() throws Exception
	{
		Phone.menu();
		if (server != null)
			stopServer();

		// With the server down the global list says so.
		openGlobalList();
		assertEquals(GameMIDlet.texts[27], ListScreen.items.elementAt(0));
		Phone.command(GameMIDlet.menuCommands[2]);
		Phone.waitState(5);
		Phone.choose(GameMIDlet.texts[10]);
		Phone.waitState(3);

		playTopScore();
		Phone.command(GameMIDlet.menuCommands[2]);
		Phone.waitState(14);
		assertEquals(1, pendingRecords());

		// Retry fails again while the server is down; once it is up, Retry posts the record.
		Phone.command(GameMIDlet.menuCommands[3]);
		Phone.waitState(13);
		Phone.waitState(14);
		startServer();
		Phone.command(GameMIDlet.menuCommands[3]);
		Phone.waitState(3);
		assertEquals(0, pendingRecords());

		// Back leaves the failed upload for the main menu, the record still pending.
		stopServer();
		playTopScore();
		Phone.command(GameMIDlet.menuCommands[2]);
		Phone.waitState(14);
		Phone.command(GameMIDlet.menuCommands[2]);
		Phone.waitState(3);
		assertEquals(1, pendingRecords());
	}
}
