/*
 * Each test loads a stage through Phone and puts the player relative to an object record with
 * loadBy. It then drives keys tick by tick and asserts on actor states, GameCanvas fields and
 * inventory rows. Positions are in 1/256 px, so >> 8 gives pixels and << 8 builds offsets.
 * Indexes, dialog ids and states refer to the shipped stage files.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The jobs of stage 0, each through the shipped stage with keys as a player presses them. Objects
 * by index: 1 door to 12, 2 door to 17, 3 locked door to 34, 4 to 7 form pickups, 8 to 12 item
 * pickups, 13 trader, 14 exchange, 15 hiding place, 16 type 9, 17 type 11, 18 type 10, 19 type 3,
 * 20 type 8, 21 type 13, 22 the dog lying in wait.
 */
public class StageZeroTest extends Phone {
	@Test
	public void walksTurnsStopsAtWallsAndTheCameraStopsAtTheEdges() throws Exception {
		load(0);
		// Twelve ticks of RIGHT put the player in state 2 and start the camera moving.
		hold(RIGHT, 12);
		assertEquals(2, player().state);
		assertTrue(player().posX >> 8 > 60);
		assertTrue(WorldManager.cameraX > 0);
		tick(0);
		final int x = player().posX;
		hold(0, 5);
		assertEquals(0, player().state);
		assertEquals(x, player().posX);
		// A tap turns the player (flags[0]) without moving it.
		press(LEFT);
		assertTrue(player().flags[0]);
		assertEquals(x, player().posX);
		hold(LEFT, 40);
		// Forty ticks of LEFT stop at the wall at 22 px, with the camera held at 0.
		assertEquals(22, player().posX >> 8);
		assertEquals(0, WorldManager.cameraX);

		loadBy(0, 0, 2470);
		hold(RIGHT, 40);
		assertEquals(2537, player().posX >> 8);
		// The camera stops at the map's right end: 160 tiles × 16 − 176 = 2384 px.
		assertEquals(160 * 16 - 176, WorldManager.cameraX);
	}

	@Test
	public void switchesOnlyToUnlockedFormsActsAndFidgets() throws Exception {
		load(0);
		// Only forms set in row 0 are reached with '#': here 0, 1 and 4 cycle in that order,
		// skipping the rest.
		GameCanvas.inventoryFlags[0][1] = GameCanvas.inventoryFlags[0][4] = 1;
		press(POUND);
		assertEquals(1, GameCanvas.playerForm);
		// Form 1 rests in state 10, the value in restStates[1].
		assertEquals(10, player().state);
		press(FIRE);
		assertEquals(12, player().state);
		assertTrue(until(0, 20, () -> player().state == 10));
		press(POUND);
		assertEquals(4, GameCanvas.playerForm);
		assertEquals(0, player().state);
		press(POUND);
		assertEquals(0, GameCanvas.playerForm);
		// Left idle in form 0, the player fidgets (state 1) and then rests again.
		assertTrue(until(0, 110, () -> player().state == 1));
		assertTrue(until(0, 20, () -> player().state == 0));
	}

	@Test
	public void pickupsUnlockFormsGiveItemsAndStayUsed() throws Exception {
		loadBy(0, 4, 0);
		press(FIRE);
		assertDialog(1);
		press(FIRE);
		hold(0, 10);
		assertEquals(1, GameCanvas.inventoryFlags[0][4]);
		assertFalse(object(4).flags[3]);
		reload();
		assertFalse(object(4).flags[3]);

		// A switch goes to the state its amount names, which hands over the item.
		loadBy(0, 8, 0);
		press(FIRE);
		assertEquals(object(8).amount, object(8).state);
		press(FIRE);
		hold(0, 10);
		assertEquals(1, GameCanvas.inventoryFlags[2][2]);
		assertFalse(object(8).flags[3]);

		// Stage 17's switch with dialog 18 reveals object 4, a gem loaded off.
		load(17);
		tick(0);
		assertFalse(object(4).flags[3]);
		assertTrue(until(RIGHT, 40, () -> player().posX > object(5).posX - (12 << 8)));
		hold(0, 3);
		press(FIRE);
		assertDialog(18);
		assertTrue(object(4).flags[3]);
	}

	@Test
	public void theTraderAndTheExchangeTradeOnlyWithTheItem() throws Exception {
		// Without item 3 the trader shows dialog 13 and gives nothing; with it, one item 3 becomes
		// one item 5 and the trader is gone.
		loadBy(0, 13, 0);
		press(FIRE);
		assertDialog(13);
		assertEquals(0, GameCanvas.inventoryFlags[2][5]);
		press(FIRE);
		GameCanvas.inventoryFlags[2][3] = 1;
		press(FIRE);
		assertDialog(13);
		assertEquals(1, GameCanvas.inventoryFlags[2][5]);
		assertEquals(0, GameCanvas.inventoryFlags[2][3]);
		assertFalse(object(13).flags[3]);

		// The exchange refuses with dialog 17 and, given item 5, swaps it for item 7 with dialog
		// 16; it stays gone after a reload.
		loadBy(0, 14, 0);
		press(FIRE);
		assertDialog(17);
		press(FIRE);
		GameCanvas.inventoryFlags[2][5] = 1;
		press(FIRE);
		assertDialog(16);
		assertEquals(1, GameCanvas.inventoryFlags[2][7]);
		assertEquals(0, GameCanvas.inventoryFlags[2][5]);
		press(FIRE);
		reload();
		assertFalse(object(14).flags[3]);
	}

	@Test
	public void shotsHitAnEnemyAheadAndASecondPressQueuesAnother() throws Exception {
		loadBy(0, 19, -100);
		GameCanvas.playerForm = 4;
		final Actor enemy = object(19);
		// In form 4, FIRE starts the shot (state 19), and one tick later the enemy's amount has
		// fallen by 16, from 20 to 4.
		press(FIRE);
		assertEquals(19, player().state);
		tick(0);
		assertEquals(20 - 16, enemy.amount);
		// A press during the shot sets pendingFlag, and the queued shot finishes the enemy.
		press(FIRE);
		assertTrue(player().pendingFlag);
		assertTrue(until(0, 40, () -> !enemy.flags[3]));
		assertEquals(0, player().state);
	}

	@Test
	public void enemiesPatrolGrabAndLetGo() throws Exception {
		for (final int i : new int[] { 19, 20 }) {
			loadBy(0, i, -150);
			final Actor enemy = object(i);
			int turns = 0;
			boolean facing = enemy.flags[0];
			for (int t = 0; t < 300; ++t) {
				tick(0);
				// Each patrol stays within its limits, allowing 2 px (2 << 8) of slack.
				assertTrue(enemy.posX >= enemy.leftLimit - (2 << 8) && enemy.posX <= enemy.rightLimit + (2 << 8));
				if (enemy.flags[0] != facing) {
					facing = enemy.flags[0];
					++turns;
				}
			}
			assertTrue(turns >= 2);

			loadBy(0, i, -24);
			// A grab (state 11) clears the player's flags[3] and starts track 4.
			assertTrue(until(0, 60, () -> object(i).state == 11));
			assertFalse(player().flags[3]);
			assertEquals(4, GameCanvas.track);
			// Holding FIRE breaks free, back to state 0, and the music stops (track -1).
			assertTrue(until(FIRE, 30, () -> player().flags[3]));
			assertEquals(0, player().state);
			assertEquals(-1, GameCanvas.track);

			loadBy(0, i, -24);
			assertTrue(until(0, 60, () -> object(i).state == 11));
			// With the gauge at 1, the grab ends with the player in state 3.
			GameCanvas.healthGauge = 1;
			assertTrue(until(0, 20, () -> player().flags[3]));
			assertEquals(3, player().state);
		}
	}

	@Test
	public void theDogBitesAndItsBodyStaysInView() throws Exception {
		// The player stands past the patrol's end, out of the bite's reach, and the dog comes.
		loadBy(0, 18, -70);
		final Actor dog = object(18);
		assertTrue(until(0, 60, () -> GameCanvas.healthGauge < 100));
		// A bite costs 5: 100 becomes 95.
		assertEquals(95, GameCanvas.healthGauge);
		assertEquals(3, player().state);
		hold(0, 10);
		GameCanvas.playerForm = 4;
		press(FIRE);
		assertTrue(until(0, 20, () -> dog.state == 4));
		hold(0, 20);
		assertTrue(dog.flags[3]);
		// Moved 300 px away, the body goes out of view and is switched off.
		player().posX += 300 << 8;
		assertTrue(until(0, 60, () -> !dog.flags[3]));

		// The dog lying in wait snaps at the player walking up, runs off and switches off.
		loadBy(0, 22, -100);
		final Actor lurker = object(22);
		assertTrue(until(RIGHT, 40, () -> lurker.state == 6));
		assertTrue(until(0, 20, () -> lurker.state == 7));
		assertEquals(95, GameCanvas.healthGauge);
		assertTrue(until(0, 60, () -> !lurker.flags[3]));
		assertTrue(lurker.posX < player().posX);
	}

	@Test
	public void typeThirteenBitesAndDiesWhenHit() throws Exception {
		loadBy(0, 21, -40);
		final Actor enemy = object(21);
		assertTrue(until(0, 80, () -> GameCanvas.healthGauge < 100));
		// This enemy's bite also costs 5.
		assertEquals(95, GameCanvas.healthGauge);
		hold(0, 10);
		GameCanvas.playerForm = 4;
		// A shot is fired only once the enemy is back in state 0 or 1.
		assertTrue(until(0, 40, () -> enemy.state == 0 || enemy.state == 1));
		press(FIRE);
		assertTrue(until(0, 30, () -> !enemy.flags[3]));
	}

	@Test
	public void anEmptyGaugeOrThePitEndsInGameOverAndAKeyReloads() throws Exception {
		loadBy(0, 18, -40);
		// A bite with only 5 left empties the gauge: state 3, then 4, then game over.
		GameCanvas.healthGauge = 5;
		assertTrue(until(0, 60, () -> player().state == 3));
		assertTrue(until(0, 20, () -> player().state == 4));
		assertTrue(until(0, 30, () -> GameCanvas.state == 8));
		// Any key reloads: state 7, gauge 100, player in state 0.
		press(FIRE);
		assertEquals(7, GameCanvas.state);
		assertEquals(100, GameCanvas.healthGauge);
		assertEquals(0, player().state);

		// Placed over the pit, the player reaches game over with no key held.
		loadBy(0, 0, 2392);
		assertTrue(until(0, 60, () -> GameCanvas.state == 8));
	}

	@Test
	public void doorsLeadAwayAndBackAndTheLockedOneWantsItsItem() throws Exception {
		loadBy(0, 1, 0);
		final int x = player().posX;
		// UP at door 1 goes to stage 12, and UP at its door back returns to the x saved when
		// leaving.
		tick(UP);
		tick(0);
		assertEquals(12, GameCanvas.stage);
		player().posX = object(1).posX;
		tick(UP);
		tick(0);
		assertEquals(0, GameCanvas.stage);
		assertEquals(x, player().posX);

		loadBy(0, 3, 0);
		// Without item 2 the locked door shows dialog 20 and does not move the player.
		tick(UP);
		assertDialog(20);
		assertEquals(0, GameCanvas.stage);
		press(FIRE);
		GameCanvas.inventoryFlags[2][2] = 1;
		final int doorX = player().posX;
		// With one item 2 the door spends it, shows dialog 21 and goes to stage 34.
		tick(UP);
		tick(0);
		assertEquals(34, GameCanvas.stage);
		assertEquals(0, GameCanvas.inventoryFlags[2][2]);
		assertDialog(21);
		assertEquals(doorX, player().posX);
	}

	@Test
	public void hiddenThePlayerIsLeftAloneUntilItComesOut() throws Exception {
		loadBy(0, 19, -150);
		final Actor enemy = object(19);
		final int hideX = object(15).posX;
		// The player follows the enemy once it has turned away, to the hiding place in its patrol.
		assertTrue(until(0, 200, () -> enemy.flags[0] && enemy.posX > hideX + (30 << 8)));
		assertTrue(until(RIGHT, 60, () -> player().posX > hideX - (4 << 8)));
		assertTrue(until(0, 10, () -> player().state == 0));
		// UP hides the player (state 7, then 8).
		tick(UP);
		assertEquals(7, player().state);
		assertTrue(until(0, 10, () -> player().state == 8));
		assertTrue(until(0, 200, () -> enemy.posX < hideX - (10 << 8)));
		assertTrue(until(0, 200, () -> enemy.posX > hideX + (10 << 8)));
		// The enemy passes both ways and does no harm.
		assertEquals(100, GameCanvas.healthGauge);
		assertEquals(8, player().state);
		// DOWN leaves the hiding place (state 9, then 0).
		tick(DOWN);
		assertEquals(9, player().state);
		assertTrue(until(0, 10, () -> player().state == 0));
	}

	@Test
	public void typeNineTakesTwoItemsAndTypeElevenACoin() throws Exception {
		loadBy(0, 16, 0);
		tick(UP);
		// With no item 7, dialog 22 is shown.
		assertDialog(22);
		press(FIRE);
		// Two of item 7 are needed: the first UP moves the object to state 1 with dialog 23, and
		// the second spends both and removes it.
		GameCanvas.inventoryFlags[2][7] = 2;
		tick(UP);
		assertDialog(23);
		assertEquals(1, object(16).state);
		press(FIRE);
		tick(UP);
		assertEquals(0, GameCanvas.inventoryFlags[2][7]);
		assertFalse(object(16).flags[3]);
		press(FIRE);
		reload();
		loadBy(0, 16, 0);
		assertTrue(object(16).flags[3]);
		// Setting hitPoints[19] to 0 makes the object come back on a reload.
		GameCanvas.hitPoints[19] = 0;
		reload();
		assertFalse(object(16).flags[3]);

		loadBy(0, 17, 0);
		// Item 13 is spent with dialog 31, and state 1 is kept across a reload.
		GameCanvas.inventoryFlags[2][13] = 1;
		press(FIRE);
		assertDialog(31);
		assertEquals(0, GameCanvas.inventoryFlags[2][13]);
		assertEquals(1, object(17).state);
		press(FIRE);
		reload();
		assertEquals(1, object(17).state);
	}

	@Test
	public void anOpenDialogFreezesTheWorldShowsItsLineAndAKeyClosesIt() throws Exception {
		loadBy(0, 19, -100);
		final Actor enemy = object(19);
		hold(0, 5);
		// A dialog opened mid-play freezes the enemy for ten ticks.
		GameCanvas.startDialog(20);
		final int x = enemy.posX;
		hold(0, 10);
		assertEquals(x, enemy.posX);
		final int[] pixel = new int[1];
		// Pixel (2, 215) lies in the white dialog box.
		screen.getRGB(pixel, 0, 1, 2, 215, 1, 1);
		assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
		press(FIRE);
		assertFalse(GameCanvas.dialogActive);
		hold(0, 5);
		assertTrue(enemy.posX != x);
	}

	@Test
	public void objectsInViewComeFromThePoolAndAKilledEnemyStaysDead() throws Exception {
		loadBy(0, 18, -40);
		final Actor dog = object(18);
		GameCanvas.playerForm = 4;
		press(FIRE);
		assertTrue(until(0, 20, () -> dog.state == 4));
		final int x = player().posX;
		player().posX += 600 << 8;
		// Out of view, the dead dog's slot is freed, and it returns when the player comes back.
		assertTrue(until(0, 120, () -> object(18) == null));
		player().posX = x;
		assertTrue(until(0, 120, () -> object(18) != null));
		assertFalse(object(18).flags[3]);

		// Restoring a snapshot gives back the slots of the actors it drops.
		final int used = inUse();
		assertTrue(used > 0);
		WorldManager.snapshot(true);
		WorldManager.snapshot(false);
		tick(0);
		assertEquals(used, inUse());

		// Past 100 in view, the rest wait for a free slot.
		loadBy(0, 4, 0);
		// The first 3 records, then 101 copies of record 4, where the player stands, so all of
		// them are in view at once.
		final byte[] data = new byte[104 * 19];
		System.arraycopy(WorldManager.template, 0, data, 0, 3 * 19);
		for (int i = 3; i < 104; ++i) {
			System.arraycopy(WorldManager.template, 4 * 19, data, i * 19, 19);
		}
		WorldManager.clearCache();
		WorldManager.load(data, data.length);
		GameCanvas.world.update();
		// Only 100 slots are in use: record 3 has none, while record 4 has one.
		assertEquals(100, inUse());
		assertNull(object(3));
		assertNotNull(object(4));
	}

	/**
	 * Counts the occupied slots among the 100.
	 */
	private static int inUse() {
		int n = 0;
		for (int i = 0; i < 100; ++i) {
			n += WorldManager.inUse[i] ? 1 : 0;
		}
		return n;
	}
}
