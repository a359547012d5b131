/*
 * Stand-in for the remote logging server that com.zaltador.logging.RemoteLogger connects to (README).
 */
import com.zaltador.logging.ClientLoggerDetails;
import com.zaltador.logging.DateUtil;
import com.zaltador.logging.LogMessage;

import java.io.EOFException;
import java.io.ObjectInputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the remote Logging Server that com.zaltador.logging.RemoteLogger (Log.enableRemoteLogging)
 * connects to. Per connection it reads the ClientLoggerDetails, then each LogMessage, and prints the
 * client's uid and each message in order.
 *
 * Port: first argument, else system property logserver.port, else 5140 (0 picks a free one). Start it
 * after `mvn -q compile` with: java -cp target/classes stubs/logserver/LogServer.java [port]
 */
public final class LogServer {

        public static void main(String[] args) throws Exception {
                int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("logserver.port", 5140);
                ServerSocket server = new ServerSocket(port);
                System.out.println("LogServer listening on " + server.getLocalPort());
                while (true) {
                        final Socket socket = server.accept();
                        new Thread(new Runnable() {
                                public void run() {
                                        read(socket);
                                }
                        }).start();
                }
        }

        private static void read(Socket socket) {
                String uid = null;
                try (ObjectInputStream in = new ObjectInputStream(socket.getInputStream())) {
                        uid = ((ClientLoggerDetails) in.readObject()).getUid();
                        System.out.println("client uid=" + uid);
                        while (true) {
                                LogMessage msg = (LogMessage) in.readObject();
                                System.out.println(uid + " " + DateUtil.timeToString(msg.getTimestamp()) + " " + msg.getMessage().trim());
                        }
                } catch (EOFException e) {
                        System.out.println("client uid=" + uid + " closed");
                } catch (Exception e) {
                        System.out.println("client uid=" + uid + " failed: " + e);
                }
        }
}
