import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * J2-J4: a quick match (with its half-time statistics) and a friendly (its line-up and formation
 * before kick-off, a draw into penalties with EXTRA TIME on), each from the main menu to its
 * result screens, and a substitution made from the pause menu during a match. All tests share
 * one MicroEmulator (one per JVM); each starts the game afresh with no record store, so each
 * first match is the forced tutorial, which a player skips from the pause menu. The match draws
 * on a clock-seeded random source, so the tests read the score the play produced rather than
 * expect one.
 */
public class MatchJobsTest
{
    private static final String FIRST_RUN = "until:0 fire until:2 fire until:1 fire until:4 fire until:5";
    /** The tutorial's pause menu: resume, skip stage, ...; skipping kicks off the real match. */
    private static final String SKIP_TUTORIAL = "wait:5 soft2 until:62 down fire until:63";
    /**
     * Some play: once the kick-off's pause is over, a short hold of FIRE shoots, then the player
     * runs at the goal, tapping FIRE (tackle, or take the footballer nearest the ball).
     */
    private static final String PLAY = "wait:20 press:fire wait:8 release:fire press:right wait:10 fire wait:10 fire"
            + " wait:10 fire release:right";

    private static Harness h;

    private static void firstRun() throws Exception
    {
        h = Harness.fresh(h);
        h.run(FIRST_RUN);
    }

    private static int gameFlags()
    {
        return h.gameInt("GameCanvas", "gameFlags");
    }

    private static int[] goals()
    {
        int[] stats = (int[]) h.gameStatic("GameState", "matchStats");
        return new int[] { stats[0], stats[1] };
    }

    /** A field of an object of the game (an Actor, a GameState unit), private or not. */
    private static Object field(Object owner, String name) throws Exception
    {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Sets an int static of a game class, private or not. */
    private static void setStatic(Class gameClass, String name, int value) throws Exception
    {
        Field f = gameClass.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(null, value);
    }

    /** Pauses the match: it stands still behind the menu, so its score is final from here. */
    private static int[] pauseAndReadScore() throws Exception
    {
        h.run("soft2 until:62");
        return goals();
    }

    /** END MATCH (second row of the pause menu) -> statistics 49, then OK -> full-time menu 52. */
    private static void endMatchAndCheckResults(int[] score) throws Exception
    {
        h.run("down fire until:49");
        assertEquals("the match is over", 3, h.gameInt("GameState", "matchPhase"));
        assertArrayEquals("49 shows the score the play produced", score, goals());
        String[] names = (String[]) h.gameStatic("GameCanvas", "teamNamePairs");
        assertTrue("beside the score 49 draws each team's second name, the short one",
                names[1].length() <= names[0].length() && names[3].length() <= names[2].length());
        int result = h.gameInt("GameState", "resultFlags");
        if (score[0] == score[1])
        {
            assertTrue("a draw", (result & 2) != 0);
        }
        else
        {
            assertEquals("the winner", score[0] > score[1] ? 0 : 1, result & 3);
        }
        int[] table = (int[]) h.gameStatic("GameState", "scoreTable");
        int[] shots = (int[]) h.gameStatic("GameState", "shots");
        assertEquals("49's shots row is the play's", shots[0], table[3]);
        assertEquals(shots[1], table[4]);
        h.run("fire until:52");
        assertArrayEquals("52 shows the same score", score, goals());
    }

    @Test
    public void quickMatchGoesPastTheTutorialToItsResult() throws Exception
    {
        firstRun();
        // Play, then its first row: quick match -> 7 loads random teams -> 63.
        h.run("fire until:6 fire until:63");
        assertEquals("a new player's first match is the tutorial", 32, gameFlags());
        assertEquals("the quick match waits in savedGameFlags", 1, h.gameInt("GameCanvas", "savedGameFlags"));
        assertEquals("the forced tutorials are counted in cnf byte 7", 1, h.record("cnf")[7]);

        h.run(SKIP_TUTORIAL);
        assertEquals("the quick match itself kicks off", 1, gameFlags());
        assertEquals(-1, h.gameInt("GameCanvas", "savedGameFlags"));
        assertEquals("no tutorial instruction holds the match: the kick-off banner of the two teams", 3,
                h.gameInt("GameCanvas", "livesLeft"));
        // The first half played through: half-time 48, its match stats (third row) 49 show this
        // match's figures so far.
        h.run("play:2000 until:48 wait:10 down down fire until:49");
        assertEquals(1, h.gameInt("GameState", "matchPhase"));
        int[] table = (int[]) h.gameStatic("GameState", "scoreTable");
        String[] rows = { "possession", "shots", "onTarget", "passes", "tackles", "corners" };
        for (int r = 0; r < rows.length; r++)
        {
            int[] figures = (int[]) h.gameStatic("GameState", rows[r]);
            assertEquals(rows[r], figures[0], table[r * 3]);
            assertEquals(rows[r], figures[1], table[r * 3 + 1]);
        }
        assertTrue("the ball was had", table[0] + table[1] > 0);
        // Back to 48, its first row: the second half.
        h.run("soft2 until:48 fire until:63 " + PLAY);
        assertEquals(2, h.gameInt("GameState", "matchPhase"));
        assertTrue("the match clock runs", h.gameInt("GameState", "clock") > 0);

        endMatchAndCheckResults(pauseAndReadScore());
        short[] items = (short[]) h.gameStatic("GameCanvas", "activeFrames");
        assertEquals("52 offers to play again", 72, items[0]);
    }

    @Test
    public void friendlyWithChosenTeamsToItsResultAndRematch() throws Exception
    {
        firstRun();
        // Play, second row: friendly -> match settings 27: MATCH TIME (first row) 2 MIN; EXTRA
        // TIME stays on.
        h.run("fire until:6 down fire until:27 left");
        assertEquals(2, gameFlags());
        // OK -> region 41 -> team 42 (the first) -> 41 -> 42, the next team -> kits 43 -> 44.
        h.run("fire until:41 fire until:42 fire until:41 fire until:42 right fire until:43 fire until:44");
        int[] teams = ((int[]) h.gameStatic("GameCanvas", "answers")).clone();
        assertNotEquals("two different teams", teams[0], teams[1]);
        // Before kick-off: line-up (second row) 45 and formation (third row) 46 draw, and Back
        // leads to 44 again.
        h.run("down fire until:45 wait:3 soft2 until:44 down down fire until:46 wait:3 soft2 until:44");
        // Kick off -> 7 -> 63, the tutorial standing in for the friendly.
        h.run("fire until:63");
        assertEquals(32, gameFlags());
        assertEquals(2, h.gameInt("GameCanvas", "savedGameFlags"));
        h.run(SKIP_TUTORIAL);
        assertEquals(2, gameFlags());
        // Played to its 88th minute; then, between two frames, the score made level and the
        // clock set to the half's last frame, with play held for that frame (freeze 1) so that no
        // goal comes before the whistle: a draw goes to penalties, played through to the result
        // (49).
        h.run("play:2000 until:48 wait:10 fire until:63");
        while (h.gameInt("GameState", "matchMinute") < 88)
        {
            h.play(10);
        }
        final int[] stats = (int[]) h.gameStatic("GameState", "matchStats");
        final int halfFrames = h.gameInt("GameState", "halfFrames");
        final Class gameState = ((Object[]) h.gameStatic("GameState", "units"))[0].getClass();
        h.serially(new Runnable()
        {
            public void run()
            {
                try
                {
                    stats[1] = stats[0];
                    setStatic(gameState, "clock", halfFrames - 1);
                    setStatic(gameState, "freeze", 1);
                }
                catch (Exception e)
                {
                    throw new IllegalStateException(e);
                }
            }
        });
        for (int i = 0; i < 10 && h.gameInt("GameState", "matchPhase") == 2; i++)
        {
            h.waitFrames(1);
        }
        assertEquals("a shoot-out", 4, h.gameInt("GameState", "matchPhase"));
        h.run("play:3000 until:49");
        int result = h.gameInt("GameState", "resultFlags");
        assertEquals("won on penalties", 16, result & 16);
        assertEquals(stats[2] + stats[4] > stats[3] + stats[5] ? 0 : 1, result & 3);
        h.run("fire until:52");
        short[] items = (short[]) h.gameStatic("GameCanvas", "activeFrames");
        assertEquals("52: rematch", 73, items[0]);
        assertEquals("52: change teams", 75, items[1]);
        // Rematch: 44 starts afresh (an empty back stack) but keeps the mode and both teams.
        h.run("fire until:44");
        assertEquals(2, gameFlags());
        assertArrayEquals(teams, (int[]) h.gameStatic("GameCanvas", "answers"));
        // The set-up screens are behind it again: Back leads to the kits.
        h.run("soft2 until:43");
    }

    @Test
    public void substituteFromThePauseMenuComesOnWhenPlayResumes() throws Exception
    {
        firstRun();
        h.run("fire until:6 fire until:63 " + SKIP_TUTORIAL + " wait:30");
        int clock = h.gameInt("GameState", "clock");
        // Pause, third row: team -> 47, first row: line-up -> 45.
        h.run("soft2 until:62 down down fire until:47 fire until:45");
        Object[] cells = (Object[]) h.gameStatic("GameCanvas", "cells");
        Object starter = cells[1];
        Object sub = cells[12];
        // Mark row 1 (a starter), then row 12 (the bench): during a match that plans the change.
        h.run("down fire down down down down down down down down down down down fire");
        assertSame(sub, field(starter, "partner"));
        // Back to 47, back to the pause menu, and its first row: resume.
        h.run("soft2 until:47 soft2 until:62 fire until:63 wait:2");
        cells = (Object[]) h.gameStatic("GameCanvas", "cells");
        assertSame("the substitute takes row 1", sub, cells[1]);
        assertSame("the starter goes to the bench", starter, cells[12]);
        Object[] units = (Object[]) h.gameStatic("GameState", "units");
        assertSame("the substitute is on the pitch", sub, field(units[1], "actor"));
        assertTrue("play goes on where it stood", h.gameInt("GameState", "clock") >= clock);
        assertEquals(0, h.gameInt("GameState", "matchPhase"));
    }
}
