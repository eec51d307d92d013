import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameCanvas extends Canvas {
	// soft key codes of the phone
	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;

	// keys[0] is the number of the key held (1..9 digits, 10 the 0 key, 11 any other key, 16 right
	// soft, 17 left soft), 0 when none; keys[n] is 1 while key n is held
	public static int[] keys = new int[18];
	public static boolean keyPressed; // set on each new key press

	public static byte[] drawOrder = new byte[128]; // active slots by depth, then -1

	// visual layer and then collision layer of the map: the title's 15x64 or the largest level
	public static byte[] tileMap = new byte[4096];
	public static int loadedMap = -1; // map in tileMap, -1 if none

	public int lastKeyState;
	public int viewX; // top left of the view in map pixels
	public int viewY;
	public int mapWidth; // in 16-pixel tiles
	public int mapHeight;
	public int lockCount; // above 0 while the screen is hidden
	public int loopDelay; // milliseconds the game loop sleeps after each update

	private TheMidlet midlet;
	private Player player;

	public GameCanvas(TheMidlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
	}

	// reads map level (0..10): width and height, then both layers
	public void loadMap(int level) {
		// A loadedMap of -1 never matches, so the next call reads the map again.
		if (loadedMap == level)
			return;

		// Map m is chunk m + 1 of 1.bin.
		byte[] map = midlet.actors[0].loadChunk(level + 1);

		mapWidth = map[0];
		mapHeight = map[1];
		// The visual layer lands at 0 and the collision layer at width * height, so tileMap must
		// hold 2 * w * h bytes.
		System.arraycopy(map, 2, tileMap, 0, map.length - 2);
		loadedMap = level;
	}

	protected void paint(Graphics g) {
		// Resets the clip, which the tile loop leaves on the last tile drawn.
		g.setClip(0, 0, 240, 320);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 240, 320);

		// tile 0 is bare floor and stays black
		Image tiles = midlet.images[6];

		if (loadedMap >= 0 && tiles != null) {
			// + binds tighter than >>, so the bound is (viewY + 319) >> 4. With viewY 20, rows 1
			// to 21 are painted.
			for (int y = viewY >> 4; y <= viewY + 319 >> 4 && y < mapHeight; y++)
				for (int x = viewX >> 4; x <= viewX + 239 >> 4 && x < mapWidth; x++) {
					int tile = tileMap[y * mapWidth + x];

					if (tile > 0) {
						g.setClip(x * 16 - viewX, y * 16 - viewY, 16, 16);
						// The sheet is shifted so the tile's cell falls inside the 16x16 clip.
						// Tile 5 moves it 80 pixels left.
						g.drawImage(tiles, x * 16 - viewX - (tile & 15) * 16, y * 16
								- viewY - (tile >> 4) * 16, Graphics.TOP | Graphics.LEFT);
					}
				}
		}

		// active actors by depth, lowest first
		int count = 0;

		// Insertion sort by depth. The break on <= keeps equal depths in slot order.
		for (int i = 0; i < 128; i++) {
			GameWorld actor = midlet.actors[i];

			if (actor.activeSlot < 0)
				continue;

			int j = count++;
			int depth = actor.posY16 + actor.depthOffset;

			for (; j > 0; j--) {
				GameWorld before = midlet.actors[drawOrder[j - 1]];

				if (before.posY16 + before.depthOffset <= depth)
					break;

				drawOrder[j] = drawOrder[j - 1];
			}

			drawOrder[j] = (byte) i;
		}

		for (int i = count; i < 128; i++)
			drawOrder[i] = -1;

		for (int i = 0; i < count; i++) {
			midlet.actors[drawOrder[i]].scanCenter = i;
			midlet.actors[drawOrder[i]].paint(g);
		}
	}

	protected void keyPressed(int keyCode) {
		int key = keyNumber(keyCode);

		// Keys with no number of their own share keys[11], so releasing any of them clears it for
		// all.
		keys[key] = 1;
		keys[0] = key;
		keyPressed = true;
		GameWorld.keyState |= keyBit(keyCode, key);
	}

	protected void keyReleased(int keyCode) {
		int key = keyNumber(keyCode);

		keys[key] = 0;

		// keys[0] is cleared only if it still holds the released key.
		if (keys[0] == key)
			keys[0] = 0;

		GameWorld.keyState &= ~keyBit(keyCode, key);
	}

	private int keyNumber(int keyCode) {
		if (keyCode == KEY_NUM0)
			return 10;

		// KEY_NUM1 to KEY_NUM9 are consecutive codes, giving 1..9.
		if (keyCode > KEY_NUM0 && keyCode <= KEY_NUM9)
			return keyCode - KEY_NUM0;

		if (keyCode == RIGHT_SOFT)
			return 16;

		if (keyCode == LEFT_SOFT)
			return 17;

		return 11;
	}

	// 1 right, 2 down, 4 left, 8 up, 16 fire, 32 the 5 key, 64 right soft, 128 left soft
	private int keyBit(int keyCode, int key) {
		if (key == 16)
			return 64;

		if (key == 17)
			return 128;

		// The 5 key returns 32 before its game action is looked at, so it never counts as fire.
		if (key == 5)
			return 32;

		switch (getGameAction(keyCode)) {
		case RIGHT:
			return 1;
		case DOWN:
			return 2;
		case LEFT:
			return 4;
		case UP:
			return 8;
		case FIRE:
			return 16;
		}

		return 0;
	}

	protected void hideNotify() {
		lockCount = 1;
	}

	protected void showNotify() {
		lockCount = 0;
	}

	public void playMusic(int id) {
		playSound(id, -1);
	}

	// plays sound id n times, -1 without end
	public void playSound(int id, int n) {
		// Only one player exists at a time: the previous sound is always closed first.
		stopSound();

		// musicLevel 2 is silent. 0 plays at volume 100 and any other level at 30.
		if (GameWorld.musicLevel == 2)
			return;

		// a host without a sound device plays on silently
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(
					"/" + id + ".wav"), "audio/x-wav");
			player.realize();

			VolumeControl volume = (VolumeControl) player
					.getControl("VolumeControl");

			if (volume != null)
				volume.setLevel(GameWorld.musicLevel == 0 ? 100 : 30);

			player.setLoopCount(n);
			player.start();
		} catch (Exception ex) {
			// A failed start leaves no player for stopSound to close.
			player = null;
		}
	}

	public void stopSound() {
		if (player != null)
			player.close();

		player = null;
	}
}
