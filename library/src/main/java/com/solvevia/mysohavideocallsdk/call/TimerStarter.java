/*
 * Starts the session's periodic timer, creating the Timer and ReconnectHandler on first use and
 * resetting reconnectAttempts before scheduling.
 */
package com.solvevia.mysohavideocallsdk.call;

import java.util.Timer;
import java.util.TimerTask;

class TimerStarter implements Runnable {
    final RtcSession session;

    TimerStarter(RtcSession session) {
        this.session = session;
    }

    @Override
    public void run() {
        if (session.reconnectTimer == null) {
            session.reconnectTimer = new Timer();
        }

        if (session.reconnectHandler == null) {
            session.reconnectHandler = session.new ReconnectHandler();
        }

        this.session.reconnectAttempts = 0;
        // Fires at once, then every connectTimeoutMs; each tick adds the period, so with 5000 ms
        // reconnectAttempts reads 15000 after the third tick. Message 1 moves work from the Timer
        // thread to the handler's looper.
        session.reconnectTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                session.reconnectAttempts += session.connectTimeoutMs;
                session.reconnectHandler.obtainMessage(1).sendToTarget();
            }
        }, 0, session.connectTimeoutMs);
    }
}
