// Stand-in for the prevent (Brevent) patch server that Prevent_patch talks to (prefs prevent_ip /
// prevent_port), which can't be had. It speaks the app's protocol over one socket per patch: it
// reads "prevent_patch", the SDK level and the length-prefixed services.jar, answers "end", sends
// the length-prefixed patched Brevent APK (the file given here), reads "done" and hands the
// services.jar back unchanged (it does not patch).
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

public class PatchServer extends Thread {
    final ServerSocket server;
    final Path apk;

    public PatchServer(Path apk) throws IOException {
        this.apk = apk;
        server = new ServerSocket(0);
        setDaemon(true);
        start();
    }

    public int port() {
        return server.getLocalPort();
    }

    @Override
    public void run() {
        while (true) {
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                if (!in.readUTF().equals("prevent_patch"))
                    continue;
                in.readInt();
                byte[] jar = new byte[(int) in.readLong()];
                in.readFully(jar);
                out.writeUTF("end");
                send(out, Files.readAllBytes(apk));
                if (in.readUTF().equals("done"))
                    send(out, jar);
            } catch (IOException e) {
                if (server.isClosed())
                    return;
            }
        }
    }

    static void send(DataOutputStream out, byte[] file) throws IOException {
        out.writeLong(file.length);
        out.write(file);
        out.flush();
    }
}
