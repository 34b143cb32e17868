/**
 * Holds one stage's settings: ids, limits, positions and row tables for spawns, walls, enemies,
 * events and items, along with the stage's state and progress.
 */
public class StageData {
    public short stageId;
    public short bgmId;
    public short timeLimit;
    public byte kind;
    public byte difficulty;
    public byte unitCount;
    public byte rewardType;
    public short[][] spawnTable;
    public short exitX;
    public short exitY;
    public byte trapCount;
    public short goalX;
    public byte goalY;
    public byte lightLevel;
    public byte fogLevel;
    public byte scrollMode;
    public byte tileSet;
    public short[][] wallTable;
    public short[][] enemyTable;
    public byte eventCount;
    public short[][] eventTable;
    public byte itemCount;
    public short[][] itemTable;
    // 1 once done (saved); the step reached, not saved
    public byte state;
    public int progress;
}
