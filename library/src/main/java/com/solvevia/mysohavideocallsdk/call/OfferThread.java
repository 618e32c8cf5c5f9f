/*
 * Starts OfferSender on a new thread from inside this thread's run; a null session instead raises
 * a NullPointerException through throw null.
 */
package com.solvevia.mysohavideocallsdk.call;

class OfferThread extends Thread {
    final RtcSession session;

    OfferThread(RtcSession session) {
        this.session = session;
    }

    @Override
    public void run() {
        if (session != null) {
            new Thread(new OfferSender(session)).start();
        } else {
            throw null;
        }
    }
}
