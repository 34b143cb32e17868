import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScene extends BaseCanvas {

	public GameScene() {
		// Level 3 marks this loading scene; enterTargetScene starts no music for it.
		level = 3;
		ofCursor = 0;
		osCursor = 0;
		opCursor = 0;
		// This array is built only for its length and is replaced at once by the shuffled list.
		opIndices = new int[painter.loadRows("/dis/op.x").length];
		opIndices = GameCanvas.shuffledIndices(opIndices.length);
		osIndices = new int[painter.loadRows("/dis/os.x").length];
		osIndices = GameCanvas.shuffledIndices(osIndices.length);
		ofIndices = new int[painter.loadRows("/dis/of.x").length];
		ofIndices = GameCanvas.shuffledIndices(ofIndices.length);
	}

	public void enter(GameCanvas host) {
		this.host = host;
	}

	public boolean switchScene(BaseCanvas source, BaseCanvas target, byte menuPage) {
		// A null target leaves all state untouched and reports failure.
		if (target == null) {
			return false;
		}
		// Level 0 takes its caption from os.x, level 1 from op.x and level 2 from of.x. Any other
		// level leaves extraSprites unchanged.
		switch (target.level) {
		case 0:
			if (osCursor >= osIndices.length) {
				osIndices = GameCanvas.shuffledIndices(osIndices.length);
				osCursor = 0;
			}
			// Rows are taken through a shuffled list that is reshuffled only after every row has
			// been used, so no row repeats within a pass. The list holds one-based values, hence
			// the minus one.
			extraSprites = painter.wrapText(painter.loadRows("/dis/os.x")[osIndices[osCursor++] - 1], 198);
			break;
		case 1:
			if (opCursor >= opIndices.length) {
				opIndices = GameCanvas.shuffledIndices(opIndices.length);
				opCursor = 0;
			}
			extraSprites = painter.wrapText(painter.loadRows("/dis/op.x")[opIndices[opCursor++] - 1], 198);
			break;
		case 2:
			if (ofCursor >= ofIndices.length) {
				ofIndices = GameCanvas.shuffledIndices(ofIndices.length);
				ofCursor = 0;
			}
			extraSprites = painter.wrapText(painter.loadRows("/dis/of.x")[ofIndices[ofCursor++] - 1], 198);
			break;
		}
		previousScene = source;
		targetScene = target;
		targetScene.menuPage = menuPage;
		if (previousScene != null) {
			previousScene.leave();
		}
		int selectArray[] = { 0, 1 };
		loadImages(buttons, selectArray, "l");
		GameCanvas.currentScreen = this;
		paused = false;
		cursorX = 0;
		return true;
	}

	// runs one loading step per call; returns false once all steps are done
	private boolean runPhase() {
		// phase is incremented before the switch, so the first call runs step 1 and the call after
		// the last step falls through and returns false. That is step 6 for level 0, step 7 for
		// level 2 and step 4 for level 1.
		phase++;
		if (targetScene.level == 0) {
			switch (phase) {
			case 1:
				for (int i = 0; i < heroes.length; i++) {
					if (heroes[i].recruited || i == selectedHero) {
						SpriteBank.instance.load("/s/" + heroes[i].imageId + ".png",
								"/s/" + heroes[i].spriteId + ".sprite",
								heroes[i].imageId, heroes[i].spriteId);
					}
				}
				return true;
			case 2:
				// load MAN frame of current stage only
				if (previousScene != null && previousScene.level == 2 && targetScene.level != 1) {
					DataInputStream is = new DataInputStream(
							getClass().getResourceAsStream("/man/" + MainScreen.stage.stageId + ".ff"));
					try {
						// Two bytes and a short of header are skipped before the tile count.
						is.readByte();
						is.readByte();
						is.readShort();
						short count = is.readShort();
						// purge pools
						AnimatedSprite.tileImages = null;
						AnimatedSprite.tileImages = new Image[count];
						for (int i = 0; i < count; i++) {
							short id = is.readShort();
							AnimatedSprite.tileImages[i] = loadImage("/mg/" + id + ".png");
						}
						count = is.readShort();
						AnimatedSprite.frameImages = null;
						AnimatedSprite.frameImages = new Image[count];
						for (int i = 0; i < count; i++) {
							byte tileCount = is.readByte();
							for (int j = 0; j < tileCount; j++) {
								is.readShort();
							}
							// Only frames whose first entry equals blankIndex get their own image,
							// sized by entries 3 and 4. The tile ids listed for each frame are
							// skipped.
							if (AnimatedSprite.frameData[i][0] == LevelLoader.blankIndex) {
								AnimatedSprite.frameImages[i] = Image.createImage(AnimatedSprite.frameData[i][3],
										AnimatedSprite.frameData[i][4]);
								Graphics g = AnimatedSprite.frameImages[i].getGraphics();
								// Frames with fewer than six tiles copy the whole tile at a
								// negative offset. The rest copy a region using the transform in
								// entry 5.
								if (tileCount < 6) {
									g.drawImage(AnimatedSprite.tileImages[AnimatedSprite.frameData[i][0]], -AnimatedSprite.frameData[i][1],
											-AnimatedSprite.frameData[i][2], 0);
								} else {
									g.drawRegion(AnimatedSprite.tileImages[AnimatedSprite.frameData[i][0]], AnimatedSprite.frameData[i][1],
											AnimatedSprite.frameData[i][2], AnimatedSprite.frameData[i][3], AnimatedSprite.frameData[i][4],
											AnimatedSprite.frameData[i][5], 0, 0, 0);
								}
							}
						}
						// The composed frames now hold their own pixels, so the blank tile is
						// dropped once every frame is drawn.
						AnimatedSprite.tileImages[LevelLoader.blankIndex] = null;
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					// gameLoaded suppresses repositioning for exactly one load and is cleared
					// here.
					if (!gameLoaded) {
						host.worldScreen.enterAt(mapX, mapY);
						heroes[selectedHero].placeAt(arrivalTile, arrivalFacing);
						if (previousScene != null && MainScreen.stage.pendingGroup != null) {
							// release entity assets from previous stage
							for (int i = 0; i < MainScreen.stage.pendingGroup.entries.length; i++) {
								SpriteBank.instance.unload(MainScreen.stage.pendingGroup.entries[i].imageId,
										MainScreen.stage.pendingGroup.entries[i].spriteId);
							}
							// Cleared so the same group is not unloaded again on a later load.
							MainScreen.stage.pendingGroup = null;
						}
					} else {
						gameLoaded = false;
					}
				}
				return true;
			case 3:
				MainScreen.stage.release();
				return true;
			case 4:
				if (MainScreen.stage.extraGroup != null) {
					for (int i = 0; i < MainScreen.stage.extraGroup.entries.length; i++) {
						SpriteBank.instance.load("/s/" + MainScreen.stage.extraGroup.entries[i].imageId + ".png",
								"/s/" + MainScreen.stage.extraGroup.entries[i].spriteId + ".sprite",
								MainScreen.stage.extraGroup.entries[i].imageId, MainScreen.stage.extraGroup.entries[i].spriteId);
					}
				}
				return true;
			case 5:
				int assetIds[] = { 3, 30 };
				loadImages(icons, assetIds, "n");
				SpriteBank.instance.load("/s/399.png", "/s/399.sprite", 399,
						399);
				return true;
			}
		} else if (targetScene.level == 2) {
			switch (phase) {
			case 1:
				// free previously used assets
				if (AnimatedSprite.tileImages != null) {
					for (int i = 0; i < AnimatedSprite.tileImages.length; i++) {
						AnimatedSprite.tileImages[i] = null;
					}
				}
				if (AnimatedSprite.frameImages != null) {
					for (int i = 0; i < AnimatedSprite.frameImages.length; i++) {
						AnimatedSprite.frameImages[i] = null;
					}
				}
				return true;
			case 2:
				loadMonsters(host.battleScreen.playerUnits);
				return true;
			case 3:
				loadSprites();
				return true;
			case 4:
				for (int i = 0; i < 8; i++) {
					if (numbers[i] == null) {
						numbers[i] = BaseCanvas.loadImage("/b/" + i + ".png");
					}
				}
				charSprites[1] = painter.loadRows("/dis/sn.x");
				return true;
			case 5:
				int selectArray[] = { 0, 1, 4, 5, 19, 26, 27, 28, 29, 30, 31, 32, 33 };
				for (int i = 0; i < selectArray.length; i++) {
					if (icons[selectArray[i]] == null) {
						icons[selectArray[i]] = BaseCanvas.loadImage("/n/" + selectArray[i] + ".png");
					}
				}
				return true;
			case 6:
				// background
				switch (MainScreen.stage.stageId) {
				case 16:
				case 17:
				case 20:
				case 42:
				case 43:
				case 44:
				case 45:
				case 46:
				case 47:
					if (host.battleScreen.background == null) {
						host.battleScreen.background = BaseCanvas.loadImage("/bg/5.png");
					}
					break;
				case 5:
				case 8:
				case 9:
				case 13:
					if (host.battleScreen.background == null) {
						host.battleScreen.background = BaseCanvas.loadImage("/bg/0.png");
					}
					break;
				case 35:
				case 36:
				case 37:
				case 38:
					if (host.battleScreen.background == null) {
						host.battleScreen.background = BaseCanvas.loadImage("/bg/3.png");
					}
					break;
				case 34:
				case 39:
				case 40:
				case 41:
					if (host.battleScreen.background == null) {
						host.battleScreen.background = BaseCanvas.loadImage("/bg/4.png");
					}
					break;
				case 14:
				case 15:
					if (host.battleScreen.background == null) {
						host.battleScreen.background = BaseCanvas.loadImage("/bg/1.png");
					}
					break;
				case 1:
				case 2:
				case 6:
				case 7:
				case 10:
				case 11:
				case 12:
				case 18:
					if (host.battleScreen.background == null) {
						host.battleScreen.background = BaseCanvas.loadImage("/bg/2.png");
					}
					break;
				}
				return true;
			}
		} else if (targetScene.level == 1) {
			if (phase == 1) {
				// create new sprites
				for (int i = 0; i < charSprites.length; i++) {
					charSprites[i] = painter.loadRows("/f/dialogName");
				}
				// free previously used assets
				if (AnimatedSprite.tileImages != null) {
					for (int i = 0; i < AnimatedSprite.tileImages.length; i++) {
						AnimatedSprite.tileImages[i] = null;
					}
				}
				if (AnimatedSprite.frameImages != null) {
					for (int i = 0; i < AnimatedSprite.frameImages.length; i++) {
						AnimatedSprite.frameImages[i] = null;
					}
				}
				return true;
			} else if (phase == 2) {
				// The set 1 to 4 is loaded only when slot 1 is empty. The next step fills any of 2
				// to 4 still missing.
				if (backgrounds[1] == null) {
					//background
					int selectArray[] = { 1, 2, 3, 4 };
					loadImages(backgrounds, selectArray, "sm");
				}
				return true;
			} else if (phase == 3) {
				int selectArray[] = { 2, 3, 4 };
				for (int i = 0; i < selectArray.length; i++) {
					if (backgrounds[selectArray[i]] == null) {
						backgrounds[selectArray[i]] = BaseCanvas.loadImage("/sm/" + selectArray[i] + ".png");
					}
				}
				return true;
			}
		}
		return false;
	}

	public void loadSprites() {
		// Only party members flagged inBattle get sprites, while every battle unit is loaded.
		for (int i = 0; i < partyCount; i++) {
			if (heroes[party[i]].inBattle) {
				SpriteBank.instance.load("/s/" + heroes[party[i]].imageIndex + ".png",
						"/s/" + heroes[party[i]].spriteIndex + ".sprite",
						heroes[party[i]].imageIndex, heroes[party[i]].spriteIndex);
			}
		}
		for (int i = 0; i < host.battleScreen.playerUnits.length; i++) {
			SpriteBank.instance.load("/s/" + host.battleScreen.playerUnits[i].imageIndex + ".png",
					"/s/" + host.battleScreen.playerUnits[i].spriteIndex + ".sprite",
					host.battleScreen.playerUnits[i].imageIndex, host.battleScreen.playerUnits[i].spriteIndex);
		}
	}

	public void paint() {
		drawLoadingScreen();
		if (extraSprites != null) {
			for (int i = 0; i < extraSprites.length; i++) {
				// Each wrapped line is drawn 14 pixels below the one before, starting at y 40.
				painter.drawAnchored(extraSprites[i], 104, 40 + i * 14,
						0xffffff, 2);
			}
		}
	}

	public void tick() {
		// switch to the target scene once all loading steps are done
		if (!runPhase()) {
			// phase is reset before entering the target so the next load starts again at step 1.
			// The two button images loaded in switchScene are released here.
			phase = 0;
			enterTargetScene();
			int selectArray[] = { 0, 1 };
			clearImages(buttons, selectArray);
		}
	}

	public void leave() {
	}

	public void open(byte scene, byte event, boolean plot, boolean playDialog) {
	}

	public void keyPressed(int key) {
	}

	public void keyReleased(int key) {
	}

	private void drawLoadingScreen() {
		// draw background
		int yOff = 49;
		fillBox(0, 0, 0, 208, 208, 0);
		// The arrow's clip width cycles with frameCount: 28 * k / 5 for k = 0..5 gives 36, 41, 47,
		// 52, 58, 64.
		if (buttons[0] != null) {
			// animated arrow
			drawImageClipped(buttons[0], 51, 208 - (yOff + 26),
					36 + 28 * (host.frameCount % 6) / 5, 13,
					0, 0);
		}
		// draw loading bar
		fillBox(0x807056, 30, 208 - (yOff + 1), 148, 5, 0);
		// Step widths keep the full bar inside the 146 pixel interior: 29 * 5 = 145, 24 * 6 = 144,
		// 48 * 3 = 144.
		if (targetScene.level == 0) {
			fillBox(0xe9c200, 31, 208 - yOff,
					29 * phase, 3, 0);
		} else if (targetScene.level == 2) {
			fillBox(0xe9c200, 31, 208 - yOff,
					24 * phase, 3, 0);
		} else if (targetScene.level == 1) {
			fillBox(0xe9c200, 31, 208 - yOff,
					48 * phase, 3, 0);
		}
	}

	private void enterTargetScene() {
		if (targetScene != null) {
			targetScene.enter(host);
			GameCanvas.currentScreen = targetScene;
			paused = false;
		}
		if (soundEnabled && GameCanvas.currentScreen.level != 3) {
			if (GameCanvas.currentScreen.level == 2) {
				soundCategory = 3;
				// Music restarts only when the category changes, so moving between scenes of the
				// same kind keeps the track playing.
				if (currentMusic != soundCategory) {
					currentMusic = soundCategory;
					playSound(soundCategory,
							-1);
				}
			} else if (GameCanvas.currentScreen.level == 0) {
				// music category is the index of the group containing the stage
				int groupArray[][] = { { 0, 6 }, { 2, 3, 4, 5, 13, 14, 15, 16, 17, 18, 19, 20, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40,
						41, 42, 43, 44, 45, 46, }, { 1, 7, 8, 9, 10, 11, 12, 21, 22, 23, 24, 25, 26, 27 } };
				boolean songFound = false;
				// A stage found in no group keeps the previous soundCategory.
				for (int i = 0; i < 3 && !songFound; i++) {
					for (int j = 0; j < groupArray[i].length; j++) {
						if (MainScreen.stage.stageId == groupArray[i][j]) {
							soundCategory = (byte) i;
							songFound = true;
							break;
						}
					}
				}
				if (currentMusic != soundCategory) {
					currentMusic = soundCategory;
					playSound(soundCategory,
							-1);
				}
			} else if (GameCanvas.currentScreen.level == 1) {
				soundCategory = 0;
				if (currentMusic != soundCategory) {
					currentMusic = soundCategory;
					playSound(soundCategory,
							-1);
				}
			}
		}
	}

	// reads the records of the given units from /bin/mon in file order
	private void loadMonsters(PlayerCharacter[] units) {
		// sorted holds positions into units and is bubble-sorted by record index.
		int[] sorted = new int[units.length];
		for (int i = 0; i < units.length; i++) {
			sorted[i] = i;
		}
		// sort units based on their record index in the file
		for (int i = 0; i < units.length - 1; i++) {
			for (int j = 0; j < units.length - 1 - i; j++) {
				if (units[sorted[j]].index > units[sorted[j + 1]].index) {
					int temp = sorted[j];
					sorted[j] = sorted[j + 1];
					sorted[j + 1] = temp;
				}
			}
		}
		DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/bin/mon"));
		try {
			is.readShort();
			short blockSize = is.readShort();
			short previousIndex = 0;
			byte[] block = new byte[blockSize];
			for (int i = 0; i < sorted.length; i++) {
				// skip the records between the previous and the current unit
				if (i == 0) {
					// The file starts with two shorts, so records begin after those four bytes.
					// The first unit skips index whole records; for example, index 3 with
					// blockSize 40 skips 120 bytes.
					is.skip(units[sorted[0]].index * blockSize);
					is.readFully(block);
				} else if (units[sorted[i]].index - previousIndex > 0) {
					is.skip((units[sorted[i]].index - previousIndex - 1) * blockSize);
					is.readFully(block);
				}
				units[sorted[i]].name = painter.loadRows(
						"/dis/mon.x")[
						units[sorted[i]].index];
				readMonster(block, units[sorted[i]]);
				previousIndex = units[sorted[i]].index;
			}
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// fills the unit from one record of /bin/mon
	public PlayerCharacter readMonster(byte[] data, PlayerCharacter unit)
			throws IOException {
		unit.alive = true;
		unit.needsRefresh = true;
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream is = new DataInputStream(bais);
		// Field order must match the record layout exactly; the leading short is read and dropped.
		is.readShort();
		unit.imageIndex = is.readShort();
		unit.spriteIndex = is.readShort();
		unit.weaponIcon = is.readByte();
		unit.level = is.readByte();
		unit.stamina = unit.maxStamina = is.readInt();
		unit.mana = unit.maxMana = is.readShort();
		unit.attack = is.readShort();
		unit.defense = is.readShort();
		unit.magic = is.readShort();
		unit.resistance = is.readShort();
		unit.agility = is.readShort();
		unit.luck = is.readShort();

		unit.lastX = is.readShort();
		unit.speedX = is.readShort();
		unit.speedY = is.readShort();
		// skillCount is fixed at 3, so each record holds 3 x 3 action bytes followed by 3 x 3
		// collision shorts.
		unit.skillCount = 3;
		unit.attackKind = is.readByte();
		unit.actions = new int[unit.skillCount][3];
		for (int h = 0; h < unit.actions.length; h++) {
			for (int y = 0; y < unit.actions[h].length; y++) {
				unit.actions[h][y] = is.readByte();
			}
		}

		unit.collisionGrid = new short[3][3];
		for (int h = 0; h < unit.collisionGrid.length; h++) {
			for (int y = 0; y < unit.collisionGrid[h].length; y++) {
				unit.collisionGrid[h][y] = is.readShort();
			}
		}

		is.close();
		bais.close();
		return unit;
	}

	BaseCanvas previousScene, targetScene;
	public int phase;
	// next position in each shuffled index list
	private int opCursor, osCursor, ofCursor;
	private int opIndices[], osIndices[], ofIndices[];

}
