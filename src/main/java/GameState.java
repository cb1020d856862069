import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The match: its loader steps (screen 7), the play on screen 63, and the results the post-match
 * screens read. The statics are the match; each instance is one of the 22 footballers on the
 * pitch (units), so the pitch needs no class of its own.
 *
 * Pitch coordinates are pixels with the centre spot at 0,0; x runs along the pitch, y across it.
 * TileRenderer draws map pixel 792,358 at cameraX,cameraY, and its grass (the overlay rows
 * 160..640) is centred PITCH_Y below that, where the centre spot lies. Positions and speeds carry
 * 8 fractional bits.
 *
 * Sprite data the loader reads (formats of the Animation class):
 * - units: frame table unitFrames, sheets unitSheets (0 and 1 the two kits, 2 the keepers), parts
 *   unitParts; frame = direction * 3 + step (directions E, SE, S, SW, W, NW, N, NE; step 0 stands,
 *   1 and 2 run), each part placed relative to the footballer's feet.
 * - ball: ballData holds both its frame records (frames 0-3 rolling, 4 the shadow) and, from record
 *   7 on, the parts they use in the ballSheets sheets; the ball is drawn from sheet 2.
 * - markerImages[side] marks the footballer a player controls; promptImage is the goal banner.
 */
public class GameState
{
    // ---- loader data (screen 7, one step a frame) ----

    public static Image[] ballSheets;
    public static byte[] unitFrames;
    public static Image[] markerImages;
    public static byte[] ballData;
    public static Image[] unitSheets;
    public static byte[][] unitParts;
    /** Kit colours as 0xRRGGBB: [0],[1] side 0, [2],[3] side 1 (loader step 13). */
    public static final int[] palette = new int[4];
    /**
     * (offset, length) in "/q" of the four kit images, row = bits 20-21 of the team's rating word.
     * They share the 2888 bytes before the match sprite sheet at 3742, which step 14 reads next
     * on the same forward-only stream.
     */
    public static final int[][] kitOffsets = { { 854, 722 }, { 1576, 722 }, { 2298, 722 }, { 3020, 722 } };
    /** Side 0's kit image (loader step 14). */
    public static Image homeKitImage;
    public static Image coverImage;
    /** The banner picture of popup style 1 (a goal), from the "/v" bytes no other step reads. */
    public static Image promptImage;
    public static GameState[] units;

    // ---- life cycle, pause, link, camera ----

    /** Set while a challenge attempt waits for its shot, so a pause starts the attempt again. */
    public static boolean pendingEvent;
    /** True while the match stands still behind a menu, so in-match banners hold their countdown. */
    public static boolean matchPaused;
    /** -1 outside a match, else the gameFlags the match was loaded for. */
    public static int activeMatch = -1;
    public static boolean fixedIndex;
    /** The other side is played by the Bluetooth peer. */
    public static boolean remoteMode;
    public static boolean linkInterrupted;
    /** Per side: true when that player's optionValues[10] is 0, which switches the controlled unit automatically. */
    public static final boolean[] autoSwitch = new boolean[2];
    public static int overlayIndex = -1;
    public static boolean overlayShown;
    /** Screen position of the centre spot, the coordinates TileRenderer scrolls by. */
    public static int cameraX;
    public static int cameraY;
    /**
     * Only tested against null by the line-up screen: non-null while a match runs, so changes there
     * are planned substitutions, which refresh() makes when play goes on.
     */
    public static Object pairingRules;
    /** 0 first half, 1 half-time, 2 second half, 3 full time, 4 shoot-out, 5 its sudden death. */
    public static int matchPhase;
    /** The match minute; a scenario (mode 16) ends once it passes the scenario's limit. */
    public static int matchMinute;
    /** The screen the match asks GameCanvas for, -1 for none; returnHere puts 63 under it. */
    public static int leaveTo = -1;
    public static boolean returnHere;

    // ---- player picker and substitutions ----

    /**
     * -1 when the picker (screen 73) was opened from the menus; in a match 6 (it picks the
     * footballer the player controls) or 14 in a shoot-out (it picks the next taker).
     */
    public static int pickerMode = -1;
    /** The chosen squad slot (0..10): the kicker of a points challenge. */
    public static int chosenSlot;
    /** The footballer the local player controls (or the challenge kicker). */
    public static Actor activeActor;
    /** The local squad by line-up row. */
    public static Actor[] actors;
    public static boolean actorsChanged;

    // ---- results ----

    private static final int MAX_GOALS = 32;

    /** [0],[1] goals per side; [2],[3] shoot-out goals of the first five rounds; [4],[5] sudden death. */
    public static final int[] matchStats = new int[6];
    /** Bits 0-1: the winning side, or 2 plus the side that is not the player's for a draw; bit 4 won on penalties. */
    public static int resultFlags;
    /** Goals credited to each side. */
    public static final int[] goalCounts = new int[2];
    /** The scorer of each goal, in order, null after the last. */
    public static Actor[] goalScorers = new Actor[MAX_GOALS];
    /** Two bytes a goal: the minute, and the side it counts for. */
    public static byte[] goalRecords = new byte[MAX_GOALS << 1];
    /** Six rows of (side 0, side 1, label): possession first, shown as percentages. */
    public static final int[] scoreTable = new int[18];

    // ---- tutorial (mode 32) ----

    public static int stageNumber;
    public static int stageStart;
    public static int stageCurrent;

    // ---- skill challenges (modes 64 and 128) ----

    public static int stage;
    public static int stageCount;
    /** Goals scored so far in the points challenge; saved in "fkcp" byte 1. */
    public static int goalsScored;
    /** Running total of the points challenge; saved in "fkcp" bytes 2-3. */
    public static int totalPoints;
    /** Per stage: ball x, ball y, [2] the keeper never touched the shot, [3] it went in. */
    public static int[][] stageSettings;
    /** Shot speed with 8 fractional bits (km/h). */
    public static int speed;
    /** The shot's direction against the goal line in 256ths of a turn, 64 = straight at the goal. */
    public static int angle;
    public static int speedPoints;
    public static int anglePoints;
    public static int timePoints;
    public static int subtotalPoints;
    public static int goalPoints;
    public static int conditionPoints;
    public static int bonusPoints;
    /** Tenths of a second: the attempt of a points stage, or the whole time challenge. */
    public static int totalTime;
    /** Per side, 1 once the time challenge is won. */
    public static final int[] clearFlags = new int[2];

    // ---- the pitch and the rules ----

    private static final int HALF_LENGTH = 560;
    private static final int HALF_WIDTH = 224;
    private static final int GOAL_HALF = 40;
    private static final int GOAL_HEIGHT = 24;
    private static final int PENALTY_SPOT = 480;
    private static final int PITCH_Y = 42;
    /** Frames of one half per step of the match-length option: about 30 s at 64 ms a frame. */
    private static final int HALF_STEP = 470;
    private static final int STAGES = 5;
    private static final int GOALS_TO_CLEAR = 3;
    /** The time challenge gives up after five minutes (tenths of a second). */
    private static final int TIME_LIMIT = 3000;
    /** A points-challenge attempt without a shot ends after about ten seconds. */
    private static final int ATTEMPT_FRAMES = 156;

    // Labels: 289..294 the statistics rows, 295 the goal banner, 419..434 a title and an
    // instruction for each of the eight tutorial stages; 418 is the tutorial's "well done".
    // 201..218 are taken by the help screen's control topics.
    private static final int LABEL_STATS = 289;
    private static final int LABEL_GOAL = 295;
    private static final int LABEL_TUTORIAL = 419;
    private static final int LABEL_SUCCESS = 418;
    private static final int LABEL_OFFSIDE = 236;
    private static final int LABEL_KICK_OFF = 328;
    private static final int LABEL_HALF_TIME = 283;
    private static final int LABEL_SECOND_HALF = 351;

    // Key bits of GameCanvas.keyStates.
    private static final int FIRE = 0x1010;
    private static final int UP = 1 | 256 | 512 | 1024;
    private static final int DOWN = 2 | 16384 | 32768 | 65536;
    private static final int LEFT = 4 | 256 | 2048 | 16384;
    private static final int RIGHT = 8 | 1024 | 8192 | 65536;

    // Unit vectors of the eight directions, scaled by 256.
    private static final int[] DIR_X = { 256, 181, 0, -181, -256, -181, 0, 181 };
    private static final int[] DIR_Y = { 0, 181, 256, 181, 0, -181, -256, -181 };

    private static boolean started;
    private static boolean secondHalf;
    private static boolean knockout;
    private static int clock;
    private static int halfFrames;
    private static int kickoffSide;
    /**
     * -1 when none is pending, else the side that kicks off once freeze runs out; set by goal().
     */
    private static int nextKickoff = -1;
    /** Frames everybody stands still: kick-offs, restarts, after a goal. */
    private static int freeze;
    /**
     * tickCount at the kick-off; the time challenge measures from it.
     */
    private static int timerStart;

    private static int ballX;
    private static int ballY;
    private static int ballZ;
    private static int ballVX;
    private static int ballVY;
    private static int ballVZ;
    /**
     * Grows with the distance the ball travels; drawBall turns every 8 into the next of the four
     * rolling frames.
     */
    private static int ballTurn;
    private static GameState owner;
    private static GameState lastTouch;
    private static GameState passer;
    /**
     * Where the last pass was played from; a reception 120 px or more away counts as a long pass.
     */
    private static int passFromX;
    private static int passFromY;
    /**
     * Set only by shoot(). Cleared when the ball stops, is taken or restarts. A keeper rolls a
     * save only while it is set, and a goal with it set counts as on target.
     */
    private static boolean shotLive;
    /**
     * The first keeper in reach gets one save roll per shot; later touches on that shot get none.
     */
    private static boolean saveTried;

    /**
     * Per side, the footballer that side's keys steer.
     */
    private static final GameState[] controlled = new GameState[2];
    /**
     * Per side, the footballer running at the ball; null while that side has it.
     */
    private static final GameState[] chaser = new GameState[2];
    /**
     * Frames FIRE has been held, 0 when it is up.
     */
    private static final int[] fireHeld = new int[2];
    /**
     * Scratch array that render() re-sorts by depth each frame.
     */
    private static final GameState[] order = new GameState[22];
    private static Animation unitAnim;
    private static Animation ballAnim;
    private static Image opponentImage;
    private static final byte[] keyBlock = new byte[3];

    private static final int[] possession = new int[2];
    private static final int[] shots = new int[2];
    private static final int[] onTarget = new int[2];
    private static final int[] passes = new int[2];
    private static final int[] tackles = new int[2];
    private static final int[] corners = new int[2];

    // Tutorial: what the player has done in the current stage.
    private static int runDistance;
    private static int done;
    private static boolean stageWon;
    private static final int DID_PASS = 1;
    private static final int DID_REGAIN = 2;
    private static final int DID_SHOOT = 4;
    private static final int DID_ON_TARGET = 8;
    private static final int DID_GOAL = 16;
    private static final int DID_LONG_PASS = 32;

    // Points challenge attempt and shoot-out kick.
    private static int attemptFrames;
    private static boolean attemptOver;
    private static boolean kicked;
    /**
     * Frames since an attempt or a kick ended; the attempt moves on at 30, a penalty at 40. During
     * a shoot-out, a non-zero value means the kick is over.
     */
    private static int settle;
    private static GameState kicker;
    private static GameState keeper;
    /**
     * Keeper's guess: -1 up, 0 stay, 1 down.
     */
    private static int diveY;
    private static final int[] kicks = new int[2];
    /**
     * Per side, the slot of the next penalty taker. It counts down 10..1 and then wraps to 10.
     */
    private static final int[] nextTaker = new int[2];
    private static int shootSide;

    // ---- one footballer on the pitch ----

    private int x;
    private int y;
    private int homeX;
    private int homeY;
    private int side;
    private int slot;
    private int dir;
    private int step;
    /**
     * Frames he cannot take the ball: 8 after his own kick, 12 after losing it to a tackle, 15 for
     * a beaten keeper.
     */
    private int kickDelay;
    /**
     * Frames a keeper has held the ball.
     */
    private int holding;
    private boolean idle;
    /** Stood offside when the last pass of his side was played. */
    private boolean offside;
    private Actor actor;

    // ---- loader steps ----

    public static final byte[] loadBytes(int offset, int length)
    {
        return GameCanvas.readBytes(offset, length);
    }

    public static final Image loadImage(int offset, int length)
    {
        return GameCanvas.createImageAt(offset, length);
    }

    public static final Image loadImagePart(int target, int source, int length)
    {
        return GameCanvas.createImageFromCopy(target, source, length);
    }

    /** Clears the last match's results; the post-match screens have read them by now. */
    public static final void clearResults()
    {
        started = false;
        leaveTo = -1;
        for (int i = 0; i < 6; i++)
        {
            matchStats[i] = 0;
        }
        for (int s = 0; s < 2; s++)
        {
            goalCounts[s] = 0;
            possession[s] = 0;
            shots[s] = 0;
            onTarget[s] = 0;
            passes[s] = 0;
            tackles[s] = 0;
            corners[s] = 0;
            clearFlags[s] = 0;
            kicks[s] = 0;
            // The first penalty of each side is taken by slot 10, and nextKick counts down from
            // there.
            nextTaker[s] = 10;
        }
        // Fresh arrays are all null, which marks the end of the scorer list.
        goalScorers = new Actor[MAX_GOALS];
        goalRecords = new byte[MAX_GOALS << 1];
        resultFlags = 0;
    }

    public static final void stepPlay()
    {
        matchPhase = 0;
        secondHalf = false;
        clock = 0;
        kickoffSide = 0;
        nextKickoff = -1;
        owner = null;
        lastTouch = null;
        passer = null;
        // Entering the link's sync screens sets it too; a match after a link session must not keep it.
        remoteMode = GameCanvas.gameFlags == 4;
        linkInterrupted = false;
    }

    public static final void setPaused(boolean paused)
    {
        matchPaused = paused;
    }

    public static final void createUnits()
    {
        units = new GameState[22];
        for (int i = 0; i < 22; i++)
        {
            units[i] = new GameState();
        }
    }

    public static final void setHalfLength()
    {
        // Option 0 gives 470 frames a half, option 2 gives 1410.
        halfFrames = (GameCanvas.optionValues[0] + 1) * HALF_STEP;
    }

    public static final void setAutoSwitch()
    {
        autoSwitch[GameCanvas.localSide] = GameCanvas.optionValues[10] == 0;
        // A computer side switches by itself; a Bluetooth peer's flag comes with the link exchange.
        autoSwitch[GameCanvas.otherSide] = true;
    }

    /** The challenges' stages: ball spots at growing distances and angles from the goal. */
    public static final void setupStages()
    {
        stageCount = STAGES;
        // Ball x along the attack (setupAttempt multiplies it by the attack sign) and y across.
        // Stage 0 is 160 px short of the 560 px goal line. Entries [2] and [3] are filled in per
        // attempt.
        stageSettings = new int[][] { { 400, 0, 0, 0 }, { 380, -90, 0, 0 }, { 360, 110, 0, 0 }, { 330, -40, 0, 0 },
                { 450, 170, 0, 0 } };
        // Stage 0 is a new challenge; a later stage was restored from "fkcp" with its points.
        if (stage == 0)
        {
            goalsScored = 0;
            totalPoints = 0;
        }
    }

    public static final void resetStageCounters()
    {
        stageNumber = 0;
        stageStart = 0;
        stageCurrent = 0;
        totalTime = 0;
    }

    /** Runs with "/v" open at 0: its first block is the goal banner. */
    public static final void loadGoalBanner()
    {
        promptImage = loadImage(0, 1622);
    }

    /**
     * Runs with "/n" open, whose last block step 14 has just read; createOpponentImage opens its
     * own files, and step 14 reopens "/o" afterwards.
     */
    public static final void loadOpponentKit()
    {
        // Closed first, because createOpponentImage opens its own files.
        GameCanvas.closeStream();
        opponentImage = GameCanvas.createOpponentImage(1);
    }

    /** Needs the sprite data of steps 12 and 14. */
    public static final void stepLoad()
    {
        unitAnim = new Animation(3, unitFrames, unitSheets);
        for (int k = 0; k < 3; k++)
        {
            unitAnim.sheetParts[k] = unitParts[k];
        }
        // Every ball sheet gets the whole ballData as its parts. Part indices in the frame records
        // therefore count from the array start, and the parts begin at record 7.
        ballAnim = new Animation(3, ballData, ballSheets);
        for (int k = 0; k < 3; k++)
        {
            ballAnim.sheetParts[k] = ballData;
        }
    }

    public static final void stepIntro()
    {
        actors = new Actor[16];
        // The local team's 16 line-up entries: cells 0..15 for side 0, 16..31 for side 1.
        System.arraycopy(GameCanvas.cells, GameCanvas.localSide << 4, actors, 0, 16);
        placeForKickoff(kickoffSide);
    }

    public static final void centreCamera()
    {
        // Camera 88, 68 puts the centre spot at screen 88, 110, the same target followBall aims
        // at.
        cameraX = 88;
        cameraY = 110 - PITCH_Y;
        TileRenderer.clampCamera();
    }

    public static final void markMatchLoaded()
    {
        activeMatch = GameCanvas.gameFlags;
        // Only its non-null value matters to the line-up screen.
        pairingRules = units;
        pickerMode = 6;
    }

    public static final void setMinute(int minute)
    {
        matchMinute = minute;
    }

    public static final void bindActiveActor()
    {
        activeActor = controlled[GameCanvas.localSide].actor;
    }

    public static final void stepExit()
    {
        System.gc();
    }

    /** Loader step 15: unit index takes its footballer and its place in the team's formation. */
    public void bindUnit(int index)
    {
        // Unit 14, for example, is side 1 slot 3, footballer cells[19] (line-up row 3).
        side = index / 11;
        slot = index % 11;
        actor = GameCanvas.cells[(side << 4) + slot];
        // The formation gives the outfield places as signed bytes over the whole pitch, own goal
        // at -128; the keeper stands where the formation panel draws him.
        int fx = -118;
        int fy = 0;
        if (slot != 0)
        {
            // 32 bytes a formation and 3 per outfield slot, x then y. Slot 3 of formation 2 starts
            // at byte 70.
            int at = (GameCanvas.formationIndex(GameCanvas.slotData[side][2]) << 5) + (slot - 1) * 3;
            fx = GameCanvas.formationPositions[at];
            fy = GameCanvas.formationPositions[at + 1];
        }
        // Signed byte over half the length: fx -128 is -560 px (own goal line), 64 is 280 px, and
        // the keeper's -118 floors to -517 px. The result then gains 8 fractional bits. Own goal
        // is negative; attack() flips it for the side playing the other way.
        homeX = (fx * HALF_LENGTH >> 7) << 8;
        // fy 64 is 112 px across.
        homeY = (fy * HALF_WIDTH >> 7) << 8;
        idle = false;
    }

    // ---- life cycle ----

    /**
     * A menu opens over the match (or after it): half-time 48, full-time 52 and the statistics 49
     * itself, so 49 shows the figures of this match so far.
     */
    public static final void prepareMatch()
    {
        matchPaused = true;
        // Row order must follow the labels 289..294, which are added row by row.
        int[] rows = { possession[0], possession[1], shots[0], shots[1], onTarget[0], onTarget[1], passes[0], passes[1],
                tackles[0], tackles[1], corners[0], corners[1] };
        for (int r = 0; r < 6; r++)
        {
            scoreTable[r * 3] = rows[r << 1];
            scoreTable[r * 3 + 1] = rows[(r << 1) + 1];
            scoreTable[r * 3 + 2] = LABEL_STATS + r;
        }
    }

    public static final void release(boolean full)
    {
        // A full release also drops every image and table the loader read; otherwise those stay.
        TileRenderer.releaseResources(full);
        units = null;
        unitAnim = null;
        ballAnim = null;
        owner = null;
        lastTouch = null;
        passer = null;
        kicker = null;
        keeper = null;
        controlled[0] = null;
        controlled[1] = null;
        if (full)
        {
            ballSheets = null;
            unitFrames = null;
            markerImages = null;
            ballData = null;
            unitSheets = null;
            unitParts = null;
            homeKitImage = null;
            opponentImage = null;
            promptImage = null;
        }
    }

    /** Back to the menus: the match is dropped, its results stay for the screens that show them. */
    public static final void reset()
    {
        release(true);
        activeMatch = -1;
        pickerMode = -1;
        pairingRules = null;
        remoteMode = false;
        linkInterrupted = false;
    }

    /** Pause menu item 67 (the tutorial's): skip the rest of the tutorial. */
    public static final void skipTutorial()
    {
        endTutorial();
    }

    /** The player's side concedes the match by the given score (too few players to start). */
    public static final void concede(int goals)
    {
        clearResults();
        // The other side gets the goals and the win (resultFlags bits 0-1).
        matchStats[GameCanvas.otherSide] = goals;
        matchPhase = 3;
        resultFlags = GameCanvas.otherSide;
    }

    /** Half-time is over (leaving screen 48). */
    public static final void startSecondHalf(boolean secondHalfNext)
    {
        secondHalf = secondHalfNext;
        matchPhase = 2;
        clock = 0;
        // The side that did not kick off the first half kicks off now. kickoffSide itself is
        // unchanged.
        placeForKickoff(1 - kickoffSide);
    }

    /** Event 11: the waiting challenge attempt starts again after the pause. */
    public static final void trigger(int event)
    {
        if (event == 11)
        {
            setupAttempt();
        }
    }

    /** Free training goes on after the pause; giveBall hands the ball to the player's footballer. */
    public static final void resume(boolean reposition, boolean giveBall)
    {
        // The options over it may have changed OPPONENTS.
        for (int i = 0; i < 22; i++)
        {
            // idle is reset to exactly benched(), so footballers idled by a challenge or a
            // shoot-out return.
            units[i].idle = units[i].benched();
        }
        if (reposition)
        {
            placeForKickoff(GameCanvas.localSide);
        }
        if (giveBall)
        {
            GameState u = controlled[GameCanvas.localSide];
            owner = u;
            lastTouch = u;
            ballZ = 0;
            ballVX = ballVY = ballVZ = 0;
        }
    }

    /** The options may have changed the control scheme in the pause menu. */
    public static final void applySettings()
    {
        fireHeld[GameCanvas.localSide] = 0;
    }

    /** Ends the match: at full time, or early from the pause menu or a lost link. */
    public static final void finish(boolean fullTime)
    {
        int local = GameCanvas.localSide;
        // Positive means side 0 is ahead. The shoot-out total includes sudden death.
        int goals = matchStats[0] - matchStats[1];
        int shootOut = matchStats[2] + matchStats[4] - matchStats[3] - matchStats[5];
        if (goals > 0 || goals == 0 && shootOut > 0)
        {
            resultFlags = 0;
        }
        else if (goals < 0 || shootOut < 0)
        {
            resultFlags = 1;
        }
        else
        {
            // Tests of bit 0 alone mean "the player won", so a draw names the other side there.
            resultFlags = 2 | GameCanvas.otherSide;
        }
        // Bit 4 only when the match was level and the shoot-out settled it. A 1-1 draw won 4-3 on
        // penalties gives 16.
        if (goals == 0 && shootOut != 0)
        {
            resultFlags |= 16;
        }
        matchPhase = 3;
        pendingEvent = false;
        returnHere = false;
        // From here the picker and the line-up screen serve the next match's set-up.
        pickerMode = -1;
        pairingRules = null;
        if (GameCanvas.gameFlags == 128)
        {
            // Cleared with three or more goals of the player's own side.
            clearFlags[local] = matchStats[local] >= GOALS_TO_CLEAR ? 1 : 0;
            leaveTo = 75;
        }
        else
        {
            leaveTo = 49;
        }
        SoundMidlet.queueTrack(3, false);
    }

    // ---- screen 63 ----

    /** Enter of screen 63: kick-off of a loaded match, or play goes on after a menu over it. */
    public static final void enter(boolean needWinner)
    {
        matchPaused = false;
        if (!started)
        {
            started = true;
            // Whether a level match at full time goes to a shoot-out.
            knockout = needWinner;
            timerStart = GameCanvas.tickCount;
            short mode = GameCanvas.gameFlags;
            if (mode == 64)
            {
                setupAttempt();
            }
            else if (mode == 256)
            {
                startShootOut();
            }
            else
            {
                placeForKickoff(kickoffSide);
                if (mode == 32)
                {
                    nextStage();
                }
                else
                {
                    // The kick-off banner: popup style 3 shows both teams' crests and full names.
                    GameCanvas.setPopupStyle(LABEL_KICK_OFF, 3);
                }
            }
            return;
        }
        // Planned substitutions are made before play resumes.
        refresh(true);
        // Points challenge: a finished attempt moves to the next stage, while a changed kicker
        // replays the same stage.
        if (GameCanvas.gameFlags == 64 && (attemptOver || actorsChanged))
        {
            if (attemptOver)
            {
                stage++;
            }
            actorsChanged = false;
            setupAttempt();
        }
    }

    /** Sends the local keys to the peer, as updateCurrent() reads them: 24 bits, low byte first. */
    public static final void sendKeys(int mask)
    {
        // Only the low 24 bits of mask are sent.
        keyBlock[0] = (byte) mask;
        keyBlock[1] = (byte) (mask >> 8);
        keyBlock[2] = (byte) (mask >> 16);
        // A true result from send ends the link here, and the next frame of play ends the match.
        if (BluetoothLink.send(keyBlock))
        {
            BluetoothLink.shutdown();
            GameCanvas.linkActive = false;
        }
    }

    /** One frame of play. */
    public static final void play()
    {
        // Nothing runs once the match has asked for another screen or is over.
        if (leaveTo != -1 || matchPhase == 3)
        {
            return;
        }
        if (linkInterrupted || remoteMode && !GameCanvas.linkActive)
        {
            finish(false);
            return;
        }
        // The tutorial's instructions stop play until the player closes them.
        if (GameCanvas.livesLeft == 4 && GameCanvas.pendingCount > 0)
        {
            return;
        }
        short mode = GameCanvas.gameFlags;
        if (matchPhase >= 4)
        {
            playShootOut();
        }
        else if (mode == 64)
        {
            playAttempt();
        }
        else
        {
            playOpen();
            if (mode == 32)
            {
                checkTutorial();
            }
            else if (mode == 128)
            {
                // Frames of 64 ms into tenths of a second: 100 frames give 64, i.e. 6.4 s.
                totalTime = (GameCanvas.tickCount - timerStart) * 64 / 100;
                // Ends at three goals for either side or after five minutes, whichever comes
                // first.
                if (goalCounts[0] >= GOALS_TO_CLEAR || goalCounts[1] >= GOALS_TO_CLEAR || totalTime >= TIME_LIMIT)
                {
                    finish(true);
                }
            }
            else if (mode != 8 && freeze == 0)
            {
                runClock();
            }
        }
        followBall();
    }

    private static final void runClock()
    {
        clock++;
        // With halfFrames 470, frame 235 is minute 22. The second half adds 45, so the minute
        // never passes 90.
        matchMinute = clock * 45 / halfFrames + (secondHalf ? 45 : 0);
        if (clock < halfFrames)
        {
            return;
        }
        SoundMidlet.queueTrack(3, false);
        if (!secondHalf)
        {
            matchPhase = 1;
            // returnHere keeps 63 under the half-time menu 48.
            returnHere = true;
            leaveTo = 48;
            // The break menu 48 takes its title and the name of its first item from the match.
            GameCanvas.bannerId = LABEL_HALF_TIME;
            GameCanvas.storedCount = LABEL_SECOND_HALF;
        }
        else if (knockout && matchStats[0] == matchStats[1])
        {
            startShootOut();
        }
        else
        {
            finish(true);
        }
    }

    private static final void playOpen()
    {
        if (freeze > 0)
        {
            // The kick-off after a goal waits until the freeze is over.
            if (--freeze == 0 && nextKickoff != -1)
            {
                placeForKickoff(nextKickoff);
                nextKickoff = -1;
            }
            return;
        }
        // Chasers are chosen before anyone thinks, so every footballer sees this frame's chaser.
        pickChasers();
        for (int i = 0; i < 22; i++)
        {
            units[i].think();
        }
        // The ball moves after the footballers, so a carried ball sits at its owner's new place.
        moveBall();
    }

    // ---- the footballers ----

    private static final int attack(int side)
    {
        // Side 0 attacks +x in the first half and -x in the second, and side 1 the reverse.
        return (side == 0) != secondHalf ? 1 : -1;
    }

    private static final boolean human(int side)
    {
        // With a peer linked, both sides are steered by keys: the local side by this device's
        // keys, the other by the peer's.
        return side == GameCanvas.localSide || remoteMode;
    }

    private final int pace()
    {
        // Speeds carry 8 fractional bits: pace stat 0 gives 384 (1.5 px a frame), stat 15 gives
        // 624.
        int pace = 384 + (actor.stats[0] << 4);
        if (!human(side))
        {
            // The difficulty option adds 16 a step for a computer footballer; the tutorial halves
            // his pace.
            pace += GameCanvas.optionValues[2] << 4;
            if (GameCanvas.gameFlags == 32)
            {
                pace >>= 1;
            }
        }
        // The ball slows a computer footballer; the player's keeps his pace, so that he can get
        // away from the chaser.
        return owner == this && !human(side) ? pace * 7 >> 3 : pace;
    }

    private final void think()
    {
        if (idle)
        {
            return;
        }
        if (kickDelay > 0)
        {
            kickDelay--;
        }
        // The steered footballer is handled first, so with the ball he is steered rather than
        // carried.
        if (this == controlled[side] && human(side))
        {
            steer();
        }
        else if (owner == this)
        {
            carry();
        }
        else if (slot == 0)
        {
            guardGoal();
        }
        else if (this == chaser[side])
        {
            runTo(owner != null ? owner.x : ballX, owner != null ? owner.y : ballY, pace());
            // How keen a tackle is goes with the difficulty option (optionValues[2]).
            if (owner != null && owner.side != side && near(owner, 8) && RandomSource.nextInt(0, 128) < 2 + (GameCanvas.optionValues[2] << 2) + (actor.stats[2] >> 1))
            {
                tackle();
            }
        }
        else
        {
            // Hold the formation, moved along with the ball, further up when the side has it.
            int a = attack(side);
            // Home place shifted by half the ball's x, and 80 px further up while his side has the
            // ball.
            int tx = a * homeX + (ballX >> 1);
            if (owner != null && owner.side == side)
            {
                tx += a * (80 << 8);
            }
            // Half pace while holding the formation.
            runTo(tx, a * homeY + (ballY >> 2), pace() >> 1);
        }
    }

    /** The player's footballer: the latched direction keys move him, FIRE passes (tap) or shoots (hold). */
    private final void steer()
    {
        int[] keys = GameCanvas.keyStates;
        // Latched direction keys. releasedHold reads keys[side + 8] as the start of a FIRE press
        // and keys[side] as FIRE still down.
        int held = keys[side + 2];
        // RIGHT wins over LEFT and DOWN over UP when both are held.
        int kx = (held & RIGHT) != 0 ? 1 : (held & LEFT) != 0 ? -1 : 0;
        int ky = (held & DOWN) != 0 ? 1 : (held & UP) != 0 ? -1 : 0;
        if (kx != 0 || ky != 0)
        {
            dir = direction(kx, ky);
            int pace = pace();
            // The direction tables are scaled by 256, so >> 8 gives back pace. A diagonal step is
            // 181/256 of pace on each axis, so diagonals are no faster.
            move(DIR_X[dir] * pace >> 8, DIR_Y[dir] * pace >> 8);
            if (side == GameCanvas.localSide)
            {
                // Counts only the local player's steering; tutorial stage 0 needs 120 px of it.
                runDistance += pace;
            }
        }
        else
        {
            step = 0;
        }
        int hold = releasedHold(side);
        if (hold == 0)
        {
            return;
        }
        if (owner == this)
        {
            // Held fewer than 6 frames is a pass; longer is a shot whose power grows with the
            // hold.
            if (hold < 6)
            {
                passForward();
            }
            else
            {
                shoot(hold, ky);
            }
        }
        else if (owner != null && owner.side != side && near(owner, 14))
        {
            // Chance in 100 is 50 plus twice the tackle stat: stat 15 gives 80.
            if (RandomSource.nextInt(0, 100) < 50 + (actor.stats[2] << 1))
            {
                tackle();
            }
        }
        else
        {
            // FIRE with nothing to do moves control to the footballer nearest the ball, who may be
            // himself.
            switchTo(nearestToBall(side));
        }
    }

    /**
     * Times how long FIRE is held on the side's keys; returns the frames it was held in the frame it
     * is let go, else 0. A short tap and a long hold mean different things to the callers.
     */
    private static final int releasedHold(int side)
    {
        int[] keys = GameCanvas.keyStates;
        if ((keys[side + 8] & FIRE) != 0)
        {
            // A press starts the count at 1, so a tap released on the next frame returns 1. Only
            // "not released this frame" returns 0.
            fireHeld[side] = 1;
        }
        else if (fireHeld[side] > 0)
        {
            if ((keys[side] & FIRE) != 0)
            {
                fireHeld[side]++;
            }
            else
            {
                int hold = fireHeld[side];
                fireHeld[side] = 0;
                return hold;
            }
        }
        return 0;
    }

    /** A computer footballer with the ball: runs at the goal, shoots when close, passes when pressed. */
    private final void carry()
    {
        int a = attack(side);
        int gx = a * HALF_LENGTH << 8;
        if (slot == 0)
        {
            // The keeper holds the ball a moment, then kicks it up the pitch.
            step = 0;
            // After 20 frames in his hands, a lofted kick to the most advanced team-mate.
            if (++holding > 20)
            {
                holding = 0;
                passTo(furthestForward(), true);
            }
            return;
        }
        if (kickDelay > 0)
        {
            return;
        }
        int toGoal = distance(gx - x, -y);
        // Within 200 px of the goal centre: one chance in 12 a frame to shoot, with a hold of
        // 8..21 and a random aim.
        if (toGoal < (200 << 8) && RandomSource.nextInt(0, 12) == 0)
        {
            shoot(8 + RandomSource.nextInt(0, 14), RandomSource.nextInt(-1, 2));
            return;
        }
        GameState rival = nearestUnit(1 - side, x, y);
        // A rival within 20 px gives one chance in 10 a frame to pass forward.
        if (rival != null && near(rival, 20) && RandomSource.nextInt(0, 10) == 0)
        {
            GameState mate = furthestForward();
            if (mate != null)
            {
                passTo(mate, false);
                return;
            }
        }
        // Runs at the goal, drifting an eighth of his y towards the middle each frame.
        runTo(gx, y - (y >> 3), pace());
    }

    private final void guardGoal()
    {
        int a = attack(side);
        // His line is 12 px in front of his own goal line.
        int lineX = -a * (HALF_LENGTH - 12) << 8;
        // Follows the ball's y at a third, never more than 36 px from the centre.
        int ty = ballY / 3;
        int limit = (GOAL_HALF - 4) << 8;
        ty = ty > limit ? limit : ty < -limit ? -limit : ty;
        // A loose ball close to the goal is his: he comes off the line for it.
        if (owner == null && kickDelay == 0 && Math.abs(ballX - lineX) < (90 << 8) && Math.abs(ballY) < (GOAL_HALF << 9))
        {
            runTo(ballX, ballY, pace() + 128);
        }
        else
        {
            runTo(lineX, ty, pace());
        }
    }

    private final void runTo(int tx, int ty, int pace)
    {
        int dx = tx - x;
        int dy = ty - y;
        int d = distance(dx, dy);
        // Within 1 px he stops instead of stepping to and fro.
        if (d < 256)
        {
            step = 0;
            return;
        }
        // A target nearer than one step is reached exactly; otherwise he moves pace along the line
        // to it.
        if (d <= pace)
        {
            move(dx, dy);
        }
        else
        {
            move((int) ((long) dx * pace / d), (int) ((long) dy * pace / d));
        }
        dir = direction(dx, dy);
    }

    private final void move(int dx, int dy)
    {
        x += dx;
        y += dy;
        // Footballers stay on the pitch and its margin.
        int maxX = (HALF_LENGTH + 24) << 8;
        int maxY = (HALF_WIDTH + 16) << 8;
        x = x > maxX ? maxX : x < -maxX ? -maxX : x;
        y = y > maxY ? maxY : y < -maxY ? -maxY : y;
        // Running frames 1 and 2 alternate every 4 frames.
        step = 1 + ((GameCanvas.tickCount >> 2) & 1);
    }

    /** Practice (mode 8) fields only the first OPPONENTS (optionValues[22]) of the other side. */
    private final boolean benched()
    {
        // With OPPONENTS 0, the whole other side, keeper included, stays off.
        return GameCanvas.gameFlags == 8 && side != GameCanvas.localSide && slot >= GameCanvas.optionValues[22];
    }

    private final boolean near(GameState other, int pixels)
    {
        return distance(other.x - x, other.y - y) < (pixels << 8);
    }

    private final void tackle()
    {
        tackles[side]++;
        if (side == GameCanvas.localSide)
        {
            done |= DID_REGAIN;
        }
        // The loser cannot win the ball straight back for 12 frames.
        owner.kickDelay = 12;
        take();
    }

    private final void take()
    {
        // A pass is counted, and judged for offside, when a team-mate receives it.
        if (passer != null && passer != this && passer.side == side)
        {
            if (offside)
            {
                // Play stops, and the other side restarts with the ball where he received it.
                restartWith(nearestUnit(1 - side, x, y), x, y);
                if (GameCanvas.gameFlags != 32 || !stageWon)
                {
                    GameCanvas.setPopupStyle(LABEL_OFFSIDE, 2);
                }
                return;
            }
            passes[side]++;
            if (side == GameCanvas.localSide)
            {
                done |= DID_PASS;
                if (distance(x - passFromX, y - passFromY) >= (120 << 8))
                {
                    done |= DID_LONG_PASS;
                }
            }
        }
        else if (lastTouch != null && lastTouch.side != side && side == GameCanvas.localSide)
        {
            done |= DID_REGAIN;
        }
        // Cleared so that the next touch does not count as the same pass.
        passer = null;
        shotLive = false;
        owner = this;
        lastTouch = this;
        holding = 0;
        // A steered side takes control of its new ball carrier, but never of the keeper.
        if (human(side) && slot != 0)
        {
            switchTo(this);
        }
    }

    private final void passForward()
    {
        // The mate best in line with the way he faces, not too close.
        GameState best = null;
        int bestScore = 0;
        // Slots 1..10 only: the keeper is never passed to.
        for (int i = side * 11 + 1; i < side * 11 + 11; i++)
        {
            GameState u = units[i];
            if (u == this || u.idle)
            {
                continue;
            }
            // Whole pixels keep the products below small.
            int dx = u.x - x >> 8;
            int dy = u.y - y >> 8;
            int d = distance(dx << 8, dy << 8) >> 8;
            if (d < 24)
            {
                continue;
            }
            // along is the cosine of the angle between facing and mate, scaled by 256. A mate
            // straight ahead at 100 px scores 4 * 256 - 100 = 924; one 50 px off to the side
            // scores -50.
            int along = (dx * DIR_X[dir] + dy * DIR_Y[dir] >> 8) * 256 / d;
            int score = along * 4 - d;
            // best == null lets a negative score still win when it is the only candidate.
            if (best == null || score > bestScore)
            {
                best = u;
                bestScore = score;
            }
        }
        if (best != null)
        {
            passTo(best, false);
        }
    }

    private final void passTo(GameState mate, boolean lofted)
    {
        if (mate == null)
        {
            return;
        }
        // OFFSIDE (optionValues[20]) on: a team-mate in the other half, ahead of the ball and of the
        // second-last opponent as the pass is played, stands offside.
        int a = attack(side);
        // depth grows towards the goal this side attacks. last and second track the two deepest
        // opponents, keeper included. With fewer than two opponents fielded, second stays at the
        // minimum and only the half and the ball decide.
        int last = Integer.MIN_VALUE;
        int second = Integer.MIN_VALUE;
        for (int i = (1 - side) * 11; i < (1 - side) * 11 + 11; i++)
        {
            int depth = a * units[i].x;
            if (units[i].idle || depth <= second)
            {
                continue;
            }
            second = depth > last ? last : depth;
            last = depth > last ? depth : last;
        }
        for (int i = side * 11; i < side * 11 + 11; i++)
        {
            int depth = a * units[i].x;
            // Recomputed for the whole side on every pass, and all false while the option is off.
            units[i].offside = GameCanvas.optionValues[20] != 0 && depth > 0 && depth > a * ballX && depth > second;
        }
        int tx = mate.x;
        int ty = mate.y;
        int d = distance(tx - x, ty - y);
        // 4 px a frame plus 1 px for every 24 px of distance: a 120 px pass travels 9 px a frame.
        // The cap of 10 px is reached at 144 px.
        int v = (4 << 8) + d / 24;
        v = v > (10 << 8) ? 10 << 8 : v;
        // Lofted passes, and any beyond 200 px, rise at 3 px a frame.
        kick(tx, ty, v, lofted || d > (200 << 8) ? 3 << 8 : 0);
        passer = this;
        passFromX = x;
        passFromY = y;
        SoundMidlet.queueTrack(5, false);
    }

    /** Shoots at the goal he attacks: power from how long FIRE was held, aim -1 near post up, 1 down. */
    private final void shoot(int hold, int aim)
    {
        // Power stops growing after 24 frames of holding.
        int power = hold > 24 ? 24 : hold;
        int a = attack(side);
        // Every shoot-out kick goes at the +x goal.
        if (matchPhase >= 4)
        {
            a = 1;
        }
        // Aim is about ±26 px, plus a random error: ±1 px with stat 15, ±16 px with stat 0.
        int spread = 16 - actor.stats[4];
        int ty = aim * (GOAL_HALF * 2 / 3) + RandomSource.nextInt(-spread, spread + 1);
        // Power 24 and stat 15 give 3824, about 15 px a frame, and a lift of 3 px a frame.
        int v = (6 << 8) + (power << 8) / 3 + (actor.stats[4] << 4);
        kick(a * (HALF_LENGTH + 8) << 8, ty << 8, v, (power << 8) / 8);
        shots[side]++;
        shotLive = true;
        saveTried = false;
        if (side == GameCanvas.localSide)
        {
            done |= DID_SHOOT;
        }
        // The challenges score the shot itself.
        int vx = Math.abs(ballVX);
        int vy = Math.abs(ballVY);
        // km/h with 8 fractional bits: v 3824 gives 34416, i.e. 134 km/h.
        speed = v * 9;
        // A ratio of the components rather than a true angle: vx alone gives 64, and equal vx and
        // vy give 32.
        angle = vx + vy == 0 ? 64 : 64 * vx / (vx + vy);
        SoundMidlet.queueTrack(4, false);
    }

    private final void kick(int tx, int ty, int v, int lift)
    {
        int dx = tx - ballX;
        int dy = ty - ballY;
        int d = distance(dx, dy);
        // A kick at the ball's own spot gives it no speed instead of dividing by zero.
        if (d == 0)
        {
            d = 1;
        }
        ballVX = (int) ((long) dx * v / d);
        ballVY = (int) ((long) dy * v / d);
        ballVZ = lift;
        owner = null;
        lastTouch = this;
        // The kicker cannot take his own kick back for 8 frames.
        kickDelay = 8;
        kicked = true;
    }

    private static final void switchTo(GameState u)
    {
        if (u == null)
        {
            return;
        }
        controlled[u.side] = u;
        if (u.side == GameCanvas.localSide)
        {
            // activeActor follows only the local side.
            activeActor = u.actor;
        }
    }

    private static final void pickChasers()
    {
        for (int s = 0; s < 2; s++)
        {
            GameState near = nearestToBall(s);
            chaser[s] = null;
            // The side with the ball has no chaser.
            if (near == null || owner != null && owner.side == s)
            {
                continue;
            }
            if (human(s))
            {
                GameState c = controlled[s];
                // Automatic switching waits until another footballer is clearly closer.
                if (autoSwitch[s] && c != near
                        && distance(near.x - ballX, near.y - ballY) + (24 << 8) < distance(c.x - ballX, c.y - ballY))
                {
                    switchTo(near);
                }
                // The player chases with his own footballer; the nearest of the others helps.
                near = nearestUnitBut(s, controlled[s]);
            }
            chaser[s] = near;
        }
    }

    private static final GameState nearestToBall(int side)
    {
        return nearestUnit(side, ballX, ballY);
    }

    private static final GameState nearestUnit(int side, int px, int py)
    {
        return nearestUnit(side, px, py, null);
    }

    private static final GameState nearestUnitBut(int side, GameState but)
    {
        return nearestUnit(side, ballX, ballY, but);
    }

    private static final GameState nearestUnit(int side, int px, int py, GameState but)
    {
        GameState best = null;
        int bestD = 0;
        // Slots 1..10 only, so a keeper is never a chaser, a switch target or a throw-in or corner
        // taker.
        for (int i = side * 11 + 1; i < side * 11 + 11; i++)
        {
            GameState u = units[i];
            if (u.idle || u == but)
            {
                continue;
            }
            int d = distance(u.x - px, u.y - py);
            // A tie keeps the lower slot.
            if (best == null || d < bestD)
            {
                best = u;
                bestD = d;
            }
        }
        return best;
    }

    private final GameState furthestForward()
    {
        int a = attack(side);
        GameState best = null;
        for (int i = side * 11 + 1; i < side * 11 + 11; i++)
        {
            GameState u = units[i];
            // null when no other outfielder is fielded; passTo ignores null.
            if (u != this && !u.idle && (best == null || a * u.x > a * best.x))
            {
                best = u;
            }
        }
        return best;
    }

    // ---- the ball ----

    private static final void moveBall()
    {
        if (owner != null)
        {
            // The ball sits 6 px ahead of his feet in the direction he faces.
            ballX = owner.x + DIR_X[owner.dir] * 6;
            ballY = owner.y + DIR_Y[owner.dir] * 6;
            ballZ = 0;
            // Possession counts frames: held, or loose after that side's last touch.
            possession[owner.side]++;
            // Keeps the ball rolling in the picture while it is carried.
            ballTurn++;
            return;
        }
        integrateBall();
        if (lastTouch != null)
        {
            possession[lastTouch.side]++;
        }
        int limit = HALF_LENGTH << 8;
        if (ballX > limit || ballX < -limit)
        {
            int end = ballX > 0 ? 1 : -1;
            // A goal is under the bar (24 px) and within 40 px of the centre.
            if (Math.abs(ballY) < (GOAL_HALF << 8) && ballZ < (GOAL_HEIGHT << 8))
            {
                // Credited to the side attacking that end, whoever touched it last.
                goal(attack(0) == end ? 0 : 1);
            }
            else if (lastTouch != null && attack(lastTouch.side) == end)
            {
                // Goal kick.
                int s = 1 - lastTouch.side;
                restartWith(units[s * 11], end * (HALF_LENGTH - 40) << 8, 0);
            }
            else
            {
                // A corner for the side attacking that end, at the corner on the ball's side.
                int s = attack(0) == end ? 0 : 1;
                corners[s]++;
                restartWith(nearestUnit(s, ballX, ballY), end * HALF_LENGTH << 8, ballY > 0 ? HALF_WIDTH << 8 : -HALF_WIDTH << 8);
            }
            return;
        }
        if (Math.abs(ballY) > (HALF_WIDTH << 8))
        {
            // Throw-in for the side that did not touch it last; side 0 when nobody has touched it.
            int s = lastTouch == null ? 0 : 1 - lastTouch.side;
            restartWith(nearestUnit(s, ballX, ballY), ballX, ballY > 0 ? HALF_WIDTH << 8 : -HALF_WIDTH << 8);
            return;
        }
        pickUp();
    }

    private static final void integrateBall()
    {
        ballX += ballVX;
        ballY += ballVY;
        ballZ += ballVZ;
        if (ballZ > 0 || ballVZ > 0)
        {
            // In the air: gravity of 90/256 px a frame per frame, and 1/64 of the speed lost each
            // frame.
            ballVZ -= 90;
            ballVX -= ballVX >> 6;
            ballVY -= ballVY >> 6;
        }
        if (ballZ <= 0)
        {
            ballZ = 0;
            // It bounces at half the speed it came down with, and then rolls.
            ballVZ = ballVZ < -256 ? -ballVZ >> 1 : 0;
            // Rolling loses 1/24 of the speed a frame.
            ballVX -= ballVX / 24;
            ballVY -= ballVY / 24;
        }
        int v = Math.abs(ballVX) + Math.abs(ballVY);
        ballTurn += v >> 8;
        // Below 40 (about 0.16 px a frame, both axes summed) the ball stops, and with it the shot.
        if (v < 40 && ballZ == 0)
        {
            ballVX = 0;
            ballVY = 0;
            shotLive = false;
        }
    }

    private static final void pickUp()
    {
        GameState best = null;
        int bestD = 0;
        for (int i = 0; i < 22; i++)
        {
            GameState u = units[i];
            if (u.idle || u.kickDelay > 0)
            {
                continue;
            }
            // A keeper reaches 16 px around and 28 px up; others reach 9 px and 12 px.
            boolean keeper = u.slot == 0;
            int reach = keeper ? 16 << 8 : 9 << 8;
            int high = keeper ? 28 << 8 : 12 << 8;
            int d = distance(u.x - ballX, u.y - ballY);
            // The nearest footballer in reach takes the ball.
            if (d >= reach || ballZ >= high || best != null && d >= bestD)
            {
                continue;
            }
            // shotLive is only set by shoot(), whose kick sets lastTouch, so lastTouch is not null
            // here.
            if (keeper && shotLive && u.side != lastTouch.side)
            {
                if (saveTried)
                {
                    continue;
                }
                saveTried = true;
                // Keeper stat 10 against a ball at 10 px a frame gives 50 + 30 - 30 = 50 in 100.
                int chance = 50 + u.actor.stats[5] * 3 - (Math.abs(ballVX) + Math.abs(ballVY) >> 8) * 3;
                if (RandomSource.nextInt(0, 100) >= chance)
                {
                    // Beaten: he cannot reach it again on this shot.
                    u.kickDelay = 15;
                    continue;
                }
                onTarget[lastTouch.side]++;
                if (lastTouch.side == GameCanvas.localSide)
                {
                    done |= DID_ON_TARGET;
                }
                SoundMidlet.queueTrack(7, false);
            }
            best = u;
            bestD = d;
        }
        if (best != null)
        {
            best.take();
            // The ball stops at whoever takes it.
            ballVX = ballVY = ballVZ = 0;
        }
    }

    private static final void restartWith(GameState taker, int px, int py)
    {
        SoundMidlet.queueTrack(8, false);
        ballX = px;
        ballY = py;
        ballZ = 0;
        ballVX = ballVY = ballVZ = 0;
        shotLive = false;
        passer = null;
        // Nobody takes it when the side fields nobody for it (practice): the ball is loose there.
        if (taker == null || taker.idle)
        {
            return;
        }
        taker.x = px;
        taker.y = py;
        // He faces into the pitch, towards the centre spot.
        taker.dir = direction(-px, -py);
        taker.kickDelay = 0;
        // take() clears passer again and, for a steered side, gives control to the taker.
        taker.take();
        // Everybody stands for 16 frames before the restart.
        freeze = 16;
    }

    private static final void goal(int side)
    {
        int n = goalCounts[0] + goalCounts[1];
        // Goals beyond 32 still count but are not listed.
        if (n < MAX_GOALS)
        {
            goalScorers[n] = lastTouch == null ? null : lastTouch.actor;
            // The minute is at most 90, so it fits in a byte.
            goalRecords[n << 1] = (byte) matchMinute;
            goalRecords[(n << 1) + 1] = (byte) side;
        }
        goalCounts[side]++;
        matchStats[side]++;
        if (shotLive)
        {
            onTarget[side]++;
        }
        if (side == GameCanvas.localSide)
        {
            done |= DID_GOAL | DID_ON_TARGET;
        }
        shotLive = false;
        // The ball rests in the net while the banner runs.
        ballVX = ballVY = ballVZ = 0;
        owner = null;
        // The tutorial's "well done" banner, once up, stays: its end moves on to the next stage.
        if (GameCanvas.gameFlags != 32 || !stageWon)
        {
            GameCanvas.setPopupStyle(LABEL_GOAL, 1);
        }
        SoundMidlet.queueTrack(6, false);
        // 40 frames of banner; then the side that conceded kicks off.
        freeze = 40;
        nextKickoff = 1 - side;
    }

    /** Everybody back to his half, the kicking side's most advanced footballer on the ball. */
    private static final void placeForKickoff(int side)
    {
        GameState taker = null;
        for (int i = 0; i < 22; i++)
        {
            GameState u = units[i];
            int a = attack(u.side);
            // Everybody stands at least 12 px inside his own half.
            int hx = u.homeX < -(12 << 8) ? u.homeX : -(12 << 8);
            u.x = a * hx;
            // Mirroring y as well as x makes the two formations point-symmetric.
            u.y = a * u.homeY;
            // Faces the goal he attacks: 0 east, 4 west.
            u.dir = a > 0 ? 0 : 4;
            u.step = 0;
            u.kickDelay = 0;
            u.idle = u.benched();
            // The taker is the side's most advanced fielded outfielder by home x; a tie keeps the
            // lower slot.
            if (u.side == side && u.slot != 0 && !u.idle && (taker == null || u.homeX > taker.homeX))
            {
                taker = u;
            }
        }
        if (taker == null)
        {
            // Practice may field no outfielder on that side: the player kicks off.
            placeForKickoff(GameCanvas.localSide);
            return;
        }
        ballX = 0;
        ballY = 0;
        ballZ = 0;
        ballVX = ballVY = ballVZ = 0;
        shotLive = false;
        passer = null;
        // 6 px behind the centre spot, in his own half.
        taker.x = -attack(side) * (6 << 8);
        taker.y = 0;
        taker.take();
        for (int s = 0; s < 2; s++)
        {
            if (s != side)
            {
                // The defending side takes control of its footballer nearest the ball.
                switchTo(nearestToBall(s));
            }
        }
        // 24 frames before play starts.
        freeze = 24;
        SoundMidlet.queueTrack(3, false);
    }

    private static final void followBall()
    {
        // The camera closes a quarter of the gap to its target each frame: a gap of 40 px closes
        // by 10.
        int tx = 88 - (ballX >> 8);
        int ty = 110 - PITCH_Y - (ballY >> 8);
        cameraX += tx - cameraX >> 2;
        cameraY += ty - cameraY >> 2;
        TileRenderer.clampCamera();
    }

    // ---- points challenge (mode 64): one shot a stage ----

    private static final void setupAttempt()
    {
        int local = GameCanvas.localSide;
        int a = attack(local);
        for (int i = 0; i < 22; i++)
        {
            // Only the kicker and the other side's keeper take part.
            units[i].idle = true;
        }
        kicker = units[local * 11 + chosenSlot];
        keeper = units[(1 - local) * 11];
        kicker.idle = false;
        keeper.idle = false;
        // The ball is placed towards the goal the local side attacks.
        ballX = a * stageSettings[stage][0] << 8;
        ballY = stageSettings[stage][1] << 8;
        ballZ = 0;
        ballVX = ballVY = ballVZ = 0;
        // The kicker starts 10 px behind the ball and must run onto it.
        kicker.x = ballX - a * (10 << 8);
        kicker.y = ballY;
        kicker.dir = a > 0 ? 0 : 4;
        kicker.kickDelay = 0;
        keeper.x = a * (HALF_LENGTH - 12) << 8;
        keeper.y = 0;
        keeper.kickDelay = 0;
        owner = null;
        lastTouch = null;
        shotLive = false;
        kicked = false;
        settle = 0;
        attemptFrames = 0;
        attemptOver = false;
        speed = 0;
        angle = 64;
        // [2] stays 1 until the keeper takes the ball; [3] stays 0 until the shot goes in.
        stageSettings[stage][2] = 1;
        stageSettings[stage][3] = 0;
        switchTo(kicker);
        activeActor = kicker.actor;
        // A pause before the shot makes event 11 set the attempt up again.
        pendingEvent = true;
    }

    private static final void playAttempt()
    {
        if (attemptOver)
        {
            // 30 frames after the end, screen 74 shows the points with 63 kept under it.
            if (++settle == 30)
            {
                returnHere = true;
                leaveTo = 74;
            }
            return;
        }
        attemptFrames++;
        totalTime = attemptFrames * 64 / 100;
        // Catches the frame of the shot; after it a pause no longer restarts the attempt.
        boolean wasKicked = kicked;
        kicker.think();
        keeper.think();
        if (!wasKicked && kicked)
        {
            pendingEvent = false;
        }
        moveBallAttempt();
        // Without a shot, the attempt ends after 156 frames (about 10 s).
        if (!kicked && attemptFrames >= ATTEMPT_FRAMES)
        {
            attemptOver = true;
        }
        if (attemptOver)
        {
            pendingEvent = false;
        }
    }

    /** The ball of an attempt: the keeper's touch or any stop ends it, there are no restarts. */
    private static final void moveBallAttempt()
    {
        if (owner != null)
        {
            if (owner == keeper)
            {
                stageSettings[stage][2] = 0;
                attemptOver = true;
                owner = null;
                return;
            }
            // The kicker dribbling: moveBall keeps the ball at his feet.
            moveBall();
            return;
        }
        integrateBall();
        int limit = HALF_LENGTH << 8;
        if (ballX > limit || ballX < -limit)
        {
            if (Math.abs(ballY) < (GOAL_HALF << 8) && ballZ < (GOAL_HEIGHT << 8))
            {
                stageSettings[stage][3] = 1;
                // Counted across stages, so each later goal earns more goal points.
                goalsScored++;
                SoundMidlet.queueTrack(6, false);
            }
            attemptOver = true;
            return;
        }
        // After the shot, a stopped ball or one over a touchline ends the attempt.
        if (kicked && ballVX == 0 && ballVY == 0 || Math.abs(ballY) > (HALF_WIDTH << 8))
        {
            attemptOver = true;
            return;
        }
        if (kicked)
        {
            pickUp();
        }
        else if (kicker.kickDelay == 0 && kicker.nearPoint(ballX, ballY, 9))
        {
            kicker.take();
        }
    }

    private final boolean nearPoint(int px, int py, int pixels)
    {
        return distance(px - x, py - y) < (pixels << 8);
    }

    /** Enter of screen 74: the points of the attempt just played. */
    public static final void scoreAttempt()
    {
        // Ten points a unit, so five stages reach the default ranking (GameCanvas.creditScores,
        // 21499 down to 8250): a hard, quick shot that goes in makes about 2000 a stage.
        speedPoints = kicked ? (speed >> 8) * 10 : 0;
        // A straight shot (angle 64) earns no angle points; angle 32 earns 320.
        anglePoints = kicked ? (64 - angle) * 10 : 0;
        // The time counts from the start of the attempt, so a shot after 10 s or later earns no
        // time points.
        int t = 100 - totalTime;
        timePoints = kicked && t > 0 ? t * 10 : 0;
        subtotalPoints = speedPoints + anglePoints + timePoints;
        // goalsScored already includes this stage's goal: the third goal is worth 300.
        goalPoints = stageSettings[stage][3] == 1 ? goalsScored * 100 : 0;
        int scale;
        // Scale out of 10: goal and keeper untouched 10, goal 7, miss the keeper never touched 5,
        // otherwise 3.
        if (stageSettings[stage][3] == 1 && stageSettings[stage][2] == 1)
        {
            scale = 10;
        }
        else if (stageSettings[stage][3] == 1)
        {
            scale = 7;
        }
        else if (stageSettings[stage][2] == 1)
        {
            scale = 5;
        }
        else
        {
            scale = 3;
        }
        conditionPoints = (subtotalPoints + goalPoints) * scale / 10;
        // Difficulty 1 leaves the points as they are; 0 takes off a fifth.
        bonusPoints = conditionPoints * (8 + (GameCanvas.optionValues[2] << 1)) / 10;
        totalPoints += bonusPoints;
    }

    // ---- shoot-out (matchPhase 4 and 5; all kicks at the +x goal) ----

    private static final void startShootOut()
    {
        matchPhase = 4;
        // The side that kicked off the match kicks first.
        shootSide = kickoffSide;
        kicks[0] = 0;
        kicks[1] = 0;
        pickerMode = 14;
        setupKick();
    }

    private static final void setupKick()
    {
        for (int i = 0; i < 22; i++)
        {
            GameState u = units[i];
            u.idle = true;
            // The others wait in the centre circle.
            u.x = (u.side == 0 ? -40 : 40) + (u.slot << 2) << 8;
            u.y = (u.slot - 5) * 12 << 8;
            u.dir = 0;
            u.step = 0;
        }
        // The taker's slot comes from nextTaker, or the picker's choice (mode 14).
        kicker = units[shootSide * 11 + nextTaker[shootSide]];
        keeper = units[(1 - shootSide) * 11];
        kicker.idle = false;
        keeper.idle = false;
        ballX = PENALTY_SPOT << 8;
        ballY = 0;
        ballZ = 0;
        ballVX = ballVY = ballVZ = 0;
        kicker.x = ballX - (12 << 8);
        kicker.y = 0;
        kicker.dir = 0;
        kicker.kickDelay = 0;
        keeper.x = (HALF_LENGTH - 6) << 8;
        keeper.y = 0;
        keeper.dir = 4;
        // The kicker holds the ball on the spot until he shoots.
        owner = kicker;
        lastTouch = kicker;
        kicked = false;
        shotLive = false;
        settle = 0;
        attemptFrames = 0;
        diveY = 0;
        // Each side controls its own participant; the local one becomes activeActor.
        switchTo(kicker);
        switchTo(keeper);
    }

    private static final void playShootOut()
    {
        if (settle > 0)
        {
            if (++settle == 40)
            {
                nextKick();
            }
            return;
        }
        attemptFrames++;
        if (!kicked)
        {
            if (human(kicker.side))
            {
                kicker.steerPenalty();
            }
            else if (attemptFrames == 30)
            {
                kicker.shoot(8 + RandomSource.nextInt(0, 16), RandomSource.nextInt(-1, 2));
            }
            if (kicked)
            {
                // The keeper guesses as the ball is struck: his player's direction key, or a guess.
                if (human(keeper.side))
                {
                    int held = GameCanvas.keyStates[keeper.side + 2];
                    diveY = (held & DOWN) != 0 ? 1 : (held & UP) != 0 ? -1 : 0;
                }
                else
                {
                    diveY = RandomSource.nextInt(-1, 2);
                }
            }
            return;
        }
        // After the shot the keeper moves to his guess, 32 px off centre, at 5 px a frame.
        keeper.runTo(keeper.x, diveY * (GOAL_HALF - 8) << 8, 5 << 8);
        integrateBall();
        boolean scored = false;
        boolean over = false;
        if (ballX > HALF_LENGTH << 8)
        {
            scored = Math.abs(ballY) < (GOAL_HALF << 8) && ballZ < (GOAL_HEIGHT << 8);
            over = true;
        }
        else if (keeper.nearPoint(ballX, ballY, 14) && ballZ < (28 << 8) || ballVX == 0 && ballVY == 0)
        {
            over = true;
        }
        if (over)
        {
            kicks[shootSide]++;
            if (scored)
            {
                // Indices 2 and 3 hold the first five rounds, 4 and 5 sudden death.
                matchStats[(matchPhase == 4 ? 2 : 4) + shootSide]++;
                GameCanvas.setPopupStyle(LABEL_GOAL, 1);
                SoundMidlet.queueTrack(6, false);
            }
            else
            {
                SoundMidlet.queueTrack(7, false);
            }
            ballVX = ballVY = ballVZ = 0;
            settle = 1;
        }
    }

    /** The player's penalty: UP or DOWN aims at a post, holding FIRE gives power. */
    private final void steerPenalty()
    {
        int[] keys = GameCanvas.keyStates;
        int held = keys[side + 2];
        int aim = (held & DOWN) != 0 ? 1 : (held & UP) != 0 ? -1 : 0;
        int hold = releasedHold(side);
        if (hold != 0)
        {
            shoot(hold < 6 ? 6 : hold, aim);
        }
    }

    private static final void nextKick()
    {
        // Takers count down 10..1 and wrap to 10; the keeper kicks only if picked.
        nextTaker[shootSide] = nextTaker[shootSide] > 1 ? nextTaker[shootSide] - 1 : 10;
        int a = matchStats[2] + matchStats[4];
        int b = matchStats[3] + matchStats[5];
        if (matchPhase == 4)
        {
            // Five kicks each, unless one side can no longer be caught.
            if (a > b + 5 - kicks[1] || b > a + 5 - kicks[0])
            {
                finish(true);
                return;
            }
            // Level after five each: sudden death. Any difference at that point is already caught
            // above.
            if (kicks[0] == 5 && kicks[1] == 5)
            {
                matchPhase = 5;
            }
        }
        else if (kicks[0] == kicks[1] && a != b)
        {
            finish(true);
            return;
        }
        shootSide = 1 - shootSide;
        setupKick();
    }

    // ---- substitutions and the player picker ----

    /** The bench player starter.substitute comes on for him. */
    public static final void applySubstitute(Actor starter)
    {
        // Swaps the line-up rows; refresh then binds the new footballer to the unit.
        GameCanvas.swapPlayers(starter.index, starter.substitute.index);
        starter.substitute = null;
        refresh(true);
    }

    public static final void replaceActorForMode6(Actor chosen)
    {
        GameState u = unitOf(chosen);
        if (u != null)
        {
            switchTo(u);
        }
    }

    public static final void replaceActorForMode10(Actor chosen)
    {
        replaceActorForMode6(chosen);
    }

    /** The chosen footballer takes the side's next penalty. */
    public static final void replaceActorForMode14(Actor chosen)
    {
        GameState u = unitOf(chosen);
        if (u != null)
        {
            // The side's next taker; nextKick counts down from this slot afterwards.
            nextTaker[u.side] = u.slot;
        }
    }

    private static final GameState unitOf(Actor a)
    {
        for (int i = 0; i < 22; i++)
        {
            if (units[i].actor == a)
            {
                return units[i];
            }
        }
        return null;
    }

    /**
     * Play goes on after the menus: the substitutions planned on the line-up screen are made, and
     * every unit takes the footballer now in its line-up row and its place in the formation.
     */
    public static final void refresh(boolean rebind)
    {
        Actor[] cells = GameCanvas.cells;
        for (int i = 0; i < cells.length; i++)
        {
            Actor a = cells[i];
            // Only the starter's half of a pair acts, so each pair is swapped once.
            if (a.pairRole == 2 && a.partner != null)
            {
                Actor bench = a.partner;
                a.pairRole = 0;
                a.partner = null;
                bench.pairRole = 0;
                bench.partner = null;
                GameCanvas.swapPlayers(a.index, bench.index);
            }
        }
        GameCanvas.substitutionCount = 0;
        if (!rebind)
        {
            return;
        }
        for (int i = 0; i < 22; i++)
        {
            GameState u = units[i];
            // bindUnit clears idle, so position and idle are saved and put back; benched and
            // challenge units stay out.
            int ux = u.x;
            int uy = u.y;
            boolean idle = u.idle;
            u.bindUnit(i);
            u.x = ux;
            u.y = uy;
            u.idle = idle;
        }
        System.arraycopy(cells, GameCanvas.localSide << 4, actors, 0, 16);
        // activeActor follows the footballer now in the steered unit's row.
        activeActor = controlled[GameCanvas.localSide].actor;
    }

    // ---- tutorial (mode 32) ----

    /** Starts the current stage again from a kick-off (after the first, eighth and twelfth instruction). */
    public static final void restartStage()
    {
        placeForKickoff(GameCanvas.localSide);
        runDistance = 0;
        done = 0;
        stageWon = false;
    }

    /** Shows the instruction of the stage stageNumber; play stops until the player closes it. */
    public static final void nextStage()
    {
        // The instruction label is stored in coinsCollected: title at 419 + 2n, text at 420 + 2n.
        GameCanvas.coinsCollected = LABEL_TUTORIAL + 1 + (stageNumber << 1);
        GameCanvas.setPopupStyle(LABEL_TUTORIAL + (stageNumber << 1), 4);
        runDistance = 0;
        done = 0;
        stageWon = false;
    }

    /**
     * The tutorial is over: a match the tutorial stood in for (its mode kept in savedGameFlags) is played
     * now; a tutorial chosen from the menus ends.
     */
    public static final void endTutorial()
    {
        if (GameCanvas.savedGameFlags != -1)
        {
            GameCanvas.gameFlags = GameCanvas.savedGameFlags;
            GameCanvas.savedGameFlags = -1;
            // An instruction still open (the stage skipped from the pause menu) would hold the
            // match until closed, and it belongs to the tutorial only.
            GameCanvas.pendingCount = 0;
            clearResults();
            stepPlay();
            // started stays set, so enter() does not set up the kick-off again.
            started = true;
            placeForKickoff(kickoffSide);
            GameCanvas.setPopupStyle(LABEL_KICK_OFF, 3);
        }
        else
        {
            finish(true);
        }
    }

    /** Each stage asks for one thing of the player; doing it shows the "well done" banner. */
    private static final void checkTutorial()
    {
        // Nothing is checked once the stage is won, or while an instruction is open.
        if (stageWon || GameCanvas.pendingCount > 0)
        {
            return;
        }
        boolean won;
        switch (stageNumber)
        {
            case 0:
                won = runDistance >= (120 << 8);
                break;
            case 1:
                won = (done & DID_PASS) != 0;
                break;
            case 2:
                won = (done & DID_REGAIN) != 0;
                break;
            case 3:
                won = (done & DID_SHOOT) != 0;
                break;
            case 4:
                won = (done & DID_ON_TARGET) != 0;
                break;
            case 5:
                won = (done & DID_LONG_PASS) != 0;
                break;
            // Stages 6 and 7 both ask for a goal.
            default:
                won = (done & DID_GOAL) != 0;
                break;
        }
        if (won)
        {
            stageWon = true;
            GameCanvas.setPopupStyle(LABEL_SUCCESS, 2);
        }
    }

    // ---- drawing ----

    /** Draws the match: pitch, footballers and ball from the back, the score bar and banners. */
    public static final void render()
    {
        // Drawn under a menu the match stands still, and so do its banners.
        matchPaused = GameCanvas.currentState != 63;
        Graphics g = GameCanvas.graphics;
        TileRenderer.render();
        for (int i = 0; i < 22; i++)
        {
            GameState u = units[i];
            // Depth order: insertion by y.
            int k = i;
            // Insertion sort by y, rebuilt every frame; footballers with equal y keep their unit
            // order.
            while (k > 0 && order[k - 1].y > u.y)
            {
                order[k] = order[k - 1];
                k--;
            }
            order[k] = u;
        }
        int bx = cameraX + (ballX >> 8);
        int by = cameraY + PITCH_Y + (ballY >> 8);
        // The shadow (frame 4) is drawn first at ground level, under everything.
        ballAnim.selectFrame(4);
        ballAnim.draw(bx, by, 2, false);
        boolean ballDrawn = false;
        for (int i = 0; i < 22; i++)
        {
            GameState u = order[i];
            // The ball is drawn just before the first footballer standing lower on the screen, so
            // he covers it.
            if (!ballDrawn && u.y > ballY)
            {
                drawBall(bx, by);
                ballDrawn = true;
            }
            // In the shoot-out the idle footballers waiting in the circle are drawn as well.
            if (u.idle && matchPhase < 4)
            {
                continue;
            }
            int sx = cameraX + (u.x >> 8);
            int sy = cameraY + PITCH_Y + (u.y >> 8);
            unitAnim.selectFrame(u.dir * 3 + u.step);
            unitAnim.draw(sx, sy, u.slot == 0 ? 2 : u.side, false);
            if (u == controlled[u.side] && human(u.side) && u.slot != 0)
            {
                // The marker sits 26 px above his feet; never over a keeper.
                g.drawImage(markerImages[u.side], sx, sy - 26, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        if (!ballDrawn)
        {
            drawBall(bx, by);
        }
        drawScoreBar(g);
        GameCanvas.drawPopupFrame(110, true);
    }

    private static final void drawBall(int bx, int by)
    {
        ballAnim.selectFrame(ballTurn >> 3 & 3);
        // Raised by its height; the shadow stays on the ground.
        ballAnim.draw(bx, by - (ballZ >> 8), 2, false);
    }

    private static final void drawScoreBar(Graphics g)
    {
        g.drawImage(GameCanvas.sharedImage, 88, 0, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(GameCanvas.thumbnails[0], 3, 3, Graphics.TOP | Graphics.LEFT);
        g.drawImage(GameCanvas.thumbnails[1], 173, 3, Graphics.TOP | Graphics.RIGHT);
        g.drawImage(homeKitImage, 24, 1, Graphics.TOP | Graphics.LEFT);
        g.drawImage(opponentImage, 152, 1, Graphics.TOP | Graphics.RIGHT);
        GameCanvas.drawText(new StringBuffer().append(matchStats[0]).append(" - ").append(matchStats[1]).toString(), 88, 7, 3);
        String clockText;
        if (matchPhase > 3)
        {
            // The shoot-out's goals, sudden death included, under the match score.
            clockText = new StringBuffer().append('(').append(matchStats[2] + matchStats[4]).append(" - ")
                    .append(matchStats[3] + matchStats[5]).append(')').toString();
        }
        else if (GameCanvas.gameFlags == 128)
        {
            clockText = formatCurrentTime();
        }
        else
        {
            clockText = new StringBuffer().append(matchMinute).append('\'').toString();
        }
        GameCanvas.drawText(clockText, 88, 18, 3);
        // RADAR (optionValues[8]) off hides the small map of the pitch.
        if (GameCanvas.optionValues[8] == 0)
        {
            return;
        }
        // A small map of the pitch in the corner: the footballers in their kit colours.
        int mx = 4;
        int my = 196;
        g.setColor(0x226622);
        g.fillRect(mx, my, 44, 20);
        for (int i = 0; i < 22; i++)
        {
            GameState u = units[i];
            if (u.idle)
            {
                continue;
            }
            g.setColor(palette[u.side << 1]);
            // The map is 44 by 20 px with the centre spot at 21, 9: a ball on the +x goal line
            // lands at x 43.
            g.fillRect(mx + 21 + (u.x >> 8) * 22 / HALF_LENGTH, my + 9 + (u.y >> 8) * 10 / HALF_WIDTH, 2, 2);
        }
        g.setColor(0xffffff);
        g.fillRect(mx + 21 + (ballX >> 8) * 22 / HALF_LENGTH, my + 9 + (ballY >> 8) * 10 / HALF_WIDTH, 2, 2);
    }

    // ---- challenges' times ----

    public static final String formatCurrentTime()
    {
        return formatTime(totalTime);
    }

    /** Tenths of a second as m:ss.t. */
    public static final String formatTime(int tenths)
    {
        // For example, 754 tenths is 1:15.4.
        int seconds = tenths / 10;
        StringBuffer text = new StringBuffer().append(seconds / 60).append(':');
        if (seconds % 60 < 10)
        {
            text.append('0');
        }
        return text.append(seconds % 60).append('.').append(tenths % 10).toString();
    }

    // ---- integer geometry ----

    /** Length of (dx, dy), both with 8 fractional bits. */
    private static final int distance(int dx, int dy)
    {
        // Square as a long, so no overflow. Example: (3 << 8, 4 << 8) gives 1280, i.e. 5 px.
        long sq = (long) dx * dx + (long) dy * dy;
        if (sq == 0)
        {
            return 0;
        }
        // Newton's method on longs; CLDC has no integer square root.
        long r = Math.abs(dx) + Math.abs(dy);
        long next;
        while ((next = r + sq / r >> 1) < r)
        {
            r = next;
        }
        return (int) r;
    }

    /** The nearest of the eight directions to (dx, dy). */
    private static final int direction(int dx, int dy)
    {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        // More than twice the other axis counts as straight, within about 27 degrees. (10, 4) is
        // east, and (0, 0) gives 5.
        if (ax > ay << 1)
        {
            return dx > 0 ? 0 : 4;
        }
        if (ay > ax << 1)
        {
            return dy > 0 ? 2 : 6;
        }
        if (dx > 0)
        {
            return dy > 0 ? 1 : 7;
        }
        return dy > 0 ? 3 : 5;
    }
}
