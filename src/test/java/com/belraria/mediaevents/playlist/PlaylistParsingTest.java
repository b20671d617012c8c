package com.belraria.mediaevents.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Hashtable;

import org.junit.Test;

public class PlaylistParsingTest {

  /**
   * Playlists are read line by line from a BufferedReader.
   */
  static BufferedReader text(String s) {
    return new BufferedReader(new StringReader(s));
  }

  @Test
  public void plsKeepsKeyValueLinesUpToTheFirstBlankLine() throws Exception {
    PlsPlaylist pls = new PlsPlaylist();
    // The URL has a second '=' in its query. "no pair here" has none. File2 follows the blank
    // line.
    pls.Load(text("[playlist]\nFile1=http://radio.example/s?a=b\nno pair here\nLength1=-1\n\nFile2=after.mp3\n"));
    Hashtable<String, String> p = pls.getProps();
    assertEquals("http://radio.example/s?a=b", p.get("File1")); // split at the first '='
    assertEquals("-1", p.get("Length1"));
    assertEquals(2, p.size());                                   // header and lines without '=' are skipped
    assertFalse(p.containsKey("File2"));                         // a blank line ends the list
  }

  @Test
  public void m3uGivesAnEntrysInfoAndFileOneNumber() throws Exception {
    M3uPlaylist m3u = new M3uPlaylist();
    // The second EXTINF has no comma, and the line before it is a plain comment. Files are still
    // numbered 1 to 3 in order.
    m3u.Load(text("#EXTM3U\n#EXTINF:200,Band - One\n  one.mp3  \n# a comment\n#EXTINF:no comma\ntwo.mp3\n\nthree.mp3\n"));
    Hashtable<String, String> p = m3u.getProps();
    // Length and Title come only from the first EXTINF. The title is everything after the comma, "
    // - " included.
    assertEquals("200", p.get("Length1"));
    assertEquals("Band - One", p.get("Title1"));
    assertEquals("one.mp3", p.get("File1"));                     // trimmed; numbered like its EXTINF line
    assertEquals("two.mp3", p.get("File2"));                     // EXTINF without a comma is skipped
    assertEquals("three.mp3", p.get("File3"));                   // a blank line is skipped
    // Length1, Title1 and File1 to File3 give 5 keys.
    assertEquals(5, p.size());
  }
}
