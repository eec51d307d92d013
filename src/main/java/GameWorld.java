/*
 * Runs every on-screen object of the game as one class, from the intro, menus and level briefing
 * to the player, enemies, shots and text. Each instance lives in a slot of midlet.actors; update()
 * turns held keys into fresh-press bits, calls dispatchState on each active slot in slot order,
 * repaints, and then performs any requested program state switch. dispatchState picks an update
 * routine by spriteType, and paint picks text, bar, health or sprite drawing by state. Shared
 * static fields hold the frame and text data loaded from /1.bin, the level object table with its
 * slotUsed marks, the tick-driven timers and the player in hero (slot 0). Objects are created with
 * allocSprite, which takes the first free slot from searchStart, and are removed by setting
 * activeSlot to -1 or through release, whose code decides whether spawnFromTable may create them
 * again.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class GameWorld {
	/**
	 * Static, so every constructor call sets the canvas and midlet shared by all objects; the last
	 * one constructed wins.
	 */
	private static GameCanvas screen;
	private static TheMidlet midlet;

	public static StageData levels;

	// object parameters...
	public int spriteX; // x coord of sprite
	public int spriteY; // y coord of sprite
	public int speed; // movement speed of object
	/**
	 * Whole pixels are posX16 >> 16; moving routines add to these and copy the integer part into
	 * spriteX and spriteY, so steps of a fraction of a pixel add up over ticks.
	 */
	public int posX16; // 16.16 coords (for smooth movement)
	public int posY16;

	public int depthOffset; // added to posY16 for the draw order

	/**
	 * The player, enemies and menu cursor index cosTable and sinTable with heading * 2;
	 * projectiles and shock-wave parts keep a 0..15 heading and index the tables directly.
	 */
	public int heading; // direction 0..7
	/**
	 * 101, 102 and 103 are plus, minus and select passed to the menu cursor, 103 is also sent back
	 * to slot 0 once the cursor has fired, and 100 tells a pickup it was shot.
	 */
	public int pendingInput; // command sent by the menu cursor
	public boolean firstFrame; // object is just spawned
	public boolean positioned; // drawn relative to the scrolling view
	public boolean canTarget; // can be hit by projectiles
	public boolean isHidden;
	/**
	 * findHit and touchesType look at drawOrder entries just before and after this index; reset
	 * sets it to -1.
	 */
	public int scanCenter; // position in the draw order
	public int health; // value from 0..64

	/**
	 * update only runs slots whose value is 0 or more, and allocSprite takes the first slot with a
	 * negative value.
	 */
	public int activeSlot; // own slot index, -1 if free
	/**
	 * Entry i of levelData starts at levelData[i * 4]; release and releaseSlot use this index to
	 * mark slotUsed.
	 */
	public int slotIndex; // entry in the level data, -1 if none
	public int spriteType; // object type
	public int subState;
	public int lastSubState;
	public int counter;
	public int subCounter;
	public int sideValue;
	public int itemCount;
	public int textSlot; // slot with text
	public int pauseOffset;
	public int timeout;
	public int partner;
	public int target;

	public int frameIndex; // sprite frame, drawn if >0
	public int state; // draw mode
	public int animTick; // animation step
	public String pendingText; // text to draw

	/**
	 * Counted from type 1014 entries by loadLevel and lowered by updatePickup; reaching 0 calls
	 * showMessage.
	 */
	public static int pickupCount = 0; // number of pickups left on level
	public static int musicLevel = 0; // 0: loud, 1: quiet, 2: off
	public static int rank = 0; // 0: recruit, 1: corporal, 2: captain, 3: major

	public static int levelIndex = 0; // level to run
	/**
	 * Index 0..4 into difficultyEighths, and picks the rank word for the E mark in formatText;
	 * onMenuChoice raises it at most to 4.
	 */
	public static int difficulty = 0; // grows with levelIndex

	/**
	 * Counts won levels within the current difficulty, raised by onMenuChoice up to 4; the F mark
	 * in formatText prints it as a short symbol string, and at difficulty 0 it slows the health
	 * regain in updateGame.
	 */
	public static int rankStep = 0; // minor rank
	public static boolean newGame = false;
	public static boolean advanceFlag = false; // advance to new level
												// group..
	public static boolean helpRequested = false;

	public static int levelCount = 11; // normal levels

	public static GameWorld hero;
	/**
	 * Raised by one or two per tick at difficulty 0 in updateGame; health goes up when its low
	 * three bits equal 2.
	 */
	public static int bonusTicks; // add up to see when to give bonus

	/**
	 * Raised each time the cheatKeys sequence is typed; from 1 the test keys in updateGame work,
	 * from 2 on hits no longer lower hero.health.
	 */
	public static int cheatLevel = 0;
	public static int keyIndex = 0; // position in the cheat key sequence
	/**
	 * updateGame compares GameCanvas.keys[0] with cheatKeys[keyIndex] on each press; any wrong key
	 * sends keyIndex back to 0, and reaching the -1 end counts one completed sequence.
	 */
	public static int[] cheatKeys = { 8, 1, 2, 3, -1 };

	public static int screenWidth;
	/**
	 * allocSprite starts its scan here and then sets it back to 0, so callers set it right before
	 * each allocation they want placed higher, e.g. 80 for line strips or 100 for the briefing
	 * cursor.
	 */
	public static int searchStart = 0; // first slot to search when allocating
	/**
	 * Printed where the C mark appears in a text passed through formatText; valueY is printed for
	 * Y.
	 */
	public static int valueC = 0; // intermediate value for strings
	public static int valueY = 0;

	public static byte[] resourceBytes;
	public static long randomSeed;

	/**
	 * Frame f (1..306) starts at (f - 1) * 7: image index, source x, source y, width, height,
	 * hotspot x and hotspot y, as parseFrames fills them.
	 */
	public static int[] frameTable; // 7 ints per frame
	public static byte[] textData; // text chunk
	/**
	 * Held-key bits: in handleInput 1 and 4 turn and 8 and 2 step forward and back, 16 and 32 fire
	 * or select, 64 and 128 are the soft keys that update releases.
	 */
	public static int keyState;
	/**
	 * Bits pressed since the previous update, rebuilt at the top of update; menu and fire handling
	 * read this so a held key acts once.
	 */
	public static int keysDown;
	public static int keyEdge;
	public static int prevKeys;
	public static int pressedEdge;
	public static int keysAccum;
	public static int pauseGate;
	/**
	 * True for exactly one update each time tickTask.ticks changes; routines that move or count
	 * only when it is set run at the tick rate however often update is called.
	 */
	public static boolean tickFlag;
	public static int lastTimer;

	public static int activeCount;
	public static int tickCount; // number of updates
	public static int idleFrames;

	/**
	 * 0 running, 1 during the update in which pause was pressed, 2 after that; from 2 on update
	 * runs only slot 0.
	 */
	public static int pauseState; // are we in paused state?
	/**
	 * Level flow: updateGame sets 1 at start, the landing turret raises it to 2 and
	 * updateCountdown counts it to 21 before play runs at 0; showMessage sets 1000, from which
	 * updateCountdown and updateTurret run the level exit until it passes 2010.
	 */
	public static int phase; // generic counter for phase
								// management
	public static int[] frameOffsets; // collision box per frame
	/**
	 * One byte per levelData entry, cleared by loadLevel; spawnFromTable creates an entry only
	 * while its byte is 0, and release writes its code here.
	 */
	public static byte[] slotUsed = new byte[256]; // is levelData slot used
													// or not?
	public static int menuSelection = 0;
	public static int auxCounter = 0;

	/**
	 * formatText sets these from the W and B marks; drawText clears them before each draw, and
	 * truncateFlag limits how many characters appear.
	 */
	public static int wordFlag; // set by control chars in text
	public static int lineFlag;
	public static int truncateFlag;

	public static int scratch = 0;
	public static int scratchB = 0;
	public static int[] zeroPair = { 0, 0 };
	public static int[] zeroPairB = { 0, 0 };

	public static int idleTicks = 0;
	public static int fireDelay = 28;
	/**
	 * Start tick for timerElapsed, shared by every object that calls it; each true result restarts
	 * it, and layoutText resets it when a page is laid out.
	 */
	public static int lastInputTime; // timer value at last input

	/**
	 * 16.16 cosines for 16 directions. Moves use (table >> 8) * (speed >> 7), which stays inside
	 * int range and gives a 16.16 step twice the speed: at index 0 with speed 81920 that is 256 *
	 * 640 = 163840, two and a half pixels.
	 */
	public static int[] cosTable = { 65536, 60547, 46340, 25079, 0,
			-25079, -46340, -60547, -65536, -60547, -46340, -25079, 0,
			25079, 46340, 60547 };

	/**
	 * Same layout a quarter turn ahead; positive values move down the screen, so heading 2 (index
	 * 4) moves straight down.
	 */
	public static int[] sinTable = { 0, 25079, 46340, 60547, 65536,
			60547, 46340, 25079, 0, -25079, -46340, -60547, -65536,
			-60547, -46340, -25079 };

	// ascii -> gfx
	public static byte[] charGlyphs = { -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, 99, 45, -1, 41, 39, 40,
			-1, 44, 46, 47, -11, 38, 48, 37, 42, -1, 26, 27, 28, 29, 30,
			31, 32, 33, 34, 35, 36, -1, 49, 36, 50, 43, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, 39, -1, 40, 49, -1, -1, 0,
			1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17,
			18, 19, 20, 21, 22, 23, 24, 25, -14, -1, -1, -1, -1 };

	/**
	 * Filled by buildCharTable at fontIndex * 128 + character code; -1 means nothing is drawn for
	 * that character.
	 */
	public static int[] charFrames = new int[256]; // glyph frame per font and character
	public static int[] charAdvances = new int[256]; // advance per font and character

	public static int[] charBase = { 11, 11 }; // first glyph frame per font
	public static int[] charFixedWidth = { 6, 3 }; // space width per font
	public static int[] lineSpacing = { 14, 8 }; // spacing between lines

	public static int fontIndex = 0;
	public static int idleFramesUnused;
	public static int textState; // step of the text animation
	/**
	 * Frames 68 + value placed side by side along the bottom of the briefing screen by
	 * updateLevelSelect; -1 ends the list.
	 */
	public static int[] menuSequence = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1,
			1, 1, 2, -1 };
	public static int textBlock; // text block the briefing shows
	public static int nextBlock; // block shown after it, -1 if none
	public static int blockPage; // page of textBlock shown
	public static long lastStepTime;

	/**
	 * 24 triples then -1, read at step * 3 by the intro logo pieces: two bytes placeAtSpawn turns
	 * into offsets from the hero, then the piece number placeLogoPiece compares with its spriteX.
	 */
	public static byte[] hitTable = { -45, -51, 0, -40, -51, 0, -34,
			-49, 0, -29, -46, 0, -22, -43, 1, -16, -39, 1, -10, -35, 1,
			-3, -30, 2, 4, -25, 2, 9, -18, 2, 13, -11, 3, 19, -16, 3,
			26, -21, 3, 33, -24, 4, 41, -27, 4, 50, -29, 4, 57, -30, 5,
			63, -28, 5, 69, -25, 5, 73, -22, 5, 78, -18, 6, 83, -14, 6,
			88, -8, 6, 93, 1, 7, -1 };

	/**
	 * Set on the first splash, so later visits to updateSplash go straight to the title menu.
	 */
	private static int titleShown = 0;
	/**
	 * Multipliers in eighths for scaleFrames, one per difficulty 0..4.
	 */
	private static int[] difficultyEighths = { 4, 5, 6, 7, 8 };

	// animation offsets
	public static int[] animTable = { 0, 1, 2, 3, 4, 5, 6, 7, 3, 2, 0,
			1, 2, 3, 4, 4, 3, 2, 1, 0, 0, 2, 4, 6, 7, 7, 3, 2, 1, 0 };

	/**
	 * Written by hitsWall: the raw map value, or 1 when a sloped tile blocks the point;
	 * projectiles stop only on a value of 33.
	 */
	public static int tileCode;
	/**
	 * handleInput sets moveLatch on a fresh direction press, which makes the next tick skip its
	 * held-key repeat so a tap moves once; stepTrigger is true on ticks that may repeat.
	 */
	public static boolean moveLatch;
	public static boolean stepTrigger;

	/**
	 * loadLevel maps levelIndex % levelCount through this to a 1-based map number, e.g. levelIndex
	 * 0 gives 11, which is map 10.
	 */
	public static int[] levelOrder = { 11, 4, 7, 5, 3, 1, 6, 2, 8, 9,
			10 }; // follow certain order
	public static int cheatStep = 0;

	public static int cursor; // next level data entry to check

	/**
	 * Four ints per object: x, y, the start state (the heading for the player) and type. A
	 * negative x ends the table for spawnFromTable; loadLevel stops at an x of 0 or less.
	 */
	public static int[] levelData; // big objects table

	/**
	 * Stores midlet and screen in the static fields shared by all objects.
	 */
	public GameWorld(TheMidlet midlet, GameCanvas screen) {
		GameWorld.midlet = midlet;
		GameWorld.screen = screen;

		screenWidth = 320;
	}

	public void update() {
		// release the states of left and right softmenu button
		if ((keysDown & 128) > 0) {
			// A soft key reported as pressed in the previous update is cleared from keyState and
			// GameCanvas.keys, so its press is seen in one update only.
			keyState &= 127;
			GameCanvas.keys[17] = 0;
		}
		if ((keysDown & 64) > 0) {
			keyState &= 191;
			GameCanvas.keys[16] = 0;
		}

		// state changes from lowest... (normalized pattern)
		keysDown = keyState & (keyState ^ screen.lastKeyState);
		// keysDown keeps bits set now but not last time, e.g. keyState 1010 with last 0010 gives
		// 1000; saving lastKeyState after that makes the next update compare against this one.
		screen.lastKeyState = keyState;
		// Same fresh-press test for keyEdge, giving pressedEdge.
		pressedEdge = keyEdge & (keyEdge ^ prevKeys);
		prevKeys = keyEdge;

		keysAccum |= keysDown; // for dialog boxes...

		pauseGate = 0;

		tickFlag = false;

		if (lastTimer != midlet.tickTask.ticks) {
			lastTimer = midlet.tickTask.ticks;
			tickFlag = true;
		}

		activeCount = 0;
		tickCount++;

		// While paused (pauseState 2 or more) only slot 0 runs, so every other object freezes in
		// place.
		int maxSlot = 128;

		if (pauseState > 1)
			maxSlot = 1;

		// Slots run in ascending order, so an object allocated during this loop in a higher slot
		// gets its first update in the same pass, and one in a lower slot waits for the next
		// update.
		for (int i = 0; i < maxSlot; i++) {
			if (midlet.actors[i].activeSlot >= 0 && pauseGate == 0) {
				midlet.actors[i].dispatchState();
				activeCount++;
			}
		}

		if (pauseGate == 0)
			idleFrames++;

		// serviceRepaints waits for the queued paint to finish, so the frame is drawn before any
		// state switch below.
		if (pauseGate == 0 && screen != null && screen.isShown()
				&& midlet != null) {
			screen.repaint();
			screen.serviceRepaints();
		}

		// exitCode -1 is the request to switch state; it is cleared only after startState, so a
		// state that sets it again while starting stays pending for the next update.
		if (TheMidlet.exitCode == -1) {
			TheMidlet.currentState = TheMidlet.pendingState;
			midlet.startState(TheMidlet.currentState);
			TheMidlet.exitCode = 0;
			screen.loopDelay = 5;
		}
	}

	/**
	 * Linear congruential generator: the multiply wraps modulo 2^64 in the long, and bits 16..30
	 * give a value 0..32767.
	 */
	public int nextRandom() {
		randomSeed = randomSeed * 22695477L + 1;

		return (int) (randomSeed >> 16 & 0x7FFFL);
	}

	/**
	 * Limits of 0 or less give 0. A draw at or above the limit is masked with ever smaller
	 * all-ones masks until it fits; with limit 8 a draw of 13 stays 13 through the mask 15 and
	 * becomes 13 & 7 = 5.
	 */
	public int nextRandomBelow(int limit) {
		int bitmask = 0x7FFFFFFF;

		if (limit > 0) {
			int random = nextRandom();

			if (random < limit)
				return random;
			else
				do {
					random = random & bitmask;
					bitmask >>= 1;
				} while (random >= limit);

			return random;
		} else
			return 0;
	}

	// little endian -> int
	public int readIntLE(int index) {
		// Needs resourceBytes loaded and index + 3 inside it; bytes 16, 1, 0, 0 give 16 + 256 =
		// 272.
		return (resourceBytes[index] & 0xff) // byte 1
				+ ((resourceBytes[index + 1] & 0xff) << 8) // byte 2
				+ ((resourceBytes[index + 2] & 0xff) << 16)
				+ ((resourceBytes[index + 3] & 0xff) << 24);
	}

	// 1.bin starts with an index of (offset, length) pairs for its chunks
	public byte[] loadChunk(int id) {
		byte[] bytes = null;
		InputStream in = null;
		int offset = 0;
		int i = 0;

		// The first 200 bytes of /1.bin are read once and kept as the index, so chunk ids 0..24
		// can be looked up; entry id holds the chunk's offset, then its length.
		if (resourceBytes == null)
			resourceBytes = loadResource("/1.bin", 200);

		offset = id * 8;

		try {
			in = getClass().getResourceAsStream("/1.bin");
			// The stream is reopened for every chunk and read from its start, since only forward
			// skipping is used.
			bytes = new byte[readIntLE(offset + 4)];

			// skip may skip fewer bytes than asked, so it goes on until the chunk's offset is
			// reached or it skips nothing.
			int left = readIntLE(offset + 0);

			while (left > 0 && (i = (int) in.skip(left)) > 0)
				left -= i;

			int len = 0;

			// read may return fewer bytes than asked, so it repeats until the chunk length is
			// reached or the stream ends.
			do {
				i = in.read(bytes, len, readIntLE(offset + 4) - len);
				len += i;
			} while (i != -1 && len < readIntLE(offset + 4));

			in.close();
		} catch (Exception ex) {
			// Any exception, such as a missing resource, makes the whole load return null.
			bytes = null;
		}

		return bytes;
	}

	public byte[] loadResource(String name, int size) {
		// Reads at most size bytes from the start of the resource into a new array of exactly that
		// size; a shorter resource leaves the rest zero.
		byte[] bytes = null;
		InputStream in = null;
		int i = 0;

		try {
			in = getClass().getResourceAsStream(name);
			bytes = new byte[size];

			int len = 0;

			do {
				i = in.read(bytes, len, size - len);
				len += i;
			} while (i != -1 && len < size);

			in.close();
		} catch (Exception ex) {
			bytes = null;
		}

		return bytes;
	}

	public void reset() // clear all variable fields
	{
		// Used by allocSprite before filling a slot. Fields such as heading, health, speed,
		// partner, sideValue, itemCount, timeout and posX16 are not touched, so they keep the
		// slot's previous values until the new object's first frame sets them.
		pendingInput = 0;
		depthOffset = 0;
		subState = 0;
		animTick = 0;
		frameIndex = 0;
		subCounter = 0;
		counter = 0;
		spriteY = 0;
		spriteX = 0;
		posY16 = 655294464;
		scanCenter = -1;
		state = -1;
		activeSlot = -1;
		pendingText = null;
		firstFrame = true;
		positioned = false;
		canTarget = false;
		isHidden = false;
		slotIndex = -1;
	}

	public int allocSprite(int type, int aState, int aX, int aY) {
		// Returns the slot taken, or -1 when slots searchStart..127 are all in use. state and
		// frameIndex both start as aState, and each type's first-frame code reads the four values
		// its own way, so several types take an owner slot or a 16.16 position in aX or aY.
		int allocId = -1;

		for (int i = searchStart; i < 128; i++) {
			if (midlet.actors[i].activeSlot < 0) {
				midlet.actors[i].reset();
				midlet.actors[i].activeSlot = i;
				midlet.actors[i].spriteX = aX;
				midlet.actors[i].spriteY = aY;
				midlet.actors[i].spriteType = type;
				midlet.actors[i].state = aState;
				midlet.actors[i].frameIndex = aState;
				allocId = i;
				searchStart = 0;
				// target starts as the slot of the object that called allocSprite, which the enemy
				// climbing out of a hatch uses to watch that hatch.
				midlet.actors[i].target = activeSlot;
				break;
			}
		}

		searchStart = 0;

		return allocId;
	}

	public void release(int code) {
		activeSlot = -1;
		spriteType = -1;
		frameIndex = -1;

		// A code of 0 lets spawnFromTable create the entry again when it comes into view; nonzero
		// codes such as 98 or 99 keep it gone until loadLevel clears the table.
		if (slotIndex >= 0)
			slotUsed[slotIndex] = (byte) (code & 255);
	}

	public void releaseSlot(int slot, int code) {
		midlet.actors[slot].activeSlot = -1;
		midlet.actors[slot].spriteType = -1;
		midlet.actors[slot].frameIndex = -1;

		if (midlet.actors[slot].slotIndex >= 0)
			slotUsed[midlet.actors[slot].slotIndex] = (byte) (code & 255);
	}

	public int frameWidth(int frame) {
		// Frames are numbered 1..306; frame 0, anything outside that range or missing frame data
		// gives width 0.
		if (frameTable == null)
			return 0;

		if (frame > 0 && frame <= 306)
			return frameTable[(frame - 1) * 7 + 3];
		else
			return 0;
	}

	// helper
	public char byteToChar(byte b) {
		int val = b;

		if (val < 0)
			val += 256;

		return (char) val;
	}

	public void parseFrames() {
		// Chunk 12 holds 306 eight-byte records, each two little-endian ints whose bit fields are
		// unpacked below.
		byte[] chunk = loadChunk(12);
		int offset = 0;
		int i;
		int a;
		int b;
		int base;

		frameTable = new int[2142]; // uses 12-CHUNK!

		for (i = 0; i < 306; i++) {
			a = byteToChar(chunk[offset])
					+ 256 * byteToChar(chunk[offset + 1])
					+ 65536 * byteToChar(chunk[offset + 2])
					+ 16777216 * byteToChar(chunk[offset + 3]);
			offset += 4;

			b = byteToChar(chunk[offset])
					+ 256 * byteToChar(chunk[offset + 1])
					+ 65536 * byteToChar(chunk[offset + 2])
					+ 16777216 * byteToChar(chunk[offset + 3]);
			offset += 4;

			base = i * 7;

			frameTable[base + 0] = a >> 24 & 127; // image index
			frameTable[base + 1] = a >> 12 & 4095; // sprite-x
			frameTable[base + 2] = a & 4095; // sprite-y
			frameTable[base + 3] = b >> 24 & 255; // width
			frameTable[base + 4] = b >> 16 & 255; // height
			frameTable[base + 5] = b >> 8 & 255; // hotspot-x
			// Hotspots are signed bytes: above 128 they wrap to negative, so 200 becomes -56; 128
			// itself stays positive.
			if (frameTable[base + 5] > 128)
				frameTable[base + 5] -= 256;
			frameTable[base + 6] = b & 255; // hotspot-y
			if (frameTable[base + 6] > 128)
				frameTable[base + 6] -= 256;
		}
	}

	public void setFrameOffsets(int frame, int j, int k) {
		// The frame's record starts at (frame - 1) * 7, as in frameWidth and drawSprite.
		int base = (frame - 1) * 7;

		// Box edges relative to the hotspot, scaled by j/6 across and k/6 down: a frame 24 wide
		// with hotspot x 12 and j 4 gets left -(12 * 4 / 6) = -8 and right 4 * (24 - 12) / 6 = 8.
		// Stored at frame * 4, not (frame - 1) * 4.
		frameOffsets[frame * 4 + 0] = -(frameTable[base + 5] * j / 6);
		frameOffsets[frame * 4 + 1] = -(frameTable[base + 6] * k / 6);
		frameOffsets[frame * 4 + 2] = j
				* (frameTable[base + 3] - frameTable[base + 5]) / 6;
		frameOffsets[frame * 4 + 3] = k
				* (frameTable[base + 4] - frameTable[base + 6]) / 6;
	}

	public void initFrameTables() {
		int i;

		// Must run after parseFrames. Every frame gets a box four sixths of its size, then frames
		// 275..290 get the full size, 75..77 full width and one sixth height, and 78..80 two
		// sixths width and full height; frame 0 keeps an empty box.
		frameOffsets = new int[1224]; // 306 * 4

		for (i = 1; i < 306; i++)
			setFrameOffsets(i, 4, 4);

		for (i = 0; i < 16; i++)
			setFrameOffsets(i + 275, 6, 6);

		for (i = 0; i < 3; i++)
			setFrameOffsets(i + 75, 6, 1);

		for (i = 0; i < 3; i++)
			setFrameOffsets(i + 78, 2, 6);
	}

	public void drawSprite(Graphics gfx) {
		if (frameTable == null)
			return;

		// An object whose first update has not run yet is not drawn.
		if (frameIndex <= 0 || frameIndex > 306 || firstFrame)
			return;

		int base = (frameIndex - 1) * 7;
		int x = spriteX;
		int y = spriteY;

		// positioned objects hold world coordinates and are shifted by the view; others are
		// already in screen pixels.
		if (positioned) {
			x -= screen.viewX;
			y -= screen.viewY;
		}

		int srcLeft = frameTable[base + 1];
		int srcRight = srcLeft + frameTable[base + 3];
		int srcTop = frameTable[base + 2];
		int srcBottom = srcTop + frameTable[base + 4];
		int dstX = x - frameTable[base + 5];
		int dstY = y - frameTable[base + 6];

		// A sprite partly off the left or top edge moves its source start inward by the same
		// amount, so only the visible part is drawn.
		if (dstX < 0) {
			srcLeft -= dstX;
			dstX = 0;
		}

		if (dstY < 0) {
			srcTop -= dstY;
			dstY = 0;
		}

		// Drawing is skipped when the sprite starts beyond the 240x320 screen or nothing of it is
		// left.
		if (dstX >= 240 || srcLeft >= srcRight)
			return;

		if (dstY >= 320 || srcTop >= srcBottom)
			return;

		// The clip limits drawing to the frame rectangle; the whole sheet image is drawn shifted
		// so the frame lands at dstX, dstY.
		gfx.setClip(dstX, dstY, srcRight - srcLeft, srcBottom - srcTop);

		if (midlet.images[frameTable[base]] != null)
			gfx.drawImage(midlet.images[frameTable[base]], dstX - srcLeft,
					dstY - srcTop, Graphics.TOP | Graphics.LEFT);
	}

	public void paint(Graphics gfx) {
		// updateHealthBar's state -100 lands in the default branch and draws nothing, because that
		// object's frameIndex is -1.
		switch (state) {
		case -2:
			drawText(gfx);
			break;
		case -3:
			drawBars(gfx);
			break;
		case -5:
			drawHealth(gfx);
			break;
		default:
			drawSprite(gfx);
		}
	}

	public void drawBars(Graphics gfx) {
		// pauseOffset 240 draws one black bar across the screen, as updateEnd sets up; otherwise
		// red runs from spriteX to pauseOffset and green from there to spriteX + 64. With spriteX
		// 154 and health 48, pauseOffset is 170: red 154..170, green 170..218.
		if (pauseOffset == 240)
			gfx.setColor(0, 0, 0);
		else
			gfx.setColor(240, 0, 0);

		gfx.setClip(0, 0, 240, 320);

		if (pauseOffset > spriteX)
			gfx.fillRect(spriteX, spriteY, pauseOffset - spriteX, timeout
					- spriteY);

		gfx.setColor(0, 240, 0);

		if (sideValue < 64 && pauseOffset < 240)
			gfx.fillRect(pauseOffset, spriteY, spriteX + 64 - pauseOffset,
					timeout - spriteY);
	}

	/**
	 * Lines end in CR, optionally followed by LF, and a blank line ends a block; this reads the
	 * given line of the given block. There is no bounds check, so the data must hold the
	 * requested block and line.
	 */
	public String readLine(int block, int line) {
		int offset = 0;
		StringBuffer stringBuffer;

		// skip blocks
		while (block > 0) {
			while (textData[offset] != 13)
				offset++;

			offset++;

			if (textData[offset] == 10)
				offset++;

			// A CR right after the CR/LF ending a line is the blank line that closes a block.
			if (textData[offset] == 13) {
				block--;
				offset++;
			}

			if (textData[offset] == 10)
				offset++;
		}

		// skip lines
		while (line > 0) {
			while (textData[offset] != 13)
				offset++;

			offset++;

			if (textData[offset] == 10)
				offset++;

			line--;
		}

		stringBuffer = new StringBuffer();

		while (textData[offset] != 13)
			stringBuffer.append((char) textData[offset++]);

		return new String(stringBuffer);
	}

	public int addText(int group, String text, int aX, int aY) {
		// The text object gets type 99 and state -2 so paint draws it as text; subState keeps the
		// group for removeSprites, and target 0 means no characters shown yet when the text begins
		// with the B mark. Group 10 is formatted once here, other groups on every draw.
		int slot = allocSprite(99, -1, aX, aY);

		// Only slots above 0 are filled in; -1 (no free slot) is returned untouched.
		if (slot > 0) {
			midlet.actors[slot].posY16 = 655294464;
			midlet.actors[slot].depthOffset = 0;
			if (group == 10)
				midlet.actors[slot].pendingText = formatText(text);
			else
				midlet.actors[slot].pendingText = text;
			midlet.actors[slot].state = -2;
			midlet.actors[slot].subState = group;
			midlet.actors[slot].target = 0;
		}

		return slot;
	}

	private void buildCharTable() {
		// Needs frameTable, as glyph advances come from frameWidth. charGlyphs maps a character
		// code 0..127 to an offset from charBase: 99 is a blank of the font's fixed width, any
		// other negative value draws nothing and takes no space.
		for (int font = 0; font < 2; font++) {
			for (int ch = 0; ch < 128; ch++) {
				switch (charGlyphs[ch]) {
				case 99:
					charFrames[ch + font * 128] = -1;
					charAdvances[ch + font * 128] = charFixedWidth[font];
					break;
				default:
					if (charGlyphs[ch] < 0) {
						charFrames[ch + font * 128] = -1;
						charAdvances[ch + font * 128] = 0;
						break;
					}

					int frame = charBase[font] + charGlyphs[ch];
					charFrames[ch + font * 128] = frame;
					// The advance is the glyph width minus one, so neighbouring glyphs overlap by
					// one pixel column.
					charAdvances[ch + font * 128] = frameWidth(frame) - 1;
					break;
				}
			}
		}
	}

	// helper
	private int appendWord(int index, StringBuffer sb) {
		// Copies from index up to, not including, the next space or '~', always at least one
		// character, which may itself be a space; returns the stop index, or -1 when index is
		// already past the end.
		char ch = 'a';

		if (index >= pendingText.length())
			return -1;

		do {
			sb.append(pendingText.charAt(index));
			index++;
			if (index < pendingText.length())
				ch = pendingText.charAt(index);
		} while (index < pendingText.length() && ch != 32 && ch != 126);

		return index;
	}

	// helper
	private String pickThree(int i, String s0, String s1, String s2) {
		// Values other than 1 and 2 give s0.
		if (i == 1)
			return s1;
		if (i == 2)
			return s2;
		return s0;
	}

	// helper
	private String pickFour(int i, String s0, String s1, String s2,
			String s3) {
		if (i == 1)
			return s1;
		if (i == 2)
			return s2;
		if (i == 3)
			return s3;
		return s0;
	}

	// helper
	private String intToString(int i) {
		StringBuffer sb = new StringBuffer();
		sb.append(i);
		return new String(sb);
	}

	private String formatText(String text) {
		// B, C, D, E, F, W, Y and Z are marks, not text: B sets truncateFlag, W sets wordFlag, C
		// and Y print valueC and valueY, D prints one of two characters that swap every four
		// ticks, E the rank word for difficulty, F a symbol for rankStep, and Z is dropped. Every
		// other character is copied.
		if (text == null)
			return text;

		int len = text.length();
		String newText = "";
		int i;

		for (i = 0; i < len; i++) {
			char ch = text.charAt(i);

			switch (ch) {
			case 'B':
				truncateFlag = 1;
				break;
			case 'C':
				newText = new StringBuffer().append(newText)
						.append(intToString(valueC)).toString();
				break;
			case 'D':
				if ((midlet.tickTask.ticks & 7) > 3)
					newText = new StringBuffer().append(newText).append('%')
							.toString();
				else
					newText = new StringBuffer().append(newText).append('$')
							.toString();
				break;
			case 'E':
				// A difficulty outside 0..4 prints nothing.
				switch (difficulty) {
				case 0:
					newText = new StringBuffer().append(newText)
							.append("recruit").toString();
					break;
				case 1:
					newText = new StringBuffer().append(newText)
							.append("corporal").toString();
					break;
				case 2:
					newText = new StringBuffer().append(newText)
							.append("captain").toString();
					break;
				case 3:
					newText = new StringBuffer().append(newText)
							.append("major").toString();
					break;
				case 4:
					newText = new StringBuffer().append(newText)
							.append("general").toString();
					break;
				}
				break;
			case 'F':
				switch (rankStep) {
				case 0:
					newText = new StringBuffer().append(newText).append('>')
							.toString();
					break;
				case 1:
					newText = new StringBuffer().append(newText)
							.append(">>").toString();
					break;
				case 2:
					newText = new StringBuffer().append(newText).append('<')
							.toString();
					break;
				case 3:
					newText = new StringBuffer().append(newText)
							.append("<<").toString();
					break;
				case 4:
					newText = new StringBuffer().append(newText)
							.append(">>>").toString();
					break;
				}
				break;
			case 'W':
				wordFlag = 1;
				break;
			case 'Y':
				newText = new StringBuffer().append(newText)
						.append(intToString(valueY)).toString();
				break;
			case 'Z':
				break;
			default:
				newText = new StringBuffer().append(newText).append(text.charAt(i))
						.toString();
			}
		}

		return newText;
	}

	private void drawText(Graphics gfx) {
		int startLeft = spriteX;
		int len = 0;
		int i = 0;
		char ch;
		String textValue;
		lineFlag = 0;
		wordFlag = 0;
		truncateFlag = 0;

		if (pendingText == null)
			return;

		// The text is formatted anew on every draw, so C, D, E, F and Y marks show current values.
		textValue = formatText(pendingText);

		len = textValue.length();

		// align the text
		if (spriteX < 0 || spriteX >> 16 > 0) {
			// spriteX -1 centres the text on the 240-wide screen, other negative values
			// right-align it with that value as the margin, and a value above 65535 is a 16.16
			// centre point. For text 100 wide, -1 gives (240 - 100) >> 1 = 70 and -10 gives -10 +
			// 140 = 130.
			i = 0;

			for (len = 0; len < textValue.length(); len++)
				i += charAdvances[fontIndex * 128 + textValue.charAt(len)];

			if (spriteX == -1)
				spriteX = 240 - i >> 1;
			else if (spriteX < 0)
				spriteX += 240 - i;
			else {
				spriteX = spriteX >> 16;
				spriteX -= i / 2; // move to text center...;
			}
		}

		animTick = spriteX;

		len = textValue.length();

		// truncate text
		if (truncateFlag > 0) {
			// With a B mark only the first target characters are drawn; once target reaches the
			// length it is set to 1000, which updateMenu, revealEntries and updateCountdown read
			// as fully shown.
			if (target < len)
				len = target;
			else
				target = 1000;
		}

		for (i = 0; i < len; i++) {
			ch = textValue.charAt(i);
			// get frame and width
			frameIndex = charFrames[fontIndex * 128 + ch];

			// drawSprite reads this object's own frameIndex and spriteX, so each glyph is drawn by
			// pointing them at it and then stepping spriteX by the advance.
			if (frameIndex >= 0)
				drawSprite(gfx);

			spriteX += charAdvances[fontIndex * 128 + ch];
		}

		// spriteX returns to the alignment code, so the alignment above is worked out again on
		// every draw.
		spriteX = startLeft;
	}

	private void unloadImage(int id) {
		// Drops image id from midlet.images and sets its entry in TheMidlet.loadedFlags to -1; gc
		// runs before and after.
		System.gc();

		midlet.images[id] = null;
		TheMidlet.loadedFlags[id] = -1;

		System.gc();
	}

	public int countSprites(int type) {
		int count = 0;

		for (int i = 0; i < 128; i++)
			if (midlet.actors[i].spriteType == type
					&& midlet.actors[i].activeSlot != -1)
				count++;

		return count;
	}

	public void removeSprites(int group) {
		// Frees every text object of the group from slot 1 up without writing slotUsed; slot 0 is
		// never touched.
		for (int i = 1; i < 128; i++)
			if (midlet.actors[i].spriteType == 99
					&& midlet.actors[i].subState == group)
				midlet.actors[i].activeSlot = -1;
	}

	public void deactivate(int type) {
		// Frees every object of the type from slot 1 up, whether active or not.
		for (int i = 1; i < 128; i++)
			if (midlet.actors[i].spriteType == type)
				midlet.actors[i].activeSlot = -1;
	}

	private void setState(int s) { // type
		// Turns this object into another screen routine: every other slot is freed and the
		// counters cleared, and subState -1 makes updateTitle and updateMainMenu build their
		// entries on the next update.
		spriteType = s;
		counter = 0;
		subCounter = 0;
		subState = -1;
		partner = 0;
		target = 0;
		for (int i = 1; i < 128; i++)
			midlet.actors[i].activeSlot = -1;
	}

	public boolean isDone() {
		return false;
	}

	// helper
	private int measureWord(int index) {
		// Same stop rule as appendWord, but sums charAdvances for the current font instead of
		// copying; -1 when index is past the end.
		int len = 0;
		char ch = 'a';

		if (index >= pendingText.length())
			return -1;

		do {
			len += charAdvances[fontIndex * 128
					+ pendingText.charAt(index)];
			index++;
			if (index < pendingText.length())
				ch = pendingText.charAt(index); // ASCII!
		} while (index < pendingText.length() && ch != ' ' && ch != '~');

		return len;
	}

	// text animation: reveal lines, hold, then scroll them away
	public void updateMenu() {
		// Driven from updateLevelSelect; line d of the page is read from slot activeSlot + 1 + d.
		// State 0 waits 4 ticks, 1 reveals the current line one character per tick, 2 holds for 30
		// ticks, 3 scrolls down and hides the last line each tick until none is left, and 4 waits
		// 3 ticks and raises subState to ask for the next page.
		switch (textState) {
		case 0:
			if (timerElapsed(4))
				textState++;
			break;

		case 1:
			// i is the slot of line counter.
			int i = counter + activeSlot + 1;

			if (midlet.actors[i].target > 999) {
				counter++;

				if (counter == subCounter)
					textState++;
				else {
					// Moves every line of the page up one line spacing, making room at the bottom,
					// then starts revealing the next line in slot i + 1.
					for (int d = 0; d < subCounter; d++)
						midlet.actors[d + activeSlot + 1].spriteY -= lineSpacing[fontIndex];

					midlet.actors[i + 1].target++;
				}
			} else {
				if (timerElapsed(1))
					midlet.actors[i].target++;
			}
			break;

		case 2:
			if (timerElapsed(30))
				textState++;
			break;

		case 3:
			if (timerElapsed(1)) {
				for (int d = 0; d < subCounter; d++)
					midlet.actors[d + activeSlot + 1].spriteY += lineSpacing[fontIndex];

				// activeSlot + subCounter is the last remaining line; target 0 hides it because
				// its text starts with the B mark.
				midlet.actors[activeSlot + subCounter].target = 0;
				subCounter--;
			}

			if (subCounter == 0)
				textState++;

			break;

		case 4:
			if (timerElapsed(3))
				subState++;
			break;
		}
	}

	public void layoutHud() {
		// Handles types 1021 (a strip under one text line, whose aX is that line's text slot and
		// aY its number) and 1022 (the strip above the page, aY -1). On the first frame it builds
		// a row: frame itemCount at x 0, itemCount + 1 every 32 pixels from 16 to 208 and
		// itemCount + 2 at 224, nine pieces in all, so counter ends at 9.
		if (firstFrame) {
			itemCount = 62;
			partner = spriteX;
			if (spriteY >= 0)
				itemCount += 3;

			spriteX = counter = 2;
			spriteX = 0;
			searchStart = 22;
			if (spriteType == 1021)
				textSlot = 100;
			else
				textSlot = 101;
			target = allocSprite(textSlot, itemCount, spriteX, 0);
			spriteX += 16;

			while (spriteX < 224) {
				// Each further piece is searched from target, so it takes the first free slot
				// after it; the loop at the end moves counter slots from target on as one row.
				searchStart = target;
				allocSprite(textSlot, itemCount + 1, spriteX, 0);
				counter++;
				spriteX += 32;
			}

			searchStart = target;
			allocSprite(textSlot, itemCount + 2, 224, 0);
		}

		// The top strip sits one line spacing above the text in slot 1 once that line has started
		// to show, else at the bottom text line; a line strip follows its line's y once the line
		// shows and is parked at -100 until then.
		if (spriteType == 1022) {
			if (midlet.actors[1].target > 0)
				spriteY = midlet.actors[1].spriteY - lineSpacing[fontIndex];
			else
				spriteY = 320 - lineSpacing[fontIndex] - 8;
		} else {
			if (midlet.actors[partner].target > 0)
				spriteY = midlet.actors[partner].spriteY;
			else
				spriteY = -100;
		}

		sideValue = 0;

		while (sideValue < counter) {
			midlet.actors[sideValue + target].spriteY = spriteY;
			sideValue++;
		}
	}

	/**
	 * Lays out one page of a text block as wrapped lines across the screen. Returns true only when
	 * the page is empty, which means the block is finished.
	 */
	public boolean layoutText(int block, int page) {
		StringBuffer stringBuffer = new StringBuffer();
		int x = 8;
		int y = 320 - lineSpacing[fontIndex] - 8;
		int lineWidth = 0;
		int offset = 0;
		int line = 0;
		int maxWidth;
		int i;
		int lineHeight;
		int width;

		// start with proper control char
		stringBuffer.append('B');
		// A D mark is added at the end, so an empty page line gives length 1.
		pendingText = new StringBuffer().append(
				formatText(readLine(block, page))).append('D').toString();

		if (pendingText.length() == 1)
			return true; // Text is empty!

		// maxWidth is 224: the screen minus an 8-pixel margin on each side.
		maxWidth = 240 - 2 * x;

		if (x < 0) // don't break at words if x < 0
			maxWidth = 1000;

		// Clears the previous page's text lines before the new ones are allocated.
		removeSprites(990);

		deactivate(100); // no buttons
		deactivate(1021); // no lines

		// no input from now on
		lastInputTime = midlet.tickTask.ticks;

		do {
			// A '~' is consumed and counts as wider than any line, forcing a break; on a line
			// still empty this yields an empty line.
			if (pendingText.charAt(offset) == '~') // catch extra width
			{
				width = maxWidth + 100;
				offset++;
			} else
				width = measureWord(offset);

			// The word does not fit: the line built so far becomes a text object at y + line
			// spacing * line and gets a 1021 strip from slot 80 up, with the text slot and line
			// number as its position.
			if (lineWidth + width > maxWidth) {
				lineHeight = y + lineSpacing[fontIndex] * line;
				i = addText(990, new String(stringBuffer), x, lineHeight);

				searchStart = 80;
				allocSprite(1021, 0, i, line);
				lineWidth = 0;
				line++;
				stringBuffer = new StringBuffer();
				stringBuffer.append('B');

				// A space left at the break would start the next line, so it is skipped.
				if (offset < pendingText.length()
						&& pendingText.charAt(offset) == ' ')
					offset++;
			} else {
				lineWidth += width;
				offset = appendWord(offset, stringBuffer);
			}
		} while (offset < pendingText.length());

		if (lineWidth != 0) {
			lineHeight = y + lineSpacing[fontIndex] * line;
			i = addText(990, new String(stringBuffer), x, lineHeight); // last
																		// line

			searchStart = 80;
			allocSprite(1021, 0, i, line);
			line++;
		}

		// subCounter is the page's line count for updateMenu, and the raised subState (1 to 2 for
		// a first page) hands control to updateMenu.
		subCounter = line;
		counter = 0;
		subState++;
		textState = 0;

		return false;
	}

	public void updateLevelSelect() {
		int x;
		int j;

		// Briefing screen. Blocks 2..12 hold each level's text (levelIndex % levelCount + 2); a
		// new game shows block 0 first and a new difficulty block 1, then the level's block. Help
		// shows block 14 and queues no block 13; otherwise block 13 follows. E.g. levelIndex 3
		// outside a new game shows block 5, then 13.
		if (firstFrame) {
			midlet.loadImage(2);

			nextBlock = -1;
			subState = 1;
			blockPage = 0;
			textBlock = levelIndex % levelCount + 2;
			if (newGame) {
				nextBlock = textBlock;
				textBlock = 0;
			} else if (advanceFlag) {
				nextBlock = textBlock;
				textBlock = 1;
			}

			if (helpRequested)
				textBlock = 14;
			else if (nextBlock == -1)
				nextBlock = 13;

			frameIndex = 10;
			spriteX = 120;

			// The strip above the page (type 1022) is searched from slot 20.
			searchStart = 20;
			allocSprite(1022, 0, 0, -1);

			x = 0;
			j = 0;

			// Bottom bar: frames 68 + menuSequence[i] placed left to right at y 319 from slot 80
			// up; j remembers where the first frame 69 starts, for the cursor pairs below.
			for (int i = 0; menuSequence[i] >= 0; i++) {
				searchStart = 80;
				allocSprite(101, 68 + menuSequence[i], x, 319);

				if (menuSequence[i] == 1 && j == 0)
					j = x;

				x += frameWidth(68 + menuSequence[i]);
			}

			// Three pairs of pieces at y 313 from slot 100 up, one pair per frame 69 width; the
			// flashing code below expects them in slots 100..105.
			for (int i = 0; i < 3; i++) {
				searchStart = 100;
				allocSprite(101, 0, j + 3, 313);

				searchStart = 100;
				allocSprite(101, 0, j + 16, 313);

				j += frameWidth(69);
			}

			spriteY = 10;
			pauseOffset = midlet.tickTask.ticks;
		}

		timeout = midlet.tickTask.ticks;

		// flashing cursor (including duration)
		for (int i = 103; i >= 100; i--) {
			// Slots 103, 102, 101 and 100 show frame 72 while ticks bits 0, 1, 2 and 3 are clear;
			// at ticks 5 slots 102 and 100 show and 103 and 101 are hidden.
			if ((timeout & 1) > 0)
				midlet.actors[i].frameIndex = -1;
			else
				midlet.actors[i].frameIndex = 72;

			timeout >>= 1;
		}

		// Slot 104 shows frame 71 + textState up to state 3, slot 105 frame 75 - textState from
		// state 1; at textState 2 both show 73.
		timeout = textState + 71;

		if (textState > 3)
			timeout = -1;

		midlet.actors[104].frameIndex = timeout;
		timeout = 4 - textState + 71;

		if (textState < 1)
			timeout = -1;

		midlet.actors[105].frameIndex = timeout;

		// 15 ticks after the screen opens a soft-key label is added once; pauseOffset -1 stops the
		// check.
		if (pauseOffset > 0) {
			if (isTimeUp(15, pauseOffset)) {
				searchStart = 18;

				if (!helpRequested)
					addText(100, "continue", 2, 319);
				else
					addText(100, "exit", 2, 319);

				pauseOffset = -1;
			}
		}

		// Any subState other than 1, 3 and 900 runs updateMenu, which raises 2 to 3 when a page
		// has scrolled away.
		switch (subState) {
		case 1:
			// Block 13 picks one of eight random pages; others start at page 0.
			if (textBlock == 13)
				blockPage = nextRandomBelow(8);

			layoutText(textBlock, blockPage);
			break;

		case 3:
			blockPage++;

			// An empty next page, or the single-page block 13, ends the current block: then
			// either the queued block is shown, or the screen closes.
			if (layoutText(textBlock, blockPage)
					|| textBlock == 13) {
				if (nextBlock == -1) {
					subState = 900;
				} else {
					textBlock = nextBlock;
					nextBlock = -1;
					subState = 1;
					blockPage = 0;
				}
			} else
				subState = 2;

			break;

		// 900 waits 2 ticks of the shared timer, then 1000 ends the screen below.
		case 900:
			if (timerElapsed(2))
				subState = 1000;

			break;

		default:
			updateMenu();
			break;
		}

		isDone();

		// decide outcome
		if ((keysDown & 64) > 0 || subState > 999) {
			// Ends the screen on soft key bit 64 or at subState 1000: help returns to the state
			// before this one, otherwise the next state is requested, and the new-game, advance
			// and help flags are used up.
			TheMidlet.exitCode = -1;

			if (helpRequested)
				TheMidlet.pendingState = TheMidlet.currentState - 1;
			else
				TheMidlet.pendingState = TheMidlet.currentState + 1;

			newGame = false;
			advanceFlag = false;
			helpRequested = false;
		}
	}

	// helper
	private void placeAtSpawn(int index) {
		// Offsets are (stored - 1) / 4 with truncation toward zero, e.g. a stored 9 gives 2 and -7
		// gives -2, added to hero's position.
		byte storedX = hitTable[index];
		byte storedY = hitTable[index + 1];

		int dx;
		int dy;

		dx = (storedX - 1) / 4;
		dy = (storedY - 1) / 4;

		spriteX = hero.spriteX + dx;
		spriteY = hero.spriteY + dy;
	}

	// helper
	private void placeLogoPiece() {
		int index;
		int step;

		// Logo piece number spriteX waits at y -100 until the intro's step counter in slot 0
		// reaches a triple naming it, then placeAtSpawn moves it; the check runs only while
		// spriteY is negative.
		if (spriteY < 0) {
			step = midlet.actors[0].counter;

			if (step >= 0 && step < 24) {
				index = step * 3;

				if (hitTable[index + 2] == spriteX)
					placeAtSpawn(index);
			}
		}
	}

	private void moveLogoPiece() {
		// The type 5001 piece follows every step's triple, whichever piece it names.
		int step = midlet.actors[0].counter;

		// hitTable holds 24 triples; steps below 0 or of 24 or more have no entry.
		if (step >= 0 && step < 24) {
			placeAtSpawn(step * 3);
		}
	}

	private void loadImageAtStep(int checkStep, int loadIdx, int checkIdx) {
		// At step checkStep: if image checkIdx is still missing, counter is stepped back so the
		// caller's counter++ repeats this step, otherwise image loadIdx is loaded; -1 skips either
		// the test or the load. E.g. step 38 waits for image 0 and then loads image 2.
		if (counter == checkStep) {
			if (checkIdx >= 0 && midlet.images[checkIdx] == null) // not
																	// loaded
																	// yet
			{
				counter--;
				return;
			}

			if (loadIdx >= 0)
				midlet.loadImage(loadIdx);
		}
	}

	// get all assets for mini intro once
	private void updateIntro() {
		// Runs in slot 0, which it makes the hero. parseFrames must come before initFrameTables,
		// which reads frameTable.
		if (firstFrame) {
			hero = midlet.actors[0]; // shortcut for our hero - used in
										// surrounding functions

			parseFrames();
			initFrameTables();
			textData = loadChunk(0); // fetch texts
			// Seven logo pieces of type 5000 with frames 2..8 and piece numbers 0..6 in spriteX,
			// plus one 5001 piece with frame 9, all parked at y -100.
			allocSprite(5000, 2, 0, -100);
			allocSprite(5000, 3, 1, -100);
			allocSprite(5000, 4, 2, -100);
			allocSprite(5000, 5, 3, -100);
			allocSprite(5000, 6, 4, -100);
			allocSprite(5000, 7, 5, -100);
			allocSprite(5000, 8, 6, -100);
			allocSprite(5001, 9, 0, -100);
			// counter -1 and a step time far in the past make the first step run at once and move
			// counter to 0.
			counter = -1;
			lastStepTime = -1000;
		}

		frameIndex = 1;
		// Centres frame 1 on the 240-pixel screen.
		spriteX = 240 - frameWidth(frameIndex) >> 1;
		spriteY = 80;

		// Nothing moves until image 1 is there; loopDelay 2 is set while it is missing.
		if (midlet.images[1] == null) {
			screen.loopDelay = 2;
			return;
		}

		// Steps follow wall-clock time, one per 50 ms, not the tick counter.
		if (System.currentTimeMillis() - lastStepTime > 50) {
			lastStepTime = System.currentTimeMillis();

			// Images 0, 2, 3 and 4 load in turn at steps 37..40, each waiting until the one before
			// is there; step 41 waits for image 4.
			loadImageAtStep(37, 0, -1);
			loadImageAtStep(38, 2, 0);
			loadImageAtStep(39, 3, 2);
			loadImageAtStep(40, 4, 3);
			loadImageAtStep(41, -1, 4);

			counter++;
		}

		// After step 43 the font table is built, which needs the frames parsed above, saved data
		// is loaded and the next state is requested.
		if (counter > 43) {
			buildCharTable();

			midlet.loadSaveData();

			TheMidlet.exitCode = -1;

			TheMidlet.pendingState = TheMidlet.currentState + 1;
		}
	}

	// Sprite is currently located in coordinate system off screen range?
	private boolean isOffscreen() {
		// Bounds are inclusive and in world pixels against the 240x320 view.
		if (spriteX < screen.viewX || spriteX > screen.viewX + 240)
			return true;
		if (spriteY < screen.viewY || spriteY > screen.viewY + 320)
			return true;

		return false;
	}

	// true once timerLength ticks have passed since lastInputTime, then
	// restarts the timer
	private boolean timerElapsed(int timerLength) {
		int elapsed = midlet.tickTask.ticks - lastInputTime;

		// A negative difference also counts as elapsed; a true result restarts the shared timer.
		if (elapsed >= timerLength || elapsed < 0) {
			lastInputTime = midlet.tickTask.ticks;
			return true;
		}

		return false; // too early
	}

	// check time
	private boolean isTimeUp(int timerLength, int start) {
		// Like timerElapsed, but against a start the caller keeps, and nothing is restarted.
		int elapsed = midlet.tickTask.ticks - start;

		if (elapsed >= timerLength || elapsed < 0) {
			return true;
		}

		return false; // too early
	}

	// reveal the menu entries one after another
	private void revealEntries() {
		// Menu entries sit in slots 1..itemCount. A positive sideValue is the entry being revealed
		// two characters per tick, moving on once its text reports done (target above 900); -1
		// shows every entry in full.
		if (sideValue < 0) {
			for (int i = 1; i <= itemCount; i++)
				midlet.actors[i].target = 1000;
		}

		if (tickFlag) {
			if (sideValue > 0) {
				if (midlet.actors[sideValue].target > 900) {
					sideValue++;

					if (sideValue > itemCount)
						sideValue = -1;

				} else
					midlet.actors[sideValue].target += 2;
			}
		}
	}

	private void updateMainMenu() {
		// subState -1 (from setState) builds the entries and a new cursor; -2, set after changing
		// an option, rebuilds only the texts with the reveal skipped and keeps the cursor and its
		// row in counter. Entries sit at y 145 + 15 * row, matching the cursor's rows in
		// updateStart.
		if (subState < 0) {
			sideValue = 1;

			removeSprites(100);
			int line = 0;

			addText(100, new StringBuffer()
					.append("Brank ) ")
					.append(pickFour(rank, "recruit", "corporal",
							"captain", "major")).toString(), 50,
					145 + 15 * line++); // start of menu items

			addText(100, new StringBuffer()
					.append("Bnoise ) ")
					.append(pickThree(musicLevel, "loud", "quiet", "off"))
					.toString(), 50, 145 + 15 * line++);
			addText(100, "Bhelp", 50, 145 + 15 * line++);
			addText(100, "Breturn", 50, 145 + 15 * line++);
			itemCount = line;

			if (subState == -2) {
				sideValue = -1;
			} else {
				partner = allocSprite(1020, 0, -10, 0);
				counter = 0;
			}

			subState = 0;
		}

		// process keyboard
		if (readInput()) {
			// counter is the cursor row, kept in step by updateStart through hero.counter.
			switch (counter) {
			// rank
			case 0:
				rank++;
				// Rank cycles 0..3 and musicLevel 0..2; the new choice shows after the rebuild.
				rank &= 3;
				subState = -2;
				break;

			// noise
			case 1:
				musicLevel++;

				if (musicLevel == 3)
					musicLevel = 0;

				screen.stopSound();
				screen.playMusic(0);
				subState = -2;
				break;

			case 2:
				// helpRequested makes updateLevelSelect show the help block and then return to the
				// state before it.
				helpRequested = true;
				TheMidlet.exitCode = -1;
				TheMidlet.pendingState = TheMidlet.currentState + 1;
				break;

			case 3:
				setState(20);
				break;

			default:
				break; // stay active
			}
		}

		isDone();
	}

	// turn fast, step smooth
	private void turnToward(int vec) {
		// Turns one step per call the shorter way, with a difference of exactly 4 turning down:
		// from 0 toward 6 the difference is 6, so heading goes to 7 and then 6.
		int angleDiff = vec - heading & 7;

		if (angleDiff == 0)
			return;

		if (angleDiff < 4)
			heading++;
		else
			heading--;

		heading &= 7;
	}

	// menu cursor figure
	private void updateStart() {
		int t;

		if (firstFrame) {
			// counter is the cursor's row, and sideValue -10 lifts it above each entry's text
			// line.
			sideValue = -10;
			subState = 0;
			counter = 0;
			heading = 0;
			subCounter = hero.itemCount;
			spriteY = counter * 15 + 145 + sideValue;
			screen.viewX = screen.viewY = 0;
			GameCanvas.loadedMap = -1;
			screen.mapWidth = 15;
			screen.mapHeight = 64;

			// Clears the second map layer, the one hitsWall reads, for a 15x64 map and puts tile
			// 33 in its right-hand column for rows 0..59, so shots fired from the menu stop there.
			t = screen.mapWidth * screen.mapHeight;

			for (int i = 0; i < t; i++)
				GameCanvas.tileMap[i + t] = 0;

			for (int i = 0; i < 60; i++)
				GameCanvas.tileMap[i * screen.mapWidth + t + screen.mapWidth - 1] = 33;
		}

		// States advance on ticks, and on the first frame so walking in starts at once.
		if (tickFlag || firstFrame) {
			animTick++;

			switch (subState) {
			// walking in
			case 0:
				// Walks in from x -10 two pixels per tick and stops at 34.
				spriteX += 2;

				if (spriteX > 34) {
					spriteX = 34;
					subState = 1;
				}
				break;

			case 1:
				subState = 11;
				pauseOffset = 0;
				timeout = 20;
				break;

			// move up one entry
			case 2:
				// Turns to face up, then moves two pixels per tick until past the row above.
				turnToward(6);

				if (heading != 6)
					animTick = 0;
				else {
					spriteY -= 2;

					if (spriteY < (counter - 1) * 15 + 145 + sideValue) {
						counter--;
						hero.counter--;
						subState = 1;
					}
				}
				break;

			// move down one entry
			case 3:
				turnToward(2);

				if (heading != 2)
					animTick = 0;
				else {
					spriteY += 2;

					if (spriteY > (counter + 1) * 15 + 145 + sideValue) {
						counter++;
						hero.counter++;
						subState = 1;
					}
				}
				break;

			// step forward and shoot
			case 4:
				turnToward(0);

				if (heading != 0)
					animTick = 0;
				else {
					spriteX += 2;
					// Shots come when (spriteX & 15) >> 1 is 1, 3 or 6: from 34 the steps 36, 38,
					// 40, 42 and 44 give 2, 3, 4, 5 and 6, so two shots, at 38 and 44.
					target = (spriteX & 15) >> 1;

					if (target == 1 || target == 3 || target == 6) {
						allocSprite(1010, 0, 0, activeSlot);
					}
				}

				// Past x 42 the select goes back to slot 0, which readInput then reports as a
				// choice, and the figure steps back.
				if (spriteX > 42) {
					hero.pendingInput = 103;
					subState = 5;
				}
				break;

			// step back
			case 5:
				// animTick was raised at the top, so this net step of -1 plays the walk backwards.
				animTick -= 2;
				spriteX -= 2;

				if (spriteX < 34) {
					subState = 1;
					spriteX = 34;
				}
				break;

			// idle, waiting for input
			case 11:

				turnToward(0);
				spriteY = counter * 15 + 145 + sideValue;

				if (pendingInput == 102) // minus
					if (counter > 0)
						subState = 2;

				// Minus moves up unless on row 0, plus moves down unless on the last row
				// (subCounter - 1), and select steps forward to shoot.
				if (pendingInput == 101) { // plus
					if (counter < subCounter - 1)
						subState = 3;
				}

				if (pendingInput == 103) // center
					subState = 4;

				// Idle look: 0 stands still and 1 animates until timeout runs out, then -1 picks
				// again, animating for 15 ticks with chance 2 in 8 and standing for 15 ticks
				// otherwise.
				switch (pauseOffset) {
				case 0:
					animTick = 0;

					if (timeout-- <= 0)
						pauseOffset = -1;
					break;

				case 1:
					if (timeout-- <= 0)
						pauseOffset = -1;
					break;

				case 2:
					break;

				default:
					animTick = 0;

					switch (nextRandomBelow(8)) {
					case 1:
					case 2:
						pauseOffset = 1;
						timeout = 15;
						break;

					default:
						pauseOffset = 0;
						timeout = 15;
						break;
					}
				}
				break;
			}

			// Cleared only on a tick, so a command that arrives between ticks waits for the next
			// one.
			pendingInput = 0;
		}

		// animation
		frameIndex = 211 + heading * 8 + (animTick & 7);

		// The frame above, 211 + heading * 8 + step, is the same walk set updateGame uses for the
		// player.
		posX16 = spriteX << 16;
		posY16 = spriteY << 16;
	}

	// pass keys to the cursor and return true if select was chosen
	private boolean readInput() {
		// Command bits go to the cursor in partner, while the select that ends a choice comes back
		// through this object's pendingInput (set by updateStart after its shot), so a choice is
		// made only once the cursor has finished.
		revealEntries();

		// Any key in bits 0..5 while entries are still appearing shows them all at once.
		if ((keysDown & 63) > 0 && sideValue > 0)
			sideValue = -1;

		if ((keysDown & 8) > 0) // minus
			midlet.actors[partner].pendingInput = 102;

		if ((keysDown & 2) > 0) // plus
			midlet.actors[partner].pendingInput = 101;

		if ((keysDown & 16 + 32) > 0) // select
			midlet.actors[partner].pendingInput = 103;

		int command = pendingInput;
		pendingInput = 0; // fix to make only one match a time

		if (command == 103) // select
			return true;
		else
			return false;
	}

	private void updateTitle() {
		// subState -1 (from setState) builds the entries at y 145 + 15 * row; "continue game" is
		// added only when levelIndex is not 0.
		if (subState == -1) {
			subState = 0;
			sideValue = 1;
			itemCount = 3;
			counter = 145;

			if (levelIndex != 0) {
				itemCount = 4;
				addText(100, "Bcontinue game", 50, counter);
				counter += 15;
			}

			addText(100, "Bstart new game", 50, counter);
			counter += 15;
			addText(100, "Boptions and help", 50, counter);
			counter += 15;
			addText(100, "Bexit game", 50, counter);
			partner = allocSprite(1020, 0, -10, -10);
			counter = 0;
		}

		// process keyboard
		if (readInput()) {
			// Without the continue entry rows shift by one, so row 0 is case 1: with levelIndex 0,
			// cursor row 0 starts a new game.
			subCounter = counter;

			if (itemCount == 3)
				subCounter++;

			switch (subCounter) {
			case 0: // continue
				newGame = false;
				advanceFlag = false;
				TheMidlet.exitCode = -1;
				TheMidlet.pendingState = TheMidlet.currentState + 1;
				break;

			case 1: // start new game
				levelIndex = 0;
				// The new game's difficulty starts at the rank chosen in the options menu.
				difficulty = rank;
				rankStep = 0;
				newGame = true;
				advanceFlag = false;
				TheMidlet.exitCode = -1;
				TheMidlet.pendingState = TheMidlet.currentState + 1;
				break;

			case 2: // options and help
				setState(21);
				break;

			case 3: // exit
				midlet.saveGame();
				// Saves, then hands exit code 123 to TheMidlet.
				TheMidlet.exitCode = 123;
				break;

			default:
				break; // stay active
			}
		}

		isDone();
	}

	private void updateSplash() {
		if (firstFrame) {
			fontIndex = 0;
			screen.playMusic(0);
			// Image 1, which the intro waited for, is dropped here.
			unloadImage(1);
			frameIndex = 10;
			spriteX = 120;
			spriteY = 10;
			state = -1;

			// After the first visit the credits are skipped: the object becomes the title menu and
			// runs it in the same update.
			if (titleShown != 0) {
				setState(20);
				updateTitle();
				return;
			}

			addText(100, "#2002-2006", -1, 314 - 1 * lineSpacing[fontIndex]);
			addText(100, "example games", -1, 316);
			itemCount = -1;
			sideValue = 0;
			titleShown = 1;
			counter = 0;
		}

		// Runs once per tick change; itemCount holds the last tick seen.
		if (itemCount != midlet.tickTask.ticks) {
			itemCount = midlet.tickTask.ticks;

			// Images 5, 6 and 7 load at steps 2..4, each after the one before; step 5 waits for
			// image 7.
			loadImageAtStep(2, 5, 4);
			loadImageAtStep(3, 6, 5);
			loadImageAtStep(4, 7, 6);
			loadImageAtStep(5, -1, 7);

			if (counter < 3600)
				counter++;

			// "press any key" is added when counter is a multiple of 8 and removed at remainders 6
			// and 7, e.g. shown at 8 and gone at 14.
			if (counter > 7 && (counter & 7) == 0)
				addText(110, "press any key", -1, 310 - 2 * lineSpacing[fontIndex]);
			if (counter > 7 && (counter & 7) > 5)
				removeSprites(110);
		}

		if (counter > 10) {
			// A positive GameCanvas.keys[0] after 10 ticks opens the title menu.
			if (GameCanvas.keys[0] > 0)
				setState(20);
		}
	}

	// helper
	private int isqrt(int n) {
		// Binary search for the largest x with x * x <= n, built from bits 512 down to 1, so
		// results stay below 1024. For n 50: 4 fits (16), 6 fits (36), 7 fits (49), giving 7.
		int h = 512;
		int x = 0;

		while (h >= 1) {
			if ((x + h) * (x + h) <= n)
				x += h;
			h >>= 1;
		}

		return x;
	}

	private int distanceSqTo(int slot) {
		// Squared distance in whole pixels between 16.16 positions; 256 is 16 pixels and 1024 is
		// 32.
		int vecX = midlet.actors[slot].posX16 - posX16;
		int vecY = midlet.actors[slot].posY16 - posY16;
		int dx = vecX >> 16;
		int dy = vecY >> 16;

		return dx * dx + dy * dy;
	}

	// scale a value by difficulty
	public int scaleFrames(int n) {
		// Rounds n * eighths / 8 up and returns at least 1: n 6 at difficulty 0 gives (24 + 7) >>
		// 3 = 3, and at difficulty 4 gives 55 >> 3 = 6.
		int a = n * difficultyEighths[difficulty] + 7 >> 3;

		if (a <= 0)
			a = 1;

		return a;
	}

	public void updateHealthBar() {
		// Bar from spriteX to spriteX + 64 and from spriteY to spriteY + 4, drawn by drawBars
		// through state -3.
		if (firstFrame) {
			frameIndex = -1;
			timeout = spriteY + 4;
		}

		// sideValue is the health lost; below 8 health the state drops to -100 on half the ticks
		// so the bar blinks.
		state = -3;
		sideValue = 64 - hero.health;

		if (sideValue > 56) // make line flicker if 8 remaining (12.5%)
		{
			if ((midlet.tickTask.ticks & 7) > 3)
				state = -100;

			if (sideValue > 64)
				sideValue = 64;
		}

		pauseOffset = sideValue + spriteX;
	}

	public void showMessage() {
		// Runs once per level: only at phase 0, then phase 1000 starts the exit. The line is a
		// random one of four from block 15 when the hero is dead, else from block 17, and its slot
		// goes to hero.textSlot for updateCountdown.
		if (phase != 0)
			return;

		if (hero.health == 0)
			hero.textSlot = addText(100, readLine(15, nextRandomBelow(4)), -1, 260);
		else
			hero.textSlot = addText(100, readLine(17, nextRandomBelow(4)), -1, 260);

		phase = 1000;
	}

	public void showLabel() {
		// One of four lines from block 19 at the bottom; updateCountdown reveals it while phase
		// runs from 2 to 20.
		textSlot = addText(100, readLine(19, nextRandomBelow(4)), -1,
				320 - lineSpacing[0] - 8); // new level....
	}

	public void spawnHealthBar() {
		// Creates the bar object once at its own position; this spawner stays and draws with the
		// frame it was created with.
		if (firstFrame) {
			allocSprite(1007, -3, spriteX, spriteY);
		}
	}

	public void updatePickup() {
		if (firstFrame) {
			canTarget = true;
			counter = nextRandomBelow(7);
			health = 1;
		}

		// 100 is sent by a player shot: the pickup turns into smoke, is kept out of the level by
		// slotUsed 99, and the last one calls showMessage.
		if (pendingInput == 100) {
			despawn(activeSlot);
			spriteX += 40;
			// delete even from original data in levelData...
			if (slotIndex >= 0)
				slotUsed[slotIndex] = 99;

			pickupCount--;

			if (pickupCount == 0) {
				showMessage();
			}
		}

		frameIndex = 126;

		// A random phase per pickup, so they blink between frames 126 and 127 out of step with
		// each other.
		if ((counter + midlet.tickTask.ticks & 7) > 4)
			frameIndex++;
	}

	public void updateDoor() {
		// Blinks between frames 116 and 117 every 6 ticks and tests the hero only at each blink;
		// after contact the next update refills hero.health to 64 and removes it for the rest of
		// the level.
		if (firstFrame) {
			frameIndex = 116;
			subState = 0;
			counter = 0;
		}

		if (subState == 0) {
			// subCounter holds the blink count and counter the tick of the last blink.
			if (isTimeUp(6, counter)) {
				counter = midlet.tickTask.ticks;
				subCounter++;
				frameIndex = 116 + (subCounter & 1);

				if (overlaps(hero))
					subState++;
			}
		} else {
			hero.health = 64;
			release(99);
		}
	}

	public void updateHealthLight() {
		if (firstFrame) {
			partner = frameIndex;
			target = frameIndex + 1;
			counter = 0;
			subCounter = 0;
		}

		if (isTimeUp(counter, subCounter)) {
			// The toggle interval is (health + 16) >> 4 ticks: 5 at full health and 1 at health
			// 10, so it blinks faster as health drops.
			counter = hero.health + 16;
			counter >>= 4; // 0..4
			subCounter = midlet.tickTask.ticks;
			// toggle!
			sideValue = partner;
			partner = target;
			target = sideValue;
		}

		frameIndex = partner;
	}

	public void despawn(int slot) {
		// Turns the object into smoke (type 1002) in place; subState -1 makes updateSmoke start
		// over. Slot 0 and negative slots are ignored, so the hero is never turned into smoke.
		if (slot <= 0)
			return;

		midlet.actors[slot].counter = 0;
		midlet.actors[slot].subState = -1;
		midlet.actors[slot].spriteType = 1002;
	}

	public void updateSmoke() {
		if (subState < 0 || firstFrame) {
			canTarget = false;
			sideValue = nextRandomBelow(3);

			// counter 0, as despawn leaves it, makes a main puff that spawns child puffs after
			// 2..3 and then 3..6 ticks; a child (counter 1) is jittered up to 8 pixels and spawns
			// none.
			if (counter == 0) {
				partner = nextRandomBelow(2) + 2;
				target = partner + nextRandomBelow(3) + 1;
			} else {
				spriteX += nextRandomBelow(16) - 8;
				spriteY += nextRandomBelow(16) - 8;
				target = -100;
				partner = -100;
			}

			positioned = true;
			subCounter = 0;
			subState = 0;
		}

		if (tickFlag) {
			subCounter++;
			partner--;
			target--;

			if (partner == 0 || target == 0) {
				int slot = allocSprite(1002, 0, spriteX, spriteY);

				if (slot > 0)
					midlet.actors[slot].counter = 1;
			}
		}

		// animTable holds three rows of ten offsets; sideValue picks the row and subCounter the
		// step, so a puff shows for 10 ticks.
		if (subCounter < 10)
			frameIndex = 92 + animTable[sideValue * 10 + subCounter];
		else
			frameIndex = -1;

		// Freed only when its animation has ended and both child timers have run out.
		if (subCounter >= 10 && partner <= 0 && target <= 0)
			activeSlot = -1;
	}

	public void updateShooter() {
		if (firstFrame) {
			// Below difficulty 2, objects created with frame 64 or more remove themselves for the
			// level.
			if (frameIndex >= 64 && difficulty < 2)
				release(98);

			positioned = true;
			// counter is the number of spawns left (4..8 by difficulty) and subCounter a random
			// negative start delay.
			counter = scaleFrames(8);
			subCounter = -nextRandomBelow(16);
			depthOffset = 1310720; // 20 * 65536
			frameIndex = 121;
		}

		if (phase > 0)
			return;

		if (tickFlag) {
			if (subCounter++ > 18) {
				// A shooter whose shots have run out removes itself.
				if (counter == 0) {
					release(99);
					return;
				}

				subCounter = -nextRandomBelow(8);

				if (!isOffscreen()) {
					// Each spawn is a type 1000 enemy 8 pixels below in state 111, walking down
					// for 20..39 ticks; state 111 lets it leave walls before normal walking.
					int shot = allocSprite(1000, 0, spriteX + 12
							- nextRandomBelow(24), spriteY + 8);

					if (shot >= 0) {
						midlet.actors[shot].subState = 111;
						midlet.actors[shot].counter = 20
								+ nextRandomBelow(20);
						midlet.actors[shot].heading = 2;
						counter--;
					}
				}
			}

			cullOutsideView();
		}
	}

	// shock wave part; spriteX carries owner slot and 65536 if it hurts the
	// hero
	public void updateWalker() {
		if (firstFrame) {
			// First frame: spriteY is the direction 0..15, the bits above 16 of spriteX say
			// whether it hurts the hero, and the low byte of spriteX is the origin slot whose
			// position it starts from.
			heading = spriteY;
			positioned = true;
			target = spriteX >> 16;
			spriteX &= 255;
			animTick = 15;
			posX16 = midlet.actors[spriteX].posX16;
			posY16 = midlet.actors[spriteX].posY16;
			// speed 524289 marks the first step, a jump of 256 * 4096 = 1048576 (16 pixels) along
			// an axis; after it, 147456 gives 256 * 1152 = 294912, four and a half pixels.
			speed = 524289;
			counter = 0;
			subCounter = nextRandomBelow(12);
			sideValue = 0;
			itemCount = 4096;
			frameIndex = -1;
		}

		// The first step runs at once even without a tick.
		if (tickFlag || sideValue == 0) {
			sideValue++;
			posX16 += (cosTable[heading] >> 8) * (speed >> 7);
			posY16 += (sinTable[heading] >> 8) * (speed >> 7);

			if (speed == 524289)
				speed = 147456;

			spriteX = posX16;
			spriteY = posY16;
			spriteX >>= 16;
			spriteY >>= 16;

			// A part from the player (target 0) within 16 pixels makes type 1000 and 1005 objects
			// wait 50 ticks and removes 1001 and 1003 shots with their partners.
			if (target == 0) {
				for (int i = 1; i < 128; i++) {
					if (midlet.actors[i].activeSlot >= 0
							&& distanceSqTo(i) < 256) {
						switch (midlet.actors[i].spriteType) {
						case 1000:
						case 1005:
							midlet.actors[i].subState = 0;
							midlet.actors[i].counter = 50;
							break;
						case 1001:
						case 1003:
							removeWithPartner(i);
							break;
						default:
							break;
						}
					}
				}
			} else if (distanceSqTo(0) < 256) {
				// A part from an enemy costs the hero 12 health on contact and then turns into
				// smoke.
				if (cheatLevel < 2)
					hero.health -= 12;

				if (hero.health < 0)
					hero.health = 0;

				despawn(activeSlot);
			}
		}

		if (isOffscreen())
			activeSlot = -1;

		switch (target) {
		case 1:
			frameIndex = 122 + (animTick >> 2);

			// Enemy parts slow down: speed drops 9216 per tick while sideValue is below 16 and
			// 22016 per tick above 16, so from 147456 it falls close to 0 and then below, moving
			// the part back before it is freed after step 26.
			if (sideValue < 16 && tickFlag) {
				speed -= 9216;

				if (animTick > 0)
					animTick -= 2;

				if (animTick < 0)
					animTick = 0;
			}

			if (sideValue > 16 && tickFlag) {
				speed -= 22016;

				if (animTick < 15)
					animTick++;
			}

			if (sideValue > 26)
				activeSlot = -1;
			break;

		default:
			// Player parts use frames 118, 119 and 120 by step count and last until they leave the
			// view.
			frameIndex = 118;

			if (sideValue > 3)
				frameIndex++;

			if (sideValue > 6)
				frameIndex++;
			break;
		}
	}

	// shadow that follows the object in slot spriteY
	public void updateFollower() {
		if (firstFrame) {
			positioned = true;
			// counter is the followed slot; its frame plus 16 for a 1010 shot, plus 4 otherwise,
			// is drawn 2 pixels down and right of it.
			counter = spriteY;
			posY16 = 0;
			sideValue = 4;

			if (midlet.actors[counter].spriteType == 1010)
				sideValue = 16;
		}

		spriteX = midlet.actors[counter].spriteX + 2;
		spriteY = midlet.actors[counter].spriteY + 2;
		frameIndex = midlet.actors[counter].frameIndex + sideValue;
	}

	public void removeWithPartner(int slot) {
		// partner must be a valid slot; shots set it to their own slot when they have no follower.
		midlet.actors[slot].activeSlot = -1;
		midlet.actors[midlet.actors[slot].partner].activeSlot = -1;
	}

	public void updateSpinner() {
		if (firstFrame) {
			// partner keeps the start frame value: values above 15 select frame 78 over 75, and
			// the low four bits the motion. health 10000 keeps it from being worn down by player
			// shots, which take 1 each.
			partner = frameIndex;
			health = 10000;
			frameIndex = -1;
			canTarget = true;
			subCounter = 0;
			counter = 0;
		}

		if (partner > 15)
			frameIndex = 78;
		else
			frameIndex = 75;

		switch (partner & 15) {
		// blinking
		case 1:
			// Mode 1: subCounter rises every 15 ticks and the spinner is hidden for two of every
			// four values.
			if (isTimeUp(15, counter)) {
				counter = midlet.tickTask.ticks;
				subCounter++;
			}

			if ((subCounter & 3) > 1)
				frameIndex = -1;
			break;

		// rotating around a square
		case 2:
			// Mode 2: every 10 ticks it jumps 33 pixels diagonally around a square, steps 1, 2, 3
			// and 0 moving (+33,+33), (-33,+33), (-33,-33) and (+33,-33), which end where it
			// started.
			if (isTimeUp(10, counter)) {
				counter = midlet.tickTask.ticks;
				subCounter++;
				subCounter &= 3;

				switch (subCounter) {
				case 0:
					partner += 16;
					spriteX += 33;
					spriteY -= 33;
					frameIndex = 78;
					break;
				case 1:
					partner -= 16;
					spriteX += 33;
					spriteY += 33;
					frameIndex = 75;
					break;
				case 2:
					partner += 16;
					spriteX -= 33;
					spriteY += 33;
					frameIndex = 78;
					break;
				case 3:
					partner -= 16;
					spriteX -= 33;
					spriteY -= 33;
					frameIndex = 75;
					break;
				default:
					break;
				}
			}
			break;

		default:
			break;
		}

		if (tickFlag)
			animTick++;

		if (animTick > 2)
			animTick = 0;

		if (frameIndex > 0)
			frameIndex += animTick;

		// On each tick of overlap a visible spinner costs the hero scaleFrames(6) health.
		if (tickFlag && frameIndex > 0 && overlaps(hero)) {
			if (cheatLevel < 2)
				hero.health -= scaleFrames(6);

			if (hero.health < 0)
				hero.health = 0;
		}

		if (tickFlag)
			cullOutsideView();
	}

	public void updateProjectile() {
		if (firstFrame) {
			// First frame: spriteY is the owner's slot, whose position the shot starts from;
			// target keeps it so findHit ignores the owner.
			timeout = 0;
			// spriteY carries the owner's slot on the first frame.
			posX16 = midlet.actors[spriteY].posX16;
			posY16 = midlet.actors[spriteY].posY16;

			// Type 1018 comes four at a time from updateGuard, with the guard's animation step as
			// frameIndex and i 0..3 as spriteX. speed here is a sideways offset: i 0..3 give -16,
			// -8, 0 and +8 pixels across the aim line when it lies along an axis, and the heading
			// then changes by -2, -1, +1 and +2 sixteenths to fan out.
			if (spriteType == 1018) {
				heading = 6 - frameIndex;
				speed = spriteX - 2 << 18;
				posY16 -= (cosTable[heading] >> 8) * (speed >> 7);
				posX16 += (sinTable[heading] >> 8) * (speed >> 7);

				if (spriteX < 2)
					heading += spriteX - 2;
				else
					heading += spriteX - 1;

				partner = -1;
			} else {
				// Other shots fly along the owner's eight-way heading and get a follower (type
				// 1004) as partner; without one, partner is the shot itself so the frees below
				// stay valid.
				heading = midlet.actors[spriteY].heading * 2;
				partner = allocSprite(1004, 0, 0, activeSlot);
			}

			positioned = true;
			speed = 327681;
			target = spriteY;

			if (partner < 1)
				partner = activeSlot;
		}

		// Shots move on every update, not only on ticks.
		posX16 += (cosTable[heading] >> 8) * (speed >> 7);
		posY16 += (sinTable[heading] >> 8) * (speed >> 7);
		spriteX = posX16 >> 16;
		spriteY = posY16 >> 16;

		// The first move uses speed 327681, 10 pixels along an axis; after it the speed is 4380000
		// / fireDelay with fireDelay held to 10..100, e.g. 28 gives 156428, about 4.8 pixels per
		// update.
		if (speed == 327681) {
			int delay = fireDelay;

			if (delay > 100)
				delay = 100;

			if (delay < 10)
				delay = 10;

			speed = 4380000 / delay;
		}

		// timeout sums speed as a measure of distance travelled.
		timeout += speed;

		// (heading >> 1) & 3 picks one of four frames, so opposite directions share a frame.
		switch (spriteType) {
		case 1001:
			frameIndex = 200 + (heading >> 1 & 3);
			break;
		case 1003:
			frameIndex = 108 + (heading >> 1 & 3);
			break;
		case 1018:
			frameIndex = 93;
			break;
		default:
			frameIndex = 275 + (heading >> 1 & 3) * 4 + (animTick++ & 3);
			break;
		}

		if (isOffscreen()) {
			activeSlot = -1;
			midlet.actors[partner].activeSlot = -1;
		}

		int hit = findHit(target);

		if (hit >= 0) {
			spriteX = midlet.actors[hit].spriteX;
			spriteY = midlet.actors[hit].spriteY;

			// The hero (slot 0) loses scaleFrames(6) to a 1001 shot and scaleFrames(8) to others,
			// but only during play (phase 0).
			if (hit == 0 && phase == 0) {
				if (cheatLevel < 2) {
					if (spriteType == 1001)
						midlet.actors[hit].health -= scaleFrames(6);
					else
						midlet.actors[hit].health -= scaleFrames(8);
				}

				if (midlet.actors[hit].health < 0)
					midlet.actors[hit].health = 0;
			} else if (spriteType == 1010 && --midlet.actors[hit].health <= 0) {
				screen.playSound(4, 3);

				if (midlet.actors[hit].spriteType == 1014)
					midlet.actors[hit].pendingInput = 100;
				else
					releaseSlot(hit, 99);
			}

			if (partner != activeSlot)
				midlet.actors[partner].activeSlot = -1;

			despawn(activeSlot);
			return;
		}

		// Only map value 33 stops a shot. Types 1018 and 1003 pass it until timeout reaches
		// 3145728.
		if (hitsWall() && tileCode == 33) {
			if ((spriteType == 1018 || spriteType == 1003) && timeout < 3145728)
				return;

			timeout += speed;

			if (partner != activeSlot)
				midlet.actors[partner].activeSlot = -1;

			despawn(activeSlot);
			// Setting counter 1 after despawn makes the smoke a single puff with no children,
			// unlike after a hit.
			counter = 1;
		}
	}

	// collision boxes overlap?
	public boolean overlaps(GameWorld other) {
		// Boxes come from frameOffsets and are inclusive on all edges; a negative frame on either
		// side never overlaps.
		if (frameIndex >= 0 && other.frameIndex >= 0) {
			int left = frameOffsets[frameIndex * 4] + spriteX;
			int right = frameOffsets[frameIndex * 4 + 2] + spriteX;
			int otherLeft = frameOffsets[other.frameIndex * 4] + other.spriteX;

			if (frameOffsets[other.frameIndex * 4 + 2] + other.spriteX >= left
					&& otherLeft <= right) {
				int top = frameOffsets[frameIndex * 4 + 1] + spriteY;
				int bottom = frameOffsets[frameIndex * 4 + 3] + spriteY;
				int otherTop = frameOffsets[other.frameIndex * 4 + 1] + other.spriteY;

				if (frameOffsets[other.frameIndex * 4 + 3] + other.spriteY >= top
						&& otherTop <= bottom)
					return true;

				return false;
			}

			return false;
		}

		return false;
	}

	// first targetable object near in draw order that overlaps this one
	public int findHit(int ignoreSlot) {
		// Checks up to five drawOrder entries on each side of scanCenter, lower side first, and
		// returns the first match; objects farther away in draw order are not found.
		int i = scanCenter - 1;
		int tries = 5;

		for (; i >= 0 && tries > 0; i--, tries--) {
			byte slot = GameCanvas.drawOrder[i];

			if (slot != ignoreSlot && midlet.actors[slot].activeSlot >= 0
					&& midlet.actors[slot].canTarget
					&& overlaps(midlet.actors[slot]))
				return slot;
		}

		// On this side negative drawOrder entries are skipped.
		int j = scanCenter + 1;
		tries = 5;

		for (; j < 128 && tries > 0; j++, tries--) {
			byte slot = GameCanvas.drawOrder[j];

			if (slot != ignoreSlot && slot >= 0
					&& midlet.actors[slot].activeSlot >= 0
					&& midlet.actors[slot].canTarget
					&& overlaps(midlet.actors[slot]))
				return slot;
		}

		return -1;
	}

	// touches an object of the given type near in draw order?
	public boolean touchesType(int type) {
		// Same search as findHit with three entries per side, matching on type instead of
		// canTarget.
		int i = scanCenter - 1;
		int tries = 3;

		while (i >= 0) {
			if (tries-- <= 0)
				break;

			byte slot = GameCanvas.drawOrder[i];

			if (midlet.actors[slot].activeSlot >= 0
					&& midlet.actors[slot].spriteType == type
					&& overlaps(midlet.actors[slot]))
				return true;

			i--;
		}

		int j = scanCenter + 1;
		tries = 3;

		while (j < 128) {
			if (tries-- <= 0)
				break;

			byte slot = GameCanvas.drawOrder[j];

			if (slot >= 0 && midlet.actors[slot].activeSlot >= 0
					&& midlet.actors[slot].spriteType == type
					&& overlaps(midlet.actors[slot]))
				return true;

			j++;
		}

		return false;
	}

	// map tile under posX16/posY16 blocks? sloped tiles check the sub
	// position
	public boolean hitsWall() {
		// Tiles are 16 pixels (>> 20 of a 16.16 value); the map's second layer, after mapWidth *
		// mapHeight entries, is the one tested.
		tileCode = (posY16 >> 20) * screen.mapWidth;
		tileCode += posX16 >> 20;
		tileCode = GameCanvas.tileMap[tileCode + screen.mapWidth
				* screen.mapHeight];

		// The low five bits are the shape: 1 blocks the whole tile, 2, 4, 6 and 8 block one
		// triangle half, and other shapes do not block. Tile 33 has shape 1.
		int shape = tileCode & 31;

		if (tileCode == 0)
			return false;

		if (shape == 1)
			return true;

		int inX = posX16 >> 16 & 15;
		int inY = posY16 >> 16 & 15;

		// For shape 2 the upper-right half blocks: inX 10, inY 3 is blocked, inX 3, inY 10 is not.
		switch (shape) {
		case 2:
			if (inX > inY)
				tileCode = 1;
			break;
		case 4:
			if (inY > 15 - inX)
				tileCode = 1;
			break;
		case 6:
			if (inY > inX)
				tileCode = 1;
			break;
		case 8:
			if (15 - inX > inY)
				tileCode = 1;
			break;
		default:
			break;
		}

		// Blocked slopes set tileCode to 1, so they never read as 33 to a projectile.
		if (tileCode == 1)
			return true;

		return false;
	}

	private int directionToHero() {
		return direction(hero.spriteX - spriteX, hero.spriteY - spriteY, -1);
	}

	// direction 0..7 of a vector; length -1 means compute it
	private int direction(int dx, int dy, int length) {
		// Length 0 gives direction 0.
		if (length == 0)
			return 0;

		if (length == -1) {
			length = isqrt(dx * dx + dy * dy);

			if (length == 0)
				length = 1;
		}

		// sin is dy / length in 16.16. Below 25079 in size the vector is horizontal (0 right, 4
		// left), below 60326 diagonal (1 and 3 downward, 7 and 5 upward), else vertical (2 down, 6
		// up). E.g. dx 10, dy 10: length 14, sin 46811, so 1.
		int sin = (dy << 16) / length;

		if (sin < 25079 && sin > -25079) {
			if (dx > 0)
				return 0;

			return 4;
		}

		if (sin > 25079 && sin < 60326) {
			if (dx > 0)
				return 1;

			return 3;
		}

		if (sin < -25079 && sin > -60326) {
			if (dx > 0)
				return 7;

			return 5;
		}

		if (dy > 0)
			return 2;

		return 6;
	}

	public void updateEnemy() {
		if (firstFrame) {
			// A subState set by the creator, 111 from a shooter or 88 from a hatch, is kept; 0
			// becomes -1 so a random first action is chosen at once.
			if (subState == 0) {
				subState = -1;
				heading = nextRandomBelow(8);
			}

			// Frame value 2 marks a variant kept in textSlot: it faces down and picks only walking
			// or aiming.
			switch (frameIndex) {
			case 2:
				textSlot = frameIndex;
				heading = 2;
				break;
			default:
				textSlot = 0;
				break;
			}

			positioned = true;
			// speed 73728 gives 256 * 576 = 147456, two and a quarter pixels per tick along an
			// axis; health is 1 or 2 by difficulty.
			speed = 73728;
			health = scaleFrames(2);
			posX16 = spriteX << 16;
			posY16 = spriteY << 16;
		}

		// lastSubState keeps the last real state, so the choosing code below can alternate waits
		// and actions.
		if (subState != -1)
			lastSubState = subState;

		// Within 32 pixels of the hero while waiting or walking, and with no shock-wave parts out,
		// the enemy starts to self-destruct.
		if (tickFlag && (subState == 1 || subState == 0)
				&& distanceSqTo(0) < 1024 && countSprites(1011) == 0) {
			subState = 999;
			counter = 0;
		}

		switch (subState) {
		// wait
		case 0:
			animTick = 0;

			if (tickFlag)
				counter--;

			if (counter <= 0)
				subState = -1;
			break;

		// walk
		case 1:
		case 111:
			// 111 walks through walls and becomes normal walking (1) once clear; in 1 a wall or
			// another type 1000 undoes the step and turns one step, the way bit 0 of sideValue
			// says.
			canTarget = true;

			if (tickFlag) {
				animTick++;
				posX16 += (cosTable[heading * 2] >> 8) * (speed >> 7);
				posY16 += (sinTable[heading * 2] >> 8) * (speed >> 7);

				if (subState == 1 && (hitsWall() || touchesType(1000))) {
					posX16 -= (cosTable[heading * 2] >> 8) * (speed >> 7);
					posY16 -= (sinTable[heading * 2] >> 8) * (speed >> 7);

					if ((sideValue & 1) > 0)
						heading++;
					else
						heading--;

					heading &= 7;
				}

				counter--;
			}

			if (subState == 111 && !hitsWall())
				subState = 1;

			if (counter <= 0)
				subState = -1;
			break;

		// turn
		case 2:
			animTick = 0;

			if (tickFlag)
				subCounter++;

			// One turn step per two ticks, counter steps in all.
			if (subCounter < 0 || subCounter > 1) {
				counter--;
				subCounter = 0;
				heading += partner;
			}

			if (counter <= 0)
				subState = -1;
			break;

		// aim
		case 3:
			animTick = 0;

			if (tickFlag)
				subCounter++;

			// Aims for 7 ticks, then fires through state 1003 and comes back here; counter is the
			// number of shots.
			if (subCounter >= 0 && subCounter <= 6) {
				if (counter <= 0)
					subState = -1;
				break;
			}

			counter--;
			subCounter = 0;
			subState = 1003;
			break;

		// climbing out of a hatch
		case 88: {
			// Climbing out: depthOffset stays negative until the hatch in slot target reaches
			// state 3, the frame goes from 210 down to 208 as counter climbs, and at hatch state 4
			// it becomes a normal enemy.
			heading = 2;
			depthOffset = -3276800;

			if (tickFlag)
				counter++;

			subCounter = (counter >> 1) - 4;

			if (subCounter < 0)
				subCounter = 0;

			if (subCounter > 2)
				subCounter = 2;

			int hatchState = midlet.actors[target].subState;

			if (hatchState >= 3)
				depthOffset = 0;

			if (hatchState == 4)
				subState = -1;
			break;
		}

		// self destruct near the hero
		case 999:
			if (tickFlag)
				counter++;

			// After 40 ticks it spawns 16 parts that hurt the hero (slot + 65536), if none are
			// out, and turns into smoke either way.
			if (counter > 40) {
				if (countSprites(1011) == 0) {
					for (int i = 0; i < 16; i++)
						allocSprite(1011, 0, activeSlot + 65536, i);
				}

				despawn(activeSlot);
			}
			break;

		// fire
		case 1003:
			// Counts updates, not ticks: the shot is spawned on the third and the enemy returns to
			// aiming (3) after the fifth.
			if (subCounter++ == 2)
				allocSprite(1001, 0, 0, activeSlot);

			if (subCounter > 4) {
				subState -= 1000;
				subCounter = 0;
			}
			break;

		// choose next action
		default:
			canTarget = true;
			sideValue = nextRandomBelow(8192);

			// Actions are chosen only after a wait and during play; otherwise it waits 10..19
			// ticks. Choice 0 walks 10..29 ticks, 1 aims 2..4 shots when farther than 32 pixels
			// and within one step of facing the hero, 2 and 3 turn toward the hero the short way.
			// A choice that sets nothing leaves subState -1, so the next update chooses again.
			if (lastSubState == 0 && phase == 0) {
				int choice = nextRandomBelow(4);

				if (textSlot == 2)
					choice &= 1;

				switch (choice) {
				case 0:
					subState = 1;
					counter = nextRandomBelow(20) + 10;
					break;

				case 1:
					if (textSlot == 2) {
						subState = 1;
						counter = 10;
					}

					if (distanceSqTo(0) > 1024) {
						int turn = directionToHero() - heading & 7;

						if (turn >= 7 || turn <= 1) {
							subState = 3;
							counter = nextRandomBelow(3) + 2;
							subCounter = 0;
						}
					}
					break;

				case 2:
				case 3: {
					int dir = directionToHero();

					if (dir != heading) {
						subState = 2;
						// The turn count goes the short way: a difference of 5 gives 3 steps of
						// -1, a difference of 2 gives 2 steps of +1.
						int turn = dir - heading & 7;

						if (turn >= 3) {
							partner = -1;
							counter = 8 - turn;
						} else {
							partner = 1;
							counter = turn;
						}
					}
					break;
				}

				case 5:
					subState = 2;
					counter = 2 + nextRandomBelow(4);
					subCounter = 0;
					partner = nextRandomBelow(2);

					if (partner == 0)
						partner = -1;
					break;

				default:
					break;
				}
				break;
			}

			subState = 0;
			counter = nextRandomBelow(10) + 10;
			break;
		}

		heading &= 7;

		switch (subState) {
		case 88:
			frameIndex = 210 - subCounter;
			break;
		case 999:
			// Self-destruct flashes between the firing frame and the first walk frame every four
			// ticks.
			frameIndex = 192 + heading;

			if ((midlet.tickTask.ticks & 7) > 3)
				frameIndex = 128 + heading * 8;
			break;
		case 1003:
			frameIndex = 192 + heading;
			break;
		default:
			frameIndex = 128 + heading * 8 + (animTick & 7);
			break;
		}

		spriteX = posX16 >> 16;
		spriteY = posY16 >> 16;
	}

	public void moveAttached(int slot, int dx, int dy) {
		if (slot >= 0) {
			midlet.actors[slot].spriteX = spriteX + dx;
			midlet.actors[slot].spriteY = spriteY + dy;
		}
	}

	// hatch that opens and lets an enemy out
	public void updateBoss() {
		// Waits (subState -1) until, on a tick in play, a 1 in 32 draw comes up with the hero
		// within about 109 pixels (squared distance 12000); while waiting it is culled when out of
		// view.
		if (firstFrame) {
			canTarget = false;
			frameIndex = -1;
			subState = -1;
			spriteX = posX16 >> 16;
			spriteY = posY16 >> 16;
		}

		if (tickFlag) {
			switch (subState) {
			case 0:
				depthOffset = -6553600;
				// Two lid pieces (frames 86 and 87) and an enemy in state 88 that watches this
				// hatch through its target.
				sideValue = allocSprite(100, 86, spriteX, spriteY);
				itemCount = allocSprite(100, 87, spriteX, spriteY);
				textSlot = allocSprite(1000, 0, spriteX, spriteY);

				if (textSlot > 0)
					midlet.actors[textSlot].subState = 88;

				counter = 0;
				subState++;
				break;

			// open
			case 1:
				frameIndex = 88;
				// The lids slide apart counter pixels sideways and half that vertically for 10
				// ticks, the hatch stays open until counter passes 18, then the lids close from 8
				// back to 0.
				moveAttached(sideValue, -counter, -counter / 2);
				moveAttached(itemCount, counter, counter / 2);

				if (counter++ > 8)
					subState++;
				break;

			case 2:
				if (counter++ > 18) {
					counter = 8;
					subState++;
				}
				break;

			// close
			case 3:
				moveAttached(sideValue, -counter, -counter / 2);
				moveAttached(itemCount, counter, counter / 2);

				if (counter-- <= 0)
					subState++;
				break;

			case 4:
				// Frees the lids, lets the enemy choose an action and removes the hatch for the
				// level.
				if (sideValue > 0)
					midlet.actors[sideValue].activeSlot = -1;

				if (itemCount > 0)
					midlet.actors[itemCount].activeSlot = -1;

				if (textSlot > 0)
					midlet.actors[textSlot].subState = -1;

				frameIndex = -1;
				release(98);
				break;

			default:
				cullOutsideView();

				if (phase == 0 && nextRandomBelow(32) == 22
						&& distanceSqTo(0) < 12000)
					subState = 0;
				break;
			}
		}
	}

	public void updateGuard() {
		if (firstFrame) {
			if (frameIndex >= 64 && difficulty < 2)
				release(98);

			positioned = true;
			subCounter = 0;
			canTarget = true;
			// The low two bits of the start frame set its strength: health is scaleFrames(f * f *
			// 10 + 6), so f 2 gives scaleFrames(46), which is 23 at difficulty 0.
			frameIndex &= 3;
			health = scaleFrames(frameIndex * frameIndex * 10 + 6);
			spriteX = posX16 >> 16;
			spriteY = posY16 >> 16;
			counter = 0;
			subState = 0;
		}

		if (tickFlag) {
			switch (subState) {
			// fire in four directions
			case 1:
				// Four type 1018 shots when counter passes 0 on screen, aimed by the current frame
				// (frameIndex - 81); five ticks later a new wait of nextRandomBelow(48) /
				// scaleFrames(8) + 8 ticks starts.
				if (counter-- == 0 && !isOffscreen()) {
					for (int i = 0; i < 4; i++)
						allocSprite(1018, frameIndex - 81, i, activeSlot);
				}

				if (counter < -5) {
					counter = nextRandomBelow(48) / scaleFrames(8) + 8;
					subState = 0;
				}
				break;

			default:
				subCounter++;
				subCounter &= 7;

				// Frames run 81..85 and back through 84..82 over eight ticks.
				if (subCounter < 5)
					frameIndex = 81 + subCounter;
				else
					frameIndex = 89 - subCounter;

				counter--;

				if (counter <= 0) {
					subState = 1;
					counter = 5;
				}
				break;
			}

			cullOutsideView();
		}
	}

	public void updateRoamer() {
		// Never moves: it only waits, turns and fires type 1003 shots, drawn as frame 100 +
		// heading.
		if (firstFrame) {
			if (frameIndex >= 64 && difficulty < 2)
				release(98);

			subState = -1;
			positioned = true;
			heading = nextRandomBelow(8);
			canTarget = true;
			health = scaleFrames(5);
			frameIndex = 100 + heading;
			spriteX = posX16 >> 16;
			spriteY = posY16 >> 16;
		}

		// Does nothing while phase is above 0.
		if (phase > 0)
			return;

		if (subState != -1)
			lastSubState = subState;

		switch (subState) {
		// wait
		case 0:
			animTick = 0;

			if (tickFlag)
				counter--;

			if (counter <= 0)
				subState = -1;
			break;

		// turn
		case 1:
			animTick = 0;

			if (tickFlag)
				subCounter++;

			if (subCounter < 0 || subCounter > 1) {
				counter--;
				subCounter = 0;
				heading += partner;
			}

			if (counter <= 0)
				subState = -1;
			break;

		// fire
		case 2: {
			animTick = 0;

			if (tickFlag)
				subCounter++;

			// Fires one 1003 shot every 7 ticks until counter runs out.
			if (subCounter >= 0 && subCounter <= 6) {
				if (counter <= 0)
					subState = -1;
				break;
			}

			counter--;
			subCounter = 0;
			allocSprite(1003, 0, 0, activeSlot);
			break;
		}

		// choose next action
		default:
			// After any action it waits 10..19 ticks; after a wait it draws 0..2: 0 fires 2..4
			// shots if it faces within one step of the hero, 1 turns 2..5 random steps, 2 turns
			// toward the hero the short way. E.g. hero at direction 6 with heading 1: difference
			// 5, so 3 steps of -1 through 0 and 7 to 6.
			if (lastSubState != 0) {
				subState = 0;
				counter = nextRandomBelow(10) + 10;
				break;
			}

			switch (nextRandomBelow(3)) {
			case 0: {
				int turn = directionToHero() - heading & 7;

				if (turn < 7 && turn > 1)
					break;

				subState = 2;
				counter = nextRandomBelow(3) + 2;
				subCounter = 0;
				break;
			}

			case 1:
				subState = 1;
				counter = 2 + nextRandomBelow(4);
				subCounter = 0;
				partner = nextRandomBelow(2);

				if (partner == 0)
					partner = -1;
				break;

			case 2: {
				int dir = directionToHero();

				if (dir != heading) {
					subState = 1;
					int turn = dir - heading & 7;

					if (turn >= 3) {
						partner = -1;
						counter = 8 - turn;
					} else {
						partner = 1;
						counter = turn;
					}
				}
				break;
			}

			default:
				break;
			}
			break;
		}

		heading &= 7;
		frameIndex = 100 + heading;

		if (tickFlag)
			cullOutsideView();
	}

	// player controls
	public void handleInput() {
		// A fresh fire press (bit 16 or 32) shoots a 1010 with the player as owner.
		if ((keysDown & 48) > 0) {
			allocSprite(1010, 0, 0, activeSlot);
			screen.playSound(1, 3);
		}

		// holding fire charges a shock wave
		if ((keyState & 48) > 0) {
			// Holding fire counts ticks in itemCount; past 8, with no parts out, 16 parts go out
			// in all directions from the player, hitting only enemies and their shots.
			if (tickFlag)
				itemCount++;

			if (itemCount > 8 && countSprites(1011) == 0) {
				for (int i = 0; i < 16; i++)
					allocSprite(1011, 0, activeSlot, i);

				itemCount = 0;
			}
		} else
			itemCount = 0;

		// Direction keys act at once on a fresh press and once per tick while held; moveLatch
		// makes the tick right after a fresh press skip its repeat.
		stepTrigger = false;

		if (tickFlag) {
			if (moveLatch)
				moveLatch = false;
			else
				stepTrigger = true;
		}

		if ((keysDown & 1) > 0 || (keyState & 1) > 0 && stepTrigger)
			heading++;

		if ((keysDown & 4) > 0 || (keyState & 4) > 0 && stepTrigger)
			heading--;

		heading &= 7;

		// A move into a wall is undone in full, so the player stops rather than sliding; with
		// speed 81920 a step along an axis is two and a half pixels.
		if ((keysDown & 8) > 0 || (keyState & 8) > 0 && stepTrigger) {
			animTick++;
			posX16 += (cosTable[heading * 2] >> 8) * (speed >> 7);
			posY16 += (sinTable[heading * 2] >> 8) * (speed >> 7);

			if (hitsWall()) {
				posX16 -= (cosTable[heading * 2] >> 8) * (speed >> 7);
				posY16 -= (sinTable[heading * 2] >> 8) * (speed >> 7);
			}
		}

		if ((keysDown & 2) > 0 || (keyState & 2) > 0 && stepTrigger) {
			animTick--;
			posX16 -= (cosTable[heading * 2] >> 8) * (speed >> 7);
			posY16 -= (sinTable[heading * 2] >> 8) * (speed >> 7);

			if (hitsWall()) {
				posX16 += (cosTable[heading * 2] >> 8) * (speed >> 7);
				posY16 += (sinTable[heading * 2] >> 8) * (speed >> 7);
			}
		}

		// Any fresh direction press sets the latch for the next tick.
		if ((keysDown & 15) > 0)
			moveLatch = true;
	}

	public void updateTurret() {
		// subCounter keeps the target height and the turret starts 32 pixels below the view; the
		// piece with frame + 1 follows it, offset by partner pixels.
		if (firstFrame) {
			sideValue = allocSprite(100, frameIndex + 1, 0, 0);
			counter = 0;
			// spriteX and spriteY arrive already in 16.16 form from the caller.
			posX16 = spriteX;
			posY16 = (screen.viewY + 320 + 32) << 16;
			subCounter = spriteY;
			subState = 0;
			partner = 20; // timer
			speed = 4096;
			positioned = true;
		}

		if (tickFlag) {
			switch (subState) {
			// up
			case 0:
				// Rises 4 pixels per tick, 8 during the level exit (phase 1000 and above), until
				// it reaches the target height.
				if (phase >= 1000)
					posY16 -= 524288;
				else
					posY16 -= 262144;

				if (posY16 <= subCounter)
					subState++;
				break;

			// partner counts down from 20 to 2, drawing the companion piece in toward the turret.
			case 1:
				itemCount = 0;
				partner--;

				if (partner < 3)
					subState++;
				break;

			case 2:
				itemCount++;

				if (phase >= 1000)
					itemCount += 3;

				// When itemCount equals 10 phase goes up one: at level start that moves phase 1 to
				// 2 and starts updateCountdown.
				if (itemCount == 10)
					phase++;

				if (itemCount > 15)
					subState++;
				break;

			// away
			case 3:
				// During the exit it pins phase at 1500, which hides the player in updateGame,
				// until it has flown out of view.
				if (phase >= 1000) {
					phase = 1500;
				}

				if (partner < 20)
					partner++;

				// Flies up, speeding up by 49152 per tick, or 98304 during the exit.
				posY16 -= speed;

				if (phase >= 1000) {
					speed += 6 << 14;
				} else {
					speed += 98304 >> 1;
				}
				break;
			}
		}

		// Once gone above the view it frees itself and its piece (code 0), and phase 2000 lets
		// updateCountdown finish the level.
		if (isOffscreen() && subState == 3) {
			release(0);
			releaseSlot(sideValue, 0);

			if (phase >= 1000)
				phase = 2000;
		}

		spriteX = posX16 >> 16;
		spriteY = posY16 >> 16;
		depthOffset = 16384 << 14;
		midlet.actors[sideValue].spriteX = spriteX + 2 + partner;
		midlet.actors[sideValue].spriteY = spriteY + 2 + (partner >> 1);
		midlet.actors[sideValue].posY16 = 0;
	}

	public void loadLevel() {
		// levelIndex 12 picks levelOrder[1] = 4, map 3.
		int number = levelIndex % levelCount;
		int level = levelOrder[number] - 1;
		int index;

		for (index = 0; index < 256; index++)
			slotUsed[index] = 0; // marking all slots as free!

		cursor = 0;

		screen.loadMap(level);

		switch (level) {
		case 0:
			levelData = levels.map0Objects;
			break;
		case 1:
			levelData = levels.map1Objects;
			break;
		case 2:
			levelData = levels.map2Objects;
			break;
		case 3:
			levelData = levels.map3Objects;
			break;
		case 4:
			levelData = levels.map4Objects;
			break;
		case 5:
			levelData = levels.map5Objects;
			break;
		case 6:
			levelData = levels.map6Objects;
			break;
		case 7:
			levelData = levels.map7Objects;
			break;
		case 8:
			levelData = levels.map8Objects;
			break;
		case 9:
			levelData = levels.map9Objects;
			break;
		case 10:
			levelData = levels.map10Objects;
			break;
		}

		pickupCount = 0;

		index = 0;

		// count pickups and place the player
		do {
			// The first entry is read before the end test, and the scan stops at an x of 0 or
			// less.
			switch (levelData[index + 3]) {
			case 1014:
				pickupCount++;
				break;
			case 1015: // player
				spriteX = levelData[index];
				spriteY = levelData[index + 1];
				posX16 = spriteX << 16;
				posY16 = spriteY << 16;
				heading = levelData[index + 2];
				slotIndex = index / 4; // base index in original data!
				slotUsed[slotIndex] = 1;
				break;

			default:
				break;
			}

			index += 4;
		} while (levelData[index] > 0);
	}

	public void onMenuChoice(int choice) {
		// Choice 1 is a won level: levelIndex goes up and rankStep rises, except after each full
		// round of levelCount levels, or at difficulty 0 once rankStep is 3, where difficulty
		// rises (up to 4), rankStep starts over and advanceFlag queues its briefing. So at
		// difficulty 0 the fourth win raises difficulty to 1.
		if (choice == 1) {
			levelIndex++;

			if (levelIndex % levelCount != 0
					&& (difficulty != 0 || rankStep != 3)) {
				if (rankStep < 4)
					rankStep++;
			} else {
				if (difficulty < 4) {
					advanceFlag = true;
					difficulty++;
					rankStep = 0;
				}
			}

			// pendingState is lowered by one before the switch is requested.
			TheMidlet.pendingState--;
			TheMidlet.exitCode = -1;
		} else {
			// Any other choice requests a switch to the same pendingState with
			// GameCanvas.loadedMap set to -1.
			TheMidlet.exitCode = -1;
			GameCanvas.loadedMap = -1;
		}
	}

	public void updateCountdown() {
		// Runs on the hero from updateGame while phase is above 0, one step per tick.
		if (!tickFlag)
			return;

		// Exit: the message reveals one character per tick, then phase rises each tick; at 1002 a
		// turret arrives at the hero, at 1020 the message goes, updateTurret holds phase at 1500
		// and sets 2000 when it leaves, and past 2010 the level ends, won if health is left.
		if (phase >= 1000) {
			if (textSlot > 0) {
				midlet.actors[textSlot].target++;

				if (midlet.actors[textSlot].target > 999)
					phase++;
			} else
				phase++;

			if (phase == 1002) {
				allocSprite(1013, 89, posX16, posY16);
			}

			if (phase == 1020) {
				releaseSlot(textSlot, 0);
				textSlot = -1;
			}

			if (phase > 2010) {
				if (health > 0)
					onMenuChoice(1);
				else
					onMenuChoice(0);
			}
		} else if (phase > 1) {
			// Start: the level label reveals, then phase climbs to 21, when play begins at phase 0
			// and the label is removed.
			if (midlet.actors[textSlot].target > 999)
				phase++;

			midlet.actors[textSlot].target++;

			if (phase > 20) {
				phase = 0;
				releaseSlot(textSlot, 0);
			}
		}
	}

	public boolean handlePause() {
		// Soft key bit 64 opens the pause: two black bars (y 142..162 and 302..322 through
		// updateEnd) and two group 55 texts with posY16 raised by 100 pixels. They are allocated
		// above slot 0 while slot 0 runs, so they get their first update in this pass before only
		// slot 0 keeps running.
		if ((keysDown & 64) > 0 && pauseState == 0) {
			pauseState = 1;
			allocSprite(3010, 0, 0, 160);
			allocSprite(3010, 0, 0, 320);
			int pausedText = addText(
							55,
							"Lpaused",
							-1,
							160);
			if (pausedText > 0)
				midlet.actors[pausedText].posY16 += 100 * 65536;

			int exitText = addText(
							55,
							"Lno             exit?             yes",
							-1,
							318);
			if (exitText > 0)
				midlet.actors[exitText].posY16 += 100 * 65536;
			return true;
		}

		// While paused the same key resumes and removes the texts, the bars freeing themselves
		// once pauseState is 0; bit 128 requests state 1. Returning true stops the rest of
		// updateGame.
		if (pauseState > 0) {
			if (pauseState == 1)
				pauseState++;

			if ((keysDown & 64) > 0) {
				pauseState = 0;
				removeSprites(55);
			}

			if ((keysDown & 128) > 0) {
				pauseState = 0;
				TheMidlet.exitCode = -1;
				TheMidlet.pendingState = 1;
			}

			return true;
		}

		return false;
	}

	public void updateGame() {
		// First frame: loadLevel places the player, then the HUD (bar spawner 1006 and health
		// light 1008), the pause label, the level label and the turret at the player are created,
		// and up to 256 table entries are checked for spawning.
		if (firstFrame) {
			screen.stopSound();
			loadLevel();
			midlet.loadImage(6);
			allocSprite(1006, 91, 154, 6);
			allocSprite(1008, 116, 230, 8);
			addText(
							100,
							"pause",
							2,
							318);
			showLabel();
			allocSprite(1013, 89, posX16, posY16);
			health = 64;
			canTarget = true;
			subState = 0;
			animTick = 0;
			speed = 81920;
			positioned = true;
			spawnFromTable(256);
			phase = 1;
			frameIndex = -1;
			pauseState = 0;
			bonusTicks = 0;
		}

		// keyPressed is consumed here, so each press advances the cheat sequence once.
		if (GameCanvas.keyPressed) {
			// cheat code sequence
			if (GameCanvas.keys[0] == cheatKeys[keyIndex])
				keyIndex++;
			else
				keyIndex = 0;

			if (cheatKeys[keyIndex] == -1) {
				keyIndex = 0;
				cheatLevel++;
			}

			GameCanvas.keyPressed = false;
		}

		if (handlePause())
			return;

		// During level start and exit updateCountdown runs instead of player input.
		if (phase > 0) {
			updateCountdown();
		} else
			handleInput();

		// Dead: showMessage starts the exit once, as it runs only at phase 0.
		if (health == 0)
			showMessage();

		// get rest pose...
		if ((keyState & 15) == 0)
			animTick = 0;

		// slowly regain health on the lowest difficulty
		if (tickFlag && difficulty == 0) {
			// At difficulty 0 bonusTicks gains 2 per tick while rankStep is below 2 and 1 while it
			// is 2 or 3, so health rises every 4 or every 8 ticks.
			if (rankStep < 4)
				bonusTicks++;

			if (rankStep < 2) {
				bonusTicks++;
			}

			if ((bonusTicks & 7) == 2 && health > 0) {
				health++;

				if (health > 64)
					health = 64;
			}
		}

		animTick &= 7; // limit to 8 frames

		// The player is hidden at phase 1 and from 1500 on.
		if (phase == 1 || phase >= 1500)
			frameIndex = -1;
		else
			frameIndex = 211 + heading * 8 + animTick;

		spriteX = posX16 >> 16;
		spriteY = posY16 >> 16;

		// The view follows the player at 120 pixels from the left and 213 from the top, held
		// inside the map of 16-pixel tiles.
		screen.viewX = spriteX - 120;
		if (screen.viewX < 0)
			screen.viewX = 0;
		if (screen.viewX + 240 > screen.mapWidth * 16)
			screen.viewX = screen.mapWidth * 16 - 240;
		screen.viewY = spriteY - 200 - 13;
		if (screen.viewY < 0)
			screen.viewY = 0;
		if (screen.viewY + 320 > screen.mapHeight * 16)
			screen.viewY = screen.mapHeight * 16 - 320;

		// Spawning checks 8 table entries per update, going round the table.
		spawnFromTable(8);

		// Cheat keys from cheatLevel 1: keys[0] 1 ends the level through showMessage, soft key bit
		// 128 cycles speed 81920, 278528 and back, and keys[0] 10 wins the level once per press.
		if (cheatLevel > 0 && GameCanvas.keys[0] == 1)
			showMessage();

		if (cheatLevel > 0 && (keysDown & 128) > 0) {
			speed += (65536 << 1) + 65536;

			if (speed > (65536 << 2) + (65536 << 1))
				speed = 81920;
		}

		if (cheatLevel > 0 && GameCanvas.keys[0] == 10) {
			if (cheatStep != 5) {
				onMenuChoice(1);
				cheatStep = 5;
			}
		} else {
			cheatStep = 0;
		}

		isDone();
	}

	public void spawnFromTable(int maxStep) {
		int left;
		int right;
		int top;
		int i;
		int bottom;
		int slot;

		// The spawn window is the view plus 32 pixels, clamped at 0 on the left and top.
		left = screen.viewX - 32;
		if (left < 0)
			left = 0;
		right = screen.viewX + 32 + 240;
		top = screen.viewY - 32;
		if (top < 0)
			top = 0;
		bottom = screen.viewY + 32 + 320;

		// Checks maxStep entries from cursor; meeting the end marker sends cursor back to 0 and
		// stops.
		for (i = cursor; i < cursor + maxStep; i++) {
			if (levelData[i * 4] < 0) // end of the table
			{
				cursor = 0;
				return;
			}

			// Types of 20 and below are never spawned; the entry's third value is passed as the
			// start state and frame.
			if (slotUsed[i] == 0 && levelData[i * 4] >= left
					&& levelData[i * 4] <= right
					&& levelData[i * 4 + 1] >= top
					&& levelData[i * 4 + 1] <= bottom
					&& levelData[i * 4 + 3] > 20) {
				slot = allocSprite(levelData[i * 4 + 3], levelData[i * 4
						+ 2], levelData[i * 4], levelData[i * 4 + 1]);

				if (slot >= 0) {
					slotUsed[i] = 1; // spawned...
					midlet.actors[slot].positioned = true;
					midlet.actors[slot].slotIndex = i;
					midlet.actors[slot].posX16 = midlet.actors[slot].spriteX << 16;
					midlet.actors[slot].posY16 = midlet.actors[slot].spriteY << 16;
				}
			}
		}

		// cursor may pass the end; the next call then meets the marker and starts over.
		cursor += maxStep;
	}

	public void cullOutsideView() {
		int left;
		int right;
		int top;
		int bottom;

		// The cull window (view plus 48) is wider than the spawn window (plus 32), so an object
		// released here with code 0 is not spawned again until the view comes back within 32
		// pixels.
		left = screen.viewX - 48;
		if (left < 0)
			left = 0;
		right = screen.viewX + 48 + 240;
		top = screen.viewY - 48;
		if (top < 0)
			top = 0;
		bottom = screen.viewY + 48 + 320;

		if (spriteX < left || spriteX > right || spriteY < top || spriteY > bottom)
			release(0);
	}

	public void updateEnd() {
		// A black bar for the pause screen, from y spriteY - 18 to spriteY + 2 across the full
		// width, with a large posY16 for the draw order.
		if (firstFrame) {
			posY16 = 655360000;
			depthOffset = 0;
			state = -3;
			timeout = spriteY + 2;
			spriteY -= 18;
			spriteX = 0;
			pauseOffset = 240;
		}

		// Frees itself on the first update after pause ends.
		if (pauseState == 0)
			activeSlot = -1;
	}

	private void updateText() {
		// Text objects keep state -2 so paint draws them as text.
		state = -2;
	}

	private void updatePiece() {
		state = -1;

		if (screen.mapWidth > 0) {
			positioned = true;
			posX16 = spriteX << 16;
			posY16 = spriteY << 16;
		}
	}

	public void drawHealth(Graphics gfx) {
		gfx.setClip(0, 0, 240, 320);
		gfx.setColor(0, 0, 0);
		gfx.fillRect(8, spriteY, 224, 10);
		gfx.setColor(200, 100, 0);
		gfx.fillRect(10, spriteY + 2, counter * 220 / 64, 6);
	}
	
	// main dispatch function
	private void dispatchState() {
		if (screen.lockCount == 0) {
			switch (spriteType) {
			case 0:
				updateIntro();
				break;
			case 1:
				updateSplash();
				break;
			case 2:
				updateLevelSelect();
				break;
			case 3:
				updateGame();
				break;
			case 20:
				updateTitle();
				break;
			case 21:
				updateMainMenu();
				break;
			case 99:
				updateText();
				break;
			case 100:
			case 101:
				updatePiece();
				break;
			case 1000:
				updateEnemy();
				break;
			case 1001:
			case 1003:
			case 1010:
			case 1018:
				updateProjectile();
				break;
			case 1002:
				updateSmoke();
				break;
			case 1004:
				updateFollower();
				break;
			case 1005:
				updateRoamer();
				break;
			case 1006:
				spawnHealthBar();
				break;
			case 1007:
				updateHealthBar();
				break;
			case 1008:
				updateHealthLight();
				break;
			case 1011:
				updateWalker();
				break;
			case 1012:
				updateShooter();
				break;
			case 1013:
				updateTurret();
				break;
			case 1014:
				updatePickup();
				break;
			case 1016:
				updateSpinner();
				break;
			case 1017:
				updateGuard();
				break;
			case 1019:
				updateBoss();
				break;
			case 1020:
				updateStart();
				break;
			case 1021:
			case 1022:
				layoutHud();
				break;
			case 1023:
				updateDoor();
				break;
			case 3010:
				updateEnd();
				break;
			case 5000:
				placeLogoPiece();
				break;
			case 5001:
				moveLogoPiece();
				break;
			}
		}

		firstFrame = false;
	}
}
