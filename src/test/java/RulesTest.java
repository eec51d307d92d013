/*
 * Checks single game rules by calling GameWorld and GameCanvas methods directly. The MIDlet is
 * paused once for the whole class, so no loop thread or timer changes the statics under a test.
 * Every test shares slot 0's actor and the canvas, and sets the statics it depends on itself. The
 * expected numbers come from the packed 1.bin and from the title map's 15x64 layout, which the
 * wall test reuses.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

// the rules the jobs rest on, called on the game's own objects with its loop stopped
public class RulesTest {
	static GameWorld world;
	static GameCanvas screen;

	@BeforeClass
	public static void stopTheLoop() throws Exception {
		Phone.title();
		// pauseApp ends the loop and cancels the timer, so ticks stand still and a test can set
		// them by hand.
		Phone.midlet.pauseApp();
		// Gives the loop thread time to finish its last update and see that it has been stopped.
		Thread.sleep(200);
		world = Phone.actor(0);
		screen = (GameCanvas) Display.getDisplay(Phone.midlet).getCurrent();
	}

	@Test
	public void randomValuesStayBelowTheirLimit() {
		for (int limit : new int[] { 1, 2, 7, 8, 100, 8192, 40000 })
			for (int i = 0; i < 2000; i++) {
				int value = world.nextRandomBelow(limit);

				assertTrue(limit + ": " + value, value >= 0 && value < limit);
			}

		// A limit of zero or below yields 0 rather than failing.
		assertEquals(0, world.nextRandomBelow(0));
		assertEquals(0, world.nextRandomBelow(-5));
	}

	@Test
	public void textControlCodesAndBlocks() {
		// The expected line depends on difficulty 2 and rankStep 1, which the control codes in the
		// text read.
		GameWorld.difficulty = 2;
		GameWorld.rankStep = 1;
		int slot = world.addText(10, "rank: E FCZYW!", 0, 0);

		assertEquals("rank: captain >>00!", Phone.actor(slot).pendingText);
		Phone.actor(slot).activeSlot = -1;

		// With the timer cancelled, the tick value set here picks which character D gives: 4 gives
		// %, 3 gives $.
		Phone.midlet.tickTask.ticks = 4;
		assertEquals("%", Phone.actor(world.addText(10, "D", 0, 0)).pendingText);
		Phone.midlet.tickTask.ticks = 3;
		assertEquals("$", Phone.actor(world.addText(10, "D", 0, 0)).pendingText);

		assertTrue(world.readLine(0, 0).startsWith("the year is 2031."));
		assertEquals("sector 1: the loading yard. shoot the two power cells and wait for the"
				+ " drop ship.", world.readLine(2, 0));
		assertTrue(world.readLine(12, 0).startsWith("sector 11:"));
		assertTrue(world.readLine(13, 7).startsWith("tip: "));
		assertEquals("", world.readLine(13, 8));
		assertEquals("Bsector start", world.readLine(19, 3));

		// every character shows or is a control code, and every page wraps into at most four lines
		for (int block = 0; block < 20; block++)
			for (int line = 0; world.readLine(block, line).length() > 0; line++)
				for (char c : world.readLine(block, line).toCharArray())
					assertTrue(block + "/" + line + ": " + c, " ~BCDEFWYZ".indexOf(c) >= 0
							|| GameWorld.charGlyphs[c] >= 0);

		// layoutText returns true once the page lies past the block's end, and subCounter holds
		// the number of lines the page took.
		for (int block = 0; block <= 14; block++)
			for (int page = 0; !world.layoutText(block, page); page++)
				assertTrue(block + "/" + page, world.subCounter <= 4);
	}

	@Test
	public void framesUnpackAndCollisionBoxesComeFromTheirOwnFrame() {
		// frameTable holds seven ints per frame: image, x, y, width, height and hot spot x and y,
		// unpacked from the two words Pack writes. So frame 273 is image 7 at x 1008, y 0, 16 by
		// 16, with its hot spot at 8, 8.
		int[] hero = Arrays.copyOfRange(GameWorld.frameTable, 273 * 7, 274 * 7);

		assertArrayEquals(new int[] { 7, 1008, 0, 16, 16, 8, 8 }, hero);
		assertArrayEquals(new int[] { 7, 60, 20, 4, 4, 2, 2 }, Arrays.copyOfRange(
				GameWorld.frameTable, 305 * 7, 306 * 7));

		// frameOffsets holds four box ints per frame; frames 77 and 78 give a flat horizontal box
		// and a flat vertical box.
		assertArrayEquals(new int[] { -5, -5, 5, 5 }, box(274));
		assertArrayEquals(new int[] { -4, -4, 4, 4 }, box(126));
		assertArrayEquals(new int[] { -2, -2, 2, 2 }, box(275));
		assertArrayEquals(new int[] { -12, 0, 12, 0 }, box(77));
		assertArrayEquals(new int[] { -1, -12, 1, 12 }, box(78));
	}

	static int[] box(int frame) {
		return Arrays.copyOfRange(GameWorld.frameOffsets, frame * 4, frame * 4 + 4);
	}

	@Test
	public void wallShapesBlockTheirHalfOfTheTile() {
		// The title map's 15 by 64 size, so the collision layer starts at 15 * 64 = 960 in
		// tileMap.
		screen.mapWidth = 15;
		screen.mapHeight = 64;
		int corners[][] = { { 12, 3 }, { 3, 12 }, { 3, 3 }, { 12, 12 } };
		// shape, then blocked or not at the upper right, lower left, upper left, lower right
		int shapes[][] = { { 0, 0, 0, 0, 0 }, { 1, 1, 1, 1, 1 }, { 33, 1, 1, 1, 1 },
				{ 2, 1, 0, 0, 0 }, { 4, 0, 0, 0, 1 }, { 6, 0, 1, 0, 0 }, { 8, 0, 0, 1, 0 } };

		// Shapes 1 and 33 block the whole tile, the values Pack writes for 'o' and '#', while 2,
		// 4, 6 and 8 each block one corner only.
		for (int[] shape : shapes) {
			// Tile (1, 1) of the collision layer: 960 + 1 * 15 + 1 = 976.
			GameCanvas.tileMap[15 * 64 + 15 + 1] = (byte) shape[0];

			for (int i = 0; i < 4; i++) {
				// The shift applies after the addition, so corner (12, 3) puts the point at pixel
				// (28, 19), which is 28 << 16 = 1835008 in posX16.
				world.posX16 = 16 + corners[i][0] << 16;
				world.posY16 = 16 + corners[i][1] << 16;
				assertEquals("shape " + shape[0] + " corner " + i, shape[i + 1] == 1,
						world.hitsWall());
			}
		}
	}

	@Test
	public void directionsSplitTheCircleIntoEighths() throws Exception {
		Method direction = GameWorld.class.getDeclaredMethod("direction", int.class,
				int.class, int.class);
		int[][] vectors = { { 10, 0 }, { 10, 10 }, { 0, 10 }, { -10, 10 }, { -10, 0 },
				{ -10, -10 }, { 0, -10 }, { 10, -10 }, { 10, 3 }, { 3, 10 } };
		// Off-axis vectors round to the nearest eighth: (10, 3) gives heading 0 and (3, 10) gives
		// heading 2.
		int[] headings = { 0, 1, 2, 3, 4, 5, 6, 7, 0, 2 };

		direction.setAccessible(true);

		for (int i = 0; i < vectors.length; i++)
			assertEquals(Arrays.toString(vectors[i]), headings[i], direction.invoke(world,
					vectors[i][0], vectors[i][1], -1));
	}

	@Test
	public void rankStepsThenDifficultyRiseUpToGeneral() {
		GameWorld.levelIndex = GameWorld.difficulty = GameWorld.rankStep = 0;
		int[] steps = new int[45];
		int[] difficulties = new int[45];

		for (int i = 0; i < 45; i++) {
			// Each call raises levelIndex by one. The asserts below show difficulty rising at
			// calls 4, 11, 22 and 33, with rankStep wrapping to 0 each time, and difficulty then
			// staying at 4.
			world.onMenuChoice(1);
			steps[i] = GameWorld.rankStep;
			difficulties[i] = GameWorld.difficulty;
		}

		assertArrayEquals(new int[] { 1, 2, 3, 0, 1, 2, 3, 4, 4, 4, 0 }, Arrays.copyOf(steps, 11));
		assertArrayEquals(new int[] { 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 2 }, Arrays.copyOf(
				difficulties, 11));
		assertEquals(3, difficulties[21]);
		assertEquals(4, difficulties[32]);
		assertEquals(4, difficulties[44]);
		assertEquals(45, GameWorld.levelIndex);

		// Choice 0 leaves levelIndex alone and marks no map as loaded, so the next loadMap reads
		// its chunk again.
		world.onMenuChoice(0);
		assertEquals(45, GameWorld.levelIndex);
		assertEquals(-1, GameCanvas.loadedMap);
	}

	@Test
	public void tableEntriesSpawnWithin32PixelsOfTheViewAndGoBeyond48() {
		// With a 240 by 320 view at (100, 200), spawning reaches 32 pixels beyond it, x 68 to 372
		// and y 168 to 552; each pair of entries tests one edge and the pixel just past it.
		screen.viewX = 100;
		screen.viewY = 200;
		Phone.table(68, 300, 0, 1014, 67, 300, 0, 1014, 372, 300, 0, 1014, 373, 300, 0, 1014,
				200, 168, 0, 1014, 200, 167, 0, 1014, 200, 552, 0, 1014, 200, 553, 0, 1014, 200,
				300, 0, 20, -1, -1, -1, -1);
		world.spawnFromTable(256);

		// A flag of 1 marks a spawned entry; the ninth entry, type 20 in the middle of the view,
		// stays 0, and the cursor does not move.
		assertArrayEquals(new byte[] { 1, 0, 1, 0, 1, 0, 1, 0, 0 }, Arrays.copyOf(
				GameWorld.slotUsed, 9));
		assertEquals(0, GameWorld.cursor);

		GameWorld pickup = Phone.find(1014);

		// At 48 pixels left of the view the pickup is still kept; one pixel more frees its slot
		// and clears its table flag.
		pickup.spriteX = screen.viewX - 48;
		pickup.cullOutsideView();
		assertEquals(1, GameWorld.slotUsed[pickup.slotIndex]);
		pickup.spriteX--;
		pickup.cullOutsideView();
		assertEquals(0, GameWorld.slotUsed[pickup.slotIndex]);
		assertEquals(-1, pickup.activeSlot);
	}

	@Test
	public void damageScalesFromHalfToFullWithDifficulty() {
		int[] six = new int[5];

		// At difficulties 0 to 4, a value of 6 scales to 3, 4, 5, 6 and 6; at difficulty 0, zero
		// becomes 1 and 16 becomes 8.
		for (GameWorld.difficulty = 0; GameWorld.difficulty < 5; GameWorld.difficulty++)
			six[GameWorld.difficulty] = world.scaleFrames(6);

		assertArrayEquals(new int[] { 3, 4, 5, 6, 6 }, six);
		GameWorld.difficulty = 0;
		assertEquals(1, world.scaleFrames(0));
		assertEquals(8, world.scaleFrames(16));
	}

	@Test
	public void saveAndLoadKeepTheProgress() {
		GameWorld.levelIndex = 300;
		GameWorld.difficulty = 4;
		GameWorld.rankStep = 3;
		GameWorld.rank = 2;
		GameWorld.musicLevel = 1;
		// A round trip through the "save" record store, which Phone placed under a fresh temporary
		// user.home.
		Phone.midlet.saveGame();
		GameWorld.levelIndex = GameWorld.difficulty = GameWorld.rankStep = 0;
		GameWorld.rank = GameWorld.musicLevel = 0;
		Phone.midlet.loadSaveData();

		assertEquals(300, GameWorld.levelIndex);
		assertEquals(4, GameWorld.difficulty);
		assertEquals(3, GameWorld.rankStep);
		assertEquals(2, GameWorld.rank);
		assertEquals(1, GameWorld.musicLevel);
	}

	@Test
	public void keysSetTheirNumberAndBitWhileHeld() throws Exception {
		// Each row holds a key code, the expected keys[0] and the expected keyState. Arrows and
		// fire all count as key 11 and take their bit from their game action, the 5 key sets 32,
		// and the 0 and 8 keys set no bit.
		int[][] keys = { { Phone.RIGHT, 11, 1 }, { Phone.DOWN, 11, 2 }, { Phone.LEFT, 11, 4 },
				{ Phone.UP, 11, 8 }, { Phone.FIRE, 11, 16 }, { Canvas.KEY_NUM5, 5, 32 },
				{ Phone.RIGHT_SOFT, 16, 64 }, { Phone.LEFT_SOFT, 17, 128 }, { Canvas.KEY_NUM0, 10, 0 },
				{ Canvas.KEY_NUM8, 8, 0 } };

		for (int[] key : keys) {
			Phone.down(key[0]);
			assertEquals(key[1], GameCanvas.keys[0]);
			assertEquals(key[2], GameWorld.keyState);
			Phone.up(key[0]);
			// Release clears keys[0] because it still names this key, and clears the key's bit.
			assertEquals(0, GameCanvas.keys[0]);
			assertEquals(0, GameWorld.keyState);
		}
	}

	@Test
	public void paintOrdersTheActorsByDepth() {
		// serviceRepaints runs paint before it returns, so drawOrder is filled when the checks
		// start.
		screen.repaint();
		screen.serviceRepaints();
		int depth = Integer.MIN_VALUE;
		int i = 0;

		for (; GameCanvas.drawOrder[i] >= 0; i++) {
			GameWorld actor = Phone.actor(GameCanvas.drawOrder[i]);

			assertTrue(actor.activeSlot >= 0);
			assertEquals(i, actor.scanCenter);
			assertTrue(actor.posY16 + actor.depthOffset >= depth);
			depth = actor.posY16 + actor.depthOffset;
		}

		assertTrue(i > 1);
		// The first -1 comes right after the last sorted actor, so the sorted list's length equals
		// the number of active slots.
		assertEquals(i, 128 - Arrays.stream(Phone.midlet.actors).filter(a -> a.activeSlot < 0)
				.count());
	}
}
