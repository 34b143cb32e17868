/**
 * Loads one item or stat record from the shared statData table and derives scaled stats from it.
 * statData and recordSize must be set before load is called. Each record is a row of big-endian
 * shorts at id * recordSize. For types up to 7, the stored base stats are scaled by level in
 * tenths; the base copies are kept so scaling can be applied again.
 */
public class Item {
    short id;
    byte type;
    byte weaponIcon;
    short level;
    short attackKind;
    short hp;
    short baseHp;
    short mp;
    short baseMp;
    short atk;
    short baseAtk;
    short def;
    short baseDef;
    short mdef;
    short baseMdef;
    short spd;
    short baseSpd;
    short intStat;
    short baseInt;
    short wis;
    short baseWis;
    byte statusEffect;
    short dropItem;
    short value;
    short expReward;
    short bonusBuyPrice;
    short bonusSellPrice;
    int price;
    int expShare;
    byte loaded;
    int count;
    short charge;

    public void load(short id, int rangeOverride) {
        this.id = id;
        this.type = (byte) readShort(id * recordSize + 2);
        this.weaponIcon = (byte) readShort(id * recordSize + 4);
        // The level byte is sign-extended; any rangeOverride of 0 or more replaces it.
        this.level = (short) (byte) readShort(id * recordSize + 6);
        if (rangeOverride > -1) {
            this.level = (short) rangeOverride;
        }
        this.attackKind = readShort(id * recordSize + 8);
        this.baseHp = this.hp = readShort(id * recordSize + 10);
        this.baseMp = this.mp = readShort(id * recordSize + 12);
        this.baseAtk = this.atk = readShort(id * recordSize + 14);
        this.baseDef = this.def = readShort(id * recordSize + 16);
        this.baseMdef = this.mdef = readShort(id * recordSize + 18);
        this.baseSpd = this.spd = readShort(id * recordSize + 20);
        this.baseInt = this.intStat = readShort(id * recordSize + 22);
        this.baseWis = this.wis = readShort(id * recordSize + 24);
        this.statusEffect = (byte) readShort(id * recordSize + 26);
        this.dropItem = readShort(id * recordSize + 28);
        this.value = readShort(id * recordSize + 30);
        this.expReward = readShort(id * recordSize + 32);
        this.bonusBuyPrice = readShort(id * recordSize + 34);
        this.price = readShort(id * recordSize + 36);
        // Sell-side values are a quarter of the buy side, with integer division, e.g. price 150
        // gives 37.
        this.bonusSellPrice = (short) (this.bonusBuyPrice / 4);
        this.expShare = this.price / 4;
        if (this.type <= 7) {
            applyLevelScale(this.level);
        }
        this.count = 1;
    }

    private short readShort(int offset) {
        // Big-endian: bytes 0x01 and 0x2C give 300. Masking with 255 stops the low byte from
        // sign-extending.
        return (short) ((statData[offset] & 255) << 8 | statData[offset + 1] & 255);
    }

    public void applyLevelScale(int percent) {
        // Each step of percent adds a tenth, e.g. baseAtk 20 at 5 gives 20*15/10 = 30; 0 leaves
        // every stat at its base.
        this.hp = (short) (this.baseHp * (10 + percent) / 10);
        this.mp = (short) (this.baseMp * (10 + percent) / 10);
        this.atk = (short) (this.baseAtk * (10 + percent) / 10);
        this.def = (short) (this.baseDef * (10 + percent) / 10);
        this.mdef = (short) (this.baseMdef * (10 + percent) / 10);
        this.spd = (short) (this.baseSpd * (10 + percent) / 10);
        this.intStat = (short) (this.baseInt * (10 + percent) / 10);
        this.wis = (short) (this.baseWis * (10 + percent) / 10);
    }

    static byte[] statData = null;
    static short recordSize;
}
