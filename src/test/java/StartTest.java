/*
 * Runs on one phone in name order, so job2 continues from the splash that job1 reaches. Job1 waits
 * for eight logo pieces to land and checks the loaded data and images; job2 checks splash key
 * timing and the title.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// jobs 1 and 2: a fresh phone from the intro on
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	@Test
	public void job1IntroAssemblesTheLogoThenOpensTheSplash() throws Exception {
		TheMidlet midlet = Phone.start();

		Phone.waitFor("the logo pieces in place", () -> {
			int placed = 0;

			// A slot counts only when its sprite type is at least 5000 and its y is non-negative,
			// and all eight slots must count.
			for (int slot = 1; slot <= 8; slot++)
				if (Phone.actor(slot).spriteType >= 5000 && Phone.actor(slot).spriteY >= 0)
					placed++;

			return placed == 8;
		});
		assertNotNull(midlet.images[1]);
		// The frame table is sized as 306 groups of seven values.
		assertEquals(306 * 7, GameWorld.frameTable.length);
		assertEquals(13, GameWorld.textData[GameWorld.textData.length - 2]);
		assertEquals(160, Phone.actor(0).frameWidth(1));

		Phone.waitFor("the splash", () -> TheMidlet.currentState == 1);

		for (int id : new int[] { 0, 2, 3, 4 })
			assertNotNull("image " + id, midlet.images[id]);
	}

	@Test
	public void job2SplashWaitsTenTicksForAnyKeyThenShowsTheTitle() throws Exception {
		TheMidlet midlet = Phone.midlet;

		Phone.waitFor("the splash", () -> TheMidlet.currentState == 1 && !Phone.actor(0).firstFrame);
		assertTrue(Phone.texts().contains("#2002-2006|example games|"));
		// A key pressed before the ten ticks leaves sprite type 1 unchanged.
		Phone.tap(Phone.LEFT);
		assertEquals(1, Phone.actor(0).spriteType);

		Phone.waitFor("press any key", () -> Phone.texts().contains("press any key"));
		Phone.waitFor("images 5, 6 and 7", () -> midlet.images[5] != null
				&& midlet.images[6] != null && midlet.images[7] != null);
		Phone.waitFor("ten ticks", () -> Phone.actor(0).counter > 10);
		// Once the counter passes 10, a key switches the actor to type 20, the title.
		Phone.tap(Phone.LEFT);
		assertEquals(20, Phone.actor(0).spriteType);
		assertTrue(Phone.texts().contains("Bstart new game"));

		// a later visit goes straight to the title
		Phone.enter(1);
		assertEquals(20, Phone.actor(0).spriteType);
	}
}
