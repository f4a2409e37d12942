/*
 * Stand-in for an NTRIP caster, a server that these machines cannot reach: a small NTRIP
 * (version 1) caster on a loopback port. It checks the Basic authorization against the account it
 * was started with, answers ICY 200 OK and sends its correction bytes in chunks once a second, or
 * answers 401 and closes. It prints each login and each GGA sentence that it receives.
 *
 * Run by itself: java stubs/CasterStandIn.java PORT user:password FILE
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CasterStandIn extends Thread {
    static final int CHUNK = 256;

    public final ServerSocket server;
    public final String account;
    public final byte[] corrections;
    /** The user:password of every login, accepted or not. */
    public final List<String> logins = new CopyOnWriteArrayList<>();
    /** Every GGA sentence received. */
    public final List<String> sentences = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws Exception {
        CasterStandIn caster = new CasterStandIn(Integer.parseInt(args[0]), args[1], Files.readAllBytes(Paths.get(args[2])));
        System.out.println("caster listening on 127.0.0.1:" + caster.server.getLocalPort());
        caster.run();
    }

    /** Port 0 takes a free port. */
    public CasterStandIn(int port, String account, byte[] corrections) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.account = account;
        this.corrections = corrections;
        setDaemon(true);
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    public void close() throws IOException {
        server.close();
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream output = socket.getOutputStream();
            String login = "";
            String line;
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                if (line.startsWith("Authorization: Basic ")) {
                    login = new String(Base64.getMimeDecoder().decode(line.substring(21).trim()), StandardCharsets.UTF_8);
                }
            }
            logins.add(login);
            System.out.println("login " + login);
            if (!login.equals(account)) {
                output.write("HTTP/1.0 401 Unauthorized\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            output.write("ICY 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            output.flush();
            Thread sender = new Thread(() -> {
                try {
                    for (int offset = 0; offset < corrections.length; offset += CHUNK) {
                        Thread.sleep(1000);
                        output.write(corrections, offset, Math.min(CHUNK, corrections.length - offset));
                        output.flush();
                    }
                } catch (IOException | InterruptedException e) {
                    // the client has gone
                }
            });
            sender.start();
            while ((line = reader.readLine()) != null) {
                if (line.contains("GGA")) {
                    sentences.add(line);
                    System.out.println("GGA " + line);
                }
            }
            sender.interrupt();
        } catch (IOException e) {
            System.out.println("caster: " + e.getMessage());
        }
    }
}
