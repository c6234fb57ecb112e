import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The jobs of stage 0, each through the shipped stage with keys as a player presses them. Objects
 * by index: 1 door to 12, 2 door to 17, 3 locked door to 34, 4 to 7 form pickups, 8 to 12 item
 * pickups, 13 trader, 14 exchange, 15 hiding place, 16 type 9, 17 type 11, 18 type 10, 19 type 3,
 * 20 type 8, 21 type 13.
 */
public class StageZeroTest {
	static final int	UP		= Phone.UP;
	static final int	DOWN	= Phone.DOWN;
	static final int	LEFT	= Phone.LEFT;
	static final int	RIGHT	= Phone.RIGHT;
	static final int	FIRE	= Phone.FIRE;

	static Actor p() {
		return Phone.player();
	}

	static void assertDialog(final int id) {
		assertTrue(GameCanvas.dialogActive);
		assertEquals(GameCanvas.texts[id], GameCanvas.dialogText);
	}

	@Test
	public void walksTurnsStopsAtWallsAndTheCameraStopsAtTheEdges() throws Exception {
		Phone.load(0);
		Phone.hold(RIGHT, 12);
		assertEquals(2, p().state);
		assertTrue(p().posX >> 8 > 60);
		assertTrue(WorldManager.cameraX > 0);
		Phone.tick(0);
		final int x = p().posX;
		Phone.hold(0, 5);
		assertEquals(0, p().state);
		assertEquals(x, p().posX);
		Phone.press(LEFT);
		assertTrue(p().flags[0]);
		assertEquals(x, p().posX);
		Phone.hold(LEFT, 40);
		assertEquals(22, p().posX >> 8);
		assertEquals(0, WorldManager.cameraX);

		Phone.loadBy(0, 0, 2470);
		Phone.hold(RIGHT, 40);
		assertEquals(2537, p().posX >> 8);
		assertEquals(160 * 16 - 176, WorldManager.cameraX);
	}

	@Test
	public void switchesOnlyToUnlockedFormsActsAndFidgets() throws Exception {
		Phone.load(0);
		GameCanvas.inventoryFlags[0][1] = GameCanvas.inventoryFlags[0][4] = 1;
		Phone.press(Phone.POUND);
		assertEquals(1, GameCanvas.playerLife);
		assertEquals(10, p().state);
		Phone.press(FIRE);
		assertEquals(12, p().state);
		assertTrue(Phone.until(0, 20, () -> p().state == 10));
		Phone.press(Phone.POUND);
		assertEquals(4, GameCanvas.playerLife);
		assertEquals(0, p().state);
		Phone.press(Phone.POUND);
		assertEquals(0, GameCanvas.playerLife);
		assertTrue(Phone.until(0, 110, () -> p().state == 1));
		assertTrue(Phone.until(0, 20, () -> p().state == 0));
	}

	@Test
	public void pickupsUnlockFormsGiveItemsAndStayUsed() throws Exception {
		Phone.loadBy(0, 4, 0);
		Phone.press(FIRE);
		assertDialog(1);
		Phone.press(FIRE);
		Phone.hold(0, 10);
		assertEquals(1, GameCanvas.inventoryFlags[0][4]);
		assertFalse(Phone.object(4).flags[3]);
		Phone.reload();
		assertFalse(Phone.object(4).flags[3]);

		// A switch goes to the state its amount names, which hands over the item.
		Phone.loadBy(0, 8, 0);
		Phone.press(FIRE);
		assertEquals(Phone.object(8).amount, Phone.object(8).state);
		Phone.press(FIRE);
		Phone.hold(0, 10);
		assertEquals(1, GameCanvas.inventoryFlags[2][2]);
		assertFalse(Phone.object(8).flags[3]);
	}

	@Test
	public void theTraderAndTheExchangeTradeOnlyWithTheItem() throws Exception {
		Phone.loadBy(0, 13, 0);
		Phone.press(FIRE);
		assertDialog(13);
		assertEquals(0, GameCanvas.inventoryFlags[2][5]);
		Phone.press(FIRE);
		GameCanvas.inventoryFlags[2][3] = 1;
		Phone.press(FIRE);
		assertDialog(13);
		assertEquals(1, GameCanvas.inventoryFlags[2][5]);
		assertEquals(0, GameCanvas.inventoryFlags[2][3]);
		assertFalse(Phone.object(13).flags[3]);

		Phone.loadBy(0, 14, 0);
		Phone.press(FIRE);
		assertDialog(17);
		Phone.press(FIRE);
		GameCanvas.inventoryFlags[2][5] = 1;
		Phone.press(FIRE);
		assertDialog(16);
		assertEquals(1, GameCanvas.inventoryFlags[2][7]);
		assertEquals(0, GameCanvas.inventoryFlags[2][5]);
		Phone.press(FIRE);
		Phone.reload();
		assertFalse(Phone.object(14).flags[3]);
	}

	@Test
	public void shotsHitAnEnemyAheadAndASecondPressQueuesAnother() throws Exception {
		Phone.loadBy(0, 19, -100);
		GameCanvas.playerLife = 4;
		final Actor enemy = Phone.object(19);
		Phone.press(FIRE);
		assertEquals(19, p().state);
		Phone.tick(0);
		assertEquals(20 - 16, enemy.amount);
		Phone.press(FIRE);
		assertTrue(p().pendingFlag);
		assertTrue(Phone.until(0, 40, () -> !enemy.flags[3]));
		assertEquals(0, p().state);
	}

	@Test
	public void enemiesPatrolGrabAndLetGo() throws Exception {
		for (final int i : new int[] { 19, 20 }) {
			Phone.loadBy(0, i, -150);
			final Actor enemy = Phone.object(i);
			int turns = 0;
			boolean facing = enemy.flags[0];
			for (int t = 0; t < 300; ++t) {
				Phone.tick(0);
				assertTrue(enemy.posX >= enemy.leftLimit - (2 << 8) && enemy.posX <= enemy.rightLimit + (2 << 8));
				if (enemy.flags[0] != facing) {
					facing = enemy.flags[0];
					++turns;
				}
			}
			assertTrue(turns >= 2);

			Phone.loadBy(0, i, -24);
			assertTrue(Phone.until(0, 60, () -> Phone.object(i).state == 11));
			assertFalse(p().flags[3]);
			assertEquals(4, GameCanvas.track);
			assertTrue(Phone.until(FIRE, 30, () -> p().flags[3]));
			assertEquals(0, p().state);
			assertEquals(-1, GameCanvas.track);

			Phone.loadBy(0, i, -24);
			assertTrue(Phone.until(0, 60, () -> Phone.object(i).state == 11));
			GameCanvas.healthGauge = 1;
			assertTrue(Phone.until(0, 20, () -> p().flags[3]));
			assertEquals(3, p().state);
		}
	}

	@Test
	public void theDogBitesAndItsBodyStaysInView() throws Exception {
		Phone.loadBy(0, 18, -40);
		final Actor dog = Phone.object(18);
		assertTrue(Phone.until(0, 60, () -> GameCanvas.healthGauge < 100));
		assertEquals(95, GameCanvas.healthGauge);
		assertEquals(3, p().state);
		Phone.hold(0, 10);
		GameCanvas.playerLife = 4;
		Phone.press(FIRE);
		assertTrue(Phone.until(0, 20, () -> dog.state == 4));
		Phone.hold(0, 20);
		assertTrue(dog.flags[3]);
		p().posX += 300 << 8;
		assertTrue(Phone.until(0, 60, () -> !dog.flags[3]));
	}

	@Test
	public void typeThirteenBitesAndDiesWhenHit() throws Exception {
		Phone.loadBy(0, 21, -40);
		final Actor enemy = Phone.object(21);
		assertTrue(Phone.until(0, 80, () -> GameCanvas.healthGauge < 100));
		assertEquals(95, GameCanvas.healthGauge);
		Phone.hold(0, 10);
		GameCanvas.playerLife = 4;
		assertTrue(Phone.until(0, 40, () -> enemy.state == 0 || enemy.state == 1));
		Phone.press(FIRE);
		assertTrue(Phone.until(0, 30, () -> !enemy.flags[3]));
	}

	@Test
	public void anEmptyGaugeOrThePitEndsInGameOverAndAKeyReloads() throws Exception {
		Phone.loadBy(0, 18, -40);
		GameCanvas.healthGauge = 5;
		assertTrue(Phone.until(0, 60, () -> p().state == 3));
		assertTrue(Phone.until(0, 20, () -> p().state == 4));
		assertTrue(Phone.until(0, 30, () -> GameCanvas.state == 8));
		Phone.press(FIRE);
		assertEquals(7, GameCanvas.state);
		assertEquals(100, GameCanvas.healthGauge);
		assertEquals(0, p().state);

		Phone.loadBy(0, 0, 2392);
		assertTrue(Phone.until(0, 60, () -> GameCanvas.state == 8));
	}

	@Test
	public void doorsLeadAwayAndBackAndTheLockedOneWantsItsItem() throws Exception {
		Phone.loadBy(0, 1, 0);
		final int x = p().posX;
		Phone.tick(UP);
		Phone.tick(0);
		assertEquals(12, GameCanvas.stage);
		p().posX = Phone.object(1).posX;
		Phone.tick(UP);
		Phone.tick(0);
		assertEquals(0, GameCanvas.stage);
		assertEquals(x, p().posX);

		Phone.loadBy(0, 3, 0);
		Phone.tick(UP);
		assertDialog(20);
		assertEquals(0, GameCanvas.stage);
		Phone.press(FIRE);
		GameCanvas.inventoryFlags[2][2] = 1;
		final int doorX = p().posX;
		Phone.tick(UP);
		Phone.tick(0);
		assertEquals(34, GameCanvas.stage);
		assertEquals(0, GameCanvas.inventoryFlags[2][2]);
		assertDialog(21);
		assertEquals(doorX, p().posX);
	}

	@Test
	public void hiddenThePlayerIsLeftAloneUntilItComesOut() throws Exception {
		Phone.loadBy(0, 15, 0);
		Phone.tick(UP);
		assertEquals(7, p().state);
		assertTrue(Phone.until(0, 10, () -> p().state == 8));
		p().posX = Phone.object(15).posX + (400 << 8);
		Phone.hold(0, 150);
		assertEquals(100, GameCanvas.healthGauge);
		assertEquals(8, p().state);
		Phone.tick(DOWN);
		assertEquals(9, p().state);
		assertTrue(Phone.until(0, 10, () -> p().state == 0));
	}

	@Test
	public void typeNineTakesTwoItemsAndTypeElevenACoin() throws Exception {
		Phone.loadBy(0, 16, 0);
		Phone.tick(UP);
		assertDialog(22);
		Phone.press(FIRE);
		GameCanvas.inventoryFlags[2][7] = 2;
		Phone.tick(UP);
		assertDialog(23);
		assertEquals(1, Phone.object(16).state);
		Phone.press(FIRE);
		Phone.tick(UP);
		assertEquals(0, GameCanvas.inventoryFlags[2][7]);
		assertFalse(Phone.object(16).flags[3]);
		Phone.press(FIRE);
		Phone.reload();
		Phone.loadBy(0, 16, 0);
		assertTrue(Phone.object(16).flags[3]);
		GameCanvas.hitPoints[19] = 0;
		Phone.reload();
		assertFalse(Phone.object(16).flags[3]);

		Phone.loadBy(0, 17, 0);
		GameCanvas.inventoryFlags[2][13] = 1;
		Phone.press(FIRE);
		assertDialog(31);
		assertEquals(1, Phone.object(17).state);
		Phone.press(FIRE);
		Phone.reload();
		assertEquals(1, Phone.object(17).state);
	}

	@Test
	public void anOpenDialogFreezesTheWorldShowsItsLineAndAKeyClosesIt() throws Exception {
		Phone.loadBy(0, 19, -100);
		final Actor enemy = Phone.object(19);
		Phone.hold(0, 5);
		GameCanvas.startDialog(20);
		final int x = enemy.posX;
		Phone.hold(0, 10);
		assertEquals(x, enemy.posX);
		final int[] pixel = new int[1];
		Phone.screen.getRGB(pixel, 0, 1, 2, 215, 1, 1);
		assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
		Phone.press(FIRE);
		assertFalse(GameCanvas.dialogActive);
		Phone.hold(0, 5);
		assertTrue(enemy.posX != x);
	}

	@Test
	public void aKilledEnemyStaysDeadWhenTheCameraComesBack() throws Exception {
		Phone.loadBy(0, 18, -40);
		final Actor dog = Phone.object(18);
		GameCanvas.playerLife = 4;
		Phone.press(FIRE);
		assertTrue(Phone.until(0, 20, () -> dog.state == 4));
		final int x = p().posX;
		p().posX += 600 << 8;
		assertTrue(Phone.until(0, 120, () -> Phone.object(18) == null));
		p().posX = x;
		assertTrue(Phone.until(0, 120, () -> Phone.object(18) != null));
		assertFalse(Phone.object(18).flags[3]);
	}
}
