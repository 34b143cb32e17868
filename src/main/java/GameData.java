import java.util.Vector;

import javax.microedition.lcdui.Font;

// Game-wide constants and tables: purchases, fonts, sizes and the text tables indexed by item and skill id.
public class GameData {
    // purchased products by product id, and the SMS messages still to send / sent this session for each
    public static boolean[] flags = new boolean[26];
    public static byte[] remainingCount = new byte[26];
    public static int[] sentCount = new int[26];
    // per save slot: the +8000 credits of product 1 already given
    public static boolean[][] savedFlags = new boolean[2][3];
    public static int platform = 0;

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int charWidth = font.charWidth('\u4e2d');
    public static int buttonRowHeight = font.getHeight();

    public static int soundCount = 5;
    public static int maxHeroes = 3;
    public static int partySize = 3;
    // the level that product 18 unlocks
    public static int levelCap = 10;

    // shop stock (item ids) by shop; the last one is the battle's shop
    public static short[][] spawnTables = {
        {1, 3, 19, 55, 57, 74},
        {1, 2, 3, 4, 19, 20, 31, 43, 55, 56, 57, 58, 60, 74, 75},
        {55, 56, 57, 58, 74, 75}
    };
    // missions active at a new game
    public static Vector spawnList = new Vector();

    // item names, item descriptions, skill descriptions and SMS store rows
    public static int[][] itemSprites;
    public static int[][] subtitles;
    public static int[][] spriteSet;
    public static int[][] partySprites;
}
