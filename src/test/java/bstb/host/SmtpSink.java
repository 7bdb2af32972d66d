/*
 * SMTP server on the loopback address, serving one connection at a time on a daemon thread. It
 * greets the client, answers every command with a success code and stores each DATA body in a
 * queue that next() polls. close() closes the server socket; accept then throws and the loop ends.
 */
package bstb.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A small SMTP listener on this machine that keeps each mail it is handed, for tests.
 */
public class SmtpSink implements AutoCloseable {
    private final ServerSocket mServer;
    private final LinkedBlockingQueue<String> mMails = new LinkedBlockingQueue<String>();

    public SmtpSink(int port) throws Exception {
        // A backlog of 5 and the loopback address mean only this machine can connect.
        mServer = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve);
        // A daemon thread, so a sink that is never closed does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /** The next mail's raw text, or null when none arrives within the timeout. */
    public String next(long timeoutMs) throws InterruptedException {
        // A mail is removed as it is returned, so each one is handed out once.
        return mMails.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    private void serve() {
        // After close(), accept throws; the catch below swallows it and this check ends the loop.
        while (!mServer.isClosed()) {
            try (Socket socket = mServer.accept()) {
                // ISO-8859-1 maps each byte to one char, so 8-bit message bytes come through
                // unchanged.
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                // SMTP clients wait for a 220 greeting before sending their first command.
                out.print("220 sink\r\n");
                out.flush();
                String line;
                while ((line = in.readLine()) != null) {
                    String command = line.toUpperCase();
                    // The body is every line up to a line that is exactly "."; that line is
                    // dropped and the rest are joined with CRLF. Dot-stuffed lines stay as sent.
                    if (command.startsWith("DATA")) {
                        out.print("354 go\r\n");
                        out.flush();
                        StringBuilder mail = new StringBuilder();
                        while (!(line = in.readLine()).equals(".")) {
                            mail.append(line).append("\r\n");
                        }
                        mMails.add(mail.toString());
                        out.print("250 ok\r\n");
                    } else if (command.startsWith("QUIT")) {
                        out.print("221 bye\r\n");
                        out.flush();
                        // Breaking out ends the try block, which closes the socket before the next
                        // accept.
                        break;
                    } else {
                        // Every other command, such as EHLO, MAIL or RCPT, gets "250 ok" without
                        // checks.
                        out.print("250 ok\r\n");
                    }
                    out.flush();
                }
            } catch (Exception e) {
                // the next connection is served
            }
        }
    }

    @Override
    public void close() throws Exception {
        mServer.close();
    }
}
