package Elvetec.Fight;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The state and hit rules of Fighter, on two fighters with the MIDlet's sprites and tables. */
public class FighterTest {
    private Fighter fighter;
    private Fighter opponent;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
    }

    @Before
    public void standFacingEachOther() {
        // New fighters for each test, so state set by one test does not carry into the next.
        fighter = new Fighter((byte) 0);
        opponent = new Fighter((byte) 1);
        // Uses FightCanvas.fighterSprites, which only exist once the started MIDlet has loaded
        // them.
        fighter.setSprites();
        opponent.setSprites();
        fighter.initialize((byte) 0, 40, 61, opponent);
        opponent.initialize((byte) 1, 70, 61, fighter);
    }

    @Test
    public void canStateChangeLetsOnlyTheAllowedStatesCutIn() {
        // State 8 with move 18 is the hit state. Cases below use 3 with move 6 for a jump and 5
        // with move 5 for an attack.
        fighter.moveState = 8;
        fighter.moveId = 18;
        assertTrue(fighter.canStateChange((byte) 9));
        // a hit does not land on a fighter already hit or jumping
        assertFalse(fighter.canStateChange((byte) 8));
        fighter.moveState = 3;
        fighter.moveId = 6;
        assertFalse(fighter.canStateChange((byte) 8));
        assertFalse(fighter.canStateChange((byte) 6));
        fighter.moveState = 0;
        fighter.moveId = 0;
        assertTrue(fighter.canStateChange((byte) 8));

        // a defence cuts into an attack, except move 19
        fighter.moveState = 5;
        fighter.moveId = 5;
        fighter.currentFrame = 2;
        assertTrue(fighter.canStateChange((byte) 6));
        fighter.moveId = 19;
        assertFalse(fighter.canStateChange((byte) 6));

        // out of a hit a walk resumes at once, and standing only after a walk
        fighter.moveState = 8;
        fighter.moveId = 18;
        fighter.currentFrame = 0;
        fighter.prevState = 0;
        assertTrue(fighter.canStateChange((byte) 2));
        assertFalse(fighter.canStateChange((byte) 0));
        fighter.prevState = 1;
        assertTrue(fighter.canStateChange((byte) 0));

        // a walk does not cut into an attack
        fighter.moveState = 5;
        fighter.moveId = 5;
        assertFalse(fighter.canStateChange((byte) 1));

        // anything else only in the move's interruptible frames: a jump takes one up to frame 2
        fighter.moveState = 3;
        fighter.moveId = 6;
        fighter.currentFrame = 2;
        assertTrue(fighter.canStateChange((byte) 5));
        fighter.currentFrame = 3;
        assertFalse(fighter.canStateChange((byte) 5));
    }

    /** The fighter at frame 4 of an attack; the opponent, at that distance, shows frame 0 of a move. */
    private void attack(int move, int distance, int opponentMove) {
        FrameInfo[] moves = FightCanvas.fighterSprites.frameInfos;
        fighter.moveState = 5;
        fighter.moveId = move;
        // The frames must belong to moveId, since the frame index is read against them.
        fighter.moveFrames = moves[move].data;
        fighter.currentFrame = 4;
        fighter.attackResult = 0;
        fighter.quickFollowUp = 0;
        fighter.bodyOffset = 8;
        fighter.setPosition(fighter.posX, fighter.posY);
        opponent.moveState = 6;
        opponent.moveId = opponentMove;
        opponent.moveFrames = moves[opponentMove].data;
        opponent.currentFrame = 0;
        // 280 is the hp a fighter has at the start of a round, so the damage is read as 280 minus
        // hp.
        opponent.hp = 280;
        opponent.bodyOffset = 8;
        opponent.setPosition(fighter.posX + distance, opponent.posY);
    }

    @Test
    public void attackTestMissesOutOfReachAndResolvesOncePerMove() {
        // Frame 3 is before the hitting frame 4, so nothing is resolved yet.
        attack(5, 300, 0);
        fighter.currentFrame = 3;
        assertEquals(0, fighter.attackTest());

        // 3 is a miss at this distance, and it leaves hp unchanged.
        attack(5, 501, 0);
        assertEquals(3, fighter.attackTest());
        assertEquals(280, opponent.hp);
        // Once the move has a result, a second test in the same move returns 0.
        assertEquals(0, fighter.attackTest());
    }

    @Test
    public void attackTestBlocksOnlyInTheMatchingCounter() {
        // move 5 against frame 22 of its counter, move 8
        attack(5, 300, 8);
        // 1 is a block: it still costs 2 hp, 280 to 278, and puts the hit effect at y 800.
        assertEquals(1, fighter.attackTest());
        assertEquals(278, opponent.hp);
        assertEquals(800, fighter.hitEffectY);

        // move 3 against frame 17, a guarding frame, shown by move 4 and not by the counter 10
        attack(3, 300, 4);
        // 2 is a hit, and it throws the opponent into the hit state 8.
        assertEquals(2, fighter.attackTest());
        assertEquals(8, opponent.moveState);
    }

    @Test
    public void attackTestDamageIsBaseTimesStrengthDoubledForMoves3And17() {
        attack(5, 500, 0);
        assertEquals(2, fighter.attackTest());
        assertEquals(270, opponent.hp);

        attack(3, 300, 4);
        fighter.attackTest();
        // Integer arithmetic: 20 * 127 / 100 = 25, doubled to 50, so hp ends at 230.
        assertEquals(280 - 2 * (20 * 127 / 100), opponent.hp);

        // not after a quick follow-up
        attack(3, 300, 4);
        fighter.quickFollowUp = 1;
        fighter.attackTest();
        // With quickFollowUp set, the damage is not doubled: 25, leaving 255.
        assertEquals(280 - 20 * 127 / 100, opponent.hp);
    }
}
