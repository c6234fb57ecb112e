/*
 * Runs the game on a thread that calls step, then repaint, about every 80 ms. step acts on state:
 * it loads a stage, advances the world, or waits for a key. paint draws the tile map under the
 * camera, then the world's objects, the health bar and any open dialog. All state is static, and
 * WorldManager and the tests read and write it directly. Key events set bits that step consumes
 * and clears once per tick. Doors, item use and game over only change stage and state, so the load
 * itself happens on the following tick.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

/**
 * The canvas, the game loop and the world's state. State 2 loads the stage, 7 plays and 8 is game
 * over. Key bits: digits 0..9 are bits 0..9, then UP 0x400, DOWN 0x800, LEFT 0x1000, RIGHT
 * 0x2000, FIRE 0x4000 and '#' 0x40000.
 */
public class GameCanvas extends Canvas implements Runnable {
	/**
	 * The screen size in pixels, used for clipping, the dialog box and the range of tiles drawn.
	 */
	static final int			screenWidth		= 176;
	static final int			screenHeight	= 220;
	/**
	 * Tiles are 16 by 16, and the tiles image holds them side by side in a single row, indexed by
	 * tile type.
	 */
	static final int			tileWidth		= 16;
	static final int			tileHeight		= 16;
	static final int			GAME_OVER		= 8;

	/**
	 * Set on every paint; fillScreen and the drawing done during paint go through these, so they
	 * are only valid once paint has run.
	 */
	static Graphics				graphics;
	static DirectGraphics		directGraphics;
	static WorldManager			world;
	/**
	 * Null means no loop thread; resumeDisplay starts one only in that case.
	 */
	static Thread				loop;
	/**
	 * The loop's condition; clearing it ends the loop after the tick in progress.
	 */
	static boolean				running;
	static Player				music;
	/** The track asked for, -1 for none, whether or not the machine can play it. */
	static int					track			= -1;

	/**
	 * Bits of keys pressed since the last tick; step clears them at its end, so each press is seen
	 * by exactly one tick.
	 */
	static int					pressedKeys;
	/**
	 * Bits of keys down right now.
	 */
	static int					heldKeys;

	/**
	 * Map width in tiles, kept in element 0 and set by loadStage from the stage file.
	 */
	static int[]				mapWidthTiles	= new int[1];
	static int[]				mapHeightTiles	= new int[1];
	/**
	 * The current map, row-major, one tile type per byte: index row * width + col.
	 */
	static byte[]				tiles;

	/**
	 * Starts at 2, so the first tick loads stage 0.
	 */
	static int					state			= 2;
	static int					subState		= 0;
	/**
	 * Names the file /stageN.bin and picks the pair of entries in returnPositions.
	 */
	static int					stage			= 0;
	static int					mode			= 3;
	static int					playerIndex		= 0;
	/**
	 * The object index the camera follows; every stage load points it back at playerIndex.
	 */
	static int					cameraTarget	= 0;
	static boolean				gameOver;
	/**
	 * While set, paint shows the ending text and any key destroys the MIDlet.
	 */
	static boolean				gameEndPending;
	static boolean				stageCleared;
	/**
	 * Cleared on every stage load.
	 */
	static boolean				firstRun;
	/**
	 * While set, step skips world.update, so everything stays frozen until a key closes the
	 * dialog.
	 */
	static boolean				dialogActive;
	static boolean				enemyAlert;
	static boolean				cameraMoved;
	static boolean				needRedraw;
	static int					playerForm		= 0;
	static int[]				restStates		= { 0, 10, 13, 16, 0, 0 };
	/**
	 * Also the bar's width in pixels: 100 draws a 100 px bar and 0 draws nothing; leaving game
	 * over resets it to 100.
	 */
	static int					healthGauge		= 100;
	static int					shotCount		= 0;
	/**
	 * Three rows of 16. tryUseItem counts and spends items in row 2, and a new game starts with
	 * only row 0, entry 0 set.
	 */
	static int[][]				inventoryFlags	= new int[3][16];
	static int[]				hitPoints		= new int[20];
	static int[]				stockCounts		= new int[16];
	/**
	 * An x and y pair per stage at stage * 2, written by enterDoor; 72 entries give pairs for
	 * stages 0 to 35.
	 */
	static int[]				returnPositions	= new int[72];
	/**
	 * -1 means no arrival point is set; tryUseItem sets it before switching stage.
	 */
	static int					arrivalX		= -1;
	static int					arrivalY		= -1;
	static int					dialogProgress	= 0;
	/**
	 * One string per line of /text.txt, indexed by dialog id.
	 */
	static String[]				texts;
	static String				dialogText;

	static Image				tilesImage;
	static Image				bufferImage;
	static Image				enemy2Image;
	static Image				tvImage;
	static Image				engineImage;
	static Image				dogImage;
	static Image				extraImage;
	static Image				tiziImage;
	static Image				bossImage;
	static Image				unusedImage3;
	static Image				unusedBackground;
	static Image				unusedImage4;
	static Image				tangmuImage;
	static Image				ceoImage;
	static Image				keyHelpImage;
	static Image				aimImage;
	static Image				enemy1Image;
	static Image				iconImage1;
	static Image				enemy3Image;
	static Image				unusedImage5;
	static Image				resImage;
	static Image				luziImage;
	static Image				mubeiImage;
	static Image				unusedImage2;
	static Image				zhujiaoImage;

	static {
		// The values a new game starts with; Phone.load restores the same ones before each test.
		inventoryFlags[0][0] = 1;
		for (int i = 0; i < 20; ++i) {
			hitPoints[i] = 1;
		}
		hitPoints[7] = 2;
		for (int i = 0; i < 16; ++i) {
			stockCounts[i] = 2;
		}
	}

	/**
	 * Every image is loaded at construction, so any missing one stops the canvas from being built.
	 */
	public GameCanvas() {
		this.setFullScreenMode(true);
		GameCanvas.world = new WorldManager();
		try {
			tilesImage = Image.createImage("/tiles.png");
			bufferImage = Image.createImage("/bufferImage.png");
			enemy2Image = Image.createImage("/enemy2Image.png");
			tvImage = Image.createImage("/tvImage.png");
			engineImage = Image.createImage("/engineImage.png");
			dogImage = Image.createImage("/dogImage.png");
			extraImage = Image.createImage("/extraImage.png");
			tiziImage = Image.createImage("/tiziImage.png");
			bossImage = Image.createImage("/bossImage.png");
			unusedImage3 = Image.createImage("/unusedImage3.png");
			unusedBackground = Image.createImage("/unusedBackground.png");
			unusedImage4 = Image.createImage("/unusedImage4.png");
			tangmuImage = Image.createImage("/tangmuImage.png");
			ceoImage = Image.createImage("/ceoImage.png");
			keyHelpImage = Image.createImage("/keyHelpImage.png");
			aimImage = Image.createImage("/aimImage.png");
			enemy1Image = Image.createImage("/enemy1Image.png");
			iconImage1 = Image.createImage("/iconImage1.png");
			enemy3Image = Image.createImage("/enemy3Image.png");
			unusedImage5 = Image.createImage("/unusedImage5.png");
			resImage = Image.createImage("/resImage.png");
			luziImage = Image.createImage("/luziImage.png");
			mubeiImage = Image.createImage("/mubeiImage.png");
			unusedImage2 = Image.createImage("/unusedImage2.png");
			zhujiaoImage = Image.createImage("/zhujiaoImage.png");
		} catch (IOException e) {
			// Rethrown unchecked, carrying only the original message text.
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * Safe to call on every resume: a second loop thread is never started while one exists.
	 */
	void resumeDisplay() {
		Display.getDisplay(cMIDlet.instance).setCurrent(this);
		if (GameCanvas.loop == null) {
			GameCanvas.running = true;
			GameCanvas.loop = new Thread(this);
			GameCanvas.loop.start();
		}
	}

	/**
	 * Clearing loop lets a later resumeDisplay start a fresh thread; playTrack(-1) stops the music
	 * and sets track to -1.
	 */
	static void hideDisplay() {
		GameCanvas.running = false;
		GameCanvas.loop = null;
		playTrack(-1);
	}

	/**
	 * Any exception from a tick ends the loop after its stack trace is printed.
	 */
	public void run() {
		try {
			while (GameCanvas.running) {
				final long start = System.currentTimeMillis();
				step();
				// serviceRepaints makes paint finish before the sleep, so a paint never overlaps
				// the next step.
				this.repaint();
				this.serviceRepaints();
				// Pads each tick to 80 ms: a tick taking 30 ms sleeps 50, and one taking 80 ms or
				// longer does not sleep at all.
				final long wait = 80 - (System.currentTimeMillis() - start);
				if (wait > 0) {
					Thread.sleep(wait);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * One tick. A key pressed since the last tick closes a dialog, leaves game over or, after the
	 * ending, the MIDlet; it is not passed on to the world.
	 */
	static void step() throws Exception {
		// The load switches state to 7 within this same tick, so the new stage is drawn on this
		// tick's paint.
		if (GameCanvas.state == 2) {
			loadStage();
		} else if (GameCanvas.state == 7) {
			// The ending is checked before dialogs, so a dialog open at the end cannot hold off
			// the exit.
			if (GameCanvas.gameEndPending) {
				if (GameCanvas.pressedKeys != 0) {
					cMIDlet.instance.destroyApp(true);
				}
			} else if (GameCanvas.dialogActive) {
				if (GameCanvas.pressedKeys != 0) {
					GameCanvas.dialogActive = false;
				}
			} else {
				GameCanvas.world.update();
			}
		} else if (GameCanvas.state == GameCanvas.GAME_OVER && GameCanvas.pressedKeys != 0) {
			GameCanvas.healthGauge = 100;
			GameCanvas.state = 2;
		}
		// Also drops keys pressed during a load or a frozen tick that were not used.
		GameCanvas.pressedKeys = 0;
	}

	/**
	 * Sprites and texts are read once, before the first stage. A stage file holds the map size in
	 * tiles, a byte a tile, the record count and the 19-byte records.
	 */
	private static void loadStage() throws Exception {
		// animations is null only before the first load, so sprites and texts are read once per
		// run.
		if (WorldManager.animations == null) {
			// Reads fifteen files, /anim0.bin to /anim14.bin.
			final SpriteAnimation[] animations = new SpriteAnimation[15];
			for (int i = 0; i < animations.length; ++i) {
				animations[i] = new SpriteAnimation();
				animations[i].load(open("/anim" + i + ".bin"));
			}
			WorldManager.animations = animations;
			final InputStreamReader reader = new InputStreamReader(open("/text.txt"), "UTF-8");
			final Vector lines = new Vector();
			final StringBuffer line = new StringBuffer();
			// A line is stored only when its '\n' is reached, so text after the last newline is
			// not kept.
			for (int c = reader.read(); c != -1; c = reader.read()) {
				if (c == '\n') {
					lines.addElement(line.toString());
					line.setLength(0);
				} else {
					line.append((char) c);
				}
			}
			GameCanvas.texts = new String[lines.size()];
			lines.copyInto(GameCanvas.texts);
		}
		final InputStream in = open("/stage" + GameCanvas.stage + ".bin");
		// Big-endian unsigned 16-bit values; stage 0 is 160 tiles wide, so 2560 px.
		GameCanvas.mapWidthTiles[0] = readUnsignedShort(in);
		GameCanvas.mapHeightTiles[0] = readUnsignedShort(in);
		GameCanvas.tiles = new byte[GameCanvas.mapWidthTiles[0] * GameCanvas.mapHeightTiles[0]];
		readBytes(in, GameCanvas.tiles, 0, GameCanvas.tiles.length);
		// The count is read first; each record is 19 bytes, so 3 records read 57 bytes.
		final byte[] records = new byte[readUnsignedShort(in) * 19];
		readBytes(in, records, 0, records.length);
		in.close();
		// The cache is cleared before the new records go in, and reset runs only after the camera
		// target is set.
		WorldManager.clearCache();
		WorldManager.load(records, records.length);
		GameCanvas.cameraTarget = GameCanvas.playerIndex;
		GameCanvas.world.reset();
		GameCanvas.stageCleared = false;
		GameCanvas.firstRun = false;
		GameCanvas.gameOver = false;
		// A key still held from the door just used must not use the door the player arrives at.
		GameCanvas.heldKeys = 0;
		// The next tick updates the world instead of loading again.
		GameCanvas.state = 7;
	}

	/**
	 * A missing resource becomes an IOException naming it, not a null stream failing later.
	 */
	private static InputStream open(final String name) throws IOException {
		final InputStream in = GameCanvas.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException(name);
		}
		return in;
	}

	/**
	 * Signed: data[pos] << 8 sign-extends and the cast keeps 16 bits, so bytes FF FE give -2 and
	 * 01 02 give 258.
	 */
	static int readShortAt(final byte[] data, final int pos) {
		return (short) ((data[pos] << 8) | (data[pos + 1] & 0xFF));
	}

	/**
	 * Unsigned, because read returns 0 to 255: bytes FF FE give 65534.
	 */
	static int readUnsignedShort(final InputStream in) throws IOException {
		final int high = readByte(in);
		return (high << 8) | readByte(in);
	}

	static int readByte(final InputStream in) throws IOException {
		return in.read();
	}

	/**
	 * read may return fewer bytes than asked, so it loops until len bytes are in; an early end of
	 * stream throws.
	 */
	static int readBytes(final InputStream in, final byte[] buf, final int off, final int len) throws IOException {
		for (int done = 0; done < len;) {
			final int n = in.read(buf, off + done, len - done);
			if (n < 0) {
				throw new IOException("end of data");
			}
			done += n;
		}
		return len;
	}

	/**
	 * Outside the map every tile is empty, so an actor that leaves it falls.
	 */
	static byte getTileType(final int col, final int row) {
		if (col < 0 || row < 0 || col >= GameCanvas.mapWidthTiles[0] || row >= GameCanvas.mapHeightTiles[0]) {
			return 0;
		}
		// With a width of 160, col 3 of row 2 is entry 323.
		return GameCanvas.tiles[row * GameCanvas.mapWidthTiles[0] + col];
	}

	public void paint(final Graphics g) {
		// Kept in static fields for the drawing code called during this paint.
		GameCanvas.graphics = g;
		GameCanvas.directGraphics = DirectUtils.getDirectGraphics(g);
		// Loading and game-over states draw a black screen, with text only for game over or the
		// ending.
		if (GameCanvas.state != 7 || GameCanvas.gameEndPending) {
			fillScreen(0);
			if (GameCanvas.state == GameCanvas.GAME_OVER || GameCanvas.gameEndPending) {
				g.setColor(0xFFFFFF);
				g.drawString(GameCanvas.gameEndPending ? "THE END" : "GAME OVER", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
			}
			return;
		}
		final int cameraX = WorldManager.cameraX;
		final int cameraY = WorldManager.cameraY;
		// The bounds are inclusive, so partial tiles at both edges are drawn: cameraX 20 draws
		// cols 1 to 12 (20 / 16 to 196 / 16).
		for (int row = cameraY / tileHeight; row <= (cameraY + screenHeight) / tileHeight; ++row) {
			for (int col = cameraX / tileWidth; col <= (cameraX + screenWidth) / tileWidth; ++col) {
				final int x = col * tileWidth - cameraX;
				final int y = row * tileHeight - cameraY;
				// The clip is one tile cell, and the strip is shifted left by type * 16, so only
				// tile 'type' shows; type 0 shows the first tile.
				g.setClip(x, y, tileWidth, tileHeight);
				g.drawImage(GameCanvas.tilesImage, x - getTileType(col, row) * tileWidth, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		// The clip is restored so objects and the overlay are not cut to the last tile.
		g.setClip(0, 0, screenWidth, screenHeight);
		WorldManager.draw();
		g.setColor(0xFF0000);
		g.fillRect(4, 4, GameCanvas.healthGauge, 4);
		if (GameCanvas.dialogActive) {
			g.setColor(0xFFFFFF);
			// The box covers the bottom 30 px, rows 190 to 219.
			g.fillRect(0, screenHeight - 30, screenWidth, 30);
			g.setColor(0);
			g.drawString(GameCanvas.dialogText, 4, screenHeight - 24, Graphics.TOP | Graphics.LEFT);
		}
	}

	static void fillScreen(final int colour) {
		// The clip is reset first, since paint may have left it on a single tile.
		GameCanvas.graphics.setClip(0, 0, screenWidth, screenHeight);
		GameCanvas.graphics.setColor(colour);
		GameCanvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * The key's bit goes into both sets; release clears it only from the held set, so a press
	 * shorter than a tick is still seen.
	 */
	protected void keyPressed(final int keyCode) {
		final int bit = this.keyBit(keyCode);
		GameCanvas.pressedKeys |= bit;
		GameCanvas.heldKeys |= bit;
	}

	protected void keyReleased(final int keyCode) {
		GameCanvas.heldKeys &= ~this.keyBit(keyCode);
	}

	private int keyBit(final int keyCode) {
		// Digits are tested before game actions, so a digit key that the phone also maps to UP or
		// another action gives only its digit bit. KEY_NUM3 gives 1 << 3 = 8.
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			return 1 << (keyCode - Canvas.KEY_NUM0);
		}
		if (keyCode == Canvas.KEY_POUND) {
			return 0x40000;
		}
		switch (this.getGameAction(keyCode)) {
			case UP:
				return 0x400;
			case DOWN:
				return 0x800;
			case LEFT:
				return 0x1000;
			case RIGHT:
				return 0x2000;
			case FIRE:
				return 0x4000;
		}
		// A key with no mapping gives 0 and changes no bit.
		return 0;
	}

	/**
	 * dialogProgress counts the dialogs shown, which is what the story dialogs are gated on.
	 */
	static void startDialog(final int id) {
		// id must be a valid index into texts.
		GameCanvas.dialogText = GameCanvas.texts[id];
		GameCanvas.dialogActive = true;
		++GameCanvas.dialogProgress;
	}

	/**
	 * Shows texts[dialogProgress], and startDialog then advances the count: at progress 4 this
	 * shows text 4 and leaves progress at 5.
	 */
	static void startStoryDialog() {
		startDialog(GameCanvas.dialogProgress);
	}

	/**
	 * A door: the player comes back to where it left this stage.
	 */
	static void enterDoor(final int x, final int y, final int target) {
		// The x and y passed in are stored for the stage being left; stage 3 writes entries 6 and
		// 7.
		GameCanvas.returnPositions[GameCanvas.stage * 2] = x;
		GameCanvas.returnPositions[GameCanvas.stage * 2 + 1] = y;
		GameCanvas.stage = target;
		// The target stage loads on the next tick.
		GameCanvas.state = 2;
	}

	/**
	 * Returns false after showing failDialog, changing nothing else, when no item of that kind is
	 * held in row 2. Otherwise it spends one, shows okDialog and, only when target is another
	 * stage, records the arrival point and loads that stage on the next tick.
	 */
	static boolean tryUseItem(final int x, final int y, final int target, final int item, final int failDialog, final int okDialog) {
		if (GameCanvas.inventoryFlags[2][item] <= 0) {
			startDialog(failDialog);
			return false;
		}
		--GameCanvas.inventoryFlags[2][item];
		startDialog(okDialog);
		if (target != GameCanvas.stage) {
			GameCanvas.arrivalX = x;
			GameCanvas.arrivalY = y;
			GameCanvas.stage = target;
			GameCanvas.state = 2;
		}
		return true;
	}

	/**
	 * step then waits in this state for a key.
	 */
	static void triggerGameOver() {
		GameCanvas.gameOver = true;
		GameCanvas.state = GameCanvas.GAME_OVER;
	}

	/**
	 * A machine without sound fails here; the game goes on silent.
	 */
	static void playTrack(final int n) {
		// The previous player is closed before a new one is made, so at most one plays; -1 only
		// stops. setLoopCount(-1) repeats the /n.mid track without end.
		GameCanvas.track = n;
		try {
			if (GameCanvas.music != null) {
				GameCanvas.music.close();
				GameCanvas.music = null;
			}
			if (n >= 0) {
				GameCanvas.music = Manager.createPlayer(open("/" + n + ".mid"), "audio/midi");
				GameCanvas.music.setLoopCount(-1);
				GameCanvas.music.start();
			}
		} catch (Exception e) {
		}
	}
}
