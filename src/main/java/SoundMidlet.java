/*
 * MIDlet entry point and sound manager in one class. startApp builds the game canvas once and
 * afterwards only restarts its thread, and initGame also starts a worker thread that runs run.
 * Effects sit in players 0 to 9: prefetchAll prefetches them, and the worker starts one when
 * queueTrack posts a request in pendingFlags. Music tracks share slot TRACK_ACTION, and playTrack
 * loads them on demand. trackTable holds an offset and a length for each track, so track n reads
 * entries 2n and 2n+1.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class SoundMidlet extends MIDlet implements Runnable
{
    public static Display display;
    public static GameCanvas canvas;
    static final int AUDIO_FORMAT_MIDI = 0;
    static final int TRACK_ACTION = 10;
    static final int TRACK_BONUS = 11;
    /**
     * In pendingFlags the low byte is the track index and the higher bits are commands.
     * PLAY_EFFECT is PLAY_STOP and PLAY_REQUEST together.
     */
    static final int PLAY_LOOP = 256;
    static final int PLAY_STOP = 1024;
    static final int PLAY_REQUEST = 512;
    static final int PLAY_EFFECT = 1536;
    static final int WORKER_DELAY = 111;
    private static final int[] trackTable =
    {
        5706, 455, 6161, 429, 6590, 476, 7066, 280, 7346,
        175, 7521, 193, 7714, 416, 8130, 128, 8258, 102,
        8360, 5173, 13533, 4437, 17970, 3148, 21118, 1427,
        22545, 916, 23461, 3023
    };
    private static Thread gameThread;
    private static int pendingFlags;
    private static int currentTrack = -1;
    /**
     * Slots 0 to 9 hold one prefetched player per effect, and slot TRACK_ACTION holds whichever
     * music track is loaded.
     */
    private static final Player[] players = new Player[15];
    public static int startCount = 0;

    public final void startApp()
    {
        // startCount separates the first start, which builds the canvas, from later resumes after
        // a pause.
        if (startCount == 0)
        {
            new GameCanvas(this, 0).startThread();
            startCount++;
        }
        else
        {
            resumeGame();
        }
    }

    public final void pauseApp()
    {
    }

    public final void destroyApp(boolean flag)
    {
        gameThread = null;
    }

    public static final int getCurrentTrack()
    {
        return currentTrack;
    }

    /**
     * The first data byte picks MIDI or AMR and is skipped. The stream length comes from the
     * track's table entry. Any failure yields null.
     */
    private static final Player createPlayer(int tableOffset, byte[] dataBuffer)
    {
        Player p = null;
        String type = (dataBuffer[0] == AUDIO_FORMAT_MIDI) ? "audio/midi" : "audio/amr";
        try
        {
            p = Manager.createPlayer(new ByteArrayInputStream(dataBuffer, 1, trackTable[tableOffset + 1]), type);
        }
        catch (Throwable _ex)
        {
        }
        return p;
    }

    /**
     * Stops at the first failure, which leaves that slot and every later one null.
     */
    public static final void prefetchAll()
    {
        int i = 0;
        try
        {
            while (i != 10)
            {
                int offset = i << 1;
                GameCanvas.readResourceData(trackTable[offset], trackTable[offset + 1]);
                players[i] = createPlayer(offset, GameCanvas.resourceData);
                players[i].prefetch();
                ++i;
            }
        }
        catch (Throwable _ex)
        {
        }
    }

    /**
     * Posts an effect for the worker instead of starting it here. Nothing is posted while sound is
     * off, while an overlay is shown, or while music 10 or 11 or effect 9 is playing. The
     * assignment replaces any request not yet handled. Example: queueTrack(3, true) gives
     * 1536|3|256 = 1795, and the worker stops the current sound and then starts player 3 looping.
     */
    public static final void queueTrack(int trackIndex, boolean looping)
    {
        if (GameCanvas.optionValues[6] != 1)
        {
            return;
        }
        if (GameState.overlayIndex != -1 && GameState.overlayShown)
        {
            return;
        }
        if ((currentTrack == TRACK_ACTION || currentTrack == TRACK_BONUS)
                && players[TRACK_ACTION] != null
                && players[TRACK_ACTION].getState() == Player.STARTED)
        {
            return;
        }
        if (currentTrack == 9 && players[9].getState() == Player.STARTED)
        {
            return;
        }
        pendingFlags = PLAY_EFFECT | trackIndex;
        if (looping)
        {
            pendingFlags |= PLAY_LOOP;
        }
    }

    /**
     * Loads from "/0" only when the slot is empty or holds a different track, and closes the old
     * player before replacing it. Track 11, for instance, reads 3148 bytes at 17970. stopTrack
     * runs before currentTrack changes, so it stops the sound that was playing before.
     */
    public static final void playTrack(int trackIndex)
    {
        if (GameCanvas.optionValues[6] != 1)
        {
            return;
        }
        try
        {
            boolean needsLoad = true;
            if (null == players[TRACK_ACTION])
            {
                needsLoad = true;
            }
            else if (trackIndex == currentTrack)
            {
                needsLoad = false;
            }
            else
            {
                needsLoad = true;
                players[TRACK_ACTION].close();
            }
            if (needsLoad)
            {
                GameCanvas.openResource("/0");
                int offset = trackIndex << 1;
                GameCanvas.readResourceData(trackTable[offset], trackTable[offset + 1]);
                players[TRACK_ACTION] = createPlayer(offset, GameCanvas.resourceData);
                players[TRACK_ACTION].prefetch();
                GameCanvas.releaseBuffers();
            }
            if (Player.STARTED != players[TRACK_ACTION].getState())
            {
                stopTrack();
                currentTrack = trackIndex;
                players[TRACK_ACTION].start();
            }
        }
        catch (Throwable _ex)
        {
        }
    }

    /**
     * Restarts the current music only, reloading it through playTrack if its player is gone.
     * Effects are never resumed.
     */
    public static final void resumeTrack()
    {
        if (GameCanvas.optionValues[6] != 1 || currentTrack < TRACK_ACTION)
        {
            return;
        }
        if (null == players[TRACK_ACTION])
        {
            playTrack(currentTrack);
            return;
        }
        try
        {
            if (Player.STARTED != players[TRACK_ACTION].getState())
            {
                players[TRACK_ACTION].start();
            }
        }
        catch (Throwable _ex)
        {
        }
    }

    /**
     * OR keeps a play request that is already waiting, so the worker's next pass handles both.
     */
    public static final void requestStop()
    {
        pendingFlags |= PLAY_STOP;
    }

    // Public for GameCanvas: the sound option switched off, and hideNotify, which pairs it with
    // showNotify's resumeTrack.
    public static final void stopTrack()
    {
        // An effect is stopped and rewound. For music, currentTrack is forgotten only when the
        // player was already stopped; a track that was playing keeps it, so resumeTrack can start
        // it again.
        if (currentTrack < 0)
        {
            return;
        }
        try
        {
            if (currentTrack < TRACK_ACTION)
            {
                players[currentTrack].stop();
                players[currentTrack].setMediaTime(0L);
            }
            else if (players[TRACK_ACTION] != null)
            {
                if (Player.STARTED != players[TRACK_ACTION].getState())
                {
                    currentTrack = -1;
                }
                players[TRACK_ACTION].stop();
                players[TRACK_ACTION].setMediaTime(0L);
            }
        }
        catch (Throwable _ex)
        {
        }
    }

    /**
     * Worker loop that never ends. Every WORKER_DELAY ms it handles a stop before a play and
     * clears each bit once handled. A loop count of -1 repeats the effect until it is stopped; 1
     * plays it once.
     */
    public final void run()
    {
        do
        {
            try
            {
                if ((pendingFlags & PLAY_STOP) != 0)
                {
                    stopTrack();
                    pendingFlags &= ~PLAY_STOP;
                }
                if ((pendingFlags & PLAY_REQUEST) != 0)
                {
                    try
                    {
                        int trackId = pendingFlags & 0xFF;
                        if ((pendingFlags & PLAY_LOOP) == 0)
                        {
                            players[trackId].setLoopCount(1);
                        }
                        else
                        {
                            players[trackId].setLoopCount(-1);
                        }
                        currentTrack = trackId;
                        players[trackId].start();
                    }
                    catch (Throwable ex2)
                    {
                    }
                    pendingFlags &= ~PLAY_REQUEST;
                }
                Thread.sleep(WORKER_DELAY);
            }
            catch (Throwable ex)
            {
            }
        }
        while (true);
    }

    public void initGame()
    {
        display = Display.getDisplay(this);
        canvas = new GameCanvas(this);
        Thread t = new Thread(this);
        t.start();
        RandomSource.initialize(2);
    }

    /**
     * Starts a canvas thread only when none is recorded. destroyApp clears gameThread, so a later
     * call starts a new one.
     */
    public void resumeGame()
    {
        if (gameThread == null)
        {
            display.setCurrent(canvas);
            gameThread = new Thread(canvas);
            gameThread.start();
        }
    }

    public void restartGame()
    {
        initGame();
    }

    public void continueGame()
    {
        resumeGame();
    }
}
