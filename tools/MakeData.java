/*
 * Builds every resource in memory and writes each one to its own file under OUT. main makes the
 * folder first, then calls one method per actor type, then the stage, text and MIDI writers; none
 * of them reads what another wrote. Each actor method fills an Anim, and its frame calls must come
 * before the state calls that use the indices they return. Anim ends with write, which puts each
 * buffer after its count. A Stage works the same way, collecting a tile grid and fixed-size
 * records. All multi-byte numbers are big-endian, as DataOutputStream writes them.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Writes the game's data into src/main/resources: flat colour placeholder images, one sprite file
 * per actor type, the stages, the dialog texts and a short MIDI track. Run from the project root:
 * java tools/MakeData.java
 */
public class MakeData {
	/**
	 * Relative to the working directory, which is why the run must start from the project root;
	 * main creates the folder before any file is written.
	 */
	static final String	OUT		= "src/main/resources/";
	/**
	 * Hit box of four zeros for frames that carry no attack or touch area; frame() copies its four
	 * values byte by byte.
	 */
	static final int[]	NO_HIT	= { 0, 0, 0, 0 };
	/** Objects stand on the floor's top row, 192, with the bounds' bottom at 0. */
	static final int	FLOOR	= 191;
	/**
	 * ON and RESIDENT are only ever written as the flags byte of a stage record, through
	 * Stage.add.
	 */
	static final int	ON		= 8;
	static final int	RESIDENT	= 4;

	public static void main(final String[] args) throws IOException {
		new File(OUT).mkdirs();
		// Each of these names gets only an 8 by 8 grey image, written by image().
		final String[] unused = { "bufferImage", "extraImage", "unusedImage3", "unusedBackground", "unusedImage4", "keyHelpImage", "aimImage", "unusedImage5", "unusedImage2" };
		for (final String name : unused) {
			image(name, 8, 8, 0x808080);
		}
		// Four 16 by 16 squares side by side, each filled with the colour at index x / 16, so x =
		// 40 falls in square 2. The indices 0 to 3 are the same range as the values Stage puts in
		// its grid.
		final BufferedImage tiles = new BufferedImage(64, 16, BufferedImage.TYPE_INT_RGB);
		final int[] tileColours = { 0x88C8F0, 0x604020, 0x407040, 0x906030 };
		for (int x = 0; x < 64; ++x) {
			for (int y = 0; y < 16; ++y) {
				tiles.setRGB(x, y, tileColours[x / 16]);
			}
		}
		ImageIO.write(tiles, "png", new File(OUT + "tiles.png"));
		// Each actor method writes anim<type>.bin named after its type number, so the calls can
		// run in any order, but two calls with one type would overwrite each other's file.
		player();
		doors(1, 28, "resImage", 0x909090);
		prop(2, 20, "tangmuImage", 0x8B5A2B, 20, 24);
		enemy(3, 24, "enemy1Image", 0xC02020);
		pickups();
		type5();
		prop(6, 9, "tiziImage", 0xE08020, 16, 32);
		type7();
		enemy(8, 4, "enemy2Image", 0x802060);
		type9();
		dog();
		type11();
		prop(12, 6, "engineImage", 0x20C0C0, 24, 24);
		type13();
		boss();
		stages();
		text();
		midi();
	}

	/**
	 * Sets every pixel to the one colour and writes a PNG named after the image, replacing any
	 * file of that name.
	 */
	static void image(final String name, final int w, final int h, final int colour) throws IOException {
		final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; ++x) {
			for (int y = 0; y < h; ++y) {
				image.setRGB(x, y, colour);
			}
		}
		ImageIO.write(image, "png", new File(OUT + name + ".png"));
	}

	/** A rectangle drawn with its top left at dx, dy from the actor's position. */
	static int[] rect(final int w, final int h, final int dx, final int dy) {
		// The order w, h, dx, dy is the order in which frame() reads r[0] to r[3].
		return new int[] { w, h, dx, dy };
	}

	/** A body standing on the position, centred on it. */
	static int[] body(final int w, final int h) {
		// body(12, 28) gives {12, 28, -6, -28}: a part from x -6 to 6 and from y -28 to 0, so its
		// bottom edge sits on the position.
		return rect(w, h, -w / 2, -h);
	}

	/**
	 * One sprite file: regions cut from the top left of a flat image, frames of those regions, and
	 * one sequence a state with its velocity anchors.
	 */
	static class Anim {
		final int					type;
		final int					imageType;
		/**
		 * Four bytes copied after every frame's parts, so all frames of one sprite share this box.
		 */
		final int[]					box;
		/**
		 * Four bytes per region: image x and y, which are always 0, then width and height.
		 */
		final ByteArrayOutputStream	regions	= new ByteArrayOutputStream();
		final ByteArrayOutputStream	frames	= new ByteArrayOutputStream();
		final ByteArrayOutputStream	seqs	= new ByteArrayOutputStream();
		/**
		 * The counters are also the next index: frame() hands out regionCount and frameCount
		 * before incrementing them, and write() puts each count before its buffer.
		 */
		int							regionCount;
		int							frameCount;
		int							seqCount;

		Anim(final int type, final int imageType, final String image, final int colour, final int[] box) throws IOException {
			this.type = type;
			this.imageType = imageType;
			this.box = box;
			// Every sprite gets its own 64 by 64 flat image; regions are cut from its corner at 0,
			// 0, and the widest one here, 60, fits inside it.
			image(image, 64, 64, colour);
		}

		/**
		 * A frame is a 0 byte, the part count, four bytes per part (region index, 0, dx, dy), then
		 * the box and the hit box. Every rect gets a new region even when an equal one exists, so
		 * a part used in many frames, such as the player's body, is stored once per use.
		 */
		int frame(final int[] hit, final int[]... rects) {
			this.frames.write(0);
			this.frames.write(rects.length);
			for (final int[] r : rects) {
				this.regions.write(0);
				this.regions.write(0);
				this.regions.write(r[0]);
				this.regions.write(r[1]);
				// Like every write(int) here, this keeps only the low 8 bits: index 256 would be
				// stored as 0, and dx -6 as 0xFA.
				this.frames.write(this.regionCount++);
				this.frames.write(0);
				this.frames.write(r[2]);
				this.frames.write(r[3]);
			}
			for (final int b : this.box) {
				this.frames.write(b);
			}
			for (final int b : hit) {
				this.frames.write(b);
			}
			// Returns the index before the increment, so a sprite's first frame is 0.
			return this.frameCount++;
		}

		/** The next state: each frame lasts ticks; vx and ay are set on entering it. */
		void state(final int ticks, final int vx, final int ay, final int... frameIds) throws IOException {
			// The length byte counts what follows it: the count byte, two bytes per frame, the 0
			// byte and four shorts. Two frames give 14, which makes a 15-byte record.
			final DataOutputStream out = new DataOutputStream(this.seqs);
			out.write(2 + frameIds.length * 2 + 8);
			out.write(frameIds.length);
			for (final int f : frameIds) {
				out.write(f);
				// Every frame of a state gets the same duration.
				out.write(ticks);
			}
			out.write(0);
			// vx, two zero shorts and ay are written as signed big-endian shorts, so -0x100 is
			// stored as 0xFF00.
			out.writeShort(vx);
			out.writeShort(0);
			out.writeShort(0);
			out.writeShort(ay);
			// States are numbered by call order; nothing in the record holds the index.
			++this.seqCount;
		}

		void write() throws IOException {
			final DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + "anim" + this.type + ".bin"));
			// Header: the image type, then each buffer after its count as a short.
			out.writeShort(this.imageType);
			out.writeShort(this.regionCount);
			this.regions.writeTo(out);
			out.writeShort(this.frameCount);
			this.frames.writeTo(out);
			out.writeShort(this.seqCount);
			this.seqs.writeTo(out);
			out.close();
		}
	}

	/**
	 * Type 0 faces right unflipped. Forms 1 to 3 wear a mark on the head as wide as 4 per form;
	 * their actions reach 20 px forward.
	 */
	static void player() throws IOException {
		// The box spans -6 to 6 across and 28 up, the same area as body(12, 28).
		final Anim a = new Anim(0, 32, "zhujiaoImage", 0x3060E0, new int[] { -6, -28, 6, 0 });
		final int[] body = body(12, 28);
		final int[] nose = rect(3, 3, 6, -24);
		final int stand = a.frame(NO_HIT, body, nose);
		final int fidget = a.frame(NO_HIT, body, nose, rect(3, 10, 6, -38));
		final int bob = a.frame(NO_HIT, rect(12, 26, -6, -26), nose);
		final int crouch = a.frame(NO_HIT, body(12, 20));
		final int lying = a.frame(NO_HIT, body(28, 8));
		// A frame with no parts still carries the box and hit bytes.
		final int hidden = a.frame(NO_HIT);
		final int shot = a.frame(NO_HIT, body, nose, rect(60, 2, 8, -20));
		// Vertical acceleration for most states; the crouch, hidden and crouch states right after
		// the first seven leave ay at 0.
		final int gravity = 0x80;
		final int walk = 0x300;
		// State indices follow call order. These ten are 0 to 9; each form in the loop adds three
		// (form 1: 10 to 12, form 2: 13 to 15, form 3: 16 to 18); the two after the loop are 19
		// and 20.
		a.state(10, 0, gravity, stand);
		a.state(5, 0, gravity, fidget, stand);
		a.state(4, walk, gravity, stand, bob);
		a.state(8, -0x100, gravity, crouch);
		a.state(8, 0, gravity, crouch, lying);
		a.state(10, 0, gravity, lying);
		a.state(10, 0, gravity, stand);
		a.state(4, 0, 0, crouch);
		a.state(10, 0, 0, hidden);
		a.state(4, 0, 0, crouch);
		for (int form = 1; form <= 3; ++form) {
			// dx = -2 * form keeps the mark centred: form 3 gives a mark 12 wide from -6 to 6.
			final int[] mark = rect(4 * form, 3, -2 * form, -31);
			final int rest = a.frame(NO_HIT, body, nose, mark);
			// The hit box spans x 6 to 26 and y -22 to -10, starting at the body's right edge, 6.
			final int hit = a.frame(new int[] { 6, -22, 26, -10 }, body, nose, mark, rect(20, 4, 6, -20));
			a.state(10, 0, gravity, rest);
			// The frame built in the argument is made before state() runs. Its mark sits 2 px
			// lower, at -29, to match the bob body, whose top is at -26 instead of -28.
			a.state(4, walk, gravity, rest, a.frame(NO_HIT, rect(12, 26, -6, -26), nose, rect(4 * form, 3, -2 * form, -29)));
			a.state(4, 0, gravity, hit, rest);
		}
		a.state(4, 0, gravity, shot, stand);
		a.state(10, 0, gravity, stand);
		a.write();
	}

	/** Type 1 is never drawn: doors and the hiding place show as map tiles. */
	static void doors(final int type, final int imageType, final String image, final int colour) throws IOException {
		final Anim a = new Anim(type, imageType, image, colour, new int[] { -8, -32, 8, 0 });
		final int f = a.frame(NO_HIT, body(16, 32));
		// Three identical states, so each state byte Stage.door writes, 0, 1 or 2, has a sequence.
		a.state(10, 0, 0, f);
		a.state(10, 0, 0, f);
		a.state(10, 0, 0, f);
		a.write();
	}

	static void prop(final int type, final int imageType, final String image, final int colour, final int w, final int h) throws IOException {
		// The box equals the body: w = 20, h = 24 gives -10, -24 to 10, 0.
		final Anim a = new Anim(type, imageType, image, colour, new int[] { -w / 2, -h, w / 2, 0 });
		a.state(10, 0, 0, a.frame(NO_HIT, body(w, h)));
		a.write();
	}

	/**
	 * Types 3 and 8 face left unflipped. States: 0 wait, 1 patrol, 2 reach, 3 hurt, 4 die, 5 to 9
	 * the stage 34 cutscene, 10 to 12 the hold.
	 */
	static void enemy(final int type, final int imageType, final String image, final int colour) throws IOException {
		final Anim a = new Anim(type, imageType, image, colour, new int[] { -7, -28, 7, 0 });
		final int[] body = body(14, 28);
		final int[] nose = rect(3, 3, -10, -24);
		final int stand = a.frame(NO_HIT, body, nose);
		final int bob = a.frame(NO_HIT, rect(14, 26, -7, -26), nose);
		final int reach = a.frame(NO_HIT, body, nose, rect(12, 3, -19, -18));
		final int hurt = a.frame(NO_HIT, body(14, 22));
		final int lying = a.frame(NO_HIT, body(28, 8));
		// Thirteen states, 0 to 12, in the order the comment above lists. Stage records start type
		// 3 in state 1 or 5 and type 8 in state 1.
		a.state(4, 0, 0, stand);
		// The only state here with a non-zero vx.
		a.state(4, -0x100, 0, stand, bob);
		a.state(6, 0, 0, reach);
		a.state(6, 0, 0, hurt);
		a.state(6, 0, 0, hurt, lying);
		a.state(4, 0, 0, stand);
		a.state(10, 0, 0, reach);
		a.state(4, 0, 0, stand);
		a.state(10, 0, 0, stand, bob);
		a.state(10, 0, 0, stand);
		a.state(4, 0, 0, reach);
		a.state(3, 0, 0, reach, bob);
		a.state(6, 0, 0, stand);
		a.write();
	}

	/**
	 * Type 4: items wait in even states and rise away in odd states and 9, 10, 11, 13; the trader
	 * (12) and the exchange (16) stand as people.
	 */
	static void pickups() throws IOException {
		final Anim a = new Anim(4, 25, "iconImage1", 0xF0D020, new int[] { -8, -16, 8, 0 });
		final int item = a.frame(NO_HIT, rect(10, 10, -5, -12));
		final int rising = a.frame(NO_HIT, rect(10, 10, -5, -20));
		final int small = a.frame(NO_HIT, rect(6, 6, -3, -26));
		final int person = a.frame(NO_HIT, body(12, 24), rect(3, 3, -9, -20));
		// Seventeen states, 0 to 16, which covers every state byte the type 4 records use.
		for (int s = 0; s <= 16; ++s) {
			if (s == 12 || s == 16) {
				a.state(10, 0, 0, person);
			} else if (s % 2 == 1 && s != 15 || s == 10) {
				a.state(4, 0, 0, rising, small);
			} else {
				a.state(10, 0, 0, item);
			}
		}
		a.write();
	}

	/** Type 5 faces left unflipped; it bites 30 px forward. */
	static void type5() throws IOException {
		final Anim a = new Anim(5, 5, "tvImage", 0x8040C0, new int[] { -10, -20, 10, 0 });
		final int[] body = body(20, 20);
		final int[] nose = rect(3, 3, -13, -16);
		final int stand = a.frame(NO_HIT, body, nose);
		final int bob = a.frame(NO_HIT, rect(20, 18, -10, -18), nose);
		// The hit box runs from 30 px left of the position to the position, ahead of the nose at
		// -13.
		final int bite = a.frame(new int[] { -30, -16, 0, 0 }, body, rect(10, 4, -20, -8));
		final int hurt = a.frame(NO_HIT, body(20, 14));
		final int lying = a.frame(NO_HIT, body(24, 8));
		// Eleven states, 0 to 10; stage 12 starts its type 5 record in state 7.
		a.state(3, 0, 0, stand, stand);
		a.state(4, -0x100, 0, stand, bob);
		a.state(4, 0, 0, bite, stand);
		a.state(6, 0, 0, hurt);
		a.state(6, 0, 0, hurt, lying);
		a.state(10, 0, 0, lying);
		a.state(8, 0, 0, hurt);
		a.state(4, 0, 0, stand);
		a.state(4, 0, 0, stand);
		a.state(8, 0, 0, lying, hurt);
		a.state(10, 0, 0, stand);
		a.write();
	}

	/** Type 7: waits (0), talks (1), can be spoken to while touched (2), done (3). */
	static void type7() throws IOException {
		final Anim a = new Anim(7, 21, "ceoImage", 0x30A040, new int[] { -7, -30, 7, 0 });
		final int stand = a.frame(NO_HIT, body(14, 30));
		final int talk = a.frame(NO_HIT, body(14, 30), rect(4, 3, -11, -22));
		a.state(10, 0, 0, stand);
		a.state(8, 0, 0, talk, stand, talk, stand);
		// State 2 gets its own frame, index 2, built inline, with a hit box 24 wide that the other
		// frames lack.
		a.state(10, 0, 0, a.frame(new int[] { -12, -30, 12, 0 }, body(14, 30)));
		a.state(10, 0, 0, stand);
		a.write();
	}

	static void type9() throws IOException {
		final Anim a = new Anim(9, 29, "luziImage", 0x505050, new int[] { -10, -16, 10, 0 });
		// The second state adds a 6 by 4 part just above the body's top, at -16.
		a.state(10, 0, 0, a.frame(NO_HIT, body(20, 16)));
		a.state(10, 0, 0, a.frame(NO_HIT, body(20, 16), rect(6, 4, -3, -22)));
		a.write();
	}

	/** Type 10 faces left unflipped and bites 40 px forward, as far as it stops from the player. */
	static void dog() throws IOException {
		final Anim a = new Anim(10, 7, "dogImage", 0xC09050, new int[] { -10, -12, 10, 0 });
		final int[] body = body(20, 12);
		final int[] head = rect(6, 6, -14, -14);
		final int stand = a.frame(NO_HIT, body, head);
		final int bob = a.frame(NO_HIT, rect(20, 10, -10, -10), head);
		// The hit box runs from -40 to the position, covering the jaw part at -22.
		final int bite = a.frame(new int[] { -40, -12, 0, 0 }, body, rect(12, 4, -22, -8));
		final int hurt = a.frame(NO_HIT, body(20, 8));
		a.state(4, 0, 0, stand);
		// The two moving states, 1 and 7, differ in speed: -0x180 with 3-tick frames, and -0x300
		// in the last state.
		a.state(3, -0x180, 0, stand, bob);
		a.state(4, 0, 0, bite, stand);
		a.state(6, 0, 0, hurt);
		a.state(10, 0, 0, hurt);
		a.state(10, 0, 0, stand);
		a.state(6, 0, 0, bite);
		a.state(3, -0x300, 0, stand, bob);
		a.write();
	}

	static void type11() throws IOException {
		final Anim a = new Anim(11, 30, "mubeiImage", 0xD0D0D0, new int[] { -6, -20, 6, 0 });
		a.state(10, 0, 0, a.frame(NO_HIT, body(12, 20)));
		// The second state shows a shorter body, 12 high instead of 20.
		a.state(10, 0, 0, a.frame(NO_HIT, body(12, 12)));
		a.write();
	}

	/** Type 13 bites 28 px to either side. */
	static void type13() throws IOException {
		final Anim a = new Anim(13, 26, "enemy3Image", 0xD030D0, new int[] { -8, -24, 8, 0 });
		final int[] body = body(16, 24);
		final int stand = a.frame(NO_HIT, body);
		final int bob = a.frame(NO_HIT, body(16, 22));
		// Two jaw parts, from -16 to -8 and from 8 to 16, one on each side of the body.
		final int bite = a.frame(new int[] { -28, -20, 28, 0 }, body, rect(8, 4, -16, -14), rect(8, 4, 8, -14));
		final int hurt = a.frame(NO_HIT, body(16, 16));
		final int lying = a.frame(NO_HIT, body(24, 8));
		a.state(3, 0, 0, stand, stand);
		a.state(4, -0x100, 0, stand, bob);
		a.state(4, 0, 0, bite, stand);
		a.state(6, 0, 0, hurt);
		a.state(6, 0, 0, hurt, lying);
		a.write();
	}

	/** Type 14, the boss: its body hurts to touch, its swing reaches 40 px forward. */
	static void boss() throws IOException {
		final Anim a = new Anim(14, 10, "bossImage", 0x602020, new int[] { -16, -48, 16, 0 });
		final int[] touch = { -16, -48, 16, 0 };
		final int[] body = body(32, 48);
		// Every frame except lying carries touch as its hit box, which is the same area as the
		// box.
		final int stand = a.frame(touch, body);
		final int bob = a.frame(touch, body(32, 46));
		// The swing stretches the hit box left to -40 and keeps the right edge at 16.
		final int swing = a.frame(new int[] { -40, -48, 16, 0 }, body, rect(24, 6, -40, -30));
		final int hurt = a.frame(touch, body(32, 40));
		final int lying = a.frame(NO_HIT, body(48, 12));
		final int roar = a.frame(touch, body, rect(8, 8, -24, -44));
		// Eight states, 0 to 7; stage 35 starts the boss in state 5.
		a.state(4, 0, 0, stand, stand);
		a.state(4, -0x100, 0, stand, bob);
		a.state(5, 0, 0, swing, stand);
		a.state(6, 0, 0, hurt);
		a.state(6, 0, 0, hurt, lying, lying);
		a.state(4, 0, 0, stand);
		a.state(8, 0, 0, roar, stand, roar, stand);
		a.state(4, 0, 0, stand);
		a.write();
	}

	/**
	 * A stage 14 tiles high: solid floor rows 12 and 13, solid walls at both ends. Tile 1 is a door
	 * and 2 the hiding place, both drawn only.
	 */
	static class Stage {
		final int					width;
		final byte[]				tiles;
		final ByteArrayOutputStream	records	= new ByteArrayOutputStream();
		int							count;

		Stage(final int width) {
			this.width = width;
			// Row-major: the cell at row r, column c is tiles[r * width + c]. Cells the loop skips
			// stay 0, the value pit() also writes.
			this.tiles = new byte[width * 14];
			for (int row = 0; row < 14; ++row) {
				for (int col = 0; col < width; ++col) {
					// Rows 12 and 13 and the first and last columns become tile 3; a width of 160
					// gives 2240 cells.
					if (row >= 12 || col == 0 || col == width - 1) {
						this.tiles[row * width + col] = 3;
					}
				}
			}
		}

		void tile(final int x, final int tile) {
			// Marks rows 10 and 11, the two rows right above the floor, in the column that holds
			// pixel x: x = 480 goes to column 30. A column past the width spills into the start of
			// the next row.
			this.tiles[10 * this.width + x / 16] = (byte) tile;
			this.tiles[11 * this.width + x / 16] = (byte) tile;
		}

		void pit(final int fromCol, final int toCol) {
			// Clears both floor rows from fromCol to toCol inclusive: pit(150, 153) opens four
			// columns, pixels 2400 to 2463.
			for (int col = fromCol; col <= toCol; ++col) {
				this.tiles[12 * this.width + col] = 0;
				this.tiles[13 * this.width + col] = 0;
			}
		}

		/** One record on the floor at x; limits are 0 when unused. */
		void add(final int type, final int state, final int flags, final int amount, final int itemSlot, final int extra0, final int extra1, final int x, final int left, final int right) throws IOException {
			// Each record is 19 bytes: seven bytes, four shorts (x, FLOOR, left, right) and a zero
			// int. Values above 255 in the byte fields keep only their low 8 bits.
			final DataOutputStream out = new DataOutputStream(this.records);
			out.write(type);
			out.write(state);
			out.write(flags);
			out.write(amount);
			out.write(itemSlot);
			out.write(extra0);
			out.write(extra1);
			out.writeShort(x);
			out.writeShort(FLOOR);
			out.writeShort(left);
			out.writeShort(right);
			out.writeInt(0);
			++this.count;
		}

		/** A door or hiding place stands on the middle of its drawn tile. */
		void door(final int state, final int target, final int item, final int okDialog, final int failDialog, final int col) throws IOException {
			// State 1 draws tile 2 and any other state draws tile 1. Column 30 covers pixels 480
			// to 495, so the record's x is 488.
			this.tile(col * 16, state == 1 ? 2 : 1);
			// A door record reuses the fields: the target goes in amount, the item in itemSlot,
			// and the two dialogs in extra0 and extra1.
			this.add(1, state, ON, target, item, okDialog, failDialog, col * 16 + 8, 0, 0);
		}

		void write(final int number) throws IOException {
			final DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + "stage" + number + ".bin"));
			// Header: width and height as shorts, then the grid byte by byte, then the record
			// count and the records.
			out.writeShort(this.width);
			out.writeShort(14);
			out.write(this.tiles);
			out.writeShort(this.count);
			this.records.writeTo(out);
			out.close();
		}
	}

	/**
	 * Records 0 to 2 always hold an actor, record 0 the player. Item pickups are switches whose
	 * amount is the state that hands the item over. hitPoints slots 7, 10, 16 and 19 belong to
	 * types 7, 5, 11 and 9; each pickup has a slot of its own.
	 */
	static void stages() throws IOException {
		// 160 columns, 2560 px; records are written in call order, with the player first.
		final Stage s0 = new Stage(160);
		s0.add(0, 0, ON, 0, 0, 0, 0, 40, 0, 0);
		s0.door(2, 12, 0, 0, 0, 30);
		s0.door(2, 17, 0, 0, 0, 34);
		s0.door(0, 34, 2, 21, 20, 7);
		// The pickups stand 48 px apart, from 176 to 800.
		s0.add(4, 0, ON, 0, 0, 4, 1, 176, 0, 0);
		s0.add(4, 2, ON, 0, 1, 1, 2, 224, 0, 0);
		s0.add(4, 4, ON, 0, 2, 2, 3, 272, 0, 0);
		s0.add(4, 6, ON, 0, 3, 3, 5, 320, 0, 0);
		s0.add(4, 8, ON, 9, 4, 2, 6, 368, 0, 0);
		s0.add(4, 14, ON, 10, 5, 9, 7, 416, 0, 0);
		s0.add(4, 15, ON, 11, 6, 13, 8, 608, 0, 0);
		s0.add(4, 8, ON, 13, 8, 3, 10, 656, 0, 0);
		s0.add(4, 8, ON, 9, 9, 7, 12, 704, 0, 0);
		s0.add(4, 12, ON, 3, 12, 13, 14, 752, 0, 0);
		s0.add(4, 16, ON, 5, 7, 11, 16, 800, 0, 0);
		// Inside the type 3 patrol, so that the player can hide from it.
		s0.door(1, 0, 0, 0, 0, 97);
		s0.add(9, 0, ON, 0, 7, 23, 22, 928, 0, 0);
		s0.add(11, 0, ON, 0, 0, 0, 0, 992, 0, 0);
		// Left and right limits bracket x: the dog runs from 1240 to 1380, and the other three
		// patrol 60 px either side.
		s0.add(10, 1, ON, 8, 0, 0, 0, 1300, 1240, 1380);
		s0.add(3, 1, ON, 20, 0, 0, 0, 1600, 1540, 1660);
		s0.add(8, 1, ON, 20, 0, 0, 0, 1900, 1840, 1960);
		s0.add(13, 1, ON, 16, 0, 0, 0, 2200, 2140, 2260);
		// A dog lying in wait for the player walking right.
		s0.add(10, 5, ON, 8, 0, 0, 0, 1120, 0, 0);
		s0.pit(150, 153);
		s0.write(0);

		// 12, 17 and 34 are the door targets in stage 0 and also the numbers these files are
		// written under.
		final Stage s12 = new Stage(40);
		s12.add(0, 0, ON, 0, 0, 0, 0, 40, 0, 0);
		s12.door(2, 0, 0, 0, 0, 5);
		s12.add(2, 0, ON, 0, 0, 0, 0, 600, 0, 0);
		s12.add(7, 0, ON, 4, 0, 0, 0, 300, 0, 0);
		// The only record here flagged RESIDENT instead of ON, with limits 380 to 560 around x
		// 440.
		s12.add(5, 7, RESIDENT, 8, 0, 0, 0, 440, 380, 560);
		s12.write(12);

		final Stage s17 = new Stage(30);
		s17.add(0, 0, ON, 0, 0, 0, 0, 40, 0, 0);
		s17.door(2, 0, 0, 0, 0, 5);
		s17.add(2, 0, ON, 0, 0, 0, 0, 440, 0, 0);
		s17.add(5, 0, ON, 8, 0, 0, 0, 300, 240, 380);
		// A gem loaded off, and a switch whose dialog 18 reveals it.
		s17.add(4, 8, RESIDENT, 13, 14, 3, 10, 168, 0, 0);
		s17.add(4, 8, ON, 9, 13, 0, 18, 120, 0, 0);
		s17.write(17);

		final Stage s34 = new Stage(40);
		// No door here; the type 3 record starts in state 5 with limits 200 to 400.
		s34.add(0, 0, ON, 0, 0, 0, 0, 120, 0, 0);
		s34.add(2, 0, ON, 0, 0, 0, 0, 330, 0, 0);
		s34.add(2, 0, ON, 0, 0, 0, 0, 600, 0, 0);
		s34.add(3, 5, ON, 20, 0, 0, 0, 260, 200, 400);
		// A pooled index: reset() gives type 12 the stateTimer of -1 that its shake waits for.
		s34.add(12, 0, ON, 0, 0, 0, 0, 520, 0, 0);
		s34.write(34);

		final Stage s35 = new Stage(30);
		s35.add(0, 0, ON, 0, 0, 0, 0, 40, 0, 0);
		// The boss record starts in state 5 with amount 48 and limits 160 to 420.
		s35.add(14, 5, ON, 48, 0, 0, 0, 250, 160, 420);
		s35.add(2, 0, ON, 0, 0, 0, 0, 440, 0, 0);
		s35.write(35);
	}

	/** Line N is dialog N; 4, 9 and 11 are the story dialogs, shown by progress. */
	static void text() throws IOException {
		// 35 lines cover dialogs 0 to 34; any line not set below stays "...".
		final String[] lines = new String[35];
		for (int i = 0; i < lines.length; ++i) {
			lines[i] = "...";
		}
		lines[1] = "Form 4: fire shoots.";
		lines[2] = "Form 1 learnt. Press #.";
		lines[3] = "Form 2 learnt. Press #.";
		lines[4] = "Guard: none shall pass!";
		lines[5] = "Form 3 learnt. Press #.";
		lines[6] = "You found a key.";
		lines[7] = "You found a fuse.";
		lines[8] = "You found a coin.";
		lines[9] = "The ground shakes!";
		lines[10] = "You found a gem.";
		lines[11] = "Boss: so you came.";
		lines[12] = "You found a battery.";
		lines[13] = "A gem buys a token.";
		lines[14] = "No more gems needed.";
		lines[15] = "Take this map.";
		lines[16] = "Token for a battery.";
		lines[17] = "Bring me a token.";
		lines[18] = "A panel slides open.";
		lines[19] = "The fuse fixed it!";
		lines[20] = "Locked. Find the key.";
		lines[21] = "The key opens it.";
		lines[22] = "It needs a battery.";
		lines[23] = "Battery fitted.";
		lines[31] = "A coin: bonus!";
		lines[34] = "Out of shots.";
		final StringBuilder all = new StringBuilder();
		for (final String line : lines) {
			// Every line, the last included, ends in '\n', so the file holds exactly 35 terminated
			// lines.
			all.append(line).append('\n');
		}
		final FileOutputStream out = new FileOutputStream(OUT + "text.txt");
		// Encoded as UTF-8; the texts here are ASCII, so each character takes one byte.
		out.write(all.toString().getBytes(StandardCharsets.UTF_8));
		out.close();
	}

	/** A format 0 MIDI file: three notes. */
	static void midi() throws IOException {
		final byte[] track = { 0, (byte) 0xC0, 0, 0, (byte) 0x90, 60, 64, 96, (byte) 0x80, 60, 64, 0, (byte) 0x90, 64, 64, 96, (byte) 0x80, 64, 64, 0, (byte) 0x90, 67, 64, 96, (byte) 0x80, 67, 64, 0, (byte) 0xFF, 0x2F, 0 };
		final DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + "4.mid"));
		out.writeBytes("MThd");
		// Header chunk: length 6, then format 0, one track and 96 ticks per quarter note,
		// big-endian as the MIDI file format requires.
		out.writeInt(6);
		out.writeShort(0);
		out.writeShort(1);
		out.writeShort(96);
		out.writeBytes("MTrk");
		// The chunk length comes from the array itself, so changing the notes needs no separate
		// count.
		out.writeInt(track.length);
		out.write(track);
		out.close();
	}
}
