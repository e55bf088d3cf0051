// Stand-in for the licence server that KeyChecker asks (toolbox.example:8996), which can't be had.
// It speaks KeyChecker's protocol (writeUTF "checkkey", writeUTF "s*/KEY/*sid*/USER/*id", readBoolean)
// and, as no key can be checked here, refuses every key.
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class LicenceServer extends Thread {
    private final ServerSocket socket;

    /** Listens on a free port of this machine; see port(). */
    public LicenceServer() throws IOException {
        socket = new ServerSocket(0);
        setDaemon(true);
        start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    @Override
    public void run() {
        while (true) {
            try (Socket client = socket.accept()) {
                DataInputStream in = new DataInputStream(client.getInputStream());
                DataOutputStream out = new DataOutputStream(client.getOutputStream());
                String command = in.readUTF();
                if (command.equals("checkkey")) {
                    in.readUTF();
                    out.writeBoolean(false);
                    out.flush();
                }
            } catch (IOException e) {
                if (socket.isClosed()) {
                    return;
                }
            }
        }
    }
}
