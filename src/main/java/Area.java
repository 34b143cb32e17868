// A narration scene: the index of its backdrop in BaseCanvas.tiles, -1 for none.
public class Area {
    public int backgroundIndex = -1;
}
