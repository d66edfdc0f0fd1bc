/*
 * Downloads a URL into a local file one byte at a time, printing a progress mark per 100 KiB and
 * reporting the byte total; any failure is printed and turned into a false return.
 */
package acme;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Class HttpFileDownloader
 */
public class HttpFileDownloader {

    /**
     * Constructor HttpFileDownloader
     *
     */
    public HttpFileDownloader() {}

    public boolean download(File p_file, String p_url) {
        int     c;

        int count = 0;
        try {
            URLConnection connection;
            // A URL whose connection is not an HttpURLConnection fails the cast below and ends in
            // the catch, returning false.
            connection = new URL(p_url).openConnection();
            ((HttpURLConnection)connection).setConnectTimeout((int)30000);
            ((HttpURLConnection)connection).setReadTimeout((int)300000);

            try (InputStream in 			= connection.getInputStream();
            FileOutputStream out = new FileOutputStream(p_file)) {
            while ((c = in.read()) != -1) {
                // Marks start after the first byte: count 102400 prints one '#', and every
                // 10240000 bytes, which is 100 marks, a line break follows.
                if(count > 0) {
                    if(count % (100 * 1024) == 0) System.out.print("#");
                    if(count % (100 * 1024 * 100) == 0) System.out.print("\n");
                }
                out.write(c);
                count++;
            }
            in.close();
            out.close();
            }
        }
        catch (Exception exc) {
            System.out.println("    {http download }  error reading the file: " + exc);
            return false;
        }
        System.out.print("\n");
        System.out.println("    {http download }  nb bytes written: " + count);
        return true;
    }

} // class HttpFileDownloader
