import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RoundTest
{
	@Test
	public void hitRoundScoresPlacesAndMenuShowsBest() throws Exception
	{
		Phone.menu();
		Phone.hit();
		Phone.waitRoundEnd();
		int score = GameScreen.score;
		assertTrue(score > 0);
		assertTrue("rank " + GameScreen.rank, GameScreen.rank > 0 && GameScreen.showHighScore);
		boolean stored = false;
		GameMIDlet.openEnumeration();
		while (GameMIDlet.readNextRecord() != -1)
			stored |= GameMIDlet.score / 100 == score && GameMIDlet.userName.equals(GameMIDlet.playerName);
		assertTrue(stored);

		// FIRE starts again: the penguin stands and the traces are cleared.
		Phone.press(Canvas.FIRE);
		Phone.waitFor("the reset", () -> GameScreen.penguinSprite.state == 0);
		for (int i = 0; i < GameScreen.tracePositions.length; i++)
			assertEquals(150000, GameScreen.tracePositions[i]);

		// Back returns to the main menu, whose yeti draws the best score with the digits.
		assertTrue(GameScreen.bestScore > 0);
		Phone.back(3);
		assertNotNull(GameMIDlet.images[GameMIDlet.digitImageIndex]);
		Phone.onEventThread(() ->
			StateManager.paintState(Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight).getGraphics()));
	}

	@Test
	public void missedSwingLandsWithoutPlacing() throws Exception
	{
		Phone.menu();
		Phone.launch();
		Phone.waitFor("the landing", () -> GameScreen.penguinSprite.state == 3);
		Phone.waitRoundEnd();
		assertEquals(0, GameScreen.rank);
		assertFalse(GameScreen.showHighScore);

		// The restart command starts again too.
		Phone.command(GameMIDlet.menuCommands[0]);
		Phone.waitFor("the reset", () -> GameScreen.penguinSprite.state == 0);
		Phone.back(3);
	}

	@Test
	public void lateSwingStillThrowsThePenguinLeft() throws Exception
	{
		// The last swings that still hit meet the penguin below the middle of the yeti's pad.
		Phone.menu();
		Phone.hit(47000);
		int speed = GameScreen.penguinSprite.speed;
		int verticalSpeed = GameScreen.penguinSprite.verticalSpeed;
		assertTrue("speed " + speed + ", vertical " + verticalSpeed,
			speed < 0 && verticalSpeed > 0 && verticalSpeed <= Animator.bounceSpeed);
		Phone.back(3);
	}

	@Test
	public void frictionSlowsAGlide() throws Exception
	{
		// A centred hit sets the heading to the glide angle; it stays in the glide band for a while.
		Phone.menu();
		Phone.hit(43000);
		int speed = GameScreen.penguinSprite.speed;
		int touchdowns = GameScreen.traceIndex;
		Thread.sleep(200);
		int later = GameScreen.penguinSprite.speed;
		assertEquals(2, GameScreen.penguinSprite.state);
		assertEquals(touchdowns, GameScreen.traceIndex);
		assertTrue("heading " + Animator.heading + ", off the glide angle by " + Animator.angleDiff, Animator.angleDiff < GameMIDlet.intToFixed(23));
		assertTrue("speed " + speed + ", later " + later, Math.abs(later) < Math.abs(speed));
		Phone.back(3);
	}

	@Test
	public void leftAndRightTurnThePenguinOppositeWays() throws Exception
	{
		Phone.menu();
		Phone.hit();
		int spin = Animator.angularSpeed;
		Phone.keyDown(Canvas.LEFT);
		Thread.sleep(60);
		Phone.keyUp(Canvas.LEFT);
		int left = Animator.angularSpeed - spin;
		spin = Animator.angularSpeed;
		Phone.keyDown(Canvas.RIGHT);
		Thread.sleep(60);
		Phone.keyUp(Canvas.RIGHT);
		int right = Animator.angularSpeed - spin;
		assertTrue("left " + left + ", right " + right, left < 0 && right > 0);
		Phone.waitRoundEnd();
		Phone.back(3);
	}
}
