import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Battle screen canvas: routes key input by Screen.state to the handler for each battle menu and
 * paints the matching view; most transitions only set Screen.state and leave the next frame to
 * react.
 */
public final class BattleCanvas extends Canvas implements Runnable {

	public int frameCounter;

	public int battleTick;

	public int[] tileTypes;

	public byte[] tileData;

	public int[] attackValues;

	public int[] funds;

	public byte currentUnit;

	public byte attackerIndex;

	public byte inspectSide;

	public byte inspectUnit;

	public byte savedSide;

	public byte savedUnit;

	public byte turnCount;

	public int activeB;

	public byte flag;

	public int frameTimer;

	public byte attackerIndex2;

	public byte cursorMode;

	public Image bannerImage;

	public String[] labelTexts;

	public Image[][] frameImages;

	public Image cursorImage;

	public Image[] effectImages2;

	public Image logoImage;

	public Image bottomButtonImage;

	public GameCanvas host;

	public TileMap mapView;

	public Level level;

	public SpriteData spriteData;

	public ScriptData input;

	public DialogBox dialog;

	public StatCalc combat;

	public MenuPanel battleSystem;

	public Unit[] units;

	public MainMenuScreen effects2;

	public GameState aiPlayer;

	public SaveStore menuBar;

	public int[][] itemTable;

	public boolean interrupted;

	public int[][] blockGrid;

	public int battleTurn;

	public String messageText;

	public int[][] slotTable;

	public int phase;

	public byte[] moveTargets;

	private int[][] attackPathA;

	private int[][] attackPathB;

	private int cursorX;

	private int cursorY;

	private byte[] actionQueue2;

	private byte lastCommand;

	private byte activeUnit;

	private byte targetUnit;

	private byte menuOffset;

	private byte[][] attackTargets2;

	private byte[][] moveRows;

	private int stageIndex;

	private int defenderSlot;

	private int groupIndex;

	private byte[] eventResult;

	private byte defenderSecond;

	public byte[] areaCells;

	private String[][] dialogText;

	private Image[] cellImages;

	private int[][] costTable;

	private boolean loadingDone;

	public boolean autoMode;

	public int unitsLeft;

	public int roundNumber;

	private byte menuState;

	private boolean infoClosed;

	public byte[] confirmFlags;

	public Image[] introImages;

	public byte[] confirmValues;

	private byte[][] healTargets;

	private byte cameraRow;

	private byte cameraCol;

	/**
	 * Key handler while choosing a skill target; only acts when tileData marks the current side as
	 * 1, so other sides ignore these keys.
	 */
	private void handleEventKey(int key) {
		if (tileData[currentUnit] == 1) {
			switch (key) {
			case -7:
				// Row 0 of dialogText is a header, so skill row i of attackTargets2 and
				// healTargets lines up with dialogText[i + 1].
				dialogText = units[currentUnit].skillMenu(input, attackerIndex);
				// skills without any target are marked unusable
				for (int skillRow = 0; skillRow < attackTargets2.length; skillRow++) {
					if (attackTargets2[skillRow] == null && healTargets[skillRow] == null) {
						dialogText[skillRow + 1][dialogText[skillRow + 1].length - 2] = "0";
					}
				}
				Screen.state = 43;
				battleSystem.setList(dialogText);
				break;

			case -6:
			case -5:
			case 53: {
				int col = mapView.cursorCol;
				int row = mapView.cursorRow;
				targetUnit = (byte) mapView.unitAt(col, row);
				activeUnit = (byte) mapView.teamAt(col, row);
				// The acting side and unit are kept in cameraRow and cameraCol before checkEvent
				// and the follow-up calls below can change currentUnit or attackerIndex.
				cameraRow = currentUnit;
				cameraCol = attackerIndex;
				// flagBits[2] decides between resolving the action now and going through state 9
				// with loadTarget 0 first.
				if (GameState.flagBits[2] == 1) {
					if (input.skillTable[stageIndex][7] == 2) {
						confirmFlags = null;
						introImages = null;
						confirmValues = null;
						Screen.state = 48;
					} else {
						eventResult = level.checkEvent(currentUnit, attackerIndex, activeUnit, targetUnit);
						switch (eventResult[0]) {
						case -1:
							finishAction(false);
							break;
						case 0:
							finishAction(true);
							break;
						case 1:
							if (tileData[currentUnit] == 1) {
								defenderSlot = eventResult[1];
							}
							applyItem();
							break;
						case 2:
							beginAttack();
							break;
						case 3:
							// Case 3 clears field 20 of the defender's data, the same field case 7
							// of handleCommandKey sets to 1 for every unit in the area.
							units[activeUnit].data[defenderSecond][20] = 0;
							resolveEvent();
							updateStatus();
							break;
						default:
							break;
						}
						// Every checkEvent outcome, including the unknown default, ends in state
						// 17.
						Screen.state = 17;
					}
				} else {
					Screen.state = 9;
					Screen.loadTarget = 0;
				}
				clearHighlights();
				updateStatus();
				break;
			}

			case -4:
			case -1:
			case 50:
			case 54:
				// attackTargets2 rows hold side and unit index pairs, so the cursor steps by 2 and
				// wraps to 0 after the last pair; with pairs at 0, 2, 4 and offset 4 it goes back
				// to 0.
				menuOffset = (byte) (menuOffset < attackTargets2[groupIndex - 1].length - 2 ? menuOffset + 2 : 0);
				// Fields 1 and 2 of a unit row are its tile column and row.
				mapView.moveCursor(units[attackTargets2[groupIndex - 1][menuOffset]].data[attackTargets2[groupIndex - 1][menuOffset + 1]][1], units[attackTargets2[groupIndex - 1][menuOffset]].data[attackTargets2[groupIndex - 1][menuOffset + 1]][2]);
				return;

			case -3:
			case -2:
			case 52:
			case 56:
				// Stepping back from the first pair wraps to length - 2, the start of the last
				// pair.
				menuOffset = (byte) (menuOffset > 1 ? menuOffset - 2 : attackTargets2[groupIndex - 1].length - 2);
				mapView.moveCursor(units[attackTargets2[groupIndex - 1][menuOffset]].data[attackTargets2[groupIndex - 1][menuOffset + 1]][1], units[attackTargets2[groupIndex - 1][menuOffset]].data[attackTargets2[groupIndex - 1][menuOffset + 1]][2]);
				return;

			default:
				return;
			}
			// Only reached after the skill list or confirm branches; cursor moves return early and
			// keep moveRows.
			moveRows = null;
		}
	}

	/**
	 * When the dialog ends the highlighted command runs once, and the dialog is dropped so it is
	 * not run again.
	 */
	private void updateDialog() {
		if (dialog.isFinished()) {
			executeCommand(actionQueue2[lastCommand]);
			dialog = null;
			Screen.state = 21;
			return;
		}
		dialog.update();
	}

	private void handleMenuAction(int key) {
		int choice;
		byte nextState;
		// A zero choice means the menu consumed the key without selecting; only -7 then closes it.
		if ((choice = effects2.handleKey(key)) != 0) {
			switch (choice) {
			case 1:
				effects2 = null;
				aiPlayer = null;
				nextState = 14;
				break;
			case 2:
				Screen.state = 9;
				Screen.loadTarget = 9;
				return;
			case 3:
				menuState = 1;
				infoClosed = true;
				Screen.previousState = Screen.state;
				nextState = 40;
				break;
			case 4:
				// an existing save is only overwritten after confirmation
				if (menuBar.recordState("saveMW") == 2) {
					nextState = 46;
					break;
				}
				menuBar.save();
				Screen.state = 9;
				Screen.loadTarget = 2;
				return;
			case 5:
				Screen.state = 28;
				GameState.sceneKind = 3;
				// aiPlayer can already be null here, since choice 1 and the -7 path clear it.
				if (aiPlayer != null) {
					aiPlayer.reset();
				}
				return;
			case 6:
				Screen.state = 27;
				GameState.sceneKind = 4;
				if (aiPlayer != null) {
					aiPlayer.reset();
				}
				return;
			case 7:
				Screen.state = 29;
				GameState.sceneKind = 5;
				if (aiPlayer != null) {
					aiPlayer.reset();
				}
				return;
			case 8:
				((MIDlet) GameMIDlet.instance).notifyDestroyed();
				return;
			default:
				return;
			}
		} else {
			if (key != -7) {
				return;
			}
			aiPlayer = null;
			effects2 = null;
			nextState = 14;
		}
		Screen.state = nextState;
	}

	private void handleAiKey(int key) {
		this.aiPlayer.handleKey(key);
		if (key == -7) {
			Screen.state = 23;
			GameCanvas.copySaveData(false);
			return;
		}
		// -6, -5 and 53 act as confirm throughout this class; here confirm commits the host and
		// reloads the scene before returning to state 23.
		if (key == -6 || key == -5 || key == 53) {
			this.host.commit();
			this.reloadScene();
			Screen.state = 23;
		}
	}

	private void handleWaitKey(int key) {
		this.aiPlayer.handleKey(key);
		if (key == -7) {
			Screen.state = 23;
		}
	}

	/**
	 * loadingDone doubles as the insufficient-funds flag: while it is set paintWarning shows the
	 * notice and the next key only dismisses it.
	 */
	private void handleCostKey(int key) {
		if (this.loadingDone) {
			this.loadingDone = false;
			return;
		}
		int choice = this.battleSystem.handleKey(key);
		switch (key) {
		case -7:
			this.loadingDone = false;
			Screen.state = 21;
			return;
		case -6:
		case -5:
		case 53:
			// -2 from the list means nothing was selected.
			if (choice == -2) {
				return;
			}
			// Buying needs funds at least the price; an equal amount leaves 0. On success the
			// chosen type goes into unitsLeft and autoMode marks a purchase in progress.
			if (funds[currentUnit] >= spriteData.prices[choice]) {
				funds[currentUnit] -= spriteData.prices[choice];
				this.unitsLeft = choice;
				this.autoMode = true;
				return;
			}
			this.loadingDone = true;
			return;
		default:
			return;
		}
	}

	/**
	 * Builds a 47-field data row for a newly bought unit of type unitsLeft, places it at the map
	 * cursor and adds it to the current side. Always returns true.
	 */
	private boolean setupUnitStats() {
		int[] stats = spriteData.getRow(this.unitsLeft);
		int typeId = this.unitsLeft;
		int portraitKind = this.unitsLeft;
		// Types 12 to 14 take a side-specific type and portrait: 12 for side 0, 13 for side 1,
		// otherwise the bought type stays. Types 22 and 23 both map to 14.
		switch (this.unitsLeft) {
		case 12:
		case 13:
		case 14:
			if (this.currentUnit == 0) {
				typeId = portraitKind = 12;
			}
			if (this.currentUnit == 1) {
				typeId = portraitKind = 13;
			}
			break;
		case 22:
		case 23:
			typeId = portraitKind = 14;
			break;
		default:
			break;
		}
		if (this.tileData[this.currentUnit] == 2) {
			int levelSum = 5;
			int count = 1;
			// Only the first member of side 0 whose field 45 is 0 to 3 counts, so the average is
			// either 5 / 1 = 5 or (5 + its level) / 2, e.g. level 11 gives 8.
			for (int member = 0; member < units[0].data.length; member++) {
				if (units[0].data[member][45] == 0 || units[0].data[member][45] == 2 || units[0].data[member][45] == 1 || units[0].data[member][45] == 3) {
					levelSum = 5 + units[0].data[member][6];
					count++;
					break;
				}
			}
			int average = levelSum / count;
			// Game mode 0 fixes the level at 80 whatever the party holds.
			if (Screen.gameMode == 0) {
				average = 80;
			}
			this.roundNumber = average;
		}

		// Only stats 0 to 5 are scaled to roundNumber; stat 6 is copied unscaled.
		stats[0] = this.combat.lookupValue(stats[0], roundNumber, 0);
		stats[1] = this.combat.lookupValue(stats[1], roundNumber, 1);
		stats[2] = this.combat.lookupValue(stats[2], roundNumber, 2);
		stats[3] = this.combat.lookupValue(stats[3], roundNumber, 3);
		stats[4] = this.combat.lookupValue(stats[4], roundNumber, 4);
		stats[5] = this.combat.lookupValue(stats[5], roundNumber, 5);

		int[] unitData = new int[47];
		unitData[0] = this.unitsLeft;
		unitData[1] = this.mapView.cursorCol;
		unitData[2] = this.mapView.cursorRow;
		// Pixel x uses tileHeight and pixel y uses tileWidth, matching every other position update
		// in this class.
		unitData[3] = this.mapView.cursorCol * TileMap.tileHeight;
		unitData[4] = this.mapView.cursorRow * TileMap.tileWidth;
		unitData[6] = this.roundNumber;
		// Fields 8 to 14 and 22 to 28 start with the same stat values.
		unitData[8] = stats[0];
		unitData[9] = stats[1];
		unitData[10] = stats[2];
		unitData[11] = stats[3];
		unitData[12] = stats[4];
		unitData[13] = stats[5];
		unitData[14] = stats[6];
		unitData[16] = 2;
		unitData[22] = stats[0];
		unitData[23] = stats[1];
		unitData[24] = stats[2];
		unitData[25] = stats[3];
		unitData[26] = stats[4];
		unitData[27] = stats[5];
		unitData[28] = stats[6];
		unitData[29] = 2;
		unitData[30] = 1;
		unitData[32] = 6;
		unitData[33] = 13;
		unitData[35] = -1;
		unitData[36] = -1;
		unitData[37] = -1;
		unitData[38] = -1;
		unitData[39] = 4;
		unitData[40] = -1;
		unitData[42] = 1;
		unitData[43] = -1;
		unitData[44] = -1;
		unitData[45] = typeId;
		unitData[46] = portraitKind;

		// attackerIndex now points at the new unit, so the range calculations below and the
		// state-31 move step use it.
		this.attackerIndex = (byte) units[this.currentUnit].addUnit(unitData);
		this.attackPathA = computeMoveRange(units[this.currentUnit].data[this.attackerIndex][1], units[this.currentUnit].data[this.attackerIndex][2], units[this.currentUnit].data[this.attackerIndex][14], 1, 10);
		this.attackPathB = this.mapView.attackArea(units[this.currentUnit].data[this.attackerIndex][1], units[this.currentUnit].data[this.attackerIndex][2], units[this.currentUnit].data[this.attackerIndex][1], units[this.currentUnit].data[this.attackerIndex][2]);

		if (this.tileData[this.currentUnit] == 1) {
			Screen.state = 31;
		}
		return true;
	}

	/**
	 * Key handler for the unit command menu; actionQueue2 lists command ids ended by -1, and
	 * lastCommand is the highlighted entry.
	 */
	private void handleCommandKey(int key) {
		switch (key) {
		case -7:
			// Inspecting another unit takes priority; -7 just ends the inspection.
			if (inspectSide != -1) {
				clearHighlights();
				updateStatus();
				Screen.state = 14;
				inspectSide = -1;
				return;
			}
			if (this.tileData[currentUnit] == 1) {
				if (!autoMode) {
					// Field 16 is 0 after a move; cursorX and cursorY hold the tile before it, or
					// -1 once there is nothing to undo.
					if (units[currentUnit].data[attackerIndex][16] == 0) {
						if (cursorY != -1) {
							// undo the move and put the unit back on its previous tile
							mapView.setOccupant(units[currentUnit].data[attackerIndex][1], units[currentUnit].data[attackerIndex][2], 0, 31);
							mapView.moveCursor(cursorX, cursorY);
							units[currentUnit].data[attackerIndex][1] = cursorX;
							units[currentUnit].data[attackerIndex][2] = cursorY;
							units[currentUnit].data[attackerIndex][3] = cursorX * TileMap.tileHeight;
							units[currentUnit].data[attackerIndex][4] = cursorY * TileMap.tileWidth;
							mapView.setOccupant(units[currentUnit].data[attackerIndex][1], units[currentUnit].data[attackerIndex][2], currentUnit, attackerIndex);
							units[currentUnit].data[attackerIndex][16] = 2;
							clearHighlights();
							openActionMenu(currentUnit, attackerIndex, false);
							cursorX = -1;
							cursorY = -1;
							return;
						}
						break;
					}
					clearHighlights();
					Screen.state = 14;
					currentUnit = savedSide;
					attackerIndex = savedUnit;
					return;
				}
				// In the purchase flow, -7 only returns a placed unit to the saved tile when it
				// has moved or its side is 2.
				if (units[currentUnit].data[attackerIndex][16] != 0 && this.tileData[currentUnit] != 2) {
					break;
				}
				mapView.setOccupant(units[currentUnit].data[attackerIndex][1], units[currentUnit].data[attackerIndex][2], 0, 31);
				mapView.moveCursor(cursorX, cursorY);
				units[currentUnit].data[attackerIndex][1] = cursorX;
				units[currentUnit].data[attackerIndex][2] = cursorY;
				units[currentUnit].data[attackerIndex][3] = cursorX * TileMap.tileHeight;
				units[currentUnit].data[attackerIndex][4] = cursorY * TileMap.tileWidth;
				mapView.setOccupant(units[currentUnit].data[attackerIndex][1], units[currentUnit].data[attackerIndex][2], currentUnit, attackerIndex);
				units[currentUnit].data[attackerIndex][16] = 2;
				attackPathA = computeMoveRange(units[currentUnit].data[attackerIndex][1], units[currentUnit].data[attackerIndex][2], units[currentUnit].data[attackerIndex][14], 1, 10);
				attackPathB = mapView.attackArea(units[currentUnit].data[attackerIndex][1], units[currentUnit].data[attackerIndex][2], units[currentUnit].data[attackerIndex][1], units[currentUnit].data[attackerIndex][2]);
				Screen.state = 31;
				return;
			}
			if (actionQueue2[0] == 0) {
				currentUnit = savedSide;
				attackerIndex = savedUnit;
				mapView.moveCursor(units[currentUnit].data[attackerIndex][1], units[currentUnit].data[attackerIndex][2]);
				clearHighlights();
				Screen.state = 14;
				return;
			}
			break;

		case -6:
		case -5:
		case 53: {
			byte nextState;
			switch (actionQueue2[lastCommand]) {
			case 0:
				Screen.state = 19;
				if (inspectSide == -1) {
					cellImages = new Image[1];
					try {
						// A failed portrait load leaves that cell null and the info panel still
						// opens.
						cellImages[0] = ResourceLoader.instance.loadImage(spriteData.portraitFiles[units[currentUnit].data[attackerIndex][46]]);
					} catch (IOException exception) {
						exception.printStackTrace();
					}
					dialogText = units[currentUnit].skillMenu(input, attackerIndex);
					costTable = units[currentUnit].statBars(attackerIndex);
				} else {
					cellImages = new Image[2];
					try {
						cellImages[0] = ResourceLoader.instance.loadImage(spriteData.portraitFiles[units[inspectSide].data[inspectUnit][46]]);
					} catch (IOException exception) {
						exception.printStackTrace();
					}
					dialogText = units[inspectSide].skillMenu(input, inspectUnit);
					costTable = units[inspectSide].statBars(inspectUnit);
				}
				battleSystem.showInfo(cellImages, dialogText, costTable);
				return;
			case 1: {
				int col = mapView.cursorCol;
				int row = mapView.cursorRow;
				int occupant;
				// 31 marks a free tile
				if ((occupant = mapView.unitAt(col, row)) < 31 && occupant != attackerIndex) {
					return;
				}
				units[currentUnit].data[attackerIndex][16] = 3;
				clearHighlights();
				checkVictory();
				nextState = 14;
				break;
			}
			case 2:
				Screen.state = 43;
				dialogText = units[currentUnit].skillMenu(input, attackerIndex);
				for (int skillRow = 0; skillRow < attackTargets2.length; skillRow++) {
					if (attackTargets2[skillRow] == null && healTargets[skillRow] == null) {
						dialogText[skillRow + 1][dialogText[skillRow + 1].length - 2] = "0";
					}
				}
				battleSystem.setList(dialogText);
				return;
			case 3:
				attackPathA = computeMoveRange(units[currentUnit].data[attackerIndex][1], units[currentUnit].data[attackerIndex][2], units[currentUnit].data[attackerIndex][14], 1, 10);
				attackPathB = mapView.attackArea(units[currentUnit].data[attackerIndex][1], units[currentUnit].data[attackerIndex][2], units[currentUnit].data[attackerIndex][1], units[currentUnit].data[attackerIndex][2]);
				Screen.state = 31;
				clearHighlights();
				return;
			case 4:
				if (GameState.flagBits[2] == 1) {
					beginAttack();
					Screen.state = 17;
				} else {
					// The one-element eventResult stands in for a checkEvent result, so the
					// loading path continues as attack (2), item (1) or finish (0).
					eventResult = new byte[]{2};
					Screen.state = 9;
					Screen.loadTarget = 0;
				}
				updateStatus();
				return;
			case 5:
				eventResult = new byte[]{1};
				battleSystem.setList(dialogText);
				nextState = 43;
				break;
			case 6:
				if (GameState.flagBits[2] == 1) {
					finishAction(true);
					Screen.state = 17;
				} else {
					eventResult = new byte[1];
					Screen.state = 9;
					Screen.loadTarget = 0;
				}
				updateStatus();
				return;
			case 7:
				// areaCells holds column and row pairs, with -1 for an empty entry; each occupied
				// cell's unit is marked in field 20.
				for (int cell = 0; cell < areaCells.length; cell += 2) {
					if (areaCells[cell] != -1) {
						units[mapView.teamAt(areaCells[cell], areaCells[cell + 1])].data[mapView.unitAt(areaCells[cell], areaCells[cell + 1])][20] = 1;
					}
				}
				mapView.moveCursor(areaCells[0], areaCells[1]);
				nextState = 30;
				break;
			default:
				return;
			}
			Screen.state = nextState;
			break;
		}

		case -4:
		case 54:
			// Moving down past the -1 terminator wraps to entry 0.
			lastCommand++;
			if (actionQueue2[lastCommand] == -1) {
				lastCommand = 0;
				return;
			}
			break;

		case -3:
		case 52:
			lastCommand--;
			if (lastCommand < 0) {
				// wrap to the last entry before the -1 terminator
				for (int index = 1; index < actionQueue2.length; index++) {
					if (actionQueue2[index] == -1) {
						lastCommand = (byte) (index - 1);
						return;
					}
				}
				return;
			}
			break;

		default:
			break;
		}
	}

	private void handleNotifyKey(int key) {
		this.battleSystem.handleKey(key);
		if (key == -7) {
			Screen.state = 21;
		}
	}

	/**
	 * cursorMode 0 ends the turn and 1 opens state 13; up and down change the pending value by 1.
	 */
	private void handleTurnKey(int key) {
		switch (key) {
		case -7:
			Screen.state = 14;
			this.resetMenu();
			return;
		case -6:
		case -5:
		case 53:
			switch (this.cursorMode) {
			case 0:
				// A collection is requested before the turn change, which loads the next phase.
				System.gc();
				Screen.state = 18;
				this.endTurn();
				return;
			case 1:
				Screen.state = 13;
				break;
			default:
				break;
			}
			return;
		case -2:
		case 56:
			this.adjustPending(1, true);
			return;
		case -1:
		case 50:
			this.adjustPending(1, false);
			return;
		default:
			return;
		}
	}

	private void handleListKey(int key) {
		// handleKey returns -2 while no row is chosen; rows start at 1, so target lists are read
		// at groupIndex - 1.
		this.groupIndex = this.battleSystem.handleKey(key);
		if (this.groupIndex != -2) {
			this.menuOffset = 0;
			if (this.tileData[this.currentUnit] == 1) {
				// Column 7 of a list row holds the skill or item id as text.
				this.stageIndex = Integer.parseInt(this.dialogText[this.groupIndex][7]);
				// Skill kind 6 targets allies from healTargets; any other kind uses
				// attackTargets2.
				if (input.skillTable[this.stageIndex][0] == 6) {
					Screen.state = 49;
					this.mapView.moveCursor(units[this.healTargets[this.groupIndex - 1][0]].data[this.healTargets[this.groupIndex - 1][1]][1], units[this.healTargets[groupIndex - 1][0]].data[healTargets[groupIndex - 1][1]][2]);
				} else {
					Screen.state = 32;
					this.mapView.moveCursor(units[this.attackTargets2[this.groupIndex - 1][0]].data[this.attackTargets2[this.groupIndex - 1][1]][1], units[this.attackTargets2[this.groupIndex - 1][0]].data[this.attackTargets2[this.groupIndex - 1][1]][2]);
				}
				this.moveRows = this.mapView.skillArea(units[this.currentUnit].data[this.attackerIndex][1], units[this.currentUnit].data[this.attackerIndex][2], this.input.skillTable[this.stageIndex][5], this.input.skillTable[this.stageIndex][4] - 1);
			} else {
				this.defenderSlot = Integer.parseInt(this.dialogText[this.groupIndex][7]);
				if (GameState.flagBits[2] == 1) {
					this.applyItem();
					Screen.state = 17;
				} else {
					Screen.state = 9;
					Screen.loadTarget = 0;
				}
			}
		}
		if (key == -7) {
			if (this.tileData[this.currentUnit] == 1) {
				this.mapView.moveCursor(units[this.currentUnit].data[this.attackerIndex][1], units[this.currentUnit].data[this.attackerIndex][2]);
			}
			Screen.state = 21;
		}
	}

	/**
	 * States named here fall through to renderScene; 10, 11, 26 and unknown states paint nothing.
	 */
	private void paintCurrent(Graphics graphics) {
		switch (Screen.state) {
		case 9:
			this.paintLoading(graphics);
			return;
		case 10:
			return;
		case 11:
			return;
		case 16:
			this.paintMap(graphics);
			return;
		case 19:
			this.paintInfo(graphics);
			return;
		case 20:
			this.paintWarning(graphics);
			return;
		case 26:
			return;
		case 35:
			paintBlackout(graphics);
			return;
		case 39:
			this.paintSaving(graphics);
			return;
		case 43:
			this.paintList(graphics);
			return;
		case 44:
			this.drawEffect(graphics);
			return;
		case 12:
		case 13:
		case 14:
		case 15:
		case 17:
		case 18:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 34:
		case 36:
		case 37:
		case 38:
		case 40:
		case 45:
		case 46:
		case 48:
		case 49:
		case 50:
		case 51:
			this.renderScene(graphics);
			return;
		default:
			return;
		}
	}

	private void paintWarning(Graphics graphics) {
		this.battleSystem.paint(graphics);
		if (this.loadingDone) {
			graphics.setClip(0, 0, Screen.width, Screen.height);
			// The panel spans the full width and 40 pixels centred on the screen; anchor 17
			// centres the text horizontally at its top edge.
			GameState.drawPanel(graphics, 0, Screen.height / 2 - 20, Screen.width, 40, 11259375);
			graphics.drawString("资金不足", Screen.width / 2, Screen.height / 2 - 3, 17);
		}
	}

	private void paintSaving(Graphics graphics) {
		this.aiPlayer.paint(graphics);
	}

	/**
	 * menuState 0 shows the save menu, 1 the saving notice, and 2 the overwrite prompt until
	 * infoClosed is set.
	 */
	private void paintSaveState(Graphics graphics) {
		switch (this.menuState) {
		case 0:
			this.aiPlayer.paint(graphics);
			return;
		case 1:
			GameState.drawPanel(graphics, 0, Screen.height / 2 - 20, Screen.width, 40, 2236962);
			graphics.setColor(16777215);
			graphics.drawString("储存中", Screen.width / 2, Screen.height / 2 - 5, 17);
			return;
		case 2:
			if (this.infoClosed) {
				GameState.drawPanel(graphics, 0, Screen.height / 2 - 20, Screen.width, 40, 2236962);
				graphics.setColor(16777215);
				graphics.drawString("储存中", Screen.width / 2, Screen.height / 2 - 5, 17);
				return;
			}
			GameState.drawPanel(graphics, 0, Screen.height / 2 - 20, Screen.width, 40, 2236962);
			graphics.setColor(16777215);
			graphics.drawString("是否覆盖", Screen.width / 2, Screen.height / 2 - 5, 17);
			this.drawButtons(graphics, true, true, false);
			break;
		default:
			break;
		}
	}

	private void initMenuScreen() {
		// Only entry mode 1 builds the menu and opens state 23; other modes leave the state as it
		// is.
		switch (Screen.entryMode) {
		case 1:
			this.effects2 = new MainMenuScreen(Screen.width, Screen.height, 0, -30, true, false);
			this.resetMenu();
			Screen.state = 23;
			break;
		default:
			break;
		}
	}

}
