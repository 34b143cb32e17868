/**
 * Holds the position, size and frame of one SpriteBank animation and draws it each tick. The
 * SpriteBank draw call returns the tick, which is kept for the next call.
 */
public class CollisionBox {
    public short id;
    public short x;
    public short y;
    public short width;
    public short height;
    public short lastFrame;
    public byte frame;
    public byte facingLeft;
    public short cooldown;
    public int animTick;
    public boolean active;

    public CollisionBox() {
        // -1 never equals a real frame, so the first active tick resets animTick; -1 cooldown also
        // counts as no cooldown.
        this.lastFrame = -1;
        this.cooldown = -1;
    }

    public void tick(boolean absolute) {
        if (this.active) {
            if (this.lastFrame != this.frame) {
                this.lastFrame = this.frame;
                this.animTick = 0;
            }
            // With absolute false, x/y are world pixels: they are shifted by the camera and by 8.
            if (!absolute) {
                if (this.facingLeft == 1) {
                    this.animTick = SpriteBank.instance.draw(this.x - Camera.cameraX + 8, this.y - Camera.cameraY + 8, this.width, this.height, this.frame, this.animTick, true, true);
                } else {
                    this.animTick = SpriteBank.instance.draw(this.x - Camera.cameraX + 8, this.y - Camera.cameraY + 8, this.width, this.height, this.frame, this.animTick, false, true);
                }
            } else if (this.facingLeft == 1) {
                this.animTick = SpriteBank.instance.draw(this.x, this.y, this.width, this.height, this.frame, this.animTick, true, true);
            } else {
                this.animTick = SpriteBank.instance.draw(this.x, this.y, this.width, this.height, this.frame, this.animTick, false, true);
            }
            // Cooldown counts down on ticks whose draw returns 0; values 0 and -1 are left alone.
            if (this.cooldown > 0 && this.animTick == 0) {
                --this.cooldown;
            }
        }
    }
}
