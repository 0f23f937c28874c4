package com.velberen.util.timer;

/**
 * Implements a simple timer that generates a callback event to an object listening for it.
 */

public class Timer extends Thread {
    TimerListener m_timerListener;
    int m_cycle;
    Object m_object;

    /**
     * @param cycle timer period in seconds
     */
    public Timer(TimerListener listener, int cycle) {
        m_timerListener = listener;
        m_cycle = cycle;
        m_object = null;
    }

    public Timer(TimerListener listener, int cycle, Object object) {
        m_timerListener = listener;
        m_cycle = cycle;
        m_object = object;
    }

    public void run() {
        // Never exits; an interrupt only cuts the current sleep short, so the event fires early.
        while (true) {
            try {
                // A zero cycle fires without pause; a negative one makes sleep throw, ending the
                // thread.
                Thread.sleep(m_cycle * 1000);
            } catch (InterruptedException e) {}
            if (m_timerListener != null) {
                m_timerListener.TimerEvent(m_object);
            }
        }
    }
}
