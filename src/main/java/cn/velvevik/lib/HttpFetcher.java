/*
 * Fetches a URL with HTTP GET, either as a single text string or as a raw stream. Both methods
 * open an HttpURLConnection with a five-second connect timeout, and each call overwrites the
 * shared url field.
 */
package cn.velvevik.lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpFetcher
{
    private URL url = null;

    /**
     * Fetch the text at the url; returns null if the response code is not 200,
     * and whatever was read so far if an error occurs
     */
    public String fetchText( String u ) {
        StringBuffer ret = new StringBuffer();
        BufferedReader bis = null;
        try {
            url = new URL( u );
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod( "GET" );
            conn.setRequestProperty( "Content-Type", "binary/octet-stream" );
            conn.setConnectTimeout( 5000 );
            conn.connect();
            if ( conn.getResponseCode() == 200 ) {
                bis = new BufferedReader( new InputStreamReader( conn
                        .getInputStream() ) );
                String line = null;
                int i = 0;
                while ( null != ( line = bis.readLine() ) ) {
                    // Lines are joined with CRLF between them but not after the last; readLine
                    // drops the original terminators, so the body "a\nb\n" becomes "a\r\nb".
                    if ( i++ > 0 )
                        ret.append( "\r\n" );
                    ret.append( line );
                }
            }
            else {
                // Any non-200 status gives null, unlike a 200 with an empty body, which gives "";
                // the finally block still runs before returning.
                return null;
            }
        }
        catch ( Exception e ) {
            // A malformed URL or a broken connection is only printed, and whatever text was
            // appended before the failure is returned.
            e.printStackTrace();
        }
        finally {
            try {
                bis.close();
            }
            catch ( Exception e ) {
                e.printStackTrace();
            }
        }
        return ret.toString();
    }

    /**
     * Get an inputStream for the url
     */
    public InputStream openStream( String url_str ) throws IOException
    {
        url = new URL( url_str );
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod( "GET" );
        conn.setRequestProperty( "Content-Type", "binary/octet-stream" );
        conn.setConnectTimeout( 5000 );
        conn.connect();
        // The status is not checked here; HttpURLConnection.getInputStream throws an IOException
        // for error responses, and the caller must close the stream.
        return conn.getInputStream();
    }
}
