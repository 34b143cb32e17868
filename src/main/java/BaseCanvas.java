/*
 * Abstract base for the game's screens. It holds shared static state: heroes, party, inventory,
 * images, save-slot summaries and sound players. It also provides the inventory, equipment,
 * drawing, record-store and sound helpers that every screen uses. Subclasses supply the abstract
 * lifecycle and input hooks, and enterPage routes page changes through their open before it resets
 * the shared paging fields. The drawing helpers all work through the static graphics field, so it
 * must be set before anything is painted. The inventory routines share the static iterator and
 * currentItem as scratch, so none of them may run inside another.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Most fields are static and shared by every screen object; only the per-screen paging, cursor and
 * stat fields are instance fields.
 */
abstract class BaseCanvas {
	/**
	 * Indexed by the first value of a hero action; the skill list reads mpCost from it and the
	 * skill shop reads price.
	 */
	public static MapHeader[] itemTypes;

	public static EnemyData[] rank;

	public int selectedIndex = -1;

	public byte gameMode;

	static GameCanvas host;

	static Graphics graphics;

	static TextPainter painter;

	static boolean paused;

	static boolean needRedraw;

	static boolean loaded;


	/**
	 * Current page of this screen, set from the sub argument of enterPage; the pause menu uses
	 * negative pages from -20 to -27.
	 */
	byte menuPage;

	static byte mapKind;

	int cursorX;

	/**
	 * Reset to 0 by enterPage; the curtain transitions draw a full black screen at step 1 and move
	 * their squares with larger steps.
	 */
	int transitionStep;

	static Image[] icons;

	static Image[] buttons;

	static Image[] backgrounds;

	static Image[] frames;

	static Image[] numbers;

	static Image[] tiles;

	static Image cover;

	static int[][][] overlays;

	/**
	 * Wrapped glyph rows produced by setText and scrolled by drawDialogText.
	 */
	static int[][] cursorSprite;

	static int textWidth;

	static int scrollPos;

	static long lastTick;

	public static boolean soundEnabled;

	public static boolean soundWasEnabled;

	static byte currentMusic;

	static byte soundCategory;

	public byte level;

	/**
	 * Per save slot, the first byte of its record: -1 for an empty slot, otherwise the saved hero
	 * level; drawSlotMenu shows details only when it is above 0.
	 */
	public static byte[] slotStatus;

	/**
	 * Per save slot, the saved selectedHero, used as the portrait row in the slot menu.
	 */
	public static short[] slotStage;

	/**
	 * One lazily created Player per sound index, sized by GameData.soundCount in the static
	 * initializer.
	 */
	public static Player[] players;

	/**
	 * Index of the player last started by playSound, or -1 when none is active.
	 */
	public static int currentPlayer;

	public static int loopCount;

	public static Hero[] heroes;

	/**
	 * Hero indices of the party members; only the first partyCount entries are shown as members.
	 */
	public static int[] party;

	public static int partyCount;

	public static int supplies;

	public static short selectedHero;

	public static Item pendingItem;

	/**
	 * Owned items; equal items share one entry and use its count instead of repeating.
	 */
	public static Vector inventory;

	/**
	 * Scratch list rebuilt by fillList and the filter methods; drawItemList reads it a page at a
	 * time.
	 */
	public static Vector filteredItems;

	/**
	 * Shared scratch enumeration used by the inventory routines; it is replaced on every call, so
	 * these routines must not be nested.
	 */
	public static Enumeration iterator;

	/**
	 * Shared scratch reference; every inventory routine sets it back to null before returning.
	 */
	public static Item currentItem;

	public static Item selectedItem;

	public static int mapX;

	public static int mapY;

	public static int arrivalFacing;

	public static int arrivalTile;

	public static boolean gameLoaded;

	/**
	 * Type ranges per equipment slot: slot s accepts types from rarityBounds[s] up to but
	 * excluding rarityBounds[s+1], so slot 1 covers types 3 and 4.
	 */
	private static int[] rarityBounds;

	/**
	 * Id ranges per group for filterPotions: group s accepts ids from levelBounds[s] up to but
	 * excluding levelBounds[s+1].
	 */
	public static int[] levelBounds;

	/**
	 * Ids that filterPotions drops even when they fall inside a levelBounds range.
	 */
	public static int[] excludedIds;

	static int slotCount;

	static int listOffset;

	static int listTotal;

	static String[] textsFirst;

	static String[] textsSecond;

	projectiles heroProjectiles;

	static boolean hardMode;

	static String titleText;

	static String subtitle;

	static String shareText;

	static String shareLabel;

	static String hintText;

	public static int bonusLevel;

	public static int lives;

	static String pendingText;

	static String pendingLabel;

	static String lastMessage;

	static boolean failed;

	static boolean confirmed;

	static boolean smsPending;

	static boolean waitingAck;

	static boolean pausedFlag;

	/**
	 * Glyph rows loaded by loadResources and reordered by remapSprites.
	 */
	static int[][] sprites;

	/**
	 * Index into GameData.remainingCount and sentCount that onMessage updates.
	 */
	static byte saveSlot;

	/**
	 * Set by startGame to 0 when nothing has been sent for the slot yet, otherwise to 2.
	 */
	static byte saveMode;

	static byte countdown;

	static int nextId;

	// the pay info of the SMS purchases, the pay channel, the page and pages of a purchase text
	PayResult dialog;

	static int difficulty;

	static int limit;

	static int stepCount;

	// battles since the level cap was last offered (product 18)
	static int maxLevel;

	/**
	 * Candidate ids whose flag is not set, built by buildPartyIds.
	 */
	static byte[] partyIds;

	/**
	 * Row table for drawPartyMenu: entry 0 stays 0, and entry i+1 holds the 1-based position of
	 * the i-th kept id.
	 */
	static byte[] partyIndex;

	static int screenWidth;

	static int screenHeight;

	static int[][][] uiSprites;

	static int[][][] charSprites;

	static int[][][] monsterSprites;

	static int[][] iconSprites;

	/**
	 * Six ints per save slot, in the order saveSlot writes them from the calendar fields.
	 */
	static int[][] slotData;

	/**
	 * Glyph row built from the first three slotData values, joined by separator glyph 12.
	 */
	static int[][] slotLineA;

	/**
	 * Glyph row built from the last three slotData values, joined by separator glyph 25.
	 */
	static int[][] slotLineB;

	static int[] labelSprite;

	static int[][] extraSprites;

	static int[][] levelSprites;

	static int[][] shopSprites;

	/**
	 * Used with pageIndex and totalPages by drawHelpPage to page through shopSprites.
	 */
	static int itemsPerPage;

	static int totalPages;

	static int pageIndex;

	/**
	 * Stat block in the heroStats layout; drawHeroStatus reads entries 6 to 11.
	 */
	int[] statValues;

	/**
	 * Four rows of {item id, item level, weapon icon} in the heroEquipment layout, read by
	 * drawEquipMenu.
	 */
	int[][] menuRows;

	public int skillLevel;

	public static boolean saveEnabled;

	/**
	 * Page to return to when the pause menu closes.
	 */
	byte savedPage;

	/**
	 * Highlighted pause-menu row, wrapping over six rows.
	 */
	int menuCursor;

	static boolean pauseMenuShown;

	static boolean inMenu;

	/**
	 * Lifecycle and input hooks each screen implements; open is called by enterPage before the
	 * shared page fields are reset.
	 */
	public abstract void enter(GameCanvas host);

	public abstract void leave();

	public abstract void open(byte page, byte sub, boolean restore, boolean instant);

	public abstract void keyPressed(int key);

	public abstract void keyReleased(int key);

	public abstract void paint();

	public abstract void tick();

	/**
	 * A missing or unreadable resource yields null instead of an exception, so callers must check
	 * for null before drawing.
	 */
	public static Image loadImage(String path) {
		try {

			return Image.createImage(path);
		} catch (IOException e) {

			return null;
		}
	}

	/**
	 * Negative indices are skipped; cleared slots are reloaded by the next loadImages call.
	 */
	public void clearImages(Image[] images, int[] indices) {
		for (int i = 0; i < indices.length; i++) {
			if (indices[i] >= 0) {
				images[indices[i]] = null;
			}
		}
	}

	/**
	 * Builds "/folder/index.png", for example folder "n" and index 31 give "/n/31.png"; slots that
	 * already hold an image and negative indices are skipped, so repeated calls only load what is
	 * missing.
	 */
	public void loadImages(Image[] images, int[] indices, String folder) {
		for (int i = 0; i < indices.length; i++) {
			if (indices[i] >= 0 && images[indices[i]] == null) {
				images[indices[i]] = loadImage(new StringBuffer().append("/").append(folder)
						.append("/").append(indices[i]).append(".png").toString());
			}
		}
	}

	public void enterPage(byte page, byte sub, boolean restore, boolean instant) {
		// open runs first, so the subclass still sees the previous menuPage while it sets up the
		// new page.
		open(page, sub, restore, instant);
		menuPage = sub;
		paused = false;
		needRedraw = true;
		// Top-level screens returning to sub page 0 clear the world screen's focus.
		if (level == 0 && sub == 0) {
			host.worldScreen.setFocus(-1);
		}
		transitionStep = 0;
	}

	/**
	 * Stacking rule: an entry of type above 9 absorbs another copy by id alone, while types 9 and
	 * below stack only when the level matches too; a match raises count by exactly one. The second
	 * argument goes straight to Item.load, and swapEquip passes an item level there.
	 */
	public static void addItem(short itemId, int count) {
		// This temporary item exists only to learn the level of the incoming item for the
		// comparison below.
		Item newItem = new Item();
		newItem.load(itemId, count);
		int added = 1;
		if (inventory.size() != 0) {
			iterator = inventory.elements();
			while (iterator.hasMoreElements()) {
				currentItem = (Item) iterator.nextElement();
				if (itemId != currentItem.id) {
					continue;
				}
				if (currentItem.type > 9) {
					added = 0;
					currentItem.count++;
					break;
				}
				if (currentItem.level == newItem.level) {
					added = 0;
					currentItem.count++;
					break;
				}
			}
			// No entry matched, so the new item becomes its own entry.
			if (added != 0) {
				currentItem = new Item();
				currentItem.load(itemId, count);
				inventory.addElement(currentItem);
			}
		} else {
			currentItem = new Item();
			currentItem.load(itemId, count);
			inventory.addElement(currentItem);
		}
		currentItem = null;
	}

	/**
	 * Only the first entry with this id is affected: its count drops by one, or the entry is
	 * removed when one copy is left.
	 */
	public static void removeItemById(short itemId) {
		iterator = inventory.elements();
		while (iterator.hasMoreElements()) {
			currentItem = (Item) iterator.nextElement();
			if (itemId != currentItem.id) {
				continue;
			}
			if (currentItem.count > 1) {
				currentItem.count--;
			} else {
				inventory.removeElement(currentItem);
			}
			// Leaving right after removeElement keeps the enumeration from continuing over the
			// changed vector.
			break;
		}
		currentItem = null;
	}

	/**
	 * Same as removeItemById, but matches the exact Item object rather than its id.
	 */
	public static void removeItem(Item item) {
		iterator = inventory.elements();
		while (iterator.hasMoreElements()) {
			currentItem = (Item) iterator.nextElement();
			if (item != currentItem) {
				continue;
			}
			if (currentItem.count > 1) {
				currentItem.count--;
			} else {
				inventory.removeElement(currentItem);
			}
			break;
		}
		currentItem = null;
	}

	/**
	 * Matches on both id and level, so equal ids at different levels are kept apart.
	 */
	public void removeItemByIds(int itemId, int itemLevel) {
		iterator = inventory.elements();
		while (iterator.hasMoreElements()) {
			currentItem = (Item) iterator.nextElement();
			if (itemId != currentItem.id || itemLevel != currentItem.level) {
				continue;
			}
			if (currentItem.count > 1) {
				currentItem.count--;
			} else {
				inventory.removeElement(currentItem);
			}
			break;
		}
		currentItem = null;
	}

	/**
	 * Identity test: another Item with the same id and level does not count.
	 */
	public static boolean hasItem(Item item) {
		iterator = inventory.elements();
		while (iterator.hasMoreElements()) {
			currentItem = (Item) iterator.nextElement();
			if (item == currentItem) {
				currentItem = null;
				return true;
			}
		}
		currentItem = null;
		return false;
	}

	/**
	 * Rebuilds filteredItems in one of three modes chosen by heroIndex. A real hero index lists
	 * that hero's default item first, then owned items of the slot's type. heroes.length and
	 * heroes.length+1 list items in the slot's rarityBounds range that are nobody's default gear.
	 * heroes.length+2 lists items in range below level 9. With three heroes, index 4 selects the
	 * second mode.
	 */
	public static void fillList(int heroIndex,
			int slot,
			boolean includeAll) {
		filteredItems.removeAllElements();
		iterator = inventory.elements();
		if (heroIndex < heroes.length) {
			currentItem = new Item();
			// The default item is loaded with -1 rather than taken from the inventory, so it
			// always heads the list even when nothing is owned.
			currentItem.load(heroes[heroIndex].defaultEquip[slot], -1);
			filteredItems.addElement(currentItem);
		}
		while (iterator.hasMoreElements()) {
			currentItem = (Item) iterator.nextElement();
			if (heroIndex < heroes.length) {
				// Items sharing the default item's id are skipped so it does not appear twice.
				if (currentItem.type == heroes[heroIndex].slotTypes[slot]
						&& currentItem.id != heroes[heroIndex].defaultEquip[slot]) {
					filteredItems.addElement(currentItem);
				}
				continue;
			}
			if (heroIndex <= heroes.length + 1) {
				if (currentItem.type >= rarityBounds[slot]
						&& currentItem.type < rarityBounds[slot + 1]) {
					int owned = 0;
					for (int k = 0; k < heroes.length; k++) {
						if (currentItem.id == heroes[k].defaultEquip[slot]) {
							owned = 1;
							break;
						}
					}
					// Without includeAll, only items with a bonus buy price are offered.
					if (owned == 0 && (includeAll || currentItem.bonusBuyPrice > 0)) {
						filteredItems.addElement(currentItem);
					}
				}
				continue;
			}
			if (heroIndex == heroes.length + 2
					&& currentItem.type >= rarityBounds[slot]
					&& currentItem.type < rarityBounds[slot + 1]
					&& currentItem.level < 9) {
				filteredItems.addElement(currentItem);
			}
		}
		currentItem = null;
	}

	public static void filterByType(int type) {
		filteredItems.removeAllElements();
		for (int k = 0; k < inventory.size(); k++) {
			currentItem = (Item) inventory.elementAt(k);
			if (currentItem.type == type) {
				filteredItems.addElement(currentItem);
			}
		}
		currentItem = null;
	}

	/**
	 * Keeps types 10 to 13; other types fall through the switch. Without includeAll, only those
	 * with a positive bonus buy price are kept.
	 */
	public static void filterEquips(boolean includeAll) {
		filteredItems.removeAllElements();
		for (int k = 0; k < inventory.size(); k++) {
			currentItem = (Item) inventory.elementAt(k);
			switch (currentItem.type) {
				case 10:
				case 11:
				case 12:
				case 13:
					if (!includeAll && currentItem.bonusBuyPrice <= 0) {
						break;
					}
					filteredItems.addElement(currentItem);
					break;
			}
		}
		currentItem = null;
	}

	/**
	 * Walks the spawn table of the group and lists ids inside the slot's levelBounds range that
	 * are not in excludedIds. For slot 0 that is ids 0 to 17 without 5, 11 and 17. Repeated ids
	 * stack through addToList instead of adding rows.
	 */
	public static void filterPotions(int group,
			int slot) {
		filteredItems.removeAllElements();
		for (int k = 0; k < GameData.spawnTables[group].length; k++) {
			int keep = 1;
			if (GameData.spawnTables[group][k] >= levelBounds[slot]
					&& GameData.spawnTables[group][k] < levelBounds[slot + 1]) {
				for (int m = 0; m < excludedIds.length; m++) {
					if (GameData.spawnTables[group][k] == excludedIds[m]) {
						keep = 0;
						break;
					}
				}
			} else {
				keep = 0;
			}
			if (keep != 0) {
				addToList(GameData.spawnTables[group][k], 0);
			}
		}
	}

	/**
	 * Matching follows addItem, but here counts are capped at 99, and new entries are loaded with
	 * -1 instead of the given level.
	 */
	public static void addToList(short itemId, int itemLevel) {
		int added = 1;
		iterator = filteredItems.elements();
		if (filteredItems.size() != 0) {
			while (iterator.hasMoreElements()) {
				currentItem = (Item) iterator.nextElement();
				if (itemId != currentItem.id
						|| currentItem.type <= 9 && itemLevel != currentItem.level) {
					continue;
				}
				added = 0;
				if (currentItem.count < 99) {
					currentItem.count++;
				}
				break;
			}
			if (added != 0) {
				currentItem = new Item();
				currentItem.load(itemId, -1);
				filteredItems.addElement(currentItem);
			}
		} else {
			currentItem = new Item();
			currentItem.load(itemId, -1);
			filteredItems.addElement(currentItem);
		}
		currentItem = null;
	}

	/**
	 * Equips the item in the active hero's slot whose type matches; if several slots match, the
	 * last one wins because the loop does not stop. The replaced item goes back to the inventory
	 * and its stat bonuses are subtracted. The new item is taken from the inventory and its
	 * bonuses are added. Default equipment is never moved to or from the inventory and its stats
	 * are left in place.
	 */
	public static void swapEquip(Item item) {
		Item previous = null;
		int slot = 0;
		for (int k = 0; k < GameState.activeHero.slotTypes.length; k++) {
			if (item.type == GameState.activeHero.slotTypes[k]) {
				previous = GameState.activeHero.equipItems[k];
				GameState.activeHero.equipItems[k] = item;
				GameState.activeHero.equipIds[k] = item.id;
				GameState.activeHero.equipLevels[k] = item.level;
				slot = k;
			}
		}
		// the unequipped item goes back into the inventory
		if (previous != null && previous.id != GameState.activeHero.defaultEquip[slot]) {
			addItem(previous.id, previous.level);
			// Subtraction mirrors the additions below field for field, so the stat pairs must stay
			// in step with each other.
			GameState.activeHero.maxStamina -= previous.hp;
			GameState.activeHero.maxMana -= previous.mp;
			GameState.activeHero.attack -= previous.atk;
			GameState.activeHero.defense -= previous.def;
			GameState.activeHero.magic -= previous.mdef;
			GameState.activeHero.resistance -= previous.spd;
			GameState.activeHero.agility -= previous.intStat;
			GameState.activeHero.luck -= previous.wis;
			GameState.activeHero.attackKind = 0;
			if (previous.type == 7) {
				// Removing a type 7 item puts the hero's icon back to 4.
				GameState.activeHero.weaponIcon = 4;
			}
		}
		if (item.id != GameState.activeHero.defaultEquip[slot]) {
			removeItem(item);
			GameState.activeHero.maxStamina += item.hp;
			GameState.activeHero.maxMana += item.mp;
			// Current stamina and mana are clamped after the maxima rise from the new item; a
			// lower maximum from the removed item is not clamped here.
			if (GameState.activeHero.stamina > GameState.activeHero.maxStamina) {
				GameState.activeHero.stamina = GameState.activeHero.maxStamina;
			}
			if (GameState.activeHero.mana > GameState.activeHero.maxMana) {
				GameState.activeHero.mana = GameState.activeHero.maxMana;
			}
			GameState.activeHero.attack += item.atk;
			GameState.activeHero.defense += item.def;
			GameState.activeHero.magic += item.mdef;
			GameState.activeHero.resistance += item.spd;
			GameState.activeHero.agility += item.intStat;
			GameState.activeHero.luck += item.wis;
			// Attack kinds above 2 leave the hero's current kind in place, which is 0 after an
			// unequip.
			if (item.attackKind <= 2) {
				GameState.activeHero.attackKind = item.attackKind;
			}
			if (item.type == 7) {
				GameState.activeHero.weaponIcon = item.weaponIcon;
			}
		}
	}

	/**
	 * Applies one item to every target: type 13 only marks the target for refresh, and type 12
	 * also raises the maxima and base stats permanently. Every type then adds its hp and mp to the
	 * current values, except type 14, which subtracts them. The result is clamped to the range
	 * from zero to the maximum: stamina 90 of 100 plus 30 gives 100. Exactly one unit is removed
	 * from the inventory, however many targets there are.
	 */
	public static void applyItem(Vector targets, Item item) {
		for (int k = 0; k < targets.size(); k++) {
			Character target = (Character) targets.elementAt(k);
			if (item.type == 13) {
				target.needsRefresh = true;
			}
			if (item.type == 12) {
				if (item.hp != 0) {
					target.maxStamina += item.hp;
				}
				if (item.mp != 0) {
					target.maxMana += item.mp;
				}
				if (item.atk != 0) {
					target.attack += item.atk;
				}
				if (item.def != 0) {
					target.defense += item.def;
				}
				if (item.mdef != 0) {
					target.magic += item.mdef;
				}
				if (item.spd != 0) {
					target.resistance += item.spd;
				}
				if (item.intStat != 0) {
					target.agility += item.intStat;
				}
				if (item.wis != 0) {
					target.luck += item.wis;
				}
			}
			target.stamina += item.type == 14 ? -item.hp
					: item.hp;
			target.mana += item.type == 14 ? -item.mp
					: item.mp;
			target.stamina = Math.max(0, Math.min(target.stamina, target.maxStamina));
			target.mana = (short) Math.max(0, Math.min(target.mana, target.maxMana));
		}
		removeItemById(item.id);
	}

	/**
	 * Draws one cell of a sprite sheet: the clip limits drawing to the destination rectangle, and
	 * the image is shifted so that source point (srcX, srcY) lands at (x, y).
	 */
	public static void drawImageClipped(Image image,
			int x, int y, int w, int h, int srcX,
			int srcY) {
		graphics.setClip(x, y, w, h);
		graphics.drawImage(image, x - srcX, y - srcY, 0);
	}

	/**
	 * Resets the clip to the full 208 by 208 screen first, because earlier clipped draws leave a
	 * small clip behind; a nonzero anchor draws centered on x with TOP|HCENTER (17).
	 */
	public static void drawText(String text, int color, Font font,
			int x, int y, int anchor) {
		graphics.setClip(0, 0, 208, 208);
		graphics.setColor(color);
		graphics.setFont(font);
		if (anchor == 0) {
			graphics.drawString(text, x, y, 0);
		} else {
			graphics.drawString(text, x, y, 17);
		}
	}

	/**
	 * When centered is nonzero, x is the horizontal middle of the box.
	 */
	public static void fillBox(int color, int x, int y, int w,
			int h, int centered) {
		graphics.setClip(0, 0, 208, 208);
		graphics.setColor(color);
		if (centered == 0) {
			graphics.fillRect(x, y, w, h);
		} else {
			graphics.fillRect(x - w / 2, y, w, h);
		}
	}

	public void drawStatusIcon(int x, int y, Character target) {
		if (target == null) {
			return;
		}
		// Each weapon icon is a 16 px wide column of icons[27].
		drawImageClipped(icons[27], x, y + 3, 16, 18,
				target.weaponIcon * 16, 0);
	}

	public void drawHpIcon(int x, int y, Character target) {
		drawStatusIcon(x + 4, y, target);
		drawImageClipped(icons[28], x, y + 21, 24, 13,
				target.weaponIcon * 24, 0);
	}

	/**
	 * The bar frame is 76 by 9, and the fill is up to 68 px wide in proportion to current over
	 * maximum: stamina 50 of 200 gives 17 px. kind 0, 1 and 2 pick the 4 px strip at rows 0, 4 and
	 * 8 of icons[0].
	 */
	public void drawBar(int x, int y, Character target, int kind) {
		drawImageClipped(icons[26], x, y, 76, 9, 0, 0);
		switch (kind) {
			case 0:
				drawImageClipped(icons[0], x + 4, y + 3, 68 * target.stamina
						/ target.maxStamina, 4, 0, 0);
				break;
			case 1:
				drawImageClipped(icons[0], x + 4, y + 3, 68 * target.mana
						/ target.maxMana, 4, 0, 4);
				break;
			case 2:
				drawImageClipped(icons[0], x + 4, y + 3, 68 * target.xp
						/ target.maxXp, 4, 0, 8);
				break;
		}
	}

	public void drawBarNumber(int x, int y, Character target, int kind) {
		switch (kind) {
			case 0:
				drawLevelNumber(target.stamina, target.maxStamina, x, y);
				break;
			case 1:
				drawLevelNumber(target.mana, target.maxMana, x, y);
				break;
			case 2:
				drawLevelNumber(target.xp, target.maxXp, x, y);
				break;
		}
	}

	public void drawList(int[] list) {
		drawFrame(icons[30], 0, 86, 208, 35, false);
		painter.drawAnchored(list, 104, 98, 5779200, 2);
	}

	/**
	 * Rows are 14 px apart and centered vertically on 104, and the frame extends 12 px above and
	 * below them; three rows give a frame from y 71 with height 66.
	 */
	public void drawTable(int[][] rows) {
		drawFrame(icons[30], 0, 104 - rows.length * 14 / 2 - 12, 208,
				rows.length * 14 + 24, false);
		for (int k = 0; k < rows.length; k++) {
			painter.drawAnchored(rows[k], 104, 104 - rows.length * 14 / 2 + k * 14, 0,
					2);
		}
	}

	/**
	 * Prepares dialog text: the rows are wrapped to the first width, the second value is measured
	 * for the scroll limit, and scrolling restarts from the top.
	 */
	public void setText(int[] rows, int first, int second) {
		cursorSprite = painter.wrapText(rows, first);
		textWidth = painter.measure(second);
		scrollPos = 0;
	}

	public void drawArrow(int x, int y, byte dir) {
		drawImageClipped(icons[3], x, y, 12, 12, dir * 12, 0);
	}

	/**
	 * Step 1 blacks out the screen. Otherwise five rows of eleven squares are drawn, top and
	 * mirrored bottom, with sizes 24, 20, 16, 12 and 8 px from row 0 down, moving with
	 * transitionStep. Two solid 104 px bands follow the squares off screen. Column spacing is
	 * col*208/10, so columns sit about 20.8 px apart.
	 */
	public void drawCurtainOpen() {
		graphics.setColor(0);
		if (transitionStep == 1) {
			graphics.fillRect(0, 0, 208, 208);
		} else {
			int cols = 11;
			for (int row = 0; row < 5; row++) {
				for (int col = 0; col < cols; col++) {
					graphics.fillRect(
							104 - cols * 208 / 10 / 2 + col * 208 / 10 + 20 * row
									/ 10,
							20 * (row - transitionStep + 6) + 20 * row / 10, 20 * (6 - row)
									/ 5, 20 * (6 - row) / 5);
					graphics.fillRect(
							104 - cols * 208 / 10 / 2 + col * 208 / 10 + 20 * row
									/ 10,
							188 - 20 * (row - transitionStep + 6) + 20 * row / 10, 20 * (6 - row)
									/ 5, 20 * (6 - row) / 5);
				}
			}
			graphics.fillRect(0, 20 * (transitionStep - 6) + 208, 208, 104);
			graphics.fillRect(0, -(transitionStep - 6) * 208 / 10 - 104, 208, 104);
		}
	}

	/**
	 * Same squares and bands as drawCurtainOpen, with the step's sign reversed so they move the
	 * other way.
	 */
	public void drawCurtainClose() {
		graphics.setColor(0);
		if (transitionStep == 1) {
			graphics.fillRect(0, 0, 208, 208);
		} else {
			int cols = 11;
			for (int row = 0; row < 5; row++) {
				for (int col = 0; col < cols; col++) {
					graphics.fillRect(
							104 - cols * 208 / 10 / 2 + col * 208 / 10 + 20 * row
									/ 10,
							20 * (row + transitionStep - 6) + 20 * row / 10, 20 * (6 - row)
									/ 5, 20 * (6 - row) / 5);
					graphics.fillRect(
							104 - cols * 208 / 10 / 2 + col * 208 / 10 + 20 * row
									/ 10,
							188 - 20 * (row + transitionStep - 6) + 20 * row / 10, 20 * (6 - row)
									/ 5, 20 * (6 - row) / 5);
				}
			}
			graphics.fillRect(0, 20 * (transitionStep - 6) - 104, 208, 104);
			graphics.fillRect(0, 208 - (transitionStep - 6) * 208 / 10, 208, 104);
		}
	}

	/**
	 * Draws a number right-aligned so that its last digit ends at x. The sheet holds ten cells
	 * with digits 1 to 9 in cells 0 to 8 and 0 in cell 9. For 105 with 6 px digits and gap 0, 5 is
	 * drawn at x-6 from cell 4, 0 at x-12 from cell 9, and 1 at x-18 from cell 0. Negative values
	 * draw nothing.
	 */
	public void drawNumber(int value, int x, int y, int gap,
			Image digits) {
		int digitWidth = digits.getWidth() / 10;
		int digitHeight = digits.getHeight();
		// Zero needs its own branch because the digit loop below does not run for it.
		if (value == 0) {
			drawImageClipped(digits, x - digitWidth, y, digitWidth, digitHeight,
					9 * digitWidth, 0);
		} else {
			while (value > 0) {
				int digit = value % 10;
				value /= 10;
				x -= digitWidth + gap;
				if (digit != 0) {
					drawImageClipped(digits, x, y, digitWidth, digitHeight,
							(digit - 1) * digitWidth, 0);
					continue;
				}
				drawImageClipped(digits, x, y, digitWidth, digitHeight,
						9 * digitWidth, 0);
			}
		}
	}

	/**
	 * Draws the number so it starts near x: with gap 0 the cursor starts at x plus digitCount
	 * times the digit width and moves left, so 105 in 6 px digits fills x to x+18. Zero is drawn
	 * from cell 9 at x, and negatives draw nothing.
	 */
	public void drawNumberRight(int value, int x, int y, int gap,
			Image digits) {
		int digitWidth = digits.getWidth() / 10;
		int digitHeight = digits.getHeight();
		int count = digitCount(value);
		if (value == 0) {
			drawImageClipped(digits, x, y, digitWidth, digitHeight,
					9 * digitWidth, 0);
		} else {
			int cursor = x + (count + gap) * digitWidth;
			while (value > 0) {
				int digit = value % 10;
				value /= 10;
				cursor -= digitWidth + gap;
				if (digit != 0) {
					drawImageClipped(digits, cursor, y, digitWidth, digitHeight,
							(digit - 1) * digitWidth, 0);
					continue;
				}
				drawImageClipped(digits, cursor, y, digitWidth, digitHeight,
						9 * digitWidth, 0);
			}
		}
	}

	/**
	 * Zero and negative values count as one digit, matching the single glyph drawn for zero.
	 */
	int digitCount(int value) {
		int count = 0;
		while (value > 0) {
			value /= 10;
			count++;
		}
		if (count == 0) {
			count++;
		}
		return count;
	}

	public void clearScreen() {
		fillBox(0, 0, 0, 208, 208, 0);
	}

	/**
	 * Clears the screen, centers the current area's background image if it has one, then centers
	 * each line of the current dialog step 16 px apart.
	 */
	public void drawNarration() {
		fillBox(0, 0, 0, 208, 208, 0);
		if (host.worldScreen.areas[GameState.areaIndex].backgroundIndex >= 0) {
			drawImageClipped(tiles[host.worldScreen.areas[GameState.areaIndex].backgroundIndex],
					(208 - tiles[host.worldScreen.areas[GameState.areaIndex].backgroundIndex].getWidth()) / 2,
					(208 - tiles[host.worldScreen.areas[GameState.areaIndex].backgroundIndex].getHeight()) / 2,
					tiles[host.worldScreen.areas[GameState.areaIndex].backgroundIndex].getWidth(),
					tiles[host.worldScreen.areas[GameState.areaIndex].backgroundIndex].getHeight(), 0, 0);
		}
		int length = host.worldScreen.dialog.lines[host.worldScreen.dialog.step].length;
		// Triangle wave over the blink colors: with four colors, frameCount/2 mod 7 minus 3 runs
		// from -3 to 3, so the index goes 3, 2, 1, 0, 1, 2, 3.
		int abs = Math.abs(host.frameCount / 2
				% (2 * TextPainter.blinkColors.length - 1) - (TextPainter.blinkColors.length - 1));
		for (int k = 0; k < length; k++) {
			painter.drawAnchored(host.worldScreen.dialog.lines[host.worldScreen.dialog.step][k], 104,
					(208 - length * 16) / 2 + k * 16,
					TextPainter.blinkColors[abs], 2);
		}
	}

	/**
	 * Mode 0 draws the portrait at the left, just above the 64 px dialog box; mode 1 draws it
	 * mirrored (transform 2) against the right edge.
	 */
	public void drawPortrait(short mode, int w, int h) {
		switch (mode) {
			case 0:
				drawImageClipped(host.worldScreen.dialog.portrait, 0, 208 - h - 64,
						w, h, 0, 0);
				break;
			case 1:
				graphics.setClip(0, 0, 208, 208);
				graphics.drawRegion(host.worldScreen.dialog.portrait, 0, 0, w, h, 2,
						208 - w, 208 - h - 64, 0);
				break;
		}
	}

	public void drawSpeakerName(short mode, int x, int y) {
		// A zero in column 1 of the step entry means the step has no speaker name.
		if (host.worldScreen.dialog.entries[host.worldScreen.dialog.step][1] == 0) {
			return;
		}
		painter.drawOutlined(overlays[0][host.worldScreen.dialog.entries[host.worldScreen.dialog.step][1]],
				x, y, 0, 16757760, 1);
	}

	public void drawDialogText() {
		int offset = 0;
		// With no name line, the text is raised by 8 px to use the freed space.
		if (host.worldScreen.dialog.entries[host.worldScreen.dialog.step][1] == 0) {
			offset = 8;
		}
		painter.drawScrollText(cursorSprite, textWidth, scrollPos, 18, 170 - offset,
				0, 0, 5779200);
	}

	public void drawDialogBox() {
		drawFrame(icons[30], 0, 144, 208, 64, false);
		if (host.worldScreen.dialog.portrait != null) {
			drawPortrait(host.worldScreen.dialog.entries[host.worldScreen.dialog.step][3],
					host.worldScreen.dialog.portrait.getWidth(),
					host.worldScreen.dialog.portrait.getHeight());
		}
		drawSpeakerName(host.worldScreen.dialog.entries[host.worldScreen.dialog.step][3], 16, 154);
		drawDialogText();
	}

	/**
	 * Writes one boolean and one byte per flag into the "FSR" store. An empty store gets the data
	 * as a new record; otherwise record slot+1 is overwritten.
	 */
	public void saveStates(int slot) {
		byte[] data = null;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(buffer);
		try {
			for (int k = 0; k < GameData.flags.length; k++) {
				output.writeBoolean(GameData.flags[k]);
				output.writeByte(GameData.remainingCount[k]);
			}
			data = buffer.toByteArray();
			output.close();
			buffer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			RecordStore store = RecordStore.openRecordStore("FSR", true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(slot + 1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads back the pairs written by saveStates into flags and remainingCount. It returns false
	 * only when the store has no records; other errors are printed or ignored. The second
	 * parameter is not read.
	 */
	public boolean loadStates(int slot, boolean unused) {
		byte[] data = null;
		try {
			RecordStore store = RecordStore.openRecordStore("FSR", true);
			if (store.getNumRecords() == 0) {
				return false;
			}
			data = store.getRecord(slot + 1);
			store.closeRecordStore();
		} catch (RecordStoreException e) {
		}
		ByteArrayInputStream buffer = new ByteArrayInputStream(data);
		DataInputStream input = new DataInputStream(buffer);
		try {
			for (int k = 0; k < GameData.flags.length; k++) {
				GameData.flags[k] = input.readBoolean();
				GameData.remainingCount[k] = input.readByte();
			}
			input.close();
			buffer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Picks the sprite file by platform, loads and reorders both text tables, then restores the
	 * saved flag states. When none exist, every remaining count is set from its default and
	 * stored.
	 */
	public void loadResources() {
		if (GameData.platform == 0) {
			sprites = remapSprites(painter.loadRows("/sd2y/fssn"));
		} else if (GameData.platform == 1) {
			sprites = remapSprites(painter.loadRows("/sd2y/fstn"));
		}
		textsFirst = remapTexts(readStrings("/sd1y/fss"));
		textsSecond = remapTexts(readStrings("/sd2y/fss"));
		if (!loadStates(0, false)) {
			GameData.remainingCount = defaultStates();
			for (int k = 0; k < GameData.remainingCount.length; k++) {
				resetStat(k);
			}
			saveStates(0);
		}
	}

	/**
	 * A new array is built on each call, so callers may not change shared defaults; resetStat
	 * reads one entry from it.
	 */
	public byte[] defaultStates() {
		return (new byte[] {
				0, 1, 1, 0, 0, 0, 0, 0, 0,
				1, 1, 0, 0, 0, 0, 1, 0, 0,
				1, 0, 0, 0, 0, 0, 0, 0 });
	}

	/**
	 * Probes for the XConnection class: if it loads, the host's purchase starts; if not, the
	 * pending state for the given slot is prepared from the share texts instead.
	 */
	public void startGame(byte slot) {
		try {
			Class.forName("XConnection");
			host.startPurchase();
		} catch (Throwable e) {
			failed = true;
			saveSlot = slot;
			if (GameData.sentCount[saveSlot] == 0) {
				saveMode = 0;
			} else {
				saveMode = 2;
			}
			copyTexts(slot);
			if (!failed) {
				resetFlags();
				return;
			}
		}
		paused = true;
	}

	public void resetFlags() {
		pendingLabel = null;
		pendingText = null;
		pausedFlag = false;
		smsPending = false;
		confirmed = false;
		failed = false;
		saveMode = 0;
		saveSlot = 0;
		needRedraw = true;
	}

	// the first rows go to fixed flag indices, the rest follow after all flags
	public int[][] remapSprites(int[][] rows) {
		int[] indices = {
				1, 2, 18, 9, 15, 10 };
		// Needs at least six rows, otherwise the computed length is shorter than the flag indices
		// it must hold.
		int[][] remapped = new int[GameData.flags.length
				+ (rows.length - indices.length)][];
		for (int k = 0; k < rows.length; k++) {
			if (k < indices.length) {
				remapped[indices[k]] = rows[k];
			} else {
				remapped[GameData.flags.length + k - indices.length] = rows[k];
			}
		}
		return remapped;
	}

	/**
	 * Same placement as remapSprites, with the rows after the first six block-copied behind all
	 * flag slots.
	 */
	public String[] remapTexts(String[] texts) {
		int[] indices = {
				1, 2, 18, 9, 15, 10 };
		int length = GameData.flags.length;
		int length1 = indices.length;
		int extra = texts.length - indices.length;
		String[] remapped = new String[length + extra];
		for (int k = 0; k < length1; k++) {
			remapped[indices[k]] = texts[k];
		}
		System.arraycopy(texts, length1, remapped, length, extra);
		return remapped;
	}

	/**
	 * Resource format: a big-endian short count followed by that many modified UTF-8 strings. A
	 * read error leaves the remaining entries null, or the whole result null if the count could
	 * not be read.
	 */
	public String[] readStrings(String path) {
		InputStream resourceStream = getClass().getResourceAsStream(path);
		DataInputStream input = new DataInputStream(resourceStream);
		String[] texts = null;
		try {
			short count = input.readShort();
			texts = new String[count];
			for (int k = 0; k < count; k++) {
				texts[k] = input.readUTF();
			}
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return texts;
	}

	/**
	 * Stages the share text and label as the pending message.
	 */
	public void copyTexts(byte slot) {
		pendingText = shareText;
		pendingLabel = shareLabel;
	}

	public void toggleHint() {
		// Each of these grant methods adds credits, applies its effect, and where it ends with
		// resetStat, refills that entry's remaining count.
		Hero.credits += 8000;
		GameData.flags[1] = !GameData.flags[1];
	}

	/**
	 * Runs three level-up passes over every hero. In each pass, a hero counts its locked actions,
	 * from skillCount to 11, whose required level in column 2 is reached. If there is at least
	 * one, one more action is unlocked. The battle screen's pendingCount serves only as a scratch
	 * counter here.
	 */
	public void advanceTurn(int unused) {
		Hero.credits += 8000;
		for (int pass = 0; pass < 3; pass++) {
			for (int k = 0; k < heroes.length; k++) {
				heroes[k].levelUp();
				BattleFormulas.calcLevelUps(heroes[k]);
				host.battleScreen.pendingCount = 0;
				for (int n = heroes[k].skillCount; n < 12; n++) {
					if (heroes[k].actions[n][2] <= heroes[k].level) {
						host.battleScreen.pendingCount++;
					}
				}
				if (host.battleScreen.pendingCount > 0) {
					heroes[k].skillCount++;
					host.battleScreen.pendingCount--;
				}
			}
		}
		resetStat(2);
	}

	public void grantRestore() {
		Hero.credits += 5000;
		host.battleScreen.reviveParty();
		resetStat(9);
	}

	public void grantRevive() {
		Hero.credits += 4000;
		host.battleScreen.forceSkill();
		resetStat(10);
	}

	public void grantCredits(int unused) {
		Hero.credits += 40000;
		resetStat(15);
	}

	public void toggleFlag18() {
		GameData.flags[18] = !GameData.flags[18];
		host.battleScreen.setState((byte) 26);
	}

	/**
	 * Starts from the default count, doubles it when lives is 1 and adds one in hard mode: a
	 * default of 1 becomes 2, then 3.
	 */
	public void resetStat(int index) {
		GameData.remainingCount[index] = defaultStates()[index];
		if (lives == 1) {
			GameData.remainingCount[index] *= 2;
		}
		if (hardMode) {
			GameData.remainingCount[index]++;
		}
	}

	/**
	 * Sends the message first; if send throws, the counters stay unchanged and the exception
	 * reaches the caller.
	 */
	public void onMessage(MessageConnection connection,
			TextMessage message) throws IOException {
		connection.send(message);
		GameData.remainingCount[saveSlot]--;
		GameData.sentCount[saveSlot]++;
		smsPending = !smsPending;
	}

	/**
	 * Keeps each candidate id whose flag is not set. partyIds receives the kept ids, and
	 * partyIndex gets one extra leading entry 0 so the menu has a first row. On platform 0 with
	 * flag 2 set and flag 15 clear, partyIds is {15} and partyIndex is {0, 2}.
	 */
	public void buildPartyIds() {
		byte[] ids = null;
		byte[] altIds = null;
		byte count = 0;
		if (GameData.platform == 0) {
			ids = new byte[] {
					2, 15 };
		} else if (GameData.platform == 1) {
			ids = new byte[2];
			altIds = new byte[] {
					2, 15 };
		}
		for (int k = 0; k < ids.length; k++) {
			if (!GameData.flags[GameData.platform == 0 ? ids[k] : altIds[k]]) {
				count++;
			} else {
				ids[k] = -1;
			}
		}
		partyIds = null;
		partyIds = new byte[count];
		partyIndex = new byte[count + 1];
		byte filled = 0;
		for (byte idx = 0; idx < ids.length; idx++) {
			if (ids[idx] >= 0) {
				partyIds[filled] = ids[idx];
				partyIndex[filled + 1] = (byte) (idx + 1);
				filled++;
			}
		}
	}

	/**
	 * Rows are 19 px apart, one per partyIndex entry. The frame is centered horizontally, and the
	 * division by 13 times 7 places it a little below the vertical middle: two rows give height 72
	 * and y = 136/13*7 = 70.
	 */
	public void drawPartyMenu(int selected) {
		int length = partyIndex.length;
		int x = (screenWidth - 101) / 2;
		int boxHeight = 34 + 19 * length;
		int y = (screenHeight - boxHeight) / 13 * 7;
		int width = 101;
		drawFrame(icons[30], x, y, width, boxHeight, true);
		for (int k = 0; k < length; k++) {
			drawImageClipped(icons[31], x + 15, y + 36 + k * 19,
					width - 31, 1, 0, 0);
			painter.drawAnchored(GameData.partySprites[partyIndex[k]], x + width / 2,
					y + 22 + k * 19, 5779200, 2);
		}
		int rowY = y + selected * 19;
		drawRectFill(true, 8593958, x + 9, rowY + 21, width - 18,
				13);
		drawScrollingImage(icons[32], 0, x + 15, rowY + 24, 71);
		painter.drawAnchored(GameData.partySprites[partyIndex[selected]], x + width / 2,
				rowY + 22, 15781758, 2);
	}

	/**
	 * Makes sure the "SRMS" store holds three records, creating 1-byte -1 placeholders in an empty
	 * store. It then reads each slot: the first byte becomes slotStatus. A longer record is a full
	 * save whose header also fills slotData, the two display lines and slotStage. This must run
	 * before saveSlot, which opens the store without creating it.
	 */
	public void initSlots() {
		for (int k = 0; k < slotStatus.length; k++) {
			slotStatus[k] = -1;
		}
		try {
			RecordStore store = RecordStore.openRecordStore("SRMS", true);
			if (store.getNumRecords() == 0) {
				for (int k = 0; k < 3; k++) {
					byte[] blank = new byte[1];
					blank[0] = -1;
					store.addRecord(blank, 0, blank.length);
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("SRMS", false);
			for (int k = 0; k < 3; k++) {
				byte[] record = store.getRecord(k + 1);
				slotStatus[k] = record[0];
				if (record.length != 1) {
					ByteArrayInputStream buffer = new ByteArrayInputStream(
							record);
					DataInputStream input = new DataInputStream(buffer);
					input.skipBytes(1);
					int lengthA = 0;
					int lengthB = 0;
					for (int j = 0; j < slotData[k].length; j++) {
						slotData[k][j] = input.readInt();
						if (j < 3) {
							lengthA += digitCount(slotData[k][j]);
						} else {
							lengthB += digitCount(slotData[k][j]);
						}
					}
					// Each line holds its digit glyphs plus two separators: values of 4, 1 and 2
					// digits give 7 glyphs and length 9.
					slotLineA[k] = new int[lengthA + 2];
					slotLineB[k] = new int[lengthB + 2];
					int posA = 0;
					for (int j = 0; j < 3; j++) {
						System.arraycopy(painter.fromNumber(slotData[k][j]), 0,
								slotLineA[k], posA, digitCount(slotData[k][j]));
						posA += digitCount(slotData[k][j]);
						if (j < 2) {
							slotLineA[k][posA] = 12;
							posA++;
						}
					}
					int posB = 0;
					for (int j = 0; j < 3; j++) {
						System.arraycopy(painter.fromNumber(slotData[k][j + 3]), 0,
								slotLineB[k], posB, digitCount(slotData[k][j + 3]));
						posB += digitCount(slotData[k][j + 3]);
						if (j < 2) {
							slotLineB[k][posB] = 25;
							posB++;
						}
					}
					// The hero index follows the six ints in the layout saveSlot writes.
					slotStage[k] = input.readShort();
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Serializes the whole game into record slot+1 of "SRMS". The header, a level byte, six
	 * calendar ints and the hero index, is what initSlots parses for the slot menu. Everything
	 * after it must stay in the exact order loadGame reads it. Failures while writing the record
	 * are ignored.
	 */
	public void saveSlot(int slot) {
		byte[] data = null;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(buffer);
		Calendar calendar = Calendar.getInstance();
		try {
			slotStatus[slot] = heroes[selectedHero].level;
			slotStage[slot] = selectedHero;
			output.writeByte(heroes[selectedHero].level);
			// Each value is stored in slotData and written in one step, so the slot menu lines
			// match the record.
			output.writeInt(slotData[slot][0] = calendar.get(Calendar.YEAR));
			output.writeInt(slotData[slot][1] = calendar.get(Calendar.MONTH) + 1);
			output.writeInt(slotData[slot][2] = calendar.get(Calendar.DAY_OF_MONTH));
			output.writeInt(slotData[slot][3] = calendar.get(Calendar.HOUR_OF_DAY));
			output.writeInt(slotData[slot][4] = calendar.get(Calendar.MINUTE));
			output.writeInt(slotData[slot][5] = calendar.get(Calendar.SECOND));
			output.writeShort(selectedHero);
			output.writeShort(heroes[selectedHero].tileIndex);
			output.writeByte(heroes[selectedHero].mapFacing);
			output.writeInt(Hero.credits);
			output.writeInt(Hero.bonusCredits);
			// These two values are read back by loadGame as mapX and mapY and passed to enterAt.
			output.writeShort(MainScreen.mapView.currentMap);
			output.writeShort(MainScreen.mapView.npcSet);
			output.writeByte(partyCount);
			output.writeByte(supplies);
			for (int k = 0; k < party.length; k++) {
				output.writeShort(party[k]);
			}
			for (int k = 0; k < heroes.length; k++) {
				output.writeShort(heroes[k].imageId);
				output.writeShort(heroes[k].spriteId);
				output.writeShort(heroes[k].imageIndex);
				output.writeShort(heroes[k].spriteIndex);
				output.writeShort(heroes[k].moveSpeed);
				output.writeByte(heroes[k].level);
				for (int r = 0; r < 12; r++) {
					for (int c = 0; c < 3; c++) {
						output.writeByte(heroes[k].actions[r][c]);
					}
				}
				output.writeByte(heroes[k].skillCount);
				for (int r = 0; r < heroes[k].equipIds.length; r++) {
					output.writeShort(heroes[k].equipIds[r]);
					output.writeShort(heroes[k].equipLevels[r]);
				}
				for (int r = 0; r < heroes[k].slotTypes.length; r++) {
					output.writeByte(heroes[k].slotTypes[r]);
				}
				for (int r = 0; r < heroes[k].defaultEquip.length; r++) {
					output.writeShort(heroes[k].defaultEquip[r]);
				}
				output.writeInt(heroes[k].stamina);
				output.writeShort(heroes[k].mana);
				output.writeInt(heroes[k].maxStamina);
				output.writeShort(heroes[k].maxMana);
				output.writeByte(heroes[k].weaponIcon);
				output.writeShort(heroes[k].attack);
				output.writeShort(heroes[k].defense);
				output.writeShort(heroes[k].magic);
				output.writeShort(heroes[k].resistance);
				output.writeShort(heroes[k].agility);
				output.writeShort(heroes[k].luck);
				output.writeInt(heroes[k].xp);
				output.writeInt(heroes[k].maxXp);
				output.writeBoolean(heroes[k].inBattle);
			}
			output.writeInt(Hero.money);
			short count = (short) inventory.size();
			output.writeShort(count);
			for (int k = 0; k < count; k++) {
				Item item = (Item) inventory.elementAt(k);
				output.writeShort(item.id);
				output.writeShort(item.level);
				output.writeByte(item.count);
				output.writeShort(item.charge);
			}
			// Once flag 1 has been set while saving this slot, the slot keeps that mark in later
			// saves.
			if (GameData.flags[1]) {
				GameData.savedFlags[1][slot] = true;
			}
			output.writeBoolean(GameData.savedFlags[1][slot]);
			for (int k = 0; k < Progress.unlocks.length; k++) {
				output.writeBoolean(Progress.unlocks[k]);
			}
			for (int k = 0; k < Progress.clears.length; k++) {
				output.writeBoolean(Progress.clears[k]);
			}
			for (int k = 0; k < Progress.records.length; k++) {
				for (int j = 0; j < Progress.records[k].length; j++) {
					output.writeByte(Progress.records[k][j]);
				}
			}
			output.writeShort(host.worldScreen.activeIds.size());
			for (int k = 0; k < host.worldScreen.activeIds.size(); k++) {
				output.writeInt(((Integer) host.worldScreen.activeIds.elementAt(k))
						.intValue());
			}
			for (int k = 0; k < host.worldScreen.stages.length; k++) {
				output.writeByte(host.worldScreen.stages[k].state);
			}
			for (int k = 0; k < GameState.keyTables.length; k++) {
				output.writeInt(GameState.keyTables[k].count);
				output.writeInt(GameState.keyTables[k].entries.length);
				for (int r = 0; r < GameState.keyTables[k].entries.length; r++) {
					for (int c = 0; c < GameState.keyTables[k].entries[r].length; c++) {
						output.writeShort(GameState.keyTables[k].entries[r][c]);
					}
				}
			}
			for (int k = 0; k < MainScreen.mapView.mapData.entries.length; k++) {
				output.writeShort(MainScreen.mapView.mapData.entries[k].tileX);
				output.writeShort(MainScreen.mapView.mapData.entries[k].tileY);
			}
			output.writeBoolean(GameState.storyFlag);
			output.writeShort(host.worldScreen.viewX);
			output.writeShort(host.worldScreen.viewY);
			output.writeShort(host.worldScreen.originX);
			output.writeShort(host.worldScreen.originY);
			data = buffer.toByteArray();
			output.close();
			buffer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			RecordStore store = RecordStore.openRecordStore("SRMS", false);
			store.setRecord(slot + 1, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Restores a save written by saveSlot. An empty store closes it and returns false; a
	 * RecordStoreException while opening or reading returns false after closing the store.
	 * Otherwise the store is closed before parsing. Any exception during parsing prints and
	 * returns false, and a full read returns true.
	 */
	public boolean loadGame(int slot) {
		RecordStore store = null;
		boolean result;
		// Labeled blocks route the two failure cases to their own close-and-return code below.
		openFailed: {
			noRecords: {
				byte[] record;
				try {
					try {
						store = RecordStore.openRecordStore("SRMS", false);
						if (store.getNumRecords() == 0) {
							break noRecords;
						}
						record = store.getRecord(slot + 1);
					} catch (RecordStoreException e) {
						result = false;
						break openFailed;
					}
				} catch (Throwable e) {
					try {
						store.closeRecordStore();
					} catch (RecordStoreNotOpenException e1) {
						e1.printStackTrace();
					} catch (RecordStoreException e1) {
						e1.printStackTrace();
					}
					throw e;
				}
				try {
					store.closeRecordStore();
				} catch (RecordStoreNotOpenException e) {
					e.printStackTrace();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
				ByteArrayInputStream buffer = new ByteArrayInputStream(record);
				DataInputStream input = new DataInputStream(buffer);
				// Every hero is replaced by a fresh object before parsing, so no state from the
				// current game carries over.
				for (int k = 0; k < heroes.length; k++) {
					heroes[k] = new Camera();
				}
				try {
					// Skips the level byte, which is only used by the slot menu.
					input.readByte();
					for (int k = 0; k < slotData[slot].length; k++) {
						slotData[slot][k] = input.readInt();
					}
					selectedHero = input.readShort();
					heroes[selectedHero].tileIndex = input.readShort();
					heroes[selectedHero].mapFacing = input.readByte();
					Hero.credits = input.readInt();
					Hero.bonusCredits = input.readInt();
					mapX = input.readShort();
					mapY = input.readShort();
					// The selected hero is marked visited before the party data is read.
					heroes[selectedHero].visited = true;
					partyCount = input.readByte();
					supplies = input.readByte();
					for (int k = 0; k < party.length; k++) {
						party[k] = input.readShort();
					}
					for (int k = 0; k < GameData.maxHeroes; k++) {
						heroes[k].mapId = (short) k;
						heroes[k].imageId = input.readShort();
						heroes[k].spriteId = input.readShort();
						heroes[k].imageIndex = input.readShort();
						heroes[k].spriteIndex = input.readShort();
						heroes[k].moveSpeed = input.readShort();
						heroes[k].level = input.readByte();
						heroes[k].actions = new int[12][3];
						for (int r = 0; r < 12; r++) {
							for (int c = 0; c < 3; c++) {
								heroes[k].actions[r][c] = input.readByte();
							}
						}
						heroes[k].skillCount = input.readByte();
						heroes[k].equipItems = new Item[4];
						for (int r = 0; r < heroes[k].equipIds.length; r++) {
							heroes[k].equipIds[r] = input.readShort();
							heroes[k].equipLevels[r] = input.readShort();
							heroes[k].equipItems[r] = new Item();
							heroes[k].equipItems[r].load(heroes[k].equipIds[r],
									heroes[k].equipLevels[r]);
						}
						for (int r = 0; r < heroes[k].slotTypes.length; r++) {
							heroes[k].slotTypes[r] = input.readByte();
						}
						for (int r = 0; r < heroes[k].defaultEquip.length; r++) {
							heroes[k].defaultEquip[r] = input.readShort();
						}
						// Item bonuses are applied first, and the saved absolute stats read right
						// after overwrite the values they affect.
						heroes[k].applyStats(heroes[k].equipItems);
						heroes[k].stamina = input.readInt();
						heroes[k].mana = input.readShort();
						heroes[k].maxStamina = input.readInt();
						heroes[k].maxMana = input.readShort();
						heroes[k].weaponIcon = input.readByte();
						heroes[k].attack = input.readShort();
						heroes[k].defense = input.readShort();
						heroes[k].magic = input.readShort();
						heroes[k].resistance = input.readShort();
						heroes[k].agility = input.readShort();
						heroes[k].luck = input.readShort();
						heroes[k].xp = input.readInt();
						heroes[k].maxXp = input.readInt();
						heroes[k].inBattle = input.readBoolean();
					}
					Hero.money = input.readInt();
					inventory.removeAllElements();
					short itemCount = input.readShort();
					for (int k = 0; k < itemCount; k++) {
						Item item = new Item();
						item.id = input.readShort();
						item.level = input.readShort();
						item.load(item.id, item.level);
						item.count = input.readByte();
						item.charge = input.readShort();
						inventory.addElement(item);
					}
					// A save made without flag 1 gets 8000 credits when flag 1 is now set.
					GameData.savedFlags[1][slot] = input.readBoolean();
					if (GameData.flags[1] && !GameData.savedFlags[1][slot]) {
						Hero.credits += 8000;
					}
					for (int k = 0; k < Progress.unlocks.length; k++) {
						Progress.unlocks[k] = input.readBoolean();
					}
					for (int k = 0; k < Progress.clears.length; k++) {
						Progress.clears[k] = input.readBoolean();
					}
					for (int k = 0; k < Progress.records.length; k++) {
						for (int j = 0; j < Progress.records[k].length; j++) {
							Progress.records[k][j] = input.readByte();
						}
					}
					// Stage progress and the active lists are cleared first, so activate builds
					// them only from the saved ids.
					for (int k = 0; k < host.worldScreen.stages.length; k++) {
						host.worldScreen.stages[k].progress = 0;
					}
					host.worldScreen.activeIds.removeAllElements();
					host.worldScreen.activeBoxes.removeAllElements();
					host.worldScreen.enteredBox = -1;
					short activeCount = input.readShort();
					for (int k = 0; k < activeCount; k++) {
						int readValue = input.readInt();
						host.worldScreen.activate(readValue);
					}
					for (int k = 0; k < host.worldScreen.stages.length; k++) {
						host.worldScreen.stages[k].state = input.readByte();
					}
					for (int k = 0; k < GameState.keyTables.length; k++) {
						GameState.keyTables[k] = new ShortKeyTable();
						GameState.keyTables[k].count = input.readInt();
						int rows = input.readInt();
						GameState.keyTables[k].entries = new short[rows][5];
						for (int r = 0; r < rows; r++) {
							for (int c = 0; c < GameState.keyTables[k].entries[r].length; c++) {
								GameState.keyTables[k].entries[r][c] = input.readShort();
							}
						}
					}
					// The map must be entered before the entry positions are read, since those
					// overwrite the loaded map's entries.
					host.worldScreen.enterAt(mapX, mapY);
					for (int k = 0; k < MainScreen.mapView.mapData.entries.length; k++) {
						MainScreen.mapView.mapData.entries[k].tileX = input.readShort();
						MainScreen.mapView.mapData.entries[k].tileY = input.readShort();
						// The tile index is recomputed from pixel positions on a 16 px grid: x 48
						// and y 32 with 20 columns give 3 + 2*20 = 43.
						MainScreen.mapView.mapData.entries[k].tileIndex = (short) (MainScreen.mapView.mapData.entries[k].tileX
								/ 16 + MainScreen.mapView.mapData.entries[k].tileY / 16
								* MainScreen.mapView.mapData.columns);
					}
					heroes[selectedHero].placeAt(
							heroes[selectedHero].tileIndex,
							heroes[selectedHero].mapFacing);
					gameLoaded = true;
					GameState.storyFlag = input.readBoolean();
					host.worldScreen.viewX = input.readShort();
					host.worldScreen.viewY = input.readShort();
					host.worldScreen.originX = input.readShort();
					host.worldScreen.originY = input.readShort();
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				return true;
			}
			boolean unusedResult = false;
			try {
				unusedResult = false;
				store.closeRecordStore();
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
			return unusedResult;
		}
		try {
			store.closeRecordStore();
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Stops every player that is currently started; an exception ends the loop silently.
	 */
	public void stopAllSounds() {
		try {
			for (int k = 0; k < players.length; k++) {
				if (players[k] != null && players[k].getState() == Player.STARTED) {
					players[k].stop();
				}
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Remembers whether sound was on, then does nothing more if it is off or the index is
	 * negative. Otherwise it stops all players, closes and drops the previous current player so it
	 * is rebuilt later, creates the requested one if needed, and starts it with the loop count.
	 * Errors are ignored, so playback can fail silently.
	 */
	public void playSound(int player, int loops) {
		soundWasEnabled = soundEnabled;
		if (soundEnabled && player >= 0) {
			stopAllSounds();
			if (BaseCanvas.currentPlayer >= 0) {

				if (players[BaseCanvas.currentPlayer] != null) {
					players[BaseCanvas.currentPlayer].close();
				}
				players[BaseCanvas.currentPlayer] = null;
				BaseCanvas.currentPlayer = -1;
			}
			try {
				if (players[player] == null) {
					loadSound(player);
				}
				// realize and prefetch come before start so the player is fully prepared first; a
				// player that could not be created throws here and ends up in the empty catch.
				players[player].realize();
				players[player].prefetch();

				BaseCanvas.currentPlayer = player;
				BaseCanvas.loopCount = loops;
				soundCategory = (byte) player;
				if (players[player] != null) {

					players[player].setLoopCount(loops);
					players[player].start();
				}
			} catch (Exception e) {
			}
		}
	}

	private void loadSound(int index) {
		// Sound index n is read from "/sound/n.mid" as MIDI.
		players[index] = createPlayer(new StringBuffer().append("/sound/")
				.append(index).append(".mid").toString(), "audio/midi");
	}

	/**
	 * Returns null when the stream cannot be turned into a player.
	 */
	private Player createPlayer(String path, String type) {
		InputStream resourceStream = getClass().getResourceAsStream(path);
		try {
			return Manager.createPlayer(resourceStream, type);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MediaException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Groups sound ids into categories 1 to 4; ids not listed leave soundCategory unchanged.
	 */
	public void setSoundCategory(int id) {
		switch (id) {
			case 0:
				soundCategory = 1;
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 10:
			case 11:
			case 12:
			case 13:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 30:
			case 31:
			case 32:
			case 33:
				soundCategory = 2;
				break;
			case 7:
			case 8:
			case 9:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 34:
			case 35:
				soundCategory = 3;
				break;
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
				soundCategory = 4;
				break;
		}
	}

	/**
	 * Sets the clip to the rectangle itself; the outline uses w-1 and h-1 so its right and bottom
	 * edges stay inside that clip.
	 */
	static void drawRectFill(boolean fill,
			int color, int x, int y, int w,
			int h) {
		graphics.setColor(color);
		graphics.setClip(x, y, w, h);
		if (fill) {
			graphics.fillRect(x, y, w, h);
		} else {
			graphics.drawRect(x, y, w - 1, h - 1);
		}
	}

	/**
	 * Fills the box, draws three double-width outlines in alternating colors, one more inner line,
	 * then the corner image in all four corners. The corners use transforms 0, 5, 6 and 3, i.e.
	 * unrotated, 90, 270 and 180 degrees, so one image serves every corner. withCorners adds the
	 * two arrow icons at the bottom.
	 */
	public void drawFrame(Image image, int x, int y, int w,
			int h, boolean withCorners) {
		drawRectFill(true, 16380375, x, y, w, h);
		for (int k = 0; k < 2; k++) {
			drawRectFill(false, 3022108, x + k, y + k, w - 2
					* k, h - 2 * k);
			drawRectFill(false, 8934711, x + 2 + k, y + 2 + k, w - 4
					- k * 2, h - 4 - k * 2);
			drawRectFill(false, 15781758, x + 4 + k, y + 4 + k, w
					- 8 - k * 2, h - 8 - k * 2);
		}
		drawRectFill(false, 8934711, x + 6, y + 6, w - 12, h - 12);
		int width = image.getWidth();
		int height = image.getHeight();
		// The clip is reset because the last drawRectFill left it at the inner outline.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawRegion(image, 0, 0, width, height, 0, x + 4, y + 4,
				0);
		graphics.drawRegion(image, 0, 0, width, height, 5, x + w - width - 4,
				y + 4, 0);
		graphics.drawRegion(image, 0, 0, width, height, 6, x + 4, y + h
						- height - 4,
				0);
		graphics.drawRegion(
				image,
				0,
				0,
				width,
				height,
				3,
				x + w - width - 4,
				y + h - height - 4,
				0);
		if (withCorners) {
			drawImageClipped(icons[3], x + 6, y + h - 16, 12, 12, 0, 0);
			drawImageClipped(icons[3], x + w - 18, y + h - 16, 12, 12,
					12, 0);
		}
	}

	public void drawLines(int x, int y, int w, int h) {
		drawRectFill(true, 16380375, 0, y, w, h);
		drawRectFill(false, 3022108, x, y, w, h);
		drawRectFill(false, 8934711, x, y + 1, w, h);
		drawRectFill(false, 15781758, x, y + 2, w, h);
		drawRectFill(false, 15781758, x, y + 3, w, h);
		drawRectFill(false, 8934711, x, y + 4, w, h);
	}

	/**
	 * A visibleCount of 0 draws every row; otherwise only that many. The selected row gets a
	 * highlight bar and animated markers, and its text is drawn again in the highlight color.
	 */
	public void drawListMenu(int[][] rows,
			int selected, int x, int y, int w,
			int h, int visibleCount) {
		drawFrame(icons[30], x, y, w, h, true);
		int length = rows.length;
		if (visibleCount != 0) {
			length = visibleCount;
		}
		for (int k = 0; k < length; k++) {
			drawImageClipped(icons[31], x + 15, y + 36 + k * 19,
					w - 31, 1, 0, 0);
			painter.drawAnchored(rows[k], x + w / 2, y + 22 + k * 19,
					5779200, 2);
		}
		int rowY = y + selected * 19;
		drawRectFill(true, 8593958, x + 9, rowY + 21, w - 18,
				13);
		drawScrollingImage(icons[32], 0, x + 15, rowY + 24, w - 30);
		painter.drawAnchored(rows[selected], x + w / 2, rowY + 22, 15781758, 2);
	}

	// draws the image twice, mirrored at both ends of the given length, bouncing with the frame count
	public static void drawScrollingImage(Image image,
			int direction, int x, int y, int length) {
		int width = image.getWidth();
		int height = image.getHeight();
		// Offset cycle: frameCount/3 mod 5 gives 0 to 4, and the two abs calls turn it into 0, 1,
		// 2, 1, 0.
		int abs = Math.abs(Math
				.abs(2 - host.frameCount / 3 % 5) - 2);
		int[] srcIndices = {
				0, 2, 2, 0, 5, 6, 7, 4 };
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// direction/2 picks the axis: 0 and 1 move horizontally, 2 and 3 vertically. srcIndices
		// supplies the transform pair, so each copy faces the other, for example mirror then none
		// for direction 1.
		graphics.drawRegion(image, 0, 0, width, height,
				srcIndices[direction * 2], x - abs * (1 - direction / 2),
				y - abs * (direction / 2), 0);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawRegion(image, 0, 0, width, height,
				srcIndices[direction * 2 + 1],
				x + (length - width + abs) * (1 - direction / 2),
				y + (length - height + abs) * (direction / 2), 0);
	}

	protected void drawShopWindow(int selected) {
		int x = (screenWidth - 101) / 2;
		// The list is 187 px high, centered horizontally and placed a little below the vertical
		// middle.
		int y = (screenHeight - 187) / 13 * 7;
		drawListMenu(uiSprites[2], selected, x, y, 101, 187, 0);
	}

	/**
	 * Shows the party member at the selected position: the card, three stat bars with numbers, and
	 * the six stats from statValues 6 to 11 in two columns. Entry k goes to column k%2 and row
	 * k/2, 24 px apart.
	 */
	protected void drawHeroStatus(int selected) {
		int w = 176;
		int h = 208;
		int x = (screenWidth - w) / 2;
		int y = (screenHeight - h) / 13 * 7;
		drawFrame(icons[30], x, y, w, h, true);
		// The content after the frame is drawn 3 px higher.
		y -= 3;
		drawHeroCard(heroes[party[selected]], true, true);
		drawHpIcon(x + 132, y + 56, heroes[party[selected]]);
		for (int k = 0; k < 3; k++) {
			painter.drawText(uiSprites[9][k], x + 15, y + 56 + k * 15,
					5779200);
			drawBar(x + 43, y + 58 + k * 15, heroes[party[selected]], k);
			drawBarNumber(x + 43 + 35, y + 54 + k * 15, heroes[party[selected]], k);
		}
		drawRectFill(true, 8660008, x + 12, y + 106, w - 24, 89);
		for (int k = 0; k < 6; k++) {
			painter.drawText(uiSprites[9][k + 3], x + 27 + k % 2 * 73,
					y + 119 + k / 2 * 24, 15781758);
			drawNumberRight(statValues[k + 6], x + 61 + k % 2 * 71, y + 121 + k
					/ 2 * 24, 0, icons[19]);
		}
	}

	/**
	 * Lists up to six actions of the current page, starting at rowPage*slotCount, each with its mp
	 * cost. The selected action's description is shown in the footer, with the page number below
	 * the list.
	 */
	protected void drawSkillList(int selected,
			Hero hero, boolean withArrows) {
		int w = 176;
		int h = 208;
		int x = (screenWidth - w) / 2;
		int y = (screenHeight - h) / 13 * 7;
		drawFrame(icons[30], x, 0, w, screenHeight, true);
		drawHeroCard(hero, false, withArrows);
		int rowY = y + 57 + selected * 19;
		drawRectFill(true, 8593958, x + 7, rowY, w - 14, 13);
		drawScrollingImage(icons[32], 0, x + 9, rowY + 3, w - 18);
		for (int k = 0; k < 6; k++) {
			drawImageClipped(icons[31], x + 9, y + 72 + k * 19, w, 1,
					0, 0);
			if (k < GameState.visibleRows) {
				drawSkillRow(hero, k + GameState.rowPage * slotCount,
						x + 19, y + 58 + k * 19,
						selected == k ? 15454078 : 5779200);
				// The cost comes from the action's type entry, found through the action's first
				// column.
				drawNumber(itemTypes[hero.actions[k + GameState.rowPage * slotCount][0]].mpCost, x + 149,
						y + 61 + k * 19, 0, icons[19]);
			}
		}
		drawRectFill(true, 8593958, x + 7, y + 182, w - 14, 19);
		if (0 < GameState.visibleRows) {
			painter.drawAnchored(GameData.spriteSet[hero.actions[selected
					+ GameState.rowPage * slotCount][0]], x + w / 2, y + h
					- 35 + 12, 15454078, 2);
		}
		drawImageClipped(icons[3], x + 6, y + h - 12, 12, 12, 0, 0);
		drawImageClipped(icons[3], x + w - 18, y + h - 12, 12, 12,
				12, 0);
		drawLevelNumber(GameState.rowPage + 1, GameState.totalRows, x + 86,
				y + 171);
		drawScrollingImage(icons[33], 1, x + 61, y + 172, 55);
	}

	protected void drawEquipMenu(int selected, int heroSlot) {
		int w = 176;
		int h = 208;
		int x = (screenWidth - w) / 2;
		int y = (screenHeight - h) / 13 * 7;
		drawFrame(icons[30], x, y, w, h, true);
		// The translation lasts on the Graphics object until the matching translate(0, 5) below,
		// so both calls must stay paired.
		graphics.translate(0, -5);
		drawHeroCard(heroes[party[heroSlot]], true, true);
		drawHpIcon(x + 132, y + 56, heroes[party[heroSlot]]);
		for (int k = 0; k < 3; k++) {
			painter.drawText(uiSprites[9][k], x + 15, y + 56 + k * 15,
					5779200);
			drawBar(x + 43, y + 58 + k * 15, heroes[party[heroSlot]], k);
			drawBarNumber(x + 43 + 35, y + 54 + k * 15, heroes[party[heroSlot]], k);
		}
		drawRectFill(true, 8593958, x + 7, y + 103 + selected * 16,
				w - 14, 13);
		drawScrollingImage(icons[32], 0, x + 9, y + 106 + selected * 16,
				w - 18);
		for (int k = 0; k < 4; k++) {
			drawImageClipped(icons[31], x + 9, y + 117 + k * 16, w,
					1, 0, 0);
			painter.drawText(uiSprites[6][k + 1], x + 20, y + 104 + k * 16,
					selected == k ? 15454078 : 5779200);
			painter.drawText(GameData.itemSprites[menuRows[k][0]], x + 62,
					y + 104 + k * 16,
					selected == k ? 15454078 : 5779200);
			// A positive level is drawn after the item name as glyph 10 followed by the number.
			if (menuRows[k][1] > 0) {
				painter.drawGlyph(
						10,
						x + 62 + painter.measureWidth(GameData.itemSprites[menuRows[k][0]], 0,
								GameData.itemSprites[menuRows[k][0]].length),
						y + 104 + k * 16,
						selected == k ? 15454078 : 5779200);
				painter.drawText(painter.fromNumber(menuRows[k][1]),
						x + 68 + painter.measureWidth(GameData.itemSprites[menuRows[k][0]], 0,
								GameData.itemSprites[menuRows[k][0]].length),
						y + 104 + k * 16,
						selected == k ? 15454078 : 5779200);
			}
			// The last row also shows the weapon icon when that row's third value is below 4.
			if (k == 3 && menuRows[k][2] < 4) {
				drawStatusIcon(x + 140, y + 101 + 48 - 3,
						heroes[party[heroSlot]]);
			}
		}
		drawRectFill(true, 8593958, x + 7, y + 167, w - 14, 38);
		graphics.translate(0, 5);
		painter.drawAnchored(labelSprite, x + w / 2, y + h - 51 + 8,
				15454078, 2);
		painter.drawAnchored(GameData.subtitles[menuRows[selected][0]], x + w / 2, y
				+ h - 33 + 8, 15454078, 2);
		drawImageClipped(icons[3], x + 6, y + h - 16, 12, 12, 0, 0);
		drawImageClipped(icons[3], x + w - 18, y + h - 16, 12, 12,
				12, 0);
	}

	/**
	 * slotCount limits how many rows are drawn; enemy switches to sprite set 11.
	 */
	protected void drawShopMenu(int selected,
			boolean enemy, int height) {
		int x = (screenWidth - 101) / 2;
		int y = (screenHeight - height) / 13 * 7;
		drawListMenu(uiSprites[enemy ? 11 : 6], selected, x, y,
				101, height, slotCount);
	}

	protected void drawSkillShop(int selected, Hero hero) {
		int w = 176;
		int h = 208;
		int x = (screenWidth - w) / 2;
		int y = (screenHeight - h) / 13 * 7;
		drawFrame(icons[30], x, 0, w, screenHeight, true);
		drawHeroCard(hero, false, true);
		painter.drawText(iconSprites[40], x + 10, y + 58, 5779200);
		painter.drawText(iconSprites[41], x + w - 56, y + 58, 5779200);
		drawNumberRight(Hero.money, x + 54, y + 60, 0, icons[19]);
		drawRectFill(true, 8593958, x + 7, y + 76 + selected * 19,
				w - 14, 13);
		drawScrollingImage(icons[32], 0, x + 9, y + 79 + selected * 19,
				w - 18);
		drawImageClipped(icons[31], x + 9, y + 72, w, 1, 0, 0);
		for (int k = 0; k < slotCount; k++) {
			drawImageClipped(icons[31], x + 9, y + 91 + k * 19, w, 1,
					0, 0);
			if (k < GameState.visibleRows) {
				drawSkillRow(hero, k + GameState.rowPage * slotCount, x + 19,
						y + 77 + k * 19,
						selected == k ? 15454078 : 5779200);
				// The shown price is the type price times the action's second column, so an entry
				// with 2 there costs twice the base price.
				drawNumber(itemTypes[hero.actions[k + GameState.rowPage * slotCount][0]].price
						* hero.actions[k + GameState.rowPage * slotCount][1], x + 149,
						y + 79 + k * 19, 0, icons[19]);
			}
		}
		drawLevelNumber(GameState.rowPage + 1, GameState.totalRows, x + 86,
				y + 171);
		drawScrollingImage(icons[33], 1, x + 61, y + 172, 55);
		drawRectFill(true, 8593958, x + 7, y + 182, w - 14, 19);
		if (0 < GameState.visibleRows) {
			painter.drawAnchored(GameData.spriteSet[hero.actions[selected
					+ GameState.rowPage * slotCount][0]], x + w / 2, y + h
					- 35 + 12, 15454078, 2);
		}
		drawImageClipped(icons[3], x + 6, y + h - 12, 12, 12, 0, 0);
		drawImageClipped(icons[3], x + w - 18, y + h - 12, 12, 12,
				12, 0);
	}

	/**
	 * Draws one page of filteredItems, slotCount rows starting at rowPage*slotCount, with the
	 * balance in the chosen currency at the top. The right column shows the count when showCount
	 * is set, otherwise the bonus price for items that have one, otherwise the normal buy price or
	 * expShare for selling. With a slotCount of 7 the footer moves down 18 px and shrinks to
	 * match.
	 */
	protected void drawItemList(int selected,
			boolean showCount, boolean buying,
			boolean bonusCurrency) {
		int w = 176;
		int h = 208;
		int x = (screenWidth - w) / 2;
		int y = (screenHeight - h) / 13 * 7;
		drawFrame(icons[30], x, y, w, h, true);
		painter.drawText(iconSprites[bonusCurrency ? 32 : 3], x + 16, y + 10, 5779200);
		drawNumber(bonusCurrency ? Hero.bonusCredits
				: Hero.credits, x + w - 20, y + 12, 0, icons[19]);
		drawRectFill(true, 8593958, x + 7, y + 27 + selected * 18,
				w - 14, 13);
		drawScrollingImage(icons[32], 0, x + 9, y + 31 + selected * 18,
				w - 18);
		drawImageClipped(icons[31], x + 9, y + 24, w, 1, 0, 0);
		for (int k = 0; k < slotCount; k++) {
			drawImageClipped(icons[31], x + 9, y + 42 + k * 18, w, 1,
					0, 0);
			if (k < GameState.visibleRows) {
				// Rows stop at visibleRows, so only existing elements are read on the last page.
				Item item = (Item) filteredItems.elementAt(GameState.rowPage
						* slotCount + k);
				painter.drawText(GameData.itemSprites[item.id], x + 24,
						y + 28 + k * 18,
						selected == k ? 15454078 : 5779200);
				if (item.level > 0) {
					painter.drawGlyph(
							10,
							x + 30
									+ painter.measureWidth(GameData.itemSprites[item.id], 0,
											GameData.itemSprites[item.id].length),
							y + 28 + k * 18,
							selected == k ? 15454078 : 5779200);
					painter.drawText(painter.fromNumber(item.level),
							x + 36
									+ painter.measureWidth(GameData.itemSprites[item.id], 0,
											GameData.itemSprites[item.id].length),
							y + 28 + k * 18,
							selected == k ? 15454078 : 5779200);
				}
				if (item.type == 7) {
					drawImageClipped(
							icons[27],
							x + 50
									+ painter.measureWidth(GameData.itemSprites[item.id], 0,
											GameData.itemSprites[item.id].length),
							y + 26 + k * 18, 16, 18, item.weaponIcon * 16, 0);
				}
				if (showCount) {
					drawNumber(item.count, x + 150, y + 29 + k * 18, 0, icons[19]);
				} else if (item.bonusBuyPrice > 0) {
					drawNumber(buying ? item.bonusBuyPrice
							: item.bonusSellPrice, x + 150,
							y + 29 + k * 18, 0, icons[19]);
				} else {
					drawNumber(buying ? item.price : item.expShare, x + 150, y + 29 + k * 18,
							0, icons[19]);
				}
			}
		}
		int extraOffset = 0;
		if (slotCount == 7) {
			extraOffset = 18;
		}
		drawLevelNumber(1 + GameState.rowPage, GameState.totalRows, x + 86,
				y + 136 + extraOffset);
		drawScrollingImage(icons[33], 1, x + 61, y + 137 + extraOffset,
				55);
		drawRectFill(true, 8593958, x + 7, y + 146 + extraOffset,
				w - 14, 56 - extraOffset);
		drawImageClipped(icons[3], x + 6, y + h - 16, 12, 12, 0, 0);
		drawImageClipped(icons[3], x + w - 18, y + h - 16, 12, 12,
				12, 0);
		if (0 < GameState.visibleRows) {
			for (int k = 0; k < levelSprites.length; k++) {
				painter.drawAnchored(levelSprites[k], x + w / 2, y + h - 69 + 10 + k * 18
						+ extraOffset, 15454078,
						2);
			}
		}
	}

	/**
	 * Layout: current and max stamina, mana and xp in entries 0 to 5, then the six combat stats in
	 * 6 to 11.
	 */
	int[] heroStats(Hero hero) {
		int[] stats = new int[12];
		stats[0] = hero.stamina;
		stats[1] = hero.maxStamina;
		stats[2] = hero.mana;
		stats[3] = hero.maxMana;
		stats[4] = hero.xp;
		stats[5] = hero.maxXp;
		stats[6] = hero.attack;
		stats[7] = hero.defense;
		stats[8] = hero.magic;
		stats[9] = hero.resistance;
		stats[10] = hero.agility;
		stats[11] = hero.luck;
		return stats;
	}

	int[][] heroEquipment(Hero hero) {
		int[][] equipment = new int[4][3];
		for (int k = 0; k < 4; k++) {
			equipment[k][0] = hero.equipIds[k];
			equipment[k][1] = hero.equipLevels[k];
		}
		// Only the fourth row carries the weapon icon, the value drawEquipMenu checks for row 3.
		equipment[3][2] = hero.weaponIcon;
		return equipment;
	}

	/**
	 * Draws "current/total" around x: current ends at x, the separator covers x to x+6, and total
	 * starts at x+7.
	 */
	void drawLevelNumber(int current, int total,
			int x, int y) {
		drawImageClipped(icons[5], x, y, 6, 7, 0, 0);
		drawNumber(current, x, y, 0, icons[19]);
		drawNumberRight(total, x + 7, y, 0, icons[19]);
	}

	void drawSkillRow(Hero hero, int index, int x,
			int y, int color) {
		// The action name is looked up through the action's first column, and its second column is
		// drawn as the number beside it.
		painter.drawText(charSprites[1][hero.actions[index][0]], x, y, color);
		drawNumber(hero.actions[index][1], x + 84, y + 3, 0,
				icons[19]);
		painter.drawText(iconSprites[2], x + 86, y, color);
	}

	void drawHeroCard(Hero hero, boolean showArrows,
			boolean showPortrait) {
		int w = 176;
		int h = 220;
		int x = (screenWidth - w) / 2;
		int y = (screenHeight - h) / 13 * 7;
		if (showPortrait) {
			// Each hero's portrait is a 31 px row of icons[1], selected by mapId.
			drawImageClipped(icons[1],
					x + (w - 72) / 2 + 8, y + 12, 56, 31, 0, 31
							* hero.mapId);
		}
		if (showArrows) {
			drawScrollingImage(icons[34], 1, x + 38, y + 23, 96);
		}
		drawHeroName(hero, 5779200, x + 15, y + 34, 147);
		drawImageClipped(icons[31], x + 9, y + 47, 158, 1, 0, 0);
	}

	void drawHeroName(Hero hero, int color, int x,
			int y, int w) {
		painter.drawText(overlays[0][hero.mapId + 1], x, y,
				color);
		painter.drawText(iconSprites[2], x + w - 12, y, color);
		drawNumber(hero.level, x + w - 13, y + 3, 0,
				icons[19]);
	}

	/**
	 * Three 56 px blocks, filled only for the first partyCount members. Each shows the portrait,
	 * the stamina and mana bars, and the name; the selected block, or all of them when
	 * highlightAll is set, is highlighted.
	 */
	public void drawPartyChoice(int selected,
			boolean highlightAll) {
		int w = 176;
		int h = 208;
		int x = (screenWidth - w) / 2;
		int y = (screenHeight - h) / 13 * 7;
		drawFrame(icons[30], x, y, w, h, true);
		y -= 8;
		drawImageClipped(icons[31], x + 9, y + 30, w, 1, 0, 0);
		for (int k = 0; k < 3; k++) {
			drawImageClipped(icons[31], x + 9, y + 70 + k * 56, w, 1,
					0, 0);
			drawImageClipped(icons[31], x + 9, y + 86 + k * 56, w, 1,
					0, 0);
			if (k < partyCount) {
				if (k == selected || highlightAll) {
					drawRectFill(true, 8593958, x + 8, y + 72
							+ k * 56, w - 16, 13);
					drawScrollingImage(icons[32], 0, x + 12, y + 75
							+ k * 56, w - 24);
				}
				drawImageClipped(icons[1], x + 16, y + 35 + k * 56, 56,
						31, 0, heroes[party[k]].mapId * 31);
				drawBar(x + 82, y + 40 + 56 * k, heroes[party[k]], 0);
				drawBarNumber(x + 82 + 38, y + 35 + 56 * k, heroes[party[k]], 0);
				drawBar(x + 82, y + 55 + 56 * k, heroes[party[k]], 1);
				drawBarNumber(x + 82 + 38, y + 50 + 56 * k, heroes[party[k]], 1);
				drawHeroName(heroes[party[k]], selected != k && !highlightAll
						? 5779200 : 15454078, x + 30, y + 73 + 56 * k, 125);
			}
		}
	}

	protected void drawTitle(int selected) {
		int x = (screenWidth - 101) / 2;
		int y = (screenHeight - 120) / 13 * 4;
		drawListMenu(uiSprites[4], selected, x, y, 101, 120, 0);
	}

	protected void drawSoundQuestion(int selected) {
		int w = 176;
		int h = 81;
		int x = (screenWidth - w) / 2;
		int y = (screenHeight - h) / 13 * 7;
		drawFrame(icons[30], x, y, w, h, true);
		painter.drawAnchored(iconSprites[12], x + w / 2, y + 14, 5384460, 2);
		drawImageClipped(icons[31], x + 9, y + 28, w - 14, 1, 0, 0);
		painter.drawAnchored(iconSprites[soundEnabled ? 63 : 62],
				x + w / 2, y + 46, 5384460, 2);
		drawScrollingImage(icons[33], 1, x + 47, y + 49, 78);
	}

	protected void drawSoundQuestionFull(int selected) {
		drawRectFill(true, 0, 0, 0, screenWidth, screenHeight);
		drawSoundQuestion(selected);
	}

	protected void drawBackground() {
		drawImageClipped(backgrounds[1], 0, 0, screenWidth, screenHeight, 0, 0);
	}

	protected void drawLoading(int step) {
		int barWidth = 69;
		drawScrollingImage(backgrounds[3], 1, (screenWidth - 117) / 2,
				screenHeight - 33, 117);
		drawImageClipped(backgrounds[4], (screenWidth - barWidth) / 2,
				screenHeight - 34, 100, 17, 0, 17 * step);
		drawImageClipped(icons[3], 0, screenHeight - 12, 12, 12, 0, 0);
		drawImageClipped(icons[3], screenWidth - 14, screenHeight
				- 12, 12, 12, 12, 0);
	}

	/**
	 * Three 55 px rows, one per save slot. Each shows the portrait row from slotStage and the slot
	 * label. The two date lines and the level appear only for slots whose status is above 0.
	 */
	protected void drawSlotMenu(int selected) {
		int w = 176;
		int h = 208;
		int x = (screenWidth - w) / 2;
		int y = (screenHeight - h) / 13 * 7;
		drawFrame(icons[30], x, y, w, h, true);
		y -= 8;
		drawRectFill(true, 8593958, x + 10, y + 71 + selected * 55,
				w - 20, 13);
		drawScrollingImage(icons[32], 0, x + 12, y + 75 + selected * 55,
				w - 24);
		for (int k = 0; k < 3; k++) {
			drawImageClipped(icons[31], x + 9, y + 30 + k * 55, 158,
					1, 0, 0);
			drawImageClipped(icons[31], x + 9, y + 69 + k * 55, 158,
					1, 0, 0);
			drawImageClipped(icons[1], x + 16, y + 35 + k * 55, 56, 31,
					0, slotStage[k] * 31);
			painter.drawText(iconSprites[15 + k], x + 23, y + 72 + k * 55,
					selected == k ? 15454078 : 5779200);
			painter.drawText(iconSprites[13], x + 79, y + 35 + k * 55, 5779200);
			painter.drawText(iconSprites[2], x + 141, y + 72 + k * 55,
					selected == k ? 15454078 : 5779200);
			if (slotStatus[k] > 0) {
				painter.drawText(slotLineA[k], x + 79, y + 47 + k * 55, 5779200);
				painter.drawText(slotLineB[k], x + 79, y + 59 + k * 55, 5779200);
				drawNumber(slotStatus[k], x + 140, y + 75 + k * 55, 0,
						icons[19]);
			}
		}
		drawImageClipped(icons[31], x + 9, y + 195, 158, 1, 0, 0);
	}

	protected void drawHelpPage(int selected) {
		drawFrame(icons[30], 0, 0, screenWidth, screenHeight, true);
		drawImageClipped(icons[31], 26, 49, screenWidth - 56, 1, 0, 0);
		painter.drawText(uiSprites[5][selected], 26, 29, 5779200);
		// Stops at the end of shopSprites, so the last page may show fewer than itemsPerPage
		// lines.
		for (int k = 0; k < itemsPerPage
				&& pageIndex * itemsPerPage + k < shopSprites.length; k++) {
			painter.drawText(shopSprites[pageIndex * itemsPerPage + k], 27,
					56 + 18 * k, 5779200);
		}
		// The page counter appears only when there is more than one page.
		if (totalPages > 1) {
			drawLevelNumber(1 + pageIndex, totalPages, screenWidth / 2
					- 3, screenHeight - 17);
			drawScrollingImage(icons[33], 1, screenWidth / 2 - 25,
					screenHeight - 17, 50);
		}
	}

	protected void drawAbout() {
		drawFrame(icons[30], 0, 0, screenWidth, screenHeight, true);
		for (int k = 0; k < uiSprites[7].length; k++) {
			painter.drawAnchored(
					uiSprites[7][k],
					screenWidth / 2,
					(screenHeight - uiSprites[7].length * 18) / 2 + k * 18,
					5779200, 2);
		}
	}

	/**
	 * Opening saves the current page and switches to page -20 with its icons and party ids loaded.
	 * Closing returns to the saved page. The cursor restarts at 0 both ways.
	 */
	public void showPauseMenu(boolean show) {
		BaseCanvas.pauseMenuShown = show;
		inMenu = show;
		menuCursor = 0;
		if (show) {
			needRedraw = true;
			savedPage = menuPage;
			enterPage(menuPage, (byte) -20, false, false);
			int[] indices = {
					3, 5, 19, 31, 33 };
			loadImages(icons, indices, "n");
			buildPartyIds();
		} else {
			enterPage(menuPage, savedPage, false, false);
			needRedraw = true;
			savedPage = 0;
		}
	}

	/**
	 * Sends keys to the handler for the current pause page; pages outside -20 to -27 pass keys to
	 * the world screen unless it is the current screen.
	 */
	public void pauseMenuKeyPressed(int key) {
		switch (menuPage) {
			case -27:
				host.menuScreen.handleHelpPageKey(key);
				break;
			case -26:
			case -23:
				break;
			case -25:
				host.menuScreen.handleHelpListKey(key);
				break;
			case -24:
				host.menuScreen.handleSoundSettingKey(key);
				break;
			case -21:
				showPauseMenu(false);
				break;
			case -20:
				handlePauseMenuKey(key);
				break;
			default:
				if (GameCanvas.currentScreen != host.worldScreen) {
					host.worldScreen.keyPressed(key);
				}
				needRedraw = true;
				break;
		}
	}

	/**
	 * Draws the current pause page; page -20 refreshes the world screen first and then draws the
	 * six-entry menu over a black screen.
	 */
	public void paintPauseMenu() {
		switch (menuPage) {
			case -27:
				drawHelpPage(host.menuScreen.selection);
				break;
			case -26:
			case -21:
				break;
			case -25: {
				drawRectFill(true, 0, 0, 0, screenWidth, screenHeight);
				int x = (screenWidth - 101) / 2;
				int y = (screenHeight - 140) / 13 * 5;
				drawListMenu(uiSprites[5], host.menuScreen.selection, x, y,
						101, 140, 0);
				break;
			}
			case -24:
				drawRectFill(true, 0, 0, 0, screenWidth, screenHeight);
				drawSoundQuestion(0);
				break;
			case -20: {
				host.worldScreen.refresh();
				drawRectFill(true, 0, 0, 0, screenWidth, screenHeight);
				int x = (screenWidth - 120) / 2;
				int y = (screenHeight - 197) / 13 * 7;
				drawListMenu(uiSprites[12], menuCursor, x, y, 120, 197,
						0);
				break;
			}
			default:
				drawRectFill(true, 0, 0, 0, screenWidth, screenHeight);
				if (GameCanvas.currentScreen != host.worldScreen) {
					host.worldScreen.paint();
				}
				break;
		}
	}

	/**
	 * Key -7 closes the menu. Key -6 turns the cursor into page -21 - menuCursor: 0 closes, 1
	 * opens page -22, 2 leaves for the menu screen, and 5 requests exit. Cursors 3 and 4 simply
	 * become pages -24 and -25. Keys -2 and -1 move down and up with wrap-around.
	 */
	private void handlePauseMenuKey(int key) {
		switch (key) {
			case -7:
				showPauseMenu(false);
				host.menuScreen.selection = 0;
				break;
			case -6:
				host.menuScreen.selection = 0;
				menuPage = (byte) (-21 - menuCursor);
				if (menuPage == -21) {
					showPauseMenu(false);
					break;
				}
				if (menuPage == -22) {
					showPauseMenu(false);
					menuCursor = 0;
					GameState.rowOffset = 0;
					// Page -22 is entered with sub page -100 after the pause menu has closed.
					enterPage(menuPage, (byte) -100, false, false);
					break;
				}
				if (menuPage == -23) {
					showPauseMenu(false);
					if (GameCanvas.currentScreen == host.worldScreen) {
						transitionStep = 0;
						host.worldScreen.stopMoving();
						host.worldScreen.clearPath();
						host.loadingScreen.switchScene(host.worldScreen, host.menuScreen,
								(byte) 13);
					} else if (GameCanvas.currentScreen == host.battleScreen) {
						transitionStep = 0;
						host.worldScreen.stopMoving();
						host.worldScreen.clearPath();
						host.loadingScreen.switchScene(host.battleScreen, host.menuScreen,
								(byte) 13);
					}
					break;
				}
				if (menuPage == -26) {
					host.exitRequested = true;
				}
				break;
			case -2:
				menuCursor = (menuCursor + 1) % 6;
				break;
			case -1:
				// Adding 5 mod 6 steps back one row with wrap-around: 0 becomes 5.
				menuCursor = (menuCursor + 5) % 6;
				break;
		}
	}

	/**
	 * Loads icon 6+index on first use; icon 7 is drawn at the right edge and the others at the
	 * left, bobbing 1 px every three frames.
	 */
	public void drawBlinkingArrow(int index) {
		int iconIndex = 6 + index;
		if (icons[iconIndex] == null) {
			int[] indices = {
					iconIndex };
			loadImages(icons, indices, "n");
		}
		if (iconIndex == 7) {
			drawImageClipped(icons[iconIndex], 198, 195 + host.frameCount / 3 % 2,
					8, 8, 0, 0);
		} else {
			drawImageClipped(icons[iconIndex], 2, 195 + host.frameCount / 3 % 2,
					8, 8, 0, 0);
		}
	}

	public void drawSoftKeys() {
		// Both labels sit just above the button row; the second is placed two character widths
		// left of x 201 so it ends near the right edge.
		drawText("\u70b9\u64ad", 0, GameData.font, 7, 208
				- GameData.buttonRowHeight - 12, 0);
		drawText("\u8fd4\u56de", 0, GameData.font, 201
				- 2 * GameData.charWidth, 208 - GameData.buttonRowHeight
				- 12, 0);
	}

	/**
	 * The argument is an application property key; its value is what gets passed to
	 * platformRequest.
	 */
	public void openUrl(String key) {
		try {
			host.app.platformRequest(host.app.getAppProperty(key));
		} catch (ConnectionNotFoundException e) {
			e.printStackTrace();
		}
	}

	static {
		// Array sizes follow GameData's sound, hero and party counts, and the screen size is fixed
		// at 208 by 208 to match the constants used by the drawing helpers.
		currentMusic = -1;
		slotStatus = new byte[3];
		slotStage = new short[3];
		players = new Player[GameData.soundCount];
		currentPlayer = -1;
		loopCount = 0;
		heroes = new Hero[GameData.maxHeroes];
		party = new int[GameData.partySize];
		inventory = new Vector();
		filteredItems = new Vector();
		rarityBounds = (new int[] {
				0, 3, 5, 7, 8 });
		levelBounds = (new int[] {
				0, 18, 30, 42, 55, 83, 86, 89, 96 });
		excludedIds = (new int[] {
				5, 11, 17, 23, 29, 35, 41, 54 });
		lastMessage = "";
		countdown = 10;
		screenWidth = 208;
		screenHeight = 208;
		uiSprites = new int[13][][];
		charSprites = new int[2][][];
		monsterSprites = new int[2][][];
		slotData = new int[3][6];
		slotLineA = new int[3][];
		slotLineB = new int[3][];
	}
}
