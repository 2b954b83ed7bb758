/*
 * Downloads the file at the URL passed as the first execute argument and returns it as a
 * ZipInputStream over an in-memory copy. If the download does not succeed, it returns an Integer
 * code instead. The result type is Object, so callers must check whether they got a stream or a
 * code. A non-200 response returns its HTTP status, and exceptions map to fixed codes.
 */
package app.network;

import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

public class ZipDownloadTask extends AsyncTask<String, Object, Object> {

    @Override
    public Object doInBackground(final String... params) {
        final URL url;

        final HttpsURLConnection urlConnection;

        try {
            url = new URL(params[0]);


            // Setting http.agent changes a JVM-wide property, so it affects later connections in
            // the process, not only this one.
            System.setProperty("http.agent", "mibefen");
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(4000);
            urlConnection.connect();


            if (urlConnection.getResponseCode() == 200) {

                // download the file
                InputStream input = urlConnection.getInputStream();
                // The whole body is buffered in memory before returning, so the connection can be
                // closed and the zip read afterwards without network access. The cost is memory
                // equal to the file size.
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                int buffersize = 1024;
                byte[] buffer = new byte[buffersize];
                int bufferLength;

                // read returns -1 at end of stream, and each chunk of up to 1024 bytes is written
                // with its actual length, so short reads add no padding.
                while ((bufferLength = input.read(buffer, 0, buffersize)) != -1) {
                    outputStream.write(buffer, 0, bufferLength);

                }

                byte[] response = outputStream.toByteArray();
                input.close();
                urlConnection.disconnect();
                return new ZipInputStream(new ByteArrayInputStream(response));
            } else {
                return urlConnection.getResponseCode();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // An UnknownHostException returns 600. Any other exception returns 404, including a
            // missing params[0] or a non-HTTPS URL failing the cast.
            return e instanceof UnknownHostException ? 600 : 404;
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }
}
