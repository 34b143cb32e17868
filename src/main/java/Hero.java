// A hero of the party: equipment, growth and place on the map. Every hero is created as a Camera.
public class Hero extends Character {
	// gold, bonus points and skill points of the party
	public static int credits, bonusCredits, money;

	public short[] equipIds = new short[4];
	public short[] equipLevels = new short[4];
	public short[] defaultEquip = new short[4];
	public byte[] slotTypes = new byte[4];
	public Item[] equipItems = new Item[4];
	// gains per level: HP, MP, attack, defense, magic, resistance, agility, luck
	public byte[] growth = new byte[8];
	// facing on the map, saved with the tile
	public byte mapFacing;
	public boolean visited, recruited;
	// tile and facing to return to after a battle
	public int savedTile, savedFacing;

	// wears the items: their bonuses are added, except for the default items
	public void applyStats(Item[] items) {
		// Bonuses are added on top of the current stats, so wearing the same items twice counts
		// them twice.
		equipItems = items;
		for (int k = 0; k < items.length; k++) {
			slotTypes[k] = items[k].type;
			// Slot k is compared with defaultEquip[k], so items may hold at most four entries, one
			// per slot.
			if (items[k].id == defaultEquip[k]) continue;
			maxStamina += items[k].hp;
			maxMana += items[k].mp;
			attack += items[k].atk;
			defense += items[k].def;
			magic += items[k].mdef;
			resistance += items[k].spd;
			agility += items[k].intStat;
			luck += items[k].wis;
			// Only attack kinds up to 2 replace the hero's own. Higher kinds leave it unchanged.
			if (items[k].attackKind <= 2) attackKind = items[k].attackKind;
			if (items[k].type == 7) weaponIcon = items[k].weaponIcon;
		}
		// Stamina and mana refill to the new maxima once every bonus is in.
		stamina = maxStamina;
		mana = maxMana;
		// The count stops at the first action whose required level (column 2) is above the hero's
		// level, so actions must be sorted by that column.
		skillCount = 0;
		while (skillCount < actions.length && actions[skillCount][2] <= level) skillCount++;
	}

	// one level up
	public void levelUp() {
		level++;
		maxStamina += growth[0];
		stamina += growth[0];
		maxMana += growth[1];
		mana += growth[1];
		attack += growth[2];
		defense += growth[3];
		magic += growth[4];
		resistance += growth[5];
		agility += growth[6];
		luck += growth[7];
		// This is set after level++, so reaching level 2 makes the next level cost 700 and level 3
		// costs 800.
		maxXp = 500 + 100 * level;
	}

	// stands on the tile, facing the direction
	public void placeAt(int tile, int dir) {
		setTileIndex((short) tile);
		// The facing is kept apart from direction so that a save can restore it.
		mapFacing = (byte) dir;
		active = 0;
		setDirection((byte) dir);
		setAnimDirection((byte) -1, (byte) -1);
	}
}
