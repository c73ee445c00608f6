/**
 * Resolves one frame of contact between the player, enemies, doors, saw and mine sprites, hazards,
 * pickups, blocks and slopes, all read from static arrays on Camera. update handles the player's
 * own attack reach and hits, doors, saw platforms and pickups inline, then runs a fixed chain of
 * private passes. Most passes clear the flags they own before setting them, so those flags
 * describe only the current frame. Later passes read positions and flags written by earlier ones,
 * so the call order in update matters. Every overlap test goes through intersects on {x, y, width,
 * height} arrays, and a RuntimeException anywhere skips the rest of the frame.
 */
public final class GameLogic {

    /**
     * Holds the camera passed to the most recent update call; the passes below read the static
     * Camera fields instead.
     */
    private static Camera currentCamera;

    static void update(Camera camera) {
        currentCamera = camera;
        try {
            Fighter role = Camera.player;  //受影响角色
            // inReach means the current frame's attack box touches an active enemy that has an actor
            // config. It is cleared first, so it reflects only this frame.
            role.setInReach(false);

            // bounceOffsets stores four ints per animation frame (x offset, y offset, width,
            // height), so frame 3 reads indices 12 to 15.
            int[] roleAttackBox = new int[4];  //角色的攻击框
            roleAttackBox[0] = role.posX + Actor.bounceOffsets[(role.frame << 2)];
            roleAttackBox[1] = role.posY + Actor.bounceOffsets[(role.frame << 2) + 1];
            roleAttackBox[2] = Actor.bounceOffsets[(role.frame << 2) + 2];
            roleAttackBox[3] = Actor.bounceOffsets[(role.frame << 2) + 3];
            // Facing direction 0 mirrors the box to the other side of posX. With posX 100, offset
            // 10 and width 30 the box starts at 110 when facing the other way, but at 100 - 10 -
            // 30 = 60 here, covering 60 to 90.
            if (role.direction == 0) {
                roleAttackBox[0] = (role.posX - Actor.bounceOffsets[role.frame << 2]) - roleAttackBox[2];
            }

            /*遍历怪物*/
            for (int index = 0; index < Camera.enemies.length; index++) {
                Enemy enemy = Camera.enemies[index];
                if (enemy.isActive() && enemy.hasActorConfig() && intersects(roleAttackBox, enemy.getBodyBox())) {
                    role.setInReach(true);
                }
            }

            // getAttackBox can return null, presumably outside attack frames; the whole hit pass
            // is then skipped.
            int[] roleBox = Camera.player.getAttackBox();
            if (roleBox != null) {
                for (int index = 0; index < Camera.enemies.length; index++) {
                    // Struck flags are cleared only while the player has an attack box. With a null
                    // box, the flags from earlier frames are left as they are.
                    Camera.enemies[index].setStruck(false);
                    // Each overlapping enemy receives the same attack stats, so one swing can
                    // strike every enemy it touches.
                    if (Camera.enemies[index].isActive() && Camera.enemies[index].hasActorConfig() && intersects(roleBox, Camera.enemies[index].getBodyBox())) {
                        Camera.player.setHitLanded(true);
                        // A hit enemy receives the player's attack stats and the player gets hitLanded.
                        // Several enemies can be hit in one frame.
                        Camera.enemies[index].setCollisionBox(Camera.player.getAttackStats());
                        Camera.enemies[index].setStruck(true);
                    }
                }
            }

            for (int index = 0; index < Camera.doors.length; index++) {
                // Inactive doors are not visited, so they keep whatever open state they had.
                if (Camera.doors[index].isActive()) {
                    int[] doorBounds = Camera.doors[index].getBounds();
                    if (intersects(Camera.player.getBodyBox(), doorBounds)) {
                        Camera.doors[index].setOpen(true);
                    } else {
                        Camera.doors[index].setOpen(false);
                    }
                }
            }

            role = Camera.player;
            // Cleared before the trap loop so the flag is true only while the player stands on a
            // saw this frame.
            role.setDucking(false);
            if (role.isActive()) {
                int[] bodyBox = role.getBodyBox();
                for (int index = 0; index < Camera.traps.length; index++) {
                    TrapSprite trapSprite = Camera.traps[index];
                    // Type 3 sprites are mines, handled separately by armNearbyMines.
                    if (trapSprite.isActive() && trapSprite.originY != 3) { //不处理地雷
                        if (intersects(bodyBox, trapSprite.getTypeBox())) {
                            switch (trapSprite.originY) {
                                case 2//锯磨
                                        : if (role.moveY >= 0) {
                                            role.setDucking(true);
                                            role.moveY = 0;
                                            // A saw with hp at or below zero carries the player at
                                            // its own velocityX and reports mission action 6;
                                            // otherwise only forward (positive) motion is
                                            // cancelled.
                                            if(trapSprite.hp<=0){
                                                role.moveX = trapSprite.velocityX;
                                                Camera.mission.onAction(6,trapSprite.originY);
                                            }else{
                                                if(role.moveX>0){
                                                    role.moveX = 0;
                                                }
                                            }
                                            // typeSizes holds two values per trap type, and index
                                            // type*2+1 is the height, so for type 2 this reads
                                            // typeSizes[5] and puts the player on the saw's top
                                            // edge.
                                            role.posY = trapSprite.posY - TrapSprite.typeSizes[(trapSprite.originY << 1) + 1];
                                        }
                                        break;
                            }
                        }
                        // The saw's hit box blocks only rightward motion; moving left through it
                        // is not stopped.
                        if (intersects(bodyBox, trapSprite.getHitBox()) &&role.moveX>0) {
                            role.moveX = 0;
                        }
                    }
                }
            }

            //拾取道具
            role = Camera.player;
            int[] roleBodyBox = role.getBodyBox();
            for (int index = 0; index < Camera.turrets.length; index++) {
                Trap goods = Camera.turrets[index];
                // Only pickups in state 0 are collected; each collected one is reported and told
                // to disappear below, including types with no case in the switch.
                if (goods.isActive() && goods.stateIndex == 0 && intersects(roleBodyBox, goods.getBounds())) {
                    System.out.println("goods.type==================" + goods.originY);
                    System.out.println("WEAPON1==================" + 8);
                    System.out.println(" role.weaponIndex=================" + role.counter);
                    switch (goods.originY) {
                        case 8:
                            // Types 8 and 9 set counter to 1 or 2. When either weapon key flag is
                            // set, the swap happens only if counter is still 0, so a held weapon
                            // is not replaced.
                            if (!GameFlags.weaponKey1 && !GameFlags.weaponKey2) {
                                role.counter = 1;
                                role.switchWeapon();
                            } else if (role.counter == 0) {
                                role.counter = 1;
                                role.switchWeapon();
                            }
                            break;
                        case 9:
                            if (!GameFlags.weaponKey1 && !GameFlags.weaponKey2) {
                                role.counter = 2;
                                role.switchWeapon();
                            } else if (role.counter == 0) {
                                role.counter = 2;
                                role.switchWeapon();
                            }
                            break;
                        case 0:
                            // Ammo is replaced with the type's default value, not added to.
                            role.ammoLeft = Trap.defaultStats[goods.originY];
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 7:
                            // Types 1 to 4 and 7 add their default stat to blood; type 5 adds to
                            // damage.
                            role.setBlood(role.getBlood() + Trap.defaultStats[goods.originY]);
                            break;
                        case 5:
                            role.setDamage(role.getDamage() + Trap.defaultStats[goods.originY]);
                            break;
                    }
                    Camera.mission.onAction(1, goods.originY);
                    goods.startDisappear(1);
                }
            }

            // Player passes run before enemy passes, so checkMonsterHits and the attack checks use
            // the player's corrected position but enemy positions from before this frame's saw,
            // slope and wall corrections.
            updatePlayerPlatforms();
            resolvePlayerWalls();
            armNearbyMines();
            checkMonsterHits();
            checkMonsterAttacks();
            // This step clears the player's struck flag before checking enemies, so it must stay
            // ahead of checkHazardHitsOnPlayer, which may set that flag again for hazards in phase 1.
            checkHitsOnPlayer();
            // Enemy saw, slope and wall corrections run only after all hit checks above.
            landMonstersOnSaws();
            updateMonsterPlatforms();
            resolveMonsterWalls();
            // Enemy struck flags set here are not cleared again later in the same frame.
            checkHazardHitsOnMonsters();
            // Hazards in state 0 strike enemies and trap sprites, while hazards in state 1 strike
            // the player.
            checkHazardHitsOnPlayer();
            checkHazardHitsOnTraps();
            resolveItemBlocks();
            resolveItemSurfaces();
            return;
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets each enemy's inReach flag when its current attack-frame box touches the player's body,
     * using the same mirroring as the player's attack box.
     */
    private static void checkMonsterHits() {
        Fighter player = Camera.player;
        int[] playerBox = player.getBodyBox();

        for (int index = 0; index < Camera.enemies.length; ++index) {
            Enemy enemy = Camera.enemies[index];
            // Cleared for every enemy first, so inactive enemies always end with inReach false.
            enemy.setInReach(false);
            if (enemy.isActive()) {
                int[] attackBox = new int[4];
                attackBox[0] = enemy.posX + Actor.bounceOffsets[(enemy.frame << 2)];
                attackBox[1] = enemy.posY + Actor.bounceOffsets[(enemy.frame << 2) + 1];
                attackBox[2] = Actor.bounceOffsets[(enemy.frame << 2) + 2];
                attackBox[3] = Actor.bounceOffsets[(enemy.frame << 2) + 3];
                if (enemy.direction == 0) {
                    attackBox[0] = (enemy.posX - Actor.bounceOffsets[enemy.frame << 2]) - attackBox[2];
                }

                if (intersects(attackBox, playerBox)) {
                    enemy.setInReach(true);
                }
            }
        }

    }

    private static void checkMonsterAttacks() {
        Fighter role = Camera.player;  //受影响的角色
        int[] roleBox = role.getBodyBox();  //角色碰撞框

        for (int numEnemy = 0; numEnemy < Camera.enemies.length; ++numEnemy) {
            Enemy enemy = Camera.enemies[numEnemy];
            if (enemy.isActive()) {
                int[] enemyCollisionBox = new int[4];  // 怪物的碰撞框数组
                // senseBoxes uses the same four-ints-per-entry layout, indexed by viewBottom
                // rather than by animation frame, and is mirrored the same way for direction 0.
                enemyCollisionBox[0] = enemy.posX + Enemy.senseBoxes[(enemy.viewBottom << 2)];
                enemyCollisionBox[1] = enemy.posY + Enemy.senseBoxes[(enemy.viewBottom << 2) + 1];
                enemyCollisionBox[2] = Enemy.senseBoxes[(enemy.viewBottom << 2) + 2];
                enemyCollisionBox[3] = Enemy.senseBoxes[(enemy.viewBottom << 2) + 3];
                if (enemy.direction == 0) {
                    enemyCollisionBox[0] = enemy.posX - Enemy.senseBoxes[(enemy.viewBottom << 2)] - enemyCollisionBox[2];
                }

                // An enemy whose sense box touches the player is marked hit and given the player's
                // position.
                if (intersects(enemyCollisionBox, roleBox)) {
                    enemy.setHit(true);
                    enemy.setPose(role.getPosition());
                }
                // Enemies that can act also get the player's position every frame, even when the
                // player is outside the sense box.
                if(enemy.canAct()){
                    enemy.setPose(role.getPosition());
                }
            }
        }
    }

    /**
     * Enemies deal damage only once finished and only while the player can act. The hitting enemy
     * is marked hitLanded and the player takes its attack stats.
     */
    private static void checkHitsOnPlayer() {
        Camera.player.setStruck(false);
        for (int numEnemy = 0; numEnemy < Camera.enemies.length; ++numEnemy) {
            // Cleared for every enemy, including inactive ones, before any damage check.
            Camera.enemies[numEnemy].setHitLanded(false);
            int[] attackBox;
            if (Camera.enemies[numEnemy].isActive()) {
                if (!Camera.enemies[numEnemy].isFinished()) {
                    continue;
                }

                if (!Camera.player.canAct()) {
                    continue;
                }

                attackBox = Camera.enemies[numEnemy].getAttackBox();
                if (attackBox == null) {
                    continue;
                }

                // When several enemies hit at once, each call overwrites the player's collision
                // box, so the last enemy in array order supplies the stats.
                if (intersects(attackBox, Camera.player.getBodyBox())) {
                    Camera.enemies[numEnemy].setHitLanded(true);
                    Camera.player.setCollisionBox(Camera.enemies[numEnemy].getAttackStats());
                    Camera.player.setStruck(true);
                }
            }
        }
    }

    private static void landMonstersOnSaws() {
        for (int enemyIndex = 0; enemyIndex < Camera.enemies.length; ++enemyIndex) {
            Enemy enemy = Camera.enemies[enemyIndex];
            // Cleared every frame so only enemies standing on a saw this frame keep the flag.
            enemy.setDucking(false);
            if (enemy.isActive()) {
                int[] box = enemy.getBodyBox();
                for (int spriteIndex = 0; spriteIndex < Camera.traps.length; spriteIndex++) {
                    TrapSprite trapSprite = Camera.traps[spriteIndex];
                    if (trapSprite.isActive() && intersects(box, trapSprite.getTypeBox())) {  //有碰撞
                        // Only type 2 acts here, so mines and other types are skipped without a
                        // separate check.
                        switch (trapSprite.originY) {
                            case 2 //锯磨
                                    :
                                if (enemy.moveY >= 0) {
                                    enemy.setDucking(true);
                                    enemy.moveY = 0;
                                    if (enemy.moveX > 0) {
                                        enemy.moveX = 0;
                                    }
                                    enemy.posY = trapSprite.posY - TrapSprite.typeSizes[(trapSprite.originY << 1) + 1];
                                }
                                break;
                        }
                    }
                }
            }
        }

    }

    private static void checkHazardHitsOnMonsters() {
        for (int trapIndex = 0; trapIndex < Camera.mines.length; ++trapIndex) {
            Hazard trap = Camera.mines[trapIndex];
            int[] trapBounds = trap.getHitBox();
            // No isActive check on the hazard here; a null hit box or a state other than 0 is what
            // skips it.
            if (trapBounds != null && trap.state == 0) {
                for (int enemyIndex = 0; enemyIndex < Camera.enemies.length; enemyIndex++) {
                    Enemy enemy = Camera.enemies[enemyIndex];
                    if (enemy.isActive() && enemy.hasActorConfig() && intersects(trapBounds, enemy.getBodyBox())) {
                        // The hazard is marked once per overlapping enemy, and every overlapping
                        // enemy takes the same snapshot stats.
                        trap.setAlive(true);
                        enemy.setCollisionBox(trap.getSnapshot());
                        enemy.setStruck(true);
                    }
                }
            }
        }

    }

    private static void checkHazardHitsOnPlayer() {
        int index = 0;

        // Every branch sets nextIndex back to index before the increment, so the loop visits 0, 1,
        // 2 and so on exactly once each.
        for (int nextIndex = 0; index < Camera.mines.length; index = nextIndex) {
            Hazard hazard = Camera.mines[index];
            // Only active hazards in state 1 hurt the player, and only while the player can act.
            if (hazard.isActive()
                    && Camera.player.canAct()
                    && hazard.state == 1) {
                int[] trapBounds = hazard.getHitBox();
                if (trapBounds == null) {
                    nextIndex = index;
                } else {
                    int[] playerBox = Camera.player.getBodyBox();
                    if (intersects(trapBounds, playerBox)) {
                        hazard.setAlive(true);
                        // With several overlapping hazards, the last one in array order leaves its
                        // snapshot on the player.
                        Camera.player.setCollisionBox(hazard.getSnapshot());
                        Camera.player.setStruck(true);
                    }

                    nextIndex = index;
                }
            } else {
                nextIndex = index;
            }

            ++nextIndex;
        }

    }

    private static void checkHazardHitsOnTraps() {
        for (int trapIndex = 0; trapIndex < Camera.mines.length; ++trapIndex) {
            Hazard hazard = Camera.mines[trapIndex];
            if (hazard.isActive() && hazard.state == 0) {
                // This box is not null-checked; a null box makes intersects return false, so the
                // hazard hits nothing.
                int[] trapBounds = hazard.getHitBox();

                for (int spriteIndex = 0; spriteIndex < Camera.traps.length; ++spriteIndex) {
                    TrapSprite sprite = Camera.traps[spriteIndex];
                    // Mines (type 3) and sprites already in state 4 are excluded; any other
                    // overlapping sprite is moved to state 3.
                    if (
                            sprite.originY != 3
                            && sprite.isActive()
                            && sprite.stateIndex != 4
                            && intersects(trapBounds, sprite.getHitBox())
                    ) {
                        hazard.setAlive(true);
                        sprite.setState(3);
                    }
                }
            }
        }

    }

    private static void resolveItemBlocks() {
        // Items are checked without an isActive test, against every active building regardless of
        // its zone type.
        for (int goodsIndex = 0; goodsIndex < Camera.turrets.length; ++goodsIndex) {
            Trap goods = Camera.turrets[goodsIndex];
            int[] goodsBox = goods.getBounds();
            for (int blockIndex = 0; blockIndex < Camera.buildings.length; blockIndex++) {
                HitZone block = Camera.buildings[blockIndex];
                if (block.isActive()) {
                    int[] blockBox = block.getBounds();
                    int blockY = block.posY;
                    // Only items moving down or at rest are stopped; the item's posY is set to the
                    // block's posY, its top edge.
                    if (intersects(goodsBox, blockBox) && goods.moveY >= 0) {
                        goods.moveX = 0;
                        goods.moveY = 0;
                        goods.posY = blockY;
                    }
                }
            }
        }

    }

    private static void resolveItemSurfaces() {
        for (int goodsIndex = 0; goodsIndex < Camera.turrets.length; ++goodsIndex) {
            Trap goods = Camera.turrets[goodsIndex];
            int[] goodsBox = goods.getBounds();

            for (int slopeIndex = 0; slopeIndex < Camera.slopes.length; ++slopeIndex) {
                Slope slope = Camera.slopes[slopeIndex];
                if (slope.isActive()) {
                    int[] slopeBox = slope.getBounds();
                    if (intersects(goodsBox, slopeBox)) {
                        // getSlope returns the surface offset at the item's x within the slope,
                        // and the surface is slope.posY + height - offset.
                        short slopeOffset = Slope.getSlope(slope.originY, goods.posX - slope.posX);
                        // Example: posY 200, height 40 and offset 15 give a surface at 225; an
                        // item at 230 snaps to 225 and stops, while one at 220 keeps falling.
                        if (goods.posY >= (slope.posY + slope.getHeight()) - slopeOffset) {
                            goods.moveX = 0;
                            goods.moveY = 0;
                            goods.posY = (slope.posY + slope.getHeight()) - slopeOffset;
                        }
                    }
                }
            }
        }

    }

    private static void armNearbyMines() {
        boolean triggered = false;
        Fighter player = Camera.player;

        for (int index = 0; index < Camera.traps.length; ++index) {
            TrapSprite mine = Camera.traps[index];
            // The switch has a single case, so the missing break causes no fall-through.
            switch (mine.originY) {
                case 3:
                    // Mines are armed without an isActive check, by horizontal distance alone;
                    // vertical distance is ignored.
                    if (mine.stateIndex != 4 && Math.abs(player.posX - mine.posX) <= 20) {
                        mine.setState(4);
                        triggered = true;
                    }
            }
        }

        // 触发一个地雷后，附近的地雷一起引爆
        if (triggered) {
            for (int i = 0; i < Camera.traps.length; ++i) {
                TrapSprite sprite = Camera.traps[i];
                switch (sprite.originY) {
                    case 3:
                        if (sprite.stateIndex != 4 && Math.abs(player.posX - sprite.posX) <= 100) {
                            sprite.setState(4);
                        }
                }
            }
        }

        return;
    }

    private static boolean updatePlayerPlatforms() {
        boolean onSlope = false;
        Fighter player = Camera.player;

        for (int index = 0; index < Camera.slopes.length; ++index) {
            Slope slope = Camera.slopes[index];
            // The probe is a 1-wide strip from 15 above to 15 below the player's posY, so slopes
            // slightly above or below the feet still count.
            if (slope.isActive() && intersects(slope.getBounds(), new int[]{player.posX, player.posY - 15, 1, 30})) {
                onSlope = true;
                // The floor is taken at the next x (posX + moveX), so it matches where the player
                // will be after this frame's move.
                int nextX = player.posX + player.moveX;
                short slopeOffset = Slope.getSlope(slope.originY, nextX - slope.posX);
                // If several slopes overlap the probe, the last one in array order sets the floor.
                player.setSlopeFloorY((slope.posY + slope.getHeight()) - slopeOffset);
            }
        }

        // When no slope is found only onSlope is cleared; the previous slope floor value is not
        // reset.
        player.setOnSlope(onSlope);
        return true;
    }

    private static boolean updateMonsterPlatforms() {
        for (int enemyIndex = 0; enemyIndex < Camera.enemies.length; ++enemyIndex) {
            Enemy enemy = Camera.enemies[enemyIndex];
            boolean onSlope = false;

            for (int slopeIndex = 0; slopeIndex < Camera.slopes.length; ++slopeIndex) {
                Slope slope = Camera.slopes[slopeIndex];
                // Same strip probe and next-x floor rule as the player's, applied to every enemy,
                // active or not.
                if (slope.isActive() && intersects(slope.getBounds(), new int[]{enemy.posX, enemy.posY - 15, 1, 30})) {
                    onSlope = true;
                    int nextX = enemy.posX + enemy.moveX;
                    short slopeOffset = Slope.getSlope(slope.originY, nextX - slope.posX);
                    enemy.setSlopeFloorY((slope.posY + slope.getHeight()) - slopeOffset);
                }
            }

            enemy.setOnSlope(onSlope);
        }

        return true;
    }

    private static boolean resolvePlayerWalls() {
        Fighter player = Camera.player;
        // Guarding and jumpable are cleared first, so they hold only for zones touched this frame.
        player.setGuarding(false);
        player.setJumpable(false);

        for (int index = 0; index < Camera.buildings.length; ++index) {
            HitZone hitZone = Camera.buildings[index];
            if (hitZone.isActive()) {
                int[] wallBlock = hitZone.getBounds();
                int zoneX = hitZone.posX;
                int zoneY = hitZone.posY;
                int zoneWidth = hitZone.width;
                int zoneHeight = hitZone.height;
                int zoneType = hitZone.originY;
                int[] playerTopBox = player.getTopBox();
                int[] playerBottomBox = player.getBottomBox();
                int[] playerLeftBox = player.getLeftBox();
                int[] playerRightBox = player.getRightBox();
                switch (zoneType) {
                    // Type 0 is a solid block: it stops vertical motion from above or below and
                    // horizontal motion from either side.
                    case 0:
                        if (player.moveY < 0) {
                            if (intersects(wallBlock, playerTopBox)) {
                                // Rising into the block puts posY at the block's bottom plus the
                                // player's height, so the head sits just under the block.
                                player.posY = zoneY + zoneHeight + player.height;
                                player.setMove(player.moveX, 0);
                                player.setGuarding(true);
                            }
                        } else if (intersects(wallBlock, playerBottomBox)) {
                            player.posY = zoneY;
                            player.setMove(player.moveX, 0);
                            player.setGuarding(true);
                        }

                        if (player.moveX < 0) {
                            if (intersects(wallBlock, playerLeftBox)) {
                                // The player is pushed past the block's right edge by one step: x
                                // 100, width 50 and moveX -4 give posX 154.
                                player.posX = zoneX + zoneWidth + Math.abs(player.moveX);
                                player.setMove(0, player.moveY);
                            }
                        } else if (player.moveX > 0 && intersects(wallBlock, playerRightBox)) {
                            // Moving right puts the player one step left of the block: zoneX 100
                            // and moveX 6 give posX 94.
                            player.posX = zoneX - Math.abs(player.moveX);
                            player.setMove(0, player.moveY);
                        }
                        break;
                    // Type 1 supports only from above and only while moving down or at rest; a
                    // flying player is not landed.
                    case 1:
                        if (player.moveY >= 0 && intersects(wallBlock, playerBottomBox)) {
                            if (!player.isFlying()) {
                                player.posY = zoneY;
                                player.setMove(player.moveX, 0);
                                player.setGuarding(true);
                            }

                            // Flying is cleared once the next vertical position would pass below
                            // the platform's bottom edge.
                            if (player.posY + player.moveY > zoneY + zoneHeight) {
                                player.setFlying(false);
                            }
                        }
                        break;
                    // Type 2 does not move the player; overlapping it with the bottom box only
                    // enables jumping.
                    case 2:
                        if (intersects(wallBlock, playerBottomBox)) {
                            player.setJumpable(true);
                        }
                }
            }
        }

        return true;
    }

    /**
     * Applies the same block, one-way platform and jump-zone rules to every enemy, active or not,
     * with flags cleared per enemy first.
     */
    private static boolean resolveMonsterWalls() {
        for (int enemyIndex = 0; enemyIndex < Camera.enemies.length; ++enemyIndex) {
            Enemy enemy = Camera.enemies[enemyIndex];
            enemy.setGuarding(false);
            enemy.setJumpable(false);

            for (int zoneIndex = 0; zoneIndex < Camera.buildings.length; ++zoneIndex) {
                HitZone hitZone = Camera.buildings[zoneIndex];
                if (hitZone.isActive()) {
                    int[] wallBlock = hitZone.getBounds();
                    int zoneX = hitZone.posX;
                    int zoneY = hitZone.posY;
                    int zoneWidth = hitZone.width;
                    int zoneHeight = hitZone.height;
                    int zoneType = hitZone.originY;
                    int[] enemyTopBox = enemy.getTopBox();
                    int[] enemyBottomBox = enemy.getBottomBox();
                    int[] enemyLeftBox = enemy.getLeftBox();
                    int[] enemyRightBox = enemy.getRightBox();
                    switch (zoneType) {
                        case 0:
                            if (enemy.moveY < 0) {
                                if (intersects(wallBlock, enemyTopBox)) {
                                    enemy.posY = zoneY + zoneHeight + enemy.height;
                                    enemy.setMove(enemy.moveX, 0);
                                    enemy.setGuarding(true);
                                }
                            } else if (intersects(wallBlock, enemyBottomBox)) {
                                enemy.posY = zoneY;
                                enemy.setMove(enemy.moveX, 0);
                                enemy.setGuarding(true);
                            }

                            if (enemy.moveX < 0) {
                                if (intersects(wallBlock, enemyLeftBox)) {
                                    enemy.posX = zoneX + zoneWidth + Math.abs(enemy.moveX);
                                    enemy.setMove(0, enemy.moveY);
                                }
                            } else if (enemy.moveX > 0 && intersects(wallBlock, enemyRightBox)) {
                                enemy.posX = zoneX - Math.abs(enemy.moveX);
                                enemy.setMove(0, enemy.moveY);
                            }
                            break;
                        case 1:
                            if (enemy.moveY >= 0 && intersects(wallBlock, enemyBottomBox)) {
                                if (!enemy.isFlying()) {
                                    enemy.posY = zoneY;
                                    enemy.setMove(enemy.moveX, 0);
                                    enemy.setGuarding(true);
                                }

                                if (enemy.posY + enemy.moveY > zoneY + zoneHeight) {
                                    enemy.setFlying(false);
                                }
                            }
                            break;
                        case 2:
                            if (intersects(wallBlock, enemyBottomBox)) {
                                enemy.setJumpable(true);
                            }
                    }
                }
            }
        }

        return true;
    }

    // 矩形 {x, y, 宽, 高} 相交检测（边界相接也算相交）
    private static boolean intersects(int[] first, int[] second) {
        // A null box never intersects anything, which lets callers pass getAttackBox or getHitBox
        // results without checking them first.
        if (first != null && second != null) {
            if (first[0] > second[0] + second[2]) {
                return false;
            } else if (first[0] + first[2] < second[0]) {
                return false;
            } else if (first[1] > second[1] + second[3]) {
                return false;
            } else if (first[1] + first[3] < second[1]) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }
}
