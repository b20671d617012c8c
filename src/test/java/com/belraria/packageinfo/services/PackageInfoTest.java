/*
 * Runs the package info service against the host's dpkg data. refresh loads it, list filters
 * packages by name, and detail lists a package's files.
 */
package com.belraria.packageinfo.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Assume;
import org.junit.Test;

import stubs.hub.BusFixture;

public class PackageInfoTest {

  @Test
  public void refreshListAndDetailFromDpkg() throws Exception {
    // The test is skipped where dpkg-query is absent, since every check reads real package data.
    Assume.assumeTrue(new File("/usr/bin/dpkg-query").exists());
    BusFixture.launch("com.belraria.packageinfo", "com.belraria.packageinfo.services.PackageInfo");

    assertTrue(BusFixture.call("palm://com.belraria.packageinfo/refresh", "{}").getBoolean("returnValue"));

    JSONArray list = BusFixture.call("palm://com.belraria.packageinfo/list", "{\"filter\":\"dpkg\"}").getJSONArray("list");
    // The exact name comes first, and every result must begin with the filter text.
    assertEquals("dpkg", list.getJSONObject(0).getString("name"));
    for (int i = 0; i < list.length(); i++) {
      assertTrue(list.getJSONObject(i).getString("name").startsWith("dpkg"));
    }

    JSONArray files = BusFixture.call("palm://com.belraria.packageinfo/detail", "{\"item\":\"dpkg\"}").getJSONArray("files");
    // The surrounding quotes make this match a whole file entry rather than part of a longer path.
    assertTrue(files.toString().contains("\"/usr/bin/dpkg-query\""));
  }
}
