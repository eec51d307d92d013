/*
 * Runs the game as a MIDlet. The first startApp builds the canvas, the stage data and 128 actor
 * slots. Each start then launches a tick counter at 20 a second and a loop thread that calls slot
 * 0's update and sleeps for the canvas's loopDelay. pauseApp and destroyApp end the loop and the
 * timer, and exit code 123 makes the loop close the MIDlet itself. Each image loads once on a
 * thread of its own, and five progress values are kept in the "save" record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TheMidlet extends MIDlet implements Runnable {
	public static int exitCode = 0; // -1: start pendingState, 123: leave the game
	public static int currentState = 0; // running state: 0 intro, 1 title, 2 briefing, 3 game
	public static int pendingState = 0;

	/**
	 * Static, so the flags outlive one MIDlet instance in the same process; loadImage sets an
	 * entry to 0 when it starts that load.
	 */
	public static int[] loadedFlags = { -1, -1, -1, -1, -1, -1, -1, -1 }; // -1: not loaded

	public Image[] images = new Image[8];
	public GameWorld[] actors = new GameWorld[128];
	public TickTask tickTask;

	private GameCanvas canvas;
	private Timer timer;
	/**
	 * The loop thread runs only while this field still names it; volatile, so the write in stop
	 * reaches that thread.
	 */
	private volatile Thread loop;

	// counts timer ticks, 20 a second: the clock of every tick-gated rule
	public class TickTask extends TimerTask {
		public int ticks;

		public void run() {
			ticks++;
		}
	}

	protected void startApp() {
		// Setup happens once, so a resume after pauseApp keeps the actors, the state and the map.
		if (canvas == null) {
			GameWorld.levels = new StageData();
			canvas = new GameCanvas(this);

			for (int i = 0; i < 128; i++)
				actors[i] = new GameWorld(this, canvas);

			Display.getDisplay(this).setCurrent(canvas);
			loadImage(1);
			startState(0);
		}

		// a cancelled task can't run again, so a resumed game counts on in a new one
		TickTask task = new TickTask();

		if (tickTask != null)
			task.ticks = tickTask.ticks;

		tickTask = task;
		timer = new Timer();
		// A 50 ms period gives the 20 ticks a second.
		timer.scheduleAtFixedRate(tickTask, 50, 50);

		loop = new Thread(this);
		loop.start();
	}

	protected void pauseApp() {
		stop();
	}

	protected void destroyApp(boolean unconditional) {
		stop();
	}

	private void stop() {
		// Cleared first, so the loop leaves once it finishes its current update and sleep.
		loop = null;

		if (timer != null)
			timer.cancel();

		if (canvas != null)
			canvas.stopSound();
	}

	// game loop
	public void run() {
		Thread self = Thread.currentThread();

		while (loop == self && exitCode != 123) {
			actors[0].update();

			try {
				Thread.sleep(canvas.loopDelay);
			} catch (InterruptedException ex) {
			}
		}

		// Only an exit by code 123 closes the MIDlet; a loop ended by stop just returns.
		if (exitCode == 123) {
			destroyApp(true);
			notifyDestroyed();
		}
	}

	// loads image id in the background, once
	public void loadImage(final int id) {
		if (loadedFlags[id] != -1)
			return;

		// Marked before the thread starts, so a second call for this id never starts a second
		// load; if createImage fails, the flag stays 0, images[id] stays null and the id is not
		// tried again.
		loadedFlags[id] = 0;

		new Thread() {
			public void run() {
				try {
					images[id] = Image.createImage("/" + id + ".png");
				} catch (Exception ex) {
				}
			}
		}.start();
	}

	// frees every slot and starts slot 0 as the given state
	public void startState(int state) {
		for (int i = 0; i < 128; i++)
			actors[i].activeSlot = -1;

		canvas.viewX = canvas.viewY = 0;
		actors[0].allocSprite(state, -1, 0, 0);
	}

	// progress: level, difficulty, rank step, rank and noise
	public void saveGame() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);

			out.writeInt(GameWorld.levelIndex);
			out.writeInt(GameWorld.difficulty);
			out.writeInt(GameWorld.rankStep);
			out.writeInt(GameWorld.rank);
			out.writeInt(GameWorld.musicLevel);

			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("save", true);

			// The first record in a new store gets id 1, which setRecord here and getRecord in
			// loadSaveData rely on.
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);

			store.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	public void loadSaveData() {
		try {
			RecordStore store = RecordStore.openRecordStore("save", true);

			// With no record, the statics keep their values; the five reads follow the order in
			// which saveGame writes them.
			if (store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(
						store.getRecord(1)));

				GameWorld.levelIndex = in.readInt();
				GameWorld.difficulty = in.readInt();
				GameWorld.rankStep = in.readInt();
				GameWorld.rank = in.readInt();
				GameWorld.musicLevel = in.readInt();
			}

			store.closeRecordStore();
		} catch (Exception ex) {
		}
	}
}
