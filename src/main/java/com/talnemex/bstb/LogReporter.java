/*
 * Mails diagnostic data over SMTP with JavaMail, each send on a new thread so the caller never
 * waits. report() attaches a fresh logcat dump plus the capture file started by
 * beginCaptureLogs(), if it exists. sendMail() attaches one file from a path, optionally zipped.
 * Both hand a multipart to send(), which builds a session from the constructor's server, port,
 * login and addresses. Failures are only logged; report() still calls onComplete so a listener is
 * not left waiting.
 */
package com.talnemex.bstb;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Mails the device log, or a file the engine names, through the configured SMTP server. Mail is
 * sent off the calling thread; the listener is called on the sending thread.
 */
public class LogReporter {
    private static final String TAG = "LogReporter";

    public enum ReportMode {
        Logcat
    }

    public interface Listener {
        /** Progress of a report, from 0 to 1. */
        void onProgress(float progress);

        /**
         * Called exactly once per report() with a non-null listener, on the sending thread,
         * whether the mail went out or not.
         */
        void onComplete();
    }

    private final Context mContext;
    private final String mSmtpServer;
    private final String mSmtpPort;
    /**
     * A null login sets mail.smtp.auth to "false"; any other value sets it to "true" and
     * Transport.send uses it with mPassword.
     */
    private final String mLogin;
    private final String mPassword;
    private final String mEmailTo;
    private final String mEmailFrom;
    /**
     * Put in brackets before every subject, e.g. skin "Blue" and subject "crash" give "[Blue]
     * crash".
     */
    private final String mSkinName;

    public LogReporter(Context context, String smtpServer, String smtpPort, String login,
            String password, String emailTo, String emailFrom, String skinName) {
        mContext = context;
        mSmtpServer = smtpServer;
        mSmtpPort = smtpPort;
        mLogin = login;
        mPassword = password;
        mEmailTo = emailTo;
        mEmailFrom = emailFrom;
        mSkinName = skinName;
    }

    /**
     * Starts writing the device log to a file in the cache dir; the following reports attach it,
     * also those of a reporter made after a restart.
     */
    public void beginCaptureLogs() {
        try {
            // "logcat -f" keeps appending to the cache file until the process ends; the Process is
            // not kept, so nothing here stops it. If exec fails, the error is only logged and
            // later reports simply lack the capture attachment.
            Runtime.getRuntime().exec(new String[]{"logcat", "-f", captureFile().getPath()});
        } catch (IOException e) {
            Log.e(TAG, "Failed to start log capture: " + e);
        }
    }

    public void report(final String subject, final ReportMode mode, final Listener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Progress reaches 0, then 0.5 once the attachments are built, then 1 after
                    // sending; an exception skips the later values.
                    progress(listener, 0f);
                    Multipart content = new MimeMultipart();
                    // "logcat -d" dumps the current buffer and exits, so readAll reaches end of
                    // stream instead of blocking.
                    content.addBodyPart(attachment(readLog(), "logcat.txt"));
                    File captureFile = captureFile();
                    // The file is there only if beginCaptureLogs ran in this or an earlier run and
                    // the cache dir still holds it.
                    if (captureFile.exists()) {
                        content.addBodyPart(attachment(readFile(captureFile), captureFile.getName()));
                    }
                    progress(listener, 0.5f);
                    send(subject, content);
                    progress(listener, 1f);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to send report: " + e);
                }
                // Kept outside the try so onComplete fires after a failed send too; the listener
                // is not told which case occurred.
                if (listener != null) {
                    listener.onComplete();
                }
            }
        }).start();
    }

    /**
     * Reads the whole file at the attachment path into memory. With compress, the zip entry keeps
     * the given name and the attachment gets ".zip" appended, e.g. "dump.bin" becomes entry
     * "dump.bin" inside "dump.bin.zip".
     */
    public void sendMail(final String subject, final String bodyText, final String attachment,
            final String attachmentFilename, final boolean compress) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Multipart content = new MimeMultipart();
                    MimeBodyPart body = new MimeBodyPart();
                    body.setText(bodyText);
                    content.addBodyPart(body);
                    // A missing file throws here, is logged at the catch below, and no mail is
                    // sent.
                    byte[] data = readFile(new File(attachment));
                    content.addBodyPart(compress
                            ? attachment(zip(data, attachmentFilename), attachmentFilename + ".zip")
                            : attachment(data, attachmentFilename));
                    send(subject, content);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to send mail: " + e);
                }
            }
        }).start();
    }

    private File captureFile() {
        // The name is fixed, so every reporter using the same context's cache dir reads and writes
        // the same file.
        return new File(mContext.getCacheDir(), "captured.log");
    }

    private static void progress(Listener listener, float progress) {
        if (listener != null) {
            listener.onProgress(progress);
        }
    }

    private void send(String subject, Multipart content) throws MessagingException {
        Properties props = new Properties();
        props.put("mail.smtp.host", mSmtpServer);
        props.put("mail.smtp.port", mSmtpPort);
        props.put("mail.smtp.auth", String.valueOf(mLogin != null));
        Session session = Session.getInstance(props);
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(mEmailFrom));
        // InternetAddress.parse accepts a comma-separated list, so mEmailTo may name several
        // recipients.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mEmailTo));
        message.setSubject("[" + mSkinName + "] " + subject);
        message.setContent(content);
        // This static send opens a connection with the given credentials, sends the message and
        // closes the connection, all on the calling worker thread.
        Transport.send(message, mLogin, mPassword);
    }

    private static MimeBodyPart attachment(byte[] data, String fileName) throws MessagingException {
        MimeBodyPart part = new MimeBodyPart();
        // Every attachment is typed application/octet-stream, whatever its content.
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(data, "application/octet-stream")));
        part.setFileName(fileName);
        return part;
    }

    private static byte[] readLog() throws IOException {
        Process logcat = Runtime.getRuntime().exec(new String[]{"logcat", "-d"});
        return readAll(logcat.getInputStream());
    }

    private static byte[] readFile(File file) throws IOException {
        return readAll(new FileInputStream(file));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies in chunks of at most 8192 bytes until read returns -1.
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        return out.toByteArray();
    }

    private static byte[] zip(byte[] data, String entryName) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry(entryName));
        zip.write(data);
        zip.closeEntry();
        // Closing writes the zip's central directory; calling toByteArray before this would give
        // an incomplete archive.
        zip.close();
        return out.toByteArray();
    }
}
