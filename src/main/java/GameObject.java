/*
 * Runs every moving thing in the world, with positions and speeds held in fixed point (units <<
 * 8). Each frame update() dispatches on type. The hero reads keys from GameCanvasApp, moves
 * through moveBody against tile flags, grabs ledges and strikes. Enemies chase and strike the
 * shared player. Other objects test the player's body against their zones and report through
 * GameCanvasApp. animate() steps animations from the sprite data, while updateScreenPosition()
 * feeds isActive() and draw(); static fields (player, camera, item slots, timeFrozen) are shared
 * by all objects.
 */
import javax.microedition.lcdui.Graphics;

// Every moving thing: the camera, the hero, the enemies, the level objects and the cutscene
// actors. Positions are world units << 8 (16 units a map tile); (x, y) is the middle of the feet.
public class GameObject {

    /**
     * Zones, traps, items and enemies test, hurt and chase this one object.
     */
    public static GameObject player;

    /**
     * Its x and y are added to each object's position before scaling to screen pixels, so it must
     * exist before any object is built or drawn.
     */
    public static GameObject camera;

    /**
     * sin() reads indices 0 to 180, so the table needs at least 181 entries.
     */
    public static short[] sineTable;

    /**
     * Bit 0 is set when an item with id 1 is picked up.
     */
    public static int unlockFlags;

    /**
     * Set by the sand power and cleared by updateHero when STAT_FROZEN runs out; enemies and traps
     * skip their updates while it is set.
     */
    public static boolean timeFrozen;

    /**
     * Recomputed on each hero update after any spending, so the power can fire again only on a
     * later frame.
     */
    public static boolean specialReady;

    /**
     * Held item ids, filled from index 0 up to slotCount.
     */
    public static int[] slots = new int[3];

    /**
     * Index of the last filled slot: -1 means empty and 2 means full.
     */
    public static int slotCount = -1;

    // The hero while he hangs from a ledge, and his grip (x, y)
    public static GameObject hangTarget;

    /**
     * The grip as { x, ledge top }, both already shifted << 8.
     */
    public static int[] hangAnchor;

    public static final int HERO = 262145;

    public static final int ENEMY = 458754;

    public static final int EVENT_ZONE = 5;

    public static final int TRAP = 6;

    public static final int DOOR = 9;

    public static final int SWITCH = 10;

    public static final int CHECKPOINT = 11;

    public static final int HINT_ZONE = 524304;

    public static final int CAMERA_ZONE = 524305;

    public static final int ITEM = 524306;

    public static final int FLASK = 19;

    public static final int SAND_CLOUD = 196621;

    public static final int DROPPED_SAND_CLOUD = 196622;

    // Character sprite animations
    public static final int ANIM_IDLE = 0;

    public static final int ANIM_WALK = 1;

    public static final int ANIM_RUN = 2;

    public static final int ANIM_JUMP = 3;

    public static final int ANIM_FALL = 4;

    public static final int ANIM_STRIKE = 5;

    public static final int ANIM_HURT = 6;

    public static final int ANIM_DIE = 7;

    public static final int ANIM_LOOK_DOWN = 8;

    public static final int ANIM_SWORD_IDLE = 47;

    public static final int ANIM_HANG = 63;

    // Body: half width and height in units
    public static final int HALF_WIDTH = 5;

    public static final int HEIGHT = 28;

    /**
     * Added to velocityY before each move; for example, a jump's speed goes -14, -10, -6, -2 units
     * a frame and then turns to falling, for a 32-unit (two-tile) rise with no ceiling.
     */
    public static final int GRAVITY = 4 << 8;

    public static final int MAX_FALL = 15 << 8;

    public static final int JUMP_SPEED = 18 << 8;

    public static final int WALK_SPEED = 6 << 8;

    public static final int RUN_SPEED = 12 << 8;

    public static final int ENEMY_SPEED = 4 << 8;

    public static final int SWORD_REACH = 28;

    public static final int ENEMY_REACH = 22;

    public static final int SWORD_DAMAGE = 10;

    public static final int ENEMY_DAMAGE = 10;

    public static final int SAND_COST = 50;

    /**
     * Counted down once per hero update, so time stays still for 50 hero updates.
     */
    public static final int FREEZE_FRAMES = 50;

    // Stats: 0 hit this frame, 1 hurt cooldown, 2 switch struck, 3 cooldown, 4 frozen frames left,
    // 5 sand, 6 / 7 ledge held (column, row), 9 strike frames left, 11 / 12 ledge let go
    public static final int STAT_HIT = 0;

    public static final int STAT_HURT = 1;

    public static final int STAT_COOLDOWN = 3;

    public static final int STAT_FROZEN = 4;

    public static final int STAT_SAND = 5;

    public static final int STAT_STRIKE = 9;

    // Item id -> frame of worldSprites[9], as the HUD draws them
    private static final int[] ITEM_FRAMES = { 0, 0, 2, 0, 4, 8, 0, 0, 6, 3, 1 };

    /**
     * x and y are world units << 8; the low 8 bits are a fraction, which moveBody keeps.
     */
    public int x;

    public int y;

    public int type;

    public int layer;

    /**
     * Written to saveState's data[0]; restoreState leaves it unchanged.
     */
    public int id = -1;

    /**
     * Bits used here: 1 facing left (mirrors drawing), 0x20000 looking down, 0x40000 enemy near,
     * 0x80000 hanging, 0x100000 set on a hurt, 0x800000 hidden from isActive, 0x4000000 animation
     * sets velocityX.
     */
    public int flags;

    public int health;

    public int[] stats = new int[13];

    /**
     * Hero: 1 free, 9 dead, 27 hanging. Door: 0 closed, 1 open. Zones: 0 until entered.
     */
    public int state = 1;

    public int animation = -1;

    /**
     * resetMotion replays targetAnimAlt first, otherwise this; -1 means none.
     */
    public int targetAnim = -1;

    public int targetAnimAlt = -1;

    /**
     * 0 holds the last step when an animation ends; any other value wraps to step 0.
     */
    public int animLoop = -1;

    public int velocityX;

    public int velocityY;

    public int eventId;

    /**
     * Index into GameCanvasApp.worldSprites; -1 means nothing is drawn.
     */
    public int sprite = -1;

    public int palette;

    public int[] params;

    /**
     * The current step's (frame, duration) byte pair sits at 2 * animStep in the animation.
     */
    public int animStep;

    public int animTime;

    public boolean animFinished;

    public boolean onGround;

    /**
     * Screen pixels: world units scaled by 5/8, with screenY offset by 10.
     */
    public int screenX;

    public int screenY;

    public boolean nearView;

    public boolean onScreen;

    public GameObject() {
    }

    // A level object; registers itself when params is given
    public GameObject(int type, int sprite, int x, int y, int[] params) {
        // The five-argument constructor runs first with extra 0, so sprite, the shifted position,
        // palette 0 and animation 0 are already set.
        this(type, sprite, x, y, 0);
        boolean register = params != null;
        // Always 14 entries, so later params[n] reads work with short or absent input; a longer
        // array throws in the copy.
        this.params = new int[14];
        if (register) {
            System.arraycopy(params, 0, this.params, 0, params.length);
        }
        // From here on the switch reads the copy, which is all zeros when no params were given.
        params = this.params;
        switch (type) {
        case HERO:
            flags = 0xc0000000;
            health = 100;
            layer = 2;
            break;
        case ENEMY:
            layer = 2;
            palette = params[0];
            // A health of 0 in the level data means the default of 30.
            health = params[1] != 0 ? params[1] : 30;
            break;
        case 131079:
            layer = 0;
            break;
        case 131080:
            layer = 3;
            break;
        case 15:
            layer = -1;
            break;
        case DOOR:
            layer = 1;
            eventId = params[0];
            state = 0;
            // The open and close animations hold their last frame.
            animLoop = 0;
            break;
        case ITEM:
            layer = 1;
            if (params[0] == 1) {
                this.sprite = 15;
            } else {
                setAnimation(ITEM_FRAMES[params[0]]);
            }
            break;
        case FLASK:
            layer = 1;
            setAnimation(params[0] == 0 ? 5 : 7);
            break;
        default:
            layer = 1;
            break;
        }
        // These types only fire while state is 0, so they must leave the default state of 1.
        if (type == EVENT_ZONE || type == CHECKPOINT || type == HINT_ZONE || type == CAMERA_ZONE) {
            state = 0;
        }
        // Registration happens only after every field is set.
        if (register) {
            GameCanvasApp.addObject(this);
        }
        // This reads camera, so the camera must exist before any level object is built.
        updateScreenPosition();
    }

    // A cutscene actor: extra is its palette
    public GameObject(int type, int sprite, int x, int y, int extra) {
        this.type = type;
        this.sprite = sprite;
        // Cutscene positions arrive in whole units and are shifted into fixed point.
        this.x = x << 8;
        this.y = y << 8;
        palette = extra;
        setAnimation(0);
    }

    public static int sin(int degrees) {
        // Java's % keeps the sign, so negatives are wrapped: -30 becomes 330, which returns
        // -sineTable[150].
        degrees %= 360;
        if (degrees < 0) {
            degrees += 360;
        }
        return degrees <= 180 ? sineTable[degrees] : -sineTable[degrees - 180];
    }

    public static int cos(int degrees) {
        // A quarter turn ahead: cos(0) reads sin(90).
        return sin(degrees + 90);
    }

    public void updateScreenPosition() {
        // >> binds looser than +, so the sum is shifted: a total of 160 << 8 gives 160 * 5 / 8 =
        // 100 pixels.
        screenX = (camera.x + x >> 8) * 5 / 8;
        screenY = 10 + (camera.y + y >> 8) * 5 / 8;
        // nearView uses wide margins around the screen so that objects near the view keep
        // updating; onScreen uses tighter margins for drawing.
        nearView = screenX > -132 && screenX < 264 && screenY > -176 && screenY < 352;
        onScreen = screenX > -40 && screenX < 172 && screenY > -20 && screenY < 216;
    }

    // 1: near the view (updated), 4: on screen (drawn); never while a cutscene holds it
    public boolean isActive(int mask) {
        if ((flags & 0x800000) != 0) {
            return false;
        }
        // Mask bits combine: with 5, either test passing makes the object active.
        return (mask & 1) != 0 && nearView || (mask & 4) != 0 && onScreen;
    }

    public void draw(Graphics g) {
        if (sprite < 0 || animation < 0) {
            return;
        }
        Sprite s = GameCanvasApp.worldSprites[sprite];
        s.setPalette(palette);
        // The position is recomputed rather than taken from screenX, so the object is drawn where
        // it is now even if updateScreenPosition has not run since it moved.
        s.drawFrame(g, s.animations[animation][2 * animStep], (camera.x + x >> 8) * 5 / 8, 10 + (camera.y + y >> 8) * 5 / 8, flags & 1, 0, 0);
    }

    public void setAnimation(int anim) {
        animation = anim;
        animStep = 0;
        animTime = 0;
        animFinished = false;
        // Only flagged actors drive themselves; for example, one walking while facing left gets
        // velocityX = -(6 << 8).
        if ((flags & 0x4000000) != 0) {
            // A walking or running actor moves on its own
            int speed = anim == ANIM_WALK ? WALK_SPEED : anim == ANIM_RUN ? RUN_SPEED : 0;
            velocityX = (flags & 1) != 0 ? -speed : speed;
        }
    }

    // Sets the animation unless it already plays
    private void play(int anim) {
        // Calling this every frame keeps a running animation from restarting.
        if (animation != anim) {
            setAnimation(anim);
        }
    }

    public boolean isAnimFinished() {
        return animFinished;
    }

    public void animate() {
        if (sprite >= 0 && animation >= 0) {
            byte[] steps = GameCanvasApp.worldSprites[sprite].animations[animation];
            animTime++;
            // Each step lasts its duration byte in calls; steps {3,2, 4,2} show frame 3 for two
            // calls and then frame 4 for two, then end.
            if (animTime >= steps[2 * animStep + 1]) {
                animTime = 0;
                animStep++;
                if (2 * animStep >= steps.length) {
                    animFinished = true;
                    // animFinished stays true until the next setAnimation, even when the animation
                    // wraps.
                    animStep = animLoop == 0 ? animStep - 1 : 0;
                }
            }
        }
        // Hero and enemies move only through moveBody; every other type drifts by its velocity
        // with no collision.
        if (type != HERO && type != ENEMY) {
            x += velocityX;
            y += velocityY;
        }
    }

    public void resetMotion() {
        if (targetAnimAlt >= 0) {
            setAnimation(targetAnimAlt);
        } else if (targetAnim >= 0) {
            setAnimation(targetAnim);
        }
    }

    // Puts the hero at a start: fresh, standing, facing as given
    public void setPosition(int x, int y, boolean facingLeft) {
        // Unlike the constructors, this takes x and y already in fixed point.
        this.x = x;
        this.y = y;
        flags = 0xc0000000 | (facingLeft ? 1 : 0);
        health = 100;
        state = 1;
        velocityX = 0;
        velocityY = 0;
        animLoop = -1;
        // Every stat is cleared except sand, so sand carries over to a restart.
        for (int i = 0; i < stats.length; i++) {
            if (i != STAT_SAND) {
                stats[i] = 0;
            }
        }
        // -1 means no ledge held or let go, so grabLedge's exclusion of the released ledge matches
        // nothing.
        stats[6] = stats[7] = stats[11] = stats[12] = -1;
        timeFrozen = false;
        hangTarget = null;
        slotCount = -1;
        setAnimation(ANIM_IDLE);
    }

    public void onEvent(int value) {
        if (type == DOOR) {
            // The door opens only from closed and closes only from open, so a repeated value does
            // nothing.
            if (value != 0 && state == 0) {
                state = 1;
                setAnimation(1);
            } else if (value == 0 && state == 1) {
                state = 0;
                setAnimation(0);
            }
        }
    }

    public int[] saveState() {
        // Entries 0 to 7 are common to all objects; 8 to 11 hold a checkpoint's slots.
        int[] data = new int[12];
        data[0] = id;
        data[1] = state;
        data[2] = flags;
        data[3] = x;
        data[4] = y;
        data[5] = health;
        data[6] = animation;
        data[7] = animStep;
        if (type == CHECKPOINT) {
            // The hero's items at the time the checkpoint was taken
            data[8] = slotCount;
            System.arraycopy(slots, 0, data, 9, 3);
        }
        return data;
    }

    public void restoreState(int[] data) {
        state = data[1];
        flags = data[2];
        x = data[3];
        y = data[4];
        health = data[5];
        // setAnimation zeroes animStep, so the saved step must be written after it.
        setAnimation(data[6]);
        animStep = data[7];
        // Only a checkpoint already taken (state not 0) brings back the saved items.
        if (type == CHECKPOINT && state != 0) {
            slotCount = data[8];
            System.arraycopy(data, 9, slots, 0, 3);
        }
    }

    public void update() {
        switch (type) {
        case HERO:
            updateHero();
            break;
        case ENEMY:
            updateEnemy();
            break;
        default:
            // Level objects stop updating once the hero is dead.
            if (player.state != 9) {
                updateObject();
            }
            break;
        }
    }

    // Rectangle tests in units
    private static boolean bodyTouches(GameObject body, int left, int top, int right, int bottom) {
        int bx = body.x >> 8;
        int by = body.y >> 8;
        // The body spans x ± 5 and from 28 units above the feet down to the feet; the inequalities
        // are strict, so edges that only meet don't count.
        return bx + HALF_WIDTH > left && bx - HALF_WIDTH < right && by > top && by - HEIGHT < bottom;
    }

    private boolean zoneTouched() {
        int left = x >> 8;
        int top = y >> 8;
        // Zone size comes in scaled units and is multiplied by 8/5 to get world units (50 becomes
        // 80), the reverse of the 5/8 screen scale.
        return bodyTouches(player, left, top, left + params[0] * 8 / 5, top + params[1] * 8 / 5);
    }

    private boolean heroTouches(int halfWidth, int height) {
        // The rectangle is centred on the object's x and reaches `height` units up from its y.
        return bodyTouches(player, (x >> 8) - halfWidth, (y >> 8) - height, (x >> 8) + halfWidth, y >> 8);
    }

    // While time stands still only the traps stop; the hero still takes and enters what he touches
    private void updateObject() {
        if (timeFrozen && type == TRAP) {
            return;
        }
        // The cooldown counts down on every update, whatever the type.
        if (stats[STAT_COOLDOWN] > 0) {
            stats[STAT_COOLDOWN]--;
        }
        switch (type) {
        case EVENT_ZONE:
            // Fires once; state then stays 1.
            if (state == 0 && zoneTouched()) {
                state = 1;
                GameCanvasApp.triggerEvent(params[2], params[3]);
            }
            break;
        case CHECKPOINT:
            if (state == 0 && zoneTouched()) {
                state = 1;
                GameCanvasApp.setHudMessage(67, 30);
                // Respawn at the zone's horizontal middle (params[0] * 4 / 5 is half of the scaled
                // width) and at its bottom, keeping the hero's facing.
                GameCanvasApp.setCheckpoint((x >> 8) + params[0] * 4 / 5, (y >> 8) + params[1] * 8 / 5, (player.flags & 1) != 0, params[2]);
            }
            break;
        case HINT_ZONE: {
            boolean inside = zoneTouched();
            // state follows `inside` even when hints are off, so leaving calls hideHint either
            // way.
            if (inside && state == 0 && GameCanvasApp.hintsOn) {
                GameCanvasApp.showHint(params[2]);
            } else if (!inside && state != 0) {
                GameCanvasApp.hideHint();
            }
            state = inside ? 1 : 0;
            break;
        }
        case CAMERA_ZONE: {
            boolean inside = zoneTouched();
            if (inside && state == 0) {
                GameCanvasApp.cameraTargetX = params[2] * 8 / 5 << 8;
                GameCanvasApp.cameraTargetY = params[3] * 8 / 5 << 8;
                GameCanvasApp.triggerEvent(254, 1);
            } else if (!inside && state != 0) {
                GameCanvasApp.triggerEvent(254, 0);
            }
            state = inside ? 1 : 0;
            break;
        }
        case TRAP:
            // Deals params[0] or 20 damage, then waits 15 updates before it can strike again;
            // hurt() adds its own 8-update guard.
            if (stats[STAT_COOLDOWN] == 0 && heroTouches(8, 16)) {
                player.hurt(params[0] != 0 ? params[0] : 20);
                stats[STAT_COOLDOWN] = 15;
                setAnimation(1);
            } else if (stats[STAT_COOLDOWN] == 0 && animation != 0) {
                setAnimation(0);
            }
            break;
        case DOOR:
            // Needs key item params[1], which useItem consumes; with params[1] at 0, only onEvent
            // can open the door.
            if (state == 0 && params[1] != 0 && heroTouches(HALF_WIDTH + 10, 48) && useItem(params[1])) {
                onEvent(1);
            }
            break;
        case ITEM:
            // With all three slots full the item stays where it is.
            if (slotCount < 2 && heroTouches(8, 16)) {
                slots[++slotCount] = params[0];
                if (params[0] == 1) {
                    unlockFlags |= 1;
                }
                GameCanvasApp.setHudMessage(66, 30);
                GameCanvasApp.removeObject(this);
            }
            break;
        case FLASK:
            if (heroTouches(8, 16)) {
                GameCanvasApp.triggerEvent(params[0] == 0 ? 242 : 244, params[1]);
                GameCanvasApp.removeObject(this);
            }
            break;
        case SAND_CLOUD:
        case DROPPED_SAND_CLOUD:
            if (heroTouches(10, 20)) {
                GameCanvasApp.shotCount++;
                GameCanvasApp.triggerEvent(244, 10);
                GameCanvasApp.removeObject(this);
            }
            break;
        default:
            break;
        }
    }

    // Takes a held item out of the HUD slots
    private static boolean useItem(int item) {
        // For example, slots {3, 5, 8} with count 2: using 5 shifts 8 down to index 1 and leaves
        // count 1; only the first match is removed.
        for (int i = 0; i <= slotCount; i++) {
            if (slots[i] == item) {
                for (int j = i; j < slotCount; j++) {
                    slots[j] = slots[j + 1];
                }
                slotCount--;
                return true;
            }
        }
        return false;
    }

    // The hero's strike reached this switch
    private void strike() {
        // The cooldown of 10 updates ignores strikes that land again too soon.
        if (stats[STAT_COOLDOWN] == 0) {
            stats[2] = 1;
            stats[STAT_COOLDOWN] = 10;
            // Each accepted strike toggles between animations 0 and 1.
            setAnimation(animation == 0 ? 1 : 0);
            GameCanvasApp.triggerEvent(params[0], params[1]);
        }
    }

    private static boolean solid(int ux, int uy) {
        int row = uy >> 4;
        // Tiles are 16 units square; rows at or below mapHeight count as open, so bodies can fall
        // out of the map.
        return row < GameCanvasApp.mapHeight && (GameCanvasApp.getTileFlags(ux >> 4, row) & 1) != 0;
    }

    private static boolean deadly(int ux, int uy) {
        int tile = GameCanvasApp.getTileFlags(ux >> 4, uy >> 4);
        return tile > 0 && (tile & 2) != 0;
    }

    private boolean doorBlocks(int ux, int uy) {
        for (int i = 0; i < GameCanvasApp.objectCount; i++) {
            GameObject door = GameCanvasApp.objects[i];
            // A closed door blocks 8 units on either side and the 48 units above its base.
            if (door.type == DOOR && door.state == 0 && Math.abs((door.x >> 8) - ux) < 8 && uy <= door.y >> 8 && uy > (door.y >> 8) - 48) {
                return true;
            }
        }
        return false;
    }

    // Moves the body by its velocity under gravity; solid tiles stop it from every side
    private void moveBody() {
        // Gravity is added even on the ground; the downward test then snaps the body back, which
        // keeps onGround true.
        velocityY += GRAVITY;
        if (velocityY > MAX_FALL) {
            velocityY = MAX_FALL;
        }
        int ux = x + velocityX >> 8;
        int uy = y >> 8;
        if (velocityX != 0) {
            int edge = velocityX > 0 ? ux + HALF_WIDTH : ux - HALF_WIDTH;
            // The leading edge is tested at the feet, the middle and the head.
            if (solid(edge, uy - 1) || solid(edge, uy - HEIGHT / 2) || solid(edge, uy - HEIGHT + 1)) {
                // Moving right with the edge at 37, the tile starts at 32, so ux becomes 26 and
                // the edge rests at 31; moving left, ux becomes 32 + 16 + 5 = 53.
                ux = velocityX > 0 ? (edge >> 4 << 4) - HALF_WIDTH - 1 : (edge >> 4 << 4) + 16 + HALF_WIDTH;
                velocityX = 0;
            } else if (type == HERO && (doorBlocks(edge, uy - 1) || doorBlocks(edge, uy - HEIGHT + 1))) {
                ux = x >> 8;
                velocityX = 0;
            }
        }
        // Keeps the old x's fraction under the new whole units.
        x = ux << 8 | x & 0xff;
        uy = y + velocityY >> 8;
        onGround = false;
        if (velocityY > 0 && (solid(ux - HALF_WIDTH, uy) || solid(ux + HALF_WIDTH, uy))) {
            // Snaps the feet to the tile's top: for example, 37 becomes 32.
            uy = uy >> 4 << 4;
            velocityY = 0;
            onGround = true;
            y = uy << 8;
        } else if (velocityY < 0 && (solid(ux - HALF_WIDTH, uy - HEIGHT) || solid(ux + HALF_WIDTH, uy - HEIGHT))) {
            // Puts the head at the tile's bottom: a head at 20 lies in the tile at 16, so the head
            // moves to 32 and the feet to 60.
            y = ((uy - HEIGHT >> 4 << 4) + 16 + HEIGHT) << 8;
            velocityY = 0;
        } else {
            y += velocityY;
        }
    }

    public void hurt(int damage) {
        // The dead and anyone within 8 updates of the last hurt take no damage.
        if (state == 9 || stats[STAT_HURT] > 0) {
            return;
        }
        health -= damage;
        GameCanvasApp.playSound(-1);
        GameCanvasApp.setShake(3);
        flags |= 0x100000;
        stats[STAT_HURT] = 8;
        if (health <= 0) {
            die();
        } else if (state != 27) {
            setAnimation(ANIM_HURT);
        }
    }

    private void die() {
        health = 0;
        state = 9;
        velocityX = 0;
        animLoop = 0;
        flags &= ~0x80000;
        if (hangTarget == this) {
            hangTarget = null;
        }
        setAnimation(ANIM_DIE);
    }

    // Finds the top corner of a solid tile at the hands' height beside the hero
    private boolean grabLedge(boolean facingLeft) {
        int ux = x >> 8;
        // Looks at the column 4 units past the body's edge on the chosen side.
        int column = (facingLeft ? ux - HALF_WIDTH - 4 : ux + HALF_WIDTH + 4) >> 4;
        int hands = (y >> 8) - HEIGHT;
        // Scans rows whose tops lie from 8 units above the hands to 15 below them.
        for (int row = hands - 8 >> 4; row <= hands + 15 >> 4; row++) {
            int top = row << 4;
            // Needs a solid tile with the two tiles above it open, a ledge other than the one just
            // let go, and open space above the hero's own column.
            if (top >= hands - 8 && top <= hands + 15 && solid(column << 4, top) && !solid(column << 4, top - 1) && !solid(column << 4, top - 17)
                    && (column != stats[11] || row != stats[12]) && !solid(ux, top - 1)) {
                flags = flags & ~1 | (facingLeft ? 1 : 0) | 0x80000;
                state = 27;
                velocityX = 0;
                velocityY = 0;
                // Presses the body against the tile's side, with the head at the tile's top.
                x = (facingLeft ? (column << 4) + 16 + HALF_WIDTH : (column << 4) - HALF_WIDTH - 1) << 8;
                y = top + HEIGHT << 8;
                stats[6] = column;
                stats[7] = row;
                hangTarget = this;
                hangAnchor = new int[] { x, top << 8 };
                setAnimation(ANIM_HANG);
                return true;
            }
        }
        return false;
    }

    private void letGo() {
        state = 1;
        flags &= ~0x80000;
        // The released ledge is remembered so grabLedge skips it until the hero lands or climbs.
        stats[11] = stats[6];
        stats[12] = stats[7];
        stats[6] = stats[7] = -1;
        hangTarget = null;
    }

    private void updateHero() {
        int held = GameCanvasApp.heldKeys;
        int pressed = GameCanvasApp.pressedKeys;
        if (stats[STAT_HURT] > 0) {
            stats[STAT_HURT]--;
        }
        if (stats[STAT_STRIKE] > 0) {
            stats[STAT_STRIKE]--;
        }
        // Frozen time is counted in hero updates.
        if (timeFrozen && --stats[STAT_FROZEN] <= 0) {
            timeFrozen = false;
        }
        if (state == 9) {
            moveBody();
            return;
        }
        if ((pressed & 0x1) != 0 && specialReady) {
            // The sand power: time stands still for all but the hero
            stats[STAT_SAND] -= SAND_COST;
            stats[STAT_FROZEN] = FREEZE_FRAMES;
            timeFrozen = true;
        }
        specialReady = stats[STAT_SAND] >= SAND_COST;
        if (state == 27) {
            // Hanging with no ledge held, as after restoreState (which does not restore stats),
            // the hero tries both sides before dropping.
            if (stats[6] < 0 && !grabLedge((flags & 1) != 0) && !grabLedge((flags & 1) == 0)) {
                letGo();
            } else if ((pressed & 0x404) != 0) {
                // Climbs onto the ledge
                x = (stats[6] << 4) + 8 << 8;
                y = stats[7] << 4 << 8;
                letGo();
                stats[11] = stats[12] = -1;
                velocityY = 0;
                setAnimation(ANIM_IDLE);
                return;
            } else if ((pressed & 0x900) != 0) {
                letGo();
            } else {
                // Hanging with no key pressed, the hero stays still with no gravity.
                return;
            }
        }
        flags &= ~0x20000;
        velocityX = 0;
        // These key bits face left; running needs lastKeyState 4 here and 6 on the right.
        if ((held & 0x1010) != 0) {
            flags |= 1;
            velocityX = GameCanvasApp.lastKeyState == 4 ? -RUN_SPEED : -WALK_SPEED;
        } else if ((held & 0x2040) != 0) {
            flags &= ~1;
            velocityX = GameCanvasApp.lastKeyState == 6 ? RUN_SPEED : WALK_SPEED;
        } else if ((held & 0x900) != 0 && onGround) {
            flags |= 0x20000;
        }
        // onGround comes from the previous frame's moveBody.
        if ((pressed & 0x404) != 0 && onGround) {
            velocityY = -JUMP_SPEED;
        }
        // The sword hits at once, and another strike must wait until STAT_STRIKE counts down from
        // 3.
        if ((pressed & 0x4020) != 0 && stats[STAT_STRIKE] == 0) {
            stats[STAT_STRIKE] = 3;
            setAnimation(ANIM_STRIKE);
            strikeFront();
        }
        moveBody();
        if (onGround) {
            stats[11] = stats[12] = -1;
        } else if (grabLedge((flags & 1) != 0)) {
            return;
        }
        int ux = x >> 8;
        int uy = y >> 8;
        // Dies with the feet or head in a deadly tile, or 32 units below the map.
        if (deadly(ux, uy - 1) || deadly(ux, uy - HEIGHT + 1) || uy >= (GameCanvasApp.mapHeight << 4) + 32) {
            if (uy >= (GameCanvasApp.mapHeight << 4) + 32) {
                velocityY = 0;
            }
            die();
            return;
        }
        flags &= ~0x40000;
        // Any living trigger object within 80 by 40 units sets flag 0x40000, which picks the sword
        // idle.
        for (int i = 0; i < GameCanvasApp.triggerCount; i++) {
            GameObject enemy = GameCanvasApp.triggerObjects[i];
            if (enemy.state != 9 && Math.abs(enemy.x - x >> 8) < 80 && Math.abs(enemy.y - y >> 8) < 40) {
                flags |= 0x40000;
            }
        }
        // Strikes and the first hurt updates keep their own animation.
        if (stats[STAT_STRIKE] > 0 || stats[STAT_HURT] > 4) {
            return;
        }
        if (!onGround) {
            play(velocityY < 0 ? ANIM_JUMP : ANIM_FALL);
        } else if (velocityX != 0) {
            play(Math.abs(velocityX) > WALK_SPEED ? ANIM_RUN : ANIM_WALK);
        } else if ((flags & 0x20000) != 0) {
            play(ANIM_LOOK_DOWN);
        } else {
            play((flags & 0x40000) != 0 ? ANIM_SWORD_IDLE : ANIM_IDLE);
        }
    }

    private boolean inReach(GameObject target, int reach) {
        int dx = target.x - x >> 8;
        // dx is mirrored by facing and must be at least -5, so a target up to 5 units behind still
        // counts; vertical distance must be under 24.
        return ((flags & 1) != 0 ? -dx : dx) >= -HALF_WIDTH && Math.abs(dx) <= reach && Math.abs(target.y - y >> 8) < 24;
    }

    // The hero's sword reaches the enemies and switches in front of him
    private void strikeFront() {
        for (int i = GameCanvasApp.triggerCount - 1; i >= 0; i--) {
            GameObject enemy = GameCanvasApp.triggerObjects[i];
            // Only enemies whose STAT_HIT is 0 take the blow.
            if (enemy.stats[STAT_HIT] == 0 && inReach(enemy, SWORD_REACH)) {
                enemy.takeHit(SWORD_DAMAGE);
            }
        }
        for (int i = GameCanvasApp.switchCount - 1; i >= 0; i--) {
            if (inReach(GameCanvasApp.switchObjects[i], SWORD_REACH)) {
                GameCanvasApp.switchObjects[i].strike();
            }
        }
    }

    private void takeHit(int damage) {
        if (state == 9) {
            return;
        }
        stats[STAT_HIT] = 1;
        health -= damage;
        // Stuns the enemy for 3 updates and cancels its pending strike.
        stats[STAT_HURT] = 3;
        stats[STAT_STRIKE] = 0;
        if (health <= 0) {
            die();
        } else {
            setAnimation(ANIM_HURT);
        }
    }

    private void updateEnemy() {
        // Frozen enemies skip everything, moving included.
        if (timeFrozen) {
            return;
        }
        velocityX = 0;
        if (state == 9) {
            // Waits for the death animation, which holds its last step because die() sets animLoop
            // 0; then the enemy drops a sand cloud at its feet, which registers itself.
            if (isAnimFinished()) {
                GameCanvasApp.onEnemyKilled(65);
                new GameObject(DROPPED_SAND_CLOUD, 17, x >> 8, y >> 8, new int[14]);
                GameCanvasApp.removeObject(this);
            }
            return;
        }
        if (stats[STAT_HURT] > 0) {
            stats[STAT_HURT]--;
        } else if (stats[STAT_STRIKE] > 0) {
            // The blow lands as the strike ends
            if (--stats[STAT_STRIKE] == 0 && inReach(player, ENEMY_REACH + 4)) {
                player.hurt(ENEMY_DAMAGE);
            }
        } else {
            if (stats[STAT_COOLDOWN] > 0) {
                stats[STAT_COOLDOWN]--;
            }
            int dx = player.x - x >> 8;
            if (player.state != 9 && Math.abs(dx) < 80 && Math.abs(player.y - y >> 8) < 40) {
                flags = dx < 0 ? flags | 1 : flags & ~1;
                if (Math.abs(dx) > ENEMY_REACH) {
                    int ahead = (x >> 8) + (dx < 0 ? -HALF_WIDTH - 2 : HALF_WIDTH + 2);
                    // Moves only when the ground ahead is solid, so it never walks off edges.
                    if (solid(ahead, (y >> 8) + 1)) {
                        velocityX = dx < 0 ? -ENEMY_SPEED : ENEMY_SPEED;
                    }
                    play(velocityX != 0 ? ANIM_WALK : ANIM_SWORD_IDLE);
                } else if (stats[STAT_COOLDOWN] == 0) {
                    stats[STAT_STRIKE] = 3;
                    // The cooldown counts down only on updates without a stun or a strike.
                    stats[STAT_COOLDOWN] = 12;
                    setAnimation(ANIM_STRIKE);
                } else {
                    play(ANIM_SWORD_IDLE);
                }
            } else {
                play(ANIM_IDLE);
            }
        }
        // Movement still runs during stun and strikes, with velocityX at 0.
        moveBody();
    }
}
