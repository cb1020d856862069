import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J5 and J6: the cup (a World Cup of national teams, in groups of four) played over two rounds,
 * and the cup saved after a round, the game left and started again, and Continue taking it up
 * where it stood. Matches are ended from the pause menu, so each result is the score at that
 * moment. Both tests share one MicroEmulator (one per JVM); each starts as a first run.
 */
public class CompetitionTest
{
    private static final String FIRST_RUN = "until:0 fire until:2 fire until:1 fire until:4 fire until:5";
    /** A later run asks only for the sound (screen 1). */
    private static final String LATER_RUN = "until:1 fire until:4 fire until:5";
    /** Play (6), Competitions (9), its first row: the cup. */
    private static final String TO_CUP = "fire until:6 down down fire until:9 fire";
    /**
     * Match settings (27), national teams (29), World Cup (33), the first team (42), the draw (35),
     * the group tables (38).
     */
    private static final String NEW_WORLD_CUP = "until:27 fire until:29 fire until:33 fire until:42 fire until:35 fire until:38";
    /** Cells of a team in the group tables: points, won, drawn, lost, goals for, against, difference. */
    private static final int CELLS = 7;

    private static Harness h;

    private static void fresh() throws Exception
    {
        h = Harness.fresh(h);
        h.run(FIRST_RUN);
    }

    private static int intStatic(String name)
    {
        return h.gameInt("GameCanvas", name);
    }

    private static short[] table()
    {
        return (short[]) h.gameStatic("GameCanvas", "standings");
    }

    /** The player's row of the group tables. */
    private static short[] row()
    {
        short[] row = new short[CELLS];
        // Seven cells per team, the player's at selectedIndex * 7.
        System.arraycopy(table(), intStatic("selectedIndex") * CELLS, row, 0, CELLS);
        return row;
    }

    /**
     * From the fixtures (39), the player's match of the round: kits (43), the team screen (44), the
     * loading (7), the match (63), ended from the pause menu (62; the first matches of a first run
     * are the tutorial, skipped first), the stats (49) and the full-time menu (52). Returns the
     * goals of the player's side and of the other.
     */
    private static int[] playMatch() throws Exception
    {
        h.run("fire until:43 fire until:44 fire until:7 until:63 wait:10");
        // The tutorial is skipped first, so the pause menu below ends the real match.
        if (intStatic("gameFlags") == 32)
        {
            h.run("soft2 until:62 down fire until:63 wait:10");
        }
        h.run("soft2 until:62 down fire until:49");
        int[] stats = (int[]) h.gameStatic("GameState", "matchStats");
        int own = intStatic("localSide");
        int other = intStatic("otherSide");
        h.run("fire until:52");
        // matchStats is indexed by side, so the player's goals come first.
        return new int[] { stats[own], stats[other] };
    }

    /** What one result adds to a row of the group tables. */
    private static void add(short[] row, int[] goals)
    {
        // 1 win, 2 draw, 3 loss doubles as the index of the won, drawn or lost cell; e.g. 2-1 adds
        // 3 points, one win, 2 for, 1 against and +1.
        int result = goals[0] > goals[1] ? 1 : goals[0] == goals[1] ? 2 : 3;
        row[0] += result == 1 ? 3 : result == 2 ? 1 : 0;
        row[result]++;
        row[4] += goals[0];
        row[5] += goals[1];
        row[6] += goals[0] - goals[1];
    }

    @Test
    public void cupTwoRoundsFollowTheMatches() throws Exception
    {
        fresh();
        h.run(TO_CUP + " " + NEW_WORLD_CUP);
        assertEquals(1024, intStatic("gameFlags"));
        short[] expected = row();
        int previousOpponent = -1;
        for (int round = 0; round < 2; round++)
        {
            // From the tables the next fixtures (39), through the round menu (31) once the
            // competition has top scorers.
            h.run("fire");
            // 31 appears only once the competition has top scorers.
            if (h.currentState() == 31)
            {
                h.run("fire");
            }
            h.run("until:39");
            assertEquals(round, intStatic("pageIndex"));
            byte[] pairs = (byte[]) h.gameStatic("GameCanvas", "fixtures");
            int match = intStatic("fixedIndex");
            // Two bytes per fixture, one for each side.
            int opponent = pairs[(match << 1) + intStatic("otherSide")];
            // Round-robin within the group of four: a new opponent each round.
            assertEquals(intStatic("selectedIndex") >> 2, opponent >> 2);
            assertTrue(opponent != previousOpponent);
            previousOpponent = opponent;
            String opponentName = ((String[]) h.gameStatic("GameCanvas", "teamNames"))[opponent];

            int[] goals = playMatch();
            // The match was played against the fixture's opponent (its name from the team record).
            assertEquals(opponentName, ((String[]) h.gameStatic("GameCanvas", "teamNamePairs"))[(intStatic("otherSide") << 1) + 1]);
            // Leaving 52 for the competition (its first row) plays the other matches and saves the
            // next round (57); the results of this one follow (39).
            h.run("fire until:57 until:39 wait:2 shot:target/cup-results-" + (round + 1) + ".png");
            byte[] results = (byte[]) h.gameStatic("GameCanvas", "detailData");
            assertNotNull(results);
            // Eight bytes per match result, the goals at offset 2 plus the side.
            assertEquals(goals[0], results[(match << 3) + 2 + intStatic("localSide")]);
            assertEquals(goals[1], results[(match << 3) + 2 + intStatic("otherSide")]);
            // Byte 1 of the cup record counts the rounds played.
            assertEquals(round + 1, h.record("cup")[1]);
            // OK: the competition goes on from its record, at its tables (38).
            h.run("fire until:38 wait:2 shot:target/cup-tables-" + (round + 1) + ".png");
            assertEquals(round + 1, intStatic("pageIndex"));
            add(expected, goals);
            assertArrayEquals("the player's row after round " + (round + 1), expected, row());
            // Every match of the round was played: two more results in each group of four.
            int played = 0;
            short[] all = table();
            for (int team = 0; team < intStatic("teamCount"); team++)
            {
                played += all[team * CELLS + 1] + all[team * CELLS + 2] + all[team * CELLS + 3];
            }
            // Every team plays once a round, so the won, drawn and lost cells across all teams sum
            // to teamCount per round.
            assertEquals(intStatic("teamCount") * (round + 1), played);
        }
    }

    @Test
    public void savedCupContinuesAfterRestart() throws Exception
    {
        fresh();
        h.run(TO_CUP + " " + NEW_WORLD_CUP + " fire until:39");
        String[] names = (String[]) h.gameStatic("GameCanvas", "teamNames");
        playMatch();
        // The last row of 52, the main menu, saves the next round (57) on the way there.
        h.run("down down down fire until:57");
        int team = intStatic("selectedIndex");
        // Cloned because the tables may change after this point.
        short[] saved = (short[]) table().clone();
        h.run("until:5");
        // Bit 1 of flagBits marks a saved cup.
        assertEquals(2, intStatic("flagBits") & 2);
        // Exit (26), yes: the game ends; the phone starts it again with the same record stores.
        h.run("up fire until:26 down fire");
        assertTrue(h.destroyed());
        h.restart();
        // The cup row now leads to Continue / New cup (28), Continue chosen: the group tables.
        h.run(LATER_RUN + " " + TO_CUP + " until:28 wait:2 shot:target/cup-continue.png");
        assertEquals(30, ((short[]) h.gameStatic("GameCanvas", "activeFrames"))[intStatic("selectedRow")]);
        h.run("fire until:38");
        assertEquals(1024, intStatic("gameFlags"));
        assertEquals(1, intStatic("pageIndex"));
        assertEquals(team, intStatic("selectedIndex"));
        assertArrayEquals(names, (String[]) h.gameStatic("GameCanvas", "teamNames"));
        assertArrayEquals(saved, table());
        // On to the second round's fixtures, and the player's match there.
        h.run("fire");
        if (h.currentState() == 31)
        {
            h.run("fire");
        }
        h.run("until:39");
        assertEquals(1, intStatic("pageIndex"));
        byte[] pairs = (byte[]) h.gameStatic("GameCanvas", "fixtures");
        // The player's team must still stand on its own side of its fixture.
        assertEquals(team, pairs[(intStatic("fixedIndex") << 1) + intStatic("localSide")]);
        h.run("fire until:43");
    }
}
