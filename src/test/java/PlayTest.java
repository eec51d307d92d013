/*
 * Plays whole levels through Phone in the running emulator, with the game loop live. Each test
 * starts a level, often swaps in its own object table with Phone.table, taps or holds keys, and
 * waits on the game's statics and actors. A table row is four ints, and a row of -1 ends it. The
 * expected numbers rest on difficulty 0 and no cheats, which the setup restores before each test.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

// jobs 6 to 10 and 12 to 14: playing the levels
public class PlayTest {
	@Before
	public void recruit() {
		// The statics carry over between tests in this process, so each test starts as a recruit
		// with no cheats.
		GameWorld.difficulty = GameWorld.rankStep = GameWorld.cheatLevel = 0;
	}

	// does the actor's frame change within nine ticks?
	static boolean blinks(GameWorld actor) throws Exception {
		// Polls every 5 ms until nine ticks pass, about 450 ms at 20 ticks a second, and returns
		// on the first frame change.
		int frame = actor.frameIndex;
		int end = Phone.midlet.tickTask.ticks + 9;

		while (Phone.midlet.tickTask.ticks < end) {
			if (actor.frameIndex != frame)
				return true;

			Thread.sleep(5);
		}

		return false;
	}

	@Test
	public void job6HeroTurnsWalksStopsAtWallsShootsAndTheViewFollows() throws Exception {
		GameWorld hero = Phone.play(10);
		GameCanvas screen = (GameCanvas) Display.getDisplay(Phone.midlet).getCurrent();

		// Level index 10 plays map 9, so loadMap has read chunk 10 of 1.bin.
		assertEquals(9, GameCanvas.loadedMap);
		assertEquals(91, Phone.find(1006).frameIndex);
		assertEquals(-3, Phone.find(1007).state);
		assertEquals(116, Phone.find(1008).frameIndex & ~1);
		assertTrue(Phone.texts().contains("pause|"));

		// left and right turn him, on and on while held
		Phone.down(Phone.RIGHT);
		// Heading 0 points along +x and 2 along +y, as RulesTest's direction table shows, so
		// holding right steps to 7 and then 0, and holding left goes back to 7.
		Phone.waitFor("a turn right", () -> hero.heading == 7);
		Phone.waitFor("another", () -> hero.heading == 0);
		Phone.up(Phone.RIGHT);
		Phone.down(Phone.LEFT);
		Phone.waitFor("a turn left", () -> hero.heading == 7);
		Phone.up(Phone.LEFT);

		// back from heading 6, down onto the wall under his start
		hero.heading = 6;
		Phone.down(Phone.DOWN);
		Phone.ticks(10);
		Phone.up(Phone.DOWN);
		assertEquals(799, hero.spriteY);
		// The view keeps the hero 120 pixels from its left edge, the middle of the 240-pixel
		// width, and 213 pixels from its top.
		assertEquals(hero.spriteY - 213, screen.viewY);
		assertEquals(hero.spriteX - 120, screen.viewX);

		Phone.tap(Phone.FIRE);
		// tap sleeps 80 ms in all, so the shot must exist within that time of the press.
		assertNotNull(Phone.find(1010));
		Phone.down(Phone.FIRE);
		Phone.waitFor("the shock wave", () -> hero.countSprites(1011) == 16);
		Phone.up(Phone.FIRE);

		hero.health = 40;
		Phone.waitFor("health coming back", () -> hero.health > 40);
	}

	@Test
	public void job7EnemiesHurtFireDropClimbOutAndGoUpInSmoke() throws Exception {
		GameWorld hero = Phone.play(0);

		hero.health = 30;
		// The door at (120, 280) has acted once its slot's flag reaches 99, and by then health 30
		// has come back to the full 64.
		Phone.table(120, 280, 0, 1023, -1, -1, -1, -1);
		Phone.waitFor("the door", () -> GameWorld.slotUsed[0] == 99);
		assertEquals(64, hero.health);

		// a spinner on the hero hurts him, scaled down on the lowest difficulty
		Phone.table(120, 280, 1, 1016, -1, -1, -1, -1);
		Phone.waitFor("the spinner", () -> hero.health < 64);
		assertEquals(64 - 3, hero.health);

		Phone.play(0);
		Phone.table(120, 232, 0, 1000, // a walker in the line of fire
				120, 150, 1, 1017, // a guard
				40, 56, 0, 1012, // a shooter
				200, 56, 64, 1005, // a roamer from difficulty 2 on
				-1, -1, -1, -1);
		Phone.waitFor("the table", () -> GameWorld.slotUsed[2] == 1);
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the walker in smoke", () -> GameWorld.slotUsed[0] == 99);
		assertNotNull(Phone.find(1002));
		// At difficulty 0 the roamer does not spawn, and its slot is marked 98 instead of 1.
		assertNull(Phone.find(1005));
		assertEquals(98, GameWorld.slotUsed[3]);
		Phone.waitFor("four guard shots", () -> hero.countSprites(1018) == 4);
		Phone.waitFor("a dropped walker", () -> Phone.find(1012).counter == 3);

		Phone.play(0);
		Phone.table(60, 230, 0, 1019, // a hatch
				200, 100, 0, 1005, // a roamer
				-1, -1, -1, -1);
		// subState 88 marks a walker that is still climbing out of the hatch.
		Phone.waitFor("a walker climbing out", () -> Arrays.stream(Phone.midlet.actors)
				.anyMatch(a -> a.activeSlot >= 0 && a.spriteType == 1000 && a.subState == 88));
		Phone.waitFor("the hatch closed", () -> GameWorld.slotUsed[0] == 98);
		Phone.waitFor("a roamer shot", () -> Phone.find(1003) != null);
	}

	@Test
	public void job8ShootingTheLastPickupWinsTheLevel() throws Exception {
		GameWorld hero = Phone.play(0);

		Phone.tap(Phone.FIRE);
		Phone.waitFor("one pickup left", () -> GameWorld.pickupCount == 1);
		Phone.tap(Phone.FIRE);
		// A phase of 1000 or more means the end-of-level message is showing.
		Phone.waitFor("the message", () -> GameWorld.phase >= 1000);
		String won = Phone.midlet.actors[hero.textSlot].pendingText;

		assertTrue(won, Arrays.asList("Bsector clear", "Bwell done, E", "Ball cells down",
				"Bthe ship is coming").contains(won));
		Phone.waitFor("the turret", () -> Phone.find(1013) != null);
		Phone.waitFor("the next briefing", () -> TheMidlet.currentState == 2);
		// A won level raises levelIndex and rankStep by one and leaves difficulty alone, the same
		// first step that RulesTest's rank table expects.
		assertEquals(1, GameWorld.levelIndex);
		assertEquals(1, GameWorld.rankStep);
		assertEquals(0, GameWorld.difficulty);
	}

	@Test
	public void job9HealthZeroLosesAndRestartsTheLevelWithItsMap() throws Exception {
		GameWorld hero = Phone.play(1);

		// Clearing the first tile proves the restart read the map again, since loadMap skips a map
		// it takes to be loaded already.
		GameCanvas.tileMap[0] = 0;
		hero.health = 0;
		Phone.waitFor("the message", () -> GameWorld.phase >= 1000);
		String lost = Phone.midlet.actors[hero.textSlot].pendingText;

		assertTrue(lost, Arrays.asList("Bmission failed", "Byou are down", "Bback to the start",
				"Btry again, soldier").contains(lost));
		Phone.waitFor("the restart", () -> GameWorld.phase == 1 && hero.health == 64);
		assertEquals(3, TheMidlet.currentState);
		assertEquals(1, GameWorld.levelIndex);
		assertEquals(1, GameCanvas.tileMap[0]);
	}

	@Test
	public void job10PauseFreezesResumesAndLeaves() throws Exception {
		Phone.play(0);
		GameWorld pickup = Phone.find(1014);

		Phone.tap(Phone.RIGHT_SOFT);
		// Pause state 2 shows two 3010 actors and the paused texts, and the pickup's frame then
		// stays still.
		assertEquals(2, GameWorld.pauseState);
		assertEquals(2, pickup.countSprites(3010));
		assertTrue(Phone.texts().contains("Lpaused|Lno "));
		assertFalse(blinks(pickup));

		Phone.tap(Phone.RIGHT_SOFT);
		assertEquals(0, GameWorld.pauseState);
		assertFalse(Phone.texts().contains("paused"));
		assertTrue(blinks(pickup));

		// From the running game, right soft pauses and left soft then leaves for the title.
		Phone.tap(Phone.RIGHT_SOFT, Phone.LEFT_SOFT);
		Phone.waitFor("the title", () -> TheMidlet.currentState == 1);
	}

	@Test
	public void job12NoSoundDeviceLeavesTheGamePlayingOnLoud() throws Exception {
		// Loud is musicLevel 0, so playSound tries the emulator's player; any exception there is
		// caught, and the game should go on updating.
		GameWorld.musicLevel = 0;
		GameWorld hero = Phone.play(0);

		Phone.tap(Phone.FIRE);
		Phone.waitFor("a kill", () -> GameWorld.pickupCount == 1);
		// tickCount must still rise two ticks later, with the level neither won nor lost and the
		// hero unhurt.
		int updates = GameWorld.tickCount;

		Phone.ticks(2);
		assertTrue(GameWorld.tickCount > updates);
		assertEquals(0, GameWorld.phase);
		assertEquals(64, hero.health);
	}

	@Test
	public void job13CheatsWinSkipSpeedUpAndProtect() throws Exception {
		GameWorld hero = Phone.play(0);

		// Keying 8, 1, 2, 3 in turn raises cheatLevel by one; left soft then adds three steps of
		// 65536 to the base 81920, 278528 in all.
		Phone.tap(Canvas.KEY_NUM8, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3);
		assertEquals(1, GameWorld.cheatLevel);
		Phone.tap(Phone.LEFT_SOFT);
		assertEquals(81920 + 3 * 65536, hero.speed);

		// Key 1 wins the level and key 0 skips it; both lead to the next briefing with levelIndex
		// one higher.
		Phone.tap(Canvas.KEY_NUM1);
		Phone.waitFor("the won level", () -> TheMidlet.currentState == 2);
		assertEquals(1, GameWorld.levelIndex);

		Phone.play(1);
		Phone.tap(Canvas.KEY_NUM0);
		Phone.waitFor("the skipped level", () -> TheMidlet.currentState == 2);
		assertEquals(2, GameWorld.levelIndex);

		// the code again: its 1 wins the level, and the hero takes no damage
		Phone.play(2);
		Phone.tap(Canvas.KEY_NUM8, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3);
		assertEquals(2, GameWorld.cheatLevel);
		// Replaying keeps cheatLevel 2, under which a spinner on the hero leaves health at 64 for
		// 20 ticks, one second.
		Phone.play(2);
		Phone.table(120, 280, 1, 1016, -1, -1, -1, -1);
		Phone.waitFor("the spinner", () -> Phone.find(1016) != null);
		Phone.ticks(20);
		assertEquals(64, hero.health);
	}

	@Test
	public void job14NothingMovesWhileTheScreenIsHidden() throws Exception {
		Phone.play(0);
		GameWorld pickup = Phone.find(1014);
		Display display = Display.getDisplay(Phone.midlet);
		Displayable screen = display.getCurrent();

		// Showing another screen calls the canvas's hideNotify, which sets lockCount; showNotify
		// clears it again when the canvas comes back.
		display.setCurrent(new Form("a call"));
		Phone.waitFor("the hidden screen", () -> !screen.isShown());
		assertFalse(blinks(pickup));

		display.setCurrent(screen);
		Phone.waitFor("the screen", () -> screen.isShown());
		assertTrue(blinks(pickup));
	}
}
