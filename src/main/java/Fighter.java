/*
 * Runs the player fighter through a state machine. handleInput turns held and pressed key masks
 * into state changes. update runs once per tick for damage, velocity, gravity, landing and burst
 * firing. render draws the fighter and, when an animation ends, applies the state queued in
 * hitRange. Within this class, state is assigned only in applyState, which also restarts the
 * animation and reloads frame data. ammoLeft counts shots for states 9 and 12, while bulletNum
 * holds per-weapon rounds that fireBullet spends and switchWeapon loads.
 */
import javax.microedition.lcdui.Graphics;

public final class Fighter extends Actor {
  /**
   * Set by markHit; endHitStun clears it only once posX is more than 30 past camera.cameraX.
   */
  boolean hitPending;
  /**
   * Set by markDeathPending; onRecover clears it once updateMovement has brought the fighter to
   * state 0.
   */
  boolean deathPending;
  boolean fireLocked;
  /**
   * Ticks left before the next shot of a burst; fireBullet counts it down, and render scales the
   * delay bar by it.
   */
  private int frameCounter;
  /**
   * Rounds per weapon slot, indexed by counter; switchWeapon loads the current slot and fireBullet
   * spends it.
   */
  int[] bulletNum = new int[3];
  /**
   * Ammo spent by the spawns of states 9 and 12; those states are entered only while it is above
   * 0.
   */
  int ammoLeft;
  
  /**
   * Rows are indexed by weapon type (spawnTimer). switchWeapon reads only column 6 from here, as
   * the round count when the matching GameFlags key is set: row 1 gives 3000 and row 2 gives 1000.
   */
  private static int[][] weaponStats = {
      {2, 4, 1, 3, 0, 0, -1},
      {0, 2, 3, 1, 0, 0, 3000},
      {1, 3, 1, 10, 0, 1, 1000},
  };

  /**
   * Places the fighter at posX, posY facing action 1, re-applies each stat, resets timers and
   * flags, then enters the given state. applyState must run last because it reads originY and the
   * grounded flag set above; with grounded false, the requested state is used as it is.
   */
  public final void initialize(int unused1, int unused2, int state, int posX, int posY, int unused3) {
    this.originX = 0;
    this.originY = 0;
    this.frame = 0;

    this.setAction(1, true);
    this.posX = posX;
    this.posY = posY;
    // Width and height are the frameDelays pair at indices originY*2 and originY*2+1, so entries 0
    // and 1 for originY 0; update swaps the pair while crouching.
    this.width = frameDelays[this.originY << 1];
    this.height = frameDelays[(this.originY << 1) + 1];
    // Each stat is set to its own current value, which only routes it through its setter.
    this.setMaxBlood(this.getMaxBlood());
    this.setBlood(this.getBlood());
    this.setMaxPower(this.getMaxPower());
    this.setPower(this.getPower());
    this.setExp(this.getExp());
    this.setDefense(this.getDefense());
    this.setDamage(this.getDamage());

    this.setShown(true);
    this.blinkTicks = 10;
    this.invulnerableTicks = 5;
    this.hitCount = 0;
    this.enabled = true;
    this.hitPending = false;
    this.deathPending = false;
    this.fireLocked = false;
    this.frameCounter = 0;
    this.setGrounded(false);
    this.setCrouching(false);
    this.hitRange = 0;
    this.applyState(state);
  }

  /**
   * Loads new-game values: 100 max blood with full blood, 200 max power, and zero power, exp,
   * defense and damage. counter must be 0 before switchWeapon, which loads the rounds for that
   * slot.
   */
  public final void resetStats() {
    this.setMaxBlood(100);
    this.setBlood(this.getMaxBlood());
    this.setMaxPower(200);
    this.setPower(0);
    this.setExp(0);
    this.setDefense(0);
    this.setDamage(0);
    this.counter = 0;
    this.switchWeapon();
  }

  /**
   * Sets 100 rounds when the bonus flag is on, otherwise 10.
   */
  public final void refillAmmo() {
    if (GameFlags.hasBonusAmmo) {
      this.ammoLeft = 100;
    } else if (!GameFlags.hasBonusAmmo) {
      this.ammoLeft = 10;
    }
  }

  public final void clearAmmoIfNotOwned() {
    if (!GameFlags.hasWeapon) {
      this.ammoLeft = 0;
    }
  }

  /**
   * Returns the grounded counterpart of a state, or -1 when there is none. Example: 1 gives 25,
   * both 3 and 4 give 28, and 8 gives -1.
   */
  private static int actionToState(int action) {
    int result = -1;
    switch (action) {
      case 0:
        result = 24;
        break;
      case 1:
        result = 25;
        break;
      case 3:
      case 4:
        result = 28;
        break;
      case 6:
        result = 26;
        break;
      case 21:
        result = 27;
        break;
      default:
        break;
    }

    return result;
  }

  public final void setHitRange(int hitRange) {
    this.hitRange = hitRange;
  }

  /**
   * Resolves the requested state, runs its entry actions, stores it and loads its frame data. The
   * labelled loop exists so the fire states can retry with state 8; every other path leaves it
   * after one pass. frame and animTimer are zeroed on each pass, so the new state starts from its
   * first frame.
   */
  public final void applyState(int state) {
    int actualState;
    stateLoop:
    while (true) {
      this.frame = 0;
      // When the state is kept, the entry actions below still run again and the animation
      // restarts.
      actualState = this.state;
      // while grounded, only states with a grounded counterpart change the current state
      if(this.isGrounded()) {
        if(actionToState(state) >= 0) {
          actualState = actionToState(state);
        }
      } else {
        actualState = state;
      }

      this.animTimer = 0;
      switch(actualState) {
        // Idle entry stops movement and gravity, clears the hit count and the queue, and
        // re-applies the current facing; case 8 below does the same.
        case 0:
        case 10:
          this.hitCount = 0;
          this.enabled = true;
          this.setMove(0, 0);
          this.setGravity(0);
          this.setAction(this.actionState, true);
          this.setFlying(false);
          this.hitRange = 0;
          break stateLoop;
        // Hides the fighter and asks the camera to respawn it 20 left of the camera x at the
        // current height.
        case 2:
          this.setShown(false);
          camera.respawnPlayer(camera.cameraX - 20, this.posY);
          break stateLoop;
        // Stun entry, with 28 as the grounded form of 3, stops all movement and clears the queue;
        // update counts hitCount down and shakes the fighter while in it.
        case 3:
        case 28:
          this.setMove(0, 0);
          this.hitRange = 0;
          break stateLoop;
        // Landing entry also stops any burst in progress.
        case 5:
          this.setFiring(false);
          this.setMove(0, 0);
          this.hitRange = 0;
          break stateLoop;
        case 6:
        case 7:
        case 11:
        case 14:
        case 15:
        case 21:
        case 30:
          // States 6, 7, 11 and 21 redirect to 8 and run the loop again while isInReach() reports
          // true; 14, 15 and 30 never redirect. While grounded, 8 has no counterpart, so the retry
          // keeps the current state.
          if(this.isInReach() && actualState != 14 && actualState != 15 && actualState != 30) {
            state = 8;
            continue;
          }

          if(!this.isFiring()) {
            this.setFiring(true);
            // This plain break leaves only the switch, so starting a burst falls through to
            // enabled = true. The firing flag marks a burst in progress, and fireBullet clears it
            // when the burst ends.
            break;
          }
          break stateLoop;
        case 8:
          this.hitCount = 0;
          this.enabled = true;
          this.setMove(0, 0);
          this.setGravity(0);
          this.setAction(this.actionState, true);
          this.setFlying(false);
          this.hitRange = 0;
          break stateLoop;
        // Both stand and crouch action shots stop movement and spawn a type-3 object from
        // camera.mines, 40 above posY, with the fighter's animId.
        case 9:
        case 12: {
          this.setMoveFacing(0, 0);
          this.setGravity(0);
          this.setAction(this.actionState, true);
          int slot;
          // With no free bullet slot, no ammo is spent and nothing spawns. When ammoLeft reaches
          // 0, camera.emptyWeapon becomes 2 and showEmptyAmmoHint(10) runs.
          if((slot = camera.findFreeSlot(camera.mines)) >= 0) {
            --this.ammoLeft;
            camera.mines[slot].spawn(slot, 3, this.posX, this.posY - 40, this.animId, 0);
            if(this.ammoLeft == 0) {
              camera.emptyWeapon = 2;
              camera.showEmptyAmmoHint(10);
            }
          }
          break stateLoop;
        }
        // Jump entry: gravity 3 with an upward speed from computeJumpHeight(3, 70). enabled false
        // keeps render from applying the queue at frame ends during the jump.
        case 13:
          this.enabled = false;
          this.setGravity(3);
          this.setMoveFacing(0, computeJumpHeight(this.getGravity(), 70));
          this.setCrouching(false);
          break stateLoop;
        // Fall entry keeps the current velocity; update sets gravity 4 just before entering it
        // from a ledge.
        case 17:
          this.setCrouching(false);
          this.enabled = false;
          this.hitRange = 0;
          break stateLoop;
        // Climb idle re-queues 22 itself, so each frame end re-enters it with no movement.
        case 22:
          this.hitCount = 0;
          this.enabled = true;
          this.setMove(0, 0);
          this.setGravity(0);
          this.setAction(this.actionState, true);
          this.hitRange = 22;
          break stateLoop;
        // Climb movement keeps the velocity handleInput set and queues a return to 22.
        case 23:
          this.enabled = true;
          this.hitRange = 22;
          break stateLoop;
        // Grounded idle; unlike state 0, it keeps the flying flag and the queue.
        case 24:
          this.hitCount = 0;
          this.enabled = true;
          this.setMoveFacing(0, 0);
          this.setGravity(0);
          break stateLoop;
        // A grounded request for 6 arrives as 26, so it starts no burst and only sets enabled
        // below.
        case 26:
          break;
        // Any other state, such as 1, 4, 18 or 25, only updates the state and frame data.
        default:
          break stateLoop;
      }
      this.enabled = true;
      break;
    }

    this.state = actualState;
    // Frame data is chosen by originY, the skill row skillStats[originY][state] and the current
    // weapon slot counter.
    this.setFrames(actorHitBoxes[this.originY], actorAttackData[this.originY][skillStats[this.originY][this.state]][this.counter]);
  }

  /**
   * Velocity is not changed here; vertical motion is always applied, horizontal only when
   * camera.canMove allows it from posX.
   */
  private void moveByVelocity() {
    this.posY += this.moveY;
    if(camera.canMove(this.posX, this.moveX)) {
      this.posX += this.moveX;
    }

  }

  /**
   * Applies the hit described by collisionBox: effect index, effect frame, hit side, damage, hit
   * type and position type. Damage of 0 or less returns before anything changes. Otherwise the
   * fighter turns (side 1 faces action 0, side 0 faces action 1), starts the hit effect, loses
   * blood through the damage overload, and then reacts according to the hit type.
   */
  public final void takeDamage() {
    int effectIndex = collisionBox[0];
    int effectFrame = collisionBox[1];
    int hitSide = collisionBox[2];
    int damage = collisionBox[3];
    int hitType = collisionBox[4];
    int posType = collisionBox[5];
    System.out.println("被攻击伤害=" + damage);
    if(damage <= 0) {
      return;
    }

    if(hitSide == 1) {
      this.setAction(0, true);
    } else if(hitSide == 0) {
      this.setAction(1, true);
    }

    stats.start(posType, effectIndex, effectFrame, this.direction);
    // applyState below resets animTimer to 0, so this value lasts only when no state change
    // follows.
    this.animTimer = 2;
    this.takeDamage(damage);
    System.out.println("blood:" + this.blood);
    // Type 0 knocks the fighter down into state 4 when the hit is fatal or it is moving
    // vertically, otherwise stuns it. Type 1 knocks down when it is not grounded or the hit is
    // fatal, otherwise stuns.
    switch(hitType) {
      case 0:
        if(this.blood <= 0) {
          this.setGrounded(false);
          this.applyState(4);
          this.setGravity(1);
          this.setMoveFacing(2, this.computeJumpHeight(this.getGravity(), 5));
          this.enabled = false;
        } else if(this.moveY != 0) {
          this.enabled = false;
          this.applyState(4);
          // The knockdown reverses the facing set at the top.
          if(hitSide == 1) {
            this.setAction(1, false);
          } else if(hitSide == 0) {
            this.setAction(0, false);
          }

          this.setGravity(2);
          this.setMoveFacing(0, this.computeJumpHeight(this.getGravity(), 5));
        } else {
          // While grounded, this request becomes 28 through actionToState; either way update
          // counts the 5 hit ticks down and re-enables the fighter at 0.
          this.applyState(3);
          this.hitCount = 5;
          this.enabled = false;
        }
        break;
      case 1:
        System.out.println("被攻击摔倒~~~");
        if(!this.isGrounded()) {
          this.setGravity(1);
          this.setMoveFacing(2, this.computeJumpHeight(this.getGravity(), 5));
          this.applyState(4);
          if(hitSide == 1) {
            this.setAction(1, false);
          } else if(hitSide == 0) {
            this.setAction(0, false);
          } else {
            // A hit side other than 0 or 1 keeps the current direction.
            this.setAction(this.direction, false);
          }

          this.enabled = false;
        } else if(this.blood <= 0) {
          this.setGrounded(false);
          this.setGravity(1);
          this.setMoveFacing(2, this.computeJumpHeight(this.getGravity(), 5));

          this.applyState(4);
          if(hitSide == 1) {
            this.setAction(1, false);
          } else if(hitSide == 0) {
            this.setAction(0, false);
          } else {
            this.setAction(this.direction, false);
          }

          this.enabled = false;
        } else {
          this.applyState(3);
          this.hitCount = 5;
          this.enabled = false;
        }
        break;
      default:
        break;
    }
  }

  public final void markHit() {
    this.hitPending = true;
  }

  public final void markDeathPending() {
    this.deathPending = true;
  }

  /**
   * Faces action 1, moves right at speed 4 and queues state 1; hitPending stays set until posX is
   * more than 30 beyond camera.cameraX.
   */
  public final void endHitStun() {
    this.setAction(1, true);
    this.setMove(4, this.moveY);
    this.hitRange = 1;
    if(this.posX > camera.cameraX + 30) {
      this.hitPending = false;
    }
  }

  /**
   * Walks right at speed 4 under gravity 1; updateMovement applies the gravity and returns the
   * state to 0 on landing, which is what clears deathPending.
   */
  public final void onRecover() {
    this.setAction(1, true);
    this.setMove(4, this.moveY);
    this.setGravity(1);
    this.updateMovement();
    if(this.state == 0) {
      this.deathPending = false;
    }
  }

  /**
   * Reads input for the current state each tick. isKeyHeld tests held masks and wasPressed single
   * presses; within each if-else chain the first matching mask wins. Branches that only set
   * hitRange change state at the next animation end in render, not now.
   */
  public final void handleInput() {
    Fighter self;
    switch(this.state) {
      case 0:
      case 19:
      case 24:
        self = this;
        // A burst starts only while the firing flag is off; animId 2 asks for 7 instead of 6.
        if(camera.isKeyHeld(16) && !self.isFiring()) {
          if(self.animId == 2) {
            self.applyState(7);
          } else {
            self.applyState(6);
          }
        }

        if(camera.isKeyHeld(1)) {
          self.setCrouching(false);
          self.setAction(2, true);
          self.hitRange = 19;
          // Climbing into 23 is allowed only where isJumpable reports true.
          if(self.isJumpable()) {
            self.applyState(23);
          }
        } else if(camera.isKeyHeld(2)) {
          self.setAction(self.actionState, true);
          self.setCrouching(true);
          self.applyState(10);
        } else if(camera.isKeyHeld(4)) {
          self.setAction(0, true);
          self.setMoveFacing(-4, self.moveY);
          self.applyState(1);
        } else if(camera.isKeyHeld(8)) {
          self.setAction(1, true);
          self.setMoveFacing(4, self.moveY);
          self.applyState(1);
        }

        // Mask 32 takes priority over 2048, and the 2048 shot needs ammo left.
        if(camera.wasPressed(32)) {
          self.setCrouching(false);
          self.applyState(13);
        } else if(camera.wasPressed(2048)) {
          if(self.ammoLeft > 0) {
            self.setAction(self.actionState, true);
            self.applyState(9);
          }
        } else {
          camera.wasPressed(256);
        }
        break;
      case 1:
      case 25:
        self = this;
        if(camera.isKeyHeld(1)) {
          self.setAction(2, true);
          self.applyState(0);
        } else if(camera.isKeyHeld(2)) {
          self.setAction(self.actionState, true);
          self.applyState(0);
          self.setCrouching(true);
        } else if(camera.isKeyHeld(4)) {
          self.setAction(0, true);
          self.setMove(-4, self.moveY);
          self.enabled = true;
          self.hitRange = 1;
        } else if(camera.isKeyHeld(8)) {
          self.setAction(1, true);
          self.setMove(4, self.moveY);
          self.enabled = true;
          self.hitRange = 1;
        }

        if(camera.isKeyHeld(16) && !self.isFiring()) {
          self.applyState(21);
          self.setCrouching(false);
        }

        if(camera.wasPressed(32)) {
          self.applyState(13);
        } else if(camera.wasPressed(2048)) {
          if(self.ammoLeft > 0) {
            self.applyState(9);
          }
        }

        // This check runs last, so when it reports true it overrides any state entered above in
        // this tick.
        if(camera.noKeyHeld()) {
          self.applyState(0);
        }
        break;
      // Stun and knockdown take no input.
      case 3:
      case 4:
        break;
      case 6:
        self = this;
        if(camera.isKeyHeld(16) && !self.isFiring()) {
          if(camera.isKeyHeld(1)) {
            self.setAction(2, true);
            self.applyState(7);
          } else if(camera.isKeyHeld(2)) {
            self.setAction(self.actionState, true);
            self.applyState(11);
          } else if(camera.isKeyHeld(4)) {
            self.setAction(0, true);
            self.setMove(-4, self.moveY);
            self.applyState(21);
            self.setCrouching(false);
          } else if(camera.isKeyHeld(8)) {
            self.setAction(1, true);
            self.setMove(4, self.moveY);
            self.applyState(21);
            self.setCrouching(false);
          } else {
            // Holding only the fire mask queues 6 again, so shooting resumes at the next animation
            // end.
            self.hitRange = 6;
          }
        }

        if(camera.wasPressed(32)) {
          self.applyState(13);
          // applyState(13) leaves hitRange alone, so this queues the fall after the jump
          // animation.
          self.hitRange = 17;
        } else if(camera.wasPressed(2048)) {
          if(self.ammoLeft > 0) {
            self.applyState(9);
          }
        }
        break;
      case 7:
        self = this;
        if(camera.isKeyHeld(1)) {
          self.setAction(2, true);
          self.hitRange = 19;
          if(camera.isKeyHeld(16) && !self.isFiring()) {
            self.hitRange = 7;
          }
        } else {
          self.setAction(self.actionState, true);
          self.applyState(0);
        }

        if(camera.wasPressed(32)) {
          self.applyState(13);
        } else if(camera.wasPressed(2048) && self.ammoLeft > 0) {
          self.applyState(9);
        }
        break;
      // Crouch: mask 2 held keeps the crouch; a sideways mask crawls at speed 2 into state 18.
      case 10:
        self = this;
        if(camera.isKeyHeld(1)) {
          self.setCrouching(false);
          self.applyState(0);
        } else if(!camera.isKeyHeld(2)) {
          if(camera.isKeyHeld(4)) {
            self.setAction(0, true);
            self.setMoveFacing(-2, self.moveY);
            self.applyState(18);
          } else if(camera.isKeyHeld(8)) {
            self.setAction(1, true);
            self.setMoveFacing(2, self.moveY);
            self.applyState(18);
          } else {
            self.setAction(self.actionState, true);
          }
        }

        if(camera.isKeyHeld(16) && !self.isFiring()) {
          self.applyState(11);
        }

        // A fresh press of mask 2 while crouched sets flying and may start climbing.
        if(camera.wasPressed(2)) {
          self.setFlying(true);
          if(self.isJumpable()) {
            self.applyState(23);
          }
        } else if(camera.wasPressed(32)) {
          self.setCrouching(false);
          self.applyState(13);
        } else if(camera.wasPressed(2048) && self.ammoLeft > 0) {
          self.setAction(self.actionState, true);
          self.applyState(12);
        }
        break;
      case 11:
        this.handleCrouchFireInput();
        break;
      case 13:
      case 17:
      case 20:
      case 33:
        // Airborne states: vertical masks switch between 20 and 33, sideways masks steer at speed
        // 6, and fire chooses 15, 30 or 14 by animId, queuing the same state.
        self = this;
        if(camera.isKeyHeld(1)) {
          self.setAction(2, true);
          self.applyState(20);
        } else if(camera.isKeyHeld(2)) {
          self.setAction(3, true);
          self.applyState(33);
        } else {
          self.setAction(self.actionState, true);
        }

        if(camera.isKeyHeld(4)) {
          self.setAction(0, true);
          self.setMove(-6, self.moveY);
        } else if(camera.isKeyHeld(8)) {
          self.setAction(1, true);
          self.setMove(6, self.moveY);
        }

        if(camera.isKeyHeld(16) && !self.isFiring()) {
          if(self.animId == 2) {
            self.applyState(15);
            self.hitRange = 15;
            break;
          }
          if(self.animId == 3) {
            self.applyState(30);
            self.hitRange = 30;
            break;
          }
          self.applyState(14);
          self.hitRange = 14;
        }
        break;
      case 14:
      case 15:
      case 30:
        this.handleAirFireInput();
        break;
      // Crawl: mask 1 stands up into 0, mask 2 keeps the crouch pose, and sideways masks crawl at
      // speed 2 with 18 queued.
      case 18:
        self = this;
        if(camera.isKeyHeld(1)) {
          self.setCrouching(false);
          self.applyState(0);
        } else if(camera.isKeyHeld(2)) {
          self.setAction(self.actionState, true);
        } else if(camera.isKeyHeld(4)) {
          self.setAction(0, true);
          self.setMove(-2, self.moveY);
          self.hitRange = 18;
          self.enabled = true;
        } else if(camera.isKeyHeld(8)) {
          self.setAction(1, true);
          self.setMove(2, self.moveY);
          self.hitRange = 18;
          self.enabled = true;
        }

        if(camera.isKeyHeld(16) && !self.isFiring()) {
          self.applyState(21);
          self.setCrouching(false);
        }

        if(camera.wasPressed(32)) {
          self.applyState(13);
        } else if(camera.wasPressed(2048) && self.ammoLeft > 0) {
          self.applyState(12);
        }

        // With no key held, the crawl returns to the crouch state 10.
        if(camera.noKeyHeld()) {
          self.applyState(10);
        }
        break;
      case 21:
        // Walking fire: holding fire while moving re-queues 21, otherwise the queue falls back to
        // walking (1); no sideways key returns to idle.
        self = this;
        if(camera.isKeyHeld(4)) {
          self.setAction(0, true);
          self.setMoveFacing(-4, self.moveY);
          if(camera.isKeyHeld(16) && !self.isFiring()) {
            self.hitRange = 21;
            self.setCrouching(false);
          } else {
            self.hitRange = 1;
          }
        } else if(camera.isKeyHeld(8)) {
          self.setAction(1, true);
          self.setMoveFacing(4, self.moveY);
          if(camera.isKeyHeld(16) && !self.isFiring()) {
            self.hitRange = 21;
            self.setCrouching(false);
          } else {
            self.hitRange = 1;
          }
        } else {
          self.applyState(0);
        }

        if(camera.wasPressed(32)) {
          self.applyState(13);
        } else if(camera.wasPressed(2048) && self.ammoLeft > 0) {
          self.applyState(9);
        }
        break;
      // Any direction mask starts climbing and returns at once, skipping the re-queue of 22.
      case 22:
        if(camera.isKeyHeld(1)) {
          this.setAction(2, true);
          this.applyState(23);
          return;
        }
        if(camera.isKeyHeld(2)) {
          this.setAction(3, true);
          this.applyState(23);
          return;
        }
        if(camera.isKeyHeld(4)) {
          this.setAction(0, true);
          this.applyState(23);
          return;
        }
        if(camera.isKeyHeld(8)) {
          this.setAction(1, true);
          this.applyState(23);
          return;
        }
        this.hitRange = 22;
        break;
      case 23:
        // Moves one unit per tick in the held direction; with no key, it stops and returns to
        // climb idle.
        if(camera.isKeyHeld(1)) {
          this.setMove(0, -1);
          this.setAction(2, true);
          this.hitRange = 23;
          return;
        }
        if(camera.isKeyHeld(2)) {
          this.setMove(0, 1);
          this.setAction(3, true);
          this.hitRange = 23;
          return;
        }
        if(camera.isKeyHeld(4)) {
          this.setMove(-1, 0);
          this.setAction(0, true);
          this.hitRange = 23;
          return;
        }
        if(camera.isKeyHeld(8)) {
          this.setMove(1, 0);
          this.setAction(1, true);
          this.setHitRange(23);
          return;
        }
        this.applyState(22);
        this.setHitRange(22);
        this.setMove(0, 0);
        break;
      default:
        break;
    }

  }

  /**
   * With fire held and no burst running, vertical masks choose the queued air-fire state: 15, then
   * 30, else 14. A sideways mask also steers at speed 4. Without fire, the fall state 17 is
   * queued.
   */
  private void handleAirFireInput() {
    if(camera.isKeyHeld(16) && !this.isFiring()) {
      if(camera.isKeyHeld(1)) {
        this.setAction(2, true);
        this.hitRange = 15;
      } else if(camera.isKeyHeld(2)) {
        this.setAction(3, true);
        this.hitRange = 30;
      } else {
        this.setAction(this.actionState, true);
        this.hitRange = 14;
      }

      if(camera.isKeyHeld(4)) {
        this.setAction(0, true);
        this.setMoveFacing(-4, this.moveY);
        return;
      }
      if(camera.isKeyHeld(8)) {
        this.setAction(1, true);
        this.setMoveFacing(4, this.moveY);
        return;
      }
    } else {
      this.hitRange = 17;
    }
  }

  /**
   * Crouch fire: holding fire re-queues 11. Mask 1 stands into 7, sideways masks walk-fire into
   * 21, a press of 32 jumps, and a press of 2048 with ammo fires the crouch shot 12.
   */
  private void handleCrouchFireInput() {
    if(camera.isKeyHeld(16) && !this.isFiring()) {
      this.hitRange = 11;
    }

    if(camera.isKeyHeld(1)) {
      this.setAction(2, true);
      this.setCrouching(false);
      this.applyState(7);
    } else if(camera.isKeyHeld(2)) {
      this.setAction(this.actionState, true);
    } else if(camera.isKeyHeld(4)) {
      this.setAction(0, true);
      this.setMove(-4, this.moveY);
      this.applyState(21);
      this.setCrouching(false);
    } else if(camera.isKeyHeld(8)) {
      this.setAction(1, true);
      this.setMove(4, this.moveY);
      this.applyState(21);
      this.setCrouching(false);
    }

    if(camera.wasPressed(32)) {
      this.setCrouching(false);
      this.applyState(13);
      return;
    }
    if(camera.wasPressed(2048) && this.ammoLeft > 0) {
      this.applyState(12);
    }
  }

  /**
   * Tick order matters: a new hit is applied before movement, so a knockdown takes effect this
   * tick. Then come the fall check, power gain, the invulnerability countdown, per-state motion, a
   * slope clamp, burst firing and the box resize.
   */
  public final void update() {
    boolean crouching = false;
    if(this.isStruck()) {
      this.takeDamage();
    }

    this.moveByVelocity();
    if(this.canAct()) {
      Fighter self = this;
      // This applies only with no vertical speed. A fighter on a slope is snapped to its floor, and
      // an unsupported one above the ground line starts falling as state 17 with gravity 4.
      if(this.moveY == 0 && this.state != 17 && this.state != 13) {
        if(self.isOnSlope()) {
          if(self.posY < self.getSlopeFloorY()) {
            self.posY = self.getSlopeFloorY();
          }
        } else if(!self.isGuarding() && !self.isJumpable() && !self.isDucking() && self.posY < GameMap.getMapType()) {
          self.setGravity(4);
          self.applyState(17);
        }
      }
    }

    // A frame with hitLanded adds 5 power, capped at the maximum. Example: with a max of 200 and 198 stored,
    // power becomes 200, then hitLanded clears.
    if(this.isHitLanded()) {
      this.power += 5;
      if(this.power >= this.getMaxPower()) {
        this.power = this.getMaxPower();
      }

      this.setHitLanded(false);
    }

    // canAct requires this to be 0, so the fall checks above resume only once the countdown ends.
    if(this.invulnerableLeft > 0) {
      --this.invulnerableLeft;
      if(this.invulnerableLeft <= 0) {
        this.invulnerableLeft = 0;
      }
    }

    Fighter self = this;
    switch(this.state) {
    case 3:
    // hitCount counts down, and at 0 enabled returns so render can leave the stun at the next
    // frame end.
    case 28: {
      self.hitCount--;
      if(self.hitCount <= 0) {
        self.hitCount = 0;
        self.enabled = true;
      }

      // jitter sideways while stunned
      int shake = 0;
      // animTimer starts at 0 from applyState and then goes negative; Java gives -1 as the
      // remainder of -1 by 2, which still counts as odd. For direction 0 the shakes run +1, -1,
      // +1, so posX alternates between two values.
      switch(self.direction) {
      case 0:
        if(self.animTimer % 2 != 0) {
          shake = -1;
        } else {
          shake = 1;
        }
        break;
      case 1:
        if(self.animTimer % 2 == 0) {
          shake = -1;
        } else {
          shake = 1;
        }
        break;
      default:
        break;
      }

      self.posX += shake;
      --self.animTimer;
      break;
    }
    case 4:
        // moveByVelocity already ran at the top of update, so a knocked-down fighter moves twice
        // per tick; gravity is then added to the vertical speed each tick.
        self.moveByVelocity();
        self.moveY += self.getGravity();
        self.setMove(self.moveX, self.moveY);
        // collisionBox[5] is the position type of the last hit. Types 0 to 3 share one clamp, and
        // a type outside 0 to 4 leaves posX unclamped.
        switch(self.collisionBox[5]) {
        case 0:
          if(self.posX > viewRight) {
            self.posX = viewRight;
          } else if(self.posX < viewLeft) {
            self.posX = viewLeft;
          }
          break;
        case 1:
          if(self.posX > viewRight) {
            self.posX = viewRight;
          } else if(self.posX < viewLeft) {
            self.posX = viewLeft;
          }
          break;
        case 2:
          if(self.posX > viewRight) {
            self.posX = viewRight;
          } else if(self.posX < viewLeft) {
            self.posX = viewLeft;
          }
          break;
        case 3:
          if(self.posX > viewRight) {
            self.posX = viewRight;
          } else if(self.posX < viewLeft) {
            self.posX = viewLeft;
          }
          break;
        // Position type 4 bounces off a view edge back inward at speed 6 with a new jump using
        // gravity 1; types 0 to 3 only clamp.
        case 4:
          if(self.posX > viewRight) {
            self.setGravity(1);
            self.setAction(0, false);
            self.setMove(-6, self.computeJumpHeight(self.getGravity(), 5));
            self.posX = viewRight;
          } else if(self.posX < viewLeft) {
            self.setGravity(1);
            self.setAction(1, false);
            self.setMove(6, self.computeJumpHeight(self.getGravity(), 5));
            self.posX = viewLeft;
          }
          break;
        default:
          break;
        }

        // A guarding or ducking fighter lands at once; otherwise it lands on reaching the slope
        // floor or the ground line, and either way enters state 5.
        if(!self.isGuarding() && !self.isDucking()) {
          if(self.isOnSlope()) {
            if(self.posY > self.getSlopeFloorY()) {
              self.posY = self.getSlopeFloorY();
              self.applyState(5);
            }
          } else if(self.posY >= GameMap.getMapType()) {
            self.posY = GameMap.getMapType();
            self.applyState(5);
          }
        } else {
          self.applyState(5);
        }
      break;
    case 5: {
        int landed = 0;
        // posY moves down 1 each tick, so the checks below snap it back and report a landing while
        // the fighter rests on a floor.
        ++self.posY;
        if(!self.isGuarding() && !self.isDucking()) {
          if(self.isOnSlope()) {
            if(self.posY > self.getSlopeFloorY()) {
              self.posY = self.getSlopeFloorY();
              landed = 1;
            }
          } else if(self.posY >= GameMap.getMapType()) {
            self.posY = GameMap.getMapType();
            landed = 1;
          }
        } else {
          landed = 1;
        }

        if(landed != 0) {
          System.out.println("blood=" + self.blood + ",unbeatCount=" + self.invulnerableLeft);
          if(self.blood <= 0) {
            // blinkTicks, set to 10 in initialize, counts the blink ticks after a fatal landing. The
            // fighter is shown on odd values, and at 0 it moves to state 2.
            --self.blinkTicks;
            self.setShown(true);
            if(self.blinkTicks % 2 == 0) {
              self.setShown(false);
            }

            if(self.blinkTicks <= 0) {
              self.blinkTicks = 0;
              self.applyState(2);
            }
          } else {
            // invulnerableTicks, set to 5 in initialize, is the invulnerable ticks granted after a survived
            // landing; canAct stays false until they run out.
            self.invulnerableLeft = self.invulnerableTicks;
            self.enabled = true;
          }
        }
      break;
    }
    case 13:
    case 14:
    case 15:
    case 17:
    case 20:
    case 24:
    case 25:
    case 26:
    case 27:
    case 30:
    case 33:
        self.updateMovement();
      break;
    // A climber stays while isJumpable holds and it is rising or above the ground line; passing
    // below the line snaps it to the line. With guard or duck it stays only for animId 2. Every
    // other case returns to idle.
    case 22:
    case 23:
        self.moveByVelocity();
        if(self.isJumpable()) {
          self.hitRange = 23;
          if(self.moveY < 0) {
            break;
          }
          if(!self.isGuarding() && !self.isDucking()) {
            if(self.posY <= GameMap.getMapType()) {
              break;
            }
            self.posY = GameMap.getMapType();
          } else if(self.animId == 2) {
            break;
          }
        }

        self.applyState(0);
      break;
    default:
      break;
    }

    // Keeps every state from ending the tick below a slope floor.
    if(self.isOnSlope() && self.posY >= self.getSlopeFloorY()) {
      self.posY = self.getSlopeFloorY();
    }

    // Firing runs every tick while the firing flag is set, until fireBullet clears it at the end
    // of the burst; the input handlers start a burst only while the flag is off.
    if(this.isFiring()) {
      this.fireBullet();
    }

    if(this.isCrouching()) {
      crouching = true;
    }

    // the crouching pose swaps the width and height of the frame box
    if(crouching) {
      this.height = frameDelays[this.originY << 1];
      this.width = frameDelays[(this.originY << 1) + 1];
    } else {
      this.width = frameDelays[this.originY << 1];
      this.height = frameDelays[(this.originY << 1) + 1];
    }

  }

  /**
   * Draws the fighter when shown, draws a delay bar during a burst, paints the effects, advances
   * the animation and, at an animation end while enabled, applies the queued state.
   */
  public final void render(Graphics graphics) {
    if(this.isShown()) {
      this.draw(graphics);
    }

    if(this.isFiring()) {
      Fighter self = this;
      // Column 3 of the weapon's actorConfig row is its delay between shots, and the bar appears
      // only when column 5 is nonzero.
      int fireDelay = actorConfig[self.spawnTimer][3];
      if(actorConfig[self.spawnTimer][5] != 0) {
        graphics.setClip(0, 0, camera.viewWidth, camera.viewHeight);
        graphics.setColor(10405116);
        // bar width follows the remaining fire delay
        int barWidth = 30000 / fireDelay * self.frameCounter / 1000;
        // Screen position: 15 left of posX and height plus 10 above posY, shifted by the camera
        // offset.
        graphics.fillRect(self.posX - 15 - camera.cameraX, self.posY - self.height - 10 - camera.cameraY, barWidth, 1);
      }
    }

    stats.paint(graphics);
    this.nextFrame();
    if(this.isFrameEnd() && this.enabled) {
      // hitRange holds the state to enter when the current animation ends, and 0 means none is
      // queued. After it is applied, the queue falls back to 10 while crouching, else to 0, so
      // the next frame end returns to the matching idle state.
      if(this.hitRange != 0) {
        this.applyState(this.hitRange);
        if(this.isCrouching()) {
          this.hitRange = 10;
        } else {
          this.hitRange = 0;
        }
      } else if(this.isCrouching()) {
        this.applyState(10);
      } else {
        this.applyState(0);
      }
    }

  }

  /**
   * Adds gravity to the vertical speed. Landing returns the fighter to state 0, and isJumpable
   * switches it to 22.
   */
  private void updateMovement() {
    this.setMove(this.moveX, this.moveY + this.getGravity());
    if(!this.isGuarding() && !this.isDucking()) {
      if(this.isOnSlope()) {
        if(this.posY > this.getSlopeFloorY()) {
          this.posY = this.getSlopeFloorY();
          this.applyState(0);
        }
      } else if(this.isJumpable()) {
        this.applyState(22);
      } else if(this.posY > GameMap.getMapType()) {
        this.posY = GameMap.getMapType();
        this.applyState(0);
      }

    } else {
      this.applyState(0);
    }
  }

  /**
   * Sets the weapon type from typeSkills[originY][counter] and loads that slot's rounds. Types 2
   * and 1 take weaponStats column 6 when their GameFlags key is set, otherwise actorConfig column
   * 6. Any other type leaves bulletNum as it is. Example: type 1 with weaponKey2 set loads 3000.
   */
  public final void switchWeapon() {
    if(counter >= bulletNum.length) {
      System.out.println("武器类型不对:" + counter);
      return;
    }
    spawnTimer = typeSkills[originY][counter];
    System.out.println("pass =============" + GameFlags.weaponKey1 + "nb.pass1================" + GameFlags.weaponKey2);
    System.out.println("weaponType===========" + this.spawnTimer);
    if(!GameFlags.weaponKey1 && this.spawnTimer == 2) {
      System.out.println("步枪没买");
      this.bulletNum[counter] = actorConfig[this.spawnTimer][6];
    } else if(GameFlags.weaponKey1 && this.spawnTimer == 2) {
      System.out.println("weaponType==================" + this.spawnTimer);
      System.out.println("步枪买了");
      this.bulletNum[counter] = weaponStats[this.spawnTimer][6];
      System.out.println("bulletNum[weaponIndex]============" + this.bulletNum[counter]);
    }

    if(!GameFlags.weaponKey2 && this.spawnTimer == 1) {
      System.out.println("weaponType===============" + this.spawnTimer);
      System.out.println("机枪没买");
      this.bulletNum[counter] = actorConfig[this.spawnTimer][6];
    } else if(GameFlags.weaponKey2 && this.spawnTimer == 1) {
      System.out.println("weaponType==================" + this.spawnTimer);
      System.out.println("机枪买了");
      this.bulletNum[counter] = weaponStats[this.spawnTimer][6];
      System.out.println("bulletNum[weaponIndex]============" + this.bulletNum[counter]);
    }

  }

  /**
   * Runs every tick of a burst. With no free slot in camera.mines, the whole tick is skipped, so
   * neither the delay nor the shot count advances.
   */
  protected final void fireBullet() {
    int slot;
    if((slot = camera.findFreeSlot(camera.mines)) >= 0) {
      int bulletType = actorConfig[this.spawnTimer][0];
      int effectId = actorConfig[this.spawnTimer][1];
      int burstCount = actorConfig[this.spawnTimer][2];
      int fireDelay = actorConfig[this.spawnTimer][3];
      int reload = actorConfig[this.spawnTimer][4];
      int[] jitter = new int[]{0, -5, 3, -1};
      // Pose picks the muzzle pair. For animId 0 or 1 it is standing 0, crouching 2, or jumping
      // and falling 3; for animId 2 it is 1, or 4 in the air; for animId 3 it is 5.
      int pose = 0;
      switch(this.animId) {
      case 0:
      case 1:
        pose = 0;
        if(this.isCrouching()) {
          pose = 2;
        } else if(this.state == 13 || this.state == 17) {
          pose = 3;
        }
        break;
      case 2:
        pose = 1;
        if(this.state == 13 || this.state == 17) {
          pose = 4;
        }
        break;
      case 3:
        pose = 5;
        break;
      default:
        break;
      }

      // muzzle x/y offsets per weapon, one pair per pose
      int[][] muzzleOffsets;
      // The row is the weapon slot counter, and the pair sits at pose*2. Example: slot 0 in pose 2
      // gives (11, -18). Facing direction 0 mirrors x.
      int offsetX = (muzzleOffsets = new int[][]{{11, -27, 0, -53, 11, -18, 11, -32, 0, -51, 6, -11}, {19, -21, 3, -56, 27, -17, 17, -24, 4, -54, 0, -4}, {26, -33, 0, -59, 30, -19, 23, -34, 0, -56, 0, 0}})[this.counter][pose << 1];
      int offsetY = muzzleOffsets[this.counter][(pose << 1) + 1];
      if(this.direction == 0) {
        offsetX = -offsetX;
      }

      // The delay only counts down while a bullet slot is free; with none free, the whole tick is
      // skipped. frameCounter starts at 0, so a burst's first shot comes on its first tick.
      --this.frameCounter;
      if(this.frameCounter <= 0) {
        // burstShots counts the shots in this burst. Example: burstCount 3 and fireDelay 2 give three
        // shots two ticks apart. On the next due tick, burstShots and the delay reset and the burst
        // ends.
        if(this.burstShots < burstCount) {
          int bulletX = this.posX + offsetX;
          int bulletY = this.posY + offsetY;
          if(this.animId == 2) {
            // jitter cycles through 0, -5, 3 and -1 by burstShots; it shifts x for animId 2 and y
            // otherwise.
            bulletX += jitter[this.burstShots % 4];
          } else {
            bulletY += jitter[this.burstShots % 4];
          }

          // Only reload value 0 spawns a bullet; the effect and the round count below still apply
          // for other values.
          switch(reload) {
          case 0:
            camera.mines[slot].spawn(slot, bulletType, bulletX, bulletY, this.animId, 0);
            break;
          default:
            break;
          }

          // A negative effect id means no effect is started.
          if(effectId >= 0) {
            stats.start(effectId, bulletX, bulletY, this.animId);
          }

          --this.bulletNum[this.counter];
          System.out.println("bulletNum[weaponIndex]==========================================" + this.bulletNum[this.counter]);
          // Reaching exactly 0 on slot 2 or 1 sets the camera's empty notice for 8 ticks with
          // weapon 0 or 1.
          if(this.bulletNum[this.counter] == 0 && this.counter == 2) {
            camera.emptyWeapon = 0;
            camera.emptyNoticeTimer = 8;
          } else if(this.bulletNum[this.counter] == 0 && this.counter == 1) {
            camera.emptyWeapon = 1;
            camera.emptyNoticeTimer = 8;
          }

          // One more shot past 0 clamps the count and falls back to slot 0. Example: slot 1 at 0
          // fires once more, goes to -1, is reset to 0, and switchWeapon loads slot 0.
          if(this.bulletNum[this.counter] < 0) {
            this.bulletNum[this.counter] = 0;
            this.counter = 0;
            this.switchWeapon();
          }

          this.frameCounter = fireDelay;
          ++this.burstShots;
        } else {
          // The tick after the last shot resets the counters and clears the firing flag, so a new
          // burst may start.
          this.frameCounter = 0;
          this.burstShots = 0;
          this.setFiring(false);
        }
      }
    }
  }

  /**
   * False while invulnerable ticks remain or in states 99, 2, 4, 3 or 5; update then skips the
   * fall and slope checks.
   */
  public final boolean canAct() {
      return this.invulnerableLeft == 0 && this.state != 99 && this.state != 2 && this.state != 4 && this.state != 3 && this.state != 5;
   }
}
