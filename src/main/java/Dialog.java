import javax.microedition.lcdui.Image;

// A conversation or narration in progress: per step its wrapped lines and its entry {text row, speaker, 0, portrait side}.
public class Dialog {
    public int[][][] lines;
    public short[][] entries;
    public int step;
    public Image portrait;
}
