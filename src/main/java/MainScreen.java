/*
 * Runs the world map and every menu opened from it. Each tick walks the hero on page 0 or plays
 * the curtain on pages 52 and 54, and paint and keyPressed switch on menuPage to draw and drive
 * the current page. Pages change through enterPage, and the menus share paging state with
 * BaseCanvas and GameState: slotCount, cursorIndex and GameState.rowPage/totalRows/visibleRows. A
 * mission starts in tryTrigger, from a trigger box or from talk, and runs as a dialog, travel,
 * battle, shop or save. finishMission marks a dialog, narration or won battle done and activates
 * the missions that follow it.
 */
import java.util.Vector;

// The world screen: the hero walks the map, meets people, enters trigger boxes that run missions (/bin/mis),
// travels between maps, fights, shops, saves; the pause menu (BaseCanvas pages -20..-27) and the party menu.
// StageData.kind is a mission's kind: 0 dialog, 1 narration (text rows /dis/md named by itemTable rows
// {text row, speaker, 0, portrait side}), 2 travel (exitX map, exitY arrival tile, lightLevel facing),
// 3 battle (enemyTable rows {monster}, exitY != 0: no escape), 4 shop (exitX stock), 5 save point.
// Dialogs, narrations and battles run once; then the missions named by wallTable rows {mission} become active.
public class MainScreen extends BaseCanvas {
	/**
	 * Built in the constructor; enterAt loads maps through it, and paintWorld moves its viewport
	 * to the camera.
	 */
	public static MapView mapView;
	// the current map
	public static LevelLoader stage;
	/**
	 * Set together with targetIndex by setFocus, to the index in stage.entries of the person
	 * spoken to; -1 means none.
	 */
	public static int selectedTarget = -1;
	public static int baseSlot, slotOffset;
	// list cursor, hero of the skill list, shop state
	public static int cursorIndex, heroIndex;
	/**
	 * True when the shop menu's row 0 was chosen; it picks the price in cost() and the list in
	 * openShop.
	 */
	public static boolean buyMode;
	/**
	 * menuMode is the shop's category or equipment group, menuTab the stock being bought from, and
	 * quantity stays in 1..99.
	 */
	public static int menuMode, menuTab, quantity;

	// the missions
	public StageData[] stages;
	public int targetIndex = -1;
	// the save slot chosen in the slot list
	public int saveSlot;
	// active missions, and their trigger boxes {map, x1, y1, x2, y2, mission}
	public Vector activeIds = new Vector();
	/**
	 * Each element is a fresh int[6] copy, so firedBox can match a box by identity; enteredBox is
	 * an index into this vector.
	 */
	public Vector activeBoxes = new Vector();
	/**
	 * Reset to -1 before each hero.update in walk; if it is still -1 afterwards, the firedBox
	 * latch is cleared.
	 */
	public int enteredBox = -1;
	public int mode;
	public Item[] characters;
	public Area[] areas = { new Area() };
	public Dialog dialog;
	/**
	 * The camera and hero position, copied just before a save.
	 */
	public short viewX, viewY, originX, originY;

	/**
	 * The direction key still held (-1 up, -2 down, -3 left, -4 right), or 0; it is cleared on
	 * release and whenever the hero is stopped.
	 */
	private int heldKey;
	/**
	 * The box whose mission fired last; tryTrigger ignores it until a tick passes with no box
	 * entered, so standing inside a box fires it only once.
	 */
	private int[] firedBox;
	/**
	 * The mission that is running, read by finishMission.
	 */
	private int mission = -1;
	/**
	 * The monsters of the battle started here; enter reads them when the battle returns.
	 */
	private PlayerCharacter[] foes;
	private int listCursor;
	private int partySel;
	/**
	 * The page to open once a hero is picked on page -101: -102..-105, or 14 for the skill shop.
	 */
	private byte nextPage;
	/**
	 * The exitX of the shop mission, copied into menuTab when buying starts.
	 */
	private int shopStock;
	private boolean upgrading;

	public MainScreen() {
		mapView = new MapView(this);
	}

	public void enter(GameCanvas host) {
		this.host = host;
		Hero hero = heroes[selectedHero];
		hero.state = 0;
		hero.setSpeed((byte) 4, true);
		mapView.createBuffer();
		// Centres the 208-pixel view on the hero's tile centre, clamped to the map: tileX 48 gives
		// 48+8-104 = -48, so 0; tileX 300 on a 320-pixel map gives 204, clamped to 320-208 = 112.
		Camera.cameraX = (short) Math.max(0, Math.min(hero.tileX + 8 - 104, stage.widthPx - 208));
		Camera.cameraY = (short) Math.max(0, Math.min(hero.tileY + 8 - 104, stage.heightPx - 208));
		loadImages(icons, new int[] { 0, 1, 5, 19, 26, 27, 28, 31, 32, 33, 34 }, "n");
		charSprites[1] = painter.loadRows("/dis/sn.x");
		transitionStep = 0;
		heldKey = 0;
		// Back from a battle, the battle counts as won only if every foe has stamina 0 or less.
		// foes is cleared so a later enter does not check again, and a lost battle leaves its
		// mission active.
		if (menuPage == 52 && foes != null) {
			boolean won = true;
			for (int k = 0; k < foes.length; k++) {
				won = won && foes[k].stamina <= 0;
			}
			foes = null;
			if (won) {
				finishMission();
			}
		}
	}

	public void leave() {
		stopMoving();
	}

	public void open(byte page, byte sub, boolean restore, boolean instant) {
		menuPage = sub;
	}

	public void setFocus(int target) {
		selectedTarget = target;
		targetIndex = target;
	}

	public void tick() {
		switch (menuPage) {
		case 54:
		case 52:
			// The curtain runs six ticks (transitionStep 1..6) before enterPage is called with
			// page 0.
			if (++transitionStep > 5) {
				enterPage(menuPage, (byte) 0, false, false);
			}
			break;
		case 0:
			walk();
			break;
		}
	}

	private void walk() {
		Hero hero = heroes[selectedHero];
		// A new step is chosen only when the hero stands exactly on the 16-pixel grid; between
		// tiles the current step carries on.
		if (hero.tileX % 16 == 0 && hero.tileY % 16 == 0) {
			hero.setActive((byte) 0, false);
			if (heldKey != 0) {
				hero.setDirection(heldKey == -1 ? (byte) 0 : heldKey == -4 ? (byte) 1 : heldKey == -2 ? (byte) 2 : (byte) 3);
				// Movement starts only when hasFreeNeighbor() returns false and no person on the
				// map collides with the hero.
				if (!hero.hasFreeNeighbor() && !blockedByNpc(hero)) {
					hero.setActive((byte) 1, false);
				}
			}
			hero.setAnimDirection((byte) -1, (byte) -1);
		}
		// Lets this tick's hero.update report whether a box was entered; see firedBox.
		enteredBox = -1;
		hero.update();
		if (enteredBox == -1) {
			firedBox = null;
		}
	}

	private boolean blockedByNpc(Hero hero) {
		for (int k = 0; k < stage.entries.length; k++) {
			if (hero.isCollidingWith(stage.entries[k])) {
				return true;
			}
		}
		return false;
	}

	public void paint() {
		if (pauseMenuShown) {
			paintPauseMenu();
			return;
		}
		switch (menuPage) {
		case 54:
		case 52:
			paintWorld();
			drawCurtainOpen();
			break;
		case 1:
			paintWorld();
			drawDialogBox();
			drawBlinkingArrow(1);
			break;
		case 2:
			drawNarration();
			break;
		case 3:
			drawSlotMenu(saveSlot);
			break;
		case -100:
			paintWorld();
			drawShopWindow(listCursor);
			break;
		case -101:
			drawPartyChoice(partySel, false);
			break;
		case -102:
			drawHeroStatus(partySel);
			break;
		case -103:
			drawEquipMenu(listCursor, partySel);
			break;
		case -104:
			drawSkillList(cursorIndex, heroes[party[partySel]], true);
			break;
		case -105:
		case -106:
		case 11:
			drawItemList(cursorIndex, menuPage != 11, buyMode, false);
			break;
		case -107:
			paintWorld();
			drawPartyMenu(partyIds.length > 0 ? listCursor + 1 : 0);
			break;
		case 10:
			paintWorld();
			drawShopMenu(listCursor, true, 34 + 19 * 4);
			break;
		case 12:
		case 13:
			paintWorld();
			drawFrame(icons[30], 0, 86, 208, 35, false);
			painter.drawAnchored(labelSprite, 104, 98, 5779200, 2);
			if (menuPage == 12) {
				drawArrow(3, 104, (byte) 0);
				drawArrow(193, 104, (byte) 1);
			}
			break;
		case 14:
			drawSkillShop(cursorIndex, heroes[party[partySel]]);
			break;
		default:
			paintWorld();
			break;
		}
	}

	// the map, its animated parts, the people and the hero
	public void paintWorld() {
		// Animated map parts are drawn first, then the people in entry order. The hero is drawn
		// just before the first person with a larger tileY, so that person covers the hero; if
		// there is none, the hero is drawn last.
		mapView.updateViewport(Camera.cameraX, Camera.cameraY);
		for (int k = 0; k < stage.anims.length; k++) {
			stage.anims[k].draw();
		}
		Hero hero = heroes[selectedHero];
		boolean heroDrawn = false;
		for (int k = 0; k < stage.entries.length; k++) {
			if (!heroDrawn && hero.tileY < stage.entries[k].tileY) {
				drawOnMap(hero);
				heroDrawn = true;
			}
			drawOnMap(stage.entries[k]);
		}
		if (!heroDrawn) {
			drawOnMap(hero);
		}
	}

	private void drawOnMap(Character unit) {
		// The sprite is anchored at the tile centre (+8). dirX picks the animation and dirY == 1
		// mirrors it, and the returned next tick is stored back so each paint advances the
		// animation.
		unit.stepAccumulator = SpriteBank.instance.draw(unit.tileX - Camera.cameraX + 8, unit.tileY - Camera.cameraY + 8, unit.imageId,
				unit.spriteId, unit.dirX, unit.stepAccumulator, unit.dirY == 1, true);
	}

	public void keyPressed(int key) {
		if (pauseMenuShown) {
			pauseMenuKeyPressed(key);
			return;
		}
		switch (menuPage) {
		case 0:
			if (key == -1 || key == -2 || key == -3 || key == -4) {
				heldKey = key;
			} else if (key == -6) {
				talk();
			} else if (key == -7) {
				stopMoving();
				showPauseMenu(true);
			}
			break;
		case 1:
		case 2:
			if (key == -6 || key == -7) {
				// On a dialog page, -6 or -7 first scrolls the text by one width while more
				// remains. It then moves to the next step, and after the last step it returns to
				// page 0 and finishes the mission.
				if (menuPage == 1 && scrollPos + textWidth < cursorSprite.length * 14) {
					scrollPos += textWidth;
				} else if (++dialog.step < dialog.lines.length) {
					showStep();
				} else {
					enterPage(menuPage, (byte) 0, false, false);
					finishMission();
				}
			}
			break;
		case 3:
			if (key == -1 || key == -2) {
				// Cycles three slots; adding 2 is one step back, so slot 0 goes up to 2.
				saveSlot = (saveSlot + (key == -1 ? 2 : 1)) % 3;
			} else if (key == -6) {
				// Snapshot of camera, position and facing taken before saveSlot writes the game.
				viewX = Camera.cameraX;
				viewY = Camera.cameraY;
				originX = heroes[selectedHero].tileX;
				originY = heroes[selectedHero].tileY;
				heroes[selectedHero].mapFacing = heroes[selectedHero].direction;
				saveSlot(saveSlot);
				initSlots();
				enterPage(menuPage, (byte) 0, false, false);
			} else if (key == -7) {
				enterPage(menuPage, (byte) 0, false, false);
			}
			break;
		case -100:
			if (key == -1 || key == -2) {
				// Adding length-1 steps back with wrap-around; row 0 goes up to the last row.
				listCursor = (listCursor + (key == -1 ? uiSprites[2].length - 1 : 1)) % uiSprites[2].length;
			} else if (key == -7) {
				enterPage(menuPage, (byte) 0, false, false);
			} else if (key == -6 && listCursor == 4) {
				buildPartyIds();
				listCursor = 0;
				enterPage(menuPage, (byte) -107, false, false);
			} else if (key == -6 && listCursor == 3) {
				filterEquips(true);
				showList();
				enterPage(menuPage, (byte) -105, false, false);
			} else if (key == -6) {
				nextPage = (byte) (-102 - listCursor);
				partySel = 0;
				enterPage(menuPage, (byte) -101, false, false);
			}
			break;
		case -101:
			if (key == -1 || key == -2) {
				partySel = (partySel + (key == -1 ? partyCount - 1 : 1)) % partyCount;
			} else if (key == -7 && nextPage == 14) {
				openShopMenu();
			} else if (key == -7) {
				enterPage(menuPage, nextPage == -105 ? (byte) -105 : (byte) -100, false, false);
			} else if (key == -6) {
				choose(heroes[party[partySel]]);
			}
			break;
		case -102:
			if (key == -7) {
				enterPage(menuPage, (byte) -101, false, false);
			}
			break;
		case -103:
			equipKey(key);
			break;
		case -104:
		case 14:
			if (key == -7) {
				enterPage(menuPage, (byte) -101, false, false);
			} else if (key == -6 && menuPage == 14) {
				buySkillLevel(heroes[party[partySel]]);
			} else {
				heroIndex = party[partySel];
				navigateSkills(key);
			}
			break;
		case -105:
			if (key == -7) {
				enterPage(menuPage, (byte) -100, false, false);
			} else if (key == -6 && pendingItem != null && pendingItem.type != 14) {
				nextPage = -105;
				partySel = 0;
				enterPage(menuPage, (byte) -101, false, false);
			} else {
				navigateMenu(key);
			}
			break;
		case -106:
			if (key == -7) {
				enterPage(menuPage, (byte) -103, false, false);
			} else if (key == -6 && pendingItem != null) {
				GameState.activeHero = heroes[party[partySel]];
				swapEquip(pendingItem);
				menuRows = heroEquipment(GameState.activeHero);
				enterPage(menuPage, (byte) -103, false, false);
			} else {
				navigateMenu(key);
			}
			break;
		case -107:
			if ((key == -1 || key == -2) && partyIds.length > 0) {
				listCursor = (listCursor + (key == -1 ? partyIds.length - 1 : 1)) % partyIds.length;
			} else if (key == -7) {
				// The cursor goes back to the party row of page -100.
				listCursor = 4;
				enterPage(menuPage, (byte) -100, false, false);
			} else if (key == -6 && partyIds.length > 0) {
				startGame(partyIds[listCursor]);
			}
			break;
		case 10:
			if (key == -1 || key == -2) {
				// Four rows: 0 buy, 1 sell, 2 upgrade, 3 skill shop. Buying starts in category 4
				// and the others in group 0, and openShop(-5) builds the list without moving.
				listCursor = (listCursor + (key == -1 ? 3 : 1)) % 4;
			} else if (key == -7) {
				enterPage(menuPage, (byte) 0, false, false);
			} else if (key == -6 && listCursor == 3) {
				nextPage = 14;
				partySel = 0;
				enterPage(menuPage, (byte) -101, false, false);
			} else if (key == -6) {
				buyMode = listCursor == 0;
				upgrading = listCursor == 2;
				menuTab = shopStock;
				menuMode = buyMode ? 4 : 0;
				openShop(-5);
				enterPage(menuPage, (byte) 11, false, false);
			}
			break;
		case 11:
			if (key == -7) {
				openShopMenu();
			} else if (key == -6 && pendingItem != null) {
				quantity = 1;
				labelSprite = painter.fromNumber(quantity);
				enterPage(menuPage, (byte) 12, false, false);
			} else {
				openShop(key);
			}
			break;
		case 12:
			adjustQuantity(key);
			if (key == -7) {
				enterPage(menuPage, (byte) 11, false, false);
			} else if (key == -6) {
				enterPage(menuPage, (byte) 13, false, false);
			}
			break;
		case 13:
			// The check uses the total for quantity items; selling never takes this branch.
			if (key == -6 && (buyMode || upgrading) && Hero.credits < cost() * quantity) {
				enterPage(menuPage, (byte) 0, false, false);
				startGame((byte) 1);
			} else if (key == -6 || key == -7) {
				// confirmPurchase ignores -7, so cancelling returns to the list with no trade.
				confirmPurchase(key);
				openShop(-5);
				enterPage(menuPage, (byte) 11, false, false);
			}
			break;
		}
	}

	// after the hero is chosen in the party menu or the skill shop
	private void choose(Hero hero) {
		cursorIndex = 0;
		switch (nextPage) {
		case -102:
			statValues = heroStats(hero);
			enterPage(menuPage, nextPage, false, false);
			break;
		case -103:
			listCursor = 0;
			menuRows = heroEquipment(hero);
			labelSprite = describeItem(hero.equipItems[0]);
			enterPage(menuPage, nextPage, false, false);
			break;
		case -104:
		case 14:
			slotCount = 6;
			GameState.rowPage = 0;
			// Pages are (n-1)/slotCount+1, at least one: 13 skills with 6 per page give 12/6+1 = 3
			// pages and 6 visible rows. With no skills there is 1 page and 0 rows.
			GameState.totalRows = Math.max(hero.skillCount - 1, 0) / slotCount + 1;
			GameState.visibleRows = Math.min(hero.skillCount, slotCount);
			enterPage(menuPage, nextPage, false, false);
			break;
		case -105:
			Vector targets = new Vector();
			targets.addElement(hero);
			// The chosen item is used on this one hero, and the list is rebuilt because the
			// inventory may have changed.
			applyItem(targets, pendingItem);
			filterEquips(true);
			showList();
			enterPage(menuPage, (byte) -105, false, false);
			break;
		}
	}

	private void equipKey(int key) {
		Hero hero = heroes[party[partySel]];
		if (key == -1 || key == -2) {
			// Four equipment slots wrap around; the label shows the first stat bonus of the item
			// in the slot.
			listCursor = (listCursor + (key == -1 ? 3 : 1)) % 4;
			labelSprite = describeItem(hero.equipItems[listCursor]);
		} else if (key == -7) {
			enterPage(menuPage, (byte) -101, false, false);
		} else if (key == -6) {
			// Fills the list with the hero's candidates for this slot; page -106 then swaps one
			// in.
			fillList(party[partySel], listCursor, true);
			showList();
			enterPage(menuPage, (byte) -106, false, false);
		}
	}

	// the list paging of filteredItems, from its first row
	private void showList() {
		slotCount = 7;
		GameState.rowPage = 0;
		cursorIndex = 0;
		// With 15 items and 7 per page: 14/7+1 = 3 pages and 7 visible rows. navigateMenu(0) then
		// picks the first row as pendingItem.
		GameState.totalRows = Math.max(filteredItems.size() - 1, 0) / slotCount + 1;
		GameState.visibleRows = Math.min(filteredItems.size(), slotCount);
		navigateMenu(0);
	}

	// the person the hero faces answers with the mission its map's key table names for it
	private void talk() {
		Hero hero = heroes[selectedHero];
		// The tile in front of the hero: with 20 columns, tile 45 facing up (direction 0) gives
		// 45+0-20 = 25.
		int front = hero.tileIndex + Direction.dirDx[hero.direction] + Direction.dirDy[hero.direction] * stage.columns;
		for (int k = 0; k < stage.entries.length; k++) {
			// The row of key table stageId for person k; column 1 holds its mission, and a
			// negative value means nothing happens.
			int row = GameState.keyTables[stage.stageId].indexOf((short) k);
			if (stage.entries[k].tileIndex == front && row >= 0 && GameState.keyTables[stage.stageId].entries[row][1] >= 0) {
				setFocus(k);
				tryTrigger(GameState.keyTables[stage.stageId].entries[row][1]);
				return;
			}
		}
	}

	public void activate(int id) {
		// Nothing stops an id being added twice; finishMission checks activeIds before it
		// activates a follow-up.
		activeIds.addElement(new Integer(id));
		for (int k = 0; k < stages[id].spawnTable.length; k++) {
			int[] box = new int[6];
			for (int j = 0; j < 6; j++) {
				box[j] = stages[id].spawnTable[k][j];
			}
			activeBoxes.addElement(box);
		}
	}

	public void tryTrigger(int id) {
		// Missions start only from the plain map page. When called from a box, the firedBox latch
		// blocks the box that already fired.
		if (menuPage != 0) {
			return;
		}
		if (enteredBox >= 0) {
			if (activeBoxes.elementAt(enteredBox) == firedBox) {
				return;
			}
			firedBox = (int[]) activeBoxes.elementAt(enteredBox);
		}
		stopMoving();
		mission = id;
		StageData data = stages[id];
		switch (data.kind) {
		case 0:
		case 1:
			dialog = new Dialog();
			dialog.entries = data.itemTable;
			dialog.lines = new int[data.itemTable.length][][];
			for (int k = 0; k < dialog.lines.length; k++) {
				dialog.lines[k] = painter.wrapText(monsterSprites[1][data.itemTable[k][0]], 198);
			}
			showStep();
			enterPage(menuPage, data.kind == 0 ? (byte) 1 : (byte) 2, false, false);
			break;
		case 2:
			mapX = data.exitX;
			mapY = data.exitX;
			arrivalTile = data.exitY;
			arrivalFacing = data.lightLevel;
			// Travel reloads this screen with page 54, so enter runs again and the curtain opens
			// before tick returns to page 0.
			host.loadingScreen.switchScene(this, this, (byte) 54);
			break;
		case 3:
			startBattle(data);
			break;
		case 4:
			shopStock = data.exitX;
			openShopMenu();
			break;
		case 5:
			initSlots();
			saveSlot = 0;
			enterPage(menuPage, (byte) 3, false, false);
			break;
		}
	}

	private void openShopMenu() {
		listCursor = 0;
		slotCount = 4;
		enterPage(menuPage, (byte) 10, false, false);
	}

	private void showStep() {
		setText(monsterSprites[1][dialog.entries[dialog.step][0]], 172, 3);
	}

	// a dialog, narration or won battle is over: the mission is done and its follow-ups become active
	private void finishMission() {
		StageData data = stages[mission];
		// Travel, shop and save missions are never marked done, so they stay active and can fire
		// again.
		if (data.kind == 2 || data.kind > 3) {
			return;
		}
		data.state = 1;
		int index = activeIds.indexOf(new Integer(mission));
		if (index >= 0) {
			activeIds.removeElementAt(index);
		}
		// Walks backwards so removing an element does not skip the next one.
		for (int k = activeBoxes.size() - 1; k >= 0; k--) {
			if (((int[]) activeBoxes.elementAt(k))[5] == mission) {
				activeBoxes.removeElementAt(k);
			}
		}
		if (data.trapCount >= 0) {
			// Person goalX in key table trapCount gets mission -1, which talk treats as no
			// mission.
			GameState.keyTables[data.trapCount].setPrimary(data.goalX, (short) -1, (byte) -1);
		}
		for (int k = 0; k < data.wallTable.length; k++) {
			int next = data.wallTable[k][0];
			// A follow-up is activated only if it is not done and not already active. Its person
			// then gets the follow-up's id as mission.
			if (stages[next].state == 0 && activeIds.indexOf(new Integer(next)) < 0) {
				activate(next);
				if (stages[next].trapCount >= 0) {
					GameState.keyTables[stages[next].trapCount].setPrimary(stages[next].goalX, (short) next, (byte) (stages[next].goalY - 1));
				}
			}
		}
	}

	// the monsters of enemyTable against the party, through the loading screen
	private void startBattle(StageData data) {
		BattleScreen battle = host.battleScreen;
		foes = new PlayerCharacter[data.tileSet];
		for (int k = 0; k < foes.length; k++) {
			foes[k] = new PlayerCharacter();
			foes[k].index = data.enemyTable[k][0];
			// Foes stand on leftAnchors and heroes on rightAnchors, each chosen by the number of
			// units on that side.
			foes[k].pixelX = foes[k].homeX = BattleScreen.leftAnchors[foes.length - 1][k][0];
			foes[k].pixelY = foes[k].homeY = BattleScreen.leftAnchors[foes.length - 1][k][1];
			foes[k].popupRow = k;
		}
		battle.playerUnits = foes;
		battle.enemyUnits = new Camera[partyCount];
		for (int k = 0; k < partyCount; k++) {
			Camera hero = (Camera) heroes[party[k]];
			hero.inBattle = true;
			hero.pixelX = hero.homeX = BattleScreen.rightAnchors[partyCount - 1][k][0];
			hero.pixelY = hero.homeY = BattleScreen.rightAnchors[partyCount - 1][k][1];
			hero.popupRow = k;
			battle.enemyUnits[k] = hero;
		}
		// Tile and facing to return to after the battle.
		heroes[selectedHero].savedTile = heroes[selectedHero].tileIndex;
		heroes[selectedHero].savedFacing = heroes[selectedHero].direction;
		// A nonzero exitY turns autoSelect off.
		BattleScreen.autoSelect = data.exitY == 0;
		host.loadingScreen.switchScene(this, battle, (byte) 0);
	}

	public void keyReleased(int key) {
		if (key == heldKey) {
			heldKey = 0;
		}
	}

	// loads the map and its people
	public void enterAt(int mapId, int npcSet) {
		LevelLoader previous = stage;
		mapView.mapData = null;
		mapView.loadMap(mapId, npcSet);
		stage = mapView.mapData;
		// The map left behind is kept as pendingGroup, so its sprites can be released.
		stage.pendingGroup = previous;
	}

	// the pause menu stands the hero still
	public void refresh() {
		stopMoving();
	}

	public void stopMoving() {
		heldKey = 0;
		heroes[selectedHero].setActive((byte) 0, true);
	}

	public void clearPath() {
		heroes[selectedHero].routeNodes = null;
	}

	// the shop list: to buy, the stock of menuTab in category menuMode (left/right: other category);
	// to sell or upgrade, the inventory's equipment of group menuMode
	public void openShop(int key) {
		// Buying has 8 categories and the other lists 4 groups; left and right wrap through them.
		// -5 only rebuilds the list, and any other key just moves the cursor.
		int groups = buyMode ? 8 : 4;
		if (key == -3 || key == -4) {
			menuMode = (menuMode + (key == -3 ? groups - 1 : 1)) % groups;
		} else if (key != -5) {
			navigateMenu(key);
			return;
		}
		if (buyMode) {
			filterPotions(menuTab, menuMode);
		} else {
			fillList(upgrading ? heroes.length + 2 : heroes.length, menuMode, true);
		}
		showList();
	}

	public void navigateMenu(int key) {
		navigateRows(key, filteredItems.size());
		pendingItem = null;
		if (GameState.visibleRows > 0) {
			// The flat index is page * slotCount + cursor: page 1, 7 per page, cursor 2 gives
			// element 9.
			pendingItem = (Item) filteredItems.elementAt(GameState.rowPage * slotCount + cursorIndex);
			levelSprites = new int[][] { describeItem(pendingItem), GameData.subtitles[pendingItem.id] };
		}
	}

	public void navigateSkills(int key) {
		navigateRows(key, heroes[heroIndex].skillCount);
	}

	// up/down: row on the page; left/right: page
	private void navigateRows(int key, int count) {
		if (key == -3 || key == -4) {
			// Left and right wrap through the pages, e.g. page 0 left goes to the last page.
			GameState.rowPage = (GameState.rowPage + (key == -3 ? GameState.totalRows - 1 : 1)) % GameState.totalRows;
		}
		// Rows on this page: 15 items, 7 per page, page 2 gives min(7, 15-14) = 1.
		GameState.visibleRows = Math.max(0, Math.min(slotCount, count - GameState.rowPage * slotCount));
		if (GameState.visibleRows > 0 && (key == -1 || key == -2)) {
			cursorIndex = (cursorIndex + (key == -1 ? GameState.visibleRows - 1 : 1)) % GameState.visibleRows;
		}
		// Keeps the cursor on the page; with no rows it becomes max(0, -1) = 0.
		cursorIndex = Math.max(0, Math.min(cursorIndex, GameState.visibleRows - 1));
	}

	public void adjustQuantity(int key) {
		if (key == -3 || key == -1) {
			quantity = Math.max(1, quantity - 1);
		} else if (key == -4 || key == -2) {
			quantity = Math.min(99, quantity + 1);
		}
		labelSprite = painter.fromNumber(quantity);
		// Confirming shows the total price in place of the count.
		if (key == -6 || key == -5) {
			labelSprite = painter.fromNumber(cost() * quantity);
		}
	}

	private int cost() {
		if (buyMode) {
			return pendingItem.price;
		}
		// Upgrading costs price times the next level: price 100 at level 2 costs 300. Selling pays
		// expShare.
		return upgrading ? pendingItem.price * (pendingItem.level + 1) : pendingItem.expShare;
	}

	// buys, sells or upgrades quantity of the chosen item
	public void confirmPurchase(int key) {
		if (key != -6 && key != -5) {
			return;
		}
		// Stops at the first unit that can't be paid for or isn't held, and the units already
		// traded stay done. Each upgrade raises pendingItem.level, so with price 100 from level 2,
		// two upgrades cost 300 and then 400, up to level 9.
		for (int k = 0; k < quantity; k++) {
			if (buyMode) {
				if (Hero.credits < pendingItem.price) return;
				Hero.credits -= pendingItem.price;
				addItem(pendingItem.id, pendingItem.level);
			} else if (upgrading) {
				if (Hero.credits < cost() || pendingItem.level >= 9 || !hasItem(pendingItem)) return;
				Hero.credits -= cost();
				removeItemByIds(pendingItem.id, pendingItem.level);
				addItem(pendingItem.id, pendingItem.level + 1);
				pendingItem.level++;
			} else {
				if (!hasItem(pendingItem)) return;
				Hero.credits += pendingItem.expShare;
				removeItem(pendingItem);
			}
		}
	}

	// the skill shop: the chosen skill one level up, paid in skill points
	private void buySkillLevel(Hero hero) {
		int[] skill = hero.actions[cursorIndex + GameState.rowPage * slotCount];
		// skill[1] is the skill's level: type price 50 at level 3 costs 150 points. Levels stop at
		// 9.
		int price = itemTypes[skill[0]].price * skill[1];
		if (GameState.visibleRows > 0 && skill[1] < 9 && Hero.money >= price) {
			Hero.money -= price;
			skill[1]++;
		}
	}

	// the item's first stat bonus, as "name+value"
	public int[] describeItem(Item item) {
		// The order matches the labels in uiSprites[9]; slot 2 is always 0, so its label is never
		// used. Returns an empty array when the item has no bonus.
		int[] values = { item.hp, item.mp, 0, item.atk, item.def, item.mdef, item.spd, item.intStat, item.wis };
		for (int k = 0; k < values.length; k++) {
			if (values[k] != 0) {
				return painter.concat(painter.concat(uiSprites[9][k], new int[] { 10 }), painter.fromNumber(values[k]));
			}
		}
		return new int[0];
	}
}
