/*
 * Holds one NTRIP caster connection and the retry budget around it. connect saves the
 * authorization and starts an NtripReceiveThread. That thread opens the socket, fills socket,
 * input and output here, sends the login through sendLogin and reads replies while running stays
 * true. sendData and sendLogin write on short-lived background executors, and a write or read
 * failure goes to handleError, which spends one retry and may reconnect. disconnect clears running
 * and closes the shared streams and socket, which ends the receive loop.
 */
package app.ntrip;

import android.os.Build;
import android.text.TextUtils;

import com.lanlanix.miraro.Options;
import com.lanlanix.miraro.listener.OnDataChangeListener;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.log.Logger;

/**
 * @Description : Ntrip客户端
 */

public class NtripClient implements NtripBase {

    public boolean running;
    public Socket socket;
    public InputStream input;
    public OutputStream output;

    public OnDataChangeListener listener;

    public String authorization;
    /**
     * The receive thread resets this to Options.retryTimes whenever the caster answers with a 200
     * status.
     */
    public int retriesLeft = Options.retryTimes;

    public String account;
    public int sendCount;

    public NtripClient(OnDataChangeListener listener) {
        this.listener = listener;
    }

    /**
     * socket连接
     */
    public void connect(String authorization) {
        // Any previous socket and streams are closed before a new receive thread starts.
        disconnect();
        if (running)
            return;

        this.authorization = authorization;
        running = true;
        new NtripReceiveThread(this, authorization).start();
    }

    public void disconnect() {
        Logger.warn("socketStop:");
        running = false;
        // Streams are closed before the socket, and a close failure is only printed so the rest
        // still close.
        Closeable[] closeables = new Closeable[]{input, output, socket};
        for (Closeable closeable : closeables) {
            if (closeable != null)
                try {
                    closeable.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        socket = null;
    }

    public void sendData(final String data) {
        if (socket == null || !socket.isConnected() || TextUtils.isEmpty(data) || socket.isClosed()) {
            return;
        }

        // Only every fifth accepted call is written, for example calls 5, 10 and 15; the others
        // are dropped.
        sendCount++;
        if (sendCount % 5 != 0) {
            return;
        }

        // Each written call gets its own executor, so separate writes are not ordered against each
        // other.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                if (output == null || socket == null || socket.isOutputShutdown()) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    output.write((data + "\r\n").getBytes(StandardCharsets.UTF_8));
                } else {
                    output.write((data + "\r\n").getBytes());
                }
                output.flush();
            } catch (Exception exception) {
                Logger.warn("socketSendException:" + exception.getMessage());
                handleError(exception);
                exception.printStackTrace();
            }
        });
        // The thread ends once the task has run.
        executor.shutdown();
    }

    public final void sendLogin(final String data) {
        if (socket == null || !socket.isConnected())
            return;

        // Shorter strings are not sent; the login request built by the receive thread is well over
        // this length.
        if (TextUtils.isEmpty(data) || data.length() < 50) {
            return;
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                if (output == null || socket == null || socket.isOutputShutdown()) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    output.write((data + "\r\n").getBytes(StandardCharsets.UTF_8));
                } else {
                    output.write((data + "\r\n").getBytes());
                }
                output.flush();
            } catch (Exception exception) {
                Logger.warn("socketLoginException:" + exception.getMessage());
                handleError(exception);
                exception.printStackTrace();
            }
        });
        // The thread ends once the task has run.
        executor.shutdown();
    }

    public final void handleError(Exception e) {
        // With a budget of three, the first two failures reconnect with the saved authorization
        // and still notify the listener, and the third only notifies it. With no saved
        // authorization, failures that leave retries are swallowed.
        retriesLeft--;
        if (retriesLeft > 0) {
            if (authorization != null) {
                connect(authorization);
            } else {
                return;
            }
        }
        if (listener != null) {
            listener.onError(e);
        }
    }
}
