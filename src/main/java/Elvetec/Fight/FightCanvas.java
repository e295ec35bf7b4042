/*
 * Runs a one-on-one fighting game on a MIDP canvas. A loop calls tick about every 125 ms and then
 * repaints. The loop starts on a new thread and then re-queues itself through
 * Display.callSerially. tick drives a byte-coded state machine: title 6, intro 0, stage screen 1,
 * fighting 2, round result 4, game over 3 and ending 7. Key callbacks only record keys in static
 * fields or ask fighterOne for a new state; tick acts on them on the loop thread. Fighters,
 * assets, fightAi and key bindings sit in public static fields shared with other classes, and
 * changeState reloads the full-screen image for each new state.
 */
package Elvetec.Fight;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game's display and logic; it's the center of the game
 */
public class FightCanvas extends Canvas implements Runnable, Palette {

    // Devuelve si el hilo está activo o no
    public static boolean looping = false;

    /**
     * Widths in pixels of the plain (drawnLeft) and mirrored (drawnRight) background strips drawn
     * in the last fighting frame.
     */
    int drawnRight;
    int drawnLeft;
    /**
     * Milliseconds spent drawing both fighters in the last fighting frame, measured in paintGame.
     */
    int frameMillis;

    public static FrameLoader2 fighterSprites;


    /**
     * Stage background. loadStage sets its path per stage, and paintGame draws it twice side by
     * side, the second copy mirrored.
     */
    public static FrameLoader fondoSprite;//Fondo


    public static FrameLoader groundSprite;


    public static FrameLoader columnSprite;

    /**
     * resetRound copies the four starting x values into columnX each round; updateScroll then
     * moves columnX by 5 pixels per scroll speed unit.
     */
    public static short[] initialColumnX;  //coordenadas iniciales en "x"       
    public static short[] columnX;

    public static FrameLoader stageEndSprite;

    /**
     * Starting x of the two stage-end pieces, copied into stageEndX by resetRound; paintGame draws
     * the second piece mirrored.
     */
    public static short[] initialStageEndX;

    public static short[] stageEndX;

    public static Fighter fighterOne;

    public static Fighter fighterTwo;

    public static FrameLoader shadowSprite;

    public static FrameLoader hitSprite;


    public static FrameLoader bloodSprite;


    public static FrameLoader hudFrameSprite;

    public static FrameLoader effectSprite;


    public static FrameLoader roundCounterSprite;


    public static FrameLoader roundsWonSprite;

    public static FrameLoader screenSprite;

    public static FightAi fightAi;

    public static byte[] attackBackTable;
    public static byte[] attackUpTable;
    public static byte[] attackDownTable;
    public static byte[] attackJumpTable;
    public static byte[][] hitStrengthTables;
    /**
     * Key bindings set in initScreen. Digit keys are stored as their character codes, and arrow
     * keys as getKeyCode results cast to byte. keyPressed and keyReleased compare them after
     * promotion back to int.
     */
    public static byte keyWalkLeft;
    public static byte keyWalkRight;
    public static byte keyJump;
    public static byte keyDuck;
    public static byte keyLeft;
    public static byte keyRight;
    public static byte keyUp;
    public static byte keyDown;
    public static byte keyAttackOne;
    public static byte keyAttackTwo;
    public static byte keyDefenceOne;
    public static byte keyDefenceTwo;

    /**
     * Code of the walk key being held, or -1 when none; keyReleased clears it only when that same
     * key goes up.
     */
    public static int heldKey;
    /**
     * True when a fighting key press came within 3 ticks of the previous one; keyPressed sets it
     * on every accepted press.
     */
    public static boolean doubleTapped;

    public static String introMusic;
    public static String titleMusic;
    public static String sparkSound;
    public static String painSound;

    /**
     * Times when the title and intro music started, used by tick to time those screens.
     */
    public static long trackStart;
    public static long introStart;

    /**
     * Palette index chosen by loadStage from Palette.stagePalettes for the current stage.
     */
    public static byte bgPaletteIndex;
    public static int[] maulColours;
    public static int[] obiColours;


    /**
     * 0 while the game runs. updatePauseInput sets it to -1 when the menu key is seen, and any
     * non-zero value counts as paused.
     */
    public static int pauseState;
    /**
     * Key code that opens the pause menu and also confirms a choice in it; set in initScreen.
     */
    public static byte menuKeyCode;
    /**
     * lastKey is written by keyPressed. updatePauseInput moves it into prevKey and clears it each
     * tick, so pause handling reads keys one tick after they arrive.
     */
    public static int lastKey;
    public static int prevKey;
    /**
     * Highlighted pause menu row: 0 is Continue, 1 is Menu.
     */
    public static int pauseSelection;
    /**
     * groundY is the top of the play area, with the banner strip above it. hudY is where
     * full-screen images are drawn; both are set in initScreen.
     */
    public static int groundY;
    public static int hudY;
    /**
     * Cleared by hideNotify and changeState so that the next paint redraws the banner strip above
     * groundY; paintGame sets it after drawing.
     */
    public static boolean bannerDrawn = false;

    public static Image banner;

    // Reference to the current instance
    public static FightCanvas instance;



    private int width;

    private int height;

    /**
     * Scroll position of the scene. resetRound sets it to -200, and updateScroll keeps it inside
     * -450 to -5.
     */
    private int scrollX; //x de desplazamiento

    /**
     * x at which the left background copy is drawn, always scrollX + 32 through setScroll.
     */
    private int cameraX; //x de cámara

    /**
     * Ground animation frame, 0 to 7, stepped by the scroll speed in updateScroll.
     */
    private byte frameIndex;

    /**
     * Delay returned by fightAi after a hit, block or miss. It counts down once per fighting tick
     * and is passed to fightAi.decide.
     */
    private byte aiWaitTicks;


    /**
     * Ticks since the round was reset. keyPressed also uses it to detect double taps.
     */
    private int tickCount;

    /**
     * Ticks spent in the current state. Each change of state resets it, and it does not advance
     * while paused. Fighting logic uses it for the 20-tick start lockout and for the time bonus.
     */
    private int stateTicks;

    /**
     * tickCount at the last accepted fighting key press.
     */
    private int lastTickMark;

    /**
     * 0 means not scrolling. 1 scrolls the scene left (negative speed) while a fighter is near the
     * right edge. 2 scrolls it right while a fighter is near the left edge.
     */
    private byte scrollState;

    private int scrollSpeed;

    /**
     * Hit spark state: position in tenths of a pixel, frame 0 to 3, and a per-frame tick counter.
     * The blood fields below work the same way.
     */
    private boolean hitEffectActive;

    private byte hitFrame;


    private int hitX;

    private int hitY;

    private byte hitFrameTicks;

    private boolean bloodActive;

    private byte bloodFrame;


    private int bloodX;

    private int bloodY;

    private byte bloodFrameTicks;

    /**
     * round and stage start at 1 and index the roundCounterSprite frames as value-1; reaching
     * stage 9 leads to the ending state 7.
     */
    private byte round;


    private byte stage;


    /**
     * Set to 1 on a perfect round so paintGame shows the "Perfect!!" banner; resetRound clears it.
     */
    private byte perfectFlag;

    private byte gameState;

    private Font menuFont;

    private Font hudFont;

    /**
     * Set by keyPressed outside active fighting; tick turns it into one
     * changeState(Byte.MAX_VALUE) call and then clears it.
     */
    private boolean skipRequested;

    /**
     * Start time of the last tick, used by run to pace ticks at 125 ms.
     */
    private long lastFrameTime;

    private Thread gameThread;

    /**
     * Stores the instance first so static code can reach it. A failed banner load leaves banner
     * null, and paintGame then draws a text title instead. initScreen reads fighterOne and
     * fighterTwo, so any exception there, such as a missing fighter, is swallowed and cuts setup
     * short.
     */
    public FightCanvas() {
        instance = this;



        try {
            banner = Image.createImage("/Elvetec/Fight/Images/banner.png");
        } catch (Exception e) {
        }


        try {
            initScreen();
        } catch (Exception e) {
        }
    }

    //Termina de ejecutar el hilo y cambia la pantalla
    public void switchScreen(byte screenId) {
        looping = false;
        stopVibration();
        MainClass.instance.showScreen(screenId);
    }

    /**
     * paintGame narrows the clip for the fighting scene, so the clip is reset to the full canvas
     * afterwards.
     */
    protected void paint(Graphics g) {

        paintGame(g);
        g.setClip(0, 0, width, height);
    }

    /**
     * Forces the banner strip to be redrawn when the canvas is shown again, since paintGame does
     * not repaint it every frame.
     */
    protected void hideNotify() {

        bannerDrawn = false;
    }

    /**
     * Synchronized with keyReleased and paintGame, so a key event cannot change fighter requests
     * in the middle of a paint. It only sets requests; tick carries them out on its next run.
     */
    protected synchronized void keyPressed(int keyCode) {


        lastKey = keyCode;
        // Any key outside active fighting, or during the first 20 ticks of the "Get Ready!"
        // banner, only sets skipRequested. tick then uses that to skip title and intro screens.
        if (gameState != 2 || stateTicks <= 20) {
            skipRequested = true;
            return;
        }
        if (pauseState != 0) {
            return;
        }
        // Example: with the last press at tickCount 10, a press at tick 13 counts as a double tap
        // (13 <= 10+3), but one at tick 14 does not. At 125 ms per tick that is a window of about
        // 375 ms.
        doubleTapped = tickCount <= lastTickMark + 3;
        lastTickMark = tickCount;

        // checkKnockouts treats state 9 as a fighter going down, so once either fighter is in that
        // state or heading to it, input no longer moves the player.
        if (fighterOne.moveState == 9 || fighterTwo.moveState == 9 || fighterOne.nextState == 9 || fighterTwo.nextState == 9) {
            return;
        }


        // Only the walk keys are remembered as held, so releasing them can return
        // the fighter to state 0.
        heldKey = -1;
        if (keyCode == keyWalkRight || keyCode == keyRight) {


            fighterOne.requestStateChange((byte) 1);
            this.heldKey = keyCode;
        } else if (keyCode == keyWalkLeft || keyCode == keyLeft) {


            fighterOne.requestStateChange((byte) 2);
            this.heldKey = keyCode;
        } else if (keyCode == keyJump || keyCode == keyUp) {

            fighterOne.requestStateChange((byte) 3);
        } else if (keyCode == keyDuck || keyCode == keyDown) {


            fighterOne.requestStateChange((byte) 4);
        } else if (keyCode == keyAttackOne || keyCode == keyAttackTwo) {

            fighterOne.requestStateChange((byte) 5);
        } else if (keyCode == keyDefenceOne || keyCode == keyDefenceTwo) {

            fighterOne.requestStateChange((byte) 6);
        }
    }

    /**
     * Uses the same fighting and knockout guards as keyPressed. Releasing any key returns
     * fighterOne to state 0 if it is walking (1, 2), ducking (4) or in state 8.
     */
    protected synchronized void keyReleased(int keyCode) {
        if (gameState != 2 || stateTicks <= 20) {
            return;
        }
        if (fighterOne.moveState == 9 || fighterTwo.moveState == 9 || fighterOne.nextState == 9 || fighterTwo.nextState == 9) {
            return;
        }

        if (keyCode == heldKey) {
            heldKey = -1;
        }


        if (fighterOne.moveState == 1 || fighterOne.moveState == 2 || fighterOne.moveState == 4 || fighterOne.moveState == 8) {
            fighterOne.requestStateChange((byte) 0);
        }
    }


    /**
     * Computes the layout from the canvas size, fonts and key bindings, resets the match to stage
     * 1, round 1 with no rounds won and a zero score, then enters the first state.
     */
    private void initScreen() throws Exception {
        System.gc(); //Recolector basura

        skipRequested = false;
        pauseState = 0;


        this.width = getWidth();
        this.height = getHeight();
        // groundY works out to height - 144. hudY centres a 96-pixel-high area in the space below
        // groundY. Example: height 208 gives groundY 64 and hudY 64 + (144-96)/2 = 88.
        this.groundY = height - 320 + 176;
        int hudOffset = (height - groundY - 96) >> 1;
        hudY = groundY + hudOffset;
        //Fuentes
        this.menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.hudFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);



        menuKeyCode = -4;

        //Botones con sus Teclas
        keyWalkLeft = (byte) '7';
        keyWalkRight = (byte) '9';
        keyJump = (byte) '5';
        keyDuck = (byte) '8';
        // getKeyCode results are cast to byte here, so keyPressed matches them only as these byte
        // values widened back to int.
        keyLeft = (byte) getKeyCode(LEFT);
        keyRight = (byte) getKeyCode(RIGHT);
        keyUp = (byte) getKeyCode(UP);
        keyDown = (byte) getKeyCode(DOWN);
        keyAttackOne = (byte) '1';
        keyAttackTwo = (byte) '3';
        keyDefenceOne = (byte) '4';
        keyDefenceTwo = (byte) '6';


        this.round = 1;
        this.stage = 1;
        fighterOne.roundsWon = 0;
        fighterTwo.roundsWon = 0;

        MainClass.instance.score = 0;
        // started == 1 begins at the title screen (state 6); otherwise play starts at the stage
        // screen.
        if (MainClass.instance.started == 1) {

            changeState((byte) 6);
        } else {
            changeState((byte) 1);
        }
    }

    /**
     * Prepares a new round. It resets the counters, scroll, scenery positions and effects, then
     * sets up the AI for this stage and round. Each fighter is initialized with the other as its
     * opponent; fighterOne starts at x 0 and fighterTwo at x 70, both at y 84. Finally it loads
     * the stage background. changeState calls it on leaving the stage screen.
     */
    private void resetRound() {
        System.gc();



        skipRequested = false;


        tickCount = 0;
        stateTicks = 0;
        perfectFlag = 0;
        // -200 through setScroll gives cameraX -168 and a stage edge of -2000 tenths for both
        // fighters.
        this.scrollX = -200;
        setScroll(scrollX);


        for (int i = 0; i < 4; i++) {
            columnX[i] = initialColumnX[i];
        }
        for (int i = 0; i < 2; i++) {
            stageEndX[i] = initialStageEndX[i];
        }
        frameIndex = 0;

        bloodActive = false;
        hitEffectActive = false;
        scrollState = 0;



        // init links the AI to fighterTwo with fighterOne as its target before computeSkill
        // adjusts it for this stage and round.
        fightAi.init(fighterTwo, fighterOne);

        fightAi.computeSkill(stage, round);

        fighterOne.initialize((byte) 0, 0, 84, fighterTwo);
        fighterOne.selectSprite();
        fighterTwo.initialize((byte) 1, 70, 84, fighterOne);
        fighterTwo.selectSprite();


        loadStage(stage);
    }

    //Cambia al estado indicado
    private void changeState(byte newState) {
        System.gc();


        bannerDrawn = false;


        if (newState != Byte.MAX_VALUE) {
            gameState = newState; //nuevo estado
            stateTicks = 0;




        } else if (gameState == 6) {

            MainClass.stopMusic(titleMusic);





            titleMusic = null;
            gameState = 0; //Estado de introducción
            stateTicks = 0;
        } else if (gameState == 0) {
            MainClass.stopMusic(introMusic);

            introMusic = null;
            MainClass.startMusic(sparkSound);

            MainClass.instance.started = 0;
            switchScreen((byte) 7);
        } else if (gameState == 1) {

            gameState = 2;
            stateTicks = 0;
            resetRound();
        } else if (gameState == 3 || gameState == 7) {



            stateTicks = 0;

            // A score that reaches the third high score opens screen 5 (new record) when leaving,
            // any other score screen 6.
            if (MainClass.instance.thirdScore <= MainClass.instance.score) {

                switchScreen((byte) 5);
            } else {

                switchScreen((byte) 6);
            }
        } else if (gameState == 4) {

            // The round count goes up first; a stage win or a game over then resets it to 1.
            round++;

            if (fighterOne.status == 1) {


                // The player clears the stage after two round wins or a two-round lead. Example:
                // roundsWon 2 against 1 moves to the next stage, round 1.
                if (fighterOne.roundsWon - fighterTwo.roundsWon == 2 || fighterOne.roundsWon == 2) {
                    stage++;
                    this.round = 1;


                    fighterOne.roundsWon = 0;
                    fighterTwo.roundsWon = 0;
                }


                // Clearing stage 8 makes stage 9, which ends the game in the ending state 7 rather
                // than another stage screen. loadStage therefore only receives stages 1 to 8.
                if (stage == 9) {
                    gameState = 7;



                } else {
                    gameState = 1;



                }
            } else if (fighterTwo.roundsWon - fighterOne.roundsWon == 2 || fighterTwo.roundsWon == 2) {


                stage = 1;
                this.round = 1;
                fighterOne.roundsWon = 0;
                fighterTwo.roundsWon = 0;
                gameState = 3;

            } else {
                gameState = 1;



            }
            stateTicks = 0;
        }

        // Runs after the new state is settled. Each screen state reloads screenSprite with its own
        // image path and colorIndex; the round result chooses the win or lose image from
        // fighterOne.status.
        if (gameState == 0) {

            screenSprite.resourcePath = "/Elvetec/Fight/Images/presentacion.png";
            screenSprite.colorIndex = 13;
            screenSprite.reload();
        } else if (gameState == 1) {
            screenSprite.resourcePath = "/Elvetec/Fight/Images/stage.png";
            screenSprite.colorIndex = 16;
            screenSprite.reload();
        } else if (gameState == 4) {
            if (fighterOne.status == 1) {
                screenSprite.resourcePath = "/Elvetec/Fight/Images/you_win.png";
                screenSprite.colorIndex = 15;

            } else {
                screenSprite.resourcePath = "/Elvetec/Fight/Images/you_lose.png";
                screenSprite.colorIndex = 14;
            }
            screenSprite.reload();
        } else if (gameState == 3 || gameState == 7) {

            screenSprite.resourcePath = "/Elvetec/Fight/Images/game_over.png";
            screenSprite.colorIndex = 12;
            screenSprite.reload();
        }
    }

    /**
     * Example: stage 1 gives 1%3+1 = 2, so fondo2.png with stagePalettes[0]; stage 2 gives fondo3,
     * and stage 3 gives fondo1.
     */
    private void loadStage(byte stageIndex) {
        // Stage backgrounds cycle through fondo1 to fondo3. stageIndex starts at 1, and
        // stagePalettes is indexed by stageIndex-1.
        int imageIndex = stageIndex % 3 + 1;
        fondoSprite.resourcePath = new StringBuffer().append("/Elvetec/Fight/Images/fondo").append(imageIndex).append(".png").toString();
        fondoSprite.reload();
        bgPaletteIndex = Palette.stagePalettes[stageIndex - 1];
    }

    /**
     * Keeps the drawing offset and the fighters' stage edge in step. Fighters work in tenths of a
     * pixel, hence the factor 10. Example: pos -300 gives cameraX -268 and stageLeft -3000.
     */
    private void setScroll(int pos) {

        cameraX = pos + 32;
        fighterOne.stageLeft = pos * 10;
        fighterTwo.stageLeft = pos * 10;
    }

    /**
     * The first run happens on this new thread. Later runs are queued on the display event queue
     * by run itself, but only while looping is true, which is not set here.
     */
    public void start() {
        gameThread = new Thread(this);//Inicia la ejecución de un hilo
        gameThread.start();
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Paces ticks 125 ms apart. Example: if the last tick began at 1000 ms and it is now 1080, it
     * sleeps 45 ms. It then records the new start, ticks, asks for a repaint and queues the next
     * pass.
     */
    public void run() {
        long now = System.currentTimeMillis(); //calcula y devuelve la hora en milisegundos
        if (now < lastFrameTime + 125) {//Duerme hasta que se llame otro tick

            try {
                Thread.sleep((lastFrameTime + 125) - now);//Duerme el hilo actual durante un número específico de tiempo en milisegundos
            } catch (Exception e) {
            }

        }

        lastFrameTime = System.currentTimeMillis();//Calcula el tiempo actual en milisegundos

        tick();

        this.repaint();





        if (looping) {

            Display.getDisplay(MainClass.instance).callSerially(this); /*Pide al objeto Display que ejecute el objeto Runnable especificado. El objeto Runnable se pondrá en cola en la cola de eventos y luego se ejecutará su método run () de forma asincrónica con respecto al hilo de llamada. */
        }
    }


    /**
     * When the current vibration began and how long it should last; vibrate drops new requests
     * until that time plus 50 ms has passed.
     */
    static long lastVibrateTime = 0L;
    static int vibrateDuration = 0;

    /**
     * Ignored when vibration is off or the game is paused. Durations are raised to at least 150
     * ms. The device is asked for 1000 ms, and updateVibration cuts it off once vibrateDuration
     * has elapsed. Example: a 100 ms request becomes 150, and another request 180 ms later is
     * dropped because it needs 200.
     */
    public static void vibrate(int duration) {
        if (!MainClass.instance.vibrateOn || pauseState != 0) {
            return;
        }
        if (System.currentTimeMillis() - lastVibrateTime < vibrateDuration + 50) {
            return;
        }
        if (duration < 150) {
            duration = 150;
        }

        try {
            lastVibrateTime = System.currentTimeMillis();
            vibrateDuration = duration;
            Display.getDisplay(MainClass.instance).vibrate(1000);
        } catch (IllegalStateException e) {

            // If the display refuses, the vibration state is reset and a stop is requested.
            vibrateDuration = 0;
            Display.getDisplay(MainClass.instance).vibrate(0);
        }
    }

    /*
     * Cambia la vibración
     */
    public static void updateVibration() {
        if (Fighter.pendingVibration != 0) {
            vibrate(Fighter.pendingVibration);
        } else if (MainClass.instance.vibrateOn && vibrateDuration > 0 && System.currentTimeMillis() - lastVibrateTime >= vibrateDuration) {
            Display.getDisplay(MainClass.instance).vibrate(0);
            vibrateDuration = 0;
        }
        // pendingVibration is consumed here every tick, so each value starts at most one vibration.
        Fighter.pendingVibration = 0;
    }

    /**
     * Also resets vibrateDuration so updateVibration has nothing left to stop.
     */
    public static void stopVibration() {
        if (MainClass.instance.vibrateOn) {
            Display.getDisplay(MainClass.instance).vibrate(0);
            vibrateDuration = 0;
        }
    }

    /**
     * Order per tick: vibration, pause keys, any pending skip, counters, then the logic for the
     * current state. Pause input runs before the state logic, so a pause seen this tick already
     * freezes the fighting branch.
     */
    private void tick() {
        updateVibration();
        updatePauseInput();
        if (skipRequested) {
            // skipRequested is cleared only after changeState runs, so one key press advances
            // just one state.
            changeState(Byte.MAX_VALUE);
            skipRequested = false;
        }

        tickCount++;
        // The cap, 2^29-1, keeps the increment from overflowing.
        if (this.pauseState == 0 && this.stateTicks < 536870911) {
            stateTicks++;
        }


        if (this.gameState == 6) {
            // Music for the title and intro starts on the fifth tick of the state.
            if (this.stateTicks == 5) {
                playSound(this.titleMusic);
                trackStart = System.currentTimeMillis();

            }

            // The title and intro screens advance after 10.5 s and 15 s respectively, timed from
            // the tick-5 music start.
            if (this.stateTicks >= 5 && System.currentTimeMillis() - trackStart >= 10500L) {
                changeState(Byte.MAX_VALUE);
            }


        } else if (this.gameState == 0) {
            if (this.stateTicks == 5) {

                playSound(introMusic);
                introStart = System.currentTimeMillis();
            }
            if (this.stateTicks >= 5 && System.currentTimeMillis() - introStart >= 15000L) {

                MainClass.instance.started = 0;
                changeState(Byte.MAX_VALUE);
            }

        } else if (this.gameState == 1 && this.pauseState == 0) {
            // The stage screen advances on tick 11 and the round result screen on tick 16, about
            // 1.4 s and 2 s at 125 ms per tick.
            if (this.stateTicks > 10) {
                changeState(Byte.MAX_VALUE);
            }

        } else if (this.gameState == 4 && this.pauseState == 0) {
            if (this.stateTicks > 15) {
                changeState(Byte.MAX_VALUE);
            }

        } else if (this.gameState == 2 && this.pauseState == 0) {
            if (aiWaitTicks > 0) {
                aiWaitTicks--;
            }

            // Both fighters move and pick sprites before separateFighters pushes them apart.
            // Attacks are tested in checkKnockouts, and updateScroll runs last so the scroll works
            // from final positions. AI decisions wait for the 20-tick "Get Ready!" period, as
            // player input does.
            fighterOne.update();
            fighterOne.selectSprite();
            fighterOne.turnCheck();
            fighterTwo.update();
            fighterTwo.selectSprite();
            fighterTwo.turnCheck();

            separateFighters();
            fighterOne.counterCheck();
            if (stateTicks > 20) {
                fightAi.decide(aiWaitTicks);
            }



            updateHitEffect();
            updateBloodEffect();
            checkKnockouts();
            updateScroll();
        }
    }


    /**
     * Fills the area below groundY white when the screen image is orange.png, otherwise black. It
     * then centres a 128-pixel-wide screen image at hudY; example: width 176 gives an offset of
     * 24.
     */
    private void drawBackdrop(Graphics g) {

        if (screenSprite.resourcePath.compareTo("/Elvetec/Fight/Images/orange.png") == 0) {
            g.setColor(0xffffff);
            g.fillRect(0, groundY, width, height);
        } else {
            g.setColor(0);
            g.fillRect(0, groundY, width, height);
        }
        int offsetX = (width - 128) >> 1;
        g.drawImage(screenSprite.image, 0 + offsetX, 0 + hudY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The banner strip above groundY is drawn only when bannerDrawn is false. If banner is null,
     * drawImage throws and a centred text title is drawn instead. Every FrameLoader below is drawn
     * either from an image with frames stacked vertically, picked by drawRegion at height*index,
     * or from per-frame pixel arrays with drawRGB. Exceptions during drawing are swallowed so one
     * frame's error does not stop the loop.
     */
    private synchronized void paintGame(Graphics g) {
        if (!bannerDrawn) {
            g.setColor(0x000000);
            g.fillRect(0, 0, width, groundY);

            try {

                g.setClip(0, 0, width, groundY);

                g.drawImage(banner, (width - banner.getWidth()) >> 1, (groundY - banner.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);

                g.setClip(0, 0, width, height);
            } catch (Exception e) {
                g.setColor(0xffffff);

                g.setFont(this.hudFont);
                g.drawString("STAR WARS", width >> 1, groundY - (this.hudFont.getHeight() >> 1), Graphics.BOTTOM | Graphics.HCENTER);
            }
            bannerDrawn = true;
        }
        try {
            if (gameState == 6 || gameState == 0 || gameState == 3) {


                drawBackdrop(g);

            } else if (gameState == 1) {


                drawBackdrop(g);
                // The stage screen shows the stage number in the top slot and the round number 39
                // pixels lower, both as roundCounterSprite frames indexed from 1.
                if (roundCounterSprite.image == null) {
                    g.drawRGB(roundCounterSprite.frames[stage - 1], 0, roundCounterSprite.width, 12, 15 + hudY, roundCounterSprite.width, roundCounterSprite.height, true);
                } else {
                    g.drawRegion(roundCounterSprite.image, 0, roundCounterSprite.height * (stage - 1), roundCounterSprite.width, roundCounterSprite.height, Sprite.TRANS_NONE, 12, 15 + hudY, Graphics.TOP | Graphics.LEFT);
                }
                if (roundCounterSprite.image == null) {
                    g.drawRGB(roundCounterSprite.frames[round - 1], 0, roundCounterSprite.width, 12, 54 + hudY, roundCounterSprite.width, roundCounterSprite.height, true);
                } else {
                    g.drawRegion(roundCounterSprite.image, 0, roundCounterSprite.height * (round - 1), roundCounterSprite.width, roundCounterSprite.height, Sprite.TRANS_NONE, 12, 54 + hudY, Graphics.TOP | Graphics.LEFT);
                }
                if (pauseState != 0) {


                    drawPauseMenu(g);

                }
            } else if (gameState == 4) {



                drawBackdrop(g);
                g.setFont(this.hudFont);
                // The round result screen writes the round number and score as text over the win
                // or lose image.
                g.setColor(0xfaefffa);
                g.drawString(Integer.toString(round), 56, 53 + hudY, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xfaefffa);

                g.drawString(Integer.toString(MainClass.instance.score), 2, 80 + hudY, Graphics.TOP | Graphics.LEFT);
                if (pauseState != 0) {


                    drawPauseMenu(g);
                    drawBanner("Pause", g, 0xfffff00);
                }
            } else if (gameState == 7) {

                g.setColor(0x000000);

                g.fillRect(0, 0 + groundY, width, height);
                g.drawImage(screenSprite.image, 0, 76 + hudY, Graphics.TOP | Graphics.LEFT);
                g.setFont(this.hudFont);
                g.setColor(0xffffff);

                g.drawString("Congratulations!!", width / 2, 12 + hudY, Graphics.TOP | Graphics.HCENTER);
                g.drawString("Peace has returned", width / 2, 30 + hudY, Graphics.TOP | Graphics.HCENTER);
                g.drawString("to the Galaxy.", width / 2, 50 + hudY, Graphics.TOP | Graphics.HCENTER);


            } else if (gameState == 2) // Fighting
            {


                // Clips to the play area so the scene does not draw over the banner strip.
                g.setClip(0, 0 + groundY, width, height - groundY);

                drawnRight = 0;
                drawnLeft = 0;
                // Left copy of the background, starting at cameraX. Example: cameraX -168 gives
                // srcX 168 and drawX 0, so drawing starts 168 pixels into the image and its width
                // is trimmed to the screen.
                if (cameraX + fondoSprite.width >= 0) {
                    int srcX = 0 - cameraX;
                    int drawX = 0;
                    if (srcX < 0) {
                        drawX = -srcX;
                        srcX = 0;
                    }
                    int w = fondoSprite.width - srcX;
                    if (w + drawX > width) {
                        w = width - drawX;
                    }
                    drawnLeft = w;


                    g.drawRegion(fondoSprite.image, srcX, 0, w, fondoSprite.height, Sprite.TRANS_NONE, drawX, 0 + groundY, Graphics.TOP | Graphics.LEFT);



                }
                // The right copy starts where the left one ends and is mirrored so the two meet at
                // matching edges. Because of the mirror, its source x is counted from the image's
                // right side. Failures from an out-of-range region are ignored.
                if (cameraX + fondoSprite.width + fondoSprite.width >= 0 && cameraX + fondoSprite.width < width) {
                    int drawX = cameraX + fondoSprite.width;
                    int skip = 0;
                    if (drawX < 0) {
                        skip = -drawX;
                        drawX = 0;
                    }
                    int w = fondoSprite.width - skip;
                    if (w > width) {
                        w = width - drawX;
                    }
                    drawnRight = w;
                    try {
                        g.drawRegion(fondoSprite.image, fondoSprite.width - w - skip, 0, w, fondoSprite.height, Sprite.TRANS_MIRROR, drawX, 0 + groundY, Graphics.TOP | Graphics.LEFT);



                    } catch (Exception e) {
                    }
                }


                if (groundSprite.image == null) {
                    g.drawRGB(groundSprite.frames[frameIndex], 0, groundSprite.width, 0, 126 + groundY, groundSprite.width, groundSprite.height, true);
                } else {
                    g.drawRegion(groundSprite.image, 0, groundSprite.height * frameIndex, groundSprite.width, groundSprite.height, Sprite.TRANS_NONE, 0, 126 + groundY, Graphics.TOP | Graphics.LEFT);


                }


                // Each stage-end piece is drawn only while it overlaps the screen. The pixel-array
                // path clamps x at 0; the image path draws at the raw x.
                if (stageEndX[0] + stageEndSprite.width >= 0 && stageEndX[0] < width) {
                    if (stageEndSprite.image == null) {
                        g.drawRGB(stageEndSprite.frames[0], 0, stageEndSprite.width, stageEndX[0] > 0 ? stageEndX[0] : 0, 0 + groundY, stageEndSprite.width, stageEndSprite.height, true);



                    } else {
                        g.drawRegion(stageEndSprite.image, 0, stageEndSprite.height * (0), stageEndSprite.width, stageEndSprite.height, Sprite.TRANS_NONE, stageEndX[0], 0 + groundY, Graphics.TOP | Graphics.LEFT);




                    }
                }
                if (stageEndX[1] + stageEndSprite.width >= 0 && stageEndX[1] < width) {
                    if (stageEndSprite.image == null) {
                        g.drawRGB(stageEndSprite.frames[0], 0, stageEndSprite.width, stageEndX[1] > 0 ? stageEndX[1] : 0, 0 + groundY, stageEndSprite.width, stageEndSprite.height, true);



                    } else {
                        g.drawRegion(stageEndSprite.image, 0, stageEndSprite.height * (0), stageEndSprite.width, stageEndSprite.height, Sprite.TRANS_MIRROR, stageEndX[1], 0 + groundY, Graphics.TOP | Graphics.LEFT);




                    }
                }


                if (shadowSprite.image == null) {
                    g.drawRGB(shadowSprite.frames[0], 0, shadowSprite.width, fighterOne.getShadowX() > 0 ? fighterOne.getShadowX() : 0, 132 + groundY, shadowSprite.width, shadowSprite.height, true);



                } else {
                    g.drawRegion(shadowSprite.image, 0, shadowSprite.height * (0), shadowSprite.width, shadowSprite.height, Sprite.TRANS_NONE, fighterOne.getShadowX(), 132 + groundY, Graphics.TOP | Graphics.LEFT);



                }
                if (shadowSprite.image == null) {
                    g.drawRGB(shadowSprite.frames[0], 0, shadowSprite.width, fighterTwo.getShadowX() > 0 ? fighterTwo.getShadowX() : 0, 132 + groundY, shadowSprite.width, shadowSprite.height, true);



                } else {
                    g.drawRegion(shadowSprite.image, 0, shadowSprite.height * (0), shadowSprite.width, shadowSprite.height, Sprite.TRANS_NONE, fighterTwo.getShadowX(), 132 + groundY, Graphics.TOP | Graphics.LEFT);



                }
                // Only the two fighter draw calls are timed into frameMillis.
                long start = System.currentTimeMillis();
                fighterOne.draw(g);
                fighterTwo.draw(g);

                frameMillis = (int) (System.currentTimeMillis() - start);


                // Effect positions are kept in tenths of a pixel and divided by 10 here.
                if (hitEffectActive) {
                    if (hitSprite.image == null) {
                        g.drawRGB(hitSprite.frames[hitFrame], 0, hitSprite.width, hitX / 10 > 0 ? hitX / 10 : 0, (hitY / 10) + groundY, hitSprite.width, hitSprite.height, true);



                    } else {
                        g.drawRegion(hitSprite.image, 0, hitSprite.height * (hitFrame), hitSprite.width, hitSprite.height, Sprite.TRANS_NONE, hitX / 10, (hitY / 10) + groundY, Graphics.TOP | Graphics.LEFT);




                    }
                }



                if (bloodActive) {
                    if (bloodSprite.image == null) {
                        g.drawRGB(bloodSprite.frames[bloodFrame], 0, bloodSprite.width, bloodX / 10 > 0 ? bloodX / 10 : 0, (bloodY / 10) + groundY, bloodSprite.width, bloodSprite.height, true);



                    } else {
                        g.drawRegion(bloodSprite.image, 0, bloodSprite.height * (bloodFrame), bloodSprite.width, bloodSprite.height, Sprite.TRANS_NONE, bloodX / 10, (bloodY / 10) + groundY, Graphics.TOP | Graphics.LEFT);




                    }
                }


                // Columns are drawn after the fighters and effects, so they appear in front of
                // them.
                for (int i = 0; i < 4; i++) {
                    if (columnSprite.image == null) {
                        g.drawRGB(columnSprite.frames[0], 0, columnSprite.width, columnX[i] > 0 ? columnX[i] : 0, 0 + groundY, columnSprite.width, columnSprite.height, true);


                    } else {
                        g.drawRegion(columnSprite.image, 0, columnSprite.height * (0), columnSprite.width, columnSprite.height, Sprite.TRANS_NONE, columnX[i], 0 + groundY, Graphics.TOP | Graphics.LEFT);

                    }
                }
                // Player health bar: width is hp*10/75, so full health of 280 gives 37 pixels. hp
                // below 56 switches the colour. Example: hp 150 gives 20 pixels.
                if (hudFrameSprite.image == null) {
                    g.drawRGB(hudFrameSprite.frames[0], 0, hudFrameSprite.width, 6, 5 + groundY, hudFrameSprite.width, hudFrameSprite.height, true);



                } else {
                    g.drawRegion(hudFrameSprite.image, 0, hudFrameSprite.height * (0), hudFrameSprite.width, hudFrameSprite.height, Sprite.TRANS_NONE, 6, 5 + groundY, Graphics.TOP | Graphics.LEFT);



                }


                g.setColor(0xff00);
                if (fighterOne.hp < 56) {
                    g.setColor(0xff0000);
                }

                g.fillRect(11, 14 + groundY, (fighterOne.hp * 10) / 75, 2);



                if (hudFrameSprite.image == null) {
                    g.drawRGB(hudFrameSprite.frames[1], 0, hudFrameSprite.width, 75, 5 + groundY, hudFrameSprite.width, hudFrameSprite.height, true);
                } else {
                    g.drawRegion(hudFrameSprite.image, 0, hudFrameSprite.height * (1), hudFrameSprite.width, hudFrameSprite.height, Sprite.TRANS_NONE, 75, 5 + groundY, Graphics.TOP | Graphics.LEFT);


                }


                g.setColor(0xff00);
                if (fighterTwo.hp < 56) {
                    g.setColor(0xff0000);
                }

                // The computer's bar is right-aligned in its 37-pixel slot. Example: hp 150 gives
                // width 20, drawn at x 81+17 = 98.
                g.fillRect(81 + (37 - (fighterTwo.hp * 10) / 75), 14 + groundY, (fighterTwo.hp * 10) / 75, 2);



                // Player 1 rounds won
                byte playerWins = fighterOne.roundsWon;
                // The two players share roundsWonSprite frames differently. The player uses frames
                // 0, 1 and 3 for zero, one and two wins; the computer uses frames 0, 2 and 3.
                if (playerWins > 1) {
                    playerWins++;
                }

                if (roundsWonSprite.image == null) {
                    g.drawRGB(roundsWonSprite.frames[playerWins], 0, roundsWonSprite.width, 6, 20 + groundY, roundsWonSprite.width, roundsWonSprite.height, true);
                } else {
                    g.drawRegion(roundsWonSprite.image, 0, roundsWonSprite.height * (playerWins), roundsWonSprite.width, roundsWonSprite.height, Sprite.TRANS_NONE, 6, 20 + groundY, Graphics.TOP | Graphics.LEFT);


                }

                // Player 2 rounds won
                byte computerWins = fighterTwo.roundsWon;
                if (computerWins > 0) {
                    computerWins++;
                }


                if (roundsWonSprite.image == null) {
                    g.drawRGB(roundsWonSprite.frames[computerWins], 0, roundsWonSprite.width, 112, 20 + groundY, roundsWonSprite.width, roundsWonSprite.height, true);
                } else {
                    g.drawRegion(roundsWonSprite.image, 0, roundsWonSprite.height * (computerWins), roundsWonSprite.width, roundsWonSprite.height, Sprite.TRANS_NONE, 112, 20 + groundY, Graphics.TOP | Graphics.LEFT);


                }



                // While paused, the menu is drawn and the banners are skipped.
                if (pauseState != 0) {


                    drawPauseMenu(g);


                    return;
                }
                // "Get Ready!" shows for the first 20 ticks, the same window in which keys only
                // request skips.
                if (stateTicks < 20) {
                    drawBanner("Get Ready!", g, 0xfaefffa);
                }
                if (perfectFlag == 1) {
                    drawBanner("Perfect!!", g, 0xfffbb18);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Reads prevKey, the key recorded by the previous tick, so pause actions trail the press by
     * one tick. At the end it moves lastKey into prevKey and clears lastKey. The menu key pauses.
     * While paused, jump/up and duck/down move the selection, and the menu key, either attack key
     * or the other listed code confirms it.
     */
    private void updatePauseInput() {
        if (pauseState == 0) {
            if (prevKey == menuKeyCode) {
                pauseState = -1;
                pauseSelection = 0;
            }
        } else {
            if (prevKey == keyJump || prevKey == keyUp) {
                pauseSelection = 0;
            } else if (prevKey == keyDuck || prevKey == keyDown) {
                pauseSelection = 1;
            }
            //soft key
            if (prevKey == menuKeyCode || prevKey == keyAttackOne || prevKey == keyAttackTwo || prevKey == -26) {
                // Choosing Continue resumes play. Choosing Menu leaves the game, except on the
                // title and intro screens, where it does nothing.
                if (pauseSelection == 0) {
                    // Continue unpauses and consumes the pending key early so that the same press
                    // is not read again next tick.
                    pauseState = 0;
                    prevKey = lastKey;
                    lastKey = 0;
                    return;
                }
                // Menu on the title or intro screen does nothing. Elsewhere it leaves the game the
                // same way game over does: screen 5 if the score reaches the third high score,
                // otherwise screen 6.
                if (gameState == 0 || gameState == 6) {
                } else if (MainClass.instance.thirdScore <= MainClass.instance.score) {
                    switchScreen((byte) 5);
                } else {
                    switchScreen((byte) 6);
                }
            }
        }
        prevKey = lastKey;
        lastKey = 0;


    }

    /**
     * Two rows, each menuFont height + 6 pixels tall, with the selected row filled over the box.
     * Example: a 12-pixel font gives 18-pixel rows, a 36-pixel box, and the Menu row highlight at
     * groundY + 78.
     */
    private void drawPauseMenu(Graphics g) {


        g.setColor(0);
        g.fillRect(27, 59 + groundY, (width - 56) + 2, ((menuFont.getHeight() + 6) * 2) + 2);
        g.setColor(0);
        g.fillRect(28, 60 + groundY, width - 56, (menuFont.getHeight() + 6) * 2);
        g.setColor(0xffff7f00);
        g.fillRect(28, 60 + groundY + (pauseSelection * (menuFont.getHeight() + 6)), width - 56, menuFont.getHeight() + 6);


        g.setFont(menuFont);
        g.setColor(0xfffffff);
        //render Label
        g.drawString("Continue", width / 2, 63 + groundY + menuFont.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString("Menu", width / 2, 63 + groundY + menuFont.getHeight() + (menuFont.getHeight() + 6), Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Resets the clip first because the fighting scene clipped to the play area. It draws a
     * rounded bar with a one-pixel dark edge and centres the text at groundY + 43.
     */
    private void drawBanner(String drawString, Graphics g, int color) {
        g.setColor(0);
        g.setClip(0, 0, width, height);
        g.fillRoundRect(32, 40 + groundY, width - 64, 16, 16, 10);
        g.setColor(color);
        g.fillRoundRect(33, 41 + groundY, (width - 2) - 64, 14, 16, 10);


        g.setFont(menuFont);
        g.setColor(0x0000000);
        //render Label
        g.drawString(drawString, width / 2, 43 + groundY, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Checked in priority order. A fighter in state 10 ends the round once its animation finishes.
     * A fighter in state 9 whose animation ends gives the opponent state 10 and a round win. With
     * neither, both attacks are tested for hits.
     */
    private void checkKnockouts() {


        if (fighterOne.moveState == 10) {

            if (fighterOne.animEnd) {

                changeState((byte) 4);
            }
        } else if (fighterTwo.moveState == 10) {

            if (fighterTwo.animEnd) {

                changeState((byte) 4);
            }
        } else if (fighterOne.moveState == 9) {

            if (fighterOne.animEnd) {
                fighterTwo.requestStateChange((byte) 10, (byte) 20);
                fighterTwo.roundsWon++;
            }
        } else if (fighterTwo.moveState == 9) {

            if (fighterTwo.animEnd) {

                // Only the player's win sets status 1, which changeState uses to choose the win
                // screen and the stage progression.
                fighterOne.requestStateChange((byte) 10);
                fighterOne.status = 1;
                fighterOne.roundsWon++;

                // A perfect round means the player still has the full 280 health at the knockout;
                // it adds 1000 plus 1000 per skillLevel on top of the time bonus.
                if (fighterOne.hp == 280) {
                    perfectFlag = 1;
                    MainClass.instance.score += 1000 + 1000 * MainClass.instance.skillLevel;
                }


                if (stateTicks > 1000) {
                    stateTicks = 1000;
                }
                // The time bonus shrinks as the round runs longer; stateTicks is capped at 1000
                // just above so it never goes negative. Example: 400 ticks with skillLevel 2 gives
                // (1000-400)*10 = 6000, plus 6000*60/100 = 3600, for 9600 points.
                int timeBonus = (1000 - stateTicks) * 10;
                int bonus = timeBonus + ((timeBonus * (MainClass.instance.skillLevel * 30)) / 100);
                MainClass.instance.score += bonus;
            }
        } else {

            // An attackTest result of 1 shows the hit spark and 2 the blood; each also sets how
            // long the computer waits before its next attack.
            byte leftResult = fighterOne.attackTest();

            switch (leftResult) {
                case 1:

                    // The spark is placed from the attacker's posX plus its hitEffectX. For blood
                    // the code uses the struck fighter's posX plus the attacker's hitEffectX.
                    startHitEffect(fighterOne.posX + fighterOne.hitEffectX, fighterOne.hitEffectY);
                    aiWaitTicks = fightAi.blockedPlayer();
                    playSound(this.sparkSound);
                    break;
                case 2:
                    startBloodEffect(fighterTwo.posX + fighterOne.hitEffectX, fighterOne.hitEffectY);
                    aiWaitTicks = fightAi.hitByPlayer();
                    break;
            }
            byte rightResult = fighterTwo.attackTest();
            // Only fighterTwo's result has a case 3; a miss there also sets the AI delay.
            switch (rightResult) {
                case 1:

                    startHitEffect(fighterTwo.posX + fighterTwo.hitEffectX, fighterTwo.hitEffectY);
                    aiWaitTicks = fightAi.blockedByPlayer();
                    playSound(this.sparkSound);
                    break;
                case 2:
                    startBloodEffect(fighterOne.posX + fighterTwo.hitEffectX, fighterTwo.hitEffectY);
                    aiWaitTicks = fightAi.hitPlayer();
                    break;
                case 3:
                    aiWaitTicks = fightAi.missedPlayer();
                    break;
            }
        }
    }

    /**
     * Plays only when sound is on; names are passed straight to MainClass.playMusic.
     */
    private void playSound(String name) {

        if (MainClass.instance.soundOn) {
            MainClass.playMusic(name);
        }
    }

    /**
     * When either fighter is in range, gap is 40 minus the horizontal distance between their body
     * points. dir is -1 when fighterTwo is on the left. If both or neither are attackReady, the
     * gap is split, with the odd pixel going to fighterTwo; otherwise only the fighter that is not
     * attackReady moves. Example: gap 7 with dir 1 gives shifts -3 and 4. Shifts go to tryMove in
     * tenths, and a blocked move is applied to the other fighter in the opposite direction.
     */
    private void separateFighters() {
        int shiftOne = 0;
        int shiftTwo = 0;
        boolean inRangeOne = fighterOne.checkInRange();
        boolean inRangeTwo = fighterTwo.checkInRange();

        if (inRangeOne || inRangeTwo) {
            int gap;
            int dir = 1;

            if (fighterOne.screenX < fighterTwo.screenX) {
                gap = (fighterOne.screenX + fighterOne.bodyOffset) + 40 - (fighterTwo.screenX + fighterTwo.bodyOffset);
            } else {
                gap = (fighterTwo.screenX + fighterTwo.bodyOffset) + 40 - (fighterOne.screenX + fighterOne.bodyOffset);
                dir = -1;
            }


            if ((fighterOne.attackReady && fighterTwo.attackReady) || (!fighterOne.attackReady && !fighterTwo.attackReady)) {
                int half = gap / 2;
                shiftOne = -half * dir;
                shiftTwo = (gap - half) * dir;
            } else {
                if (fighterOne.attackReady) {

                    shiftTwo = gap * dir;
                } else {

                    shiftOne = -gap * dir;
                }
            }

            if (!fighterOne.tryMove(shiftOne * 10, 0)) {
                fighterTwo.tryMove(-shiftOne * 10, 0);
            }
            if (!fighterTwo.tryMove(shiftTwo * 10, 0)) {
                fighterOne.tryMove(-shiftTwo * 10, 0);
            }
        }
    }

    /**
     * hitX values are in tenths of a pixel. Example with width 176: right scrolling starts when
     * maxX passes 1620 and the other fighter is at 230 or more. It continues while maxX stays at
     * 1530 or above, with speed -(over/60+1); maxX 1750 gives over 130 and speed -3. Left
     * scrolling starts when minX drops below 140, with speed (140-minX)/60+1; minX 20 gives 3.
     */
    private void updateScroll() {
        int minX;
        int maxX;

        if (fighterOne.hitX < fighterTwo.hitX) {
            minX = fighterOne.hitX;
            maxX = fighterTwo.hitX;
        } else {
            minX = fighterTwo.hitX;
            maxX = fighterOne.hitX;
        }
        if (scrollState == 0) {

            if (maxX > (width - (14)) * 10 && minX >= 230) {
                scrollState = 1;
            } else if (minX < 140 && maxX <= (width - (23)) * 10) {
                scrollState = 2;
            }
        }
        scrollSpeed = 0;
        if (scrollState == 1) {
            // Once scrolling has begun, it holds until the leading fighter passes back inside the
            // wider (width-23) margin. This hysteresis keeps the camera from toggling every tick
            // at the edge.
            if (maxX >= (width - (23)) * 10 && minX >= 230) {
                // acelerar una unidad por cada 60
                int over = maxX - ((width - (14)) * 10);
                if (over < 0) {
                    over = 0;
                }
                scrollSpeed = -(over / 60 + 1);
            } else {
                scrollState = 0;
            }
        } else if (scrollState == 2) {
            if (minX <= 230 && maxX <= (width - (23)) * 10) {
                // acelerar una unidad por cada 60
                int under = 140 - minX;
                if (under < 0) {
                    under = 0;
                }
                scrollSpeed = (under) / 60 + 1;
            } else {
                scrollState = 0;
            }
        }

        // The step is checked at twice the speed but applied at three times, so scrolling stops
        // short of the -450 and -5 limits. Hitting either limit also drops scrollState, so
        // scrolling has to be detected again.
        if (scrollX + scrollSpeed * 2 <= -450 || scrollX + scrollSpeed * 2 >= -5) {
            scrollState = 0;

            return;
        }
        // Positions use different scales: scrollX moves 3 per speed unit, columns 5, stage ends 3,
        // and fighters and effects 50 because they hold tenths of a pixel. setScroll multiplies by
        // 10 for the fighters' stage edge.
        scrollX += scrollSpeed * 3;

        // The background moves with scrollX; columns, fighters, stage ends and effects are shifted
        // by their own amounts below.
        setScroll(scrollX);

        for (int i = 0; i < 4; i++) {
            columnX[i] += scrollSpeed * 5;
        }

        fighterOne.shift(scrollSpeed * 50, 0);
        fighterTwo.shift(scrollSpeed * 50, 0);

        for (int j = 0; j < 2; j++) {
            stageEndX[j] += scrollSpeed * 3;
        }

        shiftHitEffect(scrollSpeed * 50, 0);
        shiftBloodEffect(scrollSpeed * 50, 0);

        // Ground frame wrap is not a modulo: anything above 7 becomes 0, and anything below 0
        // becomes 7. Example: frame 6 with speed -3 reaches 9 and becomes 0; frame 1 with speed 3
        // reaches -2 and becomes 7.
        frameIndex -= scrollSpeed;

        if (frameIndex < 0) {
            frameIndex = 7;
            return;
        }
        if (frameIndex > 7) {
            frameIndex = 0;
        }
    }

    /**
     * A new spark is ignored while one is still playing.
     */
    private void startHitEffect(int localX, int localY) {
        if (!hitEffectActive) {
            hitX = localX;
            hitY = localY;
            hitFrame = 0;
            hitFrameTicks = 1;
            hitEffectActive = true;
        }
    }

    /**
     * Runs every fighting tick. The counter is reset to 1, so the frame advances each tick, and
     * the spark ends after frames 0 to 3.
     */
    private void updateHitEffect() {
        hitFrameTicks--;
        if (hitFrameTicks == 0) {
            hitFrame++;
            if (hitFrame >= 4) {
                hitEffectActive = false;
            }
            this.hitFrameTicks = 1;
        }
    }

    /**
     * Called by updateScroll so the spark moves with the scrolled scene.
     */
    private void shiftHitEffect(int deltaX, int deltaY) {
        hitX += deltaX;
        hitY += deltaY;
    }

    /**
     * A new blood effect is ignored while one is still playing.
     */
    private void startBloodEffect(int localX, int localY) {
        if (!bloodActive) {
            this.bloodX = localX;
            this.bloodY = localY;
            bloodFrame = 0;
            bloodFrameTicks = 1;
            bloodActive = true;
        }
    }

    /**
     * Like the spark, it advances one frame per tick and ends after frame 3.
     */
    private void updateBloodEffect() {
        bloodFrameTicks--;
        if (bloodFrameTicks == 0) {
            bloodFrame++;
            if (bloodFrame >= 4) {
                bloodActive = false;
            }
            bloodFrameTicks = 1;
        }
    }

    /**
     * Keeps the blood effect aligned with the scene when updateScroll moves it.
     */
    private void shiftBloodEffect(int deltaX, int deltaY) {
        bloodX += deltaX;
        bloodY += deltaY;
    }
}
