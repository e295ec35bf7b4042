/*
 * Drives the whole MIDlet through its screens in a fixed order, with one running instance and one
 * saved record store shared by all the tests. Many tests rely on state left by earlier ones:
 * test04 uses the fighters set up by test03's fight, test08 and test10 overwrite the table that
 * later tests read, and test90 saves, restarts and reads back. Screen helpers call showScreen and
 * then poll the Display until the new displayable appears. Fight helpers stop the canvas thread
 * and tick it by reflection, so hits and round changes happen in a fixed order. NAME_ASCENDING
 * gives numeric order through the two-digit prefixes.
 */
package Elvetec.Fight;

import static Elvetec.Fight.Emulator.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test a job of the MIDlet, in the order a player meets them; the first one finds the MIDlet
 * as it has just started.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainClassTest {
    /**
     * Prefix for comparing FightCanvas.screenSprite.resourcePath after each state change.
     */
    private static final String IMAGES = "/Elvetec/Fight/Images/";

    @BeforeClass
    public static void startMidlet() throws Exception {
        start();
    }

    private static MainClass game() {
        return MainClass.instance;
    }

    private static MainMenu menu() throws Exception {
        // Screen 6 is the main menu; the loop waits for the Display rather than taking the switch
        // as done when showScreen returns.
        game().showScreen((byte) 6);
        waitFor(() -> current() instanceof MainMenu);
        return (MainMenu) current();
    }

    private static void select(MainMenu menu, int position) {
        // Selecting and then sending SELECT_COMMAND acts like the user choosing the entry;
        // positions 1 to 4 open the screens checked in test02, and 0 starts a fight.
        menu.setSelectedIndex(position, true);
        menu.commandAction(List.SELECT_COMMAND, menu);
    }

    private static InfoScreen screen(int screenId) throws Exception {
        // Remembers the displayable shown before the switch, so an InfoScreen already on display
        // is not mistaken for the new one.
        Object before = current();
        game().showScreen((byte) screenId);
        waitFor(() -> current() != before && current() instanceof InfoScreen);
        return (InfoScreen) current();
    }

    private static void ok(InfoScreen screen) {
        screen.commandAction(new Command("Ok", Command.BACK, 0), screen);
    }

    private static int stateTicks(FightCanvas canvas) throws Exception {
        // The field is an int, so the reflective read comes back as Integer.
        return (Integer) get(canvas, "stateTicks");
    }

    /** Play the Game from the menu, ticked by the test into the first round past "Get Ready!". */
    private static FightCanvas fight() throws Exception {
        select(menu(), 0);
        FightCanvas canvas = FightCanvas.instance;
        stopLoop(canvas);
        // Needs both gameState 2 and more than 20 ticks in it; 40 ticks bound the whole wait.
        tickUntil(canvas, 40, () -> gameState(canvas) == 2 && stateTicks(canvas) > 20);
        return canvas;
    }

    /**
     * The player attacks from standing (move 5, hitting at its frame 4) with the computer 30 pixels
     * away, held in the given counter move: 8 blocks move 5, 10 does not.
     */
    private static void attackInto(FightCanvas canvas, int counterMove) throws Exception {
        Fighter player = FightCanvas.fighterOne;
        Fighter computer = FightCanvas.fighterTwo;
        // Waits until the player stands in state 0 and the computer is in state 2 or lower, so
        // neither fighter is deep in another move when the attack starts.
        tickUntil(canvas, 100, () -> player.moveState == 0 && computer.moveState <= 2);
        // An offset of 300 is the distance at which FighterTest shows move 5 landing at frame 4;
        // at 501 the opponent's hp stays unchanged.
        computer.setPosition(player.posX + 300, computer.posY);
        set(canvas, "aiWaitTicks", (byte) 10);
        canvas.keyPressed(Canvas.KEY_NUM1);
        call(canvas, "tick");
        // The counter is forced only after the tick that takes the key, so the computer holds it
        // when the player's frame 4 is tested.
        computer.requestStateChange((byte) 6, (byte) counterMove);
    }

    /** Checks the high-score rows of the saved record; returns the record at the fields after them. */
    private static DataInputStream savedTable(String first, String second, String third,
            int firstScore, int secondScore, int thirdScore) throws Exception {
        // After these rows, test07 and test09 read on to an int skill level and then booleans for
        // sound and vibration.
        DataInputStream record = savedRecord();
        assertEquals(first, record.readUTF());
        assertEquals(second, record.readUTF());
        assertEquals(third, record.readUTF());
        assertEquals(firstScore, record.readInt());
        assertEquals(secondScore, record.readInt());
        assertEquals(thirdScore, record.readInt());
        return record;
    }

    /** A key press in the pause menu is read one tick after the tick that takes it. */
    private static void pauseKey(FightCanvas canvas, int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        call(canvas, "tick");
        call(canvas, "tick");
    }

    @Test
    public void test01StartLoadsTheDataAndOpensTheMenuAfterTheCopyright() throws Exception {
        // 78 frames per fighter; frame 56 of one set is 56x75 and frame 77 of the other is 80x52,
        // at two pixels per byte.
        assertEquals(28, MainClass.palettes.length);
        assertEquals(0, MainClass.palettes[18][0]);
        assertEquals(0xf0101010, MainClass.palettes[18][1]);
        FrameLoader2 sprites = FightCanvas.fighterSprites;
        assertEquals(78, sprites.obiFrames.length);
        assertEquals(78, sprites.maulFrames.length);
        assertEquals(56 * 75 / 2, sprites.obiFrames[56].length);
        assertEquals(80 * 52 / 2, sprites.maulFrames[77].length);
        // 127 is the strength that FighterTest uses in its damage sum, 20*127/100.
        assertEquals(127, FightCanvas.attackUpTable[25]);
        assertEquals(127, FightCanvas.attackJumpTable[17]);
        assertEquals(127, FightCanvas.attackDownTable[55]);
        assertEquals(127, FightCanvas.attackBackTable[22]);
        assertEquals(100, FightCanvas.attackBackTable[17]);

        // Defaults: three "***" names with 4000, 2000 and 1000, skill 0, and sound and vibration
        // both on.
        DataInputStream record = savedTable("***", "***", "***", 4000, 2000, 1000);
        assertEquals(0, record.readInt());
        assertTrue(record.readBoolean());
        assertTrue(record.readBoolean());

        FightCanvas canvas = FightCanvas.instance;
        // Up to three presses of 5, each waited on until the canvas clears skipRequested, bring
        // the game to screen 7.
        for (int press = 0; press < 3 && game().screenId != 7; press++) {
            canvas.keyPressed(Canvas.KEY_NUM5);
            waitFor(() -> !(Boolean) get(canvas, "skipRequested"));
        }
        assertEquals(7, game().screenId);
        waitFor(() -> current() instanceof InfoScreen);
        InfoScreen copyright = (InfoScreen) current();
        assertEquals("Copyright", copyright.getTitle());

        ok(copyright);
        // screenId changes as soon as Ok is handled, while the menu itself is waited for.
        assertEquals(6, game().screenId);
        waitFor(() -> current() instanceof MainMenu);
        assertEquals("Lightsaber", current().getTitle());
    }

    @Test
    public void test02MenuOpensTheScreenOfEachPosition() throws Exception {
        String[] titles = {"Instructions", "Skill Level", "High Score", "Options"};
        // Position 0 comes last because it starts a fight whose loop must then be stopped.
        for (int position = 1; position <= 4; position++) {
            select(menu(), position);
            assertEquals(position, game().screenId);
            waitFor(() -> current() instanceof InfoScreen);
            assertEquals(titles[position - 1], current().getTitle());
        }
        select(menu(), 0);
        assertEquals(0, game().screenId);
        waitFor(() -> current() instanceof FightCanvas);
        stopLoop(FightCanvas.instance);
    }

    @Test
    public void test03FightHitsKnockoutsScoresAndGameOver() throws Exception {
        // Skill level 0, which test04 shows gives the computer skill 0.
        game().skillLevel = 0;
        select(menu(), 0);
        FightCanvas canvas = FightCanvas.instance;
        stopLoop(canvas);
        // Before any tick the canvas is in state 1, showing the stage image.
        assertEquals(1, gameState(canvas));
        assertEquals(IMAGES + "stage.png", FightCanvas.screenSprite.resourcePath);
        tickUntil(canvas, 40, () -> gameState(canvas) == 2 && stateTicks(canvas) > 20);
        Fighter player = FightCanvas.fighterOne;
        Fighter computer = FightCanvas.fighterTwo;
        assertEquals(280, player.hp);
        assertEquals(280, computer.hp);

        // Move 10 does not block move 5, so the hit costs 10 hp, 280 to 270.
        attackInto(canvas, 10);
        tickUntil(canvas, 5, () -> player.attackResult != 0);
        assertEquals(270, computer.hp);
        assertTrue((Boolean) get(canvas, "bloodActive"));

        attackInto(canvas, 10);
        // With 10 hp left the next hit is a knockout; the player's full hp yields perfectFlag 1,
        // and the score rises by 1000 plus 10 for each tick under 1000, e.g. 8000 at 300 ticks.
        computer.hp = 10;
        player.hp = 280;
        int score = game().score;
        tickUntil(canvas, 100, () -> player.status == 1);
        assertEquals(1, player.roundsWon);
        assertEquals(1, ((Byte) get(canvas, "perfectFlag")).intValue());
        assertEquals(score + 1000 + (1000 - stateTicks(canvas)) * 10, game().score);
        tickUntil(canvas, 100, () -> gameState(canvas) == 4);
        assertEquals(IMAGES + "you_win.png", FightCanvas.screenSprite.resourcePath);
        // Round 2 begins with the computer's hp restored to 280.
        tickUntil(canvas, 100, () -> gameState(canvas) == 2);
        assertEquals(2, ((Byte) get(canvas, "round")).intValue());
        assertEquals(280, computer.hp);

        // the computer wins the next two rounds
        player.hp = 1;
        // At 1 hp any hit ends the round; 5000 ticks bound how long the computer takes to land
        // one.
        tickUntil(canvas, 5000, () -> gameState(canvas) == 4);
        assertEquals(0, player.status);
        assertEquals(1, computer.roundsWon);
        assertEquals(IMAGES + "you_lose.png", FightCanvas.screenSprite.resourcePath);
        tickUntil(canvas, 100, () -> gameState(canvas) == 2);
        player.hp = 1;
        // The computer's second round win ends the game in state 3.
        tickUntil(canvas, 5000, () -> gameState(canvas) == 3);
        assertEquals(IMAGES + "game_over.png", FightCanvas.screenSprite.resourcePath);

        // The score reaches the third high score, so 5 on game over leads to screen 5, the
        // new-record entry used in test10.
        assertTrue(game().score >= game().thirdScore);
        canvas.keyPressed(Canvas.KEY_NUM5);
        call(canvas, "tick");
        assertEquals(5, game().screenId);
    }

    @Test
    public void test04ComputerWalksInAttacksAndCounters() throws Exception {
        Fighter player = FightCanvas.fighterOne;
        Fighter computer = FightCanvas.fighterTwo;
        FightAi ai = FightCanvas.fightAi;
        // Fighters are placed 70 apart; at that distance decide starts a walk, state 2, and two
        // updates move the computer closer.
        player.initialize((byte) 0, 0, 84, computer);
        computer.initialize((byte) 1, 70, 84, player);
        ai.init(computer, player);
        ai.computeSkill((byte) 1, (byte) 1);
        ai.decide(0);
        assertEquals(2, computer.moveState);
        int far = computer.posX;
        computer.update();
        computer.update();
        assertTrue(computer.posX < far);

        // At 30 apart the same call starts an attack, state 5.
        computer.initialize((byte) 1, 30, 84, player);
        ai.decide(0);
        assertEquals(5, computer.moveState);

        // computeSkill(1, 1) at levels 0, 1 and 2 gives 0, 5 and 40; the loop leaves skillLevel at
        // 2 for the Expert check.
        int[] skill = new int[3];
        for (int level = 0; level < 3; level++) {
            game().skillLevel = level;
            ai.computeSkill((byte) 1, (byte) 1);
            skill[level] = (Integer) get(ai, "skill");
        }
        assertArrayEquals(new int[]{0, 5, 40}, skill);

        // at full skill (Expert) the computer answers move 3 with move 7
        computer.initialize((byte) 1, 30, 84, player);
        ai.computeSkill((byte) 8, (byte) 1);
        // From state 1 an attack request gives move 3, where from standing it gives move 5.
        player.requestStateChange((byte) 1);
        player.requestStateChange((byte) 5);
        assertEquals(3, player.moveId);
        ai.decide(0);
        assertEquals(7, computer.moveId);
        // Resets the level so that later fights use skill 0 again.
        game().skillLevel = 0;
    }

    @Test
    public void test05PauseMenuContinuesOrLeavesTheFight() throws Exception {
        FightCanvas canvas = fight();
        // Opening the pause menu sets pauseState to -1.
        pauseKey(canvas, -4);
        assertEquals(-1, FightCanvas.pauseState);
        // the menu stands in the fight area below groundY, with Continue highlighted
        Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(screen.getGraphics());
        int[] pixel = new int[1];
        // The pixel 30 across and 61 below groundY lies in the highlighted Continue row; the mask
        // drops alpha.
        screen.getRGB(pixel, 0, 1, 30, (Integer) get(canvas, "groundY") + 61, 1, 1);
        assertEquals(0xff7f00, pixel[0] & 0xffffff);
        // 1 confirms the highlighted entry, so Continue returns to state 2.
        pauseKey(canvas, Canvas.KEY_NUM1);
        assertEquals(0, FightCanvas.pauseState);
        assertEquals(2, gameState(canvas));

        pauseKey(canvas, -4);
        // 8 moves the highlight to entry 1, and confirming it leaves for the menu, screen 6.
        pauseKey(canvas, Canvas.KEY_NUM8);
        assertEquals(1, FightCanvas.pauseSelection);
        pauseKey(canvas, Canvas.KEY_NUM1);
        assertEquals(6, game().screenId);
    }

    @Test
    public void test06InstructionsGoBackToTheMenu() throws Exception {
        InfoScreen instructions = screen(1);
        assertEquals("Instructions", instructions.getTitle());
        // The instructions screen holds two items.
        assertEquals(2, instructions.size());
        ok(instructions);
        assertEquals(6, game().screenId);
    }

    @Test
    public void test07ExpertSkillIsSaved() throws Exception {
        InfoScreen skill = screen(2);
        // Index 2 is Expert; its int is saved after the three names and three scores, 12 bytes on.
        skill.skillChoice.setSelectedIndex(2, true);
        ok(skill);
        assertEquals(2, game().skillLevel);
        DataInputStream record = savedRecord();
        record.readUTF();
        record.readUTF();
        record.readUTF();
        record.skipBytes(12);
        assertEquals(2, record.readInt());
        assertEquals(6, game().screenId);
    }

    @Test
    public void test08HighScoresShowTheTableAndClearIt() throws Exception {
        // The padded name is shown as stored; each row is rank, º, name, ---, score and a newline.
        game().firstScoreName = "AAA   ";
        game().firstScore = 9000;
        InfoScreen scores = screen(3);
        assertEquals(3, scores.size());
        assertEquals("1\u00BA. AAA   ---9000\n", ((StringItem) scores.get(0)).getText());
        assertEquals("2\u00BA. ***---2000\n", ((StringItem) scores.get(1)).getText());
        assertEquals("3\u00BA. ***---1000\n", ((StringItem) scores.get(2)).getText());

        // Clear restores the default table and shows a new screen, so the wait is for the
        // displayable to change.
        scores.commandAction(new Command("Clear", Command.OK, 1), scores);
        waitFor(() -> current() != scores);
        assertEquals("1\u00BA. ***---4000\n", ((StringItem) ((InfoScreen) current()).get(0)).getText());
        savedTable("***", "***", "***", 4000, 2000, 1000);
    }

    @Test
    public void test09OptionsSwitchSoundAndVibration() throws Exception {
        InfoScreen options = screen(4);
        // Entry 0 off and entry 1 on set sound off and vibration on; both booleans follow the
        // skill int, 16 bytes after the names.
        options.optionChoice.setSelectedIndex(0, false);
        options.optionChoice.setSelectedIndex(1, true);
        ok(options);
        assertFalse(game().soundOn);
        assertTrue(game().vibrateOn);
        DataInputStream record = savedRecord();
        record.readUTF();
        record.readUTF();
        record.readUTF();
        record.skipBytes(16);
        assertFalse(record.readBoolean());
        assertTrue(record.readBoolean());

        FightCanvas canvas = fight();
        Fighter player = FightCanvas.fighterOne;
        Fighter computer = FightCanvas.fighterTwo;
        // With sound off, the blocked hit costs 2 hp, 280 to 278, and sets no music.
        MainClass.currentMusic = null;
        attackInto(canvas, 8);
        tickUntil(canvas, 5, () -> player.attackResult != 0);
        assertEquals(278, computer.hp);
        assertNull(MainClass.currentMusic);

        // With both vibration fields zeroed, an unblocked hit sets pendingVibration, and the next
        // tick turns it into a duration of 150.
        FightCanvas.lastVibrateTime = 0;
        FightCanvas.vibrateDuration = 0;
        attackInto(canvas, 10);
        tickUntil(canvas, 10, () -> Fighter.pendingVibration != 0);
        call(canvas, "tick");
        assertEquals(0, Fighter.pendingVibration);
        assertEquals(150, FightCanvas.vibrateDuration);

        // With sound on, the same blocked hit sets sparkSound; switchScreen(6) then leaves the
        // fight.
        game().soundOn = true;
        attackInto(canvas, 8);
        tickUntil(canvas, 5, () -> player.attackResult != 0);
        assertSame(FightCanvas.sparkSound, MainClass.currentMusic);
        canvas.switchScreen((byte) 6);
    }

    @Test
    public void test10NewRecordGoesInAtItsRank() throws Exception {
        game().firstScoreName = "AAA";
        game().secondScoreName = "BBB";
        game().thirdScoreName = "CCC";
        game().firstScore = 4000;
        game().secondScore = 2000;
        game().thirdScore = 1000;
        // 3000 falls between 4000 and 2000, so the new name goes second, BBB drops to third and
        // CCC leaves the table.
        game().score = 3000;
        InfoScreen newRecord = screen(5);
        newRecord.nameField.setString("ABC");
        ok(newRecord);
        assertEquals(3, game().screenId);
        // The entered name is saved padded with spaces to six characters, "ABC" to "ABC   ".
        savedTable("AAA", "ABC   ", "BBB", 4000, 3000, 2000);
    }

    @Test
    public void test11RoundEndAdvancesStagesAndEndsTheGame() throws Exception {
        FightCanvas canvas = fight();
        Fighter player = FightCanvas.fighterOne;
        Fighter computer = FightCanvas.fighterTwo;

        // Traced cases: a win at 1-0 stays on stage 1 for round 2; a win at 2-1 moves to stage 2,
        // round 1, with wins reset; a loss at 1-1 plays another round; a loss at 1-2 ends in state
        // 3 and returns to stage 1.
        endRound(canvas, 1, 1, 0);
        assertEquals(1, gameState(canvas));
        assertEquals(1, ((Byte) get(canvas, "stage")).intValue());
        assertEquals(2, ((Byte) get(canvas, "round")).intValue());

        endRound(canvas, 1, 2, 1);
        assertEquals(1, gameState(canvas));
        assertEquals(2, ((Byte) get(canvas, "stage")).intValue());
        assertEquals(1, ((Byte) get(canvas, "round")).intValue());
        assertEquals(0, player.roundsWon + computer.roundsWon);

        endRound(canvas, 0, 1, 1);
        assertEquals(1, gameState(canvas));
        assertEquals(2, ((Byte) get(canvas, "stage")).intValue());

        endRound(canvas, 0, 1, 2);
        assertEquals(3, gameState(canvas));
        assertEquals(1, ((Byte) get(canvas, "stage")).intValue());
        assertEquals(0, player.roundsWon + computer.roundsWon);

        set(canvas, "stage", (byte) 8);
        endRound(canvas, 1, 2, 0);
        assertEquals(7, gameState(canvas));
    }

    private static void endRound(FightCanvas canvas, int status, int playerPose, int computerPose) throws Exception {
        set(canvas, "gameState", (byte) 4);
        FightCanvas.fighterOne.status = (byte) status;
        FightCanvas.fighterOne.roundsWon = (byte) playerPose;
        FightCanvas.fighterTwo.roundsWon = (byte) computerPose;
        call(canvas, "changeState", Byte.MAX_VALUE);
    }

    @Test
    public void test90SavedRecordIsReadOnTheNextStart() throws Exception {
        game().firstScoreName = "XYZ";
        game().thirdScore = 1234;
        game().skillLevel = 1;
        game().soundOn = false;
        game().vibrateOn = true;
        // Saves, then overwrites each field, so the asserts pass only if startApp reads the record
        // back.
        game().saveHighScore((byte) 0);
        game().firstScoreName = null;
        game().thirdScore = 0;
        game().skillLevel = 0;
        game().soundOn = true;
        game().vibrateOn = false;

        set(game(), "initialized", false);
        game().startApp();
        stopLoop(FightCanvas.instance);
        assertEquals("XYZ", game().firstScoreName);
        assertEquals(1234, game().thirdScore);
        assertEquals(1, game().skillLevel);
        assertFalse(game().soundOn);
        assertTrue(game().vibrateOn);
    }

    @Test
    public void test99ExitEndsTheMidlet() throws Exception {
        MainClass game = game();
        select(menu(), 0);
        stopLoop(FightCanvas.instance);
        MainMenu menu = menu();
        menu.commandAction(new Command("Exit", Command.EXIT, 2), menu);
        // Exit clears MainClass.instance; restoring it keeps Emulator.start in a later test class
        // from launching a second emulator.
        assertNull(MainClass.instance);
        MainClass.instance = game;
    }
}
