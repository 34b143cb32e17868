public class UnitStats {
    short id;
    byte rank;
    byte element;
    short rangeType;
    short level;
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
    byte flags;
    short dropItem;
    short dropRate;
    short expReward;
    short goldReward;
    short goldShare;
    int skillData;
    int expShare;
    byte loaded;
    int initFlag;

    public void load(short id, int rangeOverride) {
        this.id = id;
        this.rank = (byte) readShort(id * recordSize + 2);
        this.element = (byte) readShort(id * recordSize + 4);
        this.rangeType = (short) (byte) readShort(id * recordSize + 6);
        if (rangeOverride > -1) {
            this.rangeType = (short) rangeOverride;
        }
        this.level = readShort(id * recordSize + 8);
        this.baseHp = this.hp = readShort(id * recordSize + 10);
        this.baseMp = this.mp = readShort(id * recordSize + 12);
        this.baseAtk = this.atk = readShort(id * recordSize + 14);
        this.baseDef = this.def = readShort(id * recordSize + 16);
        this.baseMdef = this.mdef = readShort(id * recordSize + 18);
        this.baseSpd = this.spd = readShort(id * recordSize + 20);
        this.baseInt = this.intStat = readShort(id * recordSize + 22);
        this.baseWis = this.wis = readShort(id * recordSize + 24);
        this.flags = (byte) readShort(id * recordSize + 26);
        this.dropItem = readShort(id * recordSize + 28);
        this.dropRate = readShort(id * recordSize + 30);
        this.expReward = readShort(id * recordSize + 32);
        this.goldReward = readShort(id * recordSize + 34);
        this.skillData = readShort(id * recordSize + 36);
        this.goldShare = (short) (this.goldReward / 4);
        this.expShare = this.skillData / 4;
        if (this.rank <= 7) {
            applyLevelScale(this.rangeType);
        }
        this.initFlag = 1;
    }

    private short readShort(int offset) {
        return (short) ((short) ((short) ((short) statData[offset] & 255) << 8) | statData[offset + 1] & 255);
    }

    public void applyLevelScale(int percent) {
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
