/*
 * Draws one animated sprite made of several image parts, placed on a 16-pixel tile grid and
 * shifted by the camera. The static tables are shared by every instance: animData[anim][frame]
 * holds (part, x offset, y offset) triples, and frameData[part] holds image index, source x,
 * source y, width, height and an optional transform. Each draw call paints every part of the
 * current frame, then steps to the next frame.
 */
import javax.microedition.lcdui.Image;

class AnimatedSprite {
    public static Image[] frameImages;
    public static Image[] tileImages;
    public static short[][] frameData;
    public static short[][][] animData;

    int animId;
    int posX;
    int posY;
    int frameIndex;
    int partIndex;
    int dx;
    int dy;
    int imageIndex;
    int srcX;
    int srcY;
    int regionW;
    int regionH;
    int drawX;
    int drawY;

    AnimatedSprite(short animId, int posY, int posX) {
        this.animId = animId;
        this.posY = posY;
        this.posX = posX;
    }

    public void draw() {
        BaseCanvas.graphics.setClip(0, 0, 208, 208);
        for (int idx = 0; idx < animData[animId][frameIndex].length / 3; ++idx) {
            this.partIndex = animData[animId][frameIndex][idx * 3];
            this.dx = animData[animId][frameIndex][idx * 3 + 1];
            this.dy = animData[animId][frameIndex][idx * 3 + 2];
            this.imageIndex = frameData[this.partIndex][0];
            this.srcX = frameData[this.partIndex][1];
            this.srcY = frameData[this.partIndex][2];
            this.regionW = frameData[this.partIndex][3];
            this.regionH = frameData[this.partIndex][4];
            // Centres the part on its tile and adds the part's offset, e.g. posX 3, width 20, dx 0
            // gives 48 - 10 + 0 + 8 = 46.
            this.drawX = this.posX * 16 - this.regionW / 2 + this.dx + 8;
            this.drawY = this.posY * 16 - this.regionH / 2 + this.dy + 8;
            // A frameData row with fewer than six entries is drawn untransformed (0); camera
            // coordinates turn world pixels into screen pixels.
            BaseCanvas.graphics.drawRegion(tileImages[this.imageIndex], this.srcX, this.srcY, this.regionW, this.regionH, frameData[this.partIndex].length < 6 ? 0 : frameData[this.partIndex][5], this.drawX - Camera.cameraX, this.drawY - Camera.cameraY, 0);
        }
        // Wraps to frame 0 after the last frame, e.g. 4 frames: 3 becomes 0.
        this.frameIndex = (frameIndex + 1) % animData[animId].length;
    }
}
