import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class StartTest extends Phone {
	@Test
	public void startsOnStageZeroAndWalksRightWithTheCamera() throws Exception {
		start();
		assertTrue(startedOnStageZero);
		load(0);
		final int x = player().posX;
		final int camera = WorldManager.cameraX;
		hold(RIGHT, 40);
		assertTrue(player().posX > x + (50 << 8));
		assertTrue(WorldManager.cameraX > camera);
	}

	@Test
	public void recordShortsKeepTheirSignStreamShortsDoNotAndTheMapEndsInEmptyTiles() throws Exception {
		final byte[] data = { (byte) 0xFF, (byte) 0xFE, 1, 2 };
		assertEquals(-2, GameCanvas.readShortAt(data, 0));
		assertEquals(0x0102, GameCanvas.readShortAt(data, 2));
		final ByteArrayInputStream in = new ByteArrayInputStream(data);
		assertEquals(0xFFFE, GameCanvas.readShort2(in));
		assertEquals(1, GameCanvas.readByte(in));
		load(0);
		assertEquals(3, GameCanvas.getTileType(0, 13));
		assertEquals(0, GameCanvas.getTileType(-1, 13));
		assertEquals(0, GameCanvas.getTileType(0, 14));
		assertEquals(0, GameCanvas.getTileType(GameCanvas.mapWidthTiles[0], 13));
	}
}
