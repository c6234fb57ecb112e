/**
 * Models one world object: position and motion in fixed point (pixels << 8), an animation state
 * machine, tile collision and a per-type behaviour. Each tick update() checks activity, dialogs
 * and screen distance, counts down cooldown, moves tile-colliding types through moveAndCollide,
 * adds acceleration to velocity, then dispatches on type to an update method. Those methods read
 * GameCanvas statics and the player at WorldManager.objects[playerIndex]. setState reloads frame,
 * bounds and motion from the animation tables, and draw() renders and advances frames, which sets
 * the animationDone the state machines wait on. load() builds an actor from a byte record and
 * save() writes its flag byte back.
 */
public final class Actor {

    /**
     * Index into GameCanvas.hitPoints: pickups spend one from it when finished, and load()
     * switches a type 4 actor off once it reads zero. State 16 pickups use it instead as the
     * inventoryFlags[2] entry they grant, and doors and grabbers pass it to tryUseItem.
     */
    public int itemSlot;
    /**
     * Two signed bytes from the record, read according to type and state: dialog ids for pickups
     * (0 or less shows nothing), an inventory index, or the hitPoints slot of a state 16 pickup.
     */
    public int[] extras;
    /**
     * Unsigned byte from the record, 0..255. Enemies treat it as health that checkHit lowers;
     * pickups in states 8, 14 and 15 use it as the state to jump to; states 12 and 16 use it as an
     * item index; type 7 uses it as the camera target; doors pass it to tryUseItem and enterDoor.
     */
    public int amount;
    /**
     * Patrol limits in the same fixed point as posX. Walking enemies turn on reaching them, and
     * moveAndCollide holds states 4 and 7 inside them when both are positive.
     */
    public int leftLimit;
    public int rightLimit;
    /**
     * Counts fresh walk presses in updatePlayer's timed check; the code that starts a walk clears
     * it.
     */
    int pressCount = 0;
    /**
     * Ticks with walk held since the last startWalk or reset(); updatePlayer starts a walk once it
     * passes 2.
     */
    public int retryCount;
    /**
     * flags[0] mirrors x motion, boxes and drawing; flags[1] mirrors y motion and drawing;
     * flags[3] switches the actor on, and update(), isPushing and canPush all return false without
     * it. load() reads the four from bits 1, 2, 4 and 8 and save() writes them back the same way.
     */
    public boolean[] flags;
    /**
     * Collision box in whole pixels relative to the position, as left, top, right, bottom.
     * computeBounds fills it from the first four bytes of the current frame's box entry, mirrored
     * when flags[0] is set.
     */
    public int[] bounds;

    /**
     * Per-type tables taken from WorldManager.animations in load(). setState, advanceAnimation and
     * the box readers index it by state, frame and animId, so it must be set before any of them
     * run.
     */
    SpriteAnimation animation;
    /**
     * Frame id shown now. -1 means no frame: update() then does nothing, advanceAnimation stops
     * and both boxes read as zero.
     */
    public int animId;
    public int state;
    /**
     * frame indexes the current state's sequence and frameTick counts ticks spent on it; setState
     * zeroes both.
     */
    public int frame;
    public byte frameTick;
    /**
     * Chooses the movement and behaviour branch in update(). Values at or above GameCanvas.mode
     * skip vertical tile collision, are drawn only near the screen and, apart from type 5, are
     * updated only there.
     */
    public int type;
    /**
     * Fixed point: 256 units are one pixel, so posX >> 8 is the pixel column. A range written n <<
     * 8 below is n pixels, and n << 10 is 4n pixels.
     */
    public int posX;
    public int posY;
    /**
     * Each tick update() moves with the current velocities first and adds the accelerations
     * afterwards, so a new acceleration shows in position one tick later. setState loads all four
     * from the state's anchor entry.
     */
    public int accelerationX;
    public int velocityX;
    public int velocityY;
    public int accelerationY;
    /**
     * When set, advanceAnimation holds the last frame instead of wrapping to 0; setState clears
     * it.
     */
    public boolean looping;
    /**
     * Raised by advanceAnimation on passing the last frame and cleared by setState and reset(), so
     * a state that waits on it moves on once its sequence has finished.
     */
    public boolean animationDone;
    /**
     * Set when the player starts or repeats a shot in state 19; cleared when the shot ends or when
     * a type 0 blocker lands a hit in checkHit.
     */
    boolean attacking = false;
    /**
     * Sign follows facing: load() sets ±44 from flags[0], setFacing negates it and startWalk sets
     * it to ±offset.
     */
    public int lookOffset = 44;
    public int defaultLookOffset = -50;
    public boolean enabled = false;
    boolean pendingFlag = false;
    /**
     * Per-state tick counter that transitions reset to 0 where they need it. reset() sets it to
     * -1, so updateStageEnd's first increment in range reaches 0 and fires its shake.
     */
    public int stateTimer;
    /**
     * Ticks during which checkHit ignores blockers and spendCost charges nothing. checkHit sets it
     * to 3 after a type 0 hit, and update() lowers it by one each active tick.
     */
    public int cooldown;
    /**
     * Scratch array reused by getHitBox, so its contents change on every call.
     */
    public int[] hitBox;
    public int keepLoaded;

    /**
     * Allocates the arrays once at their fixed sizes; reset() and load() write into them rather
     * than replacing them.
     */
    public Actor() {
        pendingFlag = false;
        pressCount = 0;
        attacking = false;
        flags = new boolean[4];
        bounds = new int[4];
        hitBox = new int[4];
        extras = new int[2];
    }

    /**
     * Behaviour of type 1. Each state acts only while the player reaches into this actor,
     * GameCanvas.firstRun is clear, the player is in its resting state and up is held: state 0
     * calls tryUseItem, state 1 puts the player into state 7, and state 2 calls enterDoor with
     * amount.
     */
    private void updateDoor() {
        Actor actor = WorldManager.objects[GameCanvas.playerIndex];
        switch (state) {
            case 0:
                if (isPushing(true)) {
                    if (!GameCanvas.firstRun
                            && actor.state == GameCanvas.restStates[GameCanvas.playerForm]
                            && isUpPressed(false)) {
                        GameCanvas.tryUseItem(actor.posX, actor.posY, amount, itemSlot, extras[1],
                                extras[0]);
                    }
                    return;
                }
                break;
            case 1:
                // isPushing(false) measures against posX itself, so in state 1 the player must
                // reach this actor's centre line rather than its box edge.
                if (isPushing(false)) {
                    if (!GameCanvas.firstRun
                            && actor.state == GameCanvas.restStates[GameCanvas.playerForm]
                            && isUpPressed(false)) {
                        actor.setState(7, 1);
                    }
                    return;
                }
                break;
            case 2:
                if (isPushing(true)) {
                    if (!GameCanvas.firstRun
                            && actor.state == GameCanvas.restStates[GameCanvas.playerForm]
                            && isUpPressed(false)) {
                        GameCanvas.enterDoor(actor.posX, actor.posY, amount);
                    }
                    return;
                }
                break;
        }
    }

    /**
     * Probes the tile column just past the left edge (dir -1) or right edge (dir 1) of bounds,
     * over the rows the box spans, from bottom up. On tile type 3 it snaps posX flush against that
     * tile and records the type in leftTile (dir -1) or rightTile (dir 1). Returns true for any
     * type of 3 or above.
     */
    private boolean collideX(int dir, boolean widen) {
        // Type 10 in states 4 and 7 sees no side walls, so moveAndCollide never stops its x step
        // on tiles then.
        if (type == 10 && (state == 4 || state == 7)) {
            return false;
        }
        int x;
        int topY;
        int bottomY;
        x = posX >> 8;
        int col = 0;
        if (dir == -1) {
            // widen moves the probe out by one pixel so a box already flush with a wall still
            // finds it. It is set to true once a hit is found, so the hit tile always gets
            // recorded.
            col = x + bounds[0] - (widen ? 1 : 0);
        } else {
            col = x + bounds[2] + (widen ? 1 : 0);
        }
        // Negative pixels become column -1; plain integer division would round them toward zero
        // into column 0, for example -3 / 16 gives 0.
        col = col >= 0 ? col / GameCanvas.tileWidth : -1;
        // The +1 starts the scan one pixel below the top edge. With tiles 16 high, a top edge at
        // pixel 47 scans from row 3, not row 2.
        topY = ((posY >> 8) + bounds[1] + 1) / GameCanvas.tileHeight;
        bottomY = ((posY >> 8) + bounds[3]) / GameCanvas.tileHeight;
        byte tileType = 0;
        // Scans from the bottom row upward and stops at the first type 3 tile; with no hit,
        // tileType ends as the top row's type.
        for (int i = bottomY; i >= topY; i--) {
            tileType = GameCanvas.getTileType(col, i);
            if (tileType == 3) {
                // Two type 3 tiles stacked report 4; the return still treats that as a wall
                // because it tests >= 3.
                if (i != topY && GameCanvas.getTileType(col, i - 1) == 3) {
                    tileType = 4;
                }
                // dir is -1 or 1 in every call here. For dir 1 the right edge lands one pixel left
                // of the tile: column 5, tiles 16 wide and bounds[2] 7 give 80 - 1 - 7 = 72, right
                // edge 79. The shift binds after the subtractions, so the whole pixel value is
                // converted.
                if (dir != -1 && (dir != 0 || !flags[0])) {
                    posX = col * GameCanvas.tileWidth - 1 - bounds[2] << 8;
                } else {
                    // For dir -1 the left edge lands on the first pixel past the tile: column 4,
                    // tiles 16 wide and bounds[0] -6 give 80 + 6 = 86, left edge 80.
                    posX = ((col + 1) * GameCanvas.tileWidth - bounds[0]) << 8;
                }
                widen = true;
                break;
            }
        }
        // Without a hit and with widen false the tile fields keep their -1, so moveAndCollide's
        // closing pass probes that side again with widen set.
        if (widen) {
            if (dir == -1) {
                leftTile = tileType;
            } else if (dir == 1) {
                rightTile = tileType;
            }
        }
        return tileType >= 3;
    }

    /**
     * Probes the tile row just above the top edge (dir < 0) or just below the bottom edge (dir >
     * 0), across the columns the box spans. Type 3 snaps posY and is recorded in topTile or
     * bottomTile. Only type 3 returns true.
     */
    private boolean collideY(int dir, boolean widen) {
        // Types at or above GameCanvas.mode get no vertical tile collision.
        if (type >= GameCanvas.mode) {
            return false;
        }
        int leftTileX = ((posX >> 8) + bounds[0]) / GameCanvas.tileWidth;
        int rightTileX = ((posX >> 8) + bounds[2]) / GameCanvas.tileWidth;
        int scanY = (posY >> 8);
        if (dir < 0) {
            scanY += bounds[1] - (widen ? 1 : 0);
        } else if (dir > 0) {
            scanY += bounds[3] + (widen ? 1 : 0);
        }
        // scanY is the single tile row just outside the top or bottom edge; widen moves it one
        // more pixel out, as in collideX.
        scanY /= GameCanvas.tileHeight;
        byte tileType = 0;
        for (int i = leftTileX; i <= rightTileX; i++) {
            tileType = GameCanvas.getTileType(i, scanY);
            if (tileType == 3) {
                // dir -1 puts the top edge on the first pixel below the tile; dir 1 puts the
                // bottom edge one pixel above it, the same arithmetic as collideX's x snaps.
                if (dir == -1) {
                    posY = ((scanY + 1) * GameCanvas.tileHeight - bounds[1]) << 8;
                } else if (dir == 1) {
                    posY = (scanY * GameCanvas.tileHeight - 1 - bounds[3]) << 8;
                }
                widen = true;
                break;
            }
        }
        if (widen) {
            if (dir < 0) {
                topTile = tileType;
            } else if (dir > 0) {
                bottomTile = tileType;
            }
        }
        // Unlike collideX, only type 3 counts here, and no stacking check promotes it to 4.
        return tileType == 3;
    }

    /**
     * Behaviour of type 0. States 0, 10, 13 and 16 are the resting states for playerForm 0..3. 11,
     * 14 and 17 return to their base on release, and 12, 15 and 18 return to it when the animation
     * ends. 3 leads to 4 when the gauge is empty, then 5. 7 leads to 8, which waits for action,
     * then 9.
     */
    private void updatePlayer() {
        switch (state) {
            case 0:
                // Fire only acts when playerForm is 4, and shotCount is counted only on stage
                // 35. stateTimer is cleared either way.
                if (isFirePressed(true)) {
                    if (GameCanvas.playerForm == 4) {
                        // With shotCount at 8 or more, dialog 34 is shown instead of a shot.
                        if (GameCanvas.shotCount < 8) {
                            setState(19, 1);
                            attacking = true;
                            if (GameCanvas.stage == 35) {
                                GameCanvas.shotCount++;
                            }
                        } else {
                            GameCanvas.startDialog(34);
                        }
                    }
                    stateTimer = 0;
                    return;
                }
                // In state 0 walk is read from heldKeys; each held tick adds to retryCount, so the
                // walk in state 2 starts on the third such tick since the last startWalk.
                if (isWalkPressed(true)) {
                    retryCount++;
                    if (retryCount > 2) {
                        startWalk(2, 44);
                        stateTimer = 0;
                        pressCount = 0;
                        return;
                    }
                }
            // State 0 falls through to the idle code shared with the resting states of forms 1, 2
            // and 3 when no walk started.
            case 10:
            case 13:
            case 16:
                stateTimer++;
                // Idle for more than 100 ticks plays state 1, which returns to the resting state
                // when its animation ends.
                if (stateTimer > 100) {
                    setState(1, 1);
                    stateTimer = 0;
                } else {
                    if (isSwitchPressed(false)) {
                        // Steps playerForm modulo 6 to the next index whose inventoryFlags[0]
                        // entry is non-zero. If only the current index is set, it lands back on
                        // itself after six steps.
                        do {
                            GameCanvas.playerForm++;
                            GameCanvas.playerForm %= 6;
                        } while (GameCanvas.inventoryFlags[0][GameCanvas.playerForm] == 0);

                        // Forms 4 and 5 have no resting state of their own here and use state 0.
                        if (GameCanvas.playerForm == 0) {
                            setState(0, 1);
                        } else if (GameCanvas.playerForm == 1) {
                            setState(10, 1);
                        } else if (GameCanvas.playerForm == 2) {
                            setState(13, 1);
                        } else if (GameCanvas.playerForm == 3) {
                            setState(16, 1);
                        } else {
                            setState(0, 1);
                        }
                    } else {
                        if (state != 0) {
                            // Fire in states 10, 13 and 16 moves two states up, for example 13 to
                            // 15.
                            if (isFirePressed(true)) {
                                setState(state + 2, 1);
                                stateTimer = 0;
                                return;
                            }
                            long startTime = System.currentTimeMillis();
                            while (true) {
                                if (isWalkPressed(false)) {
                                    pressCount++;
                                }
                                if (pressCount > 1) {
                                    startWalk(2, 44);
                                    pressCount = 0;
                                    stateTimer = 0;
                                } else if (System.currentTimeMillis() - startTime > 500) {
                                    // past 500 ms the loop spins until a second press is counted
                                    continue;
                                }
                                // Walk held past the third tick here starts state + 1, for example
                                // 13 to 14, with the facing startWalk reads from heldKeys.
                                if (isWalkPressed(true)) {
                                    retryCount++;
                                    if (retryCount > 2) {
                                        startWalk(state + 1, 44);
                                        stateTimer = 0;
                                        pressCount = 0;
                                        return;
                                    }
                                }
                                break;
                            }
                        }

                        // A fresh walk press turns toward isLeftPressed and restarts the state, so
                        // setState reloads its velocity and acceleration already mirrored for the
                        // new facing.
                        if (isWalkPressed(false)) {
                            setFacing(isLeftPressed(true));
                            setState(state, 1);
                            stateTimer = 0;
                        }
                    }
                }
                break;

            case 1:
                if (this.animationDone) {
                    // restStates[playerForm] is the resting state. Every "back to idle" uses it.
                    setState(GameCanvas.restStates[GameCanvas.playerForm], 1);
                }
                break;
            case 2:
                // The walk in state 2 lasts only while walk is held.
                if (!isWalkPressed(true)) {
                    setState(GameCanvas.restStates[GameCanvas.playerForm], 1);
                }
                break;
            case 3:
                if (this.animationDone) {
                    // spendCost lowers healthGauge before putting the player here, so the value
                    // read when state 3 finishes already includes that hit.
                    if (GameCanvas.healthGauge > 0) {
                        setState(GameCanvas.restStates[GameCanvas.playerForm], 1);
                    } else {
                        setState(4, 1); // start dying
                    }
                }
                break;
            case 4:
                if (this.animationDone) {
                    setState(5, 1);
                    // triggerGameOver runs on the tick state 4 finishes; state 5 does nothing
                    // further, so it is not called again from here.
                    GameCanvas.triggerGameOver();
                }
                break;
            case 5:
                break;
            case 6:
                break;
            case 7:
                if (this.animationDone) {
                    setState(8, 1);
                }
                break;
            case 8:
                // isDownPressed(false) reads heldKeys, so holding down already counts on the first
                // tick of state 8.
                if (isDownPressed(false)) {
                    setState(9, 1);
                }
                break;
            case 9:
                if (this.animationDone) {
                    setState(GameCanvas.restStates[GameCanvas.playerForm], 1);
                }
                break;
            case 11:
            case 14:
            case 17:
                if (!isWalkPressed(true)) {
                    setState(state - 1, 1);
                }
                break;
            case 12:
            case 15:
            case 18:
                if (this.animationDone) {
                    setState(state - 2, 1);
                }
                break;
            case 19:
                // A fire press during state 19 queues one repeat, consumed when the animation ends.
                if (isFirePressed(true)) {
                    pendingFlag = true;
                }
                if (this.animationDone) {
                    if (pendingFlag) {
                        // setState restarts state 19 at frame 0 and reloads its motion, giving
                        // another shot without passing through rest; this repeat does not add to
                        // shotCount.
                        setState(state, 1);
                        pendingFlag = false;
                        attacking = true;
                    } else {
                        setState(0, 1);
                        attacking = false;
                    }
                }
                break;
        }
    }

    /**
     * Tile type last seen on each side by collideX and collideY during moveAndCollide, which sets
     * all four to -1 first. 3 or 4 at left or right means a wall; -1 can remain only for actors
     * whose collide methods return early.
     */
    public int leftTile;
    public int rightTile;
    public int topTile;
    public int bottomTile;

    /**
     * Behaviour of type 4. Even states 0..6 wait for fire while touched and the player
     * rests, then advance to the next odd state. Odd states and 9, 10, 11 and 13 spend one
     * hitPoints[itemSlot] on finishing and switch off; load() then keeps the actor off once the
     * counter is zero.
     */
    private void updatePickup() {
        Actor other = WorldManager.objects[GameCanvas.playerIndex];
        switch (state) {
            case 0:
            case 2:
            case 4:
            case 6:
                // Waiting states move on only on a fresh fire press while the player reaches into
                // the box and rests.
                if (isPushing(true)) {
                    if (!GameCanvas.firstRun
                            && other.state == GameCanvas.restStates[GameCanvas.playerForm]) {
                        if (isFirePressed(true)) {
                            setState(state + 1, 1);

                            // extras[1] is a dialog id; 0 or less shows none.
                            if (extras[1] > 0) {
                                GameCanvas.startDialog(extras[1]);
                            }
                        }
                    }
                    return;
                }
                break;
            case 1:
            case 3:
            case 5:
            case 7:
                if (this.animationDone) {
                    GameCanvas.hitPoints[itemSlot]--;
                    // When extras[0] is 1..5, this raises that form's inventoryFlags[0] entry from
                    // 0 to 1 once, which makes the form reachable by updatePlayer's switch.
                    if (extras[0] > 0 && GameCanvas.inventoryFlags[0][extras[0]] == 0) {
                        GameCanvas.inventoryFlags[0][extras[0]]++;
                    }
                    // With flags[3] off, update() skips this actor from the next tick; the state
                    // keeps its last value.
                    flags[3] = false;
                }
                break;
            case 9:
            case 10:
            case 11:
            case 13:
                if (this.animationDone) {
                    GameCanvas.hitPoints[itemSlot]--;
                    // inventoryFlags[2] is a count, so each finished pickup adds one, without the
                    // once-only check used above.
                    if (extras[0] > 0) {
                        GameCanvas.inventoryFlags[2][extras[0]]++;
                    }
                    flags[3] = false;
                }
                break;
            case 8:
            // States 8, 14 and 15 jump to the state number held in amount.
            case 14:
            case 15:
                if (isPushing(true)) {
                    if (isFirePressed(true)) {
                        if (!GameCanvas.firstRun
                                && other.state == GameCanvas.restStates[GameCanvas.playerForm]) {
                            setState(amount, 1);

                            if (extras[1] > 0) {
                                GameCanvas.startDialog(extras[1]);
                                // Dialog 18 also switches on WorldManager.objects[4].
                                if (extras[1] == 18) {
                                    WorldManager.objects[4].flags[3] = true;
                                }
                            }
                        }
                    } else {
                        // Without a fire press, this fires only when the player is in
                        // state 20, and returns that actor to rest.
                        if (other.state == 20) {
                            setState(amount, 1);

                            if (extras[1] > 0) {
                                GameCanvas.startDialog(extras[1]);
                                if (extras[1] == 18) {
                                    WorldManager.objects[4].flags[3] = true;
                                }
                            }

                            // The player is put back into its resting state after the exchange.
                            other.setState(GameCanvas.restStates[GameCanvas.playerForm], 1);
                        }
                    }
                    return;
                }
                break;
            case 12:
                if (isPushing(true)) {
                    if (!GameCanvas.firstRun
                            && other.state == GameCanvas.restStates[GameCanvas.playerForm]
                            && isFirePressed(true)) {
                        // The exchange needs at least one of item amount: it takes one from
                        // inventoryFlags[2] and stockCounts, spends hitPoints[itemSlot], adds one
                        // to inventoryFlags[2][5] and switches off. The dialog below runs either
                        // way.
                        if (GameCanvas.inventoryFlags[2][amount] > 0) {
                            GameCanvas.inventoryFlags[2][amount]--;
                            GameCanvas.stockCounts[amount]--;
                            GameCanvas.hitPoints[itemSlot]--;
                            GameCanvas.inventoryFlags[2][5]++;
                            flags[3] = false;
                        }
                        // stockCounts, read after any decrement, picks the dialog: extras[0] while
                        // stock remains, extras[1] once it is 0 or less.
                        if (GameCanvas.stockCounts[amount] > 0) {
                            GameCanvas.startDialog(extras[0]);
                        } else {
                            GameCanvas.startDialog(extras[1]);
                        }
                    }
                    return;
                }
                break;
            case 16:
                if (isPushing(true)) {
                    if (isFirePressed(true)) {
                        if (!GameCanvas.firstRun
                                && other.state == GameCanvas.restStates[GameCanvas.playerForm]
                                && amount > 0) {
                            if (GameCanvas.inventoryFlags[2][amount] > 0) {
                                GameCanvas.startDialog(extras[1]);
                                // This state spends hitPoints[extras[0]], the slot load() checks
                                // for state 16, and trades item amount for item itemSlot in
                                // inventoryFlags[2].
                                GameCanvas.hitPoints[extras[0]]--;
                                GameCanvas.inventoryFlags[2][amount]--;
                                GameCanvas.inventoryFlags[2][itemSlot]++;
                                flags[3] = false;
                            } else {
                                // Without item amount the dialog after extras[1] is shown instead.
                                GameCanvas.startDialog(extras[1] + 1);
                            }
                        }
                    }
                    return;
                }
                break;
        }
    }

    /**
     * Behaviour of type 12, active within 50 pixels of the player.
     */
    private void updateStageEnd() {
        Actor other = WorldManager.objects[GameCanvas.playerIndex];
        // 50 << 8 is 50 pixels.
        if (withinXRange(50 << 8)) {
            // With dialogProgress at 9 the story dialog comes first and the timer does not advance
            // on that tick.
            if (GameCanvas.dialogProgress == 9) {
                GameCanvas.startStoryDialog();
                other.setState(GameCanvas.restStates[GameCanvas.playerForm], 1);
                GameCanvas.firstRun = true;
                return;
            }
            stateTimer++;
            // From reset()'s -1 the first tick in range gives 0 and shakes once; values 1..30
            // wait, and from 31 on stageCleared is set on every tick.
            if (stateTimer == 0) {
                WorldManager.setShake(15);
                return;
            }
            if (stateTimer > 30) {
                GameCanvas.firstRun = false;
                GameCanvas.stageCleared = true;
            }
        }
    }

    /**
     * Behaviour of type 14. The player loses 20 from healthGauge on contact with this hit box
     * unless it is in states 3, 4, 5, 7, 8 or 9, and spendCost then puts it in state 3. States 0
     * and 1 close in, 2 strikes, 3 and 4 follow a hit, and 5 to 7 run a camera sequence.
     */
    private void updateBoss() {
        Actor other = WorldManager.objects[GameCanvas.playerIndex];
        boolean b = other.overlapsActor(this);
        if (b && other.state != 3 && other.state != 4 && other.state != 5 && other.state != 7
                && other.state != 8 && other.state != 9) {
            other.spendCost(20);
        }
        switch (state) {
            case 0:
                if (checkHit(other)) {
                    return;
                }
                // 66 << 10 is 264 pixels and 8 << 10 is 32; 10 << 8 is 10 pixels. The timer only
                // runs after the current animation has finished.
                if (animationDone && withinXRange(66 << 10)) {
                    stateTimer++;
                    if (Math.abs(posX - other.posX) <= 8 << 10 && withinYRange(10 << 8)) {
                        // More than 20 ticks within 32 pixels starts state 2 unless
                        // GameCanvas.firstRun is set; farther away, more than 20 ticks switch to
                        // state 1.
                        if (stateTimer > 20) {
                            if (!GameCanvas.firstRun) {
                                setState(2, 1);
                            }
                            stateTimer = 0;
                        }
                    } else if (stateTimer > 20) {
                        setState(1, 1);
                        stateTimer = 0;
                    }
                }
                break;
            case 1:
                if (!GameCanvas.enemyAlert) {
                    GameCanvas.enemyAlert = true;
                }
                if (checkHit(other)) {
                    return;
                }
                if (withinXRange(66 << 10)) {
                    if (Math.abs(posX - other.posX) <= 8 << 10) {
                        setState(0, 1);
                    } else {
                        // At or past leftLimit with flags[0] clear, or at or past rightLimit with
                        // it set, it flips facing and returns to state 0.
                        if (posX <= leftLimit && !flags[0] || posX >= rightLimit && flags[0]) {
                            setFacing(!flags[0]);
                            setState(0, 1);
                        }
                    }
                }
                break;
            case 2:
                if (this.animationDone) {
                    setState(0, 1);
                }
                break;
            case 3:
                if (this.animationDone) {
                    // After a hit, any remaining amount resumes state 0; 0 or less goes to state
                    // 4.
                    if (amount > 0) {
                        setState(0, 1);
                    } else {
                        setState(4, 1);
                    }
                }
                break;
            case 4:
                if (this.animationDone) {
                    // Finishing state 4 switches this actor off, clears enemyAlert and sets
                    // stageCleared.
                    flags[3] = false;
                    GameCanvas.enemyAlert = false;
                    GameCanvas.stageCleared = true;
                }
                break;
            case 5:
                // Holds the player in state 0 and GameCanvas.firstRun on for the camera sequence;
                // state 7 clears firstRun when the camera is back.
                GameCanvas.firstRun = true;
                other.setState(0, 1);
                // Each step waits at least one tick after setting cameraTarget, and only proceeds
                // once GameCanvas.cameraMoved reads false.
                if (GameCanvas.cameraTarget != 1) {
                    GameCanvas.cameraTarget = 1;
                } else {
                    if (!GameCanvas.cameraMoved) {
                        setState(6, 1);

                        if (GameCanvas.dialogProgress == 11) {
                            GameCanvas.startStoryDialog();
                        }
                    }
                }
                break;
            case 6:
                if (this.animationDone) {
                    setState(7, 1);
                }
                break;
            case 7:
                if (GameCanvas.cameraTarget != GameCanvas.playerIndex) {
                    GameCanvas.cameraTarget = GameCanvas.playerIndex;
                } else {
                    if (!GameCanvas.cameraMoved) {
                        GameCanvas.firstRun = false;
                        setState(0, 1);
                    }
                }
                break;
        }
    }

    /**
     * Compares fixed-point distance to the player, inclusive. range is pixels << 8.
     */
    private boolean withinXRange(int range) {
        boolean result = false;
        if (Math.abs(posX - WorldManager.objects[GameCanvas.playerIndex].posX) <= range) {
            result = true;
        }
        return result;
    }

    /**
     * Same test as withinXRange on posY; range is in fixed point, so 10 << 8 is 10 pixels.
     */
    private boolean withinYRange(int range) {
        boolean result = false;
        if (Math.abs(posY - WorldManager.objects[GameCanvas.playerIndex].posY) <= range) {
            result = true;
        }
        return result;
    }

    /**
     * Returns true when a blocker found by WorldManager.findBlocker lands a hit. It returns false
     * when the other actor is in state 0 or 1 and GameCanvas.playerIndex is 0, when there is no
     * blocker, when the blocker's type is at or above mode, or while cooldown runs.
     */
    private boolean checkHit(Actor otherActor) {
        boolean result = false;
        Actor hitter = WorldManager.findBlocker(this);
        if (otherActor.state <= 1 && GameCanvas.playerIndex == 0) {
            return result; // false
        }

        if (hitter == null) {
            return result; // false
        }

        if (hitter.type >= GameCanvas.mode) {
            return result; // false
        }

        // Within this method cooldown only becomes non-zero in the type 0 case below, so other
        // blockers can hit again on the next tick.
        if (cooldown != 0) {
            return result; // false
        }

        switch (hitter.type) {
            case 0:
                // A type 0 blocker removes 4 per point of playerForm, so playerForm 2 removes 8
                // and playerForm 0 removes nothing. Any other blocker type empties amount.
                amount -= 4 * GameCanvas.playerForm;
                hitter.attacking = false;
                cooldown = 3;
                break;
            default:
                amount = 0;
        }

        result = true;

        switch (type) {
            case 3:
            case 5:
            case 8:
            case 13:
                // For types 3, 5, 8 and 13, being left of the other actor with flags[0] clear, or
                // level or right with it set, drops amount to 0. With amount 12 and playerForm 2,
                // a hit from the other side leaves 4 and gives state 3; from this side it gives
                // state 4.
                if (posX - otherActor.posX < 0) {
                    if (!flags[0]) {
                        amount = 0;
                    }
                } else {
                    if (flags[0]) {
                        amount = 0;
                    }
                }

                if (amount <= 0) {
                    setState(4, 1);
                } else {
                    setState(3, 1);
                }
                break;
            case 10:
                // Types 10 and 14 take the other actor's facing and always enter state 3; their
                // own update methods then pick state 0 or 4 from amount.
                setFacing(otherActor.flags[0]);
                setState(3, 1);
                break;
            case 14:
                setFacing(otherActor.flags[0]);
                setState(3, 1);
                break;
        }

        return result;
    }

    /**
     * Tests this actor's bounds against another box placed at otherX, otherY, grown by padding
     * pixels on each side. Only a strict gap rejects, so boxes sharing an edge pixel count as
     * overlapping.
     */
    private boolean overlaps(int otherX, int otherY, int[] otherBounds, int padding) {
        // An empty hit box never overlaps
        if (otherBounds[0] == otherBounds[2]) {
            return false;
        }

        // Get this actor's bounding box
        int[] thisBounds = getBounds();

        // Offset of the other actor relative to this one, in pixels
        int otherWorldX = otherX - posX >> 8;
        int otherWorldY = otherY - posY >> 8;

        // Check for overlap on X and Y axes (with padding)
        if (otherWorldX + otherBounds[0] > thisBounds[2] + padding) {
            return false;
        } else if (otherWorldY + otherBounds[1] > thisBounds[3] + padding) {
            return false;
        } else if (otherWorldX + otherBounds[2] < thisBounds[0] - padding) {
            return false;
        } else if (otherWorldY + otherBounds[3] < thisBounds[1] - padding) {
            return false;
        } else {
            // No separating axis found, bounding boxes are colliding
            return true;
        }
    }

    /**
     * Pairs the other actor's hit box, the second four bytes of its entry, with this actor's
     * bounds, the first four. player.overlapsActor(enemy) therefore tests the player's body
     * against the enemy's hit box.
     */
    final boolean overlapsActor(Actor other) {
        int[] box = other.getHitBox();
        return overlaps(other.posX, other.posY, box, 0);
    }

    /**
     * Same reach test as isPushing(true), but on success it also pushes the player back out: by 2
     * << 10 (8 pixels) plus its velocity in one call when far in, otherwise straight to the edge,
     * then collideX on that side keeps it out of walls.
     */
    private boolean canPush() {
        if (!flags[3]) {
            return false;
        }
        Actor other = WorldManager.objects[GameCanvas.playerIndex];
        // Vertical overlap, with both boxes scaled to fixed point before comparing.
        if (posY + (bounds[1] << 8) > other.posY + (other.bounds[3] << 8)) {
            return false;
        }
        if (posY + (bounds[3] << 8) < other.posY + (other.bounds[1] << 8)) {
            return false;
        }
        if (posX > other.posX) {
            // This actor is to the right, so edge is the player posX at which its right bound
            // meets this actor's left bound. A player 10 pixels past it moves back 8 pixels plus
            // velocityX; 5 pixels past snaps to edge.
            int edge = posX + (bounds[0] - other.getBounds()[2] << 8);
            if (other.posX > edge) {
                if (other.posX - edge > 2 << 10) {
                    other.posX = other.posX - ((2 << 10) + other.velocityX);
                } else {
                    other.posX = edge;
                }
                other.collideX(-1, false);
                return true;
            }
        } else {
            int edge = posX + (bounds[2] - other.getBounds()[0] << 8);
            if (other.posX < edge) {
                if (edge - other.posX > 2 << 10) {
                    other.posX = other.posX + ((2 << 10) - other.velocityX);
                } else {
                    other.posX = edge;
                }
                other.collideX(1, false);
                return true;
            }
        }
        return false;
    }

    /**
     * True when the player overlaps vertically and reaches past this
     * actor's near edge. With collisionFallback false, this actor's posX is the edge, so the other
     * must reach its centre line.
     */
    private boolean isPushing(boolean collisionFallback) {
        if (!flags[3]) {
            return false;
        }
        Actor other = WorldManager.objects[GameCanvas.playerIndex];
        if (posY + (bounds[1] << 8) > other.posY + (other.bounds[3] << 8)) {
            return false;
        }
        if (posY + (bounds[3] << 8) < other.posY + (other.bounds[1] << 8)) {
            return false;
        }
        int l = 0;
        int m = 0;
        if (collisionFallback) {
            l = bounds[0];
            m = bounds[2];
        }
        if (posX > other.posX) {
            // edge is the player position where its right bound meets this left bound; the other
            // branch mirrors it for the right side.
            int edge = posX + (l - other.getBounds()[2] << 8);
            if (other.posX > edge) {
                return true;
            }
        } else {
            int edge = posX + (m - other.getBounds()[0] << 8);
            if (other.posX < edge) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the four signed bytes at animId * 8 + 4 of the box table; bounds use the first
     * four. For example, animId 3 gives bounds from bytes 24..27 and the hit box from 28..31. The
     * box is all zero when animId is -1 or there is no table, and overlaps() then returns false.
     */
    private int[] getHitBox() {
        byte[] arr = animation.boxes;
        for (int i = 0; i < 4; i++) {
            hitBox[i] = 0;
        }
        if (animId != -1) {
            if (arr != null) {
                arr[animId * 8 + 4 + 1] = (byte) (arr[animId * 8 + 4 + 1] & 0xff);
                arr[animId * 8 + 4 + 3] = (byte) (arr[animId * 8 + 4 + 3] & 0xff);
                if (arr[animId * 8 + 4 + 2] > 0) {
                    arr[animId * 8 + 4 + 2] = (byte) (arr[animId * 8 + 4 + 2] & 0xff);
                }
                if (arr[animId * 8 + 4 + 0] > 0) {
                    arr[animId * 8 + 4 + 0] = (byte) (arr[animId * 8 + 4 + 0] & 0xff);
                }
                hitBox[1] = arr[animId * 8 + 4 + 1];
                hitBox[3] = arr[animId * 8 + 4 + 3];
                // Mirroring swaps and negates: left -4 and right 10 become left -10 and right 4.
                if (flags[0]) {
                    hitBox[0] = -arr[animId * 8 + 4 + 2];
                    hitBox[2] = -arr[animId * 8 + 4 + 0];
                } else {
                    hitBox[0] = arr[animId * 8 + 4 + 0];
                    hitBox[2] = arr[animId * 8 + 4 + 2];
                }
            }
        }
        return hitBox;
    }

    /**
     * Behaviour of type 10. Contact costs the player 5 in states 0, 1, 10, 11, 13, 14, 16 or 17.
     * From state 0 it strikes after more than 6 ticks within 40 pixels when the side test passes
     * (flags[0] set while left of the player, clear while right); states 4 and 7 switch it off
     * once isInView fails.
     */
    private void updateFollow() {
        Actor player = WorldManager.objects[GameCanvas.playerIndex];
        boolean b = player.overlapsActor(this);
        if (b && (player.state <= 1 || player.state == 10 || player.state == 11
                || player.state == 13 || player.state == 14 || player.state == 16
                || player.state == 17)) {
            player.spendCost(5);
        }

        switch (state) {
            case 0:
                if (checkHit(player)) {
                    return;
                }

                if (withinXRange(66 << 10)) {
                    stateTimer++;
                    if (!GameCanvas.firstRun && withinXRange(10 << 10)
                            && ((posX - player.posX < 0) ? flags[0] : !flags[0])
                            && withinYRange(10)) {
                        if (stateTimer > 6) {
                            setState(2, 1);
                            stateTimer = 0;
                        }
                    } else if (stateTimer > 6) {
                        setState(1, 1);
                        stateTimer = 0;
                    }
                }
                break;
            case 1:
                if (!GameCanvas.enemyAlert) {
                    GameCanvas.enemyAlert = true;
                }
                if (checkHit(player)) {
                    return;
                }
                if (withinXRange(66 << 10)) {
                    if (withinXRange(10 << 10) && ((posX - player.posX < 0) ? flags[0] : !flags[0])
                            && withinYRange(10)) {
                        setState(0, 1);
                    } else {
                        if (posX <= leftLimit && !flags[0] || posX >= rightLimit && flags[0]) {
                            setFacing(!flags[0]);
                            setState(0, 1);
                        }
                    }
                }
                break;
            case 2:
                if (animationDone) {
                    setState(0, 1);
                }
                break;
            case 3:
                if (animationDone) {
                    if (amount > 0) {
                        setState(0, 1);
                    } else {
                        setState(4, 1);
                    }
                }
                break;
            case 4:
                if (!isInView(this)) {
                    flags[3] = false;
                    GameCanvas.enemyAlert = false;
                }
                break;
            case 5:
                // State 5 waits for the player within 40 pixels, plays 6 and then waits in 7 until
                // it leaves the view.
                if (withinXRange(10 << 10)) {
                    setState(6, 1);
                }
                break;
            case 6:
                if (animationDone) {
                    setState(7, 1);
                }
                break;
            case 7:
                if (!isInView(this)) {
                    flags[3] = false;
                }
                break;
        }
    }

    /**
     * Behaviour of type 13, following the same pattern as updateBoss with a contact cost of 5;
     * finishing state 4 also clears flags[2] and does not set stageCleared.
     */
    private void updateRun() {
        Actor other = WorldManager.objects[GameCanvas.playerIndex];
        boolean b = other.overlapsActor(this);
        if (b && other.state != 3 && other.state != 4 && other.state != 5 && other.state != 7
                && other.state != 8 && other.state != 9) {
            other.spendCost(5);
        }
        switch (state) {
            case 0:
                if (checkHit(other)) {
                    return;
                }
                if (animationDone && withinXRange(66 << 10)) {
                    stateTimer++;
                    if (Math.abs(posX - other.posX) <= 8 << 10 && withinYRange(10 << 8)) {
                        if (stateTimer > 20) {
                            if (!GameCanvas.firstRun) {
                                setState(2, 1);
                            }
                            stateTimer = 0;
                        }
                    } else if (stateTimer > 20) {
                        setState(1, 1);
                        stateTimer = 0;
                    }
                }

                break;
            case 1:
                if (!GameCanvas.enemyAlert) {
                    GameCanvas.enemyAlert = true;
                }
                if (checkHit(other)) {
                    return;
                }
                if (withinXRange(66 << 10)) {
                    if (Math.abs(posX - other.posX) <= 8 << 10 && withinYRange(10 << 8)) {
                        setState(0, 1);
                    } else {
                        if (posX <= leftLimit && !flags[0] || posX >= rightLimit && flags[0]) {
                            setFacing(!flags[0]);
                            setState(0, 1);
                        }
                    }
                }
                break;
            case 2:
                if (animationDone) {
                    setState(0, 1);
                }
                break;
            case 3:
                if (animationDone) {
                    if (amount > 0) {
                        setState(0, 1);
                    } else {
                        setState(4, 1);
                    }
                }
                break;
            case 4:
                if (this.animationDone) {
                    flags[3] = false;
                    flags[2] = false;
                    GameCanvas.enemyAlert = false;
                }
                break;
        }
    }

    /**
     * Behaviour of type 5. Contact costs the player 5 in states 0..2, 10, 11, 13, 14, 16 or 17. In
     * state 0, once its animation ends, it flips facing whenever the side test says it faces away,
     * and counts time only while GameCanvas.firstRun is clear.
     */
    private void updateJump() {
        Actor other = WorldManager.objects[GameCanvas.playerIndex];
        boolean b = other.overlapsActor(this);
        if (b && (other.state <= 2 || other.state == 10 || other.state == 11 || other.state == 13
                || other.state == 14 || other.state == 16 || other.state == 17)) {
            other.spendCost(5);
        }
        switch (state) {
            case 0:
                if (checkHit(other)) {
                    return;
                }

                if (animationDone && withinXRange(66 << 10)) {
                    if (!GameCanvas.firstRun) {
                        stateTimer++;
                    }
                    if ((posX - other.posX > 0) ? flags[0] : !flags[0]) {
                        setFacing(!flags[0]);
                    }

                    if (Math.abs(posX - other.posX) <= 8 << 10) {
                        if ((other.state <= 2 || other.state == 10 || other.state == 11
                                || other.state == 13 || other.state == 14 || other.state == 16
                                || other.state == 17) && stateTimer > 6) {
                            setState(2, 1);
                            stateTimer = 0;
                        }
                    } else if (stateTimer > 6) {
                        setState(1, 1);
                        stateTimer = 0;
                    }
                }
                break;
            case 1:
                if (!GameCanvas.enemyAlert) {
                    GameCanvas.enemyAlert = true;
                }
                if (checkHit(other)) {
                    return;
                }
                if (withinXRange(66 << 10)) {
                    if (Math.abs(posX - other.posX) <= 8 << 10) {
                        setState(0, 1);
                    } else {
                        if (posX <= leftLimit && !flags[0] || posX >= rightLimit && flags[0]) {
                            setFacing(!flags[0]);
                            setState(0, 1);
                        }
                    }
                }
                break;
            case 2:
                if (this.animationDone) {
                    setState(0, 1);
                }
                break;
            case 3:
            case 6:
                if (this.animationDone) {
                    setState(0, 1);
                }
                break;
            case 4:
                if (this.animationDone) {
                    setState(5, 1);
                    GameCanvas.enemyAlert = false;
                }
                break;
            case 5:
                stateTimer++;

                // On stage 17, one item 9 in inventoryFlags[2] is consumed to start state 9;
                // otherwise more than 100 on stateTimer moves on to 6, which returns to 0.
                if (GameCanvas.stage == 17 && GameCanvas.inventoryFlags[2][9] > 0) {
                    GameCanvas.inventoryFlags[2][9]--;
                    setState(9, 1);
                    GameCanvas.firstRun = true;
                    return;
                }

                if (stateTimer > 100) {
                    setState(6, 1);
                    stateTimer = 0;
                }
                break;
            case 7:
                GameCanvas.firstRun = true;
                // States 7 and 8 move the camera to object 4 and back, each waiting a tick after
                // setting cameraTarget and then for cameraMoved to read false.
                if (GameCanvas.cameraTarget != 4) {
                    GameCanvas.cameraTarget = 4;
                    return;
                }
                if (!GameCanvas.cameraMoved) {
                    setState(8, 1);
                }
                break;
            case 8:
                if (GameCanvas.cameraTarget != GameCanvas.playerIndex) {
                    GameCanvas.cameraTarget = GameCanvas.playerIndex;
                    return;
                }
                if (!GameCanvas.cameraMoved) {
                    GameCanvas.firstRun = false;
                    setState(0, 1);
                    return;
                }
                break;
            case 9:
                if (this.animationDone) {
                    setState(10, 1);
                    // Finishing state 9 shows dialog 19, adds one item 10 and clears
                    // GameCanvas.firstRun; state 10 has no case, so the actor stays there.
                    GameCanvas.startDialog(19);
                    GameCanvas.inventoryFlags[2][10]++;
                    GameCanvas.firstRun = false;
                }
                break;
        }
    }

    /**
     * Behaviour of type 11. A fire press in state 0 with at least one item 13 consumes it, zeroes
     * hitPoints[16] so load() starts this actor in state 1 afterwards, and shows dialog 31;
     * without the item nothing happens.
     */
    private void updateBonus() {
        switch (state) {
            case 0:
                if (isFirePressed(true)) {
                    if (GameCanvas.inventoryFlags[2][13] > 0) {
                        GameCanvas.inventoryFlags[2][13]--;
                        GameCanvas.hitPoints[16] = 0;
                        GameCanvas.startDialog(31);
                        setState(1, 1);
                    }
                }
                break;
        }
    }

    /**
     * Runs one tick and returns true only when the actor was processed; each false return skips
     * cooldown, movement and behaviour alike.
     */
    public final boolean update() {
        // While GameCanvas.firstRun is set, types below mode freeze; types at or above it keep
        // running.
        if (GameCanvas.firstRun && type < GameCanvas.mode) {
            return false;
        } else {
            if (!flags[3]) {
                return false;
            }
            if (animId == -1) {
                return false;
            }
            // Types at or above mode, except 5, run only while inside isOnScreen's widened camera
            // area.
            if (type >= GameCanvas.mode && type != 5) {
                if (!isOnScreen(this)) {
                    return false;
                }
            }
            if (GameCanvas.dialogActive) {
                return false;
            }

            if (cooldown > 0) {
                cooldown--;
            }

            // Only these types move here; the others never change position in update().
            switch (type) {
                case 0:
                case 3:
                case 5:
                case 8:
                case 10:
                case 13:
                case 14:
                    moveAndCollide(false);
                    break;
            }

            velocityX += accelerationX;
            velocityY += accelerationY;

            // Falling speed is capped at 0x1000, 16 pixels per tick; upward and horizontal speeds
            // have no cap.
            if (velocityY > 0x1000) {
                velocityY = 0x1000;
            }

            // Types without a case, such as 2 and 6, only have their velocity updated.
            switch (type) {
                case 0:
                    updatePlayer();
                    break;
                case 1:
                    updateDoor();
                    break;
                case 3:
                    updateEnemy();
                    break;
                case 4:
                    updatePickup();
                    break;
                case 5:
                    updateJump();
                    break;
                case 7:
                    updateCutscene();
                    break;
                case 8:
                    updateEnemyAlt();
                    break;
                case 9:
                    updateGrab();
                    break;
                case 10:
                    updateFollow();
                    break;
                case 11:
                    updateBonus();
                    break;
                case 12:
                    updateStageEnd();
                    break;
                case 13:
                    updateRun();
                    break;
                case 14:
                    updateBoss();
                    break;
            }

            return true;
        }
    }

    /**
     * Returns the live bounds array, not a copy, so later setState or setFacing calls change what
     * callers hold.
     */
    private int[] getBounds() {
        if (bounds == null) {
            computeBounds();
        }
        return bounds;
    }

    /**
     * Reads four signed bytes at animId * 8 as left, top, right, bottom; entry 3 starts at byte
     * 24. Mirroring swaps and negates the x pair: left -6 and right 10 become -10 and 6.
     */
    private int[] computeBounds() {
        for (int i = 0; i < 4; i++) {
            bounds[i] = 0;
        }

        byte[] arr = animation.boxes;

        if (animId != -1) {
            if (arr != null) {
                animId = animId & 0xff;
                bounds[1] = arr[animId * 8 + 0 + 1];
                bounds[3] = arr[animId * 8 + 0 + 3];

                if (flags[0]) {
                    bounds[0] = (byte) -arr[animId * 8 + 0 + 2];
                    bounds[2] = (byte) -arr[animId * 8 + 0 + 0];
                } else {
                    bounds[0] = arr[animId * 8 + 0 + 0];
                    bounds[2] = arr[animId * 8 + 0 + 2];
                }
            }
        }
        return bounds;
    }

    /**
     * Empties the actor without reallocating arrays. animation becomes null, so load() must run
     * before setState or draw; state is set to -1 directly.
     */
    public final void reset() {
        animation = null;
        posX = 0;
        posY = 0;
        accelerationX = 0;
        velocityX = 0;
        accelerationY = 0;
        velocityY = 0;
        retryCount = 0;
        for (int i = 0; i < 4; i++) {
            flags[i] = false;
            bounds[i] = 0;
            hitBox[i] = 0;
        }
        animId = 0;
        frameTick = 0;
        state = -1;
        frame = 0;
        type = 0;
        stateTimer = -1;
        looping = false;
        animationDone = false;
        cooldown = 0;
    }

    /**
     * Reads a 15-byte record: type, state, flag bits, amount, itemSlot, extras[0] and extras[1],
     * then posX, posY, leftLimit and rightLimit as 2-byte values converted to fixed point. pos is
     * a local copy, so the caller advances its own offset.
     */
    public final void load(byte[] data, int pos) {
        type = data[pos++];
        // animation must be set before setState below uses its tables.
        animation = WorldManager.animations[type];
        state = data[pos++];
        byte flagBits = data[pos++];
        flags[0] = (flagBits & 0x01) != 0;
        flags[1] = (flagBits & 0x02) != 0;
        flags[2] = (flagBits & 0x04) != 0;
        flags[3] = (flagBits & 0x08) != 0;
        lookOffset = flags[0] ? -44 : 44;

        // amount is read unsigned (0..255); the other single bytes stay signed.
        amount = data[pos++] & 0xff;
        itemSlot = data[pos++];
        extras[0] = data[pos++];
        extras[1] = data[pos++];

        // Actors whose hitPoints counter has already reached zero load inactive. Type 4 in state
        // 16 checks slot extras[0] instead of itemSlot, matching what updatePickup decrements.
        if (type == 4 && state != 16) {
            if (GameCanvas.hitPoints[itemSlot] == 0) {
                flags[3] = false;
            }
        } else if (type == 4 && state == 16) {
            if (GameCanvas.hitPoints[extras[0]] == 0) {
                flags[3] = false;
            }
        } else if (type == 9 && GameCanvas.hitPoints[19] == 0) {
            flags[3] = false;
        }

        posX = GameCanvas.readShortAt(data, pos) << 8;
        pos += 2;
        posY = GameCanvas.readShortAt(data, pos) << 8;
        pos += 2;

        // A non-zero sum of the stage's two returnPositions entries overrides the player's record
        // position; those values are used as they are, without the << 8 applied to record
        // coordinates.
        if (type == 0) {
            if (GameCanvas.returnPositions[GameCanvas.stage * 2]
                    + GameCanvas.returnPositions[GameCanvas.stage * 2 + 1] != 0) {
                posX = GameCanvas.returnPositions[GameCanvas.stage * 2];
                posY = GameCanvas.returnPositions[GameCanvas.stage * 2 + 1];
            }
        }

        leftLimit = GameCanvas.readShortAt(data, pos) << 8;
        pos += 2;
        rightLimit = GameCanvas.readShortAt(data, pos) << 8;
        // setState loads the stored state's frame, bounds and motion; the branches below may
        // replace it.
        setState(state, 1);

        // Type 0 takes this branch only in state 20. Otherwise it starts in the resting state for
        // GameCanvas.playerForm.
        if ((type != 0) || (state == 20)) {
            // Type 7 resumes by hitPoints[7], which updateCutscene lowers once when state 1 ends
            // and once when state 2 is used: 1 starts in state 2, 0 in state 3, and any other
            // value keeps the stored state.
            if (type == 7) {
                if (GameCanvas.hitPoints[7] == 1) {
                    setState(2, 1);
                } else if (GameCanvas.hitPoints[7] == 0) {
                    setState(3, 1);
                    return;
                }
            } else if (type == 5) {
                // Type 5 is switched on on stage 17 once hitPoints[10] is 0, in state 0 while item
                // 9 is held and in state 10 otherwise, and on stage 12 unless hitPoints[7] is 2;
                // elsewhere its stored flags decide.
                if (GameCanvas.stage != 12) {
                    if (GameCanvas.stage == 17 && GameCanvas.hitPoints[10] == 0) {
                        flags[3] = true; // turn on
                        if (GameCanvas.inventoryFlags[2][9] > 0) {
                            setState(0, 1);
                        } else {
                            setState(10, 1);
                        }
                    }
                } else if (GameCanvas.hitPoints[7] != 2) {
                    flags[3] = true;
                    setState(0, 1);
                }
            } else if (type == 11) {
                if (GameCanvas.hitPoints[16] == 0) {
                    setState(1, 1);
                }
            }
            return;
        } else {
            // arrivalX and arrivalY are a one-shot override: they replace the position as they are
            // and are set back to -1.
            setState(GameCanvas.restStates[GameCanvas.playerForm], 1);

            if (GameCanvas.arrivalX != -1 && GameCanvas.arrivalY != -1) {
                posX = GameCanvas.arrivalX;
                posY = GameCanvas.arrivalY;
                GameCanvas.arrivalX = -1;
                GameCanvas.arrivalY = -1;
            }
        }
    }

    /**
     * Camera test with half a screen of margin on every side, measured with the box edges. With
     * screenWidth 240, x passes from cameraX - 120 to cameraX + 360.
     */
    private static boolean isOnScreen(Actor actor) {
        if ((actor.posX >> 8) + actor.bounds[0] > GameCanvas.screenWidth + WorldManager.cameraX
                + (GameCanvas.screenWidth >> 1)) {
            return false;
        }
        if ((actor.posX >> 8) + actor.bounds[2] < WorldManager.cameraX
                - (GameCanvas.screenWidth >> 1)) {
            return false;
        }
        if ((actor.posY >> 8) + actor.bounds[1] > WorldManager.cameraY + GameCanvas.screenHeight
                + (GameCanvas.screenHeight >> 1)) {
            return false;
        }
        if ((actor.posY >> 8) + actor.bounds[3] < WorldManager.cameraY
                - (GameCanvas.screenHeight >> 1)) {
            return false;
        }

        return true;
    }

    /**
     * The same box test without margin, the exact area the camera shows; updateFollow waits for it
     * to fail before switching off.
     */
    public static boolean isInView(Actor actor) {
        if ((actor.posX >> 8) + actor.bounds[0] > GameCanvas.screenWidth + WorldManager.cameraX) {
            return false;
        }
        if ((actor.posX >> 8) + actor.bounds[2] < WorldManager.cameraX) {
            return false;
        }
        if ((actor.posY >> 8) + actor.bounds[1] > WorldManager.cameraY + GameCanvas.screenHeight) {
            return false;
        }
        if ((actor.posY >> 8) + actor.bounds[3] < WorldManager.cameraY) {
            return false;
        }

        return true;
    }

    /**
     * isDownPressed, isFirePressed, isLeftPressed and isUpPressed read pressedKeys when the
     * argument is true and heldKeys when false. All six input helpers return false while
     * healthGauge is negative or a dialog is active.
     */
    private static boolean isDownPressed(boolean pressed) {
        if (GameCanvas.healthGauge >= 0 && !GameCanvas.dialogActive) {
            int keyBits = pressed ? GameCanvas.pressedKeys : GameCanvas.heldKeys;
            if ((keyBits & 2304) != 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean isFirePressed(boolean pressed) {
        if (GameCanvas.healthGauge >= 0 && !GameCanvas.dialogActive) {
            int keyBits = pressed ? GameCanvas.pressedKeys : GameCanvas.heldKeys;
            if ((keyBits & 16416) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike most helpers, true reads heldKeys and false reads pressedKeys. isSwitchPressed is the
     * same.
     */
    private static boolean isWalkPressed(boolean held) {
        if (GameCanvas.healthGauge >= 0 && !GameCanvas.dialogActive) {
            int keyBits = held ? GameCanvas.heldKeys : GameCanvas.pressedKeys;
            if ((keyBits & 12368) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used by updatePlayer to pick facing on a fresh walk press.
     */
    private static boolean isLeftPressed(boolean pressed) {
        if (GameCanvas.healthGauge >= 0 && !GameCanvas.dialogActive) {
            int keyBits = pressed ? GameCanvas.pressedKeys : GameCanvas.heldKeys;
            if ((keyBits & 4112) != 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean isUpPressed(boolean pressed) {
        if (GameCanvas.healthGauge >= 0 && !GameCanvas.dialogActive) {
            int keyBits = pressed ? GameCanvas.pressedKeys : GameCanvas.heldKeys;
            if ((keyBits & 1028) != 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSwitchPressed(boolean held) {
        if (GameCanvas.healthGauge >= 0 && !GameCanvas.dialogActive) {
            int keyBits = held ? GameCanvas.heldKeys : GameCanvas.pressedKeys;
            if ((keyBits & 0x40000) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Behaviour of type 7. State 0 waits for the player within 150 pixels, then holds it at rest,
     * sets GameCanvas.firstRun and moves the camera to object amount; state 1 starts once the
     * camera has stopped.
     */
    private void updateCutscene() {
        Actor other = WorldManager.objects[GameCanvas.playerIndex];
        switch (state) {
            case 0:
                if (Math.abs(posX - other.posX) <= 150 << 8) {
                    other.setState(GameCanvas.restStates[GameCanvas.playerForm], 1);
                    GameCanvas.firstRun = true;

                    if (GameCanvas.cameraTarget != amount) {
                        GameCanvas.cameraTarget = amount;
                    } else {
                        if (!GameCanvas.cameraMoved) {
                            setState(1, 1);
                        }
                    }
                }
                break;
            case 1:
                if (this.animationDone) {
                    setState(2, 1);
                    // Finishing state 1 switches on WorldManager.objects[4] and lowers
                    // hitPoints[7], which load() reads to resume in state 2.
                    WorldManager.objects[4].flags[3] = true;
                    GameCanvas.hitPoints[7]--;
                }
                break;
            case 2:
                if (other.overlapsActor(this)) {
                    // State 2 uses held fire while the player touches this hit box: dialog 15, one
                    // item 6, state 3, and hitPoints[7] lowered again so load() resumes in state
                    // 3.
                    if (isFirePressed(false)) {
                        GameCanvas.startDialog(15);
                        GameCanvas.inventoryFlags[2][6]++;

                        setState(3, 1);
                        GameCanvas.hitPoints[7]--;
                    }
                }
                break;
        }
    }

    /**
     * Moves by velocity in sub-steps, stopping at type 3 tiles, and records the tile type on each
     * side. Returns false without moving when not forced and both velocities are 0.
     */
    private boolean moveAndCollide(boolean force) {
        if (!force) {
            if (!((velocityX != 0 || velocityY != 0))) {
                return false;
            }
        }

        // split the move into steps no longer than one tile
        int steps = Math.max(Math.abs(velocityX / GameCanvas.tileWidth) >> 8,
                Math.abs(velocityY / GameCanvas.tileHeight) >> 8) + 1;
        // For example velocityX 0x1800 (24 pixels) with tiles 16 wide gives 1 + 1 = 2 steps of 12
        // pixels; any speed under one tile takes a single step.
        int stepX = velocityX / steps;
        int stepY = velocityY / steps;
        boolean skip = false;
        // All four tile fields restart at -1 so each side reports only what this call found.
        leftTile = -1;
        rightTile = -1;
        topTile = -1;
        bottomTile = -1;
        boolean blocked;
        // Both sides are probed before moving so a box already against a wall cannot step into it.
        // Each hit snaps posX, so when both sides touch, the side probed second, chosen by facing,
        // sets the final position.
        if (flags[0]) {
            blocked = collideX(-1, skip);
            if (blocked && stepX < 0) {
                stepX = 0;
            }

            blocked = collideX(1, skip);
            if (blocked && stepX > 0) {
                stepX = 0;
            }
            // Outside type 10, states 4 and 7 stay between leftLimit and rightLimit when both are
            // positive.
            if (type != 10) {
                if (this.state == 4 || this.state == 7) {
                    if (leftLimit > 0 && rightLimit > 0) {
                        if (posX > rightLimit && stepX > 0) {
                            stepX = 0;
                        }
                        if (posX < leftLimit && stepX < 0) {
                            stepX = 0;
                        }
                    }
                }
            }
        } else {
            blocked = collideX(1, skip);
            if (blocked && stepX > 0) {
                stepX = 0;
            }

            blocked = collideX(-1, skip);
            if (blocked && stepX < 0) {
                stepX = 0;
            }

            if (type != 10) {
                if (this.state == 4 || this.state == 7) {
                    if (leftLimit > 0 && rightLimit > 0) {
                        if (posX < leftLimit && stepX < 0) {
                            stepX = 0;
                        }
                        if (posX > rightLimit && stepX > 0) {
                            stepX = 0;
                        }
                    }
                }
            }

        }
        // Each sub-step moves x then y and zeroes that axis's step on a wall, so a blocked axis
        // stays still for the rest of the call while the other continues.
        for (int step = 0; step < steps; step++) {
            posX += stepX;
            if (velocityX != 0) {
                if (velocityX > 0) {
                    blocked = collideX(1, skip);
                } else {
                    blocked = collideX(-1, skip);
                }
                if (blocked) {
                    stepX = 0;
                }
            }

            posY += stepY;
            if (velocityY != 0) {
                if (velocityY > 0) {
                    blocked = collideY(1, skip);
                } else {
                    blocked = collideY(-1, skip);
                }

                if (blocked) {
                    stepY = 0;
                }
            }
        }

        // A zero y step means vertical motion was blocked or smaller than one unit per step;
        // velocityY 1 over 2 steps gives 0. Landing while falling also clears accelerationY until
        // the next setState reloads it.
        if (stepY == 0) {
            if (velocityY > 0) {
                accelerationY = 0;
            }
            velocityY = 0;
        }

        // Sides not recorded during the move are probed once more with widen set, so tiles flush
        // against the box are recorded even with no motion toward them.
        if (leftTile == -1) {
            collideX(-1, true);
        }
        if (rightTile == -1) {
            collideX(1, true);
        }
        if (topTile == -1) {
            collideY(-1, true);
        }
        if (bottomTile == -1) {
            collideY(1, true);
        }
        return true;
    }

    /**
     * Behaviour of type 9. Both states wait for the player to reach in, rest and hold up, then
     * call tryUseItem; on success state 0 moves to 1, while state 1 zeroes hitPoints[19], which
     * load() reads to keep the actor off, and switches off.
     */
    private void updateGrab() {
        Actor other = WorldManager.objects[GameCanvas.playerIndex];

        switch (state) {
            case 0:
                if (isPushing(true)) {
                    if (!GameCanvas.firstRun
                            && other.state == GameCanvas.restStates[GameCanvas.playerForm]
                            && isUpPressed(false)
                            && GameCanvas.tryUseItem(other.posX, other.posY, amount, itemSlot,
                                    extras[1], extras[0])) {
                        if (state == 0) {
                            setState(1, 1);
                        } else {
                            GameCanvas.hitPoints[19] = 0;
                            flags[3] = false;
                        }
                    }
                    return;
                }
                break;
            case 1:
                if (isPushing(true)) {
                    if (!GameCanvas.firstRun
                            && other.state == GameCanvas.restStates[GameCanvas.playerForm]
                            && isUpPressed(false)
                            && GameCanvas.tryUseItem(other.posX, other.posY, amount, itemSlot,
                                    extras[1], extras[0])) {
                        if (state == 0) {
                            setState(1, 1);
                        } else {
                            GameCanvas.hitPoints[19] = 0;
                            flags[3] = false;
                        }
                    }
                    return;
                }
                break;
        }
    }

    /**
     * Counts ticks against getFrameTicks for the current frame. When flag is true it steps
     * at once. Past the last frame, a looping sequence holds that frame and any other wraps to 0.
     * Either way animationDone stays true until the next setState.
     */
    private int advanceAnimation(boolean flag) {
        if (animId == -1) {
            return -1;
        }
        int i = 0;
        // A negative frameTick halts the sequence.
        if (frameTick < 0) {
            return -1;
        }
        if (!flag) {
            frameTick++;
            // With getFrameTicks at 3, the first two calls only count and the third advances;
            // frameTick then restarts at 0.
            i = animation.getFrameTicks(state, frame);
            if (frameTick < i) {
                return animId;
            }
        }

        frame++;
        if (frame >= animation.counts[state]) {
            if (looping) {
                frame--;
            } else {
                frame = 0;
            }
            animationDone = true;
        }
        // Frame ids are read as 0..255.
        i = animation.getFrameId(state, frame);
        i &= 0xff;
        animId = i;
        frameTick = 0;
        return animId;
    }

    /**
     * Enters a state: restarts its sequence, refreshes bounds and, when bit 0 of flag is set,
     * replaces velocity and acceleration with four anchor values per state, mirrored by flags[0]
     * for x and flags[1] for y. State 2 reads anchors[8..11].
     */
    private void setState(int newState, int flag) {
        animationDone = false;
        state = newState;
        // State -1 has no frame: animId and frame become -1 and bounds read as zero.
        if (state == -1) {
            animId = -1;
            frame = -1;
            computeBounds();
            return;
        }
        frame = 0;
        frameTick = 0;
        animId = animation.getFrameId(state, frame);
        looping = false;
        computeBounds();
        if ((flag & 1) > 0) {
            velocityX = animation.anchors[state * 4 + 0];
            if (flags[0]) {
                velocityX = -velocityX;
            }
            velocityY = animation.anchors[state * 4 + 1];
            if (flags[1]) {
                velocityY = -velocityY;
            }
            accelerationX = animation.anchors[state * 4 + 2];
            if (flags[0]) {
                accelerationX = -accelerationX;
            }
            accelerationY = animation.anchors[state * 4 + 3];
            if (flags[1]) {
                accelerationY = -accelerationY;
            }
        }
    }

    /**
     * Turns the actor by mirroring its x motion and lookOffset in place, so the current state
     * continues. Bounds are recomputed only in states divisible by 10, such as 0 or 10; other
     * states keep their old box until the next setState.
     */
    private void setFacing(boolean b) {
        if (flags[0] == b) {
            return;
        }
        flags[0] = b;
        velocityX = -velocityX;
        accelerationX = -accelerationX;
        lookOffset = -lookOffset;
        if (state % 10 == 0) {
            computeBounds();
        }
    }

    /**
     * Charges the player: while cooldown is 0 it lowers healthGauge by cost and enters state 3,
     * whose end in updatePlayer returns to rest or, with the gauge at 0 or less, goes to state 4.
     */
    private void spendCost(int cost) {
        if (cooldown != 0) {
            return;
        }

        GameCanvas.healthGauge -= cost;
        setState(3, 1);
    }

    /**
     * Writes back only the flag byte, at the third byte of the record load() reads; no other field
     * is stored.
     */
    public final void save(byte[] data, int pos) {
        // the type and state bytes are left as they are
        pos++;
        pos++;
        byte flagBits = 0;

        // Each flag adds its own bit once, so the sums equal a bitwise OR: flags[0] and flags[3]
        // set give 9.
        if (flags[0]) {
            flagBits = (byte) (flagBits + 1);
        }
        if (flags[1]) {
            flagBits = (byte) (flagBits + 2);
        }
        if (flags[2]) {
            flagBits = (byte) (flagBits + 4);
        }
        if (flags[3]) {
            flagBits = (byte) (flagBits + 8);
        }
        data[pos] = flagBits;
    }

    /**
     * Type 1 is never drawn, and types at or above mode are skipped outside isOnScreen's area. The
     * position is converted to pixels relative to the view origin and drawn one pixel further
     * right and down.
     */
    public final void draw(int viewX, int viewY) {
        if (type == 1) {
            return;
        }

        if (type >= GameCanvas.mode && !isOnScreen(this)) {
            return;
        }

        viewX = (posX >> 8) - viewX;
        viewY = (posY >> 8) - viewY;
        animation.drawFrame(viewX + 1, viewY + 1, flags[0], flags[1], animId);

        // Frames advance only here, when GameCanvas.state is 7 and no dialog is active, so
        // animationDone and every state that waits on it depend on draw() being called.
        if (GameCanvas.state == 7) {
            if (!GameCanvas.dialogActive) {
                advanceAnimation(false);
            }
        }
    }

    /**
     * Behaviour of type 3. State 2 grabs the player, turns it to match this facing and
     * switches it off through states 10..12.
     */
    private void updateEnemy() {
        Actor other = WorldManager.objects[GameCanvas.playerIndex];

        switch (state) {
            case 0:
                if (checkHit(other)) {
                    return;
                }
                if (withinXRange(66 << 10)) {
                    stateTimer++;
                    // It strikes only while the player reaches into its box, passes the side test,
                    // is outside states 7..9 and, after more than 6 ticks, is in state 0, 1, 10,
                    // 11, 13, 14, 16 or 17.
                    if (!GameCanvas.firstRun && isPushing(true)
                            && ((posX - other.posX < 0) ? flags[0] : !flags[0])
                            && (other.state < 7 || other.state > 9)) {
                        if ((other.state <= 1 || other.state == 10 || other.state == 11
                                || other.state == 13 || other.state == 14 || other.state == 16
                                || other.state == 17) && stateTimer > 6) {
                            setState(2, 1);
                            stateTimer = 0;
                        }
                    } else {
                        if (stateTimer > 6) {
                            setState(1, 1);
                            stateTimer = 0;
                        }
                    }
                }
                break;
            case 1:
                if (!GameCanvas.enemyAlert) {
                    GameCanvas.enemyAlert = true;
                }
                if (checkHit(other)) {
                    return;
                }
                if (withinXRange(66 << 10)) {
                    if (!GameCanvas.firstRun && isPushing(true)
                            && ((posX - other.posX < 0) ? flags[0] : !flags[0])
                            && (other.state < 7 || other.state > 9)) {
                        setState(0, 1);
                    } else {
                        if (posX <= leftLimit && !flags[0] || posX >= rightLimit && flags[0]) {
                            setFacing(!flags[0]);
                            setState(0, 1);
                        }
                    }
                }
                break;
            case 2:
                // canPush runs before the side and state checks and drags the player toward the
                // edge, so it moves the player even when those later checks fail.
                if (!GameCanvas.firstRun && canPush()
                        && ((posX - other.posX < 0) ? flags[0] : !flags[0])
                        && (other.state < 7 || other.state > 9)) {
                    GameCanvas.firstRun = true;
                    if (this.flags[0] != other.flags[0]) {
                        other.setFacing(!other.flags[0]);
                    }
                    other.flags[3] = false;
                    setState(10, 1);
                    return;
                }
                if (this.animationDone) {
                    setState(0, 1);
                }
                break;
            case 3:
                if (this.animationDone) {
                    setState(0, 1);
                }
                break;
            case 4:
                if (this.animationDone) {
                    flags[3] = false;
                    // Finishing state 4 switches this actor off and zeroes stockCounts[3].
                    GameCanvas.stockCounts[3] = 0;
                    GameCanvas.enemyAlert = false;
                }
                break;
            case 5:
                // States 5, 8, 6 and 9 form a camera sequence on object 3: 8 may start the story
                // dialog at dialogProgress 4, 6 switches off WorldManager.objects[1], and 9
                // returns the camera and clears GameCanvas.firstRun.
                GameCanvas.firstRun = true;
                if (GameCanvas.cameraTarget != 3) {
                    GameCanvas.cameraTarget = 3;
                    return;
                }
                if (!GameCanvas.cameraMoved) {
                    setState(8, 1);
                    return;
                }
                break;
            case 6:
                if (animationDone) {
                    setState(9, 1);
                    WorldManager.objects[1].flags[3] = false;
                }
                break;
            case 8:
                if (animationDone) {
                    setState(6, 1);

                    if (GameCanvas.dialogProgress == 4) {
                        GameCanvas.startStoryDialog();
                    }
                }
                break;
            case 9:
                if (animationDone) {
                    if (GameCanvas.cameraTarget != GameCanvas.playerIndex) {
                        GameCanvas.cameraTarget = GameCanvas.playerIndex;
                        return;
                    }
                    if (!GameCanvas.cameraMoved) {
                        GameCanvas.firstRun = false;
                        setState(0, 1);
                    }
                }
                break;
            case 10:
                if (this.animationDone) {
                    setState(11, 1);
                    // Track 4 plays while the hold lasts; both exits below call playTrack(-1).
                    GameCanvas.playTrack(4);
                }
                break;
            case 11:
                if (this.animationDone) {
                    if (GameCanvas.healthGauge > 0) {
                        GameCanvas.healthGauge--;
                        // Each finished animation drains 1 from healthGauge. More than 5 counted
                        // fire presses free the held actor. An empty gauge drops it into state 3
                        // instead.
                        if (isFirePressed(false)) {
                            stateTimer++;
                        }

                        if (stateTimer > 5) {
                            stateTimer = 0;
                            setState(12, 1);
                            GameCanvas.playTrack(-1);
                            GameCanvas.firstRun = false;
                        }
                    } else {
                        // With the gauge empty the player is released into state 3, and
                        // updatePlayer sends it on to 4 because healthGauge is not above 0.
                        stateTimer = 0;
                        setState(0, 1);
                        GameCanvas.playTrack(-1);
                        other.flags[3] = true;
                        other.setState(3, 1);
                        GameCanvas.firstRun = false;
                        return;
                    }
                }
                break;
            case 12:
                if (this.animationDone) {
                    // Finishing state 12 puts this actor into state 3 and switches the player back
                    // on at rest.
                    setState(3, 1);
                    other.flags[3] = true;
                    other.setState(GameCanvas.restStates[GameCanvas.playerForm], 1);
                }
                break;
        }
    }

    /**
     * Behaviour of type 8, the same as updateEnemy in states 0 to 4 and 10 to 12, except that
     * finishing state 4 clears flags[2] instead of zeroing stockCounts[3]; it has no camera
     * states.
     */
    private void updateEnemyAlt() {
        Actor other = WorldManager.objects[GameCanvas.playerIndex];

        switch (state) {
            case 0:
                if (checkHit(other)) {
                    return;
                }
                if (withinXRange(66 << 10)) {
                    stateTimer++;
                    if (!GameCanvas.firstRun && isPushing(true)
                            && ((posX - other.posX < 0) ? flags[0] : !flags[0])
                            && (other.state < 7 || other.state > 9)) {
                        if ((other.state <= 1 || other.state == 10 || other.state == 11
                                || other.state == 13 || other.state == 14 || other.state == 16
                                || other.state == 17) && stateTimer > 6) {
                            setState(2, 1);
                            stateTimer = 0;
                        }
                    } else {
                        if (stateTimer > 6) {
                            setState(1, 1);
                            stateTimer = 0;
                        }
                    }
                }
                break;
            case 1:
                if (!GameCanvas.enemyAlert) {
                    GameCanvas.enemyAlert = true;
                }
                if (checkHit(other)) {
                    return;
                }
                if (withinXRange(66 << 10)) {
                    if (!GameCanvas.firstRun && isPushing(true)
                            && ((posX - other.posX < 0) ? flags[0] : !flags[0])
                            && (other.state < 7 || other.state > 9)) {
                        setState(0, 1);
                    } else {
                        if (posX <= leftLimit && !flags[0] || posX >= rightLimit && flags[0]) {
                            setFacing(!flags[0]);
                            setState(0, 1);
                        }
                    }
                }
                break;
            case 2:
                if (!GameCanvas.firstRun && canPush()
                        && ((posX - other.posX < 0) ? flags[0] : !flags[0])
                        && (other.state < 7 || other.state > 9)) {
                    GameCanvas.firstRun = true;
                    if (this.flags[0] != other.flags[0]) {
                        other.setFacing(!other.flags[0]);
                    }
                    other.flags[3] = false;
                    setState(10, 1);
                    return;
                }
                if (this.animationDone) {
                    setState(0, 1);
                }
                break;
            case 3:
                if (this.animationDone) {
                    setState(0, 1);
                }
                break;
            case 4:
                if (this.animationDone) {
                    flags[3] = false;
                    flags[2] = false;
                    GameCanvas.enemyAlert = false;
                }
                break;
            case 10:
                if (this.animationDone) {
                    setState(11, 1);
                    GameCanvas.playTrack(4);
                }
                break;
            case 11:
                if (this.animationDone) {
                    if (GameCanvas.healthGauge > 0) {
                        GameCanvas.healthGauge--;
                        if (isFirePressed(false)) {
                            stateTimer++;
                        }

                        if (stateTimer > 5) {
                            stateTimer = 0;
                            setState(12, 1);
                            GameCanvas.playTrack(-1);
                            GameCanvas.firstRun = false;
                        }
                    } else {
                        stateTimer = 0;
                        setState(0, 1);
                        GameCanvas.playTrack(-1);
                        other.flags[3] = true;
                        other.setState(3, 1);
                        GameCanvas.firstRun = false;
                        return;
                    }
                }
                break;
            case 12:
                if (this.animationDone) {
                    setState(3, 1);
                    other.flags[3] = true;
                    other.setState(GameCanvas.restStates[GameCanvas.playerForm], 1);
                }
                break;
        }
    }

    /**
     * Sets facing straight from heldKeys before setState, so the new state's motion is loaded
     * already mirrored; with neither mask held the facing is unchanged. It writes flags[0]
     * directly rather than through setFacing, and setState then recomputes bounds.
     */
    private void startWalk(int newState, int offset) {
        int keyBits = GameCanvas.heldKeys;
        if ((keyBits & 0x1010) != 0) {
            flags[0] = true;
            lookOffset = -offset;
        } else if ((keyBits & 0x2040) != 0) {
            lookOffset = offset;
            flags[0] = false;
        }
        retryCount = 0;
        setState(newState, 1);
    }
}
