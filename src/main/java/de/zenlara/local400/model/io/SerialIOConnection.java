/*
 * Keeps one serial-port link shared across the program and turns its byte stream into whole
 * messages. openConnection() needs a SerialConfig set first. It marks the link CONNECTING and
 * starts ConnectThread, which opens and prepares the port and then starts ConnectedThread. That
 * thread marks the link CONNECTED and polls the port, appending bytes to a buffer while a
 * ReceiveTimer waits for 300 ms with no new data. The timer's callback then publishes the bytes in
 * internalRxBuffer, where read() picks them up. closeConnection(), a failure or the end of the
 * receive loop puts the state back to STATE_NONE.
 */
package de.zenlara.local400.model.io;

import Serialio.SerInputStream;
import Serialio.SerialConfig;
import Serialio.SerialPortLocal;

import java.io.IOException;

public class SerialIOConnection {

    /**
     * State values kept in state. openConnection() moves NONE to CONNECTING, the start of
     * ConnectedThread moves CONNECTING to CONNECTED, and closing or an error moves back to NONE.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    /**
     * Default for connectionTimeOut. read() compares it with System.currentTimeMillis()
     * differences, so it counts milliseconds: 10000 lets read() wait up to ten seconds.
     */
    public static final int DEFAULT_CONNECTION_TIME_OUT = 10000;

    /**
     * Static locks. STATE_MUTEX guards state between the caller and worker threads. LOCK_RX_BUFFER
     * guards internalRxBuffer between the timer callback that fills it and read() that empties it.
     */
    private static final Object STATE_MUTEX = new Object();
    private static final Object LOCK_RX_BUFFER = new Object();

    /**
     * Created lazily by getInstance(); the constructor is private, so getInstance() is the only
     * way to get an object.
     */
    private static SerialIOConnection instance;
    private int state;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    private long connectionTimeOut;
    private SerialPortLocal serialPortLocal;
    private SerialConfig serialConfig;
    /**
     * Holds the latest complete message until read() takes it; null means no message is waiting.
     */
    private byte[] internalRxBuffer;

    /**
     * Returns the single instance, creating it on the first call with state STATE_NONE and the
     * default time-out.
     */
    public static SerialIOConnection getInstance() {

        return instance == null ? instance = new SerialIOConnection() : instance;
    }

    private SerialIOConnection() {

        state = STATE_NONE;
        connectionTimeOut = DEFAULT_CONNECTION_TIME_OUT;
    }

    /**
     * @param state : STATE_NONE, STATE_CONNECTING, STATE_CONNECTED
     */
    private void setState(final int state) {

        synchronized (STATE_MUTEX) {
            this.state = state;
        }
    }

    /**
     * @return : STATE_NONE, STATE_CONNECTING, STATE_CONNECTED
     */
    public int getState() {

        synchronized (STATE_MUTEX) {
            return state;
        }
    }

    public long getConnectionTimeOut() {

        return connectionTimeOut;
    }

    /**
     * Applies to read() calls made afterwards. A value of 0 or less makes read() check the buffer
     * once and return.
     */
    public void setConnectionTimeOut(final long connectionTimeOut) {

        this.connectionTimeOut = connectionTimeOut;
    }

    /**
     * Must be set before openConnection(), which does nothing while this is null; ConnectThread
     * reads it when it opens the port.
     */
    public void setSerialConfig(final SerialConfig serialConfig) {

        this.serialConfig = serialConfig;
    }

    public void openConnection() {

        // Acts only from STATE_NONE, so a call made while connecting or connected is ignored.
        if (getState() == STATE_NONE) {

            if (serialConfig != null) {

                // Leftover threads are told to stop before new ones are made. setStop only raises
                // a flag, so those threads end at their next check rather than at once.
                if (connectedThread != null) {

                    connectedThread.setStop(true);
                    connectedThread = null;
                }

                if (connectThread != null) {

                    connectThread.setStop(true);
                    connectThread = null;
                }

                // Set before any port work, so openConnection() will not start a second attempt
                // meanwhile, and before the thread runs, so a closeConnection() right after this
                // call is not undone.
                setState(STATE_CONNECTING);

                connectThread = new ConnectThread();
                connectThread.start();
            }
        }
    }

    /**
     * Can be called in any state. The stop flags end ConnectThread at its next check and make
     * ConnectedThread leave its loop and close the stream and port in its finally block. The state
     * is set to NONE here at once, before those threads have finished.
     */
    public void closeConnection() {

        if (connectThread != null) {

            connectThread.setStop(true);
            connectThread = null;
        }

        if (connectedThread != null) {

            connectedThread.setStop(true);
            connectedThread = null;
        }

        setState(STATE_NONE);
    }

    /**
     * Sends only while CONNECTED; in any other state the bytes are dropped without an error. An
     * IOException from the port reaches the caller.
     */
    public void write(final byte[] out) throws IOException {

        if (getState() == STATE_CONNECTED) {
            connectedThread.write(out);
        }
    }

    /**
     * Waits for the next complete message and hands it to one caller only, because the buffer is
     * cleared when it is taken. Returns null when not connected or when no message arrives within
     * connectionTimeOut. Concurrent callers wait in turn on the instance lock.
     */
    public synchronized byte[] read() {

        byte[] localInternalRxBuffer = null;
        boolean dataReceived = false;

        if (getState() == STATE_CONNECTED) {

            final long startTimeReadMethod = System.currentTimeMillis();

            // Poll until the receive timer hands over a complete buffer or the time-out expires
            do {

                // The copy is made under LOCK_RX_BUFFER, so the timer callback cannot replace the
                // array during the copy. The loop checks again at once, without sleeping, until
                // data appears.
                synchronized (LOCK_RX_BUFFER) {

                    if (internalRxBuffer != null) {

                        localInternalRxBuffer = new byte[internalRxBuffer.length];
                        System.arraycopy(internalRxBuffer, 0, localInternalRxBuffer, 0, internalRxBuffer.length);
                        internalRxBuffer = null;
                        dataReceived = true;
                    }
                }
            } while (System.currentTimeMillis() - startTimeReadMethod < connectionTimeOut && !dataReceived);
        }

        return localInternalRxBuffer;
    }

    /**
     * Runs one connection attempt on its own thread. It checks the stop flag between the slow
     * steps, so closeConnection() or a new openConnection() can cut an attempt short.
     */
    private class ConnectThread extends Thread {

        private final Object CONNECT_THREAD_STOP_MUTEX = new Object();
        private boolean stop;

        ConnectThread() {

            stop = false;
        }

        public boolean isStop() {

            synchronized (CONNECT_THREAD_STOP_MUTEX) {
                return stop;
            }
        }

        public void setStop(final boolean stop) {

            synchronized (CONNECT_THREAD_STOP_MUTEX) {
                this.stop = stop;
            }
        }

        @Override
        public void run() {

            super.run();

            setName("ConnectThread");

            try {

                // A port left open from an earlier connection is drained, flushed, closed and then
                // reused. Otherwise a new port object is created.
                if (serialPortLocal != null && serialPortLocal.isOpen()) {

                    serialPortLocal.txDrain();
                    serialPortLocal.rxFlush();
                    serialPortLocal.txFlush();
                    serialPortLocal.close();

                } else
                    serialPortLocal = new SerialPortLocal();

                if (isStop())
                    return;

                // Pauses 500 ms before reopening, with a stop check on each side.
                Thread.sleep(500);

                if (isStop())
                    return;

                // Applies the config from setSerialConfig(), opens the port, raises DTR, clears
                // both directions and sets the receive and transmit time-outs to 40 and 10 in the
                // library's units.
                serialPortLocal.setConfig(serialConfig);
                serialPortLocal.open();
                serialPortLocal.setDTR(true);
                serialPortLocal.txDrain();
                serialPortLocal.rxFlush();
                serialPortLocal.txFlush();
                serialPortLocal.setTimeoutRx(40);
                serialPortLocal.setTimeoutTx(10);

                if (isStop())
                    return;

                if (connectedThread != null)
                    connectedThread = null;

                // Only this hand-over to ConnectedThread makes the state CONNECTED; ConnectThread
                // ends here.
                connectedThread = new ConnectedThread();
                connectedThread.start();

            } catch (final Exception e) {

                // A failure while opening leaves the link in STATE_NONE, so openConnection() can
                // try again.
                setState(STATE_NONE);

                setStop(true);
            }
        }
    }

    /**
     * This thread runs during a connection with a remote device.
     * It handles all incoming and outgoing transmissions.
     */
    private class ConnectedThread extends Thread implements SerialIOConnection.ReceiveTimerEndEvent {

        /**
         * The read/write mutex makes the receive loop, write() and timeOutEvent() use the port and
         * receivingBuffer one at a time.
         */
        private final Object CONNECTED_THREAD_STOP_MUTEX = new Object();
        private final Object CONNECTED_THREAD_READ_WRITE_MUTEX = new Object();
        private boolean stop;
        private SerInputStream in;
        /**
         * Bytes of the message being gathered. It is null between messages, so the next chunk
         * starts a new message and a new timer.
         */
        private byte[] receivingBuffer;
        private ReceiveTimer receiveTimer;

        ConnectedThread() {

            stop = false;
        }

        /**
         * Returns a new array holding a followed by b; for example [1,2] and [3] give [1,2,3].
         * Neither input is changed.
         */
        private byte[] concat(final byte[] a, final byte[] b) {

            final byte[] array = new byte[a.length + b.length];
            System.arraycopy(a, 0, array, 0, a.length);
            System.arraycopy(b, 0, array, a.length, b.length);
            return array;
        }

        public boolean isStop() {

            synchronized (CONNECTED_THREAD_STOP_MUTEX) {
                return stop;
            }
        }

        public void setStop(final boolean stop) {

            synchronized (CONNECTED_THREAD_STOP_MUTEX) {
                this.stop = stop;
            }
        }

        @Override
        public void run() {

            super.run();

            try {

                setName("ConnectedThread");
                // This thread is started only by ConnectThread, so CONNECTED is set only after the
                // port has been opened.
                setState(STATE_CONNECTED);

                in = new SerInputStream(serialPortLocal);

                // Polls available() in a loop with no pause until the stop flag is raised.
                while (!isStop()) {

                    synchronized (CONNECTED_THREAD_READ_WRITE_MUTEX) {

                        // When stopping while a timer still waits, a start time of 0 makes the
                        // timer's next check exceed 300 ms. The timer then fires once this mutex
                        // is released, so partly gathered bytes still reach internalRxBuffer.
                        if (isStop()) {

                            if (receiveTimer != null && receiveTimer.isRunningFlag()) {
                                receiveTimer.setStartTime(0);
                            }
                            return;
                        }

                        final int bytesReceived = in.available();

                        if (bytesReceived > 0) {

                            final byte[] helperBuffer = new byte[bytesReceived];
                            // in.read can return fewer bytes than available() reported; the first
                            // chunk copies only checkSize bytes.
                            final int checkSize = in.read(helperBuffer);

                            if (receivingBuffer == null) {

                                receivingBuffer = new byte[checkSize];
                                System.arraycopy(helperBuffer, 0, receivingBuffer, 0, checkSize);

                                // The first chunk of a message starts a timer that calls
                                // timeOutEvent() 300 ms after the last chunk. For example, chunks
                                // at 0 ms and 200 ms are published a little after 500 ms.
                                receiveTimer = new ReceiveTimer(System.currentTimeMillis(), 300, this);
                                receiveTimer.start();

                            } else {

                                // More data arrived: restart the receive timer and append
                                receiveTimer.setStartTime(System.currentTimeMillis());
                                receivingBuffer = concat(receivingBuffer, helperBuffer);
                            }
                        }
                    }
                }

            } catch (final Exception e) {

                // A read error ends the loop, and the finally block below then releases the stream
                // and the port.
                setState(STATE_NONE);

            } finally {

                // Each close is tried on its own and its error is ignored, so a failing stream
                // close still lets the port close and the state reset.
                try {

                    if (in != null)
                        in.close();

                } catch (final Exception e) {
                }

                try {

                    if (serialPortLocal != null)
                        serialPortLocal.close();

                } catch (final Exception e) {
                }

                setState(STATE_NONE);
            }
        }

        /**
         * Holds the receive loop's mutex, so no chunk is read while the port buffers are flushed
         * and the data is written. txDrain follows putData before the lock is released.
         */
        public void write(final byte[] buffer) throws IOException {

            synchronized (CONNECTED_THREAD_READ_WRITE_MUTEX) {

                serialPortLocal.rxFlush();
                serialPortLocal.txFlush();

                serialPortLocal.putData(buffer);

                serialPortLocal.txDrain();
            }
        }

        /**
         * Runs on the timer thread. Publishes the gathered bytes for read(), replacing any message
         * read() has not yet taken. Clearing receivingBuffer makes the next chunk start a new
         * message. The receive loop's mutex is held, so no chunk is appended meanwhile.
         */
        @Override
        public void timeOutEvent() {

            // Locks are taken in the order read/write mutex, then LOCK_RX_BUFFER. read() takes
            // only LOCK_RX_BUFFER, so the two cannot wait on each other.
            synchronized (CONNECTED_THREAD_READ_WRITE_MUTEX) {

                synchronized (LOCK_RX_BUFFER) {

                    internalRxBuffer = new byte[receivingBuffer.length];
                    System.arraycopy(receivingBuffer, 0, internalRxBuffer, 0, internalRxBuffer.length);

                    receivingBuffer = null;
                }
            }
        }
    }

    /**
     * Callback that ReceiveTimer runs on its own thread when the quiet period ends.
     */
    private interface ReceiveTimerEndEvent {

        void timeOutEvent();
    }

    /**
     * Fires its listener once, after more than milliseconds have passed since the start time.
     * Moving the start time forward with setStartTime() delays the callback.
     */
    private class ReceiveTimer extends Thread {

        private long milliseconds;
        private long startTime;
        private final Object lock;
        private final Object lockRunningFlag;
        private boolean runningFlag;
        private ReceiveTimerEndEvent timeoutEventListener;

        ReceiveTimer(final long startTime, final long milliseconds,
                     final ReceiveTimerEndEvent timeoutEventListener) {

            this.milliseconds = milliseconds;
            this.startTime = startTime;

            lock = new Object();
            lockRunningFlag = new Object();
            runningFlag = false;

            this.timeoutEventListener = timeoutEventListener;
        }

        /**
         * Called for each new chunk to restart the quiet period; a value of 0 makes the next check
         * end the wait.
         */
        void setStartTime(final long startTime) {

            synchronized (lock) {
                this.startTime = startTime;
            }
        }

        /**
         * True from just after run() starts until just before the callback.
         */
        boolean isRunningFlag() {

            synchronized (lockRunningFlag) {
                return runningFlag;
            }
        }

        @Override
        public void run() {

            super.run();

            try {

                setName("ReceiveTimer");

                long diff = 0;

                synchronized (lockRunningFlag) {
                    runningFlag = true;
                }

                // Checks every 8 ms, so the callback can come up to about 8 ms after the deadline.
                // The loop ends only once diff is strictly greater than milliseconds.
                while (diff <= milliseconds) {

                    Thread.sleep(8);

                    synchronized (lock) {
                        diff = System.currentTimeMillis() - startTime;
                    }
                }

                synchronized (lockRunningFlag) {
                    runningFlag = false;
                }

                if (timeoutEventListener != null)
                    timeoutEventListener.timeOutEvent();

            } catch (final Exception e) {

                // If the sleep is interrupted, the listener still runs, so gathered bytes are
                // published rather than held.
                synchronized (lockRunningFlag) {
                    runningFlag = false;
                }

                if (timeoutEventListener != null)
                    timeoutEventListener.timeOutEvent();
            }
        }
    }
}
