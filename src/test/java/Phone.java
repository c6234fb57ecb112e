/*
 * A test base that the test classes extend. start boots the MIDlet once per JVM and stops its
 * thread; after that the tests own GameCanvas's static state. tick stands in for the key events
 * and the loop, drawing each frame into a 176 by 220 off-screen image that the tests read pixels
 * from. load resets what a new game holds, and loadBy places the player next to an object record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once in MicroEmulator's Headless host, stops its loop, and then drives
 * GameCanvas tick by tick through step() and paint().
 */
class Phone {
	/**
	 * The same bit values keyBit produces.
	 */
	static final int	UP		= 0x400;
	static final int	DOWN	= 0x800;
	static final int	LEFT	= 0x1000;
	static final int	RIGHT	= 0x2000;
	static final int	FIRE	= 0x4000;
	static final int	POUND	= 0x40000;
	static Image		screen;
	static Graphics		g;
	/** Whether the MIDlet's own loop reached play on stage 0 with the player in view. */
	static boolean		startedOnStageZero;

	/**
	 * synchronized and guarded by g, so the emulator starts only once, whichever test runs first.
	 */
	static synchronized void start() throws Exception {
		if (Phone.g != null) {
			return;
		}
		Headless.main(new String[] { "--appclassloader", "system", "cMIDlet" });
		// Waits up to 200 × 50 ms = 10 s for the MIDlet's loop to exist and reach play.
		for (int i = 0; i < 200 && (GameCanvas.loop == null || GameCanvas.state != 7); ++i) {
			Thread.sleep(50);
		}
		// loop is captured before hideDisplay nulls it, and joined so the MIDlet's own thread
		// never steps alongside the test.
		final Thread loop = GameCanvas.loop;
		GameCanvas.hideDisplay();
		loop.join();
		// Recorded before any test changes the state.
		Phone.startedOnStageZero = GameCanvas.state == 7 && GameCanvas.stage == 0 && Actor.isInView(player());
		Phone.screen = Image.createImage(176, 220);
		Phone.g = Phone.screen.getGraphics();
	}

	/** Loads a stage as a new game finds it. */
	static void load(final int stage) throws Exception {
		start();
		GameCanvas.inventoryFlags = new int[3][16];
		GameCanvas.inventoryFlags[0][0] = 1;
		for (int i = 0; i < 20; ++i) {
			GameCanvas.hitPoints[i] = i == 7 ? 2 : 1;
		}
		for (int i = 0; i < 16; ++i) {
			GameCanvas.stockCounts[i] = 2;
		}
		GameCanvas.returnPositions = new int[72];
		GameCanvas.arrivalX = GameCanvas.arrivalY = -1;
		GameCanvas.playerForm = GameCanvas.shotCount = GameCanvas.dialogProgress = 0;
		GameCanvas.healthGauge = 100;
		GameCanvas.dialogActive = GameCanvas.gameEndPending = false;
		GameCanvas.heldKeys = 0;
		GameCanvas.stage = stage;
		GameCanvas.state = 2;
		// state 2 makes this tick load the stage.
		tick(0);
	}

	/**
	 * Loads the stage with the player arriving dx px from object i's record, the way a door's
	 * return puts it there, and lets the objects in view come in.
	 */
	static void loadBy(final int stage, final int i, final int dx) throws Exception {
		load(stage);
		// Reads the record's signed x at offset 7, adds dx and shifts to 1/256 px; + binds before
		// <<, so x 100 and dx -24 give 76 << 8 = 19456.
		GameCanvas.returnPositions[stage * 2] = GameCanvas.readShortAt(WorldManager.template, i * 19 + 7) + dx << 8;
		GameCanvas.returnPositions[stage * 2 + 1] = player().posY;
		GameCanvas.state = 2;
		// The load puts the player at the stored return position.
		tick(0);
		GameCanvas.returnPositions[stage * 2] = GameCanvas.returnPositions[stage * 2 + 1] = 0;
		tick(0);
	}

	/** Reloads the current stage, keeping what the game has kept. */
	static void reload() throws Exception {
		GameCanvas.state = 2;
		tick(0);
	}

	/** One tick with these keys held; keys not held on the tick before count as pressed. */
	static void tick(final int keys) throws Exception {
		// A key counts as pressed only if it was not held on the tick before: holding RIGHT for
		// three ticks presses it once.
		GameCanvas.pressedKeys = keys & ~GameCanvas.heldKeys;
		GameCanvas.heldKeys = keys;
		GameCanvas.step();
		cMIDlet.game.paint(Phone.g);
	}

	static void hold(final int keys, final int ticks) throws Exception {
		for (int i = 0; i < ticks; ++i) {
			tick(keys);
		}
	}

	/** A tap: pressed on one tick, released on the next. */
	static void press(final int keys) throws Exception {
		tick(keys);
		tick(0);
	}

	static Actor player() {
		return WorldManager.objects[0];
	}

	static Actor object(final int i) {
		return WorldManager.objects[i];
	}

	static void assertDialog(final int id) {
		assertTrue(GameCanvas.dialogActive);
		assertEquals(GameCanvas.texts[id], GameCanvas.dialogText);
	}

	/** Ticks with these keys held until the condition holds, at most n ticks. */
	static boolean until(final int keys, final int n, final java.util.function.BooleanSupplier condition) throws Exception {
		// The condition is checked before each tick, so if it already holds no tick runs.
		for (int i = 0; i < n && !condition.getAsBoolean(); ++i) {
			tick(keys);
		}
		return condition.getAsBoolean();
	}

}
