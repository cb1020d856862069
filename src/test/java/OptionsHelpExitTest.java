import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J1, J13, J14, J17: options (saved in "cnf", held over a restart), language, reset all data,
 * help, about and exit, each from the main menu. All tests share one MicroEmulator (one per JVM);
 * each starts the game afresh with no record store, as a first run.
 */
public class OptionsHelpExitTest
{
    /** A first run to the main menu, sound off (the first answer of screen 1). */
    private static final String FIRST_RUN = "until:0 fire until:2 fire until:1 fire until:4 fire until:5";
    /** A later run asks only for the sound (screen 1). */
    private static final String LATER_RUN = "until:1 fire until:4 fire until:5";
    /** Main menu rows: Play, Euro cups, Bluetooth, Training, Records, Options, Help, Exit. */
    private static final String TO_OPTIONS = "down down down down down fire until:14";
    private static final String TO_HELP = "up up fire until:16";

    private static Harness h;

    private static void firstRun() throws Exception
    {
        fresh();
        h.run(FIRST_RUN);
    }

    /** The game started with no record store, as on a first run. */
    private static void fresh() throws Exception
    {
        h = Harness.fresh(h);
    }

    private static int[] options()
    {
        return (int[]) h.gameStatic("GameCanvas", "optionValues");
    }

    private static int intStatic(String name)
    {
        return ((Number) h.gameStatic("GameCanvas", name)).intValue();
    }

    @Test
    public void optionsHoldAfterRestart() throws Exception
    {
        firstRun();
        // Rows: match time [0], difficulty [2], sound [6], radar [8], controls [10].
        h.run(TO_OPTIONS + " right down right down down left down right");
        int[] set = { options()[0], options()[2], options()[8], options()[10] };
        assertEquals("difficulty moved one step", 1, set[1]);
        assertEquals("sound stays off", 0, options()[6]);
        // Back saves them (leaving 14); then the phone closes the game, which saves nothing more.
        h.run("soft2 until:5");
        h.restart();
        // The splash (3) has read them back by the time the sound question (1) shows.
        h.run("until:1");
        assertEquals(set[0], options()[0]);
        assertEquals(set[1], options()[2]);
        assertEquals(set[2], options()[8]);
        assertEquals(set[3], options()[10]);
        assertEquals("no track played with the sound off", -1,
                ((Integer) h.gameStatic("SoundMidlet", "currentTrack")).intValue());
    }

    @Test
    public void languageIsReloadedAndSaved() throws Exception
    {
        firstRun();
        Object english = h.gameStatic("GameCanvas", "labels");
        h.run(TO_OPTIONS + " down down down down down fire until:61 down fire until:14");
        assertEquals(1, options()[4]);
        assertNotSame("leaving 61 loads the second string table", english, h.gameStatic("GameCanvas", "labels"));
        assertEquals("cnf byte 5 is the language", 1, h.record("cnf")[5]);
    }

    @Test
    public void resetClearsTrophiesUnlocksAndSaves() throws Exception
    {
        // The splash writes a first config; this one becomes a player's who finished the first
        // run, unlocked difficulty 4 and the time challenge (unlockFlags 1|2), won trophies and
        // left a cup save (flagBits bit 2, store "cup").
        fresh();
        h.run("until:0");
        byte[] cnf = h.record("cnf");
        cnf[4] = 1;
        cnf[9] = 3;
        cnf[10] |= 2;
        cnf[19] = 1;
        cnf[20] = 5;
        h.setRecord("cnf", cnf);
        h.setRecord("cup", new byte[] { 1, 2, 3 });
        h.restart();
        h.run(LATER_RUN);
        assertEquals("the unlock of difficulty 4 was applied", 4, options()[3]);

        // Options, last row: reset data -> 59, Yes -> 60, the notice returns to the options.
        h.run(TO_OPTIONS + " up fire until:59 down fire until:60 until:14");
        assertEquals(0, intStatic("unlockFlags"));
        assertEquals(0, intStatic("bonusScore"));
        assertEquals(3, options()[3]);
        assertNull("the cup save is deleted", h.record("cup"));
        cnf = h.record("cnf");
        assertEquals(0, cnf[9]);
        assertEquals(0, cnf[10] & 2);
        assertEquals(0, cnf[19] | cnf[20]);
    }

    @Test
    public void helpListsLeadToTheirPages() throws Exception
    {
        firstRun();
        // Help rows: game modes (17), controls (19), game info (18), about (23).
        h.run(TO_HELP + " down fire until:19");
        assertEquals("18 control topics", 18, intStatic("itemCount"));
        h.run("down fire until:22 soft2 until:19 soft2 until:16");
        h.run("down down fire until:18");
        assertEquals("4 game-info topics", 4, intStatic("itemCount"));
        h.run("fire until:21");
    }

    @Test
    public void aboutHasThreePages() throws Exception
    {
        firstRun();
        h.run(TO_HELP + " up fire until:23");
        // Page 0 (credits, by groups), 1 (questions, by pairs), 2; both ways wrap.
        h.run("left");
        assertEquals("back from the top of page 0", 2, intStatic("animPhase2"));
        h.run("left");
        assertEquals(1, intStatic("animPhase2"));
        assertEquals("the last two of 18 pairs", 16, intStatic("scrollTop"));
        h.run("right right");
        assertEquals("forward from page 2", 0, intStatic("animPhase2"));
        assertEquals(0, intStatic("scrollTop"));
        h.run("right");
        assertEquals(0, intStatic("animPhase2"));
        assertTrue("the next group of credits", intStatic("scrollTop") > 0);
        h.run("soft2 until:16");
    }

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception
    {
        firstRun();
        // Exit (last row) -> 26; No (first row) goes back.
        h.run("up fire until:26 fire until:5");
        assertFalse(h.destroyed());
        // A blank config in the store shows that 65 writes the config again.
        h.setRecord("cnf", new byte[21]);
        h.run("up fire until:26 down fire until:65 wait:2");
        assertTrue("notifyDestroyed was called", h.destroyed());
        assertEquals(0, h.linkState());
        assertEquals("65 saved the config (first run done)", 1, h.record("cnf")[4]);
    }
}
