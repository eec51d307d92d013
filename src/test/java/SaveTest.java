/*
 * Sets progress fields on the title screen and chooses entry 2 to close the midlet. It then
 * restarts and checks that those fields come back and that continuing opens the saved level.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// job 11: "exit game" saves and closes, the next start continues
public class SaveTest {
	@Test
	public void job11ExitSavesProgressAndTheNextStartContinuesThere() throws Exception {
		Phone.title();
		GameWorld.levelIndex = 5;
		GameWorld.difficulty = 2;
		GameWorld.rankStep = 1;
		GameWorld.rank = 3;
		GameWorld.musicLevel = 2;
		// Choosing this entry must end with exit code 123 before the restart.
		Phone.select(2);
		Phone.waitFor("the game closed", () -> TheMidlet.exitCode == 123);

		TheMidlet midlet = Phone.restart();
		Phone.waitFor("continue game", () -> Phone.texts().startsWith("Bcontinue game|"));
		assertEquals(5, GameWorld.levelIndex);
		assertEquals(2, GameWorld.difficulty);
		assertEquals(1, GameWorld.rankStep);
		assertEquals(3, GameWorld.rank);
		assertEquals(2, GameWorld.musicLevel);

		Phone.select(0);
		Phone.waitFor("the briefing", () -> TheMidlet.currentState == 2);
		Phone.tap(Phone.RIGHT_SOFT);
		// With levelIndex 5, the loaded map must be one less than levelOrder[5].
		Phone.waitFor("the saved level", () -> TheMidlet.currentState == 3
				&& GameCanvas.loadedMap == GameWorld.levelOrder[5] - 1);
		assertSame(midlet, Phone.midlet);
	}
}
