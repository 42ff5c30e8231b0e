import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Vector;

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
		Vector ids = new Vector();
		GameMIDlet.openEnumeration();
		for (int id; (id = GameMIDlet.readNextRecord()) != -1; )
			ids.addElement(Integer.valueOf(id));
		for (int i = 0; i < ids.size(); i++)
			GameMIDlet.saveRecord(((Integer) ids.elementAt(i)).intValue(), "LOW", 100, false);
		Phone.hit();
		Phone.waitRoundEnd();
		assertEquals(1, GameScreen.rank);
	}

	static int pendingRecords()
	{
		int pending = 0;
		GameMIDlet.openEnumeration();
		while (GameMIDlet.readNextRecord() != -1)
			pending += GameMIDlet.pendingUpload ? 1 : 0;
		return pending;
	}

	/** Opens High scores, then Global scores, and goes back to the main menu; returns the list. */
	static Vector globalList() throws Exception
	{
		Phone.choose(GameMIDlet.texts[1]);
		Phone.waitState(5);
		Phone.choose(GameMIDlet.texts[9]);
		Phone.waitState(7);
		Vector lines = (Vector) ListScreen.items.clone();
		Phone.back(5);
		Phone.choose(GameMIDlet.texts[10]);
		Phone.waitState(3);
		return lines;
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
		Phone.back(3);
		assertEquals(0, pendingRecords());

		Vector lines = globalList();
		assertEquals("1. " + GameMIDlet.playerName, lines.elementAt(0));
		assertEquals((score / 10) + "." + (score % 10), lines.elementAt(1));
	}

	@Test
	public void failedUploadOffersRetryAndBack() throws Exception
	{
		Phone.menu();
		if (server != null)
			stopServer();

		// With the server down the global list says so.
		assertEquals(GameMIDlet.texts[27], globalList().elementAt(0));

		playTopScore();
		Phone.back(14);
		assertEquals(1, pendingRecords());

		// Once the server is up, Retry posts the record.
		startServer();
		Phone.command(GameMIDlet.menuCommands[3]);
		Phone.waitState(3);
		assertEquals(0, pendingRecords());

		// Back leaves the failed upload for the main menu, the record still pending.
		stopServer();
		playTopScore();
		Phone.back(14);
		Phone.back(3);
		assertEquals(1, pendingRecords());
	}
}
