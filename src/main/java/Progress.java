// Per-game world flags, saved with the game.
public class Progress {
    public static boolean[] unlocks = new boolean[4];
    public static boolean[] clears = new boolean[4];
    public static byte[][] records = new byte[2][4];
}
