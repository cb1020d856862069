import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * J11: two games over BlueCove's emulated Bluetooth, each in its own JVM and its own emulated
 * device, both connected to an emulator server this test starts on a free port and stops.
 * <p>
 * The games walk only as far as the start-up protection lets them: under the harness
 * encodedStrings are never decoded, so the first BluetoothLink.receive (its readPending asks
 * GameCanvas.verifyEntry12) throws a NullPointerException out of paint() and that game draws no
 * further frame. Receives start once both games stand on sync screen 70, so here only the host
 * goes there, and the client drops the link before it would send.
 */
public class BluetoothLinkTest
{
    /** Language, first-run screens and title, as in MainMenuTest, then main menu item 3, Bluetooth. */
    private static final String TO_BLUETOOTH_MENU =
            "until:0 fire until:2 fire until:1 fire until:4 fire until:5 down down fire until:67";
    /**
     * Each script, and each poll in awaitLinkState, has this long to answer ready.
     */
    private static final long STEP_TIMEOUT_MS = 90000;

    /**
     * Holds processes in start order; stop() walks it backwards, so the server, started first,
     * goes last.
     */
    private final List processes = new ArrayList();
    private Process server;

    @Test
    public void hostAndJoinThenDropTheLink() throws Exception
    {
        int port = freePort();
        server = start("bluetooth-emu", new String[] { "com.intel.bluetooth.emu.EmuServer", "--port", String.valueOf(port) });
        // The games must not start before the server accepts connections.
        waitForPort(port);
        Game host = new Game("bluetooth-host", port);
        Game client = new Game("bluetooth-client", port);

        // 67 item 86, host: 68 shows the link waiting for a client (state 2, accepting).
        host.run(TO_BLUETOOTH_MENU + " fire until:68");
        // The host must be accepting before the client's inquiry, or the inquiry would find no
        // service.
        host.awaitLinkState(2);
        // 67 item 87, join: an inquiry finds the host's device, its service is searched and
        // opened; the client goes on to team choice 41 in link state 8 (ready).
        client.run(TO_BLUETOOTH_MENU + " down fire until:68 until:41 wait:2 shot:target/bluetooth-client-41.png");
        assertEquals(8, client.linkState());
        // The host, connected (state 6), goes to the match settings 27.
        host.run("until:27");
        assertEquals(6, host.linkState());

        // Host: 27 -> 41 -> 42 -> sync screen 70, which sends its packet and waits for the
        // client's; nothing is received yet, so the game goes on drawing.
        host.run("fire until:41 fire until:42 fire until:70 wait:10 shot:target/bluetooth-host-70.png");
        assertEquals(6, host.linkState());

        // Client: Back from 41 leads to the main menu, whose entry shuts the link down.
        client.run("soft2 until:5");
        assertEquals(0, client.linkState());

        // The host's receiver sees the closed link (state 0): 70 shows the lost connection, and
        // OK leads back to the main menu, which closes the rest.
        host.awaitLinkState(0);
        host.run("wait:2 shot:target/bluetooth-host-lost.png");
        assertEquals(70, host.currentState);
        host.run("fire until:5");
        assertEquals(0, host.linkState());
        assertEquals(5, host.currentState);
    }

    @After
    public void stop() throws Exception
    {
        // The games end at the end of their input, the server only when stopped; it goes last.
        for (int i = processes.size(); i-- > 0;)
        {
            Process p = (Process) processes.get(i);
            // Closing standard input ends the game's script input, which lets its JVM end.
            p.getOutputStream().close();
            // The server is always killed; a game gets five seconds to end by itself first.
            if (p == server || !p.waitFor(5, TimeUnit.SECONDS))
            {
                p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
            }
        }
    }

    /** One game in a JVM of its own (MicroEmulator runs once per JVM), led a key script at a time. */
    private final class Game
    {
        private final String name;
        private final Process process;
        private final PrintWriter in;
        private final BlockingQueue lines = new LinkedBlockingQueue();
        private int linkState = -1;
        int currentState = -1;

        Game(String name, int port) throws IOException
        {
            this.name = name;
            // The key scripts reach this JVM on its standard input, one line each, written by
            // run().
            process = start(name, new String[] {
                "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryPort=" + port, "Harness", "-" });
            in = new PrintWriter(process.getOutputStream(), true);
            final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            final Writer log = new FileWriter(new File("target", name + ".log"));
            Thread reader = new Thread()
            {
                public void run()
                {
                    try
                    {
                        // Every line is flushed to the log at once, so the log is complete even
                        // when the test fails mid-way.
                        for (String line; (line = out.readLine()) != null;)
                        {
                            log.write(line + "\n");
                            log.flush();
                            lines.add(line);
                        }
                        log.close();
                    }
                    catch (IOException e)
                    {
                    }
                    // Begins with "failed", so a pending run() fails at once instead of waiting
                    // out its timeout.
                    lines.add("failed: the game's JVM ended");
                }
            };
            // A daemon thread blocked on a read cannot keep the test JVM alive.
            reader.setDaemon(true);
            reader.start();
        }

        /** Runs one key script; fails the test unless the harness answers ready. */
        void run(String script) throws InterruptedException
        {
            in.println(script);
            long end = System.currentTimeMillis() + STEP_TIMEOUT_MS;
            while (true)
            {
                // The wait is kept at least 1 ms; once the deadline passes, poll returns null and
                // the test fails.
                String line = (String) lines.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                if (line == null)
                {
                    fail(name + ": no answer to \"" + script + "\" (see target/" + name + ".log)");
                }
                // A linkState report may come before ready; it is kept and the loop reads on.
                if (line.startsWith("linkState "))
                {
                    // 10 is the length of "linkState ".
                    linkState = Integer.parseInt(line.substring(10).trim());
                }
                else if (line.startsWith("ready currentState "))
                {
                    // 19 is the length of "ready currentState ".
                    currentState = Integer.parseInt(line.substring(19).trim());
                    return;
                }
                else if (line.startsWith("failed"))
                {
                    fail(name + ": \"" + script + "\" " + line + " (see target/" + name + ".log and .err)");
                }
            }
        }

        int linkState() throws InterruptedException
        {
            // Returns the last state the game reported; if the game reports none, the earlier
            // value, at first -1, stands.
            run("link");
            return linkState;
        }

        /** Lets the game run until its link reaches the state; the link's thread sets it. */
        void awaitLinkState(int state) throws InterruptedException
        {
            // At most 60 rounds of waiting before the test fails.
            for (int i = 0; i < 60; i++)
            {
                run("wait:5 link");
                if (linkState == state)
                {
                    return;
                }
            }
            fail(name + ": link state " + linkState + ", waiting for " + state);
        }
    }

    /** A JVM on the test class path, its error output to target/NAME.err. */
    private Process start(String name, String[] args) throws IOException
    {
        List command = new ArrayList();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-Djava.awt.headless=true");
        command.add("-cp");
        // Surefire runs the tests from a manifest-only jar and names the real class path here.
        command.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        for (int i = 0; i < args.length; i++)
        {
            command.add(args[i]);
        }
        // A redirect into a missing directory would make start() fail.
        new File("target").mkdirs();
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.redirectError(new File("target", name + ".err"));
        // Nothing reads the server's output, and a full pipe could stall it, so it goes to a file;
        // the games' output is read by Game's thread.
        if (name.equals("bluetooth-emu"))
        {
            builder.redirectOutput(new File("target", name + ".log"));
        }
        Process p = builder.start();
        processes.add(p);
        return p;
    }

    private static int freePort() throws IOException
    {
        // Port 0 lets the system pick a free port; the socket is closed again so the server can
        // bind it.
        ServerSocket s = new ServerSocket(0);
        try
        {
            return s.getLocalPort();
        }
        finally
        {
            s.close();
        }
    }

    /** The emulator server is up once its RMI registry accepts connections. */
    private static void waitForPort(int port) throws InterruptedException
    {
        // 100 tries 200 ms apart: about 20 seconds.
        for (int i = 0; i < 100; i++)
        {
            try
            {
                new Socket("localhost", port).close();
                return;
            }
            catch (IOException e)
            {
                Thread.sleep(200);
            }
        }
        fail("the BlueCove emulator server did not start on port " + port);
    }
}
