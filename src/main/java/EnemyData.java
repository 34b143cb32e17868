public class EnemyData {
    public byte kind;
    public byte size;
    public byte element;
    public boolean boss;
    public short baseHp;
    public short baseAtk;
    public short baseDef;
    public short baseSpeed;
    public byte rarity;
    public byte tier;
    public byte[] dropTable;
}
