import javax.microedition.lcdui.Image;

/**
 * The match: its loader steps (screen 7), the play on screen 63, and the results the post-match
 * screens read. The statics are the match; each instance is one of the 22 footballers on the
 * pitch (units), so the pitch needs no class of its own.
 */
public class GameState
{
    // ---- loader data (screen 7, one step a frame) ----

    public static Image[] _axes;
    public static byte[] _progArc;
    public static Image[] _takeBtn;
    public static byte[] _beat;
    public static Image[] _uiPieces;
    public static byte[][] _liftBox;
    /** Kit colours as 0xRRGGBB: [0],[1] side 0, [2],[3] side 1 (loader step 13). */
    public static final int[] palette = new int[4];
    /**
     * (offset, length) in "/q" of the four kit images, row = bits 20-21 of the team's rating word.
     * They share the 2888 bytes before the match sprite sheet at 3742, which step 14 reads next
     * on the same forward-only stream.
     */
    public static final int[][] kitOffsets = { { 854, 722 }, { 1576, 722 }, { 2298, 722 }, { 3020, 722 } };
    public static Image paletteBytes;
    public static Image coverImage;
    /** The banner picture of popup style 1 (a goal), from the "/v" bytes no other step reads. */
    public static Image promptImage;
    public static GameState[] units;

    // ---- life cycle, pause, link, camera ----

    public static boolean pendingEvent;
    /** True while the match stands still, so in-match banners hold their countdown. */
    public static boolean active;
    /** -1 outside a match, else the gameFlags the match was loaded for. */
    public static int activeMatch = -1;
    public static boolean fixedIndex;
    public static boolean remoteMode;
    public static boolean linkInterrupted;
    /** Per side: true when that player's charWidths[10] is 0, which switches the controlled unit automatically. */
    public static final boolean[] soundFlags = new boolean[2];
    public static int overlayIndex = -1;
    public static boolean overlayShown;
    /** Screen position of the pitch centre, the coordinates TileRenderer scrolls by. */
    public static int cameraX;
    public static int cameraY;
    /** Only tested against null by the line-up screen: non-null plans substitutions in a running match. */
    public static Object pairingRules;
    /** 0 first half, 1 half-time, 2 second half, 3 full time, 4 shoot-out, 5 its sudden death. */
    public static int matchPhase;
    /** The match minute; a scenario (mode 16) ends once it passes the scenario's limit. */
    public static int level;

    // ---- player picker and substitutions ----

    /** -1 when the picker (screen 73) was opened from the menus, else the set piece that opened it. */
    public static int selection = -1;
    /** The chosen squad slot (0..10): the kicker of a challenge. */
    public static int matchLevel;
    public static Actor activeActor;
    /** The player's eleven on the pitch, by squad slot. */
    public static Actor[] actors;
    public static boolean actorsChanged;

    // ---- results ----

    /** [0],[1] goals per side; [2],[3] shoot-out goals of the first five rounds; [4],[5] sudden death. */
    public static final int[] matchStats = new int[6];
    /** Bit 0 winning side, bit 1 no winner, bit 4 won on penalties. */
    public static int resultFlags;
    public static final int[] counts = new int[2];
    /** The scorer of each goal, in order, null after the last. */
    public static Actor[] entries = new Actor[MAX_GOALS];
    /** Two bytes a goal: the minute, and the side it counts for. */
    public static byte[] ids = new byte[MAX_GOALS << 1];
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
    public static int placing;
    /** Running total of the points challenge; saved in "fkcp" bytes 2-3. */
    public static int totalPoints;
    /** Per stage: ball x, ball y, [2] the keeper never touched the shot, [3] it went in. */
    public static int[][] stageSettings;
    /** Shot speed with 8 fractional bits. */
    public static int speed;
    /** The shot's direction against the goal line, 64 = straight at the goal. */
    public static int angle;
    public static int speedPoints;
    public static int anglePoints;
    public static int timePoints;
    public static int subtotalPoints;
    public static int placingPoints;
    public static int conditionPoints;
    public static int bonusPoints;
    /** Tenths of a second: the attempt of a points stage, or the whole time challenge. */
    public static int totalTime;
    public static final int[] clearFlags = new int[2];

    private static final int MAX_GOALS = 32;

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

    public static final void stepTitle()
    {
    }

    public static final void stepPlay()
    {
    }

    public static final void setPaused(boolean paused)
    {
        active = paused;
    }

    public static final void stepResult()
    {
    }

    public static final void stepCredits()
    {
    }

    public static final void stepSettings()
    {
    }

    public static final void stepHelp()
    {
    }

    public static final void stepScores()
    {
    }

    public static final void stepSave()
    {
        promptImage = loadImage(0, 1622);
    }

    public static final void stepPrepare()
    {
    }

    public static final void stepLoad()
    {
    }

    public static final void stepIntro()
    {
    }

    public static final void stepOptions()
    {
    }

    public static final void stepAbout()
    {
    }

    public static final void stepLevel(int minute)
    {
        level = minute;
    }

    public static final void stepNext()
    {
    }

    public static final void stepExit()
    {
    }

    public void update(int index)
    {
    }

    // ---- life cycle ----

    public static final void prepareMatch()
    {
    }

    public static final void release(boolean full)
    {
    }

    public static final void reset()
    {
        activeMatch = -1;
    }

    public static final void onItemSelected()
    {
    }

    public static final void begin(int goals)
    {
    }

    public static final void restart(boolean secondHalf)
    {
    }

    public static final void trigger(int event)
    {
    }

    public static final void resume(boolean reposition, boolean giveBall)
    {
    }

    public static final void applySettings()
    {
    }

    public static final void finish(boolean fullTime)
    {
    }

    public static final void render()
    {
    }

    // ---- substitutions ----

    public static final void applySubstitute(Actor starter)
    {
    }

    public static final void replaceActorForMode6(Actor taker)
    {
    }

    public static final void replaceActorForMode10(Actor taker)
    {
    }

    public static final void replaceActorForMode14(Actor taker)
    {
    }

    public static final void refresh(boolean rebind)
    {
    }

    // ---- tutorial ----

    public static final void restartGame()
    {
    }

    public static final void nextStage()
    {
    }

    public static final void finishGame()
    {
    }

    // ---- challenges ----

    public static final void restoreState()
    {
    }

    public static final String formatCurrentTime()
    {
        return formatTime(totalTime);
    }

    public static final String formatTime(int tenths)
    {
        int seconds = tenths / 10;
        StringBuffer text = new StringBuffer().append(seconds / 60).append(':');
        if (seconds % 60 < 10)
        {
            text.append('0');
        }
        return text.append(seconds % 60).append('.').append(tenths % 10).toString();
    }
}
