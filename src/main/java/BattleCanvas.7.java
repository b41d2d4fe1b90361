import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 战斗画布 — J2ME Canvas + Runnable
 *
 * 包含：
 *   - 地图与单元渲染
 *   - HUD 渲染
 *   - UI 面板 (帮助/关于)
 *   - 加载进度
 */
public final class BattleCanvas
        extends Canvas
        implements Runnable {

	public int battleTurn;

	public int mapSize;

	public int[] tileTypes;

	public byte[] tileData;

	public int[] frameDelays;

	public byte currentUnit;

	public byte attackerIndex;

	public byte mapPhase;

	public byte lastRow;

	public byte lastCol;

	public byte menuOffset2;

	public int[][][] mapGrid;

	public byte phase2;

	public int frameTimer;

	public byte turnCount;

	public int frameCounter;

	public byte cursorMode;

	public boolean[] activeFlags;

	public byte[][] teamSlots;

	public byte[] slotOrder;

	public byte[] slotStates;

	public Image background;

	public Image cursorImage;

	public String[] labelTexts;

	public Image[] frameImages;

	public Image[][] unitImages;

	public Image logoImage;

	public Image[] effectImages;

	public Image bottomButtonImage;

	public Image[] effectImages2;

	public Image[] iconImages;

	public Image bannerImage2;

	public Image[] moveImages;

	public GameMidlet midlet;

	public MapView mapView;

	public AiPlanner aiPlanner;

	public MapConfig mapConfig;

	public ScriptData input;

	public DialogBox dialog;

	public UnitConfig unitConfig;

	public MapLoader mapLoader;

	public StatusPanel statusPanel;

	public MessageBox messageBox;

	public UnitGroup[] units;

	public SelectionCursor selectionCursor;

	public BattleEngine battleEngine;

	public Effect[] effects;

	public CreditsScroller battleScreen;

	public GameState aiPlayer;

	public int activeA;

	public int activeB;

	public boolean loadFinished;

	public int[][] itemTable;

	public int actionCount;

	public String infoText;

	public int[][] attackRange;

	public int actionCount2;

	public String currentName;

	public int loadProgress;

	public byte battleMode;

	public byte[] teamOrder;

	public byte moveIndex;

	public boolean moveDone;

	public int frameIndex;

	public boolean gameOver;

	public int stageIndex;

	public int hoverIndex;

	public int[][] rangeTable;

	public int[] damageBuffer;

	public int[] effectIds;

	private int[][] attackPathA;

	private int[][] attackPathB;

	private byte[] selectedInfo;

	private short infoX;

	private short infoY;

	private byte targetTeam;

	private byte targetMember;

	private byte menuOffset;

	private byte[][] attackTargets2;

	private byte[][] moveRows;

	private int scriptIndex;

	private int plannedTarget;

	private int groupIndex;

	private byte[] aiAction;

	private byte targetSlot;

	public int[] attackResult;

	public byte errorUnit;

	public byte attackPower;

	public byte boomCount;

	public byte evadeRate;

	public byte counterRate;

	public boolean battleOver;

	private int[] scoresA;

	private int[] scoresB;

	private int scoreCount;

	private boolean scoresReset;

	public boolean audioOn;

	public Image[] fontImages;

	public byte[] fontStates;

	public byte totalDuration;

	public byte progressCount;

	public boolean exitRequested;

	public byte currentPlayer;

	public byte moveTargetCol;

	public byte moveStep;

	public int moveDistance;

	private boolean moveReady;

	private boolean moveCommitted;

	public byte focusRow;

	public byte focusCol;

	private void drawLoading(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, Screen.width, Screen.height);
		graphics.setColor(0xFFFF00);
		// The percent text is centred, and the bar below it scales 0..100 to 0..210 pixels. For
		// example, 50% gives a bar 105 pixels wide.
		graphics.drawString(loadProgress + "%", Screen.width / 2, Screen.height / 2, Graphics.HCENTER | Graphics.TOP);
		graphics.setColor(0xE0260C);
		graphics.drawRect(10, Screen.height / 2 + 18, 215, 9);
		graphics.drawRect(11, Screen.height / 2 + 17, 213, 11);
		// 进度条颜色随进度变亮
		graphics.setColor(30 + loadProgress * 2, 30 + loadProgress * 2, 30 + loadProgress * 2);
		graphics.fillRect(13, Screen.height / 2 + 20, loadProgress * 210 / 100, 6);
	}

	// 按进度分步加载，每次调用推进一步
	private void loadStep() {
		// The order of the cases matters. Resources and images are created at earlier progress
		// values, and the map and unit steps at 47, 65 and 89 use them, so moving a step to an
		// earlier value can hit objects that are still null.
		loading: switch (loadProgress) {
		case 0:
			System.gc();
			break;
		case 2:
			initResources();
			break;
		case 5:
			switch (Screen.loadTarget) {
			case 0:
				if (tileData[currentUnit] == 1) {
					aiAction = aiPlanner.plan(currentUnit, attackerIndex, targetTeam, targetMember);
				}
				break;
			case 1:
				turnCount = 1;
				midlet.scroller = null;
				resetUnits(false);
				initTurn();
				break;
			case 2:
				loadMenuImages();
				loadUnitImages();
				battleScreen = null;
				aiPlayer = null;
				break;
			case 5:
				// Explosion frames are loaded once and reused. The same lazy load in drawExplosion
				// covers paths that reach state 45 without passing this step. A failed frame
				// leaves a null slot in the array.
				if (effectImages == null) {
					effectImages = new Image[boomCount];
					for (int p = 0; p < effectImages.length; p++) {
						try {
							effectImages[p] = ResourceLoader.instance.loadImage("/boom/" + p + ".bin");
						} catch (IOException e) {
							System.out.println("机甲爆炸图片 异常");
							e.printStackTrace();
						}
					}
				}
				loadUnitImages();
				break;
			case 7:
				turnCount = 1;
				loadCreditsData();
				initCredits();
				break;
			case 9:
				loadMenuImages();
				break;
			}
			break;
		case 15:
			switch (Screen.loadTarget) {
			case 2:
				Screen.timer = 30;
				loadMapImages();
				break;
			case 5:
				loadMapImages();
				loadTileImages();
				System.gc();
				break;
			}
			break;
		case 23:
			switch (Screen.loadTarget) {
			case 0:
				if (input.scripts[scriptIndex][7] == 2) {
					runScriptedAction();
					break;
				}
				switch (aiAction[0]) {
				case -1:
					finishAiTurn(false);
					break;
				case 0:
					finishAiTurn(true);
					break;
				case 1:
					if (tileData[currentUnit] == 1) {
						plannedTarget = aiAction[1];
					}
					aiMove();
					break;
				case 2:
					aiAttack();
					break;
				case 3:
					units[targetTeam].stats[targetSlot][20] = 0;
					applyAiSupport();
					endAiAction();
					break;
				}
				break;
			case 2:
				loadTileImages();
				break;
			case 5:
				loadUnitImages();
				loadUiImages();
				loadFonts();
				System.gc();
				break;
			case 6:
				mapView = null;
				System.gc();
				releaseResources();
				break;
			case 9:
				resetBattle();
				midlet.scroller = new CreditsScroller(Screen.width, Screen.height);
				break;
			}
			break;
		case 33:
			switch (Screen.loadTarget) {
			case 2:
				loadUiImages();
				loadFonts();
				break;
			case 6:
				units = null;
				releaseUnits();
				loadEndingData();
				break;
			}
			break;
		case 47:
			switch (Screen.loadTarget) {
			case 2:
				System.gc();
				loadHud();
				break;
			case 5:
				if (mapGrid == null) {
					mapGrid = new int[4][30][47];
				}
				// The grid is allocated only when absent, as 4 layers of 30 by 47 cells. The
				// loader may hand back its own grid, so mapGrid is replaced with loader.grid. The
				// loader's reference is then cleared so only this canvas holds the grid.
				mapLoader.load(Screen.stage, mapGrid, unitConfig, mapConfig, tileData, false);
				mapGrid = mapLoader.grid;
				initMapState();
				initMapView();
				initAiState();
				mapSize = mapLoader.total;
				mapLoader.grid = null;
				updateView(false);
				System.gc();
				break;
			case 6:
				// The old score arrays are dropped before new ones are allocated. On a small heap
				// this lets the old arrays be collected first.
				scoreCount = 0;
				scoresA = null;
				scoresA = new int[4];
				scoresB = null;
				scoresB = new int[4];
				scoresReset = true;
				break;
			}
			break;
		case 65:
			switch (Screen.loadTarget) {
			case 2:
				// With the last argument true, this reloads into the existing mapGrid without
				// taking loader.grid. The view is then re-centred on the saved focus cell.
				mapLoader.load(Screen.stage, mapGrid, unitConfig, mapConfig, tileData, true);
				initMapState();
				initMapView();
				mapView.centerOn(focusRow, focusCol);
				mapLoader.grid = null;
				System.gc();
				break;
			case 5:
				mapSize = mapLoader.total;
				mapLoader.grid = null;
				updateView(false);
				System.gc();
				break;
			}
			break;
		case 78:
			switch (Screen.loadTarget) {
			case 2:
				loadEffects();
				System.gc();
				break;
			}
			break;
		case 89:
			switch (Screen.loadTarget) {
			case 0:
				GameMidlet.savedMenuIndex = midlet.menuIndex;
				applyMode();
				break;
			case 2:
				loadTeams();
				initTeams();
				initUnits();
				updateView(true);
				break;
			case 5:
				initUnits();
				loadTeams();
				initTeams();
				mapGrid = null;
				if (Screen.stage > 0) {
					loadStageData();
				}
				break;
			case 6:
				resetBattleState();
				currentUnit = 0;
				break;
			}
			System.gc();
			break;
		case 100: {
			byte nextState;
			switch (Screen.loadTarget) {
			case 0:
				nextState = 16;
				break;
			case 1:
				nextState = 33;
				break;
			case 2:
				System.gc();
				loadDialog();
				nextState = 14;
				break;
			case 5:
				loadDialog();
				Screen.state = 33;
				loadFinished = true;
				// Load targets 5 and 6 set the state directly and jump out of the outer switch.
				// This skips the shared assignment below, so nextState is never read uninitialised
				// on these paths.
				break loading;
			case 6:
				Screen.state = 33;
				Screen.stage++;
				loadFinished = true;
				break loading;
			case 7:
				nextState = 33;
				break;
			case 9:
				applyMode();
				nextState = 3;
				break;
			// An unlisted load target leaves Screen.state unchanged, but the progress counter
			// still wraps to 0 below.
			default:
				break loading;
			}
			Screen.state = nextState;
			break;
		}
		}
		// Each call advances the progress counter by exactly one, so a step keyed to a progress
		// value (0, 2, 5, 15, 23, 33, 47, 65, 78, 89, 100) runs once per load. After 100 the
		// counter wraps to 0, ready for the next load.
		loadProgress = loadProgress + 1 > 100 ? 0 : loadProgress + 1;
	}

	private void drawStatusBar(Graphics graphics) {
		GameState.fillArea(graphics, 0, Screen.height / 2 - 30, Screen.width, 60, 0x3CDFAA);
		if(fontImages != null) {
			// Only the first half of fontImages is treated as per-slot glyphs. State 0 draws the
			// glyph. State 1 moves the slot to 2 and counts it once in totalDuration. Any later
			// state draws images 4 onward.
			for (int p = 0;p < fontImages.length >> 1; p++) {
				if (fontStates[p] == 0) {
					graphics.drawImage(fontImages[p], 20 + p * 30, Screen.height / 2 - 10, 20);
				} else if (fontStates[p] == 1) {
					fontStates[p] = 2;
					totalDuration++;
				} else {
					for (int j = 4; j < fontImages.length; j++) {
						graphics.drawImage(fontImages[j], 20 + (j - 4) * 30, Screen.height / 2 - 10, 20);
					}
				}
			}
		}
		graphics.setColor(0xFFFFFF);
		for (int p = 0; p < 10; p++) {
			graphics.fillRect(8 + p * 17, Screen.height / 2 + 10, 8, 5);
		}
		graphics.setColor(0xFF0000);
		// progressCount red marks overlay the ten white slots, each 17 pixels apart.
		for (int p = 0; p < progressCount; p++) {
			graphics.fillRect(9 + p * 17, Screen.height / 2 + 9, 8, 5);
		}
	}

	private void renderScene(Graphics graphics) {
		mapView.paintMap(graphics);
		graphics.setColor(0);
		graphics.fillRect(0, Screen.height - 2,Screen.width,3);
		// The translation shifts world coordinates into screen space. Cells are 24 pixels, so a
		// view column of 3 moves drawing 72 pixels left, plus the scroll offset.
		graphics.translate(-mapView.viewCol * 24 + mapView.offsetX, -mapView.viewRow * 24
				+ mapView.offsetY);
		if(Screen.state != 33){
			switch (Screen.state) {
			case 31:
				drawPaths(graphics);
				drawMarker(graphics,mapView.selRow,mapView.selCol);
				break;
			case 32:
				drawYellowCells(graphics);//变黄色
				break;
			case 49:
				if(!moveReady){
					drawYellowCells(graphics);//变黄色
				}
				break;
			case 21:
				if(tileData[currentUnit] == 2) {
					drawYellowCells(graphics);//变黄色
				}
				break;
			}
		}
		if (audioOn) {
			drawBackground(graphics);
		}

		for (int i = 0; i < units.length; i++) {
			if (frameDelays[i] == 1) {
				units[i].render(graphics, i);
			}
		}

		if (Screen.state == 33) {
			switch (Screen.subState) {
			case 3:case 17:
				paintCursor(graphics);
				break;
			case 5:
				drawEffect(graphics);
				break;
			}
		} else {
			switch (Screen.state) {
			case 17:
				battleEngine.draw(graphics);
				break;
			case 37:
				battleOver = units[evadeRate].showMiss(graphics, counterRate);
				break;
			case 45:
				drawExplosion(graphics);
				break;
			case 36:
				// The move animation is drawn until it reports completion. If gameOver was set,
				// the moved unit's slot is kept for the explosion and the state switches to 45.
				if(!moveDone)
					moveDone = drawSelectedUnit(graphics,moveIndex,mapView.entryTable[frameIndex][6]);
				if(moveDone && gameOver){
					gameOver = false;
					errorUnit = currentUnit;
					attackPower = moveIndex;
					Screen.state = 45;
				}
				break;
			case 49:
				drawEffects(graphics);
				break;
			}
		}
		// This resets the translation to the origin plus one pixel down, so HUD drawing after this
		// uses screen coordinates.
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY() + 1);
		if (Screen.state == 33) {
			switch (Screen.subState) {
			case 2:
				mapView.paintCursorSprite(graphics, Screen.subState);
				drawOverlay(graphics);
				break;
			case 7:
				drawLeftButtonPlaceholderCall(graphics);
				break;
			case 15:
				drawLeftButtonPlaceholderCall(graphics);
				break;
			case 11:
				drawInfoPanel(graphics);
				break;
			}
		} else {
			mapView.paintCursorSprite(graphics, Screen.state);
			switch (Screen.state) {
			case 18:
				drawTurnInfo(graphics);
				break;
			case 34:
				drawHeader(graphics, infoX, infoY, (selectedInfo[1] == -1) ? false : true);
				drawOverlay2(graphics);
				break;
			case 13:
				drawInfoPanel(graphics);
				break;
			case 15:
				drawLeftButton(graphics);
				break;
			case 21:
				drawHeader(graphics, infoX, infoY, (selectedInfo[1] == -1) ? false : true);
				if(tileData[currentUnit] == 1) {
					mapView.paintCursorSprite(graphics,14);
				} else {
					mapView.paintCursorSprite(graphics,32);
				}
				break;
			case 27:
				drawHelpPanel(graphics);
				break;
			case 28:
				drawMenuPanel(graphics);
				break;
			case 29:
				drawAboutPanel(graphics);
				break;
			case 22:
				drawEndTurnMenu(graphics);
				break;
			case 23:
				drawPopupPanel(graphics);
				break;
			case 30:
				drawButtons(graphics,true,true,false);
				break;
			case 31:
				drawButtons(graphics,true,true,false);
				break;
			case 32:
				if(tileData[currentUnit] == 1) {
					drawButtons(graphics,true,true,false);
				}else {
					drawButtons(graphics,true,false,false);
				}
				break;
			case 40:
				drawSummary(graphics);
				break;
			case 46:
				GameState.fillArea(graphics,0,Screen.height/2 - 20,Screen.width,40,0x333333);
				graphics.setColor(0xFFFFFF);
				graphics.drawString("没有存档",Screen.width / 2,Screen.height / 2 - 5,Graphics.HCENTER | Graphics.TOP);
			// State 46 has no break, so after the no-save message it also runs the state 49
			// drawing below.
			case 49:
				if(moveReady)
					break;
				mapView.paintCursorSprite(graphics,32);
				drawButtons(graphics,true,true,false);
				break;
			case 48:
				drawStatusBar(graphics);
				break;
			case 50:
				drawWaitMessage(graphics);
				break;
			case 51:
				drawBattle(graphics);
				break;
			}
		}
		if (Screen.state == 14) {
			drawButtons(graphics, false, false, true);
		}
		// States 34 and 12 and sub-state 2 cover the bottom area with their own content, so the
		// status bar and logo are skipped for them.
		if (Screen.subState != 2 && Screen.state != 34 && Screen.state != 12) {
			drawBottomBar(graphics);
		}

		if(Screen.state == 32)
			drawDurability(graphics);
	}

	private void drawDurability(Graphics graphics) {
		graphics.setClip(0,Screen.height - 24,115,24);
		GameState.fillArea(graphics,0,Screen.height - 24,115,24,0);
		graphics.setColor(0xffffff);
		// groupIndex is 1-based here. menuOffset and menuOffset+1 index consecutive team and slot
		// entries of the selected target row, and stat 8 is shown as durability.
		graphics.drawString("耐久 "+(units[attackTargets2[groupIndex-1][menuOffset]].stats[attackTargets2[groupIndex-1][menuOffset+1]][8]),50,Screen.height - 20,Graphics.HCENTER | Graphics.TOP);
	}

	private static void drawWaitMessage(Graphics graphics) {
		GameState.fillArea(graphics, 0, Screen.height / 2 - 13, Screen.width, 26, 0x3D0A00);
		graphics.setColor(0xFFFFFF);
		graphics.drawString("请稍等", Screen.width / 2, Screen.height / 2 - 10, Graphics.HCENTER | Graphics.TOP);
	}

	private void drawEffects(Graphics graphics) {
		// While the move is being prepared, only the step image for moveStep (0..2) is drawn,
		// centred on the selected cell. The three images load on first use.
		if(moveReady) {
			if(moveImages == null) {
				moveImages = new Image[3];
				try {
					moveImages[0] = ResourceLoader.instance.loadImage("/10170026.bin");
					moveImages[1] = ResourceLoader.instance.loadImage("/10170025.bin");
					moveImages[2] = ResourceLoader.instance.loadImage("/10170024.bin");
				}catch (IOException e) {
					e.printStackTrace();
				}
			}
			graphics.drawImage(moveImages[moveStep],mapView.selCol * 24 + 12,mapView.selRow * 24 + 12,Graphics.VCENTER|Graphics.HCENTER);
			return;
		}
		
		if(moveCommitted) {
			// This runs once the damage display finishes. attackResult[0] takes the damage in
			// units of 50, for example 120 gives 2. Stat 9 of the attacker gains 10 times the
			// script's column-10 value before experience is applied.
			if(units[currentPlayer].showDamage(graphics,moveTargetCol,moveDistance,false)) {
				moveCommitted = false;
				exitRequested = false;
				attackResult[0] = moveDistance/50;
				units[currentUnit].stats[attackerIndex][9] += 10 * (input.scripts[groupIndex -1][10]);
				gainExperience();
				Screen.state = 14;
			}
		}
	}

	private void drawBottomBar(Graphics graphics) {
		mapView.paintStatusBar(graphics);
		graphics.drawImage(logoImage, 0, Screen.height - 25, 20);
	}
	
	private void drawExplosion(Graphics graphics) {
		if(effectImages == null) {
			effectImages = new Image[boomCount];
			for(int p = 0;p< effectImages.length;p++) {
				try {
					effectImages[p] = ResourceLoader.instance.loadImage("/boom/" + p + ".bin");
				} catch (IOException e) {
					System.out.println("机甲爆炸图片 异常");
					e.printStackTrace();
				}
			}
			phase2 = 0;
		}
		// phase2 is reset only when the frames are first loaded, so it must stay below boomCount
		// between loads.
		graphics.drawImage(effectImages[phase2],units[errorUnit].stats[attackPower][4] + 10,units[errorUnit].stats[attackPower][3],Graphics.HCENTER|Graphics.TOP);
	}

	private void drawOverlay2(Graphics graphics) {
		dialog.draw(graphics,Screen.width,Screen.height);
	}

	private void drawPaths(Graphics graphics) {
		// 绘制可选点
		if (attackPathA != null) {
			graphics.setColor(0x00ff00);
			for (int p = 0; p < attackPathA.length; p++) {
				graphics.fillRect(attackPathA[p][1] * 24 + 1, attackPathA[p][0] * 24 + 1, 22, 22);
			}
		}
		// 绘制移动路径
		graphics.setColor(0xffff00);
		if (attackPathB != null) {
			// Consecutive path cells are joined by 8-pixel-wide bars. Each bar starts at the upper
			// or left cell so that it spans both cell centres.
			for (int p = 0; p < attackPathB.length - 1; p++) {
				if(attackPathB[p][0] > attackPathB[p + 1][0]) {
					graphics.fillRect(attackPathB[p+1][1] * 24 + 8, attackPathB[p+1][0] * 24 + 8 , 8, 24);
				} else if (attackPathB[p][0] < attackPathB[p + 1][0]) {
					graphics.fillRect(attackPathB[p][1] * 24 + 8, attackPathB[p][0] * 24 + 16, 8, 24);
				} 
				if (attackPathB[p][1] > attackPathB[p + 1][1]) {
					graphics.fillRect(attackPathB[p+1][1] * 24 + 8, attackPathB[p+1][0] * 24 + 8, 24, 8);
				} else if (attackPathB[p][1] < attackPathB[p + 1][1]) {
					graphics.fillRect(attackPathB[p][1] * 24 + 16, attackPathB[p][0] * 24 + 8, 24, 8);
				}			
			}
		}
	}

	private void drawMarker(Graphics graphics, int row, int col) {
		// 绘制标记点
		if (mapView.walkable != null && mapView.walkable[row][col]) {
			graphics.drawImage(bannerImage2, col * 24, row * 24,
					Graphics.LEFT | Graphics.TOP);
		}
	}

	private void drawYellowCells(Graphics graphics) {
		if(moveRows == null)
			return;
		graphics.setColor(0xffff00);
		for (int p = 0; p < moveRows.length; p++) {
			graphics.fillRect(moveRows[p][1] * 24 + 1, moveRows[p][0] * 24 + 1, 22, 22);
		}
	}

	private void drawAboutPanel(Graphics graphics) {
		if(aiPlayer != null) {
			aiPlayer.drawPanel(graphics,23,"about",true);
			aiPlayer.needsRedraw = true;
			drawButtons(graphics,false,true,false);
		}
	}
	private void drawHelpPanel(Graphics graphics) {
		if(aiPlayer != null) {
			aiPlayer.drawPanel(graphics,22,"help" + aiPlayer.helpPage,true);
			aiPlayer.needsRedraw = true;
			drawButtons(graphics,false,true,false);
		}
	}

	private void drawMenuPanel(Graphics graphics) {
		if(aiPlayer != null){
			aiPlayer.drawPage(graphics);
			aiPlayer.needsRedraw = true;
			drawButtons(graphics,true,true,false);
		}
	}

	private void drawPopupPanel(Graphics graphics) {
		drawButtons(graphics,true,true,false);
		battleScreen.paint(graphics);
	}

	private void drawButtons(Graphics graphics,boolean showLeft,boolean showRight,boolean showBottom) {
		int y = Screen.height -25;
		if(showLeft)
			graphics.drawImage(background, 2, y, Graphics.LEFT|Graphics.BOTTOM);
		if(showRight)
			graphics.drawImage(cursorImage, Screen.width - 2, y, Graphics.RIGHT|Graphics.BOTTOM);
		if(showBottom)
			graphics.drawImage(bottomButtonImage, 0 , Screen.height - 24, Graphics.LEFT|Graphics.BOTTOM);
	}

	private void drawLeftButton(Graphics graphics) {
		drawButtons(graphics,true,false,false);
	}

	private void drawEndTurnMenu(Graphics graphics) {
		GameState.fillArea(graphics,0,0,100,55,0x111111);
		graphics.setColor(0x40C7D7);
		// The highlight moves 22 pixels per menu row, so cursorMode 0 and 1 line up with the two
		// labels at y 6 and 28.
		graphics.fillRect(5,cursorMode*22 + 4,90,24);
		setClampedColor(graphics,0xFFFFFF);
		graphics.drawString("结束回合",50,6,Graphics.HCENTER | Graphics.TOP);
		graphics.drawString("过关条件",50,28,Graphics.HCENTER | Graphics.TOP);
		drawButtons(graphics,true,true,false);
	}

	private void drawInfoPanel(Graphics graphics) {
		GameState.fillArea(graphics, 0, Screen.height  / 2 - 60, Screen.width, 60, 0x242A45);
		GameState.fillArea(graphics, 0, Screen.height  / 2 - 2, Screen.width, 60, 0x242A45);

		// Both info strings must contain a full-width colon. indexOf then returns -1, and
		// substring throws. The text before the colon is the red or green heading, and the text
		// after it is the white body.
		int index = infoText.indexOf("：");
		String part1 = infoText.substring(0, index);
		String part2 = infoText.substring(index + 1, infoText.length());
		graphics.setColor(0xff0000);
		graphics.drawString(part1, Screen.width / 2, Screen.height / 2 - 30,Graphics.HCENTER | Graphics.BOTTOM);
		setClampedColor(graphics, 0xFFFFFF);
		graphics.drawString(part2, Screen.width / 2, Screen.height / 2 - 10,Graphics.HCENTER | Graphics.BOTTOM);

		index = currentName.indexOf("：");
		part1 = currentName.substring(0, index);
		part2 = currentName.substring(index + 1, currentName.length());
		graphics.drawString(part2, Screen.width / 2, Screen.height / 2 + 45,Graphics.HCENTER | Graphics.BOTTOM);
		graphics.setColor(0x00ff00);
		graphics.drawString(part1, Screen.width / 2, Screen.height / 2 + 25,Graphics.HCENTER | Graphics.BOTTOM);

		drawButtons(graphics,true,false,false);
	}

	private void drawTurnInfo(Graphics graphics) {
		// 回合信息
		if (frameDelays[currentUnit] == 1) {
			GameState.fillArea(graphics, 0, Screen.height / 2 - 25, Screen.width, 50, tileTypes[currentUnit]);
			graphics.setColor(frameTimer);
			graphics.drawString("第 " + turnCount + " 回合", Screen.width / 2, Screen.height / 2,33);
			// A tileData value of 1 marks the player side, and any other value the computer side.
			// The same test picks the cursor sprite and button layout elsewhere.
			graphics.drawString(((tileData[currentUnit] == 1) ? "玩家行动" : "电脑行动"), Screen.width / 2, Screen.height / 2 + 18,33);
		}
	}
	
}
