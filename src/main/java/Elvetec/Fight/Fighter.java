/*
 * Models one fighter in a two-fighter bout: a state number (moveState) picks a move, and that
 * move's per-frame data drives the sprite, movement and hit tests. Callers request states through
 * requestStateChange. canStateChange decides whether the current move may be cut short; otherwise
 * update starts the queued state when the animation ends or stops. Side 0 chooses its moves from
 * its state, facing and FightCanvas input in executeNext, while side 1 plays the targetMove given
 * with its request in enterState. Positions are kept in tenths of a pixel, and horizontal moves go
 * through tryMove, which reads the opponent's position, so setSprites and initialize must run
 * before update. attackTest and the counter methods change the opponent's hp and state directly.
 */
package Elvetec.Fight;

import javax.microedition.lcdui.Graphics;

public class Fighter implements Palette
{
    /**
     * Sprite index chosen by selectSprite from frame byte 0 plus the alternating shift; draw
     * passes it to decodeFrame.
     */
    private int                anim;
    public boolean             animEnd;
    /**
     * 0 or 1. It picks executeNext or enterState, the way hit stun ends, the recovery lengths in
     * checkFrameBounds and the sprite set in draw.
     */
    private byte               side;
    private Fighter            opponent;
    /**
     * Number of update calls spent so far in state 7; state 7 ends when it reaches stateDuration.
     */
    private int                stateElapsed;
    private int                stateDuration;
    /**
     * Frame frozen by enterHitStun; getCurrentFrame reports it while in state 7.
     */
    private byte               lastPlayedFrame;
    public byte                roundsWon;
    public byte                stance;
    public int                 screenX;
    public byte                currentFrame;
    public int                 screenY;
    /**
     * Set to the start frame when a move begins, and to the move's loopMode when the move runs
     * past its last frame; Byte.MAX_VALUE stops frame advance in update.
     */
    private byte               animDirection;
    /**
     * Update calls left before the next frame. It is reset to 1, or to 2 in state 9.
     */
    private byte               animTimer;
    public byte                moveState;
    public byte                nextState;
    public byte                prevState;
    /**
     * posX plus bodyOffset pixels plus 20 pixels, in tenths of a pixel; compared with the
     * opponent's hitX for turning and for hit range.
     */
    public int                 hitX;
    public byte                bodyOffset;
    public boolean             attackReady;
    /**
     * Position in tenths of a pixel; screenX and screenY hold the values divided by 10, and every
     * position setter updates both together.
     */
    public int                 posX;
    public int                 posY;
    public byte                facing;
    public int                 moveId;
    public byte                quickFollowUp;
    public byte                status;
    public byte                targetMove;
    private byte               toggle;
    public short               hp;
    public byte                repeatCount;
    private byte               counterAligned;
    public static int          pendingVibration;
    public short               hitEffectX;
    public short               hitEffectY;
    /**
     * 0 until attackTest resolves the current attack, then 1 for a miss or the hit strength;
     * jumpToThisAnim resets it when an attack starts.
     */
    public byte                attackResult;
    public byte                quickRecovery;
    /**
     * The last two different attack moves started by side 0. executeNext updates them after an
     * attack starts, and jumpToThisAnim reads lastMove for quick follow-ups.
     */
    private byte               lastMove;
    private byte               prevMove;
    /**
     * Update calls since the last attack started, capped at 100 so the byte cannot overflow.
     */
    private byte               ticksSinceAttack;
    public FrameLoader2        spriteAnim;
    /**
     * Frame data of moveId, four bytes per frame: sprite index, dx, dy and shadow x offset, with
     * dx and dy in pixels.
     */
    public byte[]              moveFrames;
    /**
     * tryMove keeps posX strictly between 100 and 5100 units to the right of this value.
     */
    public int                 stageLeft;
    /**
     * Set by the opponent's landed hit; update requests it on frame 1 of state 8.
     */
    private int                hitVibration;
    /**
     * Move queued by onReset to follow a transition move; Byte.MAX_VALUE means none is queued.
     */
    private byte               nextMove;
    /**
     * Copied from FightCanvas.groundY in each draw and added to screenY.
     */
    private static int         groundY;
    
    
    public byte getCurrentFrame() {
        return ((this.moveState == 7) ? this.lastPlayedFrame : this.currentFrame);
    }
    
    /**
     * Must run before initialize, because starting the first move reads spriteAnim.frameInfos.
     */
    public void setSprites() {
        this.spriteAnim = FightCanvas.fighterSprites;
    }
    
    public Fighter(final byte side) {
        this.side = side;
    }
    
    /**
     * The request is stored even when it is refused, so update can start it once the current move
     * ends or stops.
     */
    public void requestStateChange(final byte nextState) {
        this.nextState = nextState;
        if (this.canStateChange(this.nextState)) {
            this.startNewAction();
        }
    }
    
    /**
     * targetMove is the move that side 1 plays for any state except 0 and 6, and that either side
     * plays for states 8 and 9.
     */
    public void requestStateChange(final byte nextState, final byte targetMove) {
        this.nextState = nextState;
        this.targetMove = targetMove;
        if (this.canStateChange(this.nextState)) {
            this.startNewAction();
        }
    }
    
    /**
     * Decides whether a requested state may cut the current move short, and applies the remaining
     * lunge whenever it allows such a cancel. State 9 always passes. State 8 is refused while in
     * 8, 3 or 4. State 6 is refused during move 19 and during states 3 and 4. Requests for 0, 1 or
     * 2 are refused outside idle, the walks and state 8. Every other case falls to the frame check
     * at the end.
     */
    public boolean canStateChange(final byte s) {
        if (s == 9) {
            this.tryAttackWithLunge();
            return true;
        }
        if (s == 8) {
            if (this.moveState != 8 && this.moveState != 3 && this.moveState != 4) {
                this.tryAttackWithLunge();
                return true;
            }
            return false;
        }
        else if (s == 6 && this.moveState == 5) {
            if (this.moveId == 19) {
                return false;
            }
            this.tryAttackWithLunge();
            return true;
        }
        else {
            if (s == 6 && (this.moveState == 3 || this.moveState == 4)) {
                return false;
            }
            if (s == 2 || s == 1 || s == 0) {
                if (this.moveState == 8) {
                    // Leaving a hit reaction: walks pass at once, and idle passes at once only if
                    // the hit came during a walk.
                    if (s == 2 || s == 1 || (s == 0 && (this.prevState == 2 || this.prevState == 1))) {
                        this.tryAttackWithLunge();
                        return true;
                    }
                }
                else if (this.moveState != 2 && this.moveState != 1 && this.moveState != 0) {
                    return false;
                }
            }
            // Otherwise a change is allowed only within the animation's interruptible frames, so
            // later frames cannot be cancelled.
            return this.currentFrame < this.spriteAnim.frameInfos[this.moveId].interruptibleFrames;
        }
    }
    
    /**
     * When the current move is in lungeMoves, adds up the per-frame dx and dy of the frames not
     * yet played and applies them at once, so cancelling early still ends where the attack would
     * have ended. Example: two remaining frames with dx 3 and 2 move the fighter by 50 position
     * units.
     */
    private void tryAttackWithLunge() {
        // All 11 entries of lungeMoves are searched; a move that is not listed applies nothing.
        for (int i = 0; i < 11; ++i) {
            if (this.moveId == Palette.lungeMoves[i]) {
                int dx = 0;
                int dy = 0;
                // Only frames after the current one are summed. dx is mirrored below when facing
                // 1, and both sums are scaled by 10 into position units.
                for (int frame = this.getCurrentFrame() + 1; frame < this.spriteAnim.frameInfos[this.moveId].frameCount; ++frame) {
                    dx += this.spriteAnim.frameInfos[this.moveId].data[frame * 4 + 1];
                    dy += this.spriteAnim.frameInfos[this.moveId].data[frame * 4 + 2];
                }
                if (this.facing == 1) {
                    dx = -dx;
                }
                this.tryMove(dx * 10, dy * 10);
                break;
            }
        }
    }
    
    /**
     * Freezes the pose for stateDuration update calls. moveState and nextState both become 7, and
     * prevState keeps the interrupted state, which attackTest uses to keep resolving an attack
     * that froze.
     */
    public void enterHitStun(final int stateDuration) {
        this.prevState = this.moveState;
        this.moveState = 7;
        this.nextState = 7;
        this.stateElapsed = 0;
        this.stateDuration = stateDuration;
        this.lastPlayedFrame = this.currentFrame;
    }
    
    /**
     * Returns true when neither fighter is in state 3, this one is not in state 9 or 10, and the
     * body centres are within 40 pixels. attackReady is also set when attacking, or when walking
     * in the direction that plays move 1 (state 1 facing 0, or state 2 facing 1).
     */
    public boolean checkInRange() {
        boolean inRange = false;
        this.attackReady = false;
        if (this.moveState != 3 && this.opponent.moveState != 3 && this.moveState != 9 && this.moveState != 10 && this.inRangeOfOpponent()) {
            inRange = true;
            if ((this.facing == 0 && this.moveState == 1) || (this.facing == 1 && this.moveState == 2) || this.moveState == 5) {
                this.attackReady = true;
            }
        }
        return inRange;
    }
    
    /**
     * Resets the fighter for a new round; x and y are in pixels and are scaled to tenths here. The
     * opponent is stored before setPosition and startNewAction because tryMove reads its posX.
     * With nextState 0, both sides go through onReset, which plays the idle move or first a
     * transition move.
     */
    public void initialize(final byte facing, final int x, final int y, final Fighter opponent) {
        this.moveState = 0;
        this.nextState = 0;
        this.prevState = 0;
        this.facing = facing;
        this.opponent = opponent;
        this.toggle = 0;
        this.attackResult = 0;
        this.nextMove = Byte.MAX_VALUE;
        this.stance = 1;
        this.hp = 280;
        this.status = 0;
        this.repeatCount = 0;
        this.ticksSinceAttack = 0;
        this.counterAligned = 1;
        this.hitVibration = 0;
        this.setPosition(x * 10, y * 10);
        this.startNewAction();
        this.attackReady = false;
    }
    
    /**
     * The horizontal part is applied only when the new position stays under 800 units from the
     * opponent and strictly between 100 and 5100 units past stageLeft. The vertical part is always
     * applied, and the return value reports only the horizontal part. Example: posX 1000, opponent
     * at 1700, stageLeft 0 and dx 200 give 1200, which is 500 from the opponent, so the fighter
     * moves; dx -1000 would give 0, which is not above 100, so it is refused.
     */
    public boolean tryMove(final int dx, final int dy) {
        boolean moved = false;
        if (Math.abs(this.posX + dx - this.opponent.posX) < 800) {
            if ((this.posX + dx) - this.stageLeft < 5100 && (this.posX + dx) - this.stageLeft > 100) {
                this.posX += dx;
                this.screenX = this.posX / 10;
                this.hitX = this.posX + this.bodyOffset * 10 + 200;
                moved = true;
            }
        }
        this.posY += dy;
        this.screenY = this.posY / 10;
        return moved;
    }
    
    /**
     * Moves by the given units without any of tryMove's distance or stage checks.
     */
    public void shift(final int dx, final int dy) {
        this.posX += dx;
        this.screenX = this.posX / 10;
        this.hitX = this.posX + this.bodyOffset * 10 + 200;
        this.posY += dy;
        this.screenY = this.posY / 10;
    }
    
    /**
     * Takes absolute units in tenths of a pixel; hitX is computed with the bodyOffset in effect at
     * the time of the call.
     */
    public void setPosition(final int posX, final int posY) {
        this.posX = posX;
        this.screenX = this.posX / 10;
        this.hitX = this.posX + this.bodyOffset * 10 + 200;
        this.posY = posY;
        this.screenY = this.posY / 10;
    }
    
    /**
     * Frame byte 3 is the shadow's x offset, mirrored when facing left; stance 0 adds 4 pixels and
     * stance 1 adds 12.
     */
    public int getShadowX() {
        int offset = this.moveFrames[this.getCurrentFrame() * 4 + 3];
        if (this.facing == 1) {
            offset = -offset;
        }
        int stanceOffset;
        if (this.stance == 0) {
            stanceOffset = 4;
        }
        else {
            stanceOffset = 12;
        }
        return this.screenX + offset + stanceOffset;
    }
    
    /**
     * Advances one tick. In state 7 it counts down the freeze. Otherwise, while animDirection is
     * not Byte.MAX_VALUE, it advances a frame each time animTimer reaches 0, lets checkFrameBounds
     * handle the end of the move, and then either starts a queued state, starts a queued
     * transition follow-up, or applies the new frame's dx and dy. A stopped animation only waits
     * for nextState to differ from moveState.
     */
    public void update() {
        if (this.ticksSinceAttack < 100) {
            ++this.ticksSinceAttack;
        }
        // The stored hitVibration is requested on the second frame of state 8.
        if (this.moveState == 8 && this.currentFrame == 1) {
            this.requestVibration(this.hitVibration);
        }
        if (this.moveState == 7) {
            ++this.stateElapsed;
            if (this.stateElapsed >= this.stateDuration) {
                // Leaving hit stun: side 1 always returns to state 0, while side 0 goes straight
                // into the walk of a held 7 or 9 key.
                if (this.side == 1) {
                    this.nextState = 0;
                }
                else if (FightCanvas.heldKey == FightCanvas.keyWalkRight) {
                    this.nextState = 1;
                }
                else if (FightCanvas.heldKey == FightCanvas.keyWalkLeft) {
                    this.nextState = 2;
                }
                else if (this.moveState == this.nextState) {
                    this.nextState = 0;
                }
                this.startNewAction();
            }
        }
        else if (this.animDirection != Byte.MAX_VALUE) {
            --this.animTimer;
            if (this.animTimer == 0) {
                ++this.currentFrame;
                this.checkFrameBounds();
                if (!this.onFinishJump()) {
                    if (this.animEnd && this.moveState != this.nextState) {
                        this.startNewAction();
                    }
                    else if (this.animEnd && this.nextMove != Byte.MAX_VALUE) {
                        this.onFinishTransition();
                    }
                    else if (this.animDirection != Byte.MAX_VALUE) {
                        // A timer of 1 advances a frame on every update call; state 9 uses 2, so
                        // each of its frames lasts two calls.
                        this.animTimer = 1;
                        if (this.moveState == 9) {
                            this.animTimer = 2;
                        }
                        int dx = this.moveFrames[this.currentFrame * 4 + 1];
                        if (this.facing != 0) {
                            dx = -dx;
                        }
                        this.tryMove(dx * 10, this.moveFrames[this.currentFrame * 4 + 2] * 10);
                    }
                }
            }
        }
        else if (this.moveState != this.nextState) {
            this.startNewAction();
        }
    }
    
    /**
     * Picks the sprite frame and body box for the current pose. Moves listed in alternatingMoves
     * alternate between two frame sets four frames apart on each call.
     */
    public void selectSprite() {
        int frameShift = 0;
        for (int i = 0; i < 3; ++i) {
            if (this.moveId == Palette.alternatingMoves[i]) {
                this.toggle = (byte)((~this.toggle & 0x1));
                frameShift = this.toggle * 4;
                break;
            }
        }
        final byte stance = this.stance;
        // Stance is recomputed from the sprite index: indices at or above narrowCount use the wide
        // 80 by 52 stance 1, and all others use the 56 by 75 stance 0.
        this.stance = 0;
        this.anim = this.moveFrames[this.getCurrentFrame() * 4] + frameShift;
        if (this.anim >= this.spriteAnim.narrowCount) {
            this.stance = 1;
        }
        if (this.stance == 0) {
            this.bodyOffset = 8;
            // On a stance change the position shifts 8 pixels right and 23 up when entering stance
            // 0, or back the other way when entering stance 1. The shift goes through tryMove,
            // whose range checks can refuse the horizontal part.
            if (stance != this.stance) {
                this.tryMove(80, -230);
            }
        }
        else if (this.stance == 1) {
            this.bodyOffset = 20;
            if (stance != this.stance) {
                this.tryMove(-80, 230);
            }
        }
    }
    
    /**
     * Turns to face the opponent once its hitX is more than 100 units (10 pixels) past this
     * fighter's, so small overlaps do not flip facing. During states 3 and 4, turning waits until
     * their animation ends.
     */
    public void turnCheck() {
        final int margin = 100;
        if (this.animEnd || (this.moveState != 3 && this.moveState != 4)) {
            if (this.facing == 0) {
                if (this.hitX > this.opponent.hitX + margin) {
                    // Walking with move 1 swaps to move 2, because executeNext picks the walk move
                    // from state and facing together, and the turn flips that choice.
                    if (this.moveState == 1 && this.moveId == 1) {
                        this.jumpToThisAnim(2, (byte)0, (byte)0);
                    }
                    this.facing = 1;
                }
            }
            else if (this.hitX < this.opponent.hitX - margin) {
                if (this.moveState == 2 && this.moveId == 1) {
                    this.jumpToThisAnim(2, (byte)0, (byte)0);
                }
                this.facing = 0;
            }
        }
        // At the first frame of any move, the fighter is put back to screenY 61 (posY 610).
        if (this.getCurrentFrame() == 0) {
            if (this.screenY != 61) {
                this.setPosition(this.posX, 610);
            }
        }
    }
    
    /**
     * Resolves an attack against the opponent once per move; attackResult stays nonzero after the
     * first result. Returns 0 for no result, 1 for a blocked hit, 2 for a landed hit and 3 for a
     * miss.
     */
    public byte attackTest() {
        byte result = 0;
        int j = 0;
        byte strength = 0;
        if (this.attackResult == 0) {
            if (this.moveState == 5 || (this.moveState == 7 && this.prevState == 5)) {
                // Only frame 4 onward can hit; earlier frames return 0 without setting
                // attackResult.
                if (this.getCurrentFrame() >= 4) {
                    for (int i = 0; i < 5; ++i) {
                        // j stays 0 when moveId is not in attackCounters, so row 0 of the tables
                        // is used.
                        if (this.moveId == Palette.attackCounters[i * 2]) {
                            j = i;
                            break;
                        }
                    }
                    if (Math.abs(this.hitX - this.opponent.hitX) <= 500) {
                        // hitStrengthTables gives the strength of this attack against the
                        // opponent's current frame; 0 is a miss, and opponents more than 500 units
                        // away are never hit.
                        strength = FightCanvas.hitStrengthTables[j][this.opponent.moveFrames[this.opponent.getCurrentFrame() * 4]];
                    }
                    if (strength == 0) {
                        result = 3;
                        this.attackResult = 1;
                    }
                }
            }
        }
        if (strength != 0) {
            this.attackResult = strength;
            // 127 means the opponent blocked the attack
            if (strength == Byte.MAX_VALUE && this.opponent.moveId == Palette.attackCounters[j * 2 + 1]) {
                // A block costs 2 hp and takes its effect position from blockedHits. Strength 127
                // without the matching counter move goes to the landed-hit branch instead.
                this.opponent.hp -= 2;
                for (int k = 0; k < 5; ++k) {
                    if (this.moveId == Palette.blockedHits[k * 4]) {
                        this.hitEffectX = Palette.blockedHits[k * 4 + 1];
                        if (this.facing == 1) {
                            this.hitEffectX = Palette.blockedHits[k * 4 + 2];
                        }
                        this.hitEffectY = Palette.blockedHits[k * 4 + 3];
                        result = 1;
                        break;
                    }
                }
            }
            else {
                // The opponent is asked for state 8 with move 18; the damage below is applied
                // whether or not that request is accepted.
                this.opponent.requestStateChange((byte)8, (byte)18);
                for (int l = 0; l < 5; ++l) {
                    if (this.moveId == Palette.landedHits[l * 6]) {
                        this.hitEffectX = Palette.landedHits[l * 6 + 1];
                        if (this.facing == 1) {
                            this.hitEffectX = Palette.landedHits[l * 6 + 2];
                        }
                        this.hitEffectY = Palette.landedHits[l * 6 + 3];
                        result = 2;
                        // Damage is the base value in landedHits scaled by strength as a percent.
                        // Example: base 20 at strength 50 gives 10, and moves 3 and 17 without a
                        // quick follow-up double it to 20.
                        int hp = Palette.landedHits[l * 6 + 4] * strength / 100;
                        if ((this.moveId == 3 || this.moveId == 17) && this.quickFollowUp == 0) {
                            hp *= 2;
                        }
                        this.opponent.hp -= hp;
                        this.opponent.hitVibration = Palette.landedHits[l * 6 + 5];
                        break;
                    }
                }
            }
            // A knockout sends the opponent into state 9 with a finishing move that matches the
            // attack; when side 0 is knocked out, the vibration lasts 300 ms.
            if (this.opponent.hp <= 0) {
                for (int n = 0; n < 5; ++n) {
                    if (this.moveId == Palette.knockoutMoves[n * 2]) {
                        this.opponent.requestStateChange((byte)9, Palette.knockoutMoves[n * 2 + 1]);
                    }
                }
                if (this.opponent.side == 0) {
                    this.requestVibration(300);
                }
            }
        }
        return result;
    }
    
    /**
     * Decodes anim into spriteAnim.pixels using this side's frames and colours, mirrored by
     * facing. It then draws the pixels with alpha at screenX clamped to 0, and at screenY offset
     * by groundY. Stance 0 is 56 by 75 pixels and stance 1 is 80 by 52. Exceptions from drawRGB
     * are swallowed, so that frame is simply not drawn.
     */
    public void draw(final Graphics graphics) {
        Fighter.groundY = FightCanvas.groundY;
        if (this.side == 1) {
            this.spriteAnim.decodeFrame(this.stance, this.anim, this.spriteAnim.maulFrames, FightCanvas.maulColours, this.facing);
        }
        else {
            this.spriteAnim.decodeFrame(this.stance, this.anim, this.spriteAnim.obiFrames, FightCanvas.obiColours, this.facing);
        }
        final int[] pixels = this.spriteAnim.pixels;
        if (this.stance == 0) {
            try {
                graphics.drawRGB(pixels, 0, 56, (this.screenX > 0) ? this.screenX : 0, this.screenY + Fighter.groundY, 56, 75, true);
                return;
            }
            catch (Exception ex) {
                return;
            }
        }
        if (this.stance == 1) {
            try {
                graphics.drawRGB(pixels, 0, 80, (this.screenX > 0) ? this.screenX : 0, this.screenY + Fighter.groundY, 80, 52, true);
            }
            catch (Exception ex2) {
            }
        }
    }
    
    /**
     * pendingVibration is static: one vibration waits for the whole fight, not one per fighter.
     */
    private void requestVibration(final int duration) {
        // Each call overwrites the previous value.
        Fighter.pendingVibration = duration;
    }
    
    /**
     * The body centre is screenX plus bodyOffset, in pixels, and "in range" means the two centres
     * are less than 40 pixels apart. Example: centres 108 and 150 are 42 apart, so they are out of
     * range; 108 and 147 are in range.
     */
    private boolean inRangeOfOpponent() {
        boolean inRange = false;
        final int centre = this.screenX + this.bodyOffset;
        final int opponentCentre = this.opponent.screenX + this.opponent.bodyOffset;
        if (centre > opponentCentre) {
            if (centre < opponentCentre + 40) {
                inRange = true;
            }
        }
        else if (opponentCentre < centre + 40) {
            inRange = true;
        }
        return inRange;
    }
    
    /**
     * Starts moveId at frame startFrame+skip and applies the summed offsets of the skipped frames,
     * plus the exit offset of the previous move (exitDx and exitDy), so the sprite does not jump.
     * The four transition moves in transitionMoves take no exit offset.
     */
    private void jumpToThisAnim(final int moveId, final byte startFrame, byte skip) {
        // The previous move is kept so its exit offset can be applied.
        final int moveId2 = this.moveId;
        this.moveId = moveId;
        this.quickFollowUp = 0;
        // Starting an attack listed at an even index of attackCounters resets attackResult and
        // ticksSinceAttack. A quick follow-up needs the attack to start within 7 ticks of the last
        // one, and lastMove must be one of the two comboOpeners for that index. lastMove still
        // names the earlier attack here, because executeNext updates it only afterwards.
        for (int i = 0; i < 5; ++i) {
            if (this.moveId == Palette.attackCounters[i * 2]) {
                // a quick follow-up to a matching move skips ahead in the animation
                if (this.ticksSinceAttack <= 7 && (Palette.comboOpeners[i * 2] == this.lastMove || Palette.comboOpeners[i * 2 + 1] == this.lastMove)) {
                    skip = 2;
                    this.quickFollowUp = 1;
                }
                this.attackResult = 0;
                this.ticksSinceAttack = 0;
                break;
            }
        }
        this.moveFrames = this.spriteAnim.frameInfos[this.moveId].data;
        this.currentFrame = (byte)(startFrame + skip);
        // animDirection holds the start frame rather than Byte.MAX_VALUE, so update keeps
        // advancing frames.
        this.animDirection = startFrame;
        this.animTimer = 1;
        int dx = 0;
        int dy = 0;
        // Frames startFrame through startFrame+skip are added up, so at least one frame's offset is
        // always applied.
        for (int j = 0; j < skip + 1; ++j) {
            dx += this.moveFrames[(startFrame + j) * 4 + 1];
            dy += this.moveFrames[(startFrame + j) * 4 + 2];
        }
        byte exitDx = this.spriteAnim.frameInfos[moveId2].exitDx;
        byte exitDy = this.spriteAnim.frameInfos[moveId2].exitDy;
        for (int k = 0; k < 4; ++k) {
            if (this.moveId == Palette.transitionMoves[k * 2 + 1]) {
                exitDx = 0;
                exitDy = 0;
                break;
            }
        }
        // Example: startFrame 0, skip 2, frame dx values 1, 2 and 3 and exitDx 1 give moveX 7,
        // which is applied as -70 units when facing 1.
        int moveX = dx + exitDx;
        int moveY = dy + exitDy;
        if (this.facing != 0) {
            moveX = -moveX;
        }
        this.tryMove(moveX * 10, moveY * 10);
        this.animEnd = false;
    }
    
    /**
     * Clears any queued follow-up move. Side 0 then picks its move in executeNext, and side 1
     * plays its targetMove through enterState.
     */
    private void startNewAction() {
        this.nextMove = Byte.MAX_VALUE;
        if (this.side == 0) {
            this.executeNext();
        }
        else {
            this.enterState();
        }
    }
    
    /**
     * Maps nextState to a move for side 0, choosing from facing, the current and previous state
     * and FightCanvas.doubleTapped, then records the state change.
     */
    private void executeNext() {
        byte startFrame = this.currentFrame;
        switch (this.nextState) {
            case 0: {
                this.onReset();
                break;
            }
            case 1: {
                // A walk keeps its current frame only when prevState already equals the requested
                // walk and the frame is below 4; otherwise it restarts at frame 0.
                if (this.prevState != this.nextState || startFrame >= 4) {
                    startFrame = 0;
                }
                // Which of moves 1 and 2 a walk plays depends on both state and facing: state 1
                // facing 0 and state 2 facing 1 both play move 1.
                if (this.facing == 0) {
                    this.jumpToThisAnim(1, startFrame, (byte)0);
                    break;
                }
                this.jumpToThisAnim(2, startFrame, (byte)0);
                break;
            }
            case 2: {
                if (this.prevState != this.nextState || startFrame >= 4) {
                    startFrame = 0;
                }
                if (this.facing == 1) {
                    this.jumpToThisAnim(1, startFrame, (byte)0);
                    break;
                }
                this.jumpToThisAnim(2, startFrame, (byte)0);
                break;
            }
            case 3: {
                if (this.moveState == 1 || (this.prevState == 1 && FightCanvas.doubleTapped)) {
                    if (this.facing == 0) {
                        this.jumpToThisAnim(4, (byte)0, (byte)0);
                        break;
                    }
                    this.jumpToThisAnim(16, (byte)0, (byte)0);
                    break;
                }
                else if (this.moveState == 2 || (this.prevState == 2 && FightCanvas.doubleTapped)) {
                    if (this.facing == 1) {
                        this.jumpToThisAnim(4, (byte)0, (byte)0);
                        break;
                    }
                    this.jumpToThisAnim(16, (byte)0, (byte)0);
                    break;
                }
                else {
                    if (this.moveId != 6) {
                        this.jumpToThisAnim(6, (byte)0, (byte)0);
                        break;
                    }
                    break;
                }
            }
            case 4: {
                this.jumpToThisAnim(14, (byte)0, (byte)0);
                break;
            }
            case 5: {
                // An attack from state 3 or 4 starts one frame past the current frame, capped so
                // it starts no later than frame 4. After a finished animation it starts at frame
                // 1.
                if (this.animEnd) {
                    startFrame = 0;
                }
                if (startFrame > 3) {
                    startFrame = 3;
                }
                if (this.moveState == 3 || (this.prevState == 3 && FightCanvas.doubleTapped)) {
                    this.jumpToThisAnim(19, (byte)(startFrame + 1), (byte)0);
                }
                else if (this.moveState == 4 || this.prevState == 4) {
                    this.jumpToThisAnim(7, (byte)(startFrame + 1), (byte)0);
                }
                else if (this.moveState == 1 || (this.prevState == 1 && FightCanvas.doubleTapped)) {
                    if (this.facing == 1) {
                        this.jumpToThisAnim(17, (byte)0, (byte)0);
                    }
                    else {
                        this.jumpToThisAnim(3, (byte)0, (byte)0);
                    }
                }
                else if (this.moveState == 2 || (this.prevState == 2 && FightCanvas.doubleTapped)) {
                    if (this.facing == 0) {
                        this.jumpToThisAnim(17, (byte)0, (byte)0);
                    }
                    else {
                        this.jumpToThisAnim(3, (byte)0, (byte)0);
                    }
                }
                else {
                    this.jumpToThisAnim(5, (byte)0, (byte)0);
                }
                // track the last two attacks and count repeats of the same one
                if (this.moveId == this.lastMove) {
                    if (this.repeatCount < 5) {
                        ++this.repeatCount;
                    }
                    break;
                }
                // Example: with lastMove 3 and prevMove 5, starting 5 swaps the two and keeps
                // repeatCount. Starting 17 makes prevMove 3 and lastMove 17, and sets repeatCount
                // to 0. Starting 3 again raises repeatCount, up to 5.
                if (this.moveId == this.prevMove) {
                    final byte swap = this.lastMove;
                    this.lastMove = this.prevMove;
                    this.prevMove = swap;
                    break;
                }
                this.repeatCount = 0;
                this.prevMove = this.lastMove;
                this.lastMove = (byte)this.moveId;
                break;
            }
            case 6: {
                this.startCounter();
                break;
            }
            case 8: {
                this.jumpToThisAnim(this.targetMove, (byte)0, (byte)0);
                break;
            }
            case 9: {
                this.jumpToThisAnim(this.targetMove, (byte)0, (byte)0);
                break;
            }
            case 10: {
                this.jumpToThisAnim(20, (byte)0, (byte)0);
                break;
            }
        }
        // A hit taken while walking sets nextState back to that walk, so the walk resumes after
        // the hit reaction. Any other change simply moves nextState into moveState.
        if (this.nextState == 8 && (this.moveState == 1 || this.moveState == 2)) {
            this.prevState = this.moveState;
            this.moveState = this.nextState;
            this.nextState = this.prevState;
        }
        else {
            this.prevState = this.moveState;
            this.moveState = this.nextState;
        }
    }
    
    /**
     * Picks the counter move that matches the opponent's attack. When the counter animation is
     * longer than what is left of the attack, it skips frames so both end together; counterAligned
     * marks that this was done.
     */
    private void startCounter() {
        // attackCounters[1] is the fallback when the opponent's move is not listed.
        int counterMove = Palette.attackCounters[1];
        byte skip = 0;
        this.counterAligned = 0;
        for (int i = 0; i < 5; ++i) {
            if (this.opponent.moveId == Palette.attackCounters[i * 2]) {
                counterMove = Palette.attackCounters[i * 2 + 1];
                // Example: the opponent's move has 10 frames and is on frame 5, so 4 frames
                // remain; a 7-frame counter then gets skip 7 - 4 - 1 = 2. A counter no longer than
                // the remaining frames starts at frame 0 and leaves counterAligned at 0.
                final int framesLeft = this.opponent.spriteAnim.frameInfos[this.opponent.moveId].frameCount - (this.opponent.getCurrentFrame() + 1);
                final int frameCount = this.spriteAnim.frameInfos[counterMove].frameCount;
                if (frameCount > framesLeft) {
                    skip = (byte)(frameCount - framesLeft - 1);
                    this.counterAligned = 1;
                    break;
                }
                break;
            }
        }
        this.jumpToThisAnim(counterMove, (byte)0, skip);
    }
    
    /**
     * While the counter is not yet aligned and the opponent is attacking, the remaining lunge is
     * applied and the counter is chosen again against that attack.
     */
    public void counterCheck() {
        if (this.moveState == 6 && this.counterAligned == 0) {
            if (this.opponent.moveState == 5) {
                this.tryAttackWithLunge();
                this.startCounter();
            }
        }
    }
    
    /**
     * Side 1's counter plays targetMove. It skips frameCount - framesLeft frames when the counter
     * is at least as long as what remains and at least one frame remains. Example: 4 frames left
     * and a 6-frame counter give skip 2.
     */
    private void startTargetCounter() {
        byte skip = 0;
        final int framesLeft = this.opponent.spriteAnim.frameInfos[this.opponent.moveId].frameCount - (this.opponent.getCurrentFrame() + 1);
        final int frameCount = this.spriteAnim.frameInfos[this.targetMove].frameCount;
        if (frameCount >= framesLeft && framesLeft != 0) {
            skip = (byte)(frameCount - framesLeft);
        }
        this.jumpToThisAnim(this.targetMove, (byte)0, skip);
    }
    
    /**
     * Side 1's state entry: idle goes through onReset, state 6 goes through startTargetCounter,
     * and every other state plays targetMove.
     */
    private void enterState() {
        if (this.nextState == 0) {
            this.onReset();
        }
        else if (this.nextState == 6) {
            this.startTargetCounter();
        }
        else {
            this.jumpToThisAnim(this.targetMove, (byte)0, (byte)0);
        }
        this.prevState = this.moveState;
        this.moveState = this.nextState;
    }
    
    /**
     * Some moves in transitionMoves need a transition move first; nextMove 0 queues the idle move
     * to run once that transition ends.
     */
    private void onReset() {
        byte moveId = 0;
        // Even entries name the current move, and the odd entry after each one names its
        // transition; jumpToThisAnim gives these transition moves no exit offset.
        for (int i = 0; i < 4; ++i) {
            if (this.moveId == Palette.transitionMoves[i * 2]) {
                moveId = Palette.transitionMoves[i * 2 + 1];
                this.nextMove = 0;
                break;
            }
        }
        this.jumpToThisAnim(moveId, (byte)0, (byte)0);
    }
    
    /**
     * Runs from update when a move ends with nextMove queued. All three state fields become 0
     * before the queued move starts, and nextMove is cleared afterwards.
     */
    private void onFinishTransition() {
        this.moveState = 0;
        this.nextState = 0;
        this.prevState = 0;
        this.jumpToThisAnim(this.nextMove, (byte)0, (byte)0);
        this.nextMove = Byte.MAX_VALUE;
    }
    
    /**
     * When move 4 reaches frame 5 with an attack queued, it steps back to frame 4 so that the
     * lunge sum starts at frame 5. It then starts move 19 at frame 3 (frame 0 plus skip 3) in
     * state 5. Returning true stops update from handling that frame any further.
     */
    private boolean onFinishJump() {
        boolean jumped = false;
        if (this.moveId == 4 && this.currentFrame == 5 && this.nextState == 5) {
            --this.currentFrame;
            this.tryAttackWithLunge();
            this.jumpToThisAnim(19, (byte)0, (byte)3);
            this.prevState = this.moveState;
            this.moveState = this.nextState;
            jumped = true;
        }
        return jumped;
    }
    
    /**
     * Runs after each frame advance. Past the last frame, it holds the last frame, sets animEnd
     * and copies the move's loopMode into animDirection. It then decides what follows: a finished
     * attack or counter freezes briefly through enterHitStun, and other moves may be sent back to
     * idle.
     */
    private void checkFrameBounds() {
        this.animEnd = false;
        if (this.currentFrame >= this.spriteAnim.frameInfos[this.moveId].frameCount) {
            // 127 marks an animation that does not loop
            this.animDirection = this.spriteAnim.frameInfos[this.moveId].loopMode;
            --this.currentFrame;
            this.animEnd = true;
            if (this.side == 1) {
                if (this.moveState == 5) {
                    byte duration = 1;
                    if (this.attackResult != 0) {
                        // For side 1 the recovery time depends on quickRecovery: 2 ticks with
                        // quickRecovery 0, 1 tick with quickRecovery 1.
                        duration = (byte)(2 - this.quickRecovery);
                    }
                    this.enterHitStun(duration);
                }
                else if (this.moveState == 6) {
                    this.enterHitStun(2 - this.quickRecovery);
                }
                else if (this.moveState != 9 && this.moveState != 10 && this.animDirection == Byte.MAX_VALUE) {
                    // Side 1 returns to idle when a non-looping move ends outside states 9 and 10,
                    // even if another state is queued.
                    this.nextState = 0;
                }
            }
            else if (this.moveState == 5) {
                // Side 0 freezes for 1 tick when the attack never resolved, and for 2 ticks when
                // attackTest recorded a result.
                int stateDuration = 1;
                if (this.attackResult != 0) {
                    stateDuration = 2;
                }
                this.enterHitStun(stateDuration);
            }
            else if (this.moveState == 6) {
                this.enterHitStun(2);
                // Resets the alignment flag before the next counter.
                this.counterAligned = 0;
            }
            else if (this.moveId == 14 || this.moveState == 9 || this.moveState == 10 || this.animDirection != Byte.MAX_VALUE || this.moveState != this.nextState) {
                // Side 0 holds for move 14, states 9 and 10, looping moves and queued states,
                // except that an attack queued when move 6 ends is replaced with idle.
                if (this.moveId == 6 && this.nextState == 5) {
                    this.nextState = 0;
                }
            }
            else {
                this.nextState = 0;
            }
            // A looping move restarts at frame 0 instead of holding its last frame.
            if (this.animDirection != Byte.MAX_VALUE) {
                this.currentFrame = 0;
            }
        }
    }
}
