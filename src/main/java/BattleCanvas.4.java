import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas extends Canvas implements Runnable {

	/** Experience needed for one level. */
	public int battleTick;
	/** Number of sides taking turns. */
	public int cursor;
	public int[] playerValues;
	public byte[] tileData;
	public int[] frameDelays;
	/** Music id per side. */
	public int[] robotAmmo;
	public int[] playerCounters;
	/** Side whose turn it is. */
	public byte currentUnit;
	/** Selected unit of the current side. */
	public byte attackerIndex;
	public byte cursorMode;
	public byte mapPhase;
	public boolean actionPending;
	public int frameTimer;
	public byte turnCount;
	public int frameCounter;
	public byte turnPhase;
	public boolean[] canAttack;
	public byte[][] levelData;
	public byte[] unitOrder;
	public byte[] teamOrder;
	public Image cursorImage;
	public Image background;
	public String[] menuLabels;
	public Image[] iconImages;
	public Image[][] spriteFrames;
	public Image overlayImage;
	public Image[] panelImages;
	public Image titleImage;
	public Image bannerImage;
	public Image frameImage;
	public byte menuIndex;
	public TileMap mapView;
	public SpriteData spriteData;
	public InputData input;
	public Dialog dialog;
	public StatCalc combat;
	public Panel panel;
	public Unit[] units;
	public BattleScene battleScene;
	/** Queued sub-states. */
	public int[][] actionQueue;
	public int actionCount;
	public boolean interrupted;
	public String statusText;
	public boolean[] teamFlags;
	public boolean[] unitFlags;
	public int turnValue;
	public byte battleMode;
	public boolean battleActive;
	public byte[] marks;
	public byte moveIndex;
	public boolean moveDone;
	public int frameIndex;
	/** Command menu entries, -1 for an empty slot. */
	private byte[] actionQueue2;
	private short delayTimer;
	private short keyRepeat;
	private byte lastCommand;
	private byte activeUnit;
	private byte targetUnit;
	private byte[][] attackTargets;
	private byte defenderSecond;
	/** Cells next to the target unit, as x, y pairs. */
	public byte[] moveTargets;
	public int[] hpDamage;
	public int[] mpCost;
	/** Experience gained by each side of the fight. */
	public int[] attackResult;
	public int carryGold;
	public byte errorUnit;
	public byte attackPower;
	public byte evadeRate;
	public byte counterRate;
	public byte focusMode;
	private String[][] dialogText;
	public boolean autoMode;
	public byte pendingState;
	private byte[][] healTargets;

	private void playTurn() {
		if (!isFrameReady(2))
			return;
		if (GameState.flag[2] == 0) {
			// Carried gold replaces the defender's damage once and is then zeroed.
			if (battleScene.hasCarryGold()) {
				hpDamage[activeUnit] = carryGold;
				carryGold = 0;
			}
			battleScene.update();
			// Stat 16 set to 3 marks the unit as done; planMoves and selectFirstUnit skip such
			// units.
			units[currentUnit].stats[attackerIndex][16] = 3; // set moved flag
			byte[] _unitStats = { 8, 9 };
			// Damage and cost are passed as negative bonuses so applyStats subtracts them from
			// stats 8 and 9.
			int[] _unitBonus = { -hpDamage[currentUnit], -mpCost[currentUnit] };
			// A failed apply records the unit in errorUnit and attackPower and switches to state
			// 45, which also stops the experience and trigger checks below.
			if (!units[currentUnit].applyStats(attackerIndex, _unitStats, _unitBonus)) {
				errorUnit = currentUnit;
				attackPower = attackerIndex;
				Screen.state = 45;
			}
			int[] _targetBonus = { -hpDamage[activeUnit], -mpCost[activeUnit] };
			// defenderSecond, when not -1, takes the hit in place of targetUnit, then is cleared
			// so it is used for one fight only.
			if (defenderSecond == -1) {
				if (!units[activeUnit].applyStats(targetUnit, _unitStats, _targetBonus)) {
					errorUnit = activeUnit;
					attackPower = targetUnit;
					Screen.state = 45;
				}
			} else {
				if (!units[activeUnit].applyStats(defenderSecond, _unitStats, _targetBonus)) {
					errorUnit = activeUnit;
					attackPower = defenderSecond;
					Screen.state = 45;
				}
				defenderSecond = -1;
			}
			resetDamage();
			resetScores();
			GameCanvas.musicId = robotAmmo[currentUnit];
			playMusic();
			mapView.centerView(units[currentUnit].stats[attackerIndex][1], units[currentUnit].stats[attackerIndex][2]);
			// Triggers are tried in order 8, 12, 7; the first that fires moves to state 33. With
			// none, play returns to state 14 and the target is cleared.
			if (Screen.state != 45 && !gainExperience())
			{
				Screen.nextState = 8;
				if (checkTriggers())
					Screen.state = 33;
				else {
					Screen.nextState = 12;
					if (checkTriggers())
						Screen.state = 33;
					else {
						Screen.nextState = 7;
						if (checkTriggers())
							Screen.state = 33;
						else {
							if (tileData[currentUnit] == 1) {

							}
							Screen.state = 14;
							activeUnit = -1;
							targetUnit = -1;
							return;
						}
					}
				}
			} else if (Screen.state != 45)
				Screen.state = 37;
		}
	}

	/** Max HP / 50 of one side of the fight, doubled when its flag is set. */
	private int[] calcStatBonus(int slotA, int indexA, int slotB, int indexB, boolean flagA, boolean flagB) {
		int[] result = new int[2];
		// On type 1 only the second side's bonus is filled in, otherwise only the first; the other
		// entry stays 0. Example: stat 22 of 230 with its flag gives 230/50 + 230/50 = 8.
		if (tileData[currentUnit] == 1) {
			if (slotB == -1)
				return result;
			result[0] = (units[slotB].stats[indexB][22] / 50)
					+ (flagB ? (units[slotB].stats[indexB][22] / 50) : 0);
		} else {
			if (slotA == -1 || slotB == -1)
				return result;
			result[1] = (units[slotA].stats[indexA][22] / 50)
					+ (flagA ? (units[slotA].stats[indexA][22] / 50) : 0);
		}
		return result;
	}

	/** Recompute a unit's stats for its level. */
	private void refreshStats(int col, int row) { // Base values of the unit's type
		int[] stats = spriteData.getRow(units[col].stats[row][0]);
		// Stats 22 to 27 come from the type's base values scaled by level (stat 6); 24 to 27 are
		// also copied into current stats 10 to 13.
		units[col].stats[row][22] = combat.lookupValue(stats[0], units[col].stats[row][6], 0);
		units[col].stats[row][23] = combat.lookupValue(stats[1], units[col].stats[row][6], 1);
		units[col].stats[row][24] = units[col].stats[row][10] = combat.lookupValue(stats[2],
				units[col].stats[row][6], 2);
		units[col].stats[row][25] = units[col].stats[row][11] = combat.lookupValue(stats[3],
				units[col].stats[row][6], 3);
		units[col].stats[row][26] = units[col].stats[row][12] = combat.lookupValue(stats[4],
				units[col].stats[row][6], 4);
		units[col].stats[row][27] = units[col].stats[row][13] = combat.lookupValue(stats[5],
				units[col].stats[row][6], 5);
	}

	private boolean gainExperience() {
		boolean exp = false;
		// Only the side on type 2 gains experience as the defender; the level is capped at 99
		// before points are added, but the loop can still raise it past 99.
		if (tileData[currentUnit] == 2 && units[activeUnit].stats[targetUnit][6] < 99) {
			units[activeUnit].stats[targetUnit][5] += attackResult[1];
			// Several levels can be gained at once; the leftover stays in stat 5. If battleTick is
			// zero or less this loop never ends.
			while (units[activeUnit].stats[targetUnit][5] >= battleTick) {
				units[activeUnit].stats[targetUnit][5] -= battleTick;
				units[activeUnit].stats[targetUnit][6]++;
				exp = true;
			}
			// evadeRate and counterRate record which unit levelled up for state 37.
			if (exp) { // Level up: recompute the unit's stats
				evadeRate = activeUnit;
				counterRate = targetUnit;
				refreshStats(activeUnit, targetUnit);
				Screen.state = 37;
				return true;
			}
		}
		// Experience for the current side's attacker; stat 0 of -1 means an empty slot and is
		// skipped.
		if (tileData[currentUnit] == 1 && units[currentUnit].stats[attackerIndex][0] != -1
				&& units[currentUnit].stats[attackerIndex][6] < 99) {
			units[currentUnit].stats[attackerIndex][5] += attackResult[0];
			while (units[currentUnit].stats[attackerIndex][5] >= battleTick) {
				units[currentUnit].stats[attackerIndex][5] -= battleTick;
				units[currentUnit].stats[attackerIndex][6]++;
				exp = true;
			}
			if (exp) { // Level up: recompute the unit's stats
				evadeRate = currentUnit;
				counterRate = attackerIndex;
				refreshStats(currentUnit, attackerIndex);
				Screen.state = 37;
				return true;
			}
		}
		// Only attackResult[0] is cleared here; the second store overwrites it with 1, and
		// attackResult[1] keeps its old value.
		attackResult[0] = 0;
		attackResult[0] = 1;
		return false;
	}

	/** Build the command menu against the target unit. */
	private void prepareTargets() {
		resetPending();
		// Entries 0 and 1 are always 4 and 6; entry 2 becomes 5 when any script is usable,
		// otherwise 7 can take it.
		actionQueue2[0] = 4;
		actionQueue2[1] = 6;
		dialogText = units[activeUnit].buildInfo(input, targetUnit);
		// Manhattan distance from attacker to target, tested against each script's range columns 4
		// and 5.
		int uDistance = TileMap.manhattanDistance(units[currentUnit].stats[attackerIndex][1],
				units[currentUnit].stats[attackerIndex][2],
				units[activeUnit].stats[targetUnit][1], units[activeUnit].stats[targetUnit][2]);
		for (int i = 1; i < dialogText.length; ++i) {
			if (dialogText[i][7] != null) {
				int index = Integer.parseInt(dialogText[i][7]);
				short maxDist = input.codes[index][5];
				short minDist = input.codes[index][4];
				// Usable when in range, not type 6 or 2, and the stat requirement is met
				if (uDistance <= maxDist && uDistance >= minDist
						&& input.codes[Integer.parseInt(dialogText[i][dialogText[i].length - 1])][0] != 6
						&& (input.codes[Integer.parseInt(dialogText[i][dialogText[i].length - 1])][9] == -1
								|| input.codes[Integer.parseInt(dialogText[i][dialogText[i].length - 1])][10] == -1
								|| units[activeUnit].stats[targetUnit][input.codes[Integer.parseInt(
										dialogText[i][dialogText[i].length - 1])][9]] >= input.codes[Integer
												.parseInt(dialogText[i][dialogText[i].length - 1])][10])
						&& input.codes[Integer.parseInt(dialogText[i][dialogText[i].length - 1])][7] != 2) {
					actionQueue2[2] = 5;
				} else {
					// An unusable script has its second-to-last field set to "0" in the shown
					// info.
					dialogText[i][dialogText[i].length - 2] = "0";
				}
			}
		}
		boolean targets = false;
		int[] x = { 1, 0, -1, 0 };
		int[] y = { 0, 1, 0, -1 };
		int i = 0;
		for (int j = 0; j < x.length; ++j) {
			int k = units[activeUnit].stats[targetUnit][1];
			int h = units[activeUnit].stats[targetUnit][2];
			int m = k + x[j];
			int n = h + y[j];
			// Only the four orthogonal neighbours inside the map are checked; low values of 31 and
			// up are not units.
			if (m >= 0 && m < mapView.rowCount && n >= 0 && n < mapView.colCount) {
				int uNum = mapView.getCellType(m, n);
				int uIndex = mapView.getCellLow(m, n);
				if (uIndex < 31) {
					// Layout 3 marks cells allied to the target's side; each match adds an x, y
					// pair, at most four pairs.
					if (mapView.getLayout(uNum, activeUnit) == 3) {
						moveTargets[i++] = (byte) m;
						moveTargets[i++] = (byte) n;
						targets = true;
					}
				}
			}
		}
		if (targets) {
			if (actionQueue2[2] != -1)
				actionQueue2[3] = 7;
			else
				actionQueue2[2] = 7;
		}
	}

	/** Build the command menu for the unit on the selected cell. */
	private void planMoves(int col, int row, boolean unit) {
		int _units;
		// Only acts when the given row is the unit on the selected cell.
		if (row == mapView.getCellLow(mapView.selRow, mapView.selCol)) {
			resetPending();
			if (tileData[col] == 1) {
				_units = 0;
				byte[] scriptLocs = spriteData.findBytes(units[col].stats[row][0],
						units[col].stats[row][7]);
				attackTargets = new byte[scriptLocs.length][];
				healTargets = new byte[scriptLocs.length][];
				for (byte id = 0; id < scriptLocs.length; id++) {
					 // Scripts aimed at other sides
					if (input.codes[scriptLocs[id]][0] == 2 && input.codes[scriptLocs[id]][0] == 3
							|| input.codes[scriptLocs[id]][1] != 8
							|| input.codes[scriptLocs[id]][2] < 0
							|| input.codes[scriptLocs[id]][3] < 0
							|| units[col].stats[row][input.codes[scriptLocs[id]][9]] < input.codes[scriptLocs[id]][10]
							|| input.codes[scriptLocs[id]][10] == -1) {
						// Stat 9 must cover the cost in column 10 before targets are searched.
						if (units[col].stats[row][9] >= input.codes[scriptLocs[id]][10]) {
							byte[][] poundTrip = mapView.buildRadiusOffsets(units[col].stats[row][1],
									units[col].stats[row][2], input.codes[scriptLocs[id]][5],
									input.codes[scriptLocs[id]][4] - 1);
							// Each cell in range can add one side, index pair, so twice the offset
							// count is always enough.
							byte[] trip = new byte[poundTrip.length * 2];
							int j = 0;
							for (int i = 0; i < poundTrip.length; ++i) { // Collect units in range not allied to this side
								if (poundTrip[i][0] >= 0 && poundTrip[i][1] >= 0
										&& poundTrip[i][0] < mapView.rowCount && poundTrip[i][1] < mapView.colCount) {
									int cVal = mapView.getCellType(poundTrip[i][0], poundTrip[i][1]);
									int rVal = mapView.getCellLow(poundTrip[i][0], poundTrip[i][1]);
									// Low value 31 means no unit; layout 3 excludes allies of this
									// side.
									if (rVal != 31 && mapView.getLayout(cVal, col) != 3) {
										trip[j++] = (byte) cVal;
										trip[j++] = (byte) rVal;
									}
								}
							}
							if (j != 0) {
								attackTargets[id] = new byte[j];
								System.arraycopy(trip, 0, attackTargets[id], 0, j);
								_units = 1;
							}
						}
						// Scripts aimed at wounded allies
					} else if (input.codes[scriptLocs[id]][0] == 6 && input.codes[scriptLocs[id]][1] == 8
							&& input.codes[scriptLocs[id]][2] >= 0
							&& input.codes[scriptLocs[id]][3] >= 0
							&& units[col].stats[row][input.codes[scriptLocs[id]][9]] >= input.codes[scriptLocs[id]][10]) {
						byte[][] poundTrip = mapView.buildRadiusOffsets(units[col].stats[row][1],
								units[col].stats[row][2], input.codes[scriptLocs[id]][5],
								input.codes[scriptLocs[id]][4] - 1); // Collect allied units in range below max HP
								byte[] trip = new byte[poundTrip.length * 2];
								int j = 0;
						for (int i = 0; i < poundTrip.length; ++i) {
							if (poundTrip[i][0] >= 0 && poundTrip[i][1] >= 0
									&& poundTrip[i][0] < mapView.rowCount && poundTrip[i][1] < mapView.colCount) {
								int cVal = mapView.getCellType(poundTrip[i][0], poundTrip[i][1]);
								int rVal = mapView.getCellLow(poundTrip[i][0], poundTrip[i][1]);
								// Only allies below their max HP (stat 8 under stat 22) are heal
								// targets.
								if (rVal != 31 && mapView.getLayout(cVal, col) == 3
										&& units[cVal].stats[rVal][8] < units[cVal].stats[rVal][22]) {
									trip[j++] = (byte) cVal;
									trip[j++] = (byte) rVal;
								}
							}
						}
						if (j != 0) {
							healTargets[id] = new byte[j];
							System.arraycopy(trip, 0, healTargets[id], 0, j);
							_units = 1;
						}
					}

				}
				// Add the scripts to the command menu
				if (_units == 1) {
					for (int i = 0; i < actionQueue2.length; ++i) {
						if (actionQueue2[i] == -1) {
							actionQueue2[i] = 2;
							break;
						}
					}
				}
				if (col == currentUnit) {
					if (unit)
						handleSelection(units[col].stats[row][1], units[col].stats[row][2], 4);
					else
						handleSelection(units[col].stats[row][1], units[col].stats[row][2], 1);
				} else
					handleSelection(units[col].stats[row][1], units[col].stats[row][2], 2);
				if (unit == false) {
					for (int i = 0; i < actionQueue2.length; ++i) {
						if (actionQueue2[i] == -1) {
							actionQueue2[i] = 3;
							break;
						}
					}
				}
				for (int i = 0; i < actionQueue2.length; ++i) {
					if (actionQueue2[i] == -1) {
						actionQueue2[i] = 1;
						break;
					}
				}
				// Only for a unit that has not finished its turn
				if (units[col].stats[row][16] != 3) {
					for (int i = 0; i < actionQueue2.length; ++i) {
						if (actionQueue2[i] == -1) {
							actionQueue2[i] = 0;
							break;
						}
					}
				}
				Screen.state = 21;
			} else {
				// Other sides get only command 0
				for (int i = 0; i < actionQueue2.length; ++i) {
					if (actionQueue2[i] == -1) {
						actionQueue2[i] = 0;
						break;
					}
				}
				Screen.state = 21;
			}
			// Key repeat is keyed on the unit's x position.
			resetKeyDelay(units[col].stats[row][1]);
		}
	}

	private void handleSelection(int x, int y, int mode) {
		int cell = mapView.getCellHighBits(x, y);
		int type = cell / 10;
		if (type != 6 && actionQueue2[0] != -1) {
			Screen.state = 21;
			resetKeyDelay(x);
		}
	}

	private boolean isTileClear(int startX, int startY) {
		int xPos = startX;
		int yPos = startY;
		int[] x = { 0, -1, 0, 1, 0 };
		int[] y = { 1, 0, -1, 0, 0 };
		for (int k = 0; k < x.length; ++k) {
			xPos += x[k];
			yPos += y[k];
			// The upper bound uses <=, so a position one past the last row or column is also
			// passed to the map.
			if (xPos >= 0 && yPos >= 0 && xPos <= mapView.rowCount && yPos <= mapView.colCount) {
				int cell = mapView.getCellType(xPos, yPos);
				// The first four steps walk the neighbours and end back on the start cell, which
				// is checked only for a unit present.
				if (k < 4) {
					if (cell == currentUnit)
						return false;
					else if (mapView.getCellLow(xPos, yPos) >= 30)
						return false;
				} else {
					if (mapView.getCellLow(xPos, yPos) >= 30)
						return false;
				}
			}
		}
		return true;
	}

	/** Breadth-first search from the given cell for the nearest cell whose low value is 30 or more. */
	private int[] findNearestEnemy(int startX, int startY) {
		int row = 0;
		int[] x = { 0, 0, -1, 0, 1 };
		int[] y = { 0, 1, 0, -1, 0 };
		int k = 0;
		int m = startX;
		int n = startY;
		// walkable doubles as the visited set and is cleared when a cell is found.
		mapView.walkable = new boolean[mapView.rowCount][mapView.colCount];
		int[][] trip = new int[mapView.rowCount * mapView.colCount][2];
		do {
			for (int j = 0; j < x.length; ++j) {
				int nx = m + x[j];
				int ny = n + y[j];
				if (nx >= 0 && ny >= 0 && nx < mapView.rowCount && ny < mapView.colCount
						&& !mapView.walkable[nx][ny]) {
					int nick = mapView.getCellLow(nx, ny);
					trip[k][0] = nx; // x coordinate
					trip[k++][1] = ny; // y coordinate
					mapView.walkable[nx][ny] = true;
					// The start cell is enqueued too, so a unit on it is returned first.
					if (nick >= 30) {
						mapView.walkable = null;
						int[] pos = { nx, ny };
						return pos;
					}
				}
			}
			row++;
			// trip is read as a queue; reading past k reaches unfilled entries at (0, 0).
			m = trip[row][0];
			n = trip[row][1];
		} while (k <= mapView.colCount * mapView.rowCount);
		return null;
	}

	/** Reset the delay key press timer. */
	private void resetKeyDelay(int index) {
		if (index > 3)
			keyRepeat = 0;
		else if (index <= 3)
			keyRepeat = (short) (Screen.keyCode - 48);
		delayTimer = (short) Screen.frameTime;
	}

	/** Adjust the delay timer. */
	private boolean tickDelay(int lower, int upper) {
		// Counts down by upper per call until at or below lower, then pins to lower and shows a
		// hint for the last command unless its flag is set.
		if (delayTimer > lower) {
			delayTimer -= upper;
			return false;
		} else {
			delayTimer = (short) lower;
			if (isFlagSet(actionQueue2[lastCommand]))
				return true;
			if (Screen.state != 34) {
				showHint(actionQueue2[lastCommand]);
				Screen.state = 34;
			}
		}
		return true;
	}

	/** Advance the counter while it is below the limit. */
	private void clampCounter(int upper) {
		if (frameTimer < upper)
			frameTimer += 1118481;
	}

	/** Reset timer. */
	private void resetCounter() {
		frameTimer = 0;
	}

	/** Check if the delay has finished. */
	private boolean isFrameReady(int delay) {
		frameCounter++;
		if (frameCounter >= delay) {
			frameCounter = 0;
			return true;
		}
		return false;
	}

	/** Clear flag. */
	private void clearFlag() {
		if (autoMode)
			autoMode = false;
	}

	/** Pass the turn to the next side. */
	private void nextUnit() {
		units[currentUnit].resetStates();
		currentUnit++;
		// Wraps to side 0 after the last of cursor sides, counting one full turn.
		if (currentUnit == cursor) {
			currentUnit = 0;
			turnCount++;
		}
	}

	/** Skip to the next side that is still active. */
	private void selectNextUnit() {
		// Skips sides with no delay or type 0; loops forever if every side is inactive.
		while (frameDelays[currentUnit] == 0 || tileData[currentUnit] == 0) {
			currentUnit++;
			if (currentUnit >= frameDelays.length)
				currentUnit = 0;
		}
		advanceToNextUnit();
		mapView.centerView(units[currentUnit].stats[attackerIndex][1], units[currentUnit].stats[attackerIndex][2]);
		focusMode = 0;
	}

	/** Apply cell healing for the current side's units. */
	private boolean updateUnitHealing() {
		short heal;
		boolean flag = false;
		clearMarks();
		moveIndex = 0;
		moveDone = true;
		for (int j = 0; j < 30; ++j) { // If the unit is alive
			if (units[currentUnit].stats[j][0] != -1) {
				// update his hit points
				if ((heal = mapView.getEntryField6(units[currentUnit].stats[j][1], units[currentUnit].stats[j][2])) != 0) {
					units[currentUnit].stats[j][8] += (((units[currentUnit].stats[j][22] * heal) / 100));
					// HP is raised by a percentage of max HP and capped at max. Example: max 200,
					// heal 15 gives +30.
					units[currentUnit].stats[j][8] = (units[currentUnit].stats[j][8] > units[currentUnit].stats[j][22]) ? units[currentUnit].stats[j][22] : units[currentUnit].stats[j][8];
					flag = true;
				}
				// update his magic points
				if ((heal = mapView.getEntryField7(units[currentUnit].stats[j][1], units[currentUnit].stats[j][2])) != 0) {
					units[currentUnit].stats[j][9] += (((units[currentUnit].stats[j][23] * heal) / 100));
					units[currentUnit].stats[j][9] = (units[currentUnit].stats[j][9] > units[currentUnit].stats[j][23]) ? units[currentUnit].stats[j][23] : units[currentUnit].stats[j][9];
				}
			}
		}
		moveIndex = -1;
		return flag;
	}

	/** Heal the next marked unit of the current side by its cell and centre the view on it. */
	private int advanceMoveIndex() {
		int k = moveIndex;
		while (k < marks.length) {
			if (marks[k] == -1) {
				k++;
			} else {
				moveDone = false;
				moveIndex = (byte) k;
				frameIndex = mapView.getCellData(units[currentUnit].stats[k][1], units[currentUnit].stats[k][2]);
				// Cell data is turned to a zero-based entry index; a negative value stays negative
				// and fails the table lookup.
				if (frameIndex >= 0)
					frameIndex--;
				units[currentUnit].stats[k][8] += mapView.entryTable[frameIndex][6];
				if (units[currentUnit].stats[k][8] > units[currentUnit].stats[k][22])
					units[currentUnit].stats[k][8] = units[currentUnit].stats[k][22];
				mapView.centerView(units[currentUnit].stats[k][1], units[currentUnit].stats[k][2]);
				break;
			}
		}
		return k;
	}

	/** Draw selected player unit. */
	private boolean drawSelectedUnit(Graphics g, int frameTime, int xPosImg) {
		return units[currentUnit].showDamage(g, frameTime, -xPosImg, true);
	}

	/** Get next unit to move for current player. */
	private void selectFirstUnit() {
		for (int i = 0; i < 30; ++i) { // This unit still need to move
			if (units[currentUnit].stats[i][0] != -1
					&& units[currentUnit].stats[i][16] != 3) {
				attackerIndex = (byte) i;
				mapView.centerView(units[currentUnit].stats[i][1], units[currentUnit].stats[i][2]);
				break;
			}
		}
	}

	/** Black stripes transition effect. */
	private static boolean fillStripes(Graphics g, int zAlpha, int zXOff, int zYOff, int zPixelStep) {
		g.setColor(0);
		// Once the offset exceeds one stripe height the effect is finished and true is returned.
		if (zYOff > zAlpha / zXOff) {
			return true;
		}
		for (int i = 0; i <= zXOff; ++i) {
			g.fillRect(0, i * (zAlpha / zXOff), zPixelStep, zYOff);
		}
		return false;
	}

	/** Advance to the next queued sub-state. */
	private void stepLoading() {
		// When the queue is used up it is released; a pending garbage collection runs first,
		// otherwise the turn may pass to the next side.
		if (actionCount >= actionQueue.length) {
			actionQueue = null;
			actionCount = 0;
			if (Screen.gcRequested) {
				Screen.gcRequested = false;
				System.gc();
				Screen.state = 18;
			} else {
				focusMode = 0;
				if (advanceToNextUnit()) {
					nextUnit();
					resetSelection();
					Screen.state = 18;
				} else {
					Screen.state = 14;
				}
			}
			Screen.subState = 127;
			return;
		}
		// Each queue entry's first value becomes the next sub-state.
		Screen.subState = (byte) actionQueue[actionCount][0];
		actionCount++;
	}

	/** Dispatch update logic for current state. */
	private void dispatchState(int value) {
		switch (Screen.subState) {
				case 0x0 :
					checkTransition();
					break;
				case 0x1 :
					handleBattleCancel(value);
					break;
				case 0x2 :
					markReady();
					break;
				case 0x7 :
					if (actionPending) {
						Screen.state = 9;
						Screen.returnState = 9;
					}
					break;
				case 0xb :
					interrupted = true;
					break;
				case 0xe :
					resetCredits();
					break;
				case 0xf :
					if (actionPending) {
						bannerImage = null;
						interrupted = true;
					}
					break;
		}
	}

	/** Mark dialog as ready. */
	private void markReady() {
		if (dialog != null)
			actionPending = true;
	}

	/** Dispatch rendering for current state. */
	private void drawState(Graphics g) {
		switch (Screen.subState) {
				case 0x0 :
					paintTransition(g);
					break;
				case 0x1 :
					paintBattle(g);
					break;
				case 0x2 :
					renderScene(g);
					break;
				case 0x3 :
					renderScene(g);
					break;
				case 0x5 :
					renderScene(g);
					break;
				case 0x7 :
					renderScene(g);
					break;
				case 0x9 :
					break;
				case 0xb :
					renderScene(g);
					break;
				case 0xc :
					break;
				case 0xd :
					break;
				case 0xe :
					paintCredits(g);
					break;
				case 0xf :
					renderScene(g);
					break;
				case 0x10 :
					break;
				case 0x11 :
					renderScene(g);
					break;
				case 0x7e :
					battleActive = fillStripes(g, Screen.keyCode, 10, battleMode, Screen.frameTime);
					break;
		}
	}
}
