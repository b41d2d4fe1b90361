/*
 * Draws a menu screen frame by frame on an MIDP Graphics context: a rail of five sliding icon
 * slots, a caption row cut from a strip image, and the selected item's icon. There is also an
 * optional intro sequence that comes before the menu. The caller invokes paint once per frame.
 * When initialized is set, paint goes straight to drawMenuScreen and drawMainMenu. Otherwise it
 * runs phases gated by the flags introDone, slideDone, frameDone and fadeIn, and each phase sets
 * the flag for the next one. handleKey changes selected and sets the slider and pendingMove state,
 * which later paint calls then animate. Images are loaded lazily through ResourceLoader.instance,
 * and a failed load is only logged, leaving that field null.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuScreen{
	public Image backgroundImg;
	public Image titleImg;
	public Image overlayImg;
	public Image[] overlayFrames;
	public Image[] loopImages;
	public Image[] slideImages;
	public Image[] introFrames;

	/**
	 * Holds 25 x/y pairs, with x in even slots and y in odd slots. Only the two-argument
	 * constructor fills them.
	 */
	public int[] randomPositions = new int[50];

	/**
	 * Only the two-argument constructor creates these. drawSprites indexes the array without a
	 * null check, so the slide phase depends on that constructor.
	 */
	public PositionState sprites[];
	/**
	 * drawArrows picks one line pattern per pass of dropY, walking this array and wrapping back to
	 * the start.
	 */
	public byte cycle[] = new byte[] {1, 2, 3, 4};
	public short width = 176;
	public short height = 220;
	public short dropY;
	public short slideWidth;
	public short posY;
	public short tick = 0;
	/**
	 * Bounds the phases of the slide. It limits the slow drift in drawSlide (tick / 3), sprite
	 * spawning (tick / 2) and the point at which arrow speed starts to rise.
	 */
	public short threshold = 18;
	public short shadeLevel = 0;
	/**
	 * Number of paints each sprite animation image is held for.
	 */
	public short frameDiv = 3;
	public short cycleIndex = 0;
	public short speed = 10;
	public short counter = 0;
	/**
	 * Number of paints each loopImages frame is held for in drawFrames.
	 */
	public short frameDelay = 6;
	public short frameIndex;
	/**
	 * Height of the letterbox opening. At 50 the black bars drawn at the end of paint have zero
	 * height.
	 */
	public short barHeight;
	public short stepSize = 1;
	public boolean introDone;
	public boolean slideDone;
	public boolean frameDone;
	public boolean started = true;
	public boolean initialized = true;
	public boolean active = true;
	public boolean fadeIn;
	public boolean barGrow;
	public boolean paused;

	public short	selected = 0;

	public Image mainWordImg;
	public Image[] iconImages;

	public Image footerImg;
	public boolean movingLeft;
	public boolean movingRight;
	public Gauge[] sliders;
	/**
	 * Must equal the length of the index arrays in drawMainMenu (5, 8 or 3), because selected
	 * indexes those arrays directly.
	 */
	public short itemCount = 5;
	/**
	 * moveCountA and moveCountB rise toward 6 after a key press and fall back to 0. handleKey
	 * ignores navigation until moveCountA is 0 again.
	 */
	public short moveCountA = 0;

	public boolean inBattle = false;
	public short moveCountB = 0;
	public boolean pendingMove = false;
	/**
	 * Amount added to or removed from the move counts each frame. It grows during a move and is
	 * reset to 3 once both counts reach 0.
	 */
	public short shiftStep = 3;
	public short offsetY = 0;
	public short offsetX;

	/**
	 * In battle, the offsets position the menu and itemCount picks 8 entries, or 3 with shortMenu.
	 * Outside battle the count is 5 and the title image is loaded. sprites stays null here, so
	 * only the menu path of paint can run.
	 */
	public MainMenuScreen(int width, int height, int offsetX, int offsetY, boolean inBattle, boolean shortMenu) {
		this.width = (short)width;
		this.height = (short)height;
		this.offsetY = (short)offsetY;
		this.offsetX = (short)offsetX;

		new Bootstrap();

		initialized = true;
		active = true;
		this.shortMenu = shortMenu;
		this.inBattle = inBattle;
		if(inBattle)
		{
			if(!shortMenu)
			{
				itemCount = 8;
			}else
			{
				itemCount = 3;
			}
		}else
		{
			// Outside the battle the caller's offsets are dropped, so the menu is drawn at the
			// origin, under the title image.
			this.offsetY = 0;
			this.offsetX = 0;
			itemCount = 5;
			try {
				titleImg = ResourceLoader.instance.loadImage("/la.bin");
			} catch (IOException ie) {
				System.out.println("imgTital is null");
			}
		}

		if(null == backgroundImg)
		{
			try
			{
				backgroundImg = ResourceLoader.instance.loadImage("/10270001.bin");
				return;
			}
			catch(IOException ie)
			{
				System.out.println("backgroundimg is null");
			}
		}
	}
	/**
	 * Builds the sprites used by the slide phase, loads both images and seeds randomPositions.
	 * inBattle and shortMenu keep their defaults, so the menu has 5 items.
	 */
	public MainMenuScreen(int x, int y) {
		this.width = (short) x;
		this.height = (short) y;
		sprites = new PositionState[4];
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = new PositionState();
		}
		new Bootstrap();

		if (null == backgroundImg) {
			try {
				backgroundImg = ResourceLoader.instance.loadImage( "/10270001.bin");
			} catch (IOException ie) {
				System.out.println("backgroundimg is null");
			}
		}

		if (null == titleImg) {
			try {
					titleImg = ResourceLoader.instance.loadImage( "/la.bin");
			} catch (IOException ie) {
				System.out.println("imgTital is null");
			}
		}
		initRandomPositions();

	}

	public final void paint(Graphics g) {
		// initialized starts true and nothing in this class clears it. While it holds, every frame
		// resets the intro flags and draws only the menu.
		if (initialized) {
			paused = true;
			introDone = false;
			slideDone = false;
			frameDone = false;
			started = true;
			fadeIn = true;
			barGrow = false;
			barHeight = 50;

			if (!fadeIn)
			{
				return;
			}
			// Drops the intro image arrays so they can be reclaimed once the menu is showing.
			loopImages = introFrames = slideImages = null;
			drawMenuScreen(g);
			return;
		}
		// The intro path runs only when initialized is false. It clears to dark grey and sets
		// white for the line phase.
		g.setClip(0, 0, width, height);
		g.setColor(50, 50, 50);
		g.fillRect(0, 0, width, height);
		g.setColor(0xffffff);
		if (!started) {
			for (int i = 0; i < 1; i++) {
				g.drawLine(width / 2 + 0, 0, width / 2 + 0, dropY);
			}
		}
		if (!introDone && !started) {
			// Starting from 0 with a height of 220, dropY reaches 224 on the 56th frame, is
			// clamped to 220, and the title phase begins.
			dropY += 4;
			if (dropY > height) {
				dropY = height;
				introDone = true;
			}
		}
		if (introDone)
			drawTitle(g);
		if (slideDone) {
			introFrames = null;
			if (null == backgroundImg) {
				try {
					backgroundImg = ResourceLoader.instance.loadImage("/10270001.bin");
				} catch (IOException ie) {
					System.out.println("backgroundimg is null");
				}
			}
			drawSlide(g);

		}
		if (frameDone) {
			slideImages = null;
			drawFrames(g);

		}
		if (fadeIn) {
			loopImages = null;
			drawMenuScreen(g);
		}
		// The bar opening widens with an accelerating step. From 0 it goes 1, 3, 6, 10 and so on
		// until it passes 50, then snaps to 50. stepSize is not reset here.
		if (barGrow) {
			if (barHeight > 50) {
				barGrow = false;
				barHeight = 50;
			} else {
				barHeight += stepSize;
				stepSize++;
			}
		}
		g.setClip(0, 0, width, height);
		g.setColor(0, 0, 0);
		// Top and bottom bars are each 50 - barHeight tall. For example, barHeight 20 gives
		// 30-pixel bars at y 0 and at height - 30.
		g.fillRect(0, 0, width, 50 - barHeight);
		g.fillRect(0, height - 50 + barHeight, width, 50 - barHeight);
	}

	/**
	 * Draws the menu and also advances its animation. Slider positions, arrival flags and move
	 * counts change on every call, so the call rate sets the animation speed.
	 */
	private void drawMainMenu(Graphics g) {

		if (!inBattle) {
			g.fillRect(0, 0, Screen.width, Screen.height);
			g.drawImage(titleImg, width / 2, height / 2, 3);
			drawFooter(g);
		}

		// chinese word
		g.setColor(255);
		// Drawing the caption in blue at four diagonal one-pixel offsets, then in white on top,
		// produces an outlined caption anchored at its bottom centre.
		g.drawString("风雷电", Screen.width / 2 + 1, Screen.height - 4 + 1, 0x20 | 0x01);
		g.drawString("风雷电", Screen.width / 2 + 1, Screen.height - 4 - 1, 0x20 | 0x01);
		g.drawString("风雷电", Screen.width / 2 - 1, Screen.height - 4 + 1, 0x20 | 0x01);
		g.drawString("风雷电", Screen.width / 2 - 1, Screen.height - 4 - 1, 0x20 | 0x01);
		g.setColor(0xFFFFFF);
		g.drawString("风雷电", Screen.width / 2,  Screen.height - 4, 0x20 | 0x01);

		// Everything drawn after this in the call, including clip rectangles, is shifted by 30
		// pixels on both axes.
		g.translate(30, 30);
		if (null == mainWordImg) {
			try {
				mainWordImg = ResourceLoader.instance.loadImage("/mainmenu/mainword.bin");
			} catch (IOException ie) {
				System.out.println("mainword is null");
			}
		}
		if (null == iconImages) {
			iconImages = new Image[12];
			for (int i = 0; i < iconImages.length; i++) {
				try {
					// Loads files 20000000.bin through 20000011.bin. The first entries are item
					// icons. The last three are the moving-slot, resting-slot and centre-frame
					// images.
					iconImages[i] = ResourceLoader.instance.loadImage("/" + (20000000 + i) + ".bin");
				} catch (IOException ie) {
					ie.printStackTrace();
				}

			}
		}
		if (null == sliders) {
			sliders = new Gauge[5];
			short pos[][];
			// Resting x positions of the five slots, from left to right.
			pos = new short[][] {
				{ 32, 144 },
				{ 45, 144 },
				{ 65, 144 },
				{ 98, 144 },
				{ 119, 144 }
			};
			for (int i = 0; i < 5; i++) {
				if (i == 0) {
					sliders[i] = new Gauge(pos[i][0], pos[i][1], 0);
				} else {
					int k = pos[i][0] - pos[i-1][0];
					// The third argument is a third of the gap to the previous slot. For example,
					// (45 - 32) / 3 = 4 and (98 - 65) / 3 = 11.
					sliders[i] = new Gauge(pos[i][0], pos[i][1], k / 3);
				}

			}
		}
		byte[] index;
		if (!inBattle)
			index = new byte[] { 9, 5, 7, 8, 6 };
		else {if(!shortMenu)
				index = new byte[] { 1, 2, 3, 4, 5, 7, 8, 6 };
				else
			index = new byte[] {2,4,6};}

		// mainWordImg is treated as ten stacked rows. The clip exposes one row, and the image is
		// shifted up by index rows. With a 200-pixel image and index 9, it is drawn at y 129 -
		// 180.
		g.setClip(offsetX + 61, offsetY + 129, mainWordImg.getWidth(), mainWordImg
				.getHeight() / 10);
		g.drawImage(mainWordImg, offsetX + 61, offsetY + 129 - (index[selected] * mainWordImg
				.getHeight() / 10), 20);
		g.setClip(0, 0, width, height);

		// Slots 0 to 2 form the left half. Moving left, each slot steps toward its left
		// neighbour's start, then snaps back to its own start and is marked arrived. This makes
		// the rail look like it scrolls.
		for (int i = 0; i < 3; i++) {
			if (sliders[i].current <= 65 && sliders[i].current > 32) {
				g.drawImage(iconImages[iconImages.length - 3],
						offsetX + sliders[i].current, offsetY + sliders[i].y, 20);
			}
			// The resting image is drawn at x 32 only when the rail is not moving left.
			if (sliders[i].current == 32 && !movingLeft) {
				g.drawImage(iconImages[iconImages.length - 2], offsetX
						+ sliders[i].current, offsetY + sliders[i].y, 20);
			}
			if (movingLeft) {
				if (i != 0 && !sliders[i].arrived) {
					sliders[i].current -= sliders[i].step;
					if (sliders[i].step == 0) {
						sliders[i].current--;
					}
					if (sliders[i].current <= sliders[i - 1].start) {
						sliders[i].current = (short) sliders[i].start;
						sliders[i].arrived = true;
					}
				} else {
					sliders[i].arrived = true;
				}

			}
			if (movingRight) {
				if (!sliders[i].arrived) {
					// Moving right, a slot uses the next slot's step, so its speed matches the gap
					// it is crossing.
					sliders[i].current += sliders[i + 1].step;
					if (sliders[i + 1].step == 0) {
						sliders[i].current++;
					}
					if (sliders[i].current >= sliders[i + 1].start) {
						sliders[i].current = (short) sliders[i].start;
						sliders[i].arrived = true;
					}
				} else {
					sliders[i].arrived = true;
				}

			}

		}
		// Slots 4 and 3 form the right half. When moving right, slot 4 is marked arrived at once,
		// while slot 3 steps toward slot 4's start.
		for (int i = 4; i >= 3; i--) {
			if (sliders[i].current > 65 && sliders[i].current < 119) {
				g.drawImage(iconImages[iconImages.length - 3],
						offsetX + sliders[i].current, offsetY + sliders[i].y, 20);
			}
			if (sliders[i].current == 119 && !movingRight) {
				g.drawImage(iconImages[iconImages.length - 2], offsetX
						+ sliders[i].current, offsetY + sliders[i].y, 20);
			}
			if (movingLeft) {
				if (!sliders[i].arrived) {
					sliders[i].current -= sliders[i].step;
					if (sliders[i].step == 0) {
						sliders[i].current--;
					}
					if (sliders[i].current <= sliders[i - 1].start) {
						sliders[i].current = (short) sliders[i].start;
						sliders[i].arrived = true;
					}
				} else {
					sliders[i].arrived = true;
				}

			}
			if (movingRight) {
				if (i == 4 || sliders[i].arrived) {
					sliders[i].arrived = true;
				} else {
					sliders[i].current += sliders[i + 1].step;
					if (sliders[i].step == 0) {
						sliders[i].current++;
					}
					if (sliders[i].current >= sliders[i + 1].start) {
						sliders[i].current = (short) sliders[i].start;
						sliders[i].arrived = true;
					}
				}

			}
		}
		if (moveCountA != 0) {
			if (!movingLeft && !movingRight)
				g.drawImage(iconImages[iconImages.length - 1], offsetX + 65,
						offsetY + 144, 20);
		}
		// The centre frame and the selected icon appear only when slot 2 rests at 65,144 and both
		// move counts are 0, so the icon is hidden until a move has fully settled.
		if (sliders[2].current == 65 && sliders[2].y == 144
				&& moveCountA == 0 && moveCountB == 0) {
			g.drawImage(iconImages[iconImages.length - 1], offsetX + 65, offsetY + 144,
					20);

			if (!inBattle) {
				g.drawImage(iconImages[selected], offsetX + sliders[2].current
						+ 13, offsetY
						+ sliders[2].y + 10, 20);
			} else {
				// In battle, the icon index is mapped separately from the caption row. The two
				// arrays have the same lengths as the caption arrays: 8 without shortMenu and 3
				// with it.
				byte iconIndexes[];
				// In the battle menu the icon index is remapped separately from the mainword row, with
				// the same lengths as above: 8 without shortMenu, 3 with it.
				if(!shortMenu)
					iconIndexes = new byte[] { 5, 6, 7, 8, 1, 2, 3, 4 };
				else
					iconIndexes = new byte[] { 6, 8, 4 };

				g.drawImage(iconImages[iconIndexes[selected]], offsetX
						+ sliders[2].current + 13, offsetY
						+ sliders[2].y + 10, 20);

			}

		}
		// The loop stops at the first slot that has not arrived. Movement is cleared only when
		// slot 4 is reached, which means all five have arrived.
		for (int i = 0; i < 5; i++) {
			if (sliders[i].arrived) {
				if (i == 4) {
					movingLeft = movingRight = false;
				}
			} else
				break;

		}
		// Tracing from 0 with shiftStep 3: moveCountA goes to 3 and shiftStep to 4, then 7 is
		// clamped to 6. With both counts at 6, the counter must pass 10, so 11 more frames pass
		// before release.
		if (pendingMove) {
			moveCountA += shiftStep;
			moveCountB += shiftStep;
			if (moveCountA > 6) {
				moveCountA = 6;
			} else
				shiftStep++;
			if (moveCountB > 6) {
				moveCountB = 6;
			}
			if (moveCountA == 6 && moveCountB == 6){
				counter++;
				if(counter > 10)
					pendingMove = false;
			}

		} else {
			// Tracing from 6 with shiftStep 4: 6 becomes 2 and shiftStep becomes 5, then 2 - 5
			// gives -3 for one frame, then 0, and shiftStep returns to 3.
			moveCountA = (moveCountA > 0) ? (short) (moveCountA - shiftStep)
					: 0;
			moveCountB = (moveCountB > 0) ? (short) (moveCountB - shiftStep)
					: 0;
			if (moveCountA != 0)
				shiftStep++;
			if (moveCountA == 0 && moveCountB == 0)
			{
				shiftStep = 3;
			}
		}
	}

	public boolean shortMenu;

	private void initRandomPositions() {
		Random rand = new Random();
		for (int i = 0; i < randomPositions.length; i += 2) {
			// The unsigned shift clears the sign bit, so each x lies in [0, Screen.width) and each
			// y in [0, Screen.height).
			randomPositions[i] = (rand.nextInt() >>> 1) % Screen.width;
			randomPositions[i + 1] = (rand.nextInt() >>> 1) % Screen.height;
		}

	}

	private void drawFooter(Graphics g) {
		if (null == footerImg)
			try {
				footerImg = ResourceLoader.instance.loadImage("/10290027.bin");
			} catch (IOException e) {
				e.printStackTrace();
			}
		// Pins the footer's top edge 24 pixels above the bottom of the screen.
		g.drawImage(footerImg, 0, Screen.height - 24,
				Graphics.TOP | Graphics.LEFT);
	}

	private void drawMenuScreen(Graphics g) {

		if (!inBattle) {
			if (null == backgroundImg) {
				try {
					backgroundImg = ResourceLoader.instance.loadImage("/10270001.bin");
				} catch (IOException ie) {
					System.out.println("backgroundimg is null");
				}
			}
			// Outside battle, an inactive screen draws nothing this frame. Only the background
			// load above happens.
			if (!active) {
				return;
			}
			// Any overlay frames are released before the menu is drawn.
			if(overlayFrames!=null )
			{
				overlayFrames = null;
				overlayImg=null;
			}

		}else if(overlayFrames!=null)
		{
			overlayFrames = null;
			overlayImg=null;
		}
		drawMainMenu(g);
	}

	private void drawFrames(Graphics g) {

		// Each loop image is held frameDelay paints. With 4 images and a delay of 6, frames 0 to
		// 23 draw images 0 to 3.
		if (frameIndex <= frameDelay * loopImages.length - 1) {
			g.drawImage(loopImages[frameIndex / frameDelay], width / 2, height
					- 50, Graphics.HCENTER | Graphics.VCENTER);
			frameIndex++;
		} else {
			// After the last frame, the final image is not redrawn for 20 paints. On the 21st
			// paint the menu phase starts and the counters reset for reuse.
			counter++;
			if (counter <= 20)
				return;
			frameDone = false;
			fadeIn = true;
			counter = 0;
			frameIndex = 0;
		}

	}

	private void drawSlide(Graphics g) {
		// Clipping keeps the slide inside the 50-pixel letterbox margins.
		g.setClip(0, 50, width, height - 50 - 50);

		g.setColor(50, 50, 50);
		g.fillRect(0, 0, width, height);
		g.drawImage(slideImages[0], width / 2, (short) posY,
				Graphics.TOP | Graphics.HCENTER);
		drawSprites(g, width / 2, (int) (posY));// 画灵儿
		// The slide has three stages. First the image moves down 2 pixels per frame until height /
		// 2 - 30, which is 80 for a height of 220. Then it drifts 1 pixel every other frame. Then
		// it drops 8 pixels per frame.
		if (posY < height / 2 - 30) {
			drawArrows(g, cycle);
			posY += 2;
			return;
		}
		// With threshold 18, the drift stage lasts while tick / 3 < 18, which is 54 frames.
		if (tick / 3 < threshold) {

			posY += tick % 2;
			tick++;

			drawArrows(g, cycle);

		} else {

			posY += 8;
			// When the image's bottom reaches height - 50, it is clamped there and control passes
			// to drawFrames.
			if (posY > height - 50 - slideImages[0].getHeight()) {
				posY = (short) (height - 50 - slideImages[0].getHeight());
				frameDone = true;
				slideDone = false;
				return;
			}
		}
	}

	private void drawSprites(Graphics g, int x, int y) {
		// shadeLevel 0 gives white, and each level darkens it by 30 per channel.
		g.setColor(255 - shadeLevel * 30, 255 - shadeLevel * 30,
				255 - shadeLevel * 30);

		for (int i = 0; i < sprites.length; i++) {
			// At most one inactive sprite is considered per frame, and only while tick / 2 <
			// threshold. Sprites after the first are reset only once the previous sprite has risen
			// more than 5 pixels above y.
			if (!sprites[i].active && tick / 2 < threshold)
			{
				if (i == 0)
					sprites[i]
							.reset(
									x
											- slideImages[sprites[i].direction
													/ frameDiv].getWidth()
											/ 2
											+ i
											% 3
											* slideImages[sprites[i].direction
													/ frameDiv].getWidth() / 2,
									y, 2);
				else if (y - sprites[i - 1].originY > 5)
					sprites[i]
							.reset(
									x
											- slideImages[sprites[i].direction
													/ frameDiv].getWidth()
											/ 2
											+ i
											% 3
											* slideImages[sprites[i].direction
													/ frameDiv].getWidth() / 2,
									y, 2);
				// The loop stops at the first inactive sprite even when the spacing check skipped
				// the reset, which spaces sprites out over later frames.
				break;
			}
		}
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i].active) {
				g.drawImage(slideImages[1 + sprites[i].direction / frameDiv],
						sprites[i].originX, sprites[i].originY,
						Graphics.BOTTOM | Graphics.HCENTER);
				// Active sprites rise by their speed and advance one animation tick per frame.
				sprites[i].originY -= sprites[i].speed;
				sprites[i].direction++;
				// With 4 slide images and frameDiv 3, direction runs from 0 to 8, showing images 1
				// to 3. On wrap, step grows until it passes type and the sprite stops.
				if (sprites[i].direction > frameDiv * (slideImages.length - 1) - 1) {
					sprites[i].direction = 0;
					sprites[i].step++;
					if (sprites[i].step > sprites[i].type)
						sprites[i].active = false;
				}
			}
		}
	}

	private void drawArrows(Graphics g, byte[] cycle) {
		// When dropY passes height - 10, it restarts at 0 and the next pattern in cycle is used.
		if (dropY > height - 10) {
			dropY = 0;
			cycleIndex++;
			if (cycleIndex > cycle.length - 1)
				cycleIndex = 0;
		} else {
			dropY += speed;
			// After tick passes threshold, speed rises by 1 per frame up to 20, so the lines fall
			// faster.
			if(tick > threshold && speed < 20) speed++;
		}
		// Patterns 1 and 3 draw five lines between x 15 and 45 on the left. Patterns 2 and 4
		// mirror them on the right. All lines are offset from height - dropY, so they rise as
		// dropY grows.
		switch (cycle[cycleIndex]) { // 四角的符号绘制
		case 1:
			g.drawLine(15, height - dropY, 15, height - dropY + 60);
			g.drawLine(25, height - dropY - 30, 25, height - dropY);
			g.drawLine(35, height - dropY - 10, 35, height - dropY - 45);
			g.drawLine(45, height - dropY - 50, 45, height - dropY - 20);
			g.drawLine(20, height - dropY - 60, 20, height - dropY - 40);
			break;
		case 2:
			g.drawLine(width - 25, height - dropY, width - 25, height - dropY
					+ 60);
			g.drawLine(width - 35, height - dropY - 30, width - 35, height
					- dropY);
			g.drawLine(width - 15, height - dropY - 10, width - 15, height
					- dropY - 45);
			g.drawLine(width - 45, height - dropY - 50, width - 45, height
					- dropY - 20);
			g.drawLine(width - 20, height - dropY - 60, width - 20, height
					- dropY - 40);
			break;
		case 3:
			g.drawLine(25, height - dropY, 25, height - dropY + 60);
			g.drawLine(35, height - dropY - 30, 35, height - dropY);
			g.drawLine(15, height - dropY - 10, 15, height - dropY - 45);
			g.drawLine(45, height - dropY - 50, 45, height - dropY - 20);
			g.drawLine(20, height - dropY - 60, 20, height - dropY - 40);
			break;
		case 4:
			g.drawLine(width - 15, height - dropY, width - 15, height - dropY
					+ 60);
			g.drawLine(width - 25, height - dropY - 30, width - 25, height
					- dropY);
			g.drawLine(width - 35, height - dropY - 10, width - 35, height
					- dropY - 45);
			g.drawLine(width - 45, height - dropY - 50, width - 45, height
					- dropY - 20);
			g.drawLine(width - 20, height - dropY - 60, width - 20, height
					- dropY - 40);
			break;
		}
	}

	private void drawTitle(Graphics g) {
		// The two halves are revealed outward from the centre. Both clip windows widen as
		// slideWidth grows by 5 per frame.
		g.setClip(width / 2 - slideWidth - 3, 51, slideWidth, introFrames[0]
				.getHeight());
		g.drawImage(introFrames[0], width / 2 - slideWidth - 3, 51,
				Graphics.TOP | Graphics.LEFT);
		g.setClip(width / 2 - 3, 51, slideWidth + 29, introFrames[1]
				.getHeight());
		g.drawImage(introFrames[1], width / 2 + slideWidth + 29
				- introFrames[1].getWidth() - 3, 51,
				Graphics.TOP | Graphics.LEFT);

		slideWidth += 5;
		// Once the left half is fully shown, the title holds for 40 more frames, then the slide
		// phase starts. Setting started stops the centre line drawn in paint.
		if (slideWidth > introFrames[0].getWidth()) {
			dropY = 0;
			slideWidth = (short) introFrames[0].getWidth();
			counter++;
			if (counter > 40) {
				slideDone = true;
				started = true;
				introDone = false;
				counter = 0;
			}
		}
	}

	/**
	 * -4 and -3 share the NUM6 and NUM4 branches. Navigation is accepted only when the rail and
	 * move counts are idle, no overlay is loaded and the screen is active.
	 */
	public final int handleKey(int key) {

		switch (key) {
			case -4:
			case Canvas.KEY_NUM6: // right
				if (moveCountA == 0 && null == overlayImg && active
						&& !movingLeft && !movingRight) {
					movingRight = true;
					movingLeft = false;
					// The arrival flags are cleared only if drawMainMenu has already built the
					// sliders.
					if (null != sliders)
						for (int i = 0; i < 5; i++)
							sliders[i].arrived = false;
					selected++;
					// Selection wraps around. With 5 items, going right from 4 gives 0, and going
					// left from 0 gives 4.
					if (selected > itemCount - 1)
						selected = 0;
					if (moveCountA == 0 && active) {
						pendingMove = true;
						counter = 0;
					}

				}
				break;
			case -3:
			case Canvas.KEY_NUM4:

				if (moveCountA == 0 && active && null == overlayImg
						&& !movingLeft && !movingRight) {
					movingRight = false;
					movingLeft = true;
					if (null != sliders)
						for (int i = 0; i < 5; i++)
							sliders[i].arrived = false;
					selected--;
					if (selected < 0) {
						selected = (short) (itemCount - 1);
					}
					if (moveCountA == 0 && active) {
						pendingMove = true;
						counter = 0;
					}
				}
				break;
		case -6:
		case -5:
		case Canvas.KEY_NUM5:
			if (active) {
				// Returns the 1-based item number, so 0 from this method means no item was chosen.
				return getSelectedIndex();
			}
			break;
		}

		// Navigation keys, unhandled keys and select while inactive all reach this line and return
		// 0.
		if (paused) {
			active = true;
		} else
			initialized = true;
		return 0;
	}

	private byte getSelectedIndex() {
		return (byte) (selected + 1);
	}

}
