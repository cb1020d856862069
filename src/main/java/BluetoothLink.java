/*
 * Runs one Bluetooth L2CAP link on a background thread kept in the static instance. The thread
 * either accepts one incoming connection or searches for peers and connects out. startLink creates
 * and starts the thread, and run picks the server or client path. run then loops in receiveNext,
 * which parks each incoming packet in buffer until readPending copies it out for a caller of
 * receive; the two sides hand the packet over through received and wait/notify on the instance.
 * shutdown cancels discovery, closes the sockets, restores the saved discoverable mode and clears
 * instance, which the polling loops check so they can stop. Boolean results are true on failure
 * and false on success.
 */
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

public final class BluetoothLink extends Thread implements DiscoveryListener
{
    /**
     * The single live link, null before startLink and after shutdown. The static methods act on
     * it, and the waiting loops return once it turns null.
     */
    static BluetoothLink instance;
    public static final int MODE_SERVER = 0;
    /**
     * Any mode other than MODE_SERVER goes through connectToDevices, and only MODE_BROWSE pauses
     * there for a peer to be picked with selectDevice. startLink also accepts 1, which has no
     * constant.
     */
    public static final int MODE_BROWSE = 2;
    public static final int STATE_STOPPED = 0;
    public static final int STATE_DISCOVERABLE = 1;
    public static final int STATE_ACCEPTING = 2;
    public static final int STATE_DISCOVERING = 3;
    public static final int STATE_QUERY = 4;
    public static final int STATE_CONNECTING = 5;
    public static final int STATE_CONNECTED = 6;
    public static final int STATE_SELECTING = 7;
    public static final int STATE_READY = 8;
    private static final long RETRY_DELAY = 2000L;
    /**
     * Used both as the ReceiveMTU and TransmitMTU of the server URL and as the size of buffer, so
     * one received packet fits in it.
     */
    private static final int L2CAP_MTU = 48;
    private final String serviceUuid;
    private final int mode;
    private volatile int state;
    private final boolean streaming;
    private final byte[] buffer;
    /**
     * Bytes of the packet waiting in buffer: 0 means the slot is free, a positive count means
     * unread data, and -1 means the last receive failed.
     */
    private volatile int received;
    /**
     * Discoverable mode read in startLink, which shutdown puts back.
     */
    private final int savedDiscoverableMode;
    private DiscoveryAgent agent;
    private int deviceClass;
    private Vector devices;
    private Vector services;
    /**
     * Transaction id of the running service search, or -1 when none runs. shutdown uses it to
     * choose between cancelling an inquiry and cancelling a search.
     */
    private int searchId;
    private volatile boolean inquiryDone;
    private volatile boolean inquiryTerminated;
    private volatile boolean searchDone;
    private volatile boolean searchTerminated;
    private L2CAPConnectionNotifier notifier;
    private L2CAPConnection connection;
    /**
     * Display names for MODE_BROWSE, in the same order as devices, so an index picked from them
     * can be passed to selectDevice.
     */
    String[] deviceNames;

    private BluetoothLink(String uuid, int mode, int savedDiscoverableMode)
    {
        this.serviceUuid = uuid;
        this.mode = mode;
        // connectToDevices also waits for the state to return to this value as the sign that a
        // device was chosen.
        this.state = STATE_DISCOVERABLE;
        this.streaming = true;
        this.savedDiscoverableMode = savedDiscoverableMode;
        this.searchId = -1;
        if (this.streaming)
        {
            this.buffer = new byte[L2CAP_MTU];
        }
        else
        {
            this.buffer = null;
        }
    }

    /**
     * Server path: makes the device generally discoverable, publishes the service under
     * serviceUuid and blocks in acceptAndOpen until one client connects. The notifier is closed
     * right after, so no second client is accepted, and discoverability is switched off again. Any
     * Bluetooth, security or I/O failure returns true.
     */
    private final boolean acceptConnection()
    {
        try
        {
            LocalDevice localDevice = LocalDevice.getLocalDevice();
            localDevice.setDiscoverable(DiscoveryAgent.GIAC);
            state = STATE_ACCEPTING;
            notifier = (L2CAPConnectionNotifier) Connector.open(
                    "btl2cap://localhost:".concat(serviceUuid)
                    + ";name=GAMELINK;master=false;authenticate=false;authorize=false;encrypt=false;ReceiveMTU="
                    + L2CAP_MTU + ";TransmitMTU=" + L2CAP_MTU);
            connection = notifier.acceptAndOpen();
            notifier.close();
            notifier = null;
            localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
            state = STATE_CONNECTED;
            return false;
        }
        catch (BluetoothStateException ex1)
        {
            return true;
        }
        catch (SecurityException ex2)
        {
            return true;
        }
        catch (IOException ex3)
        {
            return true;
        }
    }

    /**
     * Starts a general inquiry with this object as the listener and blocks until inquiryCompleted
     * sets inquiryDone. The device hides itself while it searches. The local major device class is
     * kept so that deviceDiscovered can filter peers by it. Returns true if the inquiry could not
     * start or was cancelled; an inquiry that ends in an error returns false with whatever devices
     * were found.
     */
    private final boolean runInquiry()
    {
        try
        {
            LocalDevice localDevice = LocalDevice.getLocalDevice();
            localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
            agent = localDevice.getDiscoveryAgent();
            deviceClass = localDevice.getDeviceClass().getMajorDeviceClass();
            devices = new Vector();
            inquiryDone = false;
            agent.startInquiry(DiscoveryAgent.GIAC, this);
        }
        catch (BluetoothStateException ex)
        {
            return true;
        }
        // Woken by the notify in inquiryCompleted. The flag is tested under the lock that
        // notify takes, so a completion cannot slip in between the test and the wait.
        synchronized (this)
        {
            while (!inquiryDone)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                }
            }
        }
        return inquiryTerminated;
    }

    /**
     * Asks one device for records that contain every UUID in uuids, and servicesDiscovered
     * collects them in services. searchId comes from the call so that callbacks from other
     * transactions are ignored and shutdown can cancel this one. Returns true only if the search
     * could not start or was cancelled.
     */
    private final boolean searchServices(UUID[] uuids, RemoteDevice device)
    {
        services = new Vector();
        searchDone = false;
        try
        {
            searchId = agent.searchServices(null, uuids, device, this);
        }
        catch (BluetoothStateException ex)
        {
            return true;
        }
        // As in runInquiry: the flag is tested under serviceSearchCompleted's lock.
        synchronized (this)
        {
            while (!searchDone)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                }
            }
        }
        return searchTerminated;
    }

    /**
     * Opens a client connection from the record's URL without authentication or encryption and
     * without requiring the master role. Returns false once connection is set.
     */
    private final boolean openService(ServiceRecord service)
    {
        try
        {
            connection = (L2CAPConnection) Connector.open(service
                    .getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
            return false;
        }
        catch (SecurityException ex1)
        {
            return true;
        }
        catch (IOException ex2)
        {
            return true;
        }
    }

    /**
     * Client path: inquiry, an optional selection, then a service search on each found device,
     * trying each returned record until one opens. Devices are visited from the end of the vector.
     * The first record that opens wins: the discovery objects are dropped and the state becomes
     * STATE_READY. Returns true if the inquiry or a search fails, or if no record opens, which
     * includes the case where no device was found.
     */
    private final boolean connectToDevices()
    {
        int i;
        state = STATE_DISCOVERING;
        if (runInquiry())
        {
            return true;
        }
        if (mode == MODE_BROWSE)
        {
            // getFriendlyName(false) may use a cached name instead of asking the device. The
            // Bluetooth address stands in when the name cannot be read.
            deviceNames = new String[devices.size()];
            i = deviceNames.length;
            while (i-- > 0)
            {
                RemoteDevice device = (RemoteDevice) devices.elementAt(i);
                try
                {
                    deviceNames[i] = device.getFriendlyName(false);
                }
                catch (IOException ex)
                {
                    deviceNames[i] = device.getBluetoothAddress();
                }
            }
            // STATE_SELECTING tells the game to show deviceNames. The loop wakes every RETRY_DELAY
            // ms or on selectDevice's notify until the state is STATE_DISCOVERABLE again, and
            // gives up once shutdown has cleared instance.
            state = STATE_SELECTING;
            while (state != STATE_DISCOVERABLE)
            {
                synchronized (this)
                {
                    try
                    {
                        wait(RETRY_DELAY);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
                if (instance == null)
                {
                    return true;
                }
            }
        }
        // searchServices matches only records that carry every listed UUID, so a peer must
        // advertise both the short UUID 256 and serviceUuid.
        UUID[] uuids = new UUID[2];
        uuids[0] = new UUID(256L);
        uuids[1] = new UUID(serviceUuid, false);
        i = devices.size();
        while (i-- > 0)
        {
            state = STATE_QUERY;
            if (searchServices(uuids, (RemoteDevice) devices.elementAt(i)))
            {
                return true;
            }
            state = STATE_CONNECTING;
            int j = services.size();
            while (j-- > 0)
            {
                if (!openService((ServiceRecord) services.elementAt(j)))
                {
                    state = STATE_READY;
                    // Only the connection is kept. Clearing agent also makes a later shutdown skip
                    // the cancel calls.
                    agent = null;
                    devices = null;
                    deviceNames = null;
                    services = null;
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Link-thread side of the packet hand-off, called over and over by run. Returns true when
     * shutdown cleared instance during the wait or when the receive failed.
     */
    private boolean receiveNext()
    {
        boolean errored;
        // wait until the previously received packet has been consumed
        while (this.received != 0)
        {
            synchronized (this)
            {
                try
                {
                    this.wait(2000L);
                }
                catch (InterruptedException ex)
                {
                }
            }
            // Polling every 2000 ms, rather than waiting for a notify alone, lets the thread
            // notice shutdown even if no reader ever takes the packet.
            if (instance == null)
            {
                return true;
            }
        }
        try
        {
            // Blocks until a packet arrives. The stored count is that packet's length, at most
            // L2CAP_MTU given the size of buffer.
            this.received = this.connection.receive(this.buffer);
            errored = false;
        }
        catch (IOException ex)
        {
            // -1 tells readPending and isDataReady that the link failed.
            this.received = -1;
            errored = true;
        }
        synchronized (this)
        {
            // Wakes a reader waiting in readPending.
            this.notify();
        }
        return errored;
    }

    /**
     * Reader side of the hand-off. When GameCanvas.verifyEntry12() returns true, it returns false
     * at once and leaves dest alone. Otherwise, with no packet pending, it waits once, until
     * receiveNext notifies or 2000 ms pass. It returns true if there is still no packet or the
     * link has failed. dest must hold at least received bytes, or arraycopy throws.
     */
    private boolean readPending(byte[] dest, boolean wait)
    {
        if (GameCanvas.verifyEntry12())
        {
            return false;
        }
        while (this.received <= 0)
        {
            synchronized (this)
            {
                try
                {
                    this.wait(2000L);
                }
                catch (InterruptedException ex)
                {
                }
            }
            if (this.received < 0 || this.received == 0)
            {
                return true;
            }
        }
        synchronized (this)
        {
            // The copy and the reset happen under the lock. The notify lets receiveNext fetch the
            // next packet only after this one has been copied out.
            System.arraycopy(this.buffer, 0, dest, 0, this.received);
            this.received = 0;
            this.notify();
        }
        return false;
    }

    /**
     * Valid only while the state is STATE_SELECTING, and index refers to deviceNames. The device
     * list is cut down to the chosen device, so only that device gets a service search. An index
     * outside the list throws out of elementAt and leaves every found device in place. In both
     * cases the state goes back to STATE_DISCOVERABLE and the notify wakes the link thread.
     */
    public static final boolean selectDevice(int index)
    {
        if (instance == null || instance.state != STATE_SELECTING)
        {
            return true;
        }
        try
        {
            RemoteDevice device = (RemoteDevice) instance.devices.elementAt(index);
            instance.devices.removeAllElements();
            instance.devices.addElement(device);
        }
        catch (ArrayIndexOutOfBoundsException ex)
        {
        }
        synchronized (instance)
        {
            instance.state = STATE_DISCOVERABLE;
            instance.notify();
        }
        return false;
    }

    /**
     * Refuses to start when a link already exists, uuid is null or mode lies outside 0..2.
     * Building a UUID first rejects strings that the UUID class does not accept. The link also
     * refuses when the device is currently not discoverable. The mode read here is saved for
     * shutdown. Returns false once the thread is running; progress is then read through
     * getLinkState.
     */
    public static final boolean startLink(String uuid, int mode, boolean p2)
    {
        if (instance != null || uuid == null || mode < MODE_SERVER || mode > MODE_BROWSE)
        {
            return true;
        }
        try
        {
            new UUID(uuid, false);
        }
        catch (NumberFormatException ex1)
        {
            return true;
        }
        catch (IllegalArgumentException ex2)
        {
            return true;
        }
        try
        {
            int i = LocalDevice.getLocalDevice().getDiscoverable();
            if (i == DiscoveryAgent.NOT_DISCOVERABLE)
            {
                return true;
            }
            instance = new BluetoothLink(uuid, mode, i);
            instance.start();
        }
        catch (BluetoothStateException ex3)
        {
            return true;
        }
        return false;
    }

    /**
     * 0 equals STATE_STOPPED, so having no link and having a failed link look the same.
     */
    public static final int getLinkState()
    {
        if (instance == null)
        {
            return 0;
        }
        return instance.state;
    }

    /**
     * Sends one packet directly on the caller's thread. Returns true if there is no connection yet
     * or the send fails.
     */
    public static final boolean send(byte[] data)
    {
        if (data == null || instance == null || instance.connection == null)
        {
            return true;
        }
        try
        {
            instance.connection.send(data);
            return false;
        }
        catch (IOException ex)
        {
            return true;
        }
    }

    /**
     * In streaming mode the data comes from the packet the link thread has already received;
     * otherwise the call reads straight from the connection.
     */
    public static final boolean receive(byte[] buffer)
    {
        if (buffer == null || instance == null || instance.connection == null)
        {
            return true;
        }
        if (instance.streaming)
        {
            return instance.readPending(buffer, true);
        }
        try
        {
            instance.connection.receive(buffer);
            return false;
        }
        catch (IOException ex)
        {
            return true;
        }
    }

    /**
     * In streaming mode this is true whenever received is non-zero. That includes -1 after a
     * failure, so a following receive reports the failure. Otherwise it asks the connection
     * whether a packet is waiting, and an I/O error reads as not ready.
     */
    public static final boolean isDataReady()
    {
        if (instance != null && instance.streaming)
        {
            if (instance == null || instance.received == 0)
            {
                return false;
            }
            return true;
        }
        try
        {
            if (instance == null || instance.connection == null || !instance.connection.ready())
            {
                return false;
            }
            return true;
        }
        catch (IOException ex)
        {
            return false;
        }
    }

    /**
     * Cancelling the running discovery step ends the wait in runInquiry or searchServices with a
     * terminated result. Closing the notifier and the connection ends a blocked accept or receive
     * on the link thread with an I/O error. instance is cleared last, which makes the polling
     * loops return and lets startLink run again.
     */
    public static final void shutdown()
    {
        if (instance == null)
        {
            return;
        }
        if (instance.agent != null)
        {
            if (instance.searchId == -1)
            {
                instance.agent.cancelInquiry(instance);
            }
            else
            {
                instance.agent.cancelServiceSearch(instance.searchId);
            }
        }
        try
        {
            if (instance.notifier != null)
            {
                instance.notifier.close();
            }
            if (instance.connection != null)
            {
                instance.connection.close();
            }
        }
        catch (IOException ex1)
        {
        }
        try
        {
            LocalDevice.getLocalDevice().setDiscoverable(instance.savedDiscoverableMode);
        }
        catch (BluetoothStateException ex2)
        {
        }
        instance = null;
    }

    /**
     * Keeps only peers whose major device class matches the local one, and keeps each device once
     * even if it is reported again.
     */
    public final void deviceDiscovered(RemoteDevice device, DeviceClass desc)
    {
        if (desc.getMajorDeviceClass() == deviceClass && !devices.contains(device))
        {
            devices.addElement(device);
        }
    }

    /**
     * Only INQUIRY_TERMINATED, which follows cancelInquiry, stops connectToDevices; any other
     * result, errors included, lets it go on.
     */
    public final void inquiryCompleted(int result)
    {
        synchronized (this)
        {
            inquiryTerminated = result == DiscoveryListener.INQUIRY_TERMINATED;
            inquiryDone = true;
            this.notify();
        }
    }

    /**
     * Records from any transaction other than the current search are ignored. They are added from
     * the end, and connectToDevices also walks services from the end, so each batch is tried in
     * the order it was delivered.
     */
    public final void servicesDiscovered(int trans, ServiceRecord[] records)
    {
        if (trans != searchId)
        {
            return;
        }
        int i = records.length;
        while (i-- > 0)
        {
            services.addElement(records[i]);
        }
    }

    /**
     * Clearing searchId means a later shutdown no longer targets this finished transaction.
     */
    public final void serviceSearchCompleted(int trans, int code)
    {
        searchId = -1;
        synchronized (this)
        {
            searchTerminated = code == DiscoveryListener.SERVICE_SEARCH_TERMINATED;
            searchDone = true;
            this.notify();
        }
    }

    /**
     * Thread body: one connection attempt and then, while the link holds, endless receiveNext
     * calls. Any failure sets STATE_STOPPED, which getLinkState reports.
     */
    public final void run()
    {
        boolean errored;
        if (this.mode == MODE_SERVER)
        {
            errored = acceptConnection();
        }
        else
        {
            errored = connectToDevices();
        }
        if (this.streaming)
        {
            while (!errored)
            {
                errored = receiveNext();
            }
        }
        if (errored)
        {
            this.state = STATE_STOPPED;
        }
    }
}
