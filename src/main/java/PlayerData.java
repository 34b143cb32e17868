/**
 * Plain record of one party member's stats, equipment ids, status flags and position state, with
 * three equipment slots created per instance.
 */
public class PlayerData {
    public short hp;
    public byte level;
    public short maxHp;
    public boolean dead;
    public byte jobId;
    public byte strength;
    public byte agility;
    public short mp;
    public byte intelligence;
    public byte vitality;
    public short maxMp;
    public byte luck;
    public short exp;
    public byte defense;
    public byte magicDefense;
    public byte speed;
    public byte wisdom;
    public short gold;
    public byte rank;
    public byte[] equipSlots;
    public short weaponId;
    public short armorId;
    public boolean poisoned;
    public boolean silenced;
    public boolean sleeping;
    public byte moveRange;
    public short attackPower;
    public short magicPower;
    public short healPower;
    public short hitRate;
    public byte critRate;
    public byte evadeRate;
    public short statusTimer;
    public int flags;
    public byte facing;
    public boolean buffed;
    public boolean shielded;
    public boolean hidden;
    public boolean joined;
    public PlayerData() {
        this.equipSlots = new byte[3];
    }
}
