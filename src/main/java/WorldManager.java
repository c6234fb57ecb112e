/**
 * Keeps the level's objects as 19-byte records in a byte buffer and turns only those near the
 * camera into live Actor objects taken from a fixed pool of 100. load copies the records into
 * buffer and template and gives each record a window around its position. reset restores buffer
 * from template, spawns what the camera sees and snaps the camera. update spawns records entering
 * view, writes back and frees those leaving it, runs each live actor and eases the camera toward
 * cameraTarget. snapshot(true) saves live actors into buffer and copies it to backup, and
 * snapshot(false) restores from backup. All state is static, and the constructor must run first
 * because it fills the pool.
 */
public final class WorldManager {
	static Actor[]						objects;
	static Actor[]						pool	= new Actor[100];
	static Actor						player	= new Actor();
	static SpriteAnimation[]			animations;
	/**
	 * Record index that owns each pool slot, -1 after the constructor or clearCache.
	 */
	static short[]						ids		= new short[100];
	/**
	 * Camera position at the previous moveCamera, used to set GameCanvas.cameraMoved.
	 */
	static int							lastX;
	static int							lastY;
	static byte[]						buffer;
	static byte[]						template;
	static int							cameraX	= 0;
	static int							cameraY	= 0;
	static int							count;
	static int[]						offsets;
	/**
	 * Per-record window as {minX, minY, maxX, maxY} in pixels.
	 */
	static int[][]						bounds;
	/**
	 * Remaining shake steps per axis.
	 */
	static int							shakeX;
	static int							shakeY;
	static boolean[]					inUse	= new boolean[100];
	static byte[]						backup;

	public WorldManager() {
		for (int i = 0; i < 100; ++i) {
			WorldManager.pool[i] = new Actor();
			WorldManager.ids[i] = -1;
			WorldManager.inUse[i] = false;
		}
	}

	/**
	 * Takes the first free slot and tags it with the record index; returns null when all 100 slots
	 * are in use.
	 */
	private static Actor allocate(final int index) {
		for (int i = 0; i < 100; ++i) {
			if (!WorldManager.inUse[i]) {
				WorldManager.ids[i] = (short) index;
				WorldManager.inUse[i] = true;
				WorldManager.pool[i].reset();
				return WorldManager.pool[i];
			}
		}
		return null;
	}

	/**
	 * Records below mode, actors with flags[2] and the player are never despawned. A despawned
	 * actor skips update for this tick, while a freshly spawned one updates in the same pass
	 * unless the pool was full.
	 */
	public final void update() {
		for (int i = WorldManager.count - 1; i >= 0; --i) {
			Actor actor = WorldManager.objects[i];
			if (isVisible(WorldManager.cameraX, WorldManager.cameraY, i)) {
				if (actor == null) {
					actor = spawn(i);
				}
			} else if (actor != null && i >= GameCanvas.mode && !actor.flags[2] && !actor.equals(WorldManager.player)) {
				despawn(i);
				continue;
			}
			if (actor != null) {
				actor.update();
			}
		}
		moveCamera(false, WorldManager.objects[GameCanvas.cameraTarget]);
	}

	/**
	 * Frees the first slot tagged with index; if no slot matches, nothing changes.
	 */
	private static void release(final int index) {
		for (int i = 0; i < 100; ++i) {
			if (WorldManager.ids[i] == index) {
				WorldManager.inUse[i] = false;
				WorldManager.pool[i].reset();
				return;
			}
		}
	}

	/**
	 * Positions are fixed point with 8 fraction bits. The target puts the actor at screen centre;
	 * for example posX 25600 is 100 px, and with a screenWidth of 176 targetX is 100 - 88 = 12.
	 */
	private static void moveCamera(final boolean instant, final Actor actor) {
		final int targetX = (actor.posX >> 8) - (GameCanvas.screenWidth >> 1);
		final int targetY = (actor.posY >> 8) - (GameCanvas.screenHeight >> 1);
		int deltaX;
		int deltaY;
		if (actor.type < GameCanvas.mode) {
			deltaX = targetX + (actor.lookOffset - WorldManager.cameraX);
			deltaY = targetY + (actor.defaultLookOffset - WorldManager.cameraY);
		} else {
			deltaX = targetX - WorldManager.cameraX;
			deltaY = targetY + (actor.defaultLookOffset - WorldManager.cameraY);
		}
		if (instant) {
			GameCanvas.needRedraw = true;
			WorldManager.cameraX += deltaX;
			WorldManager.cameraY += deltaY;
		} else if (!actor.enabled) {
			final int stepX = easeStep(deltaX, actor.velocityX >> 8);
			final int stepY = easeStep(deltaY, actor.velocityY >> 8);
			WorldManager.cameraX += stepX;
			WorldManager.cameraY += stepY;
			// Odd counts add 8 and even counts subtract 8, so an even count cancels out. Example:
			// shakeY 4 moves -8, +8, -8, +8.
			if (WorldManager.shakeY > 0) {
				WorldManager.cameraY += ((WorldManager.shakeY % 2 != 1) ? -8 : 8);
				--WorldManager.shakeY;
			}
			if (WorldManager.shakeX > 0) {
				WorldManager.cameraX += ((WorldManager.shakeX % 2 != 1) ? -8 : 8);
				--WorldManager.shakeX;
			}
		}
		if (WorldManager.cameraX < 0) {
			WorldManager.cameraX = 0;
		}
		// 4096 is 16 << 8, which keeps the player at least 16 px from the left edge of the map.
		if (WorldManager.objects[GameCanvas.playerIndex].posX >> 8 < 16) {
			WorldManager.objects[GameCanvas.playerIndex].posX = 4096;
		}
		if (WorldManager.cameraX > GameCanvas.mapWidthTiles[0] * GameCanvas.tileWidth - GameCanvas.screenWidth) {
			WorldManager.cameraX = GameCanvas.mapWidthTiles[0] * GameCanvas.tileWidth - GameCanvas.screenWidth;
			if (WorldManager.objects[GameCanvas.playerIndex].posX >> 8 > WorldManager.cameraX + GameCanvas.screenWidth - 16) {
				WorldManager.objects[GameCanvas.playerIndex].posX = WorldManager.cameraX + GameCanvas.screenWidth - 16 << 8;
			}
		}
		if (WorldManager.cameraY < 0) {
			WorldManager.cameraY = 0;
		}
		if (WorldManager.cameraY > GameCanvas.mapHeightTiles[0] * GameCanvas.tileHeight - GameCanvas.screenHeight) {
			WorldManager.cameraY = GameCanvas.mapHeightTiles[0] * GameCanvas.tileHeight - GameCanvas.screenHeight;
			// Falling more than 64 px below the bottom of the map ends the game.
			if ((WorldManager.objects[GameCanvas.playerIndex].posY >> 8) - 64 > GameCanvas.mapHeightTiles[0] * GameCanvas.tileHeight) {
				GameCanvas.triggerGameOver();
			}
		}
		if (WorldManager.lastX == WorldManager.cameraX && WorldManager.lastY == WorldManager.cameraY) {
			GameCanvas.cameraMoved = false;
		} else {
			WorldManager.lastX = WorldManager.cameraX;
			WorldManager.lastY = WorldManager.cameraY;
			GameCanvas.cameraMoved = true;
		}
		// The two stage checks run on every camera move.
		if (GameCanvas.stage == 34) {
			if (GameCanvas.stageCleared) {
				++GameCanvas.stage;
				GameCanvas.subState = 0;
				GameCanvas.stageCleared = false;
				GameCanvas.gameOver = true;
				GameCanvas.state = 2;
			}
		} else if (GameCanvas.stage == 35 && GameCanvas.stageCleared) {
			GameCanvas.gameEndPending = true;
			GameCanvas.stageCleared = false;
			GameCanvas.gameOver = true;
			GameCanvas.subState = 0;
		}
	}

	/**
	 * A delta within the velocity is returned whole, so the camera snaps. Otherwise the step is 1,
	 * 2 or 8 toward the target, plus the velocity when it points the same way. Example: delta 30
	 * with velocity 4 becomes 26, then 8, then 12. Delta -10 with velocity 0 gives -2.
	 */
	private static int easeStep(int delta, final int velocity) {
		if (Math.abs(delta) > Math.abs(velocity)) {
			if (velocity != 0 && delta / velocity > 0) {
				delta -= velocity;
			}
			if (delta > 0) {
				if (delta < 8) {
					delta = 1;
				} else if (delta < 16) {
					delta = 2;
				} else {
					delta = 8;
				}
				if (velocity > 0) {
					delta += velocity;
				}
			} else {
				if (delta > -8) {
					delta = -1;
				} else if (delta > -16) {
					delta = -2;
				} else {
					delta = -8;
				}
				if (velocity < 0) {
					delta += velocity;
				}
			}
		}
		return delta;
	}

	private static Actor spawn(final int index) {
		final Actor actor = allocate(index);
		WorldManager.objects[index] = actor;
		// With the pool full, the object stays unspawned until a slot is freed.
		if (actor != null) {
			// Actor state is read from the buffer record, so an object that was despawned resumes
			// from its saved record.
			actor.load(WorldManager.buffer, WorldManager.offsets[index]);
		}
		return actor;
	}

	/**
	 * Returns the highest-index actor with flags[3] and a type below mode that overlaps actor, or
	 * that is in state 19 and attacking while actor is in view and its flags[0] matches the side
	 * actor is on.
	 */
	static Actor findBlocker(final Actor actor) {
		for (int i = WorldManager.count - 1; i >= 0; --i) {
			final Actor other;
			if ((other = WorldManager.objects[i]) != null && other.flags[3] && other != actor && other.type < GameCanvas.mode && (actor.overlapsActor(other) || (other.state == 19 && other.attacking && Actor.isInView(actor) && ((other.posX - actor.posX > 0) ? other.flags[0] : (!other.flags[0]))))) {
				return other;
			}
		}
		return null;
	}

	/**
	 * Trailing bytes that do not fill a whole record are ignored, and the result is always 0.
	 * Indices below mode always get an Actor; other records get one in advance only if their first
	 * byte is in the listed set.
	 */
	public static int load(final byte[] data, final int length) {
		WorldManager.template = new byte[length];
		WorldManager.backup = new byte[length];
		WorldManager.buffer = new byte[length];
		System.arraycopy(data, 0, WorldManager.buffer, 0, length);
		System.arraycopy(WorldManager.buffer, 0, WorldManager.template, 0, length);
		// each object record is 19 bytes long
		WorldManager.count = length / 19;
		WorldManager.offsets = new int[WorldManager.count];
		WorldManager.bounds = new int[WorldManager.count][];
		WorldManager.objects = new Actor[WorldManager.count];
		int offset = 0;
		for (int i = 0; i < WorldManager.count; ++i) {
			WorldManager.offsets[i] = offset;
			if (i < GameCanvas.mode) {
				WorldManager.objects[i] = new Actor();
			} else if (WorldManager.buffer[i * 19] <= 2 || WorldManager.buffer[i * 19] == 5 || WorldManager.buffer[i * 19] == 6 || WorldManager.buffer[i * 19] == 8 || WorldManager.buffer[i * 19] == 10 || WorldManager.buffer[i * 19] == 13) {
				WorldManager.objects[i] = new Actor();
				// A nonzero keepLoaded keeps this actor through clearCache.
				WorldManager.objects[i].keepLoaded = 1;
			}
			WorldManager.bounds[i] = new int[4];
			// The window reaches 150 px past the position shorts at record offsets 7 and 9.
			// Example: a position of (400, 300) gives x 250 to 550 and y 150 to 450.
			WorldManager.bounds[i][0] = GameCanvas.readShortAt(WorldManager.buffer, offset + 7) - 150;
			WorldManager.bounds[i][1] = GameCanvas.readShortAt(WorldManager.buffer, offset + 9) - 150;
			WorldManager.bounds[i][2] = GameCanvas.readShortAt(WorldManager.buffer, offset + 7) + 150;
			WorldManager.bounds[i][3] = GameCanvas.readShortAt(WorldManager.buffer, offset + 9) + 150;
			offset += 19;
		}
		return 0;
	}

	/**
	 * Needs load and animations to be set first. Existing actors reload from the restored records
	 * before the spawn pass, so everything starts from template.
	 */
	public final void reset() {
		for (int i = 0; i < WorldManager.animations.length; ++i) {
			WorldManager.animations[i].loadImage();
		}
		System.arraycopy(WorldManager.template, 0, WorldManager.buffer, 0, WorldManager.template.length);
		System.arraycopy(WorldManager.template, 0, WorldManager.backup, 0, WorldManager.template.length);
		WorldManager.player.reset();
		WorldManager.objects[0].reset();
		for (int j = 0; j < WorldManager.count; ++j) {
			final Actor actor;
			if ((actor = WorldManager.objects[j]) != null) {
				actor.load(WorldManager.buffer, WorldManager.offsets[j]);
			}
		}
		for (int k = 0; k < WorldManager.count; ++k) {
			if (isVisible(WorldManager.cameraX, WorldManager.cameraY, k) && WorldManager.objects[k] == null) {
				spawn(k);
			}
		}
		moveCamera(true, WorldManager.objects[GameCanvas.cameraTarget]);
	}

	/**
	 * Edges are inclusive: the screen rectangle at (x, y) only has to touch the window.
	 */
	private static boolean isVisible(final int x, final int y, final int index) {
		if (x <= WorldManager.bounds[index][2] && y <= WorldManager.bounds[index][3] && x + GameCanvas.screenWidth >= WorldManager.bounds[index][0] && y + GameCanvas.screenHeight >= WorldManager.bounds[index][1]) {
			return true;
		}
		return false;
	}

	/**
	 * Keeps actors below mode and those with nonzero keepLoaded, and marks the whole pool free.
	 */
	public static void clearCache() {
		// Images are dropped here, so loadImage must bind them again before any sprite draws.
		if (WorldManager.animations != null) {
			for (int i = 0; i < WorldManager.animations.length; ++i) {
				WorldManager.animations[i].image = null;
			}
		}
		if (WorldManager.objects != null) {
			for (int j = 0; j < WorldManager.count; ++j) {
				if (WorldManager.objects[j] != null && j >= GameCanvas.mode && WorldManager.objects[j].keepLoaded == 0) {
					WorldManager.objects[j] = null;
				}
			}
		}
		for (int k = 0; k < 100; ++k) {
			WorldManager.ids[k] = -1;
			WorldManager.inUse[k] = false;
		}
	}

	/**
	 * On restore, actors above mode without keepLoaded are dropped so that update respawns them
	 * from the restored records.
	 */
	static void snapshot(final boolean save) {
		if (save) {
			if (WorldManager.player != null) {
				WorldManager.player.flags[3] = false;
			}
			for (int i = 0; i < WorldManager.count; ++i) {
				if (WorldManager.objects[i] != null) {
					WorldManager.objects[i].save(WorldManager.buffer, WorldManager.offsets[i]);
				}
			}
			System.arraycopy(WorldManager.buffer, 0, WorldManager.backup, 0, WorldManager.buffer.length);
		} else {
			System.arraycopy(WorldManager.backup, 0, WorldManager.buffer, 0, WorldManager.buffer.length);
			for (int j = 0; j < WorldManager.count; ++j) {
				if (WorldManager.objects[j] != null && !WorldManager.objects[j].equals(WorldManager.objects) && j >= GameCanvas.mode && WorldManager.objects[j].keepLoaded == 0) {
					WorldManager.objects[j] = null;
					release(j);
				}
			}
			if (WorldManager.player != null) {
				WorldManager.player.flags[3] = false;
			}
		}
	}

	/**
	 * A nonzero amount gives 2 * amount steps on both axes, an even count that leaves no net
	 * offset; for example 3 gives six steps. Zero sets both to 0.
	 */
	static void setShake(int amount) {
		if (amount != 0) {
			amount <<= 1;
		} else {
			WorldManager.shakeX %= 2;
			WorldManager.shakeY %= 2;
		}
		WorldManager.shakeY = (WorldManager.shakeX = amount);
	}

	/**
	 * Only actors with flags[3] are drawn. In player states 7 to 9 the order is ascending, so
	 * index 0 is drawn first; otherwise it is descending, so index 0 ends up on top.
	 */
	public static void draw() {
		if (GameCanvas.gameOver) {
			GameCanvas.fillScreen(0);
			return;
		}
		if (WorldManager.objects[GameCanvas.playerIndex].state >= 7 && WorldManager.objects[GameCanvas.playerIndex].state <= 9) {
			for (int i = 0; i < WorldManager.count; ++i) {
				final Actor actor;
				if ((actor = WorldManager.objects[i]) != null && actor.flags[3]) {
					actor.draw(WorldManager.cameraX, WorldManager.cameraY);
				}
			}
		} else {
			for (int j = WorldManager.count - 1; j >= 0; --j) {
				final Actor actor;
				if ((actor = WorldManager.objects[j]) != null && actor.flags[3]) {
					actor.draw(WorldManager.cameraX, WorldManager.cameraY);
				}
			}
		}
		// drawFrame leaves its last clip set, so the full screen is restored here.
		GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * The actor's state is written back to its record before the slot is freed, so a later spawn
	 * resumes it.
	 */
	private static void despawn(final int index) {
		WorldManager.objects[index].save(WorldManager.buffer, WorldManager.offsets[index]);
		WorldManager.objects[index] = null;
		release(index);
	}
}
