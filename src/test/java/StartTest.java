import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsOnStageZeroAndWalksRightWithTheCamera() throws Exception {
		Phone.start();
		assertTrue(Phone.startedOnStageZero);
		Phone.load(0);
		final int x = Phone.player().posX;
		final int camera = WorldManager.cameraX;
		Phone.hold(Phone.RIGHT, 40);
		assertTrue(Phone.player().posX > x + (50 << 8));
		assertTrue(WorldManager.cameraX > camera);
	}
}
