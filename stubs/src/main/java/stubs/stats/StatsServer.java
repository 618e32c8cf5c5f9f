/*
 * A stand-in for the real stats service: a gRPC server over TLS that takes the SDK's
 * sendWebRTCStats streams, keeps every WebRTCStats that arrived and answers each completed stream
 * with a Status.
 */
package stubs.stats;

import com.solvevia.videocall.ClientGrpc;
import com.solvevia.videocall.Stat;

import io.grpc.Server;
import io.grpc.TlsServerCredentials;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;

/**
 * Listens on a free loopback port; the certificate (host rtcstats1.videocall.example) is the
 * classpath resource stats/stats-server.p12, trusted through standin-truststore.p12.
 */
public class StatsServer extends ClientGrpc.ClientImplBase {
    public static final String HOST = "rtcstats1.videocall.example";
    public static final String STORE_PASSWORD = "statsstore";

    private final List<Stat.WebRTCStats> received = new ArrayList<>();
    private Server server;

    /** Starts a server on a free loopback port; see {@link #getPort()}. */
    public static StatsServer start() throws IOException {
        StatsServer service = new StatsServer();
        TlsServerCredentials.Builder credentials = TlsServerCredentials.newBuilder();
        try (InputStream in = StatsServer.class.getResourceAsStream("/stats/stats-server.p12")) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, STORE_PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, STORE_PASSWORD.toCharArray());
            credentials.keyManager(kmf.getKeyManagers());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load stats-server.p12", e);
        }
        service.server = NettyServerBuilder
                .forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), credentials.build())
                .addService(service).build().start();
        return service;
    }

    public int getPort() {
        return server.getPort();
    }

    /** Every sample received so far, in arrival order. */
    public synchronized List<Stat.WebRTCStats> received() {
        return new ArrayList<>(received);
    }

    public void stop() {
        server.shutdownNow();
    }

    @Override
    public StreamObserver<Stat.WebRTCStatsArray> sendWebRTCStats(StreamObserver<Stat.Status> responseObserver) {
        return new StreamObserver<Stat.WebRTCStatsArray>() {
            private int count;

            @Override
            public void onNext(Stat.WebRTCStatsArray value) {
                synchronized (StatsServer.this) {
                    received.addAll(value.getStatsList());
                }
                count += value.getStatsCount();
            }

            @Override
            public void onError(Throwable t) {
                System.err.println("Stats stand-in: " + t);
            }

            @Override
            public void onCompleted() {
                responseObserver.onNext(Stat.Status.newBuilder().setStatus("received " + count).build());
                responseObserver.onCompleted();
            }
        };
    }
}
