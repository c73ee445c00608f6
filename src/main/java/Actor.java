/*
 * Game characters keep their combat stats, facing, motion and animation state here, and all
 * characters share static tables that loadActorData reads from one binary resource. loadActorData
 * must run before loadActorImages, which reads actorAssets, and before any drawing or box query,
 * because those look up rows through actorTypeIndex[originY] and skillIndex[originY]. updateView
 * caches the camera rectangle that overlapsView tests against. The frame counter indexes frameData
 * to get a pose id, which draw renders from image parts. Attack boxes and attack stats come from
 * the skill of the current state and the skill image id at the current frame, and are mirrored
 * when facing left.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor extends Sprite {
    // 朝向
    private static final int LEFT = 0, RIGHT = 1;
    /**
     * Camera rectangle cached by updateView; overlapsView compares against these, so they are
     * stale until updateView runs after the camera moves.
     */
    protected static int viewRight, viewLeft;
    private static int viewTop, viewBottom;
    /**
     * Indexed by asset id; sized and filled by loadActorImages, and entries stay null for assets
     * no loaded row names.
     */
    private static Image[] actorImages;
    EffectPlayer stats = new EffectPlayer();
    /**
     * Pose ids of the current animation, indexed by the frame counter; getFrame and isFrameEnd
     * need it non-null.
     */
    short[] frameData;
    /**
     * state selects the column of skillIndex[originY], so it decides which skill getAttackBox and
     * getAttackStats use; isActive treats state 2 as inactive.
     */
    int actionState, direction, animId, state, hitRange;
    private int maxBlood;
    int blood;
    private int maxPower;
    int power, exp;
    private int defense;
    int damage;
    int blinkTicks, invulnerableTicks, invulnerableLeft;
    private boolean onSlope;
    private int slopeFloorY;
    private boolean jumpable, guarding, flying, ducking, crouching;
    private boolean grounded, firing, inReach, finished, hitLanded, struck;
    int[] collisionBox;
    int animTimer;
    int[] pose;
    boolean enabled = true;
    int hitCount;
    private boolean shown;
    private int gravity;
    /**
     * These static tables are filled only by loadActorData, in the order they appear in the
     * resource.
     */
    private static short[][][] actorAnimFrames;
    private static short[][][] actorPoses;
    static short[][][] actorHitBoxes;
    static short[][][] actorAttackData;
    private static int[][][] skillFrameIds;
    static int[] frameDelays = {20, 40, 20, 50, 20, 50, 20, 50, 20, 50, 20, 50, 20, 50, 20, 50, 20, 50, 20, 50, 72, 64, 59, 47, 20, 40};
    private static int[][][] skillBoxes;
    private static int[][][] attackStats;
    static int[][] skillStats;
    static int[][] skillIndex;
    /**
     * Maps originY to the row used in actorPoses and actorAnimFrames, so several originY values
     * can share one set of graphics.
     */
    private static int[] actorTypeIndex;
    private static int[][] actorAssets;
    static final int typeSkills[][] = {{0, 1, 2}, {3}, {3}, {6}, {3}, {3}, {8}, {3}, {3}, {7}, {5, 9}, {4}, {3, 11}};
    static final int actorConfig[][] = {{2, 4, 1, 3, 0, 0, -1}, {0, 2, 3, 1, 0, 0, 99}, {1, 3, 1, 10, 0, 1, 10}, {6, -1, 1, 50, 1, 1, -1}, {7, -1, 1, 50, 3, 1, -1}, {8, -1, 1, 20, 3, 1, -1}, {9, -1, 1, 50, 2, 1, -1}, {10, -1, 1, 50, 2, 1, -1}, {11, -1, 3, 5, 0, 0, -1}, {12, -1, 4, 2, 4, 1, -1}, {13, -1, 1, 30, 1, 1, -1}, {14, -1, 3, 2, 4, 1, -1}};
    int counter, spawnTimer = 0, burstShots, lastFrame;
    static final int[] bounceOffsets = {0, -30, 20, 30, 0, -30, 20, 30, 0, -30, 20, 30, 0, -30, 20, 30, 0, -30, 20, 30, 0, -30, 20, 30, 0, -30, 20, 30, 0, -30, 20, 30, 0, -30, 20, 30, 0, -30, 20, 30, 0, -30, 20, 30, 0, -30, 20, 30, 0, -30, 20, 30, 0, -30, 20, 30};
    private int jumpSteps;

    public static void updateView() {
        viewLeft = Camera.cameraX;
        viewRight = Camera.cameraX + Camera.viewWidth;
        viewTop = Camera.cameraY;
        viewBottom = Camera.cameraY + Camera.viewHeight;
    }

    public final void setFrames(short[][] frames, int idx) {
        if (idx >= 0)
            frameData = frames[idx];
    }

    public final void setAnimId(int animId) {
        this.animId = animId;
    }

    /**
     * Actions other than 2 and 3 also set direction and actionState; animId is always set. With b
     * false the facing is flipped afterwards, e.g. setAction(0, false) leaves direction RIGHT. A
     * direction that is neither LEFT nor RIGHT becomes RIGHT on a flip.
     */
    public final void setAction(int action, boolean b) {
        if (action != 2 && action != 3)
            direction = actionState = action;
        animId = action;
        if (!b) {
            if (direction == RIGHT)
                direction = LEFT;
            else
                direction = RIGHT;
        }
    }

    /**
     * Only the sign of speedX is replaced, taken from actionState, e.g. speedX -5 with actionState
     * RIGHT gives moveX 5. setMoveFacing does the same from direction instead.
     */
    public final void setMove(int speedX, int speedY) {
        if (actionState == RIGHT)
            moveX = Math.abs(speedX);
        else
            moveX = -Math.abs(speedX);
        moveY = speedY;
    }

    public final void setMoveFacing(int speedX, int speedY) {
        if (direction == RIGHT)
            moveX = Math.abs(speedX);
        else
            moveX = -Math.abs(speedX);
        moveY = speedY;
    }

    public void setHitRange(int range) {
        hitRange = range;
    }

    public final void setShown(boolean b) {
        shown = b;
    }

    public final void setDamage(int damage) {
        this.damage = damage;
    }

    public final int getDamage() {
        return damage;
    }

    public final void setMaxBlood(int maxBlood) {
        this.maxBlood = maxBlood;
    }

    public final int getMaxBlood() {
        return maxBlood;
    }

    /**
     * Clamped only from above, so a negative value is stored as given; takeDamage adds the lower
     * bound.
     */
    public final void setBlood(int blood) {
        this.blood = blood;
        if (this.blood >= maxBlood) {
            this.blood = maxBlood;
            System.out.println("maxBlood=============" + maxBlood);
        }
    }

    public final int getBlood() {
        return blood;
    }

    public final void setMaxPower(int maxPower) {
        this.maxPower = maxPower;
    }

    public final int getMaxPower() {
        return maxPower;
    }

    public final void setPower(int power) {
        this.power = power;
        if (this.power >= maxPower)
            this.power = maxPower;
    }

    public final int getPower() {
        return power;
    }

    public final int getExp() {
        return exp;
    }

    public final void setExp(int exp) {
        this.exp = exp;
    }

    public final int getDefense() {
        return defense;
    }

    public final void setDefense(int defense) {
        this.defense = defense;
    }

    public final void setFlying(boolean b) {
        flying = b;
    }

    public final void setGuarding(boolean b) {
        guarding = b;
    }

    public final void setJumpable(boolean b) {
        jumpable = b;
    }

    public final void setDucking(boolean b) {
        ducking = b;
    }

    public final void setCrouching(boolean b) {
        crouching = b;
    }

    public final void setGrounded(boolean b) {
        grounded = b;
    }

    public final void setFiring(boolean b) {
        firing = b;
    }

    public final void setInReach(boolean b) {
        inReach = b;
    }

    public final boolean isInReach() {
        return inReach;
    }

    public final void finish() {
        finished = true;
    }

    public final void setHitLanded(boolean b) {
        hitLanded = b;
    }

    public final void setStruck(boolean b) {
        struck = b;
    }

    public final void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public final int getGravity() {
        return gravity;
    }

    /**
     * Clamps the result into 0..maxBlood, e.g. blood 10 and damage 15 gives -5 and then 0;
     * negative damage heals, but not above maxBlood.
     */
    public final void takeDamage(int damage) {
        setBlood(blood - damage);
        if (blood >= maxBlood)
            setBlood(maxBlood);
        else if (blood <= 0)
            setBlood(0);
    }

    protected final void nextFrame() {
        frame++;
    }

    //************ 绘制角色 *****************
    protected final void draw(Graphics g) {
        // A negative frame means nothing is drawn.
        if (frame < 0)
            return;
        short[] pose = getPose(getFrame());
        // A pose is a list of parts of four shorts each: image index, signed animation frame id, x
        // offset and y offset.
        for (int i = 0; i < pose.length >> 2; i++) {
            short[] frame = getAnimFrame(pose[(i << 2) + 1]);
            // The sign of the frame id picks the transform: positive gives 0, negative gives 1 and
            // zero gives -1.
            int trans = (pose[(i << 2) + 1] > 0 ? 0 : pose[(i << 2) + 1] < 0 ? 1 : -1); // 反转
            Image ta = getImage(pose[i << 2]);
            if (ta != null) {
                switch (direction) {
                    case RIGHT:
                        GameUtil.drawFrame(g, frame, posX - Camera.cameraX + pose[(i << 2) + 2],
                                posY - Camera.cameraY + pose[(i << 2) + 3], trans, ta);
                        break;
                    case LEFT:
                        // Facing left, the x offset is negated and frame[2] subtracted so the part
                        // lands mirrored about posX, e.g. posX 100, camera 0, offset 10, frame[2]
                        // 20 spans 110..130 facing right and 70..90 facing left.
                        GameUtil.drawFrameFlipH(g, frame, posX - Camera.cameraX - pose[(i << 2) + 2] - frame[2],
                                posY - Camera.cameraY + pose[(i << 2) + 3], trans, ta);
                        break;
                }
            } else {
                System.out.println("PIC NOT EXIST ERROR = " + pose[i << 2]);
            }
        }
    }

    public final boolean isFrameEnd() {
        // Past the end, frame is pinned to the last index so the final pose holds and getFrame
        // stays in range; callers should check this before getFrame after advancing.
        if (frame >= frameData.length) {
            frame = frameData.length - 1;
            return true;
        }
        return false;
    }

    public final int getSkillImageId(int index) {
        try {
            // Reads the skill image id at the current frame; any negative entry is returned as -1,
            // and a lookup out of range is logged and also gives -1.
            if (skillFrameIds[originY][index][frame] < 0)
                return -1;
            else
                return skillFrameIds[originY][index][frame];
        } catch (Exception e) {
            System.out.println("err        type=" + originY + ",skill=" + index + ",frame=" + frame);
            e.printStackTrace();
            return -1;
        }
    }

    public final void setOnSlope(boolean b) {
        onSlope = b;
    }

    public final boolean isOnSlope() {
        return onSlope;
    }

    public final void setSlopeFloorY(int floorY) {
        slopeFloorY = floorY;
    }

    public final int getSlopeFloorY() {
        return slopeFloorY;
    }

    public final boolean isStill() {
        if (moveX == 0)
            return true;
        else
            return false;
    }

    public final boolean isShown() {
        return shown;
    }

    public final boolean isFlying() {
        return flying;
    }

    public final boolean isGuarding() {
        return guarding;
    }

    public final boolean isJumpable() {
        return jumpable;
    }

    public final boolean isDucking() {
        return ducking;
    }

    public final boolean isCrouching() {
        return crouching;
    }

    public final boolean isGrounded() {
        return grounded;
    }

    public final boolean isFiring() {
        return firing;
    }

    public final boolean isFinished() {
        return finished;
    }

    public final boolean isHitLanded() {
        return hitLanded;
    }

    public final boolean isStruck() {
        return struck;
    }

    /**
     * posX is the horizontal centre and posY the bottom edge, so the box spans posX plus or minus
     * width/2 and posY-height..posY. For example width 30 at posX 100 with viewLeft 120 has its
     * right edge at 115 and returns false.
     */
    public final boolean overlapsView() {
        if (posX + (width >> 1) < viewLeft || posX - (width >> 1) > viewRight
                || posY < viewTop || posY - height > viewBottom) {
            return false;
        }
        return true;
    }

    public boolean isActive() {
        if (state != 2)
            return true;
        else
            return false;
    }

    public final void setCollisionBox(int[] bounds) {
        collisionBox = bounds;
    }

    public final int[] getAttackBox() {
        // j records how far the lookup got so the catch block can print it.
        int j = 0;
        try {
            int skill = skillIndex[originY][state];
            // States without a skill, and frames whose skill image id is negative, give no attack
            // box.
            if (skill < 0) {
                return null;
            }
            j = 1;
            if (getSkillImageId(skill) < 0)
                return null;
            j = skill;
            int[] box = skillBoxes[originY][j];
            j = 3;
            if (direction == RIGHT)
                return (new int[]{posX + box[0], posY + box[1], box[2], box[3]});
            else
                return (new int[]{posX - box[2] - box[0], posY + box[1], box[2], box[3]});
        } catch (Exception e) {
            System.out.println("debug=" + j);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns {left, top, width, height}, centred on posX with its bottom at posY.
     */
    public final int[] getBodyBox() {
        int[] box = new int[4];
        box[0] = posX - (width >> 1);
        box[1] = posY - height;
        box[2] = width;
        box[3] = height;
        return box;
    }

    /**
     * Layout is {x, y, direction, then three values from attackStats}; with no skill the last
     * three stay 0.
     */
    public final int[] getAttackStats() {
        int[] result = new int[6];
        int skill = skillIndex[originY][state];
        result[0] = posX;
        result[1] = posY;
        result[2] = direction;
        if (skill < 0) {
            result[3] = 0;
        } else {
            // The attackStats row is chosen by the skill image id at the current frame, not by the
            // skill index.
            int imgId = getSkillImageId(skill);
            result[3] = attackStats[originY][imgId][0];
            System.out.println("Actor.getAttackProperty()攻击力========================="
                    + attackStats[originY][imgId][0]);
            result[4] = attackStats[originY][imgId][1];
            result[5] = attackStats[originY][imgId][2];
        }
        return result;
    }

    public final int[] getPosition() {
        int[] result = new int[3];
        result[0] = posX;
        result[1] = posY;
        result[2] = direction;
        return result;
    }

    public final void setPose(int[] ints) {
        pose = ints;
    }

    /**
     * Sweep probe one pixel wide above the head for upward movement; moveY 0 or positive gives
     * zero height. For posY 100, height 40 and moveY -6 it is {posX, 54, 1, 6}, the six pixels
     * above the top at 60.
     */
    public final int[] getTopBox() {
        int offSetY = moveY;
        if (moveY > 0)
            offSetY = 0;
        return new int[]{posX, posY - height + offSetY, 1, Math.abs(offSetY)};
    }

    /**
     * Sweep probe below the feet, as tall as a downward moveY and zero height otherwise.
     */
    public final int[] getBottomBox() {
        int offSetY = moveY;
        if (moveY < 0)
            offSetY = 0;
        return new int[]{posX, posY, 1, Math.abs(offSetY)};
    }

    /**
     * Sweep probe to the left as wide as a leftward moveX, e.g. moveX -4 gives x posX-4 and width
     * 4; it is inset 5 pixels from the top and the bottom of the body.
     */
    public final int[] getLeftBox() {
        int offset = moveX;
        if (moveX > 0)
            offset = 0;
        return new int[]{posX + offset, posY - height + 5, Math.abs(offset), height - 10};
    }

    public final int[] getRightBox() {
        int offset = moveX;
        if (moveX < 0)
            offset = 0;
        return new int[]{posX, posY - height + 5, Math.abs(offset), height - 10};
    }

    /**
     * Adds accel to the velocity each step until the travelled distance reaches initialVel, then
     * returns that velocity negated as the launch speed. With accel 2 and initialVel 10 the
     * distances are 2, 6 and 12, so it returns -6 with jumpSteps 6. accel must be positive or the
     * loop never ends when initialVel is positive.
     */
    protected final int computeJumpHeight(int accel, int initialVel) {
        int totalDist = 0;
        int vel = 0;
        jumpSteps = 0;
        while (totalDist < initialVel) {
            vel += accel;
            totalDist += vel;
            jumpSteps += 2;
        }
        return -vel;
    }

    //************* 帧列表 (表key) *************//
    public int getFrame() {
        return frameData[frame];
    }

    //************* 角色动画帧 *****************//
    public short[] getPose(int frameIndex) {
        int type = actorTypeIndex[originY];
        return actorPoses[type][frameIndex];
    }

    //************* 动画帧 *****************
    public short[] getAnimFrame(int index) {
        int type = actorTypeIndex[originY];
        // Frame ids are 1-based and signed, with the sign used only for the flip in draw, so id -3
        // and id 3 both read entry 2.
        return actorAnimFrames[type][Math.abs(index) - 1];
    }

    public Image getImage(int index) {
        return actorImages[index];
    }

    public static void loadActorData() throws IOException {
        // Each table is stored with a count before each level: the outer count, then per row its
        // length, then its values. The first four tables hold shorts and the rest ints, so reads
        // must follow this exact order. The resource path is absolute, so the class used to open
        // it does not change what is found.
        DataInputStream dis = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/data/actor"));
        actorAnimFrames = new short[dis.readInt()][][];
        for (int i = 0; i < actorAnimFrames.length; i++) {
            actorAnimFrames[i] = new short[dis.readInt()][];
            for (int j = 0; j < actorAnimFrames[i].length; j++) {
                actorAnimFrames[i][j] = new short[dis.readInt()];
                for (int k = 0; k < actorAnimFrames[i][j].length; k++) {
                    actorAnimFrames[i][j][k] = dis.readShort();
                }
            }
        }
        actorPoses = new short[dis.readInt()][][];
        for (int i = 0; i < actorPoses.length; i++) {
            actorPoses[i] = new short[dis.readInt()][];
            for (int j = 0; j < actorPoses[i].length; j++) {
                actorPoses[i][j] = new short[dis.readInt()];
                for (int k = 0; k < actorPoses[i][j].length; k++) {
                    actorPoses[i][j][k] = dis.readShort();
                }
            }
        }
        actorHitBoxes = new short[dis.readInt()][][];
        for (int i = 0; i < actorHitBoxes.length; i++) {
            actorHitBoxes[i] = new short[dis.readInt()][];
            for (int j = 0; j < actorHitBoxes[i].length; j++) {
                actorHitBoxes[i][j] = new short[dis.readInt()];
                for (int k = 0; k < actorHitBoxes[i][j].length; k++) {
                    actorHitBoxes[i][j][k] = dis.readShort();
                }
            }
        }
        actorAttackData = new short[dis.readInt()][][];
        for (int i = 0; i < actorAttackData.length; i++) {
            actorAttackData[i] = new short[dis.readInt()][];
            for (int j = 0; j < actorAttackData[i].length; j++) {
                actorAttackData[i][j] = new short[dis.readInt()];
                for (int k = 0; k < actorAttackData[i][j].length; k++) {
                    actorAttackData[i][j][k] = dis.readShort();
                }
            }
        }
        skillFrameIds = new int[dis.readInt()][][];
        for (int i = 0; i < skillFrameIds.length; i++) {
            skillFrameIds[i] = new int[dis.readInt()][];
            for (int j = 0; j < skillFrameIds[i].length; j++) {
                skillFrameIds[i][j] = new int[dis.readInt()];
                for (int k = 0; k < skillFrameIds[i][j].length; k++) {
                    skillFrameIds[i][j][k] = dis.readInt();
                }
            }
        }
        skillBoxes = new int[dis.readInt()][][];
        for (int i = 0; i < skillBoxes.length; i++) {
            skillBoxes[i] = new int[dis.readInt()][];
            for (int j = 0; j < skillBoxes[i].length; j++) {
                skillBoxes[i][j] = new int[dis.readInt()];
                for (int k = 0; k < skillBoxes[i][j].length; k++) {
                    skillBoxes[i][j][k] = dis.readInt();
                }
            }
        }
        attackStats = new int[dis.readInt()][][];
        for (int i = 0; i < attackStats.length; i++) {
            attackStats[i] = new int[dis.readInt()][];
            for (int j = 0; j < attackStats[i].length; j++) {
                attackStats[i][j] = new int[dis.readInt()];
                for (int k = 0; k < attackStats[i][j].length; k++) {
                    attackStats[i][j][k] = dis.readInt();
                }
            }
        }
        skillStats = new int[dis.readInt()][];
        for (int i = 0; i < skillStats.length; i++) {
            skillStats[i] = new int[dis.readInt()];
            for (int j = 0; j < skillStats[i].length; j++) {
                skillStats[i][j] = dis.readInt();
            }
        }
        skillIndex = new int[dis.readInt()][];
        for (int i = 0; i < skillIndex.length; i++) {
            skillIndex[i] = new int[dis.readInt()];
            for (int j = 0; j < skillIndex[i].length; j++) {
                skillIndex[i][j] = dis.readInt();
            }
        }
        actorTypeIndex = new int[dis.readInt()];
        for (int i = 0; i < actorTypeIndex.length; i++) {
            actorTypeIndex[i] = dis.readInt();
        }
        actorAssets = new int[dis.readInt()][];
        for (int i = 0; i < actorAssets.length; i++) {
            actorAssets[i] = new int[dis.readInt()];
            for (int j = 0; j < actorAssets[i].length; j++) {
                actorAssets[i][j] = dis.readInt();
            }
        }
        dis.close();
    }


    public static void loadActorImages() {
        // Starting at 0 makes the array at least one long even when every asset id is negative.
        int maxIndex = 0;
        for (int i = 0; i < actorAssets.length; i++) {
            for (int j = 0; j < actorAssets[i].length; j++) {
                if (actorAssets[i][j] > maxIndex)
                    maxIndex = actorAssets[i][j];
            }
        }
        actorImages = new Image[maxIndex + 1]; //加1 是因为下标从0开始
        System.out.println("actorImage.length=" + actorImages.length);
        // Row 0 of actorAssets is always loaded.
        for (int i = 0; i < actorAssets[0].length; i++) {
            int index = actorAssets[0][i];
            actorImages[index] = GameUtil.loadImage("/actor/A" + index + ".png");
        }
        // Enemy.spawnData is read as records of recordSize shorts, whose first entry names the
        // asset list to load.
        for (int i = 0; i < Enemy.spawnData.length / Enemy.recordSize; i++) {
            short index = Enemy.spawnData[i * Enemy.recordSize];
            for (int j = 0; j < actorAssets[index].length; j++) {
                int resource = actorAssets[index][j];
                if (resource >= 0) {
                    // Assets shared between spawn records are loaded once; negative ids are not
                    // loaded.
                    if (actorImages[resource] == null)
                        actorImages[resource] = GameUtil.loadImage("/actor/A" + resource + ".png");
                } else
                    resource = Math.abs(resource);
            }
        }
    }

}
