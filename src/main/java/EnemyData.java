/**
 * Plain record of one enemy type's base stats, targeting settings and drop table.
 */
public class EnemyData {
    public byte casterAnchor;
    public byte targetScope;
    public byte targetSide;
    public boolean boss;
    public short baseHp;
    public short baseAtk;
    public short baseDef;
    public short baseSpeed;
    public byte moveMode;
    public byte shakeStrength;
    public byte[] dropTable;
}
