/*
 * Turns M3U playlist text into a map of numbered keys. Load(String) opens a URL and passes a
 * reader to Load(BufferedReader), which fills the table the constructor creates and getProps
 * returns; each path line becomes FileN and a preceding #EXTINF line gives LengthN and TitleN.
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

public class M3uPlaylist
{
    Hashtable<String, String> props;

    public void Load(BufferedReader reader) throws IOException
    {
        // Read all lines

        String line;

        // Local, so another Load on the same object restarts at 1 and overwrites earlier keys.
        int filenum = 0;

        try
        {
            while ((line = reader.readLine()) != null)
            {
                line = line.trim();
                if (line.length() == 0)
                {
                    continue;
                }

                if (line.startsWith("#EXTM3U"))
                {
                    continue;
                }

                if (line.startsWith("#EXTINF:"))
                {
                    // Eight is the length of "#EXTINF:".
                    String restofline = line.substring(8);

                    int ix = restofline.indexOf(',');
                    if (ix < 0)
                    {
                        // An #EXTINF without a comma adds nothing.
                        continue;
                    }

                    String key, val;
                    // An info line describes the next file: after two files, "#EXTINF:123,Song"
                    // gives Length3=123 and Title3=Song.
                    int entrynum = filenum + 1;

                    key = "Length" + String.valueOf(entrynum);
                    val = restofline.substring(0, ix);
                    props.put(key, val);

                    key = "Title" + String.valueOf(entrynum);
                    val = restofline.substring(ix + 1);
                    props.put(key, val);

                    continue;
                }

                // Checked after #EXTINF so info lines are not dropped as comments.
                if (line.startsWith("#"))
                {
                    continue;
                }

                String key, val;
                // Incremented first, so numbering starts at File1.
                filenum++;

                key = "File" + String.valueOf(filenum);
                val = line;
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

    public M3uPlaylist()
    {
        props = new Hashtable<String, String>();
    }

    /**
     * Loads each argument as a URL, printing any failure and going on to the next.
     */
    public static void main(String args[])
    {
        for (int i = 0; i < args.length; i++)
        {
            try
            {
                M3uPlaylist pls = new M3uPlaylist();
                pls.Load(args[i]);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

}
