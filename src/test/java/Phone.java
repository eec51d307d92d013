import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

// Plays TheMidlet in MicroEmulator with the 240x320 skin, in this JVM, and hands keys to the game
// the way the phone does. Surefire gives each test class a JVM, and so a phone, of its own.
public class Phone {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	public static final int LEFT_SOFT = GameCanvas.LEFT_SOFT, RIGHT_SOFT = GameCanvas.RIGHT_SOFT;

	public static TheMidlet midlet;

	public static TheMidlet start() throws Exception {
		// the record store goes under user.home
		System.setProperty("user.home", Files.createTempDirectory("phone").toString());
		org.microemu.app.Main.main(new String[] { "--device", "org/microemu/device/large/device.xml",
				"--usesystemclassloader", "TheMidlet" });
		return started(null);
	}

	// the next start after the game closed, with the statics of a new process
	public static TheMidlet restart() throws Exception {
		// the emulator shows its launcher once the game has gone
		waitFor("the launcher", () -> !(MIDletBridge.getCurrentMIDlet() instanceof TheMidlet));
		// The statics outlive the closed MIDlet in this JVM, so they are reset to what a new
		// process would start with.
		TheMidlet.exitCode = TheMidlet.currentState = TheMidlet.pendingState = 0;
		Arrays.fill(TheMidlet.loadedFlags, -1);
		GameWorld.levelIndex = GameWorld.difficulty = GameWorld.rankStep = 0;
		GameWorld.rank = GameWorld.musicLevel = 0;

		// getInstance can't be called directly, so it is reached by reflection.
		Method common = Common.class.getDeclaredMethod("getInstance");
		common.setAccessible(true);
		((Common) common.invoke(null)).initMIDlet(true);
		return started(midlet);
	}

	static TheMidlet started(TheMidlet old) throws Exception {
		// The check against old keeps a restart from returning the instance that just closed.
		waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof TheMidlet
				&& MIDletBridge.getCurrentMIDlet() != old);
		return midlet = (TheMidlet) MIDletBridge.getCurrentMIDlet();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static void down(int keyCode) throws Exception {
		display().keyPressed(keyCode);
		// 40 ms gives the game loop a turn between key events.
		Thread.sleep(40);
	}

	public static void up(int keyCode) throws Exception {
		display().keyReleased(keyCode);
		Thread.sleep(40);
	}

	public static void tap(int... keyCodes) throws Exception {
		for (int keyCode : keyCodes) {
			down(keyCode);
			up(keyCode);
		}
	}

	public static void ticks(int n) throws Exception {
		// Counted from now: n more ticks.
		int end = midlet.tickTask.ticks + n;

		waitFor(n + " ticks", () -> midlet.tickTask.ticks >= end);
	}

	public interface Check {
		boolean holds();
	}

	public static void waitFor(String what, Check check) throws Exception {
		// Waits at most 30 seconds. The failure names the state and phase the game was in.
		long end = System.currentTimeMillis() + 30000;

		while (!check.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (state "
						+ TheMidlet.currentState + ", phase " + GameWorld.phase + ")");

			Thread.sleep(10);
		}
	}

	public static GameWorld actor(int slot) {
		return midlet.actors[slot];
	}

	// first active actor of the type, or null
	public static GameWorld find(int type) {
		for (GameWorld actor : midlet.actors)
			if (actor.activeSlot >= 0 && actor.spriteType == type)
				return actor;

		return null;
	}

	// the active texts, one string
	public static String texts() {
		StringBuilder all = new StringBuilder();

		for (GameWorld actor : midlet.actors)
			if (actor.activeSlot >= 0 && actor.spriteType == 99)
				all.append(actor.pendingText).append('|');

		return all.toString();
	}

	// the state switch of the game itself, as its menus use it
	public static void enter(int state) throws Exception {
		TheMidlet.pendingState = state;
		TheMidlet.exitCode = -1;
		// exitCode back at 0 shows the switch was taken, and firstFrame false shows the new state
		// has run once.
		waitFor("state " + state, () -> TheMidlet.exitCode == 0
				&& TheMidlet.currentState == state && !actor(0).firstFrame);
	}

	// from the start to the title menu, its entries shown
	public static TheMidlet title() throws Exception {
		if (midlet == null) {
			start();
			waitFor("the splash", () -> TheMidlet.currentState == 1 && !actor(0).firstFrame);
			// Eleven ticks pass before FIRE leaves the splash.
			ticks(11);
			tap(FIRE);
		} else
			enter(1);

		waitFor("the title", () -> actor(0).spriteType == 20 && find(1020) != null
				&& find(1020).subState == 11);
		return midlet;
	}

	// moves the cursor figure to entry n and selects it
	public static void select(int entry) throws Exception {
		waitFor("the cursor", () -> find(1020) != null
				&& find(1020).subState == 11);
		GameWorld cursor = find(1020);

		// Moves one step at a time and waits for the cursor to settle on subState 11, so no tap
		// lands while it moves.
		while (cursor.counter != entry) {
			int from = cursor.counter;

			tap(from < entry ? DOWN : UP);
			waitFor("the cursor", () -> cursor.counter != from && cursor.subState == 11);
		}

		tap(FIRE);
	}

	// the level's object table, as loadLevel would have set it
	public static void table(int... entries) {
		// Entries are four ints each, ended by four -1s. Clearing slotUsed lets every entry spawn
		// again.
		GameWorld.levelData = entries;
		GameWorld.cursor = 0;
		Arrays.fill(GameWorld.slotUsed, (byte) 0);
	}

	// level levelIndex, the hero under control and the ship that brought him gone
	public static GameWorld play(int levelIndex) throws Exception {
		title();
		GameWorld.levelIndex = levelIndex;
		enter(3);
		// Phase 0 with no 1013 left means the hero is playing and the ship has gone.
		waitFor("the hero", () -> GameWorld.phase == 0 && find(1013) == null);
		return actor(0);
	}
}
