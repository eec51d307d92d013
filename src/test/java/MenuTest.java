import static org.junit.Assert.*;

import org.junit.Test;

// jobs 3, 4 and 5: the title menu, the options and the briefing
public class MenuTest {
	static GameWorld title() throws Exception {
		Phone.title();
		return Phone.actor(0);
	}
	@Test
	public void job3TitleOffersContinueOnlyAfterAWonLevelAndSelectsWithTheCursor() throws Exception {
		GameWorld.levelIndex = 0;
		GameWorld menu = title();

		// Without a won level the menu has three entries. With one, "continue game" comes first
		// and makes four.
		assertEquals(3, menu.itemCount);
		assertFalse(Phone.texts().contains("continue game"));

		GameWorld.levelIndex = 2;
		menu = title();
		assertEquals(4, menu.itemCount);
		assertTrue(Phone.texts().startsWith("Bcontinue game|Bstart new game|"));

		// down to "options and help": the figure walks, steps forward and fires at the wall
		Phone.select(2);
		Phone.waitFor("a shot", () -> Phone.find(1010) != null);
		Phone.waitFor("the options", () -> Phone.actor(0).spriteType == 21);
	}

	@Test
	public void job4OptionsCycleRankAndNoiseShowHelpAndReturn() throws Exception {
		GameWorld.levelIndex = 0;
		title();
		Phone.select(1);
		Phone.waitFor("the options", () -> Phone.actor(0).spriteType == 21);
		// Rank 3 and noise 2 are the last values, so one choice each wraps both to 0.
		GameWorld.rank = 3;
		GameWorld.musicLevel = 2;

		Phone.select(0);
		Phone.waitFor("rank recruit", () -> Phone.texts().contains("Brank ) recruit"));
		Phone.select(1);
		Phone.waitFor("noise loud", () -> Phone.texts().contains("Bnoise ) loud"));
		assertEquals(0, GameWorld.rank);
		assertEquals(0, GameWorld.musicLevel);

		Phone.select(2);
		Phone.waitFor("the help", () -> TheMidlet.currentState == 2);
		Phone.waitFor("the first help page", () -> Phone.texts().contains("Bleft and right"));
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.waitFor("the title", () -> TheMidlet.currentState == 1
				&& Phone.actor(0).spriteType == 20);

		Phone.select(1);
		Phone.waitFor("the options", () -> Phone.actor(0).spriteType == 21);
		Phone.select(3);
		Phone.waitFor("the title", () -> Phone.actor(0).spriteType == 20);
	}

	@Test
	public void job5BriefingRevealsItsBlocksInTurnAndStartsTheLevel() throws Exception {
		GameWorld.levelIndex = 5;
		title();
		Phone.select(1);
		Phone.waitFor("the briefing", () -> TheMidlet.currentState == 2);
		// Entry 1, start new game, resets the level from 5 to 0.
		assertEquals(0, GameWorld.levelIndex);

		// the story page reveals letter by letter over its button rows
		Phone.waitFor("the story", () -> page().startsWith("Bthe year is 2031."));
		Phone.waitFor("letters", () -> Phone.actor(1).target > 3);
		// Fewer than 20 letters shown means the story is still being revealed.
		assertTrue(Phone.actor(1).target < 20);
		assertNotNull(Phone.find(1021));
		Phone.waitFor("continue", () -> Phone.texts().contains("|continue|"));

		// the level's block follows the story
		Phone.waitFor("the level's briefing", () -> page().startsWith(
				"Bsector 1: the loading yard."));
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.waitFor("the level", () -> TheMidlet.currentState == 3);

		// after a won level: the level's block, then a tip
		GameWorld.levelIndex = 12;
		Phone.enter(2);
		// Block 13 holds the tips that follow the level's block.
		assertEquals(13, GameWorld.nextBlock);
		Phone.waitFor("the level's briefing", () -> page().startsWith("Bsector 2:"));

		// after a difficulty rise: the promotion, then the level's block
		GameWorld.advanceFlag = true;
		Phone.enter(2);
		// After a rise, the next block is 3, the promotion.
		assertEquals(3, GameWorld.nextBlock);
		Phone.waitFor("the promotion", () -> page().startsWith("Bwell done, soldier."));
	}

	// the first line of the briefing page
	static String page() {
		// Null until the page has its text.
		String line = Phone.actor(1).pendingText;

		return line == null ? "" : line;
	}
}
