/*
 * Sends a multipart/form-data POST over one HttpURLConnection. The constructor opens the
 * connection's output stream, each add call writes one part to it, and finish writes the closing
 * delimiter and reads the answer. Parts must come before finish, which closes the writer. Text
 * goes through a PrintWriter in the given charset while file bytes go to the raw stream, so each
 * side is flushed before the other writes.
 */
package com.weltera.player;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a multipart/form-data POST request: form fields and files are written as they are added,
 * and finish() returns the server's answer.
 */
public class MultipartUtility {

    private static final String LINE_FEED = "\r\n";
    /**
     * The same boundary goes in the Content-Type header and in every delimiter line.
     */
    private final String boundary = "===" + System.currentTimeMillis() + "===";
    private final String charset;
    private final HttpURLConnection httpConn;
    private final OutputStream outputStream;
    private final PrintWriter writer;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setDoOutput(true);
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // getOutputStream connects, so the header above must be set first; with setDoOutput(true)
        // it also turns the default GET into a POST.
        outputStream = httpConn.getOutputStream();
        // Autoflush fires only on println, printf and format, not append, hence the explicit flush
        // after each part.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    public void addFormField(String name, String value) {
        writer.append("--" + boundary).append(LINE_FEED)
                .append("Content-Disposition: form-data; name=\"" + name + "\"").append(LINE_FEED)
                .append(LINE_FEED)
                .append(value).append(LINE_FEED)
                .flush();
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        writer.append("--" + boundary).append(LINE_FEED)
                .append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + uploadFile.getName() + "\"").append(LINE_FEED)
                .append("Content-Type: application/octet-stream").append(LINE_FEED)
                .append(LINE_FEED)
                .flush();
        // The file bytes bypass the writer so they aren't re-encoded in the charset; the headers
        // were flushed above so they reach the stream first.
        try (InputStream inputStream = new FileInputStream(uploadFile)) {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        }
        outputStream.flush();
        writer.append(LINE_FEED).flush();
    }

    /**
     * Ends the request and returns the server's text; a status other than 200 throws.
     */
    public String finish() throws IOException {
        // The closing delimiter ends with "--". close also closes the output stream, and
        // getResponseCode then sends the request and waits for the answer.
        writer.append("--" + boundary + "--").append(LINE_FEED).close();
        int status = httpConn.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("Server returned status " + status);
        }
        StringBuilder response = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line ends, so each line gets '\n': an answer "OK\r\n" comes back
                // as "OK\n".
                response.append(line).append('\n');
            }
        }
        httpConn.disconnect();
        return response.toString();
    }
}
