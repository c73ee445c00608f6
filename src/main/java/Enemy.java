import javax.microedition.lcdui.Graphics;

/**
 * Enemy actor run as a numbered state machine like Fighter: 0 idle, 1 walk, 2 attack, 3 hurt,
 * 4 alert, 5 dying, 6 dead. state selects the animation through Actor's tables, and render moves
 * to the next state when an animation ends. A free slot has stateIndex -1.
 */
public class Enemy extends Actor {
    /**
     * The current stage's spawn records, recordSize shorts each: [0] type, [1] entry side, [2]
     * spawn mode, [3] count, [4] x, [5] y, [6] AI mode, [7] score, [8] and [9] unused here, [10]
     * item dropped on death (-1 none), [11] blood, [12] trigger x.
     */
    static short[] spawnData = new short[0];
    static int recordSize = 13;
    /**
     * Reach of each fire mode (actorConfig column 4), four ints per row: x offset, y offset, width,
     * height, facing right. GameLogic picks the row by viewBottom and marks the enemy hit when the
     * player is inside.
     */
    static int[] senseBoxes = {0, -50, 140, 50, 0, -50, 150, 50, 0, -50, 150, 50, 0, -64, 60, 64, 0, -100, 160, 100};
    int viewBottom;
    // 0 goes for the player, 1 holds its place until alerted
    private int mode;
    private boolean alerted, sensed;
    private int item;
    // ticks until the next shot
    private int reload;

    public Enemy() {
        stateIndex = -1;
    }

    public final void spawn(int slot, int type, int anim, int x, int y, int mode, int exp, int unused8, int unused9, int item, int blood) {
        stateIndex = 0;
        originY = type;
        posX = x;
        posY = y;
        width = frameDelays[type << 1];
        height = frameDelays[(type << 1) + 1];
        setMaxBlood(blood);
        setBlood(blood);
        this.mode = mode;
        setExp(exp);
        this.item = item;
        counter = 0;
        spawnTimer = typeSkills[type][0];
        viewBottom = actorConfig[spawnTimer][4];
        moveX = moveY = 0;
        burstShots = reload = 0;
        alerted = sensed = false;
        setStruck(false);
        // 面向主角
        setAction(Camera.player.posX < x ? 0 : 1, true);
        setAnimation(anim);
    }

    public final void update() {
        if (isStruck()) {
            setStruck(false);
            triggerHit();
        }
        posY += moveY;
        if (camera.canMove(posX, moveX))
            posX += moveX;
        // GameLogic has set the supports for this tick: a slope, a zone top or a saw.
        if (isOnSlope() && posY >= getSlopeFloorY()) {
            posY = getSlopeFloorY();
            moveY = 0;
        } else if (isGuarding() || isDucking()) {
            moveY = 0;
        } else if (posY >= GameMap.getMapType()) {
            posY = GameMap.getMapType();
            moveY = 0;
        } else {
            moveY += 2;
        }

        // A burst fires actorConfig[..][2] shots [3] ticks apart; the last wait is the pause
        // before the next attack.
        if (reload > 0)
            reload--;
        if (state == 2 && burstShots == 0 && reload == 0 && getAttackBox() != null)
            burstShots = actorConfig[spawnTimer][2];
        if (burstShots > 0 && reload == 0 && !isDying()) {
            fire();
            burstShots--;
            reload = actorConfig[spawnTimer][3];
        }

        if (canAct() && pose != null) {
            int dir = pose[0] < posX ? 0 : 1;
            if (sensed && reload == 0 && burstShots == 0) {
                setAction(dir, true);
                counter = GameUtil.randomInt(typeSkills[originY].length);
                spawnTimer = typeSkills[originY][counter];
                viewBottom = actorConfig[spawnTimer][4];
                setAnimation(2);
            } else if ((mode == 0 || alerted) && !isInReach() && burstShots == 0 && Math.abs(pose[0] - posX) > 10) {
                setAction(dir, true);
                setMove(2, moveY);
                if (state != 1)
                    setAnimation(1);
            } else if (state != 0) {
                setAnimation(0);
            }
        } else if (state == 6 && --hitCount <= 0) {
            stateIndex = -1;
        }
        sensed = false;
    }

    private void fire() {
        int slot = camera.findFreeSlot(camera.mines);
        if (slot < 0)
            return;
        int bullet = actorConfig[spawnTimer][0];
        int x = direction == 0 ? posX - (width >> 1) : posX + (width >> 1);
        int y = posY - height * 3 / 5;
        switch (actorConfig[spawnTimer][4]) {
            case 2: // 抛向主角
                camera.mines[slot].spawnWithSteps(slot, bullet, x, y, direction, Math.abs(pose[0] - x), 1);
                break;
            case 4: // 瞄准主角
                camera.mines[slot].spawnAtAngle(slot, bullet, x, y, GameUtil.angleBetween(x, y, pose[0], pose[1] - 20), 1);
                break;
            default:
                camera.mines[slot].spawn(slot, bullet, x, y, direction, 1);
                break;
        }
    }

    public final void render(Graphics g) {
        // The dead body blinks until its slot is freed.
        if (state != 6 || hitCount % 2 == 0)
            draw(g);
        stats.paint(g);
        nextFrame();
        if (isFrameEnd()) {
            if (state == 5) {
                setAnimation(6);
                hitCount = 10;
            } else if (state == 2 || state == 3 || state == 4) {
                setAnimation(0);
            } else if (state != 6) {
                frame = 0;
            }
        }
        // GameLogic lets only finished enemies hurt the player, on frames with an attack box.
        if (getAttackBox() != null)
            finish();
    }

    public final boolean isActive() {
        return stateIndex != -1;
    }

    /**
     * Only an enemy that is not dying can be hit.
     */
    public final boolean hasActorConfig() {
        return !isDying();
    }

    public final void setHit(boolean b) {
        sensed = b;
    }

    public final boolean canAct() {
        return state == 0 || state == 1;
    }

    public final boolean isDying() {
        return state == 5 || state == 6;
    }

    public final boolean isHurt() {
        return state == 3;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final void setAlerted(boolean b) {
        alerted = b;
    }

    /**
     * Enters a state and starts its animation; every state but walking stands still.
     */
    public final void setAnimation(int anim) {
        state = anim;
        frame = 0;
        if (state != 1)
            setMove(0, moveY);
        setFrames(actorHitBoxes[originY], actorAttackData[originY][skillStats[originY][state]][counter]);
    }

    /**
     * Takes the hit in collisionBox: [0] x, [1] y, [2] attacker's facing, [3] damage, [5] effect.
     * A fatal hit reports the kill, adds the score and drops the item.
     */
    public final void triggerHit() {
        if (isDying() || collisionBox[3] <= 0)
            return;
        if (collisionBox[2] == 1)
            setAction(0, true);
        else if (collisionBox[2] == 0)
            setAction(1, true);
        stats.start(collisionBox[5], collisionBox[0], collisionBox[1], direction);
        takeDamage(collisionBox[3]);
        alerted = true;
        if (blood > 0) {
            setAnimation(3);
            return;
        }
        setAnimation(5);
        Camera.mission.onAction(2, originY);
        Camera.stageScore += getExp();
        int slot;
        if (item >= 0 && (slot = camera.findFreeSlot(camera.turrets)) >= 0) {
            camera.turrets[slot].setup(slot, item, posX, posY - height);
            camera.turrets[slot].setExtraSpeed(2);
        }
    }
}
