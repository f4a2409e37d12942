/*
 * Runs one NTRIP session for an NtripClient on its own thread. It opens a socket to the caster set
 * in Options and sends a Basic-auth HTTP/1.0 request for the AUTO mount point through the client's
 * sendLogin. It then polls the input until the client's running flag is cleared. Caster status
 * lines are logged, and every other chunk goes to the client's listener as a hex string. Socket
 * and streams are stored on the client, so its disconnect ends this loop and its send methods
 * share the connection.
 */
package app.ntrip;

import android.text.TextUtils;

import com.lanlanix.miraro.Options;

import java.io.IOException;
import java.net.Socket;

import app.log.HexTable;
import app.log.Logger;

public class NtripReceiveThread extends Thread {

    public final NtripClient owner;
    public final String credentials;

    public NtripReceiveThread(NtripClient client, String authorization) {
        owner = client;
        credentials = authorization;
    }

    @Override
    public void run() {
        super.run();

        // A connected socket already on the client means a session is live, so a second thread
        // exits at once.
        if (owner.socket != null && owner.socket.isConnected()) {
            return;
        }

        Socket socket = null;
        try {
            owner.socket = socket = new Socket(Options.casterHost, Options.casterPort);
            // Reads time out after 10 seconds.
            owner.socket.setSoTimeout(10000);
            if (!owner.socket.isConnected()) {
                return;
            }

            String request;
            // The client's account, when set, takes precedence over the authorization passed to
            // this thread.
            if (!TextUtils.isEmpty(owner.account)) {
                request = "GET /AUTO HTTP/1.0\r\n" +
                        "User-Agent: NTRIP GNSSInternetRadio/1.4.10\r\n" +
                        "Accept: */*\r\n" +
                        "Connection: close\r\n" +
                        "Authorization: Basic " + owner.account +
                        "\r\n\r\n";
            } else {
                request = "GET /AUTO HTTP/1.0\r\n" +
                        "User-Agent: NTRIP GNSSInternetRadio/1.4.10\r\n" +
                        "Accept: */*\r\n" +
                        "Connection: close\r\n" +
                        "Authorization: Basic " + credentials +
                        "\r\n\r\n";
            }

            //发送登录信息
            owner.output = owner.socket.getOutputStream();
            owner.input = owner.socket.getInputStream();
            if (owner.output == null || owner.input == null) {
                return;
            }
            owner.sendLogin(request);

            while (owner.running) {
                int length;
                // 等待直到有数据可读
                do {
                    // available() does not block, so this loop spins until bytes arrive; a null
                    // input ends the session.
                    if (owner.input == null) {
                        owner.running = false;
                        return;
                    }
                    length = owner.input.available();
                } while (length == 0);

                // The buffer holds exactly what available() reported, and one read is treated as
                // one message.
                byte[] bytes = new byte[length];
                //读取服务器返回的数据
                if (owner.input.read(bytes, 0, length) != -1) {
                    final String str = new String(bytes);
                    // Only a status line such as "ICY 200 OK" is the caster's answer; correction data may hold the same digits.
                    if (str.matches("(?s)\\S+ 401 .*")) {//账号或密码错误
                        Logger.info("socketData:" + str);
                    } else if (str.matches("(?s)\\S+ 200 .*")) {//登录成功
                        owner.retriesLeft = Options.retryTimes;
                        Logger.info("socketData:OK");
                    } else {//其他数据 转为十六进制后交给监听器
                        if (owner.listener != null) {
                            StringBuilder builder = new StringBuilder();
                            // Each byte becomes two characters, high nibble first; masking with
                            // 0xf after the shift strips sign extension, so byte -45 (0xD3) maps
                            // to digits 13 and 3.
                            for (int index = 0; index < length; index++) {
                                byte b = bytes[index];
                                builder.append(HexTable.DIGITS[b >> 4 & 0xf]);
                                builder.append(HexTable.DIGITS[b & 0xf]);
                            }
                            owner.listener.onDataChange(builder.toString());
                        }
                    }
                }
            }
        } catch (IOException e) {
            Logger.warn("socketException:" + e.getMessage());
            // A socket that disconnect() closed, or that a newer connection replaced, is no failure.
            if (owner.socket == socket) {
                owner.handleError(e);
            }
            e.printStackTrace();
        }
    }
}
