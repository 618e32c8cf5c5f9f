/*
 * Builds one WebRTCStats protobuf message from a WebRTC stats report and uploads it over gRPC. The
 * constructor opens a channel to a fixed target and makes two stubs on it. updateStats scans the
 * report's video entries for one direction, turns byte counters into a bitrate for the interval,
 * logs the values and passes a one-entry WebRTCStatsArray to sendStats. sendStats streams that
 * array on the async stub. The last byte counters persist between calls, so each bitrate depends
 * on the previous call for the same direction.
 */
package com.solvevia.mysohavideocallsdk.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import com.solvevia.mysohavideocallsdk.utils.Log;
import com.solvevia.mysohavideocallsdk.utils.MshConstants;
import com.solvevia.mysohavideocallsdk.utils.Utils;
import com.solvevia.videocall.ClientGrpc;
import com.solvevia.videocall.Stat;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.stub.StreamObserver;

import java.math.BigInteger;
import java.util.Map;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

public class MshRtcStats {
    private static final String TAG = MshRtcStats.class.getSimpleName();
    /**
     * Async stub that updateStats hands to sendStats on every upload; created in the constructor
     * on the same channel as the blocking stub.
     */
    private ClientGrpc.ClientStub asyncStub;
    private Context context;
    /**
     * Outbound byte counter seen on the previous outbound call. It starts at 0, so the first
     * bitrate covers every byte sent since the stream began.
     */
    private BigInteger lastBytesSent = BigInteger.valueOf(0);
    /**
     * Inbound counterpart of lastBytesSent, updated only on calls with isOutbound false.
     */
    private BigInteger lastBytesReceived = BigInteger.valueOf(0);
    /**
     * Running count of matching video entries across all calls; it is only incremented here.
     */
    private int countStats = 0;

    private ClientGrpc.ClientBlockingStub clientBlockingStub;

    public MshRtcStats(Context context) {
        this.context = context;
        // Each instance builds its own channel, and both stubs share it.
        ManagedChannel channel = ManagedChannelBuilder
                .forTarget("rtcstats1.videocall.example").build();
        clientBlockingStub = ClientGrpc.newBlockingStub(channel);
        asyncStub = ClientGrpc.newStub(channel);
    }

    /**
     * isOutbound selects the entry type ("outbound-rtp" or "inbound-rtp"), the counters that are
     * read and the typePeer label ("local" or "remote"). Call it once per STATS_INTERVAL_MS,
     * because the bitrate divides by that constant and not by the time that actually passed.
     */
    @SuppressLint("CheckResult")
    public void updateStats(RTCStatsReport rtcStatsReport, boolean isOutbound, String roomId, String localPeerUid) {
        // These locals stay at their zero defaults when no matching video entry exists, and the
        // message is then sent with zeros.
        BigInteger bytesSent = BigInteger.valueOf(0);
        BigInteger bytesReceived = BigInteger.valueOf(0);
        long packetsLost = 0;
        long fractionLost = 0;
        long bytesSR = 0;
        long currentOutgoingBitrate = 0;
        long currentIncomingBitrate = 0;
        long averageOutgoingBitrate = 0;
        long averageIncomingBitrate = 0;
        long totalBytesSent = 0;
        long totalBytesReceived = 0;
        long totalFramesEncoded = 0;
        double currentFPS = 0.0;


        // If several video entries match, each one overwrites the results and the last counter.
        // The message then reflects the last entry visited, with its bitrate measured against the
        // entry before it.
        for (RTCStats stat : rtcStatsReport.getStatsMap().values()) {

            if (stat.getType().equals(isOutbound ? "outbound-rtp" : "inbound-rtp")) {
                Map<String, Object> members = stat.getMembers();
                // Every matching entry must carry mediaType, because equals is called on the value
                // directly.
                if (members.get("mediaType").equals("video")) {
                    this.countStats++;
                    if (isOutbound) {
                        // The unboxing cast needs framesEncoded to be present and to be a Long.
                        totalFramesEncoded = (long) members.get("framesEncoded");
                        // The frame rate is absent until it is known, and then stays 0.
                        if (members.get("framesPerSecond") != null)
                            currentFPS = (double) members.get("framesPerSecond");
                        bytesSent = (BigInteger) members.get("bytesSent");
                        // Example: bytesSent 500000 and lastBytesSent 375000 give a bytesSR of
                        // 125000. If the counter restarts lower, the result is negative.
                        bytesSR = bytesSent.longValue() - lastBytesSent.longValue();
                        // Bits per millisecond, which equals kbit/s. With the example and an
                        // interval of 1000 ms: 125000*8/1000 = 1000. Integer division truncates
                        // the result.
                        currentOutgoingBitrate = (bytesSR * 8) / MshConstants.STATS_INTERVAL_MS;
                        lastBytesSent = bytesSent;
                    } else {
                        bytesReceived = (BigInteger) members.get("bytesReceived");
                        bytesSR = bytesReceived.longValue() - lastBytesReceived.longValue();
                        currentIncomingBitrate = (bytesSR * 8) / MshConstants.STATS_INTERVAL_MS;
                        // Saving the counter is what makes the next call measure only the new
                        // bytes.
                        lastBytesReceived = bytesReceived;
                    }
                }
            }
        }

        Log.d(TAG, "\n Current time: " + rtcStatsReport.getTimestampUs()
                + "\n conferenceId: " + roomId
                + "\n userId: " + localPeerUid
                + "\n typePeer: " + (isOutbound ? "local" : "remote")
                + "\n sessionId: " + roomId
                + "\n platformType: " + "mobile"
                + "\n platformOS: " + "Android"
                + "\n platformVersion: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")"
                + "\n deviceID: " + Utils.getDeviceID(context)
                + "\n bytesReceived: " + bytesReceived
                + "\n packetsLost: " + packetsLost
                + "\n fractionLost: " + fractionLost
                + "\n bytesSent: " + bytesSent
                + "\n averageOutgoingBitrate: " + averageOutgoingBitrate
                + "\n averageIncomingBitrate: " + averageIncomingBitrate
                + "\n currentOutgoingBitrate: " + currentOutgoingBitrate
                + "\n currentIncomingBitrate: " + currentIncomingBitrate
                + "\n totalBytesReceived: " + totalBytesReceived
                + "\n totalBytesSent: " + totalBytesSent
                + "\n totalFramesEncoded: " + totalFramesEncoded
                + "\n currentFPS: " + currentFPS
        );

        // roomId fills both conferenceId and sessionId. currentTime is the report's microsecond
        // timestamp, while timestamp is wall-clock milliseconds. The frame rate is truncated, so
        // 29.97 becomes 29.
        Stat.WebRTCStats webRTCStats = Stat.WebRTCStats.newBuilder()
                .setCurrentTime(rtcStatsReport.getTimestampUs())
                .setConferenceId(roomId)
                .setUserId(localPeerUid)
                .setTypePeer(isOutbound ? "local" : "remote")
                .setSessionId(roomId)
                .setPlatformType("mobile")
                .setPlatformOS("Android")
                .setPlatformVersion(Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")")
                .setDeviceID(Utils.getDeviceID(context))
                .setBrowser("")
                .setBrowserVersion("")
                .setBytesReceived(bytesReceived.longValue())
                .setPacketsLost(packetsLost)
                .setFractionLost(fractionLost)
                .setTimestamp(System.currentTimeMillis())
                .setBytesSent(bytesSent.longValue())
                .setAverageOutgoingBitrate(averageOutgoingBitrate)
                .setAverageIncomingBitrate(averageIncomingBitrate)
                .setCurrentOutgoingBitrate(currentOutgoingBitrate)
                .setCurrentIncomingBitrate(currentIncomingBitrate)
                .setTotalBytesReceived(totalBytesReceived)
                .setTotalBytesSent(totalBytesSent)
                .setTotalFramesEncoded(totalFramesEncoded)
                .setCurrentFPS((long) currentFPS)
                .build();

        // The upload type is an array, but each call sends exactly one entry.
        Stat.WebRTCStatsArray.Builder webRtcStatsArrayBuilder = Stat.WebRTCStatsArray.newBuilder();

        webRtcStatsArrayBuilder.addStats(webRTCStats);

        Stat.WebRTCStatsArray webRTCStatsArray = webRtcStatsArrayBuilder.build();

        sendStats(webRTCStatsArray, asyncStub);


    }

    /**
     * Client-streaming call: one message, then completion. The outcome only reaches the log
     * through the observer, and nothing is retried or returned.
     */
    private void sendStats(Stat.WebRTCStatsArray webRTCStatsArray, ClientGrpc.ClientStub asyncStub) {
        StreamObserver<Stat.Status> responseObserver = new StreamObserver<Stat.Status>() {
            @Override
            public void onNext(Stat.Status value) {
                Log.d(TAG, "GRPC onNext:" + value.getStatus());
            }

            @Override
            public void onError(Throwable t) {
                Log.d(TAG, "GRPC onError:" + t.toString());

            }

            @Override
            public void onCompleted() {
                Log.d(TAG, "GRPC onCompleted:");
            }
        };
        if (asyncStub != null) {
            // Opening the call returns the request-side observer used to push messages.
            StreamObserver<Stat.WebRTCStatsArray> requestObserver = asyncStub.sendWebRTCStats(responseObserver);

            requestObserver.onNext(webRTCStatsArray);
            // Closing the request side lets the server send its Status reply and finish.
            requestObserver.onCompleted();

        }
    }


}
