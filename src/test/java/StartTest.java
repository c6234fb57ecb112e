/*
 * Checks the boot into stage 0, the byte readers, the tile lookup at and past the map's edges, and
 * the turned drawing of sprite parts, using Phone's off-screen screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest extends Phone {
	@Test
	public void startsOnStageZeroAndWalksRightWithTheCamera() throws Exception {
		start();
		// Taken by start before any test reloads the stage.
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
		// The same two bytes are -2 when read signed and 65534 when read unsigned; the stream then
		// stands at the third byte, 1.
		assertEquals(-2, GameCanvas.readShortAt(data, 0));
		assertEquals(0x0102, GameCanvas.readShortAt(data, 2));
		final ByteArrayInputStream in = new ByteArrayInputStream(data);
		assertEquals(0xFFFE, GameCanvas.readUnsignedShort(in));
		assertEquals(1, GameCanvas.readByte(in));
		load(0);
		assertEquals(3, GameCanvas.getTileType(0, 13));
		// Off the map to the left or right, every tile is empty.
		assertEquals(0, GameCanvas.getTileType(-1, 13));
		assertEquals(0, GameCanvas.getTileType(0, 14));
		assertEquals(0, GameCanvas.getTileType(GameCanvas.mapWidthTiles[0], 13));
	}

	@Test
	public void partsWithSwappedAxesAreDrawnTurned() throws Exception {
		start();
		// paint points GameCanvas.graphics and directGraphics at the test screen.
		cMIDlet.game.paint(g);
		final int a = 0xFF0000, b = 0x00FF00, c = 0x0000FF, d = 0xFFFFFF;
		final SpriteAnimation sprite = new SpriteAnimation();
		// A 2 by 2 image: a b on top, c d below.
		sprite.image = Image.createRGBImage(new int[] { a, b, c, d }, 2, 2, false);
		sprite.regions = new byte[] { 0, 0, 2, 2 };
		// Transforms 4 to 7: a clockwise quarter turn, the swap of the axes, the swap across the
		// other diagonal and a counter-clockwise quarter turn, each ending at the part's anchor.
		final int[][] turned = { { c, a, d, b }, { a, c, b, d }, { d, b, c, a }, { b, d, a, c } };
		final int[] rgb = new int[4];
		for (int t = 4; t < 8; ++t) {
			sprite.frames = new byte[][] { { 0, (byte) t, 0, 0 } };
			sprite.drawFrame(50, 50, false, false, 0);
			// Each transform lands the part on a different side of its anchor (50, 50): x is 48
			// for 4 and 6 and 50 otherwise, and y is 50 for 4 and 5 and 48 otherwise.
			screen.getRGB(rgb, 0, 2, t == 4 || t == 6 ? 48 : 50, t < 6 ? 50 : 48, 2, 2);
			for (int i = 0; i < 4; ++i) {
				assertEquals(turned[t - 4][i], rgb[i] & 0xFFFFFF);
			}
		}
	}
}
