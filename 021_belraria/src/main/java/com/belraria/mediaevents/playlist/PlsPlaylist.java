/*
 * Reads PLS playlist text as key=value lines into a string map. Load(String) opens a URL and
 * passes a reader to Load(BufferedReader), which fills the table the constructor creates and
 * getProps returns.
 */
package com.belraria.mediaevents.playlist;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

public class PlsPlaylist
{
    Hashtable<String, String> props;

    public void Load(BufferedReader reader) throws IOException
    {
        // Read all lines

        String line;

        try
        {
            while ((line = reader.readLine()) != null)
            {
                // Unlike the M3U reader, lines are not trimmed, and a blank line ends parsing, so
                // entries after it are ignored.
                if (line.length() == 0)
                {
                    break;
                }

                int ix = line.indexOf('=');
                if (ix < 0)
                {
                    // Lines without '=', such as a "[playlist]" header, are skipped.
                    continue;
                }

                // Splits at the first '=': "Title1=a=b" gives key Title1 and value "a=b"; repeated
                // keys keep the last value.
                String key = line.substring(0, ix);
                String val = line.substring(ix + 1);

                props.put(key, val);
            }

        }
        catch (EOFException ex)
        {
        }
    }

    public void Load(String filename) throws IOException
    {
        URL url = new URL(filename);
        URLConnection con = url.openConnection();
        con.connect();

        InputStream inputStream = con.getInputStream();
        BufferedReader strm = new BufferedReader(new InputStreamReader(inputStream));
        Load(strm);
        strm.close();
    }

    public Hashtable<String, String> getProps()
    {
        return props;
    }

    public PlsPlaylist()
    {
        props = new Hashtable<String, String>();
    }

    public static void main(String args[])
    {
        for (int i = 0; i < args.length; i++)
        {
            try
            {
                PlsPlaylist pls = new PlsPlaylist();
                pls.Load(args[i]);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
}
