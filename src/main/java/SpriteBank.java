import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The sprite-animation cache: images /s/<imageId>.png and sprites /s/<spriteId>.sprite, by id.
// A .sprite holds "short F; F x {short n; n x short}" frames {dx, dy, hit, sx, sy, w, h}
// and "short A; A x {short n; n x short}" animations: the frame shown at each tick.
public class SpriteBank {
	public static SpriteBank instance = new SpriteBank();

	Image[] images = new Image[400];
	// [sprite][anim] = {ticks, hit ticks, 0, frame of each tick...}
	public short[][][] animations = new short[400][][];
	// [sprite][frame] = {dx, dy, hit, sx, sy, w, h}
	public short[][][] frames = new short[400][][];
	// [sprite] = {hit ticks of anim 0, hit ticks of anim 1}
	public int[][] hitCounts = new int[400][];

	public void load(String png, String sprite, int imageId, int spriteId) {
		if (images[imageId] == null) {
			images[imageId] = BaseCanvas.loadImage(png);
		}
		if (frames[spriteId] != null) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(sprite));
			frames[spriteId] = new short[in.readShort()][];
			for (int f = 0; f < frames[spriteId].length; f++) {
				frames[spriteId][f] = new short[in.readShort()];
				for (int k = 0; k < frames[spriteId][f].length; k++) {
					frames[spriteId][f][k] = in.readShort();
				}
			}
			animations[spriteId] = new short[in.readShort()][];
			hitCounts[spriteId] = new int[2];
			for (int a = 0; a < animations[spriteId].length; a++) {
				short[] ticks = new short[in.readShort() + 3];
				ticks[0] = (short) (ticks.length - 3);
				for (int t = 3; t < ticks.length; t++) {
					ticks[t] = in.readShort();
					if (frames[spriteId][ticks[t]][2] > 0) {
						ticks[1]++;
					}
				}
				animations[spriteId][a] = ticks;
				if (a < 2) {
					hitCounts[spriteId][a] = ticks[1];
				}
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void unload(int imageId, int spriteId) {
		images[imageId] = null;
		frames[spriteId] = null;
		animations[spriteId] = null;
		hitCounts[spriteId] = null;
	}

	// ticks of the animation, 0 where it is missing
	public int frameCount(int spriteId, int anim) {
		if (animations[spriteId] == null || anim >= animations[spriteId].length) {
			return 0;
		}
		return animations[spriteId][anim].length - 3;
	}

	// draws the tick of the animation anchored at (x, y) and returns the next tick: 0 when a loop wraps
	public int draw(int x, int y, int imageId, int spriteId, int anim, int tick, boolean flip, boolean loop) {
		int count = frameCount(spriteId, anim);
		if (count == 0 || images[imageId] == null) {
			return 0;
		}
		if (tick >= count) {
			tick = 0;
		}
		short[] frame = frames[spriteId][animations[spriteId][anim][3 + tick]];
		int w = frame[frame.length - 2];
		int h = frame[frame.length - 1];
		BaseCanvas.graphics.setClip(0, 0, 208, 208);
		BaseCanvas.graphics.drawRegion(images[imageId], frame[3], frame[4], w, h, flip ? 2 : 0,
				flip ? x - frame[0] - w : x + frame[0], y + frame[1], Graphics.TOP | Graphics.LEFT);
		if (tick + 1 < count) {
			return tick + 1;
		}
		return loop ? 0 : count - 1;
	}
}
