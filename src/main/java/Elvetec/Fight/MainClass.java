/*
 * Entry point of a J2ME fighting game. On the first startApp it loads saved high scores and
 * settings from the "HighScore" record store, then builds the sprites, palettes, animation tables
 * and hit tables into static fields of FightCanvas, and only then shows screen 0. showScreen swaps
 * the current Displayable by screen id. decodeFrameSet parses block-structured image resources
 * through readBlock, which hands back one shared static buffer, and takes colours either from
 * palettes in the file or from the 28 palettes read from paletas.bin. One static Player plays MIDI
 * tracks through startMusic, stopMusic and playMusic, and currentMusic records which track is
 * loaded.
 */
package Elvetec.Fight;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Implementing Palette brings that interface's constant tables into scope here without
 * qualification.
 */
public class MainClass extends MIDlet implements Palette {

    /**
     * Holds the last FightCanvas built by showScreen(0); switching to another screen id leaves
     * this reference in place.
     */
    private FightCanvas screen;
    
    /**
     * Set by the constructor and cleared by quit; showScreen passes it to Display.getDisplay, so
     * screens can only be shown while it is set.
     */
    public static MainClass instance;
    
    /**
     * Persisted as the fourth int of the saved record, after the three scores; it defaults to 0 on
     * a fresh store.
     */
    public int skillLevel;
    
    public byte screenId;//id de la pantalla que esta actualmente abierta (o hay que abrir)

    /**
     * Not part of the saved record, so it is lost when the MIDlet exits.
     */
    public int score;
    
    /**
     * Set to 1 only in startApp, after initGame has finished.
     */
    public byte started;
    
    /**
     * Reopened and closed around every read or write rather than kept open.
     */
    public static RecordStore recordStore;
    
    /**
     * The three scores are stored in order, and a fresh store gets 4000, 2000 and 1000 with the
     * name "***" for each.
     */
    public int firstScore;
    
    public int secondScore;
    
    public int thirdScore;
    
    /**
     * Both flags are the last two booleans of the record, sound before vibrate, and both default
     * to true.
     */
    public boolean vibrateOn;
    
    public boolean soundOn;
    
    public String firstScoreName;
    
    public String secondScoreName;
    
    public String thirdScoreName;
    
    /**
     * 28 rows of 16 packed ints; decodeFrameSet uses row type when it is called with any type
     * other than -1.
     */
    public static int[][] palettes;//Paletas leídas de paletas.bin

    private Displayable displayable;

    static {
        // Runs once when the class is loaded, before any instance exists.
        System.gc();
    }

    /**
     * Static, so the guard in startApp survives later calls made on the same loaded class.
     */
    private static boolean initialized = false;
    
    public MainClass() {
        instance = this;
    }

    /**
     * The platform can call startApp again after pauseApp, and the guard makes loading and the
     * first screen happen only once.
     */
    public void startApp() {
        if (initialized == false){
            initialized = true;
            initGame();
            System.gc();
            started = 1;
            showScreen((byte) 0);
        }
    }

    /**
     * Id 0 builds a new FightCanvas each time, ids 1 to 5 and 7 an InfoScreen, and 6 or any other
     * id a MainMenu. Any exception is swallowed, which can leave the previous screen showing.
     */
    public void showScreen(byte screenId) {
        try {
            this.screenId = screenId;
            switch (screenId) {
		case 0: {
                    screen = new FightCanvas(); 
                    displayable = screen;
                }
                break; 
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 7:
                displayable = new InfoScreen();
                break;
		default:
                displayable = new MainMenu();
                break;
            }
            // Uses the static instance rather than this, so it depends on instance not yet being
            // cleared by quit.
            Display display = Display.getDisplay(instance);
            display.setCurrent(displayable);
            // The canvas is started only after setCurrent, so it begins with looping already true.
            if (screenId == 0){ 
                FightCanvas.looping = true;
                screen.start();
            }
        } catch (Exception exc) {}
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {}


    /**
     * destroyApp runs before notifyDestroyed, so cleanup happens while the MIDlet is still alive.
     * instance is cleared last.
     */
    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    /**
     * type 1 appends the first record. Any other type overwrites record 1, so it needs a record
     * that already exists. The write order must match the read order in initGame: three UTF
     * strings, four ints, then sound and vibrate.
     */
    public void saveHighScore(byte type) {
        // The record is built in memory first so that it can be stored with a single addRecord or
        // setRecord call.
        ByteArrayOutputStream streamRecordWriter = new ByteArrayOutputStream();
        DataOutputStream outputStream = new DataOutputStream(streamRecordWriter);
        try {
                outputStream.writeUTF(firstScoreName);
                outputStream.writeUTF(secondScoreName);
                outputStream.writeUTF(thirdScoreName);
                outputStream.writeInt(firstScore);
                outputStream.writeInt(secondScore);
                outputStream.writeInt(thirdScore);
                outputStream.writeInt(skillLevel);
                outputStream.writeBoolean(soundOn);
                outputStream.writeBoolean(vibrateOn);
                // Closing the stream pushes all written bytes into the byte array before
                // toByteArray copies them out.
                outputStream.close();
                // With the defaults, each "***" takes 2 length bytes plus 3, so 15 bytes. The four
                // ints add 16 and the two booleans add 2, which gives 33 bytes.
                byte[] storableRecord = streamRecordWriter.toByteArray();
                // create is true, so a missing store is made here rather than failing.
                recordStore = RecordStore.openRecordStore("HighScore",true);
                if (type == 1){
                    // In a new store the first added record gets id 1, which is the id that
                    // initGame reads back and setRecord overwrites.
                    recordStore.addRecord(storableRecord, 0,storableRecord.length);
                } else {
                    // If record 1 does not exist, setRecord throws, the catch swallows it, and
                    // nothing is saved.
                    recordStore.setRecord(1,storableRecord,0,storableRecord.length);
                }
                recordStore.closeRecordStore();
        } catch (Exception e) {}
    }
    /**
     * Loads saved state or writes the defaults, then the music names, the palettes, every
     * FightCanvas sprite and table, and finally the hit-strength table. Later steps read fields
     * set by earlier ones, so the order matters.
     */
    private void initGame(){
        FrameLoader.setOwner(this);
        try {
            byte[] aRecord;
            // Opened with create true, so a first run gets an empty store and takes the defaults
            // branch.
            recordStore = RecordStore.openRecordStore("HighScore",true);
            // An empty store means a first run. All saved fields get defaults and are then written
            // as the first record.
            if (recordStore.getNumRecords() == 0){
                firstScore = 4000;
                secondScore = 2000;
                thirdScore =  1000;
                firstScoreName =  "***";
                secondScoreName =  "***";
                thirdScoreName =  "***";
                skillLevel = 0;
                soundOn = true;
                vibrateOn = true;
                // Closed before saveHighScore because saveHighScore opens and closes the store
                // itself, which keeps every open paired with a close.
                recordStore.closeRecordStore();

                saveHighScore((byte) 1);
            } else {
                // Fields are read in exactly the order saveHighScore writes them. If the record is
                // short, the read throws partway and the fields not yet read keep their Java
                // defaults: 0, false or null.
                aRecord = recordStore.getRecord(1);
                DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(aRecord));
                firstScoreName = inputStream.readUTF();
                secondScoreName = inputStream.readUTF();
                thirdScoreName = inputStream.readUTF();
                firstScore = inputStream.readInt();
                secondScore = inputStream.readInt();
                thirdScore = inputStream.readInt();
                skillLevel = inputStream.readInt();
                soundOn = inputStream.readBoolean();
                vibrateOn = inputStream.readBoolean();
                inputStream.close();
                recordStore.closeRecordStore();

            }
        } catch (Exception e) {}
	// Drops any earlier Player reference before the music names are set up.
	clearPlayer();
            
        // resourcePath returns its argument unchanged, so each music field holds the same String
        // reference as its literal, and playMusic's reference comparison depends on that.
        FightCanvas.introMusic = resourcePath("/Elvetec/Fight/Images/topgam.mid");
	FightCanvas.titleMusic= resourcePath("/Elvetec/Fight/Images/lightSaber.mid");
	FightCanvas.sparkSound= resourcePath("/Elvetec/Fight/Images/chispa.mid");
        FightCanvas.painSound = resourcePath("/Elvetec/Fight/Images/dolor.mid");
        try{
            //Leemos las paletas de paletas.bin
            int numberPalettes = 28;
            // 28 palettes of 16 entries at 2 bytes each means 896 bytes are read.
            DataInputStream inputStream = new DataInputStream(this.getClass().getResourceAsStream("/Elvetec/Fight/Images/paletas.bin"));
            palettes = new int[numberPalettes][];
            for (int p = 0;p<numberPalettes;p++){
                palettes[p] = new int[16];
                for (int n = 0;n<16;n++){
                    // readShort is big-endian, and the mask turns the sign-extended short into 0
                    // to 65535. For example bytes F8 A3 give 0xF8A3, which the next line turns
                    // into 0xF080A030: each 4-bit channel moves into the high nibble of its own
                    // byte and the low nibbles stay zero.
                    int value = inputStream.readShort() & 0xffff;
                    //Pasa cada canal de 4 bits a la parte alta de su byte
                    palettes[p][n] = ((value & 0xf000)>>12)<<28|((value & 0xf00)>>8)<<20|((value & 0xf0)>>4)<<12|((value & 0xf)>>0)<<4;
                }
            }
            // A missing or short paletas.bin is swallowed, which leaves the later palettes null or
            // partly filled.
            inputStream.close();
        } catch (Exception e) {
        }
        // Both arrays start zero-filled, and nothing in this method writes them.
        FightCanvas.maulColours = new int[512];
        FightCanvas.obiColours = new int[512];
        
        FightCanvas.fighterSprites = new FrameLoader2(this);
        // initFrames fills fighterSprites, so it must run right after the sprite is built and
        // before anything else reads frameInfos.
        initFrames();
        
        FightCanvas.fondoSprite = new FrameLoader();
        FightCanvas.fondoSprite.colorIndex = 1;
        FightCanvas.fondoSprite.width = 256;
        FightCanvas.fondoSprite.height = 126;
        
        // For each FrameLoader below, the path, colour index, size and frame count are set before
        // its load call runs.
        FightCanvas.groundSprite = new FrameLoader();
        FightCanvas.groundSprite.resourcePath = "/Elvetec/Fight/Images/suelo.png";
        FightCanvas.groundSprite.colorIndex = 3;
        FightCanvas.groundSprite.width = 176;
        FightCanvas.groundSprite.height = 18;
        FightCanvas.groundSprite.frameCount = 8;
        FightCanvas.groundSprite.loadDefault();
        
        FightCanvas.stageEndSprite = new FrameLoader();
        FightCanvas.stageEndSprite.resourcePath = "/Elvetec/Fight/Images/final.png";
        FightCanvas.stageEndSprite.colorIndex = 2;
        FightCanvas.stageEndSprite.width = 32;
        FightCanvas.stageEndSprite.height = 144;
        FightCanvas.stageEndSprite.frameCount = 1;
        FightCanvas.stageEndSprite.loadFrames(true);
        
        // stageEndX and columnX are working copies with the same length as their initial arrays.
        // They start at zero and are filled from the initial values elsewhere.
        FightCanvas.initialStageEndX = new short[]{-199,344};
        FightCanvas.stageEndX = new short[FightCanvas.initialStageEndX.length];
        
        FightCanvas.shadowSprite = new FrameLoader();
        FightCanvas.shadowSprite.resourcePath = "/Elvetec/Fight/Images/sombra.bin";
        FightCanvas.shadowSprite.colorIndex = 18;
        FightCanvas.shadowSprite.width = 48;
        FightCanvas.shadowSprite.height = 10;
        FightCanvas.shadowSprite.frameCount =1;
        FightCanvas.shadowSprite.loadFrames(true);

        FightCanvas.fighterOne = new Fighter((byte) 0);
        FightCanvas.fighterTwo = new Fighter((byte) 1);
	FightCanvas.fighterTwo.setSprites();
	FightCanvas.fighterOne.setSprites();
        
        FightCanvas.hitSprite = new FrameLoader();
        FightCanvas.hitSprite.resourcePath = "/Elvetec/Fight/Images/flash.png";
        FightCanvas.hitSprite.colorIndex = 12;
        FightCanvas.hitSprite.width = 72;
        FightCanvas.hitSprite.height = 40;
        FightCanvas.hitSprite.frameCount = 4;
        FightCanvas.hitSprite.reloadFrames(true);
        
        FightCanvas.bloodSprite = new FrameLoader();
        FightCanvas.bloodSprite.resourcePath = "/Elvetec/Fight/Images/blood.png";
        FightCanvas.bloodSprite.colorIndex = 13;
        FightCanvas.bloodSprite.width = 56;
        FightCanvas.bloodSprite.height = 48;
        FightCanvas.bloodSprite.frameCount = 4;
        FightCanvas.bloodSprite.reloadFrames(true);
        
        FightCanvas.columnSprite = new FrameLoader();
	FightCanvas.columnSprite.resourcePath = "/Elvetec/Fight/Images/columna.png";
        FightCanvas.columnSprite.colorIndex = 11;
        FightCanvas.columnSprite.width = 16;
        FightCanvas.columnSprite.height = 144;
        FightCanvas.columnSprite.frameCount =1;
        FightCanvas.columnSprite.reloadFrames(true);
        
        // Consecutive column positions are 158 apart: -156, 2, 160 and 328.
        FightCanvas.initialColumnX = new short[]{-156, 2, 160 , 328};
	FightCanvas.columnX = new short[FightCanvas.initialColumnX.length];
        
        
        
        FightCanvas.hudFrameSprite = new FrameLoader();
        FightCanvas.hudFrameSprite.resourcePath = "/Elvetec/Fight/Images/marcador.png";
        FightCanvas.hudFrameSprite.colorIndex = 15;
        FightCanvas.hudFrameSprite.width = 48;
        FightCanvas.hudFrameSprite.height = 16;
        FightCanvas.hudFrameSprite.frameCount =2;
        FightCanvas.hudFrameSprite.reloadFrames(true);
        
        FightCanvas.effectSprite = new FrameLoader();
        FightCanvas.effectSprite.resourcePath = "/Elvetec/Fight/Images/numeritos.png";
        FightCanvas.effectSprite.colorIndex = 16;
        FightCanvas.effectSprite.width = 16;
        FightCanvas.effectSprite.height = 10;
        FightCanvas.effectSprite.frameCount =3;
        FightCanvas.effectSprite.reloadFrames(true);
        
        FightCanvas.roundsWonSprite = new FrameLoader();
        FightCanvas.roundsWonSprite.resourcePath = "/Elvetec/Fight/Images/bolas.png";
        FightCanvas.roundsWonSprite.colorIndex = 14;
        FightCanvas.roundsWonSprite.width = 16;
        FightCanvas.roundsWonSprite.height = 6;
        FightCanvas.roundsWonSprite.frameCount =4;
        FightCanvas.roundsWonSprite.reloadFrames(true);
        
        FightCanvas.fightAi = new FightAi();
        FightCanvas.screenSprite = new FrameLoader();
        FightCanvas.screenSprite.resourcePath = "/Elvetec/Fight/Images/orange.png";
        FightCanvas.screenSprite.frameCount = 1;
        
        FightCanvas.screenSprite.width = 176;
        FightCanvas.screenSprite.height = 144;
        FightCanvas.screenSprite.colorIndex = 0;
        FightCanvas.screenSprite.loadDefault();
        FightCanvas.roundCounterSprite = new FrameLoader(); 
        FightCanvas.roundCounterSprite.resourcePath = "/Elvetec/Fight/Images/numeros.png";
        FightCanvas.roundCounterSprite.colorIndex = 17;
        FightCanvas.roundCounterSprite.width = 24;
        FightCanvas.roundCounterSprite.height = 24;
        FightCanvas.roundCounterSprite.frameCount = 8;
        FightCanvas.roundCounterSprite.loadDefault();
        
        // getResourceAsStream returns null for a missing resource, so the read that follows throws
        // and the catch ends the whole group.
        try{
            InputStream stream = this.getClass().getResourceAsStream("/Elvetec/Fight/Images/attackBack.bin");
            // Each attack table is a fixed 78-byte read. If a resource is missing or short, the
            // tables that follow stay null.
            FightCanvas.attackBackTable = new byte[78];
            // readFully either fills all 78 bytes or throws, so a table that is assigned here is
            // never left partly read without an exception.
            new DataInputStream(stream).readFully(FightCanvas.attackBackTable);
            stream.close();
            stream = this.getClass().getResourceAsStream("/Elvetec/Fight/Images/attackDown.bin");
            FightCanvas.attackDownTable = new byte[78];
            new DataInputStream(stream).readFully(FightCanvas.attackDownTable);
            stream.close();
            stream = this.getClass().getResourceAsStream("/Elvetec/Fight/Images/attackUp.bin");
            FightCanvas.attackUpTable = new byte[78];
            new DataInputStream(stream).readFully(FightCanvas.attackUpTable);
            stream.close();
            stream = this.getClass().getResourceAsStream("/Elvetec/Fight/Images/attackJump.bin");
            FightCanvas.attackJumpTable = new byte[78];
            new DataInputStream(stream).readFully(FightCanvas.attackJumpTable);
            stream.close();
        }
        catch(Exception e){
        }
        // Slots 0 to 4 map to up, jump, down, back and back. A table that failed to load leaves a
        // null slot.
        FightCanvas.hitStrengthTables = new byte[5][];
        FightCanvas.hitStrengthTables[0] = FightCanvas.attackUpTable;
        FightCanvas.hitStrengthTables[1] = FightCanvas.attackJumpTable;
        FightCanvas.hitStrengthTables[2] = FightCanvas.attackDownTable;
        FightCanvas.hitStrengthTables[3] = FightCanvas.attackBackTable;
        // Slots 3 and 4 refer to one array, so a change to either entry shows up in both.
        FightCanvas.hitStrengthTables[4] = FightCanvas.attackBackTable;
    }
    /**
     * Each FrameInfo's data holds groups of 4 bytes, and its frameCount equals the number of
     * groups. For example the 4-group table has frameCount 4, and the 19-group table 19.
     */
    private void initFrames(){
        // narrowCount plus wideCount is 78. The first byte of every group in the tables below lies
        // between 0 and 77.
        FightCanvas.fighterSprites.narrowPath = "/Elvetec/Fight/Images/obi-estrecha.bit";
        FightCanvas.fighterSprites.narrowCount = 57;
        FightCanvas.fighterSprites.widePath = "/Elvetec/Fight/Images/obi-ancha.bit";
        FightCanvas.fighterSprites.wideCount = 21;
        FightCanvas.fighterSprites.currentFrame = 4;
        FightCanvas.fighterSprites.loadImages();
            // The first entry is a single group of four zeros.
            byte[] frameBuffer = new byte[]{
                0,0,0,0
            };
            FrameInfo frameInfo = new FrameInfo();
            frameInfo.frameCount = 1;
            frameInfo.interruptibleFrames = 1;
            frameInfo.loopMode = 0;
            frameInfo.exitDx = 0;
            frameInfo.exitDy=0;
            frameInfo.data = frameBuffer;
            // frameBuffer gets a fresh array for each entry, so every FrameInfo keeps its own
            // data. Refilling one array in place would make earlier entries share contents.
            frameBuffer = new byte[]{
                1,5,0,0,
                2,5,0,0,
                3,4,0,0,
                0,6,0,0
            };
            FrameInfo frameInfo2 = new FrameInfo();
            frameInfo2.frameCount = 4;
            frameInfo2.interruptibleFrames = 4;
            frameInfo2.loopMode = 0;
            frameInfo2.exitDx = 0;
            frameInfo2.exitDy=0;
            frameInfo2.data = frameBuffer;
            frameBuffer = new byte[]{
                3,-6,0,0,
                2,-4,0,0,
                1,-5,0,0,
                0,-6,0,0
            };
            FrameInfo frameInfo3 = new FrameInfo();
            frameInfo3.frameCount = 4;
            frameInfo3.interruptibleFrames = 4;
            frameInfo3.loopMode = 0;
            frameInfo3.exitDx = 0;
            frameInfo3.exitDy=0;
            frameInfo3.data = frameBuffer;
            frameBuffer = new byte[]{
                17,0,0,0,
                8,0,0,0,
                9,0,0,0,
                10,0,0,0,
                11,21,0,-18
            };
            FrameInfo frameInfo4 = new FrameInfo();
            frameInfo4.frameCount = 5;
            frameInfo4.interruptibleFrames = -1;
            frameInfo4.loopMode = 127;
            // In every entry with a nonzero exitDx, it equals the negated sum of the groups'
            // second bytes. Here 0+0+0+0+21 = 21 gives -21.
            frameInfo4.exitDx = -21;
            frameInfo4.exitDy=0;
            frameInfo4.data = frameBuffer;
            frameBuffer = new byte[]{
                17,0,0,0,
                12,17,0,0,
                13,5,-10,0,
                14,11,-12,0,
                15,29,12,0,
                16,14,10,0,
                0,6,0,0
            };
            FrameInfo frameInfo5 = new FrameInfo();
            frameInfo5.frameCount = 7;
            frameInfo5.interruptibleFrames = 1;
            frameInfo5.loopMode = 127;
            frameInfo5.exitDx = 0;
            frameInfo5.exitDy=0;
            frameInfo5.data = frameBuffer;
            frameBuffer = new byte[]{
                30,0,0,0,
                31,0,0,0,
                32,-5,0,5,
                33,5,0,0,
                57,23,0,-18   
            };
            FrameInfo frameInfo6 = new FrameInfo();
            frameInfo6.frameCount = 5;
            frameInfo6.interruptibleFrames = -1;
            frameInfo6.loopMode = 127;
            // Second bytes 0+0-5+5+23 = 23, matching exitDx -23.
            frameInfo6.exitDx = -23;
            frameInfo6.exitDy=0;
            frameInfo6.data = frameBuffer;
            frameBuffer = new byte[]{
                17,0,0,0,
                18,0,0,0,
                19,0,-10,0,
                20,0,-3,0,
                20,0,13,0,
                21,0,0,0,
                0,0,0,0
            };
            FrameInfo frameInfo7 = new FrameInfo();
            frameInfo7.frameCount = 7;
            frameInfo7.interruptibleFrames = 3;
            frameInfo7.loopMode = 127;
            frameInfo7.exitDx = 0;
            frameInfo7.exitDy=0;
            frameInfo7.data = frameBuffer;
            frameBuffer = new byte[]{
                55,0,0,0,
                58,-3,0,0,
                59,-7,0,4,
                60,8,0,-2,
                61,22,0,-6
                };
            FrameInfo frameInfo8 = new FrameInfo();
            frameInfo8.frameCount = 5;
            frameInfo8.interruptibleFrames = -1;
            frameInfo8.loopMode = 127;
            // Second bytes 0-3-7+8+22 = 20, matching exitDx -20.
            frameInfo8.exitDx = -20;
            frameInfo8.exitDy = 0;
            frameInfo8.data = frameBuffer;
            frameBuffer = new byte[]{
                22,0,0,0,
                23,0,0,0,
                24,0,0,0
                };
            FrameInfo frameInfo9 = new FrameInfo();
            frameInfo9.frameCount = 3;
            frameInfo9.interruptibleFrames = -1;
            frameInfo9.loopMode = 127;
            frameInfo9.exitDx = 0;
            frameInfo9.exitDy=0;
            frameInfo9.data = frameBuffer;
            frameBuffer = new byte[]{
                22,0,0,0
                };
            FrameInfo frameInfo10 = new FrameInfo();
            frameInfo10.frameCount = 1;
            frameInfo10.interruptibleFrames = -1;
            frameInfo10.loopMode = 127;
            frameInfo10.exitDx = 0;
            frameInfo10.exitDy=0;
            frameInfo10.data = frameBuffer;
            frameBuffer = new byte[]{
                17,0,0,0,
                25,0,0,0,
                26,0,0,0,
                };
            FrameInfo frameInfo11 = new FrameInfo();
            frameInfo11.frameCount = 3;
            frameInfo11.interruptibleFrames = -1;
            frameInfo11.loopMode = 127;
            frameInfo11.exitDx = 0;
            frameInfo11.exitDy=0;
            frameInfo11.data = frameBuffer;
            frameBuffer = new byte[]{
                25,0,0,0
                };
            FrameInfo frameInfo12 = new FrameInfo();
            frameInfo12.frameCount = 1;
            frameInfo12.interruptibleFrames = -1;
            frameInfo12.loopMode = 127;
            frameInfo12.exitDx = 0;
            frameInfo12.exitDy=0;
            frameInfo12.data = frameBuffer;
            frameBuffer = new byte[]{
                55,0,0,0,
                27,0,0,0,
                28,-3,0,0
                };
            FrameInfo frameInfo13 = new FrameInfo();
            frameInfo13.frameCount = 3;
            frameInfo13.interruptibleFrames = -1;
            frameInfo13.loopMode = 127;
            // Second bytes 0+0-3 = -3, so the negated sum gives exitDx 3.
            frameInfo13.exitDx = 3;
            frameInfo13.exitDy=0;
            frameInfo13.data = frameBuffer;
            frameBuffer = new byte[]{
                27,3,0,0
                };
            FrameInfo frameInfo14 = new FrameInfo();
            frameInfo14.frameCount = 1;
            frameInfo14.interruptibleFrames = -1;
            frameInfo14.loopMode = 127;
            frameInfo14.exitDx = 0;
            frameInfo14.exitDy=0;
            frameInfo14.data = frameBuffer;
            frameBuffer = new byte[]{
                55,0,0,0,
                29,0,0,0,
                29,0,0,0
                };
            FrameInfo frameInfo15 = new FrameInfo();
            frameInfo15.frameCount = 3;
            frameInfo15.interruptibleFrames = 2;
            frameInfo15.loopMode = 127;
            frameInfo15.exitDx = 0;
            frameInfo15.exitDy=0;
            frameInfo15.data = frameBuffer;
            frameBuffer = new byte[]{
                55,0,0,0
                };
            FrameInfo frameInfo16 = new FrameInfo();
            frameInfo16.frameCount = 1;
            frameInfo16.interruptibleFrames = -1;
            frameInfo16.loopMode = 127;
            frameInfo16.exitDx = 0;
            frameInfo16.exitDy=0;
            frameInfo16.data = frameBuffer;
            frameBuffer = new byte[]{
                55,0,0,0,
                43,-30,0,0,
                44,-2,0,0,
                45,-22,0,0,
                46,-6,0,0,
                71,-16,0,0,
                0,-14,0,0
                };
            FrameInfo frameInfo17 = new FrameInfo();
            frameInfo17.frameCount = 7;
            frameInfo17.interruptibleFrames = -1;
            frameInfo17.loopMode = 127;
            frameInfo17.exitDx = 0;
            frameInfo17.exitDy = 0;
            frameInfo17.data = frameBuffer;
            frameBuffer = new byte[]{
                39,0,0,0,
                40,0,0,5,
                41,4,0,10,
                42,17,0,0,
                70,2,0,-6 
                };
            FrameInfo frameInfo18 = new FrameInfo();
            frameInfo18.frameCount = 5;
            frameInfo18.interruptibleFrames = -1;
            frameInfo18.loopMode = 127;
            // Second bytes 0+0+4+17+2 = 23, matching exitDx -23.
            frameInfo18.exitDx = -23;
            frameInfo18.exitDy = 0;
            frameInfo18.data = frameBuffer;
            frameBuffer = new byte[]{
                47,0,0,0,
                48,0,0,0,
                47,0,0,0,
                0,0,0,0
                };
            FrameInfo frameInfo19 = new FrameInfo();
            frameInfo19.frameCount = 4;
            frameInfo19.interruptibleFrames = -1;
            frameInfo19.loopMode = 127;
            frameInfo19.exitDx = 0;
            frameInfo19.exitDy=0;
            frameInfo19.data = frameBuffer;
            frameBuffer = new byte[]{
                17,0,0,0,
                18,0,0,0,
                19,0,-14,0,
                72,3,-30,0,
                73,15,10,-10
                };
            FrameInfo frameInfo20 = new FrameInfo();
            frameInfo20.frameCount = 5;
            frameInfo20.interruptibleFrames = -1;
            frameInfo20.loopMode = 127;
            // Second bytes 0+0+0+3+15 = 18 give -18. Third bytes 0+0-14-30+10 = -34 give the
            // exitDy below, 0x22 = 34.
            frameInfo20.exitDx = -18;
            // Only this entry has a vertical exit offset.
            frameInfo20.exitDy=0x22;
            frameInfo20.data = frameBuffer;
            frameBuffer = new byte[]{
                0,0,0,0,
                4,0,0,0,
                0,0,0,0,
                4,0,0,0,
                0,0,0,0,
                4,0,0,0,
                0,0,0,0,
                4,0,0,0,
                49,0,0,0,
                50,0,0,0,
                51,0,0,0,
                52,0,0,0,
                53,0,0,0,
                54,0,0,0,
                54,0,0,0,
                54,0,0,0,
                54,0,0,0,
                54,0,0,0,
                54,0,0,0
                };
            FrameInfo frameInfo21 = new FrameInfo();
            // Nineteen groups: 0 and 4 alternate four times, then 49 to 54 in order, with 54
            // repeated six times in all.
            frameInfo21.frameCount = 19;
            frameInfo21.interruptibleFrames = -1;
            frameInfo21.loopMode = 127;
            frameInfo21.exitDx = 0;
            frameInfo21.exitDy=0;
            frameInfo21.data = frameBuffer;
            frameBuffer = new byte[]{
                34,0,0,0,
                35,0,0,0,
                62,0,2,0,
                63,0,2,0,
                64,6,6,0,
                65,4,2,0
                };
            FrameInfo frameInfo22 = new FrameInfo();
            frameInfo22.frameCount = 6;
            frameInfo22.interruptibleFrames = -1;
            frameInfo22.loopMode = 127;
            frameInfo22.exitDx = 0;
            frameInfo22.exitDy=0;
            frameInfo22.data = frameBuffer;
            frameBuffer = new byte[]{
                36,0,0,0,
                37,4,0,0,
                38,-2,0,0,
                66,-2,0,0,
                67,0,0,0,
                68,0,0,0,
                69,0,0,0
                };
            FrameInfo frameInfo23 = new FrameInfo();
            frameInfo23.frameCount = 7;
            frameInfo23.interruptibleFrames = -1;
            frameInfo23.loopMode = 127;
            frameInfo23.exitDx = 0;
            frameInfo23.exitDy=0;
            frameInfo23.data = frameBuffer;
            frameBuffer = new byte[]{
                56,-21,0,0,
                74,-21,0,0,
                75,-12,5,0,
                76,-15,6,0,
                77,-11,3,0
            };
            FrameInfo frameInfo24 = new FrameInfo();
            frameInfo24.frameCount = 5;
            frameInfo24.interruptibleFrames = -1;
            frameInfo24.loopMode = 127;
            frameInfo24.exitDx = 0;
            frameInfo24.exitDy=0;
            frameInfo24.data = frameBuffer;
            
        // frameInfo sits at index 0 and frameInfoN at index N-1, so inserting an entry shifts the
        // index of every entry after it.
        FrameInfo[] frames = new FrameInfo[]{ frameInfo
                ,frameInfo2
                ,frameInfo3
                ,frameInfo4
                ,frameInfo5
                ,frameInfo6
                ,frameInfo7
                ,frameInfo8
                ,frameInfo9
                ,frameInfo10
                ,frameInfo11
                ,frameInfo12
                ,frameInfo13
                ,frameInfo14
                ,frameInfo15
                ,frameInfo16
                ,frameInfo17
                ,frameInfo18
                ,frameInfo19
                ,frameInfo20
                ,frameInfo21
                ,frameInfo22
                ,frameInfo23
                ,frameInfo24};
            // Assigned only after the whole array is built, so any read of frameInfos before this
            // point sees the earlier value.
            FightCanvas.fighterSprites.frameInfos = frames;
    }
    /**
     * Per-instance 8-byte header scratch area that every readBlock call reuses.
     */
    byte[] headerBuffer = new byte[8];
    /**
     * Static 16384-byte buffer shared by all readBlock calls. Its 8-byte header plus the payload
     * must fit in it.
     */
    static byte[] readBuffer = new byte[0x4000];
    //Lee una cabecera de 8 bytes y, si es un bloque 'n', su contenido a continuación
    public byte[] readBlock(InputStream stream) {
        try {
            // readFully waits until all 8 header bytes arrive, or throws at end of stream. The
            // catch then returns the buffer unchanged.
            new DataInputStream(stream).readFully(headerBuffer);
            // The size is little-endian. For example header bytes 10 00 00 00 give 16, so 16
            // payload bytes follow.
            int size =  (headerBuffer[0] & 0xff) + ((headerBuffer[1]  & 0xff) << 8) + ((headerBuffer[2]  & 0xff) << 16) + ((headerBuffer[3]  & 0xff) << 24);
            // Only blocks whose fifth header byte is 'n' are copied. For any other block the
            // buffer still holds the previous block's contents.
            if (headerBuffer[4] == ('n')) {
                // Bytes 0 to 3 go in reversed order, and bytes 4 to 7 keep their offsets, which is
                // where decodeFrameSet reads the section name and the format byte.
                readBuffer[0] = headerBuffer[3];
                readBuffer[1] = headerBuffer[2];
                readBuffer[2] = headerBuffer[1];
                readBuffer[3] = headerBuffer[0];
                readBuffer[4] = headerBuffer[4];
                readBuffer[5] = headerBuffer[5];
                readBuffer[6] = headerBuffer[6];
                readBuffer[7] = headerBuffer[7];
                if (size != 0) {
                    // The payload starts at offset 8, which is why decodeFrameSet indexes pixel
                    // data from block[8].
                    new DataInputStream(stream).readFully(readBuffer, 8, size);
                }
            }
        } catch (Exception e) {
        }
        // The same static array comes back on every call, so a caller has to use its contents
        // before the next readBlock.
        return readBuffer;
    }
    /**
     * Decodes into int pixels and discards the returned colour table.
     */
    public void loadFrames(int[][] frames, String path, int index, int frameCount, int width, int height, boolean transparent, int type) {
        decodeFrameSet(frames, null, path, index, frameCount, width, height, transparent, true, true, type);
    }
    /**
     * Copies packed pixel bytes without expanding them and returns the colour table, which the
     * caller needs to look up colours later.
     */
    public int[][] loadFramesPacked(byte[][] frameTable, String path, int index, int frameCount, int width, int height, boolean transparent, int type) {
        return decodeFrameSet(null, frameTable, path, index, frameCount, width, height, transparent, true, false, type);    
    }
    /**
     * Reads "npal" palette blocks until "nend", then reads count frame blocks into slots first to
     * first+count-1. Byte 7 of each block picks the pixel format. A type other than -1 ignores the
     * file's palettes and uses palettes[type]. The returned table is the one used for colour
     * lookup.
     */
    private int[][] decodeFrameSet(int[][] storage32, byte[][] storage8, String pack, int first, int count, int width, int height, boolean transparent, boolean allocate, boolean asInts, int type) {
        byte[] block;
        int nextFree = 0, paletteIndex = 0; // Cursor para el array de paletas
        // Room for six file palettes. A seventh "npal" block throws, and the catch ends decoding
        // with whatever was filled.
        int[][] curTable = new int[6][];
        try {
            // A missing resource gives null, so skip throws, and the method returns a table of six
            // null rows.
            InputStream in = this.getClass().getResourceAsStream(pack);
            // The first two bytes of the resource come before the first block.
            in.skip(2);
            boolean fin = false;
            while (!fin) {
                block = readBlock(in);
                // Bytes 4 to 7 of the block hold its four-character tag.
                String section = new String(block, 4, 4);
                if (section.compareTo("nend") == 0) {
                    fin = true;
                } else if ((section.compareTo("npal") == 0)&&(type == -1)) {
                    // The count is a signed byte, and the table gets twice that many slots, of
                    // which only the first count are filled.
                    int size = block[8];
                    curTable[nextFree] = new int[size * 2];
                    for (int entry = 0; entry < size; entry++) {
                        // Entries start at offset 10 and take 3 bytes each. For example r=0x12,
                        // g=0x34, b=0x56 gives 0x123456 - 0x01000000 = 0xFF123456.
                        int r = block[10 + entry * 3 + 0] & 0xff;
                        int g = block[10 + entry * 3 + 1] & 0xff;
                        int b = block[10 + entry * 3 + 2] & 0xff;
                        // Entry 0 becomes fully transparent when transparent is set. Every other
                        // colour gets alpha 0xFF, because subtracting 1<<24 from a 24-bit RGB value
                        // wraps it around.
                        curTable[nextFree][entry] = entry != 0 ? (r << 16) + (g << 8) + (b << 0) - (0x01 << 24) : (transparent ? 0x00 << 24 : (r << 16) + (g << 8) + (b << 0) - (0x01 << 24));
                    }
                    // paletteIndex stays 0 in file mode, so every frame uses the first palette in
                    // the file.
                    nextFree++;
                }
            }
            if (type != -1) {
                curTable = palettes;
                paletteIndex = type;
            }
            int frame = 0;
            // Frame blocks follow "nend" and go into slots first to first+count-1, so the storage
            // array needs at least first+count slots.
            for (frame = 0; frame < count; frame++) {
                block = readBlock(in);
                if (!asInts) {
                    switch (block[7]) {
                        // Format 50 uses 2 bits per pixel. A 16x10 frame is 160 pixels, which is
                        // 40 bytes.
                        case 50:
                            if (allocate) {
                                storage8[first + frame] = new byte[(width * height) >> 2];
                            }
                            for (int i2 = 0; i2 < ((width * height) >> 2); i2++) {
                                storage8[first + frame][i2] = block[8 + i2];
                            }
                            break;
                        // Format 51 uses (w*h/8)*3 bytes, which is 60 for 16x10. In int mode there
                        // is no case 51, so such a frame stays zero-filled.
                        case 51:
                            if (allocate) {
                                storage8[first + frame] = new byte[((width * height) >> 3) * 3];
                            }
                            for (int i2 = 0; i2 < ((width * height) >> 3) * 3; i2++) {
                                storage8[first + frame][i2] = block[8 + i2];
                            }
                            break;
                        // Format 52 uses 4 bits per pixel, which is 80 bytes for 16x10.
                        case 52:
                            if (allocate) {
                                storage8[first + frame] = new byte[(width * height) >> 1];
                            }
                            for (int i2 = 0; i2 < ((width * height) >> 1); i2++) {
                                storage8[first + frame][i2] = block[8 + i2];
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // Both callers in this class pass allocate as true, so every slot gets a new
                    // array.
                    if (allocate) {
                        storage32[first + frame] = new int[width * height];
                    }
                    switch (block[7]) {
                        case 50:
                            // The low two bits give the first of four pixels. For example 0xE4
                            // yields indexes 0, 1, 2 and 3. Index 0 becomes 0, and any other index
                            // becomes its palette entry ORed with 0xf000.
                            for (int j = 0; j < ((width * height) >> 2); j++) {
                                int c = block[8 + j];
                                for (int i2 = 0; i2 < 4; i2++) {
                                    storage32[first + frame][j * 4 + i2] = (c & 3) == 0 ? 0x00 : 0xf000 | curTable[paletteIndex][(c & 3)];
                                    c >>= 2;
                                }
                            }
                            break;
                        case 52:
                            for (int j = 0; j < ((width * height) >> 1); j++) {
                                byte c = block[8 + j];
                                // The low nibble is the first pixel. For byte 0xA3 the pixels are
                                // entries 3 and then 10. Without the 0xff mask, the sign-extended
                                // -93 shifted right by 4 would give -6.
                                storage32[first + frame][j * 2] = curTable[paletteIndex][(c & 0x0f)];
                                storage32[first + frame][j * 2 + 1] = curTable[paletteIndex][((c & 0xff) >> 4)];
                            }
                            break;
                        default:
                            break;
                    }
                }

            }
            in.close();
            in = null;

        } catch (Exception exc) {
        }
        // Returns the file's palette table, or the static palettes when a type was given.
        return curTable;
    }
    
    /**
     * Only drops the reference. The Player is not stopped or closed here.
     */
    static void clearPlayer(){
        try{
            player = null;
        }
        catch (Exception ex){
            System.out.println(ex);
        }
    }
    /**
     * Returns its argument unchanged, so the reference identity that playMusic depends on is
     * preserved.
     */
    static String resourcePath(String path){
        return path;
        
    }
    /**
     * The track loaded into player. stopMusic sets it back to null.
     */
    static String currentMusic = null;
    /**
     * Each check reads the state left by the step before it, so one call steps a started player
     * down through stop, deallocate and close.
     */
    static void stopMusic(String name){
        if (player != null){
            try {
                if ( player.getState() == Player.STARTED ) {
                    player.stop();
                }
                if ( player.getState() == Player.PREFETCHED ) {
                    player.deallocate();
                }
                if ( player.getState() == Player.REALIZED ) {
                    player.close();
                }
                // Cleared so that the next playMusic call builds a new player, even for the same
                // track.
                currentMusic = null;
            } catch ( Exception ex ) { 
                currentMusic = null;
            }
        }
    }
    /**
     * Loads a track and prefetches it but does not start it. playMusic does the starting.
     */
    static void startMusic(String name){
        stopMusic(name);

        try {
            currentMusic = name;
            // new Object().getClass() is Object's class, so the name needs to be an absolute
            // resource path such as the "/Elvetec/..." names set in initGame.
            player = Manager.createPlayer( new Object().getClass().getResourceAsStream(name),
                                                               "audio/midi");
            player.realize();
            player.prefetch();
        } catch ( Exception ex ) { }
    }
    /**
     * A different track replaces the player and starts it. The same track only restarts it when it
     * is not already running.
     */
    static void playMusic(String name){
        try {
            // This compares references, not contents, so callers have to pass the same String
            // instance each time for the second branch to be taken.
            if (currentMusic != name){
                startMusic(name);
                player.start();
            } else {
                if (player.getState() != Player.STARTED){
                    player.start();
                }
            }
        } catch ( Exception ex ) {
            }
    }

    /**
     * The one Player shared by all the static music methods; null until startMusic creates one.
     */
    static Player player = null;
    
}
