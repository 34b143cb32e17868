// Tile steps of the four directions: 0 up, 1 right, 2 down, 3 left.
public class Direction {
    public static final byte[] dirDx = {0, 1, 0, -1};
    public static final byte[] dirDy = {-1, 0, 1, 0};
}
