import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The part of the harness that touches the game. Harness loads this class through MicroEmulator's
 * MIDlet class loader, the loader that defines SoundMidlet and GameCanvas, so the statics read and
 * set here are the running game's; from any other loader it would reach a second, idle copy of the
 * game classes. Harness calls these methods through method handles.
 */
public final class HarnessDriver
{
    /**
     * Begins where a passed start-up check leaves off, without the protection wrapper (which finds
     * no /_bb and ends the MIDlet).
     */
    public static void begin(SoundMidlet app) throws Exception
    {
        // The wrapper's constructor stores the MIDlet before its check runs.
        setStatic("midlet", app);
        // The wrapper is the current screen when a passed check calls startGame(). A blank
        // full-screen canvas stands in for it: showing the game calls its showNotify, whose
        // serviceRepaints fails in MicroEmulator while no screen is current yet, and that failure
        // ends the display thread.
        Canvas standIn = new Canvas()
        {
            protected void paint(Graphics g)
            {
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        standIn.setFullScreenMode(true);
        Display.getDisplay(app).setCurrent(standIn);
        // A passed check calls incrementInitCount (0 -> 1) before startGame, which opens assets
        // and the clock.
        setStatic("initCount", new Integer(1));
        // What startGame() does.
        app.restartGame();
        app.continueGame();
        // After a passed check, continueGame hides the wrapper and its hideNotify takes initCount
        // from 1 to 2, so the main canvas's own hides are not swallowed later. The stand-in's hide
        // does not reach GameCanvas.hideNotify, so that step is taken here.
        if (((Integer) getStatic("initCount")).intValue() == 1)
        {
            setStatic("initCount", new Integer(2));
        }
    }

    /**
     * Presses (down) or releases a key. The call is queued on the display thread, where the device
     * delivers its key events, so it lands between two frames and never inside paint().
     */
    public static void key(final int keyCode, final boolean down)
    {
        SoundMidlet.display.callSerially(new Runnable()
        {
            public void run()
            {
                if (down)
                {
                    SoundMidlet.canvas.keyPressed(keyCode);
                }
                else
                {
                    SoundMidlet.canvas.keyReleased(keyCode);
                }
            }
        });
    }

    /**
     * Runs a test's step on the display thread, in one gap between two frames as a key event
     * lands, and with it presses a key (keyCode 0: none), which is let go there once the game has
     * drawn the given frames (GameCanvas.tickCount counts them). Returns when the key is up. So the
     * frames see all the step sets at once, and a tap as long as asked, however late the test's
     * own thread runs on a busy machine.
     */
    public static void serially(final Runnable step, final int keyCode, final int frames) throws Throwable
    {
        final Object[] outcome = new Object[1];
        SoundMidlet.display.callSerially(new Runnable()
        {
            private int release = -1;

            public void run()
            {
                Object result = null;
                try
                {
                    if (release == -1)
                    {
                        step.run();
                        if (keyCode != 0)
                        {
                            SoundMidlet.canvas.keyPressed(keyCode);
                        }
                        release = GameCanvas.tickCount + frames;
                    }
                    if (GameCanvas.tickCount < release)
                    {
                        // Queued again behind the next frame: it runs once or twice a frame.
                        SoundMidlet.display.callSerially(this);
                        return;
                    }
                    if (keyCode != 0)
                    {
                        SoundMidlet.canvas.keyReleased(keyCode);
                    }
                    result = Boolean.TRUE;
                }
                catch (Throwable t)
                {
                    result = t;
                }
                synchronized (outcome)
                {
                    outcome[0] = result;
                    outcome.notifyAll();
                }
            }
        });
        synchronized (outcome)
        {
            // As Harness.FRAME_TIMEOUT_MS for each frame: the display thread has stopped otherwise.
            long end = System.currentTimeMillis() + 10000L * (frames + 1);
            while (outcome[0] == null && System.currentTimeMillis() < end)
            {
                outcome.wait(50);
            }
        }
        if (outcome[0] instanceof Throwable)
        {
            throw (Throwable) outcome[0];
        }
        if (outcome[0] == null)
        {
            throw new IllegalStateException("the display thread ran no step for " + frames + " frames");
        }
    }

    public static int currentState()
    {
        return GameCanvas.currentState;
    }

    public static int linkState()
    {
        return BluetoothLink.getLinkState();
    }

    /** True once the game's MIDlet (the one begin stored) has called notifyDestroyed. */
    public static boolean destroyed() throws Exception
    {
        Field f = MIDlet.class.getDeclaredField("destroyed");
        f.setAccessible(true);
        return f.getBoolean(getStatic("midlet"));
    }

    /** Reads a static field of a game class, private or not, for tests. */
    public static Object getStatic(String className, String name) throws Exception
    {
        Field f = Class.forName(className).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static Object getStatic(String name) throws Exception
    {
        return getStatic("GameCanvas", name);
    }

    private static void setStatic(String name, Object value) throws Exception
    {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
