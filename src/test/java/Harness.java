import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.JadProperties;

/**
 * Runs the game headless in MicroEmulator 2.0.4, starting behind the start-up protection (see
 * HarnessDriver.begin), and drives it from a key script:
 * <pre>
 *   up down left right fire soft1 soft2 0..9 star pound   tap a key (held 2 frames, then 2 frames up)
 *   press:KEY  release:KEY                                 hold or let go of a key
 *   wait:N                                                 wait N frames
 *   until:S                                                wait (at most 600 frames) for currentState S
 *   play:N                                                 play the match on screen 63 for up to N
 *                                                          frames, as a player would (see play())
 *   shot:FILE.png                                          write the screen as it was last drawn
 *   state                                                  print GameCanvas.currentState
 *   link                                                   print BluetoothLink.getLinkState()
 *   restart                                                start the game again with the same record
 *                                                          stores (see restart())
 * </pre>
 * Key names are the device's buttons (fire = SELECT, star = ASTERISK, pound = POUND, or any button
 * name of the device file); their key codes come from the device, as a phone would send them.
 * MicroEmulator's state is static, so there is one Harness per JVM.
 * <p>
 * By hand: {@code mvn -q test-compile exec:exec@harness -Dkeys="until:0 fire wait:30 shot:x.png"}
 * <p>
 * Another JAD (the demo and upsell ones in src/test/resources) is given as the first word of the
 * script, {@code jad:FILE}, or to {@link #start(String)}.
 * <p>
 * The MIDlet's platformRequest reaches no browser and no network: the harness records the URL (see
 * {@link #platformRequests()}), prints it, and answers false, as MicroEmulator's headless front end does.
 * <p>
 * Two games play each other from two JVMs, one Harness each. Started with the single argument
 * {@code -}, main reads one key script per line from standard input and answers each with a line
 * {@code ready currentState N} or {@code failed ...}, so that a test can lead both games in step
 * (see BluetoothLinkTest).
 */
public final class Harness
{
    /** The skin whose full-screen canvas is 176x220, the screen the game draws for. */
    static final String DEVICE = "org/microemu/device/default/device.xml";
    /** The MIDlet's attributes (MIDlet-Name, -Vendor, -Version), which the game reads. */
    static final String JAD = "src/main/jad/football.jad";
    /**
     * A tap lasts four frames, two down and two up, so the next tap is seen as a new press.
     */
    static final int TAP_FRAMES = 2;
    /**
     * Bounds until:, so a screen never reached fails the script instead of hanging it.
     */
    static final int UNTIL_FRAMES = 600;
    /** A frame not drawn within this time means the game's frame chain has stopped. */
    static final long FRAME_TIMEOUT_MS = 10000;
    /** How often a wait for a frame looks whether the MIDlet has ended. */
    static final long DESTROYED_POLL_MS = 50;

    /**
     * The one Harness of this JVM; a second start() throws.
     */
    private static Harness started;

    /**
     * HarnessDriver in the running game's class loader, replaced by every launch().
     */
    private Class driver;
    /** MicroEmulator, kept for restart(), which starts the game again in it. */
    private Common emulator;
    /** The running game's MIDlet context, which restart() ends when the game has not ended itself. */
    private MIDletContext midletContext;
    /** The URLs the MIDlet asked the platform to open, in order. */
    private final List platformRequests = new ArrayList();
    /**
     * Guards frames and screen; notified on every frame drawn.
     */
    private final Object lock = new Object();
    private long frames;
    /**
     * A copy of the last frame, so shot: writes a whole frame even while the next is drawn.
     */
    private BufferedImage screen;

    /** Boots MicroEmulator and the game; returns once the display has drawn its first frame. */
    public static synchronized Harness start() throws Exception
    {
        return start(JAD);
    }

    /** As start(), with the MIDlet's attributes read from the given JAD file. */
    public static synchronized Harness start(String jad) throws Exception
    {
        if (started != null)
        {
            throw new IllegalStateException("MicroEmulator runs once per JVM; use one Harness per test JVM");
        }
        started = new Harness(jad);
        // Returns only once the game has drawn, so screen is set and a script can begin.
        started.waitFrames(1);
        return started;
    }

    private Harness(String jadPath) throws Exception
    {
        // Headless is MicroEmulator's own no-window front end; its context paints into an
        // off-screen image, which is what shot: writes.
        Headless headless = new Headless();
        Common emulator = (Common) field(headless, "emulator");
        this.emulator = emulator;
        EmulatorContext context = (EmulatorContext) field(headless, "context");
        // Record stores live in memory, so every run starts as a first run. --appclass puts the
        // class folders of the game and of HarnessDriver into one MIDlet class loader.
        List args = new ArrayList(Arrays.asList(new String[] {
            "--rms", "memory", "--appclass", "SoundMidlet", "--appclass", "HarnessDriver" }));
        emulator.initParams(args, new DeviceEntry("Default device", null, DEVICE, true, false), J2SEDevice.class);
        readJad(jadPath);

        // Common hands platformRequest to its context; this one records the URL instead, so no
        // run of the game can open a browser or contact a host.
        final EmulatorContext headlessContext = context;
        Field contextField = Common.class.getDeclaredField("emulatorContext");
        contextField.setAccessible(true);
        // Only the private emulatorContext field of Common is swapped; every method but
        // platformRequest goes on to the headless context unchanged.
        contextField.set(emulator, Proxy.newProxyInstance(EmulatorContext.class.getClassLoader(),
                new Class[] { EmulatorContext.class }, new InvocationHandler()
                {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
                    {
                        if (method.getName().equals("platformRequest"))
                        {
                            platformRequested((String) args[0]);
                            // False tells the MIDlet it need not exit before the request is
                            // served, so the game goes on as it would after a request that needs
                            // no exit.
                            return Boolean.FALSE;
                        }
                        try
                        {
                            return method.invoke(headlessContext, args);
                        }
                        catch (InvocationTargetException e)
                        {
                            // The context's own exception is rethrown unwrapped; a checked one the
                            // interface method does not declare would otherwise reach the game as
                            // an UndeclaredThrowableException.
                            throw e.getCause();
                        }
                    }
                }));

        DisplayComponent display = context.getDisplayComponent();
        // Each repaint counts as one frame; waitFrames and every script step count these.
        display.addDisplayRepaintListener(new DisplayRepaintListener()
        {
            public void repaintInvoked(MutableImage image)
            {
                frameDrawn(image);
            }
        });

        // The game starts only after the repaint listener is in place, so its first frame is
        // counted and start() can wait for it.
        launch();
    }

    /**
     * Loads the game's classes in a new MIDlet class loader, so that every static starts afresh,
     * and starts it behind the protection. The record stores are MicroEmulator's and stay.
     */
    private void launch() throws Exception
    {
        Method create = Common.class.getDeclaredMethod("createMIDletClassLoader", new Class[] { boolean.class });
        create.setAccessible(true);
        ClassLoader gameLoader = (ClassLoader) create.invoke(emulator, new Object[] { Boolean.FALSE });
        Class midletClass = gameLoader.loadClass("SoundMidlet");
        driver = gameLoader.loadClass("HarnessDriver");
        // Calls through the driver read the game's statics only when both classes come from the
        // one loader; a copy from another loader would see other statics.
        if (driver.getClassLoader() != midletClass.getClassLoader())
        {
            throw new IllegalStateException("HarnessDriver and SoundMidlet are in different class loaders");
        }

        // What MicroEmulator does to start a MIDlet, except that startApp() is replaced by
        // HarnessDriver.begin().
        midletContext = new MIDletContext();
        MIDletBridge.setThreadMIDletContext(midletContext);
        try
        {
            MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
            MIDlet midlet = (MIDlet) midletClass.newInstance();
            MIDletBridge.setCurrentMIDlet(midlet);
            emulator.getLauncher().setCurrentMIDlet(midlet);
            emulator.notifyImplementationMIDletStart();
            call("begin", new Class[] { midletClass }, new Object[] { midlet });
        }
        finally
        {
            // The thread's context is set only while the MIDlet is made and begun; cleared in
            // finally, even when begin throws.
            MIDletBridge.setThreadMIDletContext(null);
        }
    }

    private void frameDrawn(MutableImage image)
    {
        // A copy, so the screen kept is not drawn into again by the next frame.
        BufferedImage drawn = (BufferedImage) ((J2SEMutableImage) image).getImage();
        BufferedImage copy = new BufferedImage(drawn.getWidth(), drawn.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(drawn, 0, 0, null);
        synchronized (lock)
        {
            screen = copy;
            frames++;
            lock.notifyAll();
        }
    }

    private void platformRequested(String url)
    {
        // Added on the game's thread and read on the test's, hence the lock on the list.
        synchronized (platformRequests)
        {
            platformRequests.add(url);
        }
        System.out.println("platformRequest " + url);
    }

    /** The URLs the MIDlet has passed to platformRequest so far. */
    public List platformRequests()
    {
        synchronized (platformRequests)
        {
            // A copy, so a caller can keep it while the game adds more.
            return new ArrayList(platformRequests);
        }
    }

    /** Frames drawn so far. */
    public long frames()
    {
        synchronized (lock)
        {
            return frames;
        }
    }

    public void waitFrames(int n) throws InterruptedException
    {
        synchronized (lock)
        {
            // The target counts from now: frames at 10 and n 3 returns once frames reaches 13.
            long target = frames + n;
            while (frames < target)
            {
                long seen = frames;
                // A MIDlet that called notifyDestroyed draws no more frames: the wait ends there,
                // so that a script can go on to look at what the game left (or restart it).
                long end = System.currentTimeMillis() + FRAME_TIMEOUT_MS;
                // lock.wait releases the lock, so frameDrawn can count meanwhile. notifyDestroyed
                // sends no notify on lock, so the wait wakes every 50 ms to look.
                while (frames == seen && !destroyed() && System.currentTimeMillis() < end)
                {
                    lock.wait(DESTROYED_POLL_MS);
                }
                if (frames == seen && destroyed())
                {
                    return;
                }
                // The 10 s limit is per frame, not for the whole wait, so a wait of many frames
                // may take far longer than 10 s.
                if (frames == seen)
                {
                    throw new IllegalStateException("no frame drawn for " + FRAME_TIMEOUT_MS
                            + " ms (currentState " + currentState() + ")");
                }
            }
        }
    }

    /** True once the running game's MIDlet has called notifyDestroyed. */
    public boolean destroyed()
    {
        return ((Boolean) call("destroyed", new Class[0], new Object[0])).booleanValue();
    }

    /**
     * Starts the game again in this JVM, as a phone does after the MIDlet ended: fresh classes, so
     * every static starts over, and the same record stores. A game that has not ended itself is
     * first ended as MicroEmulator ends one after notifyDestroyed (destroyApp(true), then its
     * context and threads go), as when the phone closes it. Returns once the new game has drawn.
     */
    public void restart() throws Exception
    {
        restart(false);
    }

    /** As restart(); with clearRecordStores the new game finds no record store, as on a first run. */
    public void restart(boolean clearRecordStores) throws Exception
    {
        // A game still running is ended on its own context, which notifyDestroyed acts on; a game
        // that ended itself is not ended twice.
        if (!destroyed())
        {
            MIDletBridge.setThreadMIDletContext(midletContext);
            try
            {
                MIDletBridge.notifyDestroyed();
            }
            finally
            {
                MIDletBridge.setThreadMIDletContext(null);
            }
        }
        if (clearRecordStores)
        {
            // Stores are deleted after the old game has ended and before the new one loads, so the
            // new game opens none.
            MIDletBridge.getRecordStoreManager().deleteStores();
        }
        launch();
        waitFrames(1);
    }

    /**
     * As restart(clearRecordStores), the new game reading its attributes from another JAD, as
     * another build of the game (a demo, say) on the same phone would.
     */
    public void restart(boolean clearRecordStores, String jadPath) throws Exception
    {
        // The JAD is read before launch(), so the new game reads that JAD's attributes on start.
        readJad(jadPath);
        restart(clearRecordStores);
    }

    /** What --propertiesjad does when MicroEmulator starts a MIDlet class itself. */
    private void readJad(String path) throws Exception
    {
        JadProperties properties = (JadProperties) field(emulator, "jad");
        // A JAD read earlier leaves its attributes behind otherwise.
        properties.clear();
        InputStream jad = new FileInputStream(path);
        try
        {
            properties.read(jad);
        }
        finally
        {
            jad.close();
        }
    }

    /** Record 1 of a record store, as the game reads its saves, or null when there is none. */
    public byte[] record(String name) throws Exception
    {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores gives null when there is no store at all; checking the name first
        // returns null where openRecordStore(name, false) would throw.
        if (names == null || !Arrays.asList(names).contains(name))
        {
            return null;
        }
        RecordStore store = RecordStore.openRecordStore(name, false);
        try
        {
            return store.getNumRecords() == 0 ? null : store.getRecord(1);
        }
        finally
        {
            store.closeRecordStore();
        }
    }

    /**
     * Writes record 1 of a record store, as the game writes its saves: for a test that gives the
     * next restart() a saved state a player would take long to reach.
     */
    public void setRecord(String name, byte[] data) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try
        {
            // Record 1 is overwritten when the store has records; in an empty store addRecord
            // gives the first record id 1, the one record() reads.
            if (store.getNumRecords() > 0)
            {
                store.setRecord(1, data, 0, data.length);
            }
            else
            {
                store.addRecord(data, 0, data.length);
            }
        }
        finally
        {
            store.closeRecordStore();
        }
    }

    /** Waits frame by frame until GameCanvas.currentState is the given screen. */
    public void waitState(int state, int maxFrames) throws InterruptedException
    {
        // The state is checked before any wait, so a screen already shown returns at once; at most
        // maxFrames frames are waited.
        for (int i = 0; currentState() != state; i++)
        {
            if (i == maxFrames)
            {
                throw new IllegalStateException("currentState " + currentState() + " after " + maxFrames
                        + " frames, waiting for " + state);
            }
            waitFrames(1);
        }
    }

    public int currentState()
    {
        return ((Integer) call("currentState", new Class[0], new Object[0])).intValue();
    }

    /** BluetoothLink's state, 0 when no link runs. */
    public int linkState()
    {
        return ((Integer) call("linkState", new Class[0], new Object[0])).intValue();
    }

    /** The device's key code of a button (case-insensitive name or alias). */
    public static int keyCode(String key)
    {
        // Locale.ROOT keeps upper-casing of key names the same under every default locale.
        String name = key.toUpperCase(Locale.ROOT);
        if (name.equals("FIRE"))
        {
            name = "SELECT";
        }
        else if (name.equals("STAR") || name.equals("*"))
        {
            name = "ASTERISK";
        }
        else if (name.equals("POUND") || name.equals("#"))
        {
            name = "POUND";
        }
        Vector buttons = DeviceFactory.getDevice().getButtons();
        for (int i = 0; i < buttons.size(); i++)
        {
            J2SEButton b = (J2SEButton) buttons.elementAt(i);
            if (b.getName().equalsIgnoreCase(name))
            {
                return b.getKeyCode();
            }
        }
        throw new IllegalArgumentException("no key " + key + " on the device");
    }

    public void press(String key)
    {
        call("key", new Class[] { int.class, boolean.class }, new Object[] { new Integer(keyCode(key)), Boolean.TRUE });
    }

    public void release(String key)
    {
        call("key", new Class[] { int.class, boolean.class }, new Object[] { new Integer(keyCode(key)), Boolean.FALSE });
    }

    /** Holds a key for TAP_FRAMES frames, so one frame sees it newly pressed, then lets it go. */
    public void tap(String key) throws InterruptedException
    {
        press(key);
        waitFrames(TAP_FRAMES);
        release(key);
        waitFrames(TAP_FRAMES);
    }

    /**
     * Runs step (a test's change to the game's objects) on the display thread between two frames
     * and returns once it has run: no frame sees it half made (see HarnessDriver.serially).
     */
    public void serially(Runnable step)
    {
        // Key code 0 held 0 frames: only the step runs, and no key goes down.
        call("serially", new Class[] { Runnable.class, int.class, int.class },
                new Object[] { step, new Integer(0), new Integer(0) });
    }

    /**
     * As tap(key) on what step sets: the step runs and the key goes down in one gap between two
     * frames, and the key is held exactly TAP_FRAMES frames, counted on the display thread, however
     * late this thread runs. Returns once the key is up.
     */
    public void tap(Runnable step, String key)
    {
        call("serially", new Class[] { Runnable.class, int.class, int.class },
                new Object[] { step, new Integer(keyCode(key)), new Integer(TAP_FRAMES) });
    }

    /** Writes the screen as it was last drawn (the device's full 176x220 display) to a PNG. */
    public File shot(String path) throws Exception
    {
        BufferedImage image;
        synchronized (lock)
        {
            // start() waited for one frame, so screen is set once a Harness exists.
            image = screen;
        }
        File file = new File(path);
        // The absolute file has a parent even for a bare file name; mkdirs makes any folders
        // missing on the way.
        if (file.getAbsoluteFile().getParentFile() != null)
        {
            file.getAbsoluteFile().getParentFile().mkdirs();
        }
        ImageIO.write(image, "png", file);
        return file;
    }

    /** A game with empty record stores, as on a first run: started on the first call, restarted after. */
    public static Harness fresh(Harness h) throws Exception
    {
        if (h == null)
        {
            return start();
        }
        h.restart(true);
        return h;
    }

    /** An int (or other number) static of a game class. */
    public int gameInt(String className, String name)
    {
        return ((Number) gameStatic(className, name)).intValue();
    }

    /** A static field of a game class, read in the game's class loader. */
    public Object gameStatic(String className, String name)
    {
        return call("getStatic", new Class[] { String.class, String.class }, new Object[] { className, name });
    }

    /** Runs a key script (see the class comment); each step is echoed with the state after it. */
    public void run(String script) throws Exception
    {
        // A blank script runs no step; any run of whitespace separates steps.
        String[] steps = script.trim().length() == 0 ? new String[0] : script.trim().split("\\s+");
        for (int i = 0; i < steps.length; i++)
        {
            String step = steps[i];
            int colon = step.indexOf(':');
            String op = colon < 0 ? step : step.substring(0, colon);
            // A step without a colon has a null arg, so wait, until or play without a number
            // throws from parseInt.
            String arg = colon < 0 ? null : step.substring(colon + 1);
            if (op.equals("wait"))
            {
                waitFrames(Integer.parseInt(arg));
            }
            else if (op.equals("until"))
            {
                waitState(Integer.parseInt(arg), UNTIL_FRAMES);
            }
            else if (op.equals("play"))
            {
                play(Integer.parseInt(arg));
            }
            else if (op.equals("shot"))
            {
                System.out.println("shot " + shot(arg).getPath());
            }
            else if (op.equals("press"))
            {
                press(arg);
                // One frame after a press or release lets the game see the change before the next
                // step.
                waitFrames(1);
            }
            else if (op.equals("release"))
            {
                release(arg);
                waitFrames(1);
            }
            else if (op.equals("restart"))
            {
                restart();
            }
            else if (op.equals("link"))
            {
                System.out.println("linkState " + linkState());
            }
            else if (!op.equals("state"))
            {
                tap(step);
            }
            System.out.println(step + " -> currentState " + currentState() + " (frame " + frames() + ")"
                    + (destroyed() ? " MIDlet destroyed" : ""));
        }
    }

    /**
     * A MethodHandle looked up anew on each call reaches HarnessDriver in whichever class loader
     * the last launch() made, so every call reads the running game, never one that was restarted.
     */
    private Object call(String name, Class[] types, Object[] values)
    {
        // A MethodHandle, not Method.invoke: after a few calls, Java 17's Method.invoke defines an
        // accessor class in the target's loader, and the MIDlet class loader cannot load its
        // jdk.internal superclass.
        try
        {
            MethodHandle handle = MethodHandles.publicLookup().unreflect(driver.getMethod(name, types));
            return handle.invokeWithArguments(values);
        }
        catch (Throwable e)
        {
            throw new IllegalStateException("HarnessDriver." + name + " failed", e);
        }
    }

    /**
     * Plays the match on screen 63 for up to maxFrames frames, or until the game leaves 63, with
     * the keys a player would press: with the ball, he runs at the goal, steps round a defender
     * ahead or passes when one closes in, and shoots (FIRE held) from close in; without it, he
     * runs at the ball, or between its carrier and his own goal, and taps FIRE (tackle) when on
     * it; in a shoot-out he takes his penalties. The game draws a frame every 8 ms meanwhile:
     * the match counts frames, not time.
     */
    public void play(int maxFrames) throws Exception
    {
        Object canvas = gameStatic("SoundMidlet", "canvas");
        Field delay = canvas.getClass().getDeclaredField("frameDelay");
        delay.setAccessible(true);
        // The match counts frames, so 8 ms between frames only plays it faster; finally sets the
        // delay to 64 again.
        delay.setInt(canvas, 8);
        // Slot 0 is FIRE, slot 1 left or right, slot 2 up or down; each slot holds at most one
        // key, so a change of direction lets the old key go first.
        String[] held = new String[3];
        try
        {
            for (int t = 0; t < maxFrames && currentState() == 63; t++)
            {
                int side = gameInt("GameCanvas", "localSide");
                // Plus 1 attacks towards larger x: side 0 in the first half gives true != false,
                // so 1; side 1 then gives -1, and the second half swaps both.
                int attack = (side == 0) != ((Boolean) gameStatic("GameState", "secondHalf")).booleanValue() ? 1 : -1;
                Object me = ((Object[]) gameStatic("GameState", "controlled"))[side];
                Object owner = gameStatic("GameState", "owner");
                if (gameInt("GameState", "matchPhase") >= 4)
                {
                    // A shoot-out: his penalty is FIRE held 16 frames, aimed at a post; as the
                    // keeper he stands.
                    if (owner == me)
                    {
                        // The aim alternates with t between up and down, so successive penalties
                        // go at opposite posts.
                        hold(held, 2, t % 2 == 0 ? "up" : "down");
                        press("fire");
                        waitFrames(16);
                        release("fire");
                    }
                    waitFrames(1);
                    continue;
                }
                int x = coordinate(me, "x");
                int y = coordinate(me, "y");
                String along = null;
                String across = null;
                boolean fire = false;
                if (owner == me)
                {
                    along = attack > 0 ? "right" : "left";
                    Object[] units = (Object[]) gameStatic("GameState", "units");
                    // Units 0 to 10 are side 0 and 11 to 21 side 1: side 0 looks from 11, side 1
                    // from 0, the other side's first unit each time.
                    int[] rival = nearestAhead(units, 11 - side * 11, x, y, attack);
                    // A shot once past 440 towards the goal attacked: x over 440 with attack 1, x
                    // under -440 with attack -1.
                    boolean shot = attack * x > 440;
                    // With no rival ahead, rival[0] stays Integer.MAX_VALUE, so he neither passes
                    // nor steps aside.
                    if (shot || rival[0] < 20)
                    {
                        // A shot (held 20 frames, aimed at the post the keeper stands further
                        // from) or a pass (a tap).
                        hold(held, 0, null);
                        hold(held, 1, along);
                        hold(held, 2, !shot ? null : coordinate(units[11 - side * 11], "y") > 0 ? "up" : "down");
                        press("fire");
                        waitFrames(shot ? 20 : 2);
                        release("fire");
                        waitFrames(1);
                        continue;
                    }
                    // Beyond 150 from y 0 he turns back in; otherwise a rival within 40 sends him
                    // away from it: a rival at y 30 with him at y 10 sends him up.
                    across = Math.abs(y) > 150 ? (y > 0 ? "up" : "down") : rival[0] < 40 ? (rival[1] > y ? "up" : "down") : null;
                }
                else
                {
                    int tx = gameInt("GameState", "ballX") >> 8;
                    int ty = gameInt("GameState", "ballY") >> 8;
                    if (owner != null && ((Number) field(owner, "side")).intValue() != side)
                    {
                        // The distance to the ball is measured before tx is moved onto the
                        // carrier.
                        fire = Math.abs(tx - x) + Math.abs(ty - y) < 14;
                        // The target stands goalwards of the carrier by half his distance to the
                        // ball, at most 30: a ball 40 away gives 20, one 100 away gives 30.
                        tx = coordinate(owner, "x") - attack * Math.min(30, Math.abs(tx - x) / 2);
                        ty = coordinate(owner, "y");
                    }
                    // Within 3 pixels of the target on an axis he lets that axis go, so he does
                    // not swing from side to side around it.
                    along = tx - x > 3 ? "right" : tx - x < -3 ? "left" : null;
                    across = ty - y > 3 ? "down" : ty - y < -3 ? "up" : null;
                }
                hold(held, 1, along);
                hold(held, 2, across);
                // A tackle is made as FIRE is let go, so on the ball it is tapped, down one frame
                // and up the next.
                hold(held, 0, fire && held[0] == null ? "fire" : null);
                waitFrames(1);
            }
        }
        finally
        {
            // Every key is let go in finally, so none stays down after play ends or throws.
            for (int k = 0; k < held.length; k++)
            {
                hold(held, k, null);
            }
            delay.setInt(canvas, 64);
        }
    }

    /** Keeps key held[k] down, letting go of the one held there before. */
    private void hold(String[] held, int k, String key)
    {
        // Press and release come only when the key of a slot changes; one held on stays down, not
        // tapped again.
        if (key == null ? held[k] != null : !key.equals(held[k]))
        {
            if (held[k] != null)
            {
                release(held[k]);
            }
            if (key != null)
            {
                press(key);
            }
            held[k] = key;
        }
    }

    /** A footballer's x or y in pitch pixels. */
    private static int coordinate(Object unit, String name) throws Exception
    {
        // The shift drops 8 fraction bits: a stored 25600 is pixel 100.
        return ((Number) field(unit, name)).intValue() >> 8;
    }

    /** Distance (x plus y) and y of the nearest of the other side's footballers not behind (x, y). */
    private static int[] nearestAhead(Object[] units, int first, int x, int y, int attack) throws Exception
    {
        // Integer.MAX_VALUE with y 0 means no rival was found.
        int[] nearest = { Integer.MAX_VALUE, 0 };
        for (int i = first; i < first + 11; i++)
        {
            int ux = coordinate(units[i], "x");
            int uy = coordinate(units[i], "y");
            int d = Math.abs(ux - x) + Math.abs(uy - y);
            // Idle footballers are skipped; not behind means at most 4 pixels behind in the
            // direction of attack.
            if (!((Boolean) field(units[i], "idle")).booleanValue() && attack * (ux - x) > -5 && d < nearest[0])
            {
                nearest[0] = d;
                nearest[1] = uy;
            }
        }
        return nearest;
    }

    private static Object field(Object owner, String name) throws Exception
    {
        // getDeclaredField finds only fields declared in the object's own class, not those of a
        // superclass.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * The line mode of main: each line of standard input is a key script. The game keeps running
     * between lines, and a failed line (a screen not reached, a frame chain that stopped) is
     * reported and the next line read, so the test that leads this game decides what follows.
     */
    private static void serve(Harness h) throws Exception
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // The loop ends when standard input ends.
        for (String line; (line = in.readLine()) != null;)
        {
            try
            {
                h.run(line);
                // One answer line per script line, ready or failed, so the leading test reads
                // replies in step.
                System.out.println("ready currentState " + h.currentState());
            }
            catch (Throwable t)
            {
                t.printStackTrace();
                System.out.println("failed " + t);
            }
            // Flushed after every answer, so the leading test sees it while output goes to a pipe.
            System.out.flush();
        }
    }

    /** Runs the key script given as the arguments and prints the final GameCanvas.currentState. */
    public static void main(String[] args)
    {
        if (args.length == 1 && args[0].equals("-"))
        {
            int status = 0;
            try
            {
                serve(start());
            }
            catch (Throwable t)
            {
                t.printStackTrace();
                System.out.println("failed " + t);
                status = 1;
            }
            // System.exit ends the JVM even while threads the game started are still running.
            System.exit(status);
        }
        StringBuffer script = new StringBuffer();
        for (int i = 0; i < args.length; i++)
        {
            script.append(args[i]).append(' ');
        }
        int status = 0;
        Harness h = null;
        try
        {
            // A first word jad:FILE starts the game with that JAD's attributes.
            String keys = script.toString().trim();
            String jad = JAD;
            if (keys.startsWith("jad:"))
            {
                // The JAD name runs to the first space; the rest is the key script.
                int end = keys.indexOf(' ') < 0 ? keys.length() : keys.indexOf(' ');
                jad = keys.substring(4, end);
                keys = keys.substring(end);
            }
            h = start(jad);
            h.run(keys);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            status = 1;
        }
        try
        {
            // With h null after a failed start the read throws, and the exit status is 1.
            System.out.println("currentState " + h.currentState());
        }
        catch (Throwable t)
        {
            status = 1;
        }
        System.exit(status);
    }
}
