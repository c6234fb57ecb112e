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
public class StoryTest {
	static final int	RIGHT	= Phone.RIGHT;
	static final int	FIRE	= Phone.FIRE;

	static Actor p() {
		return Phone.player();
	}

	static void assertDialog(final int id) {
		assertTrue(GameCanvas.dialogActive);
		assertEquals(GameCanvas.texts[id], GameCanvas.dialogText);
	}

	static boolean cameraBack() {
		return !GameCanvas.firstRun && GameCanvas.messageIndex == 0;
	}

	@Test
	public void stageTwelveCutsceneWakesTypeFiveAndTypeSevenGivesItsItem() throws Exception {
		Phone.load(12);
		assertTrue(Phone.until(RIGHT, 80, () -> GameCanvas.firstRun));
		assertEquals(4, GameCanvas.messageIndex);
		assertEquals(0, p().state);
		assertTrue(Phone.until(0, 100, () -> Phone.object(4).flags[3]));
		assertEquals(1, GameCanvas.hitPoints[7]);
		assertTrue(Phone.until(0, 100, StoryTest::cameraBack));
		p().posX = Phone.object(3).posX;
		Phone.press(FIRE);
		assertDialog(15);
		assertEquals(1, GameCanvas.inventoryFlags[2][6]);
		Phone.press(FIRE);
		Phone.reload();
		assertEquals(3, Phone.object(3).state);
		assertTrue(Phone.object(4).flags[3]);
		assertEquals(0, Phone.object(4).state);
	}

	@Test
	public void typeFiveBitesTurnsFallsGetsUpAndTakesTheFuseOnStageSeventeen() throws Exception {
		Phone.loadBy(17, 3, 40);
		final Actor enemy = Phone.object(3);
		assertTrue(Phone.until(0, 60, () -> GameCanvas.healthGauge < 100));
		assertEquals(95, GameCanvas.healthGauge);
		assertTrue(enemy.flags[0]);
		assertTrue(Phone.until(0, 20, () -> p().state == 0));
		Phone.press(Phone.LEFT);
		GameCanvas.playerLife = 4;
		assertTrue(Phone.until(0, 40, () -> p().state == 0 && enemy.state <= 1));
		Phone.press(FIRE);
		assertTrue(Phone.until(0, 30, () -> enemy.state == 5));
		assertTrue(Phone.until(0, 120, () -> enemy.state == 0));
		assertTrue(Phone.until(0, 40, () -> p().state == 0 && enemy.state <= 1));
		Phone.press(FIRE);
		assertTrue(Phone.until(0, 30, () -> enemy.state == 5));
		GameCanvas.inventoryFlags[2][9] = 1;
		assertTrue(Phone.until(0, 30, () -> GameCanvas.dialogActive));
		assertDialog(19);
		assertEquals(0, GameCanvas.inventoryFlags[2][9]);
		assertEquals(1, GameCanvas.inventoryFlags[2][10]);
		assertEquals(10, enemy.state);
	}

	@Test
	public void theGuardOnStageThirtyFourTakesTheCameraTalksAndFights() throws Exception {
		Phone.load(34);
		GameCanvas.dialogProgress = 4;
		Phone.tick(0);
		assertEquals(3, GameCanvas.messageIndex);
		assertTrue(GameCanvas.firstRun);
		assertTrue(Phone.until(0, 60, () -> GameCanvas.dialogActive));
		assertDialog(4);
		Phone.press(FIRE);
		assertTrue(Phone.until(0, 60, () -> !Phone.object(1).flags[3]));
		assertTrue(Phone.until(0, 100, StoryTest::cameraBack));
		p().posX = Phone.object(3).posX - (24 << 8);
		assertTrue(Phone.until(0, 120, () -> Phone.object(3).state == 11));
	}

	@Test
	public void theEventOnStageThirtyFourShakesTheScreenAndLeadsToStageThirtyFive() throws Exception {
		Phone.loadBy(34, 4, -80);
		GameCanvas.dialogProgress = 9;
		assertTrue(Phone.until(RIGHT, 30, () -> GameCanvas.dialogActive));
		assertDialog(9);
		assertTrue(GameCanvas.firstRun);
		Phone.press(FIRE);
		assertTrue(WorldManager.shakeX > 0);
		Phone.hold(0, 25);
		assertEquals(34, GameCanvas.stage);
		assertTrue(Phone.until(0, 10, () -> GameCanvas.stage == 35));
		Phone.tick(0);
		assertEquals(7, GameCanvas.state);
		assertFalse(GameCanvas.gameOver);
	}

	@Test
	public void theBossIntroducesItselfHurtsLimitsShotsAndItsDeathIsTheEnding() throws Exception {
		Phone.load(35);
		GameCanvas.dialogProgress = 11;
		Phone.tick(0);
		final Actor boss = Phone.object(1);
		assertEquals(1, GameCanvas.messageIndex);
		assertTrue(Phone.until(0, 60, () -> GameCanvas.dialogActive));
		assertDialog(11);
		Phone.press(FIRE);
		assertTrue(Phone.until(0, 100, StoryTest::cameraBack));

		final int x = p().posX;
		p().posX = boss.posX - (20 << 8);
		Phone.tick(0);
		assertEquals(80, GameCanvas.healthGauge);
		assertEquals(3, p().state);
		p().posX = x;
		GameCanvas.healthGauge = 100;

		GameCanvas.playerLife = 4;
		GameCanvas.pickupCount = 8;
		assertTrue(Phone.until(0, 20, () -> p().state == 0));
		Phone.press(FIRE);
		assertDialog(34);
		assertEquals(0, p().state);
		Phone.press(FIRE);
		GameCanvas.pickupCount = 0;
		for (int shot = 0; shot < 8 && boss.flags[3]; ++shot) {
			Phone.press(FIRE);
			Phone.hold(0, 12);
		}
		assertTrue(Phone.until(0, 30, () -> GameCanvas.gameEndPending));
		assertTrue(GameCanvas.pickupCount <= 8);
		Phone.tick(0);
		assertEquals(7, GameCanvas.state);
		final int[] pixel = new int[1];
		Phone.screen.getRGB(pixel, 0, 1, 2, 215, 1, 1);
		assertEquals(0, pixel[0] & 0xFFFFFF);
	}

	@Test
	public void pausingKeepsTheGameAndEndingStopsTheLoop() throws Exception {
		Phone.loadBy(0, 4, 0);
		final GameCanvas canvas = cMIDlet.game;
		final int x = p().posX;
		cMIDlet.instance.pauseApp();
		cMIDlet.instance.startApp();
		final Thread loop = GameCanvas.loop;
		Thread.sleep(300);
		assertTrue(loop.isAlive());
		assertSame(canvas, cMIDlet.game);
		assertEquals(0, GameCanvas.stage);
		assertEquals(7, GameCanvas.state);
		assertEquals(x, p().posX);
		cMIDlet.instance.destroyApp(true);
		loop.join(1000);
		assertFalse(loop.isAlive());
	}
}
