import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * J15 and J16: the demo build (ms-demoMode, C2M-Demo-Type 0) and the "more games" entry
 * (ms-upSell), each from its own JAD in src/test/resources. platformRequest opens nothing: the
 * harness records the URL.
 */
public class DemoUpsellTest
{
    /**
     * The path through screens 0, 2, 1, 4 to 5 that a first run takes with one fire on each; both
     * tests begin with it.
     */
    private static final String FIRST_RUN = "until:0 fire until:2 fire until:1 fire until:4 fire until:5";

    /**
     * One Harness for both tests, since MicroEmulator runs once per JVM; the second test restarts
     * it.
     */
    private static Harness h;

    /** The game started afresh, as a first run, with the given JAD's attributes. */
    private static void fresh(String jad) throws Exception
    {
        if (h == null)
        {
            h = Harness.start(jad);
        }
        else
        {
            // Record stores are cleared and the JAD read anew, so each test starts as a first run
            // of that build.
            h.restart(true, jad);
        }
    }

    private static String lastRequest(int before)
    {
        List urls = h.platformRequests();
        // Exactly one new request since before was counted; its URL is returned.
        assertEquals("platformRequest calls", before + 1, urls.size());
        return (String) urls.get(before);
    }

    @Test
    public void demoLimitsTheGameAndSellsTheFullOne() throws Exception
    {
        fresh("src/test/resources/demo0.jad");
        // Counted first, since the shared harness keeps URLs from an earlier test.
        int requests = h.platformRequests().size();
        h.run(FIRST_RUN + " wait:3");
        assertEquals(Boolean.TRUE, h.gameStatic("GameCanvas", "demoMode"));
        // Buy, Play, Euro cups (shut in the demo), Bluetooth, Training, Records, Options, Help, Exit.
        assertArrayEquals(new short[] { 0, 1, 28, 5, 113, 56, 7, 8, 11 }, (short[]) h.gameStatic("GameCanvas", "activeFrames"));
        // From Play the cursor steps over Euro cups to Bluetooth.
        h.run("down down");
        // Row 3 is Bluetooth's index in activeFrames.
        assertEquals(3, h.gameInt("GameCanvas", "selectedRow"));
        // Friendly leads to the demo notice 82, then on to 27; 41 ignores the choice and takes
        // region 9, and 42 offers only its first seven teams (Left from the first wraps to the
        // seventh).
        h.run("up fire until:6 wait:3 fire until:82 wait:3 fire until:27 wait:3 fire until:41 wait:3 fire until:42 wait:3 left");
        // Rows count from 0, so row 6 is the seventh team.
        assertEquals(6, h.gameInt("GameCanvas", "selectedRow"));
        h.run("fire until:41 wait:3 fire until:42 wait:3 fire until:43 wait:3 fire until:44 wait:3 fire until:63");
        // The friendly runs as the tutorial, the friendly kept for after it.
        assertEquals(32, h.gameInt("GameCanvas", "gameFlags"));
        assertEquals(2, h.gameInt("GameCanvas", "savedGameFlags"));
        // Quitting (pause, Main menu, Yes) shows the buy screen 24 first; its OK opens ms-demoUrl
        // and the game ends (65).
        h.run("wait:30 soft2 until:62 wait:3 down down down fire until:51 wait:3 down fire until:24 wait:3 soft1");
        assertEquals("http://example.com/football/buy", lastRequest(requests));
        // State 65 is where the game has ended after the request.
        assertEquals(65, h.currentState());
    }

    @Test
    public void moreGamesOpensTheUpsellUrl() throws Exception
    {
        fresh("src/test/resources/upsell.jad");
        int requests = h.platformRequests().size();
        h.run(FIRST_RUN + " wait:3");
        assertEquals(Boolean.FALSE, h.gameStatic("GameCanvas", "demoMode"));
        // Play, Euro cups, More games, Bluetooth, Training, Records, Options, Help, Exit.
        assertArrayEquals(new short[] { 1, 28, 9, 5, 113, 56, 7, 8, 11 }, (short[]) h.gameStatic("GameCanvas", "activeFrames"));
        // From row 0 two downs reach row 2, More games; its fire requests the ms-upSell URL and
        // the game ends.
        h.run("down down fire wait:3");
        assertEquals("http://example.com/football/more", lastRequest(requests));
        assertEquals(65, h.currentState());
    }
}
