// The state of the current game that the screens share: menus' paging, the hero being equipped, story state.
public class GameState {
    /**
     * The hero whose equipment swapEquip changes; the equip page sets it just before each swap.
     */
    public static Hero activeHero;
    // narration scene shown by drawNarration
    public static int areaIndex;
    // per map: NPC key -> mission
    public static ShortKeyTable[] keyTables = new ShortKeyTable[2];
    public static int rowOffset;
    // list paging: current page, pages, rows on the current page
    public static int rowPage;
    public static int totalRows;
    public static int visibleRows;
    public static boolean storyFlag;
}
