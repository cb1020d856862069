import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * J7 and J12: the points challenge, saved halfway and continued after a restart, and the time
 * challenge, each into its ranking (held over a restart); a trophy in the trophy room.
 * All tests share one MicroEmulator (one per JVM); each starts the game afresh with no record
 * store, as a first run.
 */
public class ChallengeTest
{
    private static final String FIRST_RUN = "until:0 fire until:2 fire until:1 fire until:4 fire until:5";
    /** A later run asks only for the sound (screen 1). */
    private static final String LATER_RUN = "until:1 fire until:4 fire until:5";
    /** Main menu rows: Play, Euro cups, Bluetooth, Training, Records, Options, Help, Exit. */
    private static final String TO_CHALLENGES = "fire until:6 up fire until:72";
    private static final String TO_RECORDS = "down down down down fire until:58";
    /** Play, Competitions, the cup (27), clubs (29 row 1), the first club cup (34), a team (42), the draw (35). */
    private static final String TO_CLUB_CUP = "fire until:6 down down fire until:9 fire until:27 fire until:29 down fire until:34 fire"
            + " until:42 fire until:35";
    /** The tutorial's pause menu: resume, skip stage, ...; skipping kicks off the real match. */
    private static final String SKIP_TUTORIAL = "wait:5 soft2 until:62 down fire until:63";
    /**
     * One stage of the points challenge: step up to the ball, hold FIRE for full power with UP
     * held for the aim, and wait for the stage result (74).
     */
    private static final String STAGE = "until:63 wait:3 press:right wait:4 release:right press:up press:fire wait:26"
            + " release:fire release:up until:74";

    private static Harness h;

    /** The game started with no record store, as on a first run. */
    private static void fresh() throws Exception
    {
        h = Harness.fresh(h);
    }

    @Test
    public void pointsChallengeContinuesAndEntersTheRanking() throws Exception
    {
        fresh();
        // A points ranking that any round of shots beats, so that where the new entry lands does
        // not hang on the keeper's saves.
        h.setRecord("fkc", ranking(250, -50));
        h.run(FIRST_RUN);
        // Free kicks -> team (41), opponent fixed (42), the kicker (73, a bench player, whom the
        // line-up takes in), pre-start (13), loading (7), the first stage (63).
        h.run(TO_CHALLENGES + " fire until:41 fire until:42 fire until:73 up up up up up fire until:13 fire");
        // The first stage goes by without a shot: its result (74) shows no goal out of one stage
        // on the GOALS row, so the figure after '#' and the one after '/' differ.
        h.run("until:63 until:74 wait:2 shot:target/challenge-no-shot.png");
        assertEquals(0, h.gameInt("GameState", "goalsScored"));
        BufferedImage result = ImageIO.read(new File("target/challenge-no-shot.png"));
        // The two figures are 0 and 1, so their ink must differ.
        assertFalse("74: #0 / 1", same(goalsFigure(result, 77), goalsFigure(result, 120)));
        h.run("fire " + STAGE + " fire until:63");
        int points = h.gameInt("GameState", "totalPoints");
        int goals = h.gameInt("GameState", "goalsScored");
        // Pause on the third stage and save (item 96), then quit to the main menu (51, yes); the
        // challenge's prompt is shown whole, so it holds no '*' marker.
        h.run("soft2 until:62 down down fire until:51");
        assertEquals(-1, ((String) h.gameStatic("GameCanvas", "caption")).indexOf('*'));
        h.run("down fire until:5");
        // The save holds the stage to resume from: index 2, the third stage.
        assertEquals(2, h.record("fkcp")[0]);
        h.restart();
        // Free kicks now asks new or continue (28, on continue), which goes to the match at the
        // third stage.
        h.run(LATER_RUN + " " + TO_CHALLENGES + " fire until:28 fire until:63");
        assertEquals(2, h.gameInt("GameState", "stage"));
        assertEquals(points, h.gameInt("GameState", "totalPoints"));
        assertEquals(goals, h.gameInt("GameState", "goalsScored"));
        // Stages 2, 3 and 4; FIRE moves on from every result but the last, which the OK below
        // leaves instead.
        for (int stage = 2; stage < 5; stage++)
        {
            h.run(STAGE);
            assertEquals(stage, h.gameInt("GameState", "stage"));
            if (stage < 4)
            {
                h.run("fire");
            }
        }
        int total = h.gameInt("GameState", "totalPoints");
        assertTrue(total > points);
        // OK on the last result: new record (76), saved (57), the ranking (78), then 77.
        h.run("fire until:76 fire until:57 until:78 fire until:77");
        h.restart();
        h.run(LATER_RUN + " " + TO_RECORDS + " down fire until:78 wait:3 shot:target/challenge-ranking.png");
        // The entry of the player (name 5, shown as "you") with the total, highest first.
        int[] ranks = (int[]) h.gameStatic("GameCanvas", "keyTimers");
        assertEquals(5, ranks[0]);
        assertEquals(total, ranks[2]);
        assertEquals(250, ranks[5]);
        assertEquals(100, ranks[14]);
        // The stage save was used up by playing on past it.
        assertEquals(0, h.gameInt("GameCanvas", "flagBits") & 16);
    }

    @Test
    public void timeChallengeEntersTheRanking() throws Exception
    {
        fresh();
        // A time ranking (tenths of a second) slow enough that three goals inside the five
        // minutes beat its last entry.
        h.setRecord("fgc", ranking(2900, 20));
        h.run(FIRST_RUN);
        // The time challenge is locked until a match is won on goals (unlockFlags bit 1, "cnf"
        // byte 9); the saved config gets that bit, as such a win leaves it.
        byte[] config = h.record("cnf");
        // Bit 1 has the value 2.
        config[9] |= 2;
        h.setRecord("cnf", config);
        h.restart();
        // Challenges: free kicks, penalties, time challenge -> team (41), opponent fixed (42),
        // team screen (44), loading (7), the match (63).
        h.run(LATER_RUN + " " + TO_CHALLENGES + " down down fire until:41 fire until:42 fire until:44 fire until:63");
        assertEquals(128, h.gameInt("GameCanvas", "gameFlags"));
        // Three goals end it on the time result (75); three for the other side, or the five
        // minutes, end it not beaten, and the after-challenge menu (77) offers a retry (row 0).
        for (int attempt = 1;; attempt++)
        {
            h.run("play:6000 until:75");
            // 1 here marks the challenge as beaten.
            if (((int[]) h.gameStatic("GameState", "clearFlags"))[0] == 1)
            {
                break;
            }
            // Without this bound a game that never wins would loop forever.
            assertTrue("beaten within four attempts", attempt < 4);
            h.run("wait:5 fire until:77 fire until:44 fire until:63");
        }
        int time = h.gameInt("GameState", "totalTime");
        assertTrue(time > 0 && time < 2980);
        // OK: new record (76), saved (57), the time ranking (79), then 77.
        h.run("wait:5 fire until:76 fire until:57 until:79 fire until:77");
        h.restart();
        h.run(LATER_RUN + " " + TO_RECORDS + " down down fire until:79");
        int[] ranks = (int[]) h.gameStatic("GameCanvas", "keyTimers");
        assertEquals(5, ranks[0]);
        assertEquals(time, ranks[2]);
        assertEquals(2900, ranks[5]);
        assertEquals(2960, ranks[14]);
    }

    @Test
    public void trophyWonShowsInTheTrophyRoom() throws Exception
    {
        fresh();
        h.run(FIRST_RUN + " " + TO_CLUB_CUP);
        // Four knockout rounds, each match won (48 half-time, 49 full time) until the cup is won
        // (53); between them FIRE goes on through the cup's screens (36, 31, 39, 43, 44, 52, 54,
        // 57). A cup lost is one more to play, from a first run again.
        for (int k = 0; k < 200 && h.currentState() != 53; k++)
        {
            // gameFlags 32 marks the tutorial match.
            if (h.currentState() == 63 && h.gameInt("GameCanvas", "gameFlags") == 32)
            {
                h.run(SKIP_TUTORIAL);
            }
            else if (h.currentState() == 63)
            {
                h.run("play:3000 wait:10 fire until:63 play:6000 until:49");
                // The low two bits of resultFlags are compared with the player's side; any other
                // value is a match not won, which starts the cup over.
                if ((h.gameInt("GameState", "resultFlags") & 3) != h.gameInt("GameCanvas", "localSide"))
                {
                    h.restart(true);
                    h.run(FIRST_RUN + " " + TO_CLUB_CUP);
                }
            }
            else
            {
                h.run("wait:10 fire");
            }
        }
        assertEquals(53, h.currentState());
        // The first club cup's trophy is bonusScore bit 2, kept in "cnf" (bytes 19-20) once
        // saved on the way out.
        assertEquals(4, h.gameInt("GameCanvas", "bonusScore"));
        h.run("wait:40 fire until:57 wait:40");
        // The trophy bit falls in the low byte, byte 20.
        assertEquals(4, h.record("cnf")[20]);
        h.restart();
        // Records: trophies (81) opens on trophy 0; RIGHT steps to 1 and 2.
        h.run(LATER_RUN + " " + TO_RECORDS + " fire until:81 wait:2 shot:target/trophy-0.png right wait:2 shot:target/trophy-1.png");
        assertEquals(1, h.gameInt("GameCanvas", "animTick"));
        h.run("right wait:2 shot:target/trophy-2.png");
        assertEquals(2, h.gameInt("GameCanvas", "animTick"));
        BufferedImage locked = trophy("target/trophy-0.png");
        assertTrue("trophy 1 is locked like 0", same(locked, trophy("target/trophy-1.png")));
        assertFalse("trophy 2 shows its picture", same(locked, trophy("target/trophy-2.png")));
    }

    /**
     * A ranking record ("fkc" points, "fgc" time): five entries of name (0..4), team (0) and a
     * 16-bit score, from first on in steps of step.
     */
    private static byte[] ranking(int first, int step)
    {
        // 25 bytes: five entries of five; bytes 1 and 2 of each stay 0, and the score is
        // big-endian, e.g. 2900 as 0x0B, 0x54.
        byte[] ranking = new byte[25];
        for (int k = 0; k < 5; k++)
        {
            int score = first + k * step;
            ranking[k * 5] = (byte) k;
            ranking[k * 5 + 3] = (byte) (score >> 8);
            ranking[k * 5 + 4] = (byte) score;
        }
        return ranking;
    }

    /** The trophy picture, drawn centred at (88,104). */
    private static BufferedImage trophy(String path) throws Exception
    {
        // A 56-pixel square from (60,76) is centred on (88,104).
        return ImageIO.read(new File(path)).getSubimage(60, 76, 56, 56);
    }

    /**
     * The ink of a one-figure number on the GOALS row of 74 (its top at y 125), from x on: "#n" at
     * 70 puts n's ink at 77, "/ n" at 110 at 120 (glyphs 7 wide, overlapping by one, a blank 4).
     */
    private static BufferedImage goalsFigure(BufferedImage screen, int x)
    {
        // One row below the text's top, 5 by 7 pixels.
        return screen.getSubimage(x, 126, 5, 7);
    }

    /**
     * b must be at least as large as a in both directions.
     */
    private static boolean same(BufferedImage a, BufferedImage b)
    {
        for (int y = 0; y < a.getHeight(); y++)
        {
            for (int x = 0; x < a.getWidth(); x++)
            {
                if (a.getRGB(x, y) != b.getRGB(x, y))
                {
                    return false;
                }
            }
        }
        return true;
    }
}
