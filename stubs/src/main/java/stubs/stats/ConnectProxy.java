/*
 * A stand-in for an HTTPS proxy (HTTP CONNECT) on loopback: it tunnels CONNECT requests for the
 * host:port names it was given to local ports, so a client with a fixed remote target reaches a
 * local server through the JVM's https.proxyHost/https.proxyPort settings.
 */
package stubs.stats;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class ConnectProxy {
    private final Map<String, Integer> routes;
    private final ServerSocket serverSocket;

    /** Starts a proxy on a free loopback port; routes maps "host:port" to a loopback port. */
    public static ConnectProxy start(Map<String, Integer> routes) throws IOException {
        ConnectProxy proxy = new ConnectProxy(routes);
        daemon("connect-proxy", proxy::acceptLoop);
        return proxy;
    }

    private ConnectProxy(Map<String, Integer> routes) throws IOException {
        this.routes = routes;
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                daemon("connect-proxy-client", () -> tunnel(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void tunnel(Socket client) {
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String[] requestLine = readHeader(in).split("\r\n", 2)[0].split(" ");
            Integer port = requestLine.length == 3 && requestLine[0].equals("CONNECT")
                    ? routes.get(requestLine[1]) : null;
            if (port == null) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                client.close();
                return;
            }
            Socket upstream = new Socket(InetAddress.getLoopbackAddress(), port);
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            daemon("connect-proxy-up", () -> pipe(client, upstream));
            pipe(upstream, client);
        } catch (IOException e) {
            close(client);
        }
    }

    /** Reads up to and including the blank line that ends the request header. */
    private static String readHeader(InputStream in) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int matched = 0;
        while (matched < 4) {
            int b = in.read();
            if (b < 0) throw new IOException("Header ended early");
            header.write(b);
            matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : (b == '\r' ? 1 : 0);
        }
        return header.toString(StandardCharsets.US_ASCII);
    }

    /** Copies from one socket to the other until the input ends, then closes both. */
    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
            // The other direction closed the sockets.
        }
        close(from);
        close(to);
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private static void daemon(String name, Runnable task) {
        Thread t = new Thread(task, name);
        t.setDaemon(true);
        t.start();
    }
}
