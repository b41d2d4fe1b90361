import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;

public final class BattleCanvas extends Canvas implements Runnable {
	public byte[] actionCounts;
	public int cursor;
	public int battleTick;
	public int[] attackValues;
	public byte[] tileData;
	public int[] frameDelays;
	public int[] robotAmmo;
	public int[] choiceTable;
	public byte lastCol;
	public int[][][] mapCells;
	public byte phase2;
	public byte flag;
	public boolean[] actedFlags;
	public byte[][] cellPositions;
	public byte[] cellTypes;
	public byte[] cellValues;
	public Image cursorImage;
	public Image background;
	public Image logoImage;
	public Image[] frameImages;
	public Image bottomButtonImage;
	public Image cellTypeImage2;
	public Image[] iconImages;
	public GameCanvas host;
	public TileMap mapView;
	public StatCalc combat;
	public BattleSequence battleEngine;
	public SpriteData spriteData;
	public Level level;
	public InputHandler input;
	public BattleData battleData;
	public Unit[] units;
	public EffectLayer effectLayer;
	public int[][] skillTable;
	public boolean moveDone;
	public int[][] frameUpdates;
	public int[][] itemTable;
	public byte enemyCount;
	public boolean interrupted;
	public int frameIndex;
	public boolean gameOver;
	public int hoverIndex;
	public int focusIndex;
	public int[][] blockGrid;
	public int[][][] layerGrid;
	public int[] tileTypes;
	public int[] effectImages;
	private byte[] actionQueue2;
	public int[] attackTargets;
	public int[] cooldowns;
	public int[] attackResult;
	private String[][] dialogText;
	private Image[] cellImages;
	private int[][] costTable;
	public byte[][] pathCache;
	private int[] robotMoves;
	private int[] counters;
	private int turnLimit;
	private boolean fogEnabled;
	private int[][] cueTable;
	private int[][] savedRecords;
	public Image backgroundImage;
	public int[][] backgroundTiles;
	public byte[][] fxTable;
	public byte currentPlayer;
	private static String[] checkStrings;
	private static byte[] data;
	private int decodeIndex = 0;
	private int frameDelay;
	private long splashDuration;
	private static long elapsed;
	private static MIDlet midlet;
	private Image splashImage;
	private byte payloadVersion = 2;
	private final byte[] rc4State = new byte[256];
	private int rc4I;
	private int rc4J;
	private int sha1H0;
	private int sha1H1;
	private int sha1H2;
	private int sha1H3;
	private int sha1H4;
	private long sha1BitCount;
	private int sha1BufferLength;
	private byte[] sha1Buffer;
	private int[] sha1Words;
	private static int runState;
	private static int expectedHash12 = -745015639;
	private static long expectedHash15 = -1312988850;
	private static long expectedHash19 = -1814324598;
	
	private void initBattleState(boolean boolean1) {
        actionQueue2 = new byte[8];
        resetSelection();
        int int2;
        // A fresh battle rebuilds the flag grid and fills every cell with 15391; a reload keeps
        // the existing grid.
        if (!boolean1) {
            mapView.cellFlags = new short[mapView.rowCount][mapView.colCount];
            for (int int3 = 0; int3 < mapView.rowCount; ++int3) {
                for (int2 = 0; int2 < mapView.colCount; ++int2) {
                    mapView.setCellRaw(int3, int2, (short)15391);
                }
            }
        }
        if (cellPositions != null) {
            for (int int3 = 0; int3 < cellPositions.length; ++int3) {
                if (boolean1) {
                    final int int4 = this.mapView.getCellHighBits(this.cellPositions[int3][0], this.cellPositions[int3][1]);
                    // On reload, the tens digit of a cell's high bits gives its type and the units
                    // digit indexes fxTable. For example, 23 gives type 2 and entry 3; types 4 and
                    // 5 are stored as -1.
                    final int int5 = int4 / 10;
                    if (int5 == 4 || int5 == 5) {
                        this.cellTypes[int3] = -1;
                    }
                    else {
                        this.cellTypes[int3] = (byte)int5;
                    }
                    this.cellValues[int3] = (byte)int4;
                    this.mapView.setLayoutByte(this.cellPositions[int3][0], this.cellPositions[int3][1], this.fxTable[int5][int4 % 10]);
                }
                this.mapView.setCellValue(this.cellPositions[int3][0], this.cellPositions[int3][1], this.cellValues[int3]);
            }
        }
        if (!boolean1) {
            for (int int3 = 0; int3 < this.battleTick; ++int3) {
                for (int2 = 0; int2 < this.mapCells[int3].length; ++int2) {
                    if (this.mapCells[int3][int2][0] != -1) {
                        this.mapView.setCellPacked(this.mapCells[int3][int2][1], this.mapCells[int3][int2][2], int3, int2);
                    }
                }
            }
            this.choiceTable = new int[this.battleTick];
            for (int int3 = 0; int3 < this.choiceTable.length; ++int3) {
                // Every choice slot starts at 2000 for each of the battleTick sides.
                this.choiceTable[int3] = 2000;
            }
        }
        this.attackTargets = new int[this.battleTick];
        this.cooldowns = new int[this.battleTick];
        this.attackResult = new int[2];
        this.pathCache = new byte[this.battleTick][4];
        this.refreshState();
    }
	
    private void clearBattleData() {
        this.choiceTable = null;
        this.robotAmmo = null;
        this.tileData = null;
        this.frameDelays = null;
    }

    private void loadResources() {
        battleData.advance();
		try {
			cellTypeImage2 = ImageLoader.instance.loadImage("/img/flag.bin");
			logoImage = ImageLoader.instance.loadImage("/img/startBar.bin");
			ImageLoader.instance.loadImage("/img/money.bin");
			// Battle images are named by 10290000 plus an id, such as id 5 giving /10290005.bin.
			bottomButtonImage = ImageLoader.instance.loadImage("/" + (10290000 + battleData.imageIds[2]) + ".bin");
			cursorImage = ImageLoader.instance.loadImage("/" + (10290000 + battleData.imageIds[1]) + ".bin");
			background = ImageLoader.instance.loadImage("/" + (10290000 + battleData.imageIds[0]) + ".bin");
			// The effect data now belongs to this canvas, and the ids are cleared from battleData.
			effectImages = battleData.effectData;
			battleData.effectData = null;
			battleData.imageIds = null;
		}
		catch (IOException error) {
			error.printStackTrace();
			System.out.println("other error");
		}
    }

    private void freeResources() {
		cellTypeImage2 = null;
		logoImage = null;
		bottomButtonImage = null;
		cursorImage = null;
		background = null;
		effectImages = null;
    }

    // Saves unit records of kinds 0..5 into free slots (marked -2) of savedRecords
    private void backupUnitRecords() {
        int slot = 0;
        for (int team = 0; team < units.length; team++) {
            for (int index = 0; index < 30; index++) {
                int kind = units[team].stats[index][45];
                // Only kinds 0..5 are saved, and only into slots still marked -2. Slot moves on
                // only after a copy, so savedRecords needs one slot per saved unit.
                if ((kind >= 0 && kind <= 5) && savedRecords[slot][0] == -2) {
                    savedRecords[slot] = new int[47];
                    System.arraycopy(units[team].stats[index], 0, savedRecords[slot], 0, units[team].stats[index].length);
                    slot++;
                }
            }
        }
    }

    // Copies saved values back into the matching unit records and frees the slots
    private void restoreUnitRecords() {
        for (int team = 0; team < units.length; team++) {
            for (int index = 0; index < 30; index++) {
                int kind = units[team].stats[index][45];
                if (kind >= 0 && kind <= 5) {
                    for (int slot = 0; slot < savedRecords.length; slot++) {
                        // Records are matched on the kind value at index 45 alone.
                        if (savedRecords[slot][0] != -2 && savedRecords[slot][45] == units[team].stats[index][45]) {
                            int[] record = units[team].stats[index];
                            int[] saved = savedRecords[slot];
                            // Each restored value is written to a pair of fields, for example 22
                            // and 8 or 10 and 24. Fields 22 and 23 come from saved 22 and 23, but
                            // fields 24..27 come from saved 10..13.
                            record[22] = saved[22];
                            record[8] = saved[22];
                            record[23] = saved[23];
                            record[9] = saved[23];
                            record[24] = saved[10];
                            record[10] = saved[10];
                            record[25] = saved[11];
                            record[11] = saved[11];
                            record[26] = saved[12];
                            record[12] = saved[12];
                            record[27] = saved[13];
                            record[13] = saved[13];
                            record[5] = saved[5];
                            record[6] = saved[6];
                            savedRecords[slot] = null;
                            System.gc();
                            // The slot is reset to the -2 marker so that backupUnitRecords can
                            // reuse it.
                            savedRecords[slot] = new int[]{-2};
                        }
                    }
                }
            }
        }
    }

    private void releaseBattle() {
        spriteData = null;
        combat = null;
        battleEngine = null;
        units = null;
        level = null;
        mapView = null;
        effectLayer = null;
        turnLimit = 0;
        robotMoves = null;
        robotMoves = new int[4];
        counters = null;
        counters = new int[4];
        fogEnabled = true;
        mapCells = null;
        actedFlags = null;
        cellPositions = null;
        cellTypes = null;
        cellValues = null;
        logoImage = null;
        frameImages = null;
        iconImages = null;
        dialogText = null;
        cellImages = null;
        costTable = null;
        freeResources();
        clearBattleData();
        clearTables();
        System.gc();
    }

    private void clearTables() {
        skillTable = null;
        frameUpdates = null;
        itemTable = null;
    }

	public final void playMusic() {
		if (GameState.options[0] == 0) {
			try {
				// State 400 is Player.STARTED, so a playing track is closed before the next MIDI
				// file is loaded.
				if (host.player.getState() == 400) {
					host.player.stop();
					host.player.deallocate();
					host.player.close();
				}
				host.playMusic("/" + GameCanvas.musicId + ".mid");
				host.player.start();
			}
			catch (MediaException ex) {
				ex.printStackTrace();
			}
		}
	}
	
    public final void stopMusic() {
        if (GameState.options[0] == 0) {
            try {
                if (host.player.getState() == 400) {
                    host.player.stop();
                    host.player.deallocate();
                    host.player.close();
                }
            }
            catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
    }

    private boolean processBattleEvent() {
        Screen.subState = 11;
        if (this.checkTriggers()) {
            Screen.state = 33;
            return true;
        }
        return false;
    }

    private void drawBgTiles(final Graphics graphics) {
        if (this.backgroundImage == null) {
            try {
                this.backgroundImage = ImageLoader.instance.loadImage("/10290025.bin");
            }
            catch (IOException ex) {
                System.out.println("pic error");
                ex.printStackTrace();
            }
        }
        try {
            for (int int2 = 0; int2 < this.backgroundTiles.length; ++int2) {
                graphics.drawImage(this.backgroundImage, this.backgroundTiles[int2][1] * TileMap.tileWidth, this.backgroundTiles[int2][0] * TileMap.tileHeight, 20);
            }
        }
        catch (Exception ex2) {
            System.out.println("i_a_give null");
        }
    }

    private void clearActions() {
        for (int int2 = 0; int2 < this.actionCounts.length; ++int2) {
            this.actionCounts[int2] = 0;
        }
    }

    private boolean tryAction(final int int1, final boolean b) {
        // Each side may take at most 15 actions unless the call forces one more past the cap.
        if (this.actionCounts[int1] < 15 || b) {
            final byte[] actionCounts = this.actionCounts;
            final int n = int1;
            ++actionCounts[n];
            return true;
        }
        return false;
    }

    private void tickStages() {
        for (int int2 = 0; int2 < this.battleTick; ++int2) {
            if (this.frameDelays[int2] == 1) {
                // Only the first 15 of a side's record slots are counted; a slot holding -1 at
                // field 0 is empty.
                for (int int3 = 0; int3 < 15; ++int3) {
                    if (this.units[int2].stats[int3][0] != -1) {
                        this.tryAction(int2, false);
                    }
                }
            }
        }
    }

	private static void drawRoomFull(final Graphics graphics) {
		// Draw centered banner
		GameState.drawPanel(graphics, 0, Screen.height/2 - 13, Screen.width, 26, 4000256);
		graphics.setColor(0x00FFFFFF);
		graphics.drawString("\u4eba\u6570\u5df2\u6ee1", Screen.width/2, Screen.height/2 - 10, 17);
	}
	
	private static void drawHatch(Graphics g, int x, int y, int size, int pattern) {
		switch(pattern) {
			case 1:
				// Each line is 2 pixels shorter than the one before while the start point moves
				// diagonally. A pattern outside 1..4 draws nothing.
				for(int i = size; i >= 0; i -= 2) {
					g.drawLine(x, y, x + i, y);
					x++;
					y--;
				}
				break;
			case 2:
				for(int i = size; i >= 0; i -= 2) {
					g.drawLine(x, y, x + i, y);
					x++;
					y++;
				}
				break;
			case 3:
				for(int i = size; i >= 0; i -= 2) {
					g.drawLine(x, y, x, y + i);
					x--;
					y++;
				}
				break;
			case 4:
				for(int i = size; i >= 0; i -= 2) {
					g.drawLine(x, y, x, y + i);
					x++;
					y++;
				}
				break;
		}
	}
	
	private static void drawShadowText(Graphics g, String text, int x, int y, int shadowColor, int textColor) {
		g.setColor(shadowColor);
		g.drawString(text, x - 1, y - 1, 17);
		g.setColor(textColor);
		g.drawString(text, x, y, 17);
	}

    // RC4 key schedule
    private void initRc4(final byte[] array) {
		// The key is repeated cyclically over the 256 swap steps, so a key of any non-zero length
		// works; an empty key throws on the modulo.
		for (int i = 0; i < 256; i++) {
			this.rc4State[i] = (byte)i;
		}
		int n = 0;
		for (int j = 0; j < 256; ++j) {
			n = (n + (this.rc4State[j] & 0xFF) + (array[j % array.length] & 0xFF) & 0xFF);
			final byte b = this.rc4State[j];
			this.rc4State[j] = this.rc4State[n];
			this.rc4State[n] = b;
		}
		this.rc4I = 0;
		this.rc4J = 0;
	}
	
	private static final int hashString(String key) {
        byte[] keyBytes = key.getBytes();
        int hash = 147;
        try {
            int i = keyBytes.length;
            while (i > 0) {
                // Bytes are folded from last to first and keep their sign, so for one byte b the
                // result is b ^ (147 * 147).
                i--; // Decrement before using as index
                hash = keyBytes[i] ^ (hash * 147);
            }
        } catch (Exception ex) {
            // ignore exceptions
        }
        return hash;
    }
	
	public static long safeTimeMillis() {
        return (BattleCanvas.runState >= 1) ? System.currentTimeMillis() : 0L;
    }
	
	public static InputStream openResource(Class cls, String name) {
        if (BattleCanvas.runState < 1) {
            return null;
        }
        if (cls != null) {
            return cls.getResourceAsStream(name);
        }
        // Normalize path
        if (!name.startsWith("/")) {
            name = "/" + name;
        }
        return "".getClass().getResourceAsStream(name);
    }
	
	private String decodeString(String s) {
		char[] arr = new char[s.length()];
		s.getChars(0, s.length(), arr, 0);
		int step = 0;
		for (int i = 0; i < arr.length; i++) {
			// Shift down by one and XOR with the position
			arr[i] = (char) ((arr[i] - 1) ^ step);
			step++;
		}
		return new String(arr);
	}
	
	private void rc4Crypt(byte[] input, int inputOffset, byte[] output, int outputOffset, int length) {
		// The i and j indices persist between calls, so consecutive calls continue one keystream
		// and the call order matters.
		int i = this.rc4I;
		int j = this.rc4J;
		for (int k = 0; k < length; ++k) {
			i = (i + 1 & 0xFF);
			// The byte in the state is signed, but masking the sum with 0xFF keeps the result
			// congruent mod 256, so the index stays in 0..255.
			j = (j + this.rc4State[i] & 0xFF);
			final byte b = this.rc4State[i];
			this.rc4State[i] = this.rc4State[j];
			this.rc4State[j] = b;
			output[outputOffset + k] = (byte)(input[inputOffset + k] ^ this.rc4State[this.rc4State[i] + this.rc4State[j] & 0xFF]);
		}
		this.rc4I = i;
		this.rc4J = j;
	}
	
	private final void sha1Init() {
		this.sha1H0 = 1732584193;
		this.sha1H1 = -271733879;
		this.sha1H2 = -1732584194;
		this.sha1H3 = 271733878;
		this.sha1H4 = 0;
		this.sha1BitCount = 0L;
		this.sha1BufferLength = 0;
		// H4 ends up at the standard SHA-1 initial value; the earlier zero assignment is
		// overwritten.
		this.sha1H4 = -1009589776;
		this.sha1Buffer = new byte[64];
		this.sha1Words = new int[80];
	}
	
	private static void writeInt(byte[] dest, int offset, int value) {
		dest[offset] = (byte)(value >>> 24);
		dest[offset + 1] = (byte)(value >>> 16);
		dest[offset + 2] = (byte)(value >>> 8);
		dest[offset + 3] = (byte)value;
	}

	// Processes one 64-byte SHA-1 block
	private void sha1Block(byte[] data, int offset) {
		final int[] c = this.sha1Words;
		for (int i = 0; i < 16; ++i) {
			c[i] = (((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF));
			offset += 4;
		}
		for (int i = 16; i < 80; ++i) {
			int int5 = c[i - 3] ^ c[i - 8] ^ c[i - 14] ^ c[i - 16];
			c[i] = int5 << 1 | int5 >>> 31;
		}
		int int6 = this.sha1H0;
		int int7 = this.sha1H1;
		int int8 = this.sha1H2;
		int int9 = this.sha1H3;
		int int10 = this.sha1H4;
		for (int i = 0; i < 20; ++i) {
			final int int11 = (int6 << 5 | int6 >>> 27) + ((int7 & int8) | (~int7 & int9)) + int10 + c[i] + 1518500249;
			int10 = int9;
			int9 = int8;
			int8 = (int7 << 30 | int7 >>> 2);
			int7 = int6;
			int6 = int11;
		}
		for (int i = 20; i < 40; ++i) {
			final int int11 = (int6 << 5 | int6 >>> 27) + (int7 ^ int8 ^ int9) + int10 + c[i] + 1859775393;
			int10 = int9;
			int9 = int8;
			int8 = (int7 << 30 | int7 >>> 2);
			int7 = int6;
			int6 = int11;
		}
		for (int i = 40; i < 60; ++i) {
			final int int11 = (int6 << 5 | int6 >>> 27) + ((int7 & int8) | (int7 & int9) | (int8 & int9)) + int10 + c[i] - 1894007588;
			int10 = int9;
			int9 = int8;
			int8 = (int7 << 30 | int7 >>> 2);
			int7 = int6;
			int6 = int11;
		}
		for (int i = 60; i < 80; ++i) {
			final int int11 = (int6 << 5 | int6 >>> 27) + (int7 ^ int8 ^ int9) + int10 + c[i] - 899497514;
			int10 = int9;
			int9 = int8;
			int8 = (int7 << 30 | int7 >>> 2);
			int7 = int6;
			int6 = int11;
		}
		this.sha1H0 += int6;
		this.sha1H1 += int7;
		this.sha1H2 += int8;
		this.sha1H3 += int9;
		this.sha1H4 += int10;
		this.sha1BitCount += 512L;
	}

	private final void sha1Finish(byte[] array, int n) {
		final byte[] c = this.sha1Buffer;
		if (c != null) {
			int i = this.sha1BufferLength;
			// The total length in bits counts the full blocks already hashed plus the bytes still
			// buffered; for example, 2 blocks and 5 bytes give 1024 + 40 = 1064.
			final long n2 = this.sha1BitCount + (i << 3);
			c[i++] = -128;
			// Once the 0x80 marker is written, more than 56 bytes leave no room for the 8-byte
			// length field, so an extra zero-padded block is hashed first.
			if (i > 56) {
				while (i < 64) {
					c[i++] = 0;
				}
				this.sha1Block(c, 0);
				i = 0;
			}
			while (i < 56) {
				c[i++] = 0;
			}
			writeInt(c, 56, (int)(n2 >> 32));
			writeInt(c, 60, (int)n2);
			this.sha1Block(c, 0);
			// Dropping the buffer makes a second call skip the padding and just rewrite the same
			// digest.
			this.sha1Buffer = null;
			this.sha1Words = null;
		}
		writeInt(array, n, this.sha1H0);
		writeInt(array, n + 4, this.sha1H1);
		writeInt(array, n + 8, this.sha1H2);
		writeInt(array, n + 12, this.sha1H3);
		writeInt(array, n + 16, this.sha1H4);
	}

	private final byte[] sha1Digest() {
		final byte[] array = new byte[20];
		this.sha1Finish(array, 0);
		return array;
	}

	private final void sha1Update(final byte[] array, int int1, int int2) {
		// Bytes left over from an earlier call are topped up to 64 and hashed before whole blocks
		// are taken straight from the input.
		if (this.sha1BufferLength > 0) {
			final int int3 = 64 - this.sha1BufferLength;
			if (int2 >= int3) {
				System.arraycopy(array, int1, this.sha1Buffer, this.sha1BufferLength, int3);
				this.sha1Block(this.sha1Buffer, 0);
				this.sha1BufferLength = 0;
				int1 += int3;
				int2 -= int3;
			}
		}
		while (int2 >= 64) {
			this.sha1Block(array, int1);
			int1 += 64;
			int2 -= 64;
		}
		// Fewer than 64 bytes always remain here, so they fit in the buffer for the next update or
		// the final step.
		System.arraycopy(array, int1, this.sha1Buffer, this.sha1BufferLength, int2);
		this.sha1BufferLength += int2;
	}

    public static Displayable currentDisplayable() {
        if (Display.getDisplay(midlet).getCurrent() == null) {
            return null;
        }
        return (BattleCanvas.runState < 1) ? null : Display.getDisplay(midlet).getCurrent();
    }

    private void incrementRunState() {
        ++BattleCanvas.runState;
    }
	
    private static int readInt(byte[] data, int offset) {
        return ((data[offset + 0] & 0xff) << 24) |
               ((data[offset + 1] & 0xff) << 16) |
               ((data[offset + 2] & 0xff) << 8) |
               (data[offset + 3] & 0xff);
    }

    // Decrypts and verifies a payload: RC4 keyed by SHA-1 of header and key, checked by a trailing SHA-1
    private byte[] decryptPayload(byte[] key, byte[] data) {
		final int length = data.length;
		if (length < 36 || data[0] != this.payloadVersion) {
			throw new IllegalArgumentException();
		}
		
		// The RC4 key is SHA-1(salt bytes 1..7 + key), so the same key yields a different
		// keystream for each salt.
		this.sha1Init();
		this.sha1Update(data, 1, 7);
		this.sha1Update(key, 0, key.length);
		this.initRc4(this.sha1Digest());
		final byte[] _b = new byte[length - 8];
		this.rc4Crypt(data, 8, _b, 0, length - 8);
		// The check hash covers the 8 clear header bytes plus the decrypted body up to its last 20
		// bytes, which must equal this digest.
		this.sha1Init();
		this.sha1Update(data, 0, 8);
		this.sha1Update(_b, 0, length - 28);
		final byte[] sha1Digest = this.sha1Digest();
		for (int i = 0; i < 20; ++i) {
			if (sha1Digest[i] != _b[length - 28 + i]) {
				throw new IllegalArgumentException();
			}
		}
		// The first int sizes the returned array; if it is smaller than the length - 36 content
		// bytes, the copy below throws.
		final int int1 = readInt(_b, 0);
		int int2 = readInt(_b, 4);
		final byte[] array = new byte[int1];
		// A marker of -1 is the only accepted value; any other value rejects the payload.
		if (int2 == -1) {
			System.arraycopy(_b, 8, array, 0, length - 36);
			return array;
		}
		else {
			throw new IllegalArgumentException();
		}
	}
	
	private byte[] loadPayload() {
		try {
			final byte[] array3 = new byte[16];
			// Each decoded string supplies exactly 8 bytes of the 16-byte key, so it must encode
			// to at least 8 bytes or arraycopy throws and null is returned.
			System.arraycopy(this.decodeString("86b255c3").getBytes(), 0, array3, 0, 8);
			System.arraycopy(this.decodeString("72ga55e3").getBytes(), 0, array3, 8, 8);
			return this.decryptPayload(array3, BattleCanvas.data);
		}
		catch (Exception ex) {
			return null;
		}
	}
	
    private void initResources() {
		try {
			BattleCanvas.data = this.loadPayload();
			// The first 80 plaintext bytes are 20 big-endian ints, each stored as its decimal
			// text; the image bytes start at offset 80.
			int n = 0;
			for (int i = 0; i < BattleCanvas.checkStrings.length; ++i) {
				BattleCanvas.checkStrings[i] = new StringBuffer().append("").append(((BattleCanvas.data[n + 0] & 0xFF) << 24) | ((BattleCanvas.data[n + 1] & 0xFF) << 16) | ((BattleCanvas.data[n + 2] & 0xFF) << 8) | (BattleCanvas.data[n + 3] & 0xFF)).toString();
				n += 4;
			}
			this.splashImage = Image.createImage(BattleCanvas.data, 80, BattleCanvas.data.length - 80);
			BattleCanvas.data = null;
			if (this.splashImage == null) {
				BattleCanvas.midlet.notifyDestroyed();
			}
		}
		catch (Exception ex) {
			// Any failure, including a null payload from loadPayload, ends the MIDlet.
			BattleCanvas.data = null;
			BattleCanvas.midlet.notifyDestroyed();
		}
	}

    private static final void DrawEffect(Graphics graphics, String text, int x, int y) {
        // The text is drawn in black at four offsets one pixel away, then in white on top, giving
        // an outline.
        graphics.setColor(0);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, 20);
    }

    public void startMidletGame() throws Exception {
        ((GameMIDlet)BattleCanvas.midlet).initGame();
        ((GameMIDlet)BattleCanvas.midlet).startGame();
    }

    private void updateSplash() {}

    public BattleCanvas(MIDlet dlet, int variant) {
        frameDelay = 64;
        splashDuration = 2048L;
        elapsed = 0L;
        midlet = dlet;
        initResources();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void run() {
        while (elapsed < splashDuration) {
            if (isShown()) {
                long startTime = System.currentTimeMillis();
                updateSplash();
                repaint();
                serviceRepaints();
                int spent = (int) (System.currentTimeMillis() - startTime);
                if (spent < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - spent);
                    } catch (Exception e) {}
                }
                // Time advances by a fixed 64 per shown frame, not by the time actually measured;
                // starting from 0, the loop ends at exactly 2048 after 32 frames. While the canvas
                // is hidden the loop spins without advancing.
                elapsed += (long) frameDelay;
            }
        }
        // Raising runState opens the gates in safeTimeMillis, openResource and currentDisplayable
        // before the game starts.
        incrementRunState();
        try {
            startMidletGame();
        } catch (Exception e) {}
    }

    public void startThread() {
        new Thread(this).start();
    }

    public void paint(Graphics graphics) {
        if (runState < 1) {
            // Decode one check string per frame
            if (decodeIndex < 20) {
                checkStrings[decodeIndex] = decodeString(checkStrings[decodeIndex]);
                decodeIndex++;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(16777215);
            if (splashImage != null) {
                graphics.drawImage(splashImage, getWidth() / 2, getHeight() / 2, 3);
            }
        }
    }

    public static boolean hashMismatch15() {
        // The stored value is compared with the hash minus elapsed, so the result depends on
        // elapsed, which is 2048 once the splash loop has finished.
        return expectedHash15 != hashString(checkStrings[15]) - elapsed;
    }

    public static boolean hashMismatch12() {
        return expectedHash12 != hashString(checkStrings[12]) - elapsed;
    }

    public static boolean hashMismatch19() {
        return expectedHash19 != hashString(checkStrings[19]) - elapsed;
    }
}
