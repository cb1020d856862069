import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * J8-J10: the custom team and its ladder, the scenarios, training (with its OPPONENTS, OFFSIDE
 * and RADAR settings) and the tutorial, each from the main menu. All tests share one
 * MicroEmulator (one per JVM); each starts the game afresh with no record store, as a first run,
 * so the first ladder and scenario match is the forced tutorial, skipped from its pause menu.
 */
public class TeamScenarioTrainingTest
{
    private static final String FIRST_RUN = "until:0 fire until:2 fire until:1 fire until:4 fire until:5";
    /** Play menu rows: quick match, friendly, competitions, scenarios (3), my team (4), challenges. */
    private static final String TO_MY_TEAM = "fire until:6 down down down down fire until:83";
    private static final String TO_SCENARIOS = "fire until:6 down down down fire until:89";
    /** Main menu row 3. */
    private static final String TO_TRAINING = "down down down fire until:88";
    /** The forced tutorial's pause menu: skip (row 1) plays the real match. */
    private static final String SKIP_TUTORIAL = "soft2 until:62 down fire until:63";

    private static Harness h;

    private static void firstRun() throws Exception
    {
        // Each test gets a fresh game with no record store, reusing the one emulator the class
        // shares.
        h = Harness.fresh(h);
        h.run(FIRST_RUN);
    }

    private static int canvasInt(String name)
    {
        return h.gameInt("GameCanvas", name);
    }

    /** The points left on 85, as it shows them. */
    private static int points()
    {
        // The screen shows the sum of these two fields; a 540 budget with three points spent reads
        // 537.
        return canvasInt("baseValue") + canvasInt("cursorPos");
    }

    private static void waitFor(String canvasField, int value) throws Exception
    {
        // Waiting stops after 100 frames, so a value that never comes fails the assert with the
        // field's name instead of hanging.
        for (int i = 0; i < 100 && canvasInt(canvasField) != value; i++)
        {
            h.waitFrames(1);
        }
        assertEquals(canvasField, value, canvasInt(canvasField));
    }

    /** The footballers the other side fields. */
    private static int fielded() throws Exception
    {
        Object[] units = (Object[]) h.gameStatic("GameState", "units");
        int n = 0;
        // Slots 11 to 21 are the other side, and a footballer counts as fielded only when he is
        // not idle.
        for (int i = 11; i < 22; i++)
        {
            n += ((Boolean) field(units[i], "idle", null)).booleanValue() ? 0 : 1;
        }
        return n;
    }

    /** The small map of the pitch in the corner (RADAR), as the screen shows it. */
    private static boolean mapShown() throws Exception
    {
        // getRGB returns ARGB, so the mask drops the alpha byte and only the colour at (30, 200)
        // is compared.
        return (ImageIO.read(h.shot("target/radar.png")).getRGB(30, 200) & 0xffffff) == 0x226622;
    }

    /**
     * The player's footballer, given the ball at (carrierX, 0) as practice gives it when play
     * resumes (GameState.resume), taps FIRE facing the other goal: a pass to his team-mates, who
     * all stand at mateX, 20 apart, while the other side's outfielders stand at rivalX by the
     * touchlines (its keeper stays in goal). The placing and the press come between two frames,
     * the tap is held two frames, and the other side stands too far off to reach the carrier or
     * the pass: what follows does not hang on the machine's timing. Returns the side's passes
     * received before this one.
     */
    private static int pass(final int carrierX, final int mateX, final int rivalX) throws Exception
    {
        final Object[] units = (Object[]) h.gameStatic("GameState", "units");
        final Object[] controlled = (Object[]) h.gameStatic("GameState", "controlled");
        final int[] passes = (int[]) h.gameStatic("GameState", "passes");
        final int[] before = new int[1];
        // The runnable runs inside the tap, so the placing, resume and the FIRE press all fall
        // between the same two frames.
        h.tap(new Runnable()
        {
            public void run()
            {
                try
                {
                    // The controlled footballer is skipped by the loops below, so he alone keeps
                    // the ball's spot.
                    Object carrier = controlled[0];
                    place(carrier, carrierX, 0);
                    field(carrier, "dir", Integer.valueOf(0));
                    // Slot 0 is never moved.
                    for (int i = 1; i < 11; i++)
                    {
                        if (units[i] != carrier)
                        {
                            // Team-mates sit 20 apart across the middle: slot 1 at y -80 through
                            // slot 10 at y 100.
                            place(units[i], mateX, (i - 5) * 20);
                        }
                    }
                    // Slot 11 is skipped, so the other side's keeper stays where he is; even slots
                    // go to y 200 and odd slots to y -200.
                    for (int i = 12; i < 22; i++)
                    {
                        place(units[i], rivalX, i % 2 == 0 ? 200 : -200);
                    }
                    // The lookup is public, so resume must be a public static method of the units'
                    // class taking two booleans.
                    MethodHandles.publicLookup().findStatic(units[0].getClass(), "resume",
                            MethodType.methodType(void.class, boolean.class, boolean.class)).invoke(false, true);
                    // The count is read after resume and before FIRE is handled, so the returned
                    // value excludes this pass.
                    before[0] = passes[0];
                }
                catch (Throwable t)
                {
                    // run() cannot throw checked exceptions, so failures are wrapped and surface
                    // from the tap.
                    throw new IllegalStateException(t);
                }
            }
        }, "fire");
        return before[0];
    }

    private static void place(Object unit, int x, int y) throws Exception
    {
        // The coordinate fields hold positions shifted left by 8, so pixel 250 is stored as 64000
        // and -200 as -51200.
        field(unit, "x", Integer.valueOf(x << 8));
        field(unit, "y", Integer.valueOf(y << 8));
    }

    /** Reads (value null) or sets a field of an object of the game, private or not. */
    private static Object field(Object owner, String name, Object value) throws Exception
    {
        // getDeclaredField finds only fields declared by the object's own class, not inherited
        // ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        // Null means read only, so this helper can never set a field to null.
        if (value != null)
        {
            f.set(owner, value);
        }
        return f.get(owner);
    }

    private static short[] items()
    {
        return (short[]) h.gameStatic("GameCanvas", "activeFrames");
    }

    private static String label(int n)
    {
        return ((String[]) h.gameStatic("GameCanvas", "labels"))[n];
    }

    @Test
    public void customTeamIsBuiltNamedSavedAndPlaysItsLadder() throws Exception
    {
        firstRun();
        // 83 empty squad (row 3, 540 points) -> 84 -> 85 the keeper: speed 0 -> 3 spends three
        // points. Back (85, 84) drops the edit.
        h.run(TO_MY_TEAM + " down down down fire until:84 fire until:85 right right right");
        assertEquals("three points spent", 537, points());
        h.run("soft2 until:84 soft2 until:83");

        // A ready squad (row 0) has no points: a stat of its keeper (85) goes up only by what
        // another gives back, and past the budget it wraps to 0.
        h.run("fire until:84 fire until:85");
        int[] stats = (int[]) h.gameStatic("GameCanvas", "optionValues");
        assertEquals(4, stats[24]);
        h.run("right");
        assertEquals("speed 4 wraps to 0", 0, stats[24]);
        assertEquals(4, points());
        h.run("down right right right right");
        assertEquals(8, stats[26]);
        assertEquals(0, points());
        h.run("right");
        assertEquals("no further than the budget", 0, stats[26]);
        h.run("soft2 until:84 soft2 until:83");

        // The strongest ready squad (row 2, every skill 10): its keeper's name (85 row 7, 86) the
        // first letter one on (N -> O), OK; done (last row) -> 84, save (LSK).
        h.run("down down fire until:84 fire until:85 down down down down down down down fire until:86");
        h.run("up soft1 until:85 up fire until:84 soft1 until:57 until:83");
        byte[] saved = h.record("et");
        assertNotNull("the team is saved", saved);
        assertEquals("ladder step", 0, saved[0]);
        // Points left are two bytes, high first; the 0xff masks undo Java's signed bytes, so bytes
        // 2 and 28 read as 2 * 256 + 28 = 540.
        assertEquals("points left", 0, (saved[1] & 0xff) << 8 | saved[2] & 0xff);
        // Only the low four bits are compared, so whatever the high nibble of byte 8 holds does
        // not matter here.
        assertEquals("the keeper's speed nibble", 10, saved[8] & 15);
        // The name is length-prefixed: byte 54 holds the count and the letters follow from byte
        // 55.
        assertEquals("OOVAR", new String(saved, 55, saved[54]));
        assertEquals("a saved team", 32, canvasInt("flagBits") & 32);

        // 83 now offers edit and the ladder (87): step 0 open, the rest of the page locked.
        h.run("down fire until:87");
        assertArrayEquals(new short[] { 111, 110, 110, 110, 110, 110, 110, 110 }, items());
        h.run("fire until:43 fire until:44 fire until:7 until:63");
        assertEquals("the first match stands in for the tutorial", 32, canvasInt("gameFlags"));
        assertEquals(8192, canvasInt("savedGameFlags"));
        // The step's match until it is won: a draw or a loss keeps the step, and 52's first row
        // is the rematch (44).
        for (int match = 1;; match++)
        {
            // A rematch can open as the forced tutorial again, so it is skipped the same way each
            // time.
            if (canvasInt("gameFlags") == 32)
            {
                h.run(SKIP_TUTORIAL);
            }
            assertEquals(8192, canvasInt("gameFlags"));
            h.run("play:3000 wait:10 fire until:63 play:3000 until:49 wait:10 fire until:52");
            // Won, on goals or on penalties (EXTRA TIME is on), as 52 reads the result.
            if ((h.gameInt("GameState", "resultFlags") & 1) == canvasInt("localSide"))
            {
                break;
            }
            // A draw or a loss must leave the team on step 0.
            assertEquals(0, canvasInt("pageIndex"));
            // The cap turns a run of unlucky results into a failure instead of an endless loop.
            assertTrue("a win within four matches", match < 4);
            assertEquals(73, items()[0]);
            h.run("fire until:44 fire until:7 until:63");
        }
        // After the win 52's first row moves the team one step up with 5 more points, saved,
        // then shows it (54, 53, 57) on the way back to 83.
        h.run("fire until:54");
        assertEquals(1, canvasInt("pageIndex"));
        saved = h.record("et");
        assertEquals("ladder step", 1, saved[0]);
        assertEquals("points left", 5, (saved[1] & 0xff) << 8 | saved[2] & 0xff);
        h.run("wait:40 fire until:53 wait:40 fire until:57 until:83");
    }

    @Test
    public void scenarioIsPlayedToItsOutcome() throws Exception
    {
        firstRun();
        // Scenarios: only the first is open.
        h.run(TO_SCENARIOS);
        assertArrayEquals(new short[] { 116, 110, 110, 110, 110 }, items());
        h.run("down");
        assertEquals("locked scenarios are passed over", 0, canvasInt("selectedRow"));
        // Scenario 1 is won by winning its match, until then 90 tells of the failure and goes
        // back to the list, where the next one stays locked.
        for (int match = 1;; match++)
        {
            // Its brief on 90 names its target.
            h.run("fire until:90");
            assertEquals(label(167) + " 1|" + label(400), h.gameStatic("GameCanvas", "caption"));
            h.run("fire until:7 until:63");
            if (canvasInt("gameFlags") == 32)
            {
                h.run(SKIP_TUTORIAL);
            }
            assertEquals(16, canvasInt("gameFlags"));
            h.run("play:3000 wait:10 fire until:63 play:3000 until:90");
            // A draw goes to penalties (EXTRA TIME is on); checkScenarioResult reads the result.
            boolean won = (h.gameInt("GameState", "resultFlags") & 3) == canvasInt("localSide");
            assertEquals(won, ((Boolean) h.gameStatic("GameCanvas", "paused")).booleanValue());
            assertEquals(won ? 1 : 0, canvasInt("maxLevel"));
            assertEquals(label(won ? 418 : 417), h.gameStatic("GameCanvas", "caption"));
            h.run("fire until:89");
            assertEquals(won ? 116 : 110, items()[1]);
            if (won)
            {
                break;
            }
            assertTrue("a win within four matches", match < 4);
        }
    }

    @Test
    public void trainingAndTheTutorialRunToTheirEnd() throws Exception
    {
        firstRun();
        // Training (row 0): the team (41, 42) plays itself, with no clock, against as many
        // OPPONENTS as 13 (third row) sets, 1 -> 3; the pause menu's "main menu" (row 2) and yes
        // (51, row 1) end it.
        h.run(TO_TRAINING + " fire until:41 fire until:42 fire until:13 down down right right up up fire until:7 until:63 wait:40");
        assertEquals(8, canvasInt("gameFlags"));
        int[] teams = (int[]) h.gameStatic("GameCanvas", "answers");
        // Both picks from 41 and 42 are the same team.
        assertEquals(teams[0], teams[1]);
        assertEquals("free training has no clock", 0, h.gameInt("GameState", "matchMinute"));
        assertEquals(3, fielded());
        assertTrue("RADAR on draws the map", mapShown());
        // In the other half, past the ball and both outfielders (the keeper is the last); at most
        // 60 frames, the pass's flight.
        pass(250, 350, 300);
        // The banner is polled frame by frame for at most 60 frames, the pass's flight.
        for (int k = 0; k < 60 && !label(236).equals(h.gameStatic("GameCanvas", "currentLabel")); k++)
        {
            h.waitFrames(1);
        }
        assertEquals("OFFSIDE on: the call, with its banner", label(236), h.gameStatic("GameCanvas", "currentLabel"));
        // Its options in the pause menu (row 1): OPPONENTS 5, OFFSIDE off, RADAR off.
        h.run("soft2 until:62 down fire until:14 right right down right down down right soft2 until:62 fire until:63 wait:30");
        assertEquals(5, fielded());
        assertTrue("RADAR off hides the map", !mapShown());
        int[] passes = (int[]) h.gameStatic("GameState", "passes");
        int before = pass(250, 350, 300);
        // The count is polled for at most 60 frames; any rise means a team-mate received the pass.
        for (int k = 0; k < 60 && passes[0] == before; k++)
        {
            h.waitFrames(1);
        }
        assertTrue("OFFSIDE off: a team-mate receives the pass", passes[0] > before);
        h.run("soft2 until:62 down down fire until:51 down fire until:5");

        // Tutorial (row 1): each stage's instruction opens (and holds at 10) until FIRE, then the
        // stage is played until its "well done" banner moves on to the next; stage 7 (a goal)
        // done, the tutorial ends on full time (49).
        h.run(TO_TRAINING + " down fire until:13 fire until:7 until:63");
        assertEquals(32, canvasInt("gameFlags"));
        assertEquals(-1, canvasInt("savedGameFlags"));
        assertEquals(0, h.gameInt("GameState", "stageNumber"));
        assertEquals("the instruction popup", 4, canvasInt("livesLeft"));
        // The loop ends as soon as the game leaves 63, or after 400 rounds.
        for (int k = 0; k < 400 && h.currentState() == 63; k++)
        {
            // FIRE is pressed only once the popup holds at 10, which waitFor asserts.
            if (canvasInt("livesLeft") == 4 && canvasInt("pendingCount") >= 10)
            {
                waitFor("pendingCount", 10);
                h.run("fire");
            }
            else if (h.gameInt("GameState", "stageNumber") == 5 && canvasInt("pendingCount") == 0)
            {
                // The long pass (120 pixels or more), which play makes only by chance: from his
                // own half to team-mates 170 pixels on, none of them offside.
                pass(-300, -130, 300);
                // The pass is given 40 frames before the stage is checked again.
                h.waitFrames(40);
            }
            else
            {
                h.play(40);
            }
        }
        assertEquals(8, h.gameInt("GameState", "stageNumber"));
        assertEquals(49, h.currentState());
        assertEquals("full time", 3, h.gameInt("GameState", "matchPhase"));
        h.run("wait:10 fire until:52");
        assertEquals("play again", 72, items()[0]);
    }
}
