import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once in MicroEmulator's Headless host, stops its loop, and then drives
 * GameCanvas tick by tick through step() and paint().
 */
class Phone {
	static final int	UP		= 0x400;
	static final int	DOWN	= 0x800;
	static final int	LEFT	= 0x1000;
	static final int	RIGHT	= 0x2000;
	static final int	FIRE	= 0x4000;
	static final int	POUND	= 0x40000;
	static Graphics		g;
	/** Whether the MIDlet's own loop reached play on stage 0 with the player in view. */
	static boolean		startedOnStageZero;

	static synchronized void start() throws Exception {
		if (Phone.g != null) {
			return;
		}
		Headless.main(new String[] { "--appclassloader", "system", "cMIDlet" });
		for (int i = 0; i < 200 && (GameCanvas.loop == null || GameCanvas.state != 7); ++i) {
			Thread.sleep(50);
		}
		final Thread loop = GameCanvas.loop;
		GameCanvas.hideDisplay();
		loop.join();
		Phone.startedOnStageZero = GameCanvas.state == 7 && GameCanvas.stage == 0 && Actor.isInView(player());
		Phone.g = Image.createImage(176, 220).getGraphics();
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
		GameCanvas.eventFlags = new int[72];
		GameCanvas.savedIdA = GameCanvas.savedIdB = -1;
		GameCanvas.playerLife = GameCanvas.pickupCount = GameCanvas.dialogProgress = 0;
		GameCanvas.healthGauge = 100;
		GameCanvas.dialogActive = GameCanvas.gameEndPending = false;
		GameCanvas.prevKeys = 0;
		GameCanvas.stage = stage;
		GameCanvas.state = 2;
		tick(0);
	}

	/** One tick with these keys held; keys not held on the tick before count as pressed. */
	static void tick(final int keys) throws Exception {
		GameCanvas.pressedKeys = keys & ~GameCanvas.prevKeys;
		GameCanvas.prevKeys = keys;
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

	/** Puts the player dx px from object i, facing it. */
	static void placeBy(final int i, final int dx) {
		player().posX = WorldManager.objects[i].posX + (dx << 8);
	}
}
