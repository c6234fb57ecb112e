/*
 * Drives the cutscenes, story triggers and fights of stages 12, 17, 34 and 35, and the MIDlet's
 * pause, resume and exit. Setting dialogProgress before a trigger chooses the story text it shows,
 * since startStoryDialog shows texts[dialogProgress]. During a cutscene firstRun is set and the
 * camera follows another object. cameraBack tests that the cutscene is over. Several tests move
 * the player or change the gauge, items and form directly to reach a case quickly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The jobs of stages 12, 17, 34 and 35, and the MIDlet's pause and exit. Stage 12: 1 door back, 3
 * type 7, 4 type 5. Stage 17: 1 door back, 3 type 5. Stage 34: 1 what the guard removes, 3 the
 * guard (type 3), 4 type 12. Stage 35: 1 the boss.
 */
public class StoryTest extends Phone {
	static boolean cameraBack() {
		// The cutscene is over once firstRun is clear and the camera is back on object 0.
		return !GameCanvas.firstRun && GameCanvas.cameraTarget == 0;
	}

	@Test
	public void stageTwelveCutsceneWakesTypeFiveAndTypeSevenGivesItsItem() throws Exception {
		load(12);
		// Walking right starts the cutscene, with the camera on object 4 and the player stopped.
		assertTrue(until(RIGHT, 80, () -> GameCanvas.firstRun));
		assertEquals(4, GameCanvas.cameraTarget);
		assertEquals(0, player().state);
		assertTrue(until(0, 100, () -> object(4).flags[3]));
		// As object 4 wakes, hitPoints[7] falls from 2 to 1.
		assertEquals(1, GameCanvas.hitPoints[7]);
		assertTrue(until(0, 100, StoryTest::cameraBack));
		player().posX = object(3).posX;
		press(FIRE);
		// Type 7 gives item 6 with dialog 15; after a reload it stays in state 3, and object 4
		// stays awake.
		assertDialog(15);
		assertEquals(1, GameCanvas.inventoryFlags[2][6]);
		press(FIRE);
		reload();
		assertEquals(3, object(3).state);
		assertTrue(object(4).flags[3]);
		assertEquals(0, object(4).state);
	}

	@Test
	public void typeFiveBitesTurnsFallsGetsUpAndTakesTheFuseOnStageSeventeen() throws Exception {
		loadBy(17, 3, 40);
		final Actor enemy = object(3);
		assertTrue(until(0, 60, () -> GameCanvas.healthGauge < 100));
		// Its bite costs 5, and it ends up facing left.
		assertEquals(95, GameCanvas.healthGauge);
		assertTrue(enemy.flags[0]);
		assertTrue(until(0, 20, () -> player().state == 0));
		press(LEFT);
		GameCanvas.playerForm = 4;
		assertTrue(until(0, 40, () -> player().state == 0 && enemy.state <= 1));
		press(FIRE);
		// A shot knocks it down (state 5), and it gets up (state 0).
		assertTrue(until(0, 30, () -> enemy.state == 5));
		assertTrue(until(0, 120, () -> enemy.state == 0));
		assertTrue(until(0, 40, () -> player().state == 0 && enemy.state <= 1));
		press(FIRE);
		assertTrue(until(0, 30, () -> enemy.state == 5));
		// Downed again while item 9 is held, it shows dialog 19, swaps item 9 for item 10 and goes
		// to state 10.
		GameCanvas.inventoryFlags[2][9] = 1;
		assertTrue(until(0, 30, () -> GameCanvas.dialogActive));
		assertDialog(19);
		assertEquals(0, GameCanvas.inventoryFlags[2][9]);
		assertEquals(1, GameCanvas.inventoryFlags[2][10]);
		assertEquals(10, enemy.state);
	}

	@Test
	public void theGuardOnStageThirtyFourTakesTheCameraTalksAndFights() throws Exception {
		load(34);
		// Progress 4 makes the guard's trigger show text 4.
		GameCanvas.dialogProgress = 4;
		tick(0);
		assertEquals(3, GameCanvas.cameraTarget);
		assertTrue(GameCanvas.firstRun);
		assertTrue(until(0, 60, () -> GameCanvas.dialogActive));
		assertDialog(4);
		press(FIRE);
		assertTrue(until(0, 60, () -> !object(1).flags[3]));
		assertTrue(until(0, 100, StoryTest::cameraBack));
		player().posX = object(3).posX - (24 << 8);
		// Put 24 px away, the guard grabs (state 11).
		assertTrue(until(0, 120, () -> object(3).state == 11));
	}

	@Test
	public void theEventOnStageThirtyFourShakesTheScreenAndLeadsToStageThirtyFive() throws Exception {
		loadBy(34, 4, -80);
		GameCanvas.dialogProgress = 9;
		assertTrue(until(RIGHT, 30, () -> GameCanvas.dialogActive));
		assertDialog(9);
		assertTrue(GameCanvas.firstRun);
		press(FIRE);
		// Closing dialog 9 starts the shake, and after more than 25 ticks stage 35 loads without
		// game over.
		assertTrue(WorldManager.shakeX > 0);
		hold(0, 25);
		assertEquals(34, GameCanvas.stage);
		assertTrue(until(0, 10, () -> GameCanvas.stage == 35));
		tick(0);
		assertEquals(7, GameCanvas.state);
		assertFalse(GameCanvas.gameOver);
	}

	@Test
	public void theBossIntroducesItselfHurtsLimitsShotsAndItsDeathIsTheEnding() throws Exception {
		load(35);
		GameCanvas.dialogProgress = 11;
		tick(0);
		final Actor boss = object(1);
		assertEquals(1, GameCanvas.cameraTarget);
		assertTrue(until(0, 60, () -> GameCanvas.dialogActive));
		assertDialog(11);
		press(FIRE);
		assertTrue(until(0, 100, StoryTest::cameraBack));

		final int x = player().posX;
		player().posX = boss.posX - (20 << 8);
		tick(0);
		// Touching the boss costs 20 in one tick: 100 becomes 80, and the player goes to state 3.
		assertEquals(80, GameCanvas.healthGauge);
		assertEquals(3, player().state);
		player().posX = x;
		GameCanvas.healthGauge = 100;

		GameCanvas.playerForm = 4;
		// With 8 shots used, FIRE is refused with dialog 34 and the player stays in state 0.
		GameCanvas.shotCount = 8;
		assertTrue(until(0, 20, () -> player().state == 0));
		press(FIRE);
		assertDialog(34);
		assertEquals(0, player().state);
		press(FIRE);
		GameCanvas.shotCount = 0;
		// From 0, up to 8 shots are fired, each followed by 12 idle ticks.
		for (int shot = 0; shot < 8 && boss.flags[3]; ++shot) {
			press(FIRE);
			hold(0, 12);
		}
		assertTrue(until(0, 30, () -> GameCanvas.gameEndPending));
		assertTrue(GameCanvas.shotCount <= 8);
		tick(0);
		assertEquals(7, GameCanvas.state);
		final int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, 2, 215, 1, 1);
		// The ending screen is black at (2, 215), where the dialog box would be white.
		assertEquals(0, pixel[0] & 0xFFFFFF);
	}

	@Test
	public void pausingKeepsTheGameAndEndingStopsTheLoop() throws Exception {
		loadBy(0, 4, 0);
		final GameCanvas canvas = cMIDlet.game;
		final int x = player().posX;
		// Pause then resume keeps the same canvas, stage, state and player position, with a live
		// loop thread.
		cMIDlet.instance.pauseApp();
		cMIDlet.instance.startApp();
		final Thread loop = GameCanvas.loop;
		Thread.sleep(300);
		assertTrue(loop.isAlive());
		assertSame(canvas, cMIDlet.game);
		assertEquals(0, GameCanvas.stage);
		assertEquals(7, GameCanvas.state);
		assertEquals(x, player().posX);
		// destroyApp stops the loop within a second.
		cMIDlet.instance.destroyApp(true);
		loop.join(1000);
		assertFalse(loop.isAlive());
	}
}
