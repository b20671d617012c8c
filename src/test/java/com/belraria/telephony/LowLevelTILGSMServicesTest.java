/*
 * Checks LowLevelTILGSMServices.parseCallForwarding directly on raw TIL reply tokens, with no bus.
 */
package com.belraria.telephony;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LowLevelTILGSMServicesTest {

  @Test
  public void forwardingReplyGivesOneEntryPerTriple() {
    // After the command name and "success", the tokens come as triples of status, bearer and
    // number; the two triples here give two entries.
    LowLevelTILGSMServices.CallForwardingStatus[] rc = LowLevelTILGSMServices.parseCallForwarding(
        new String[] { "tel.getcallforwarding", "success", "enabled", "voice", "5550003", "disabled", "data", null },
        LowLevelTILGSMServices.Bearer.defaultbearer);
    assertEquals(2, rc.length);
    assertEquals(LowLevelReturnCode.ENABLED, rc[0].status);
    assertEquals("5550003", rc[0].phoneNumber);
    assertEquals(LowLevelTILGSMServices.Bearer.data, rc[1].bearer);
    // A null number token comes out as an empty string.
    assertEquals("", rc[1].phoneNumber);
  }

  @Test
  public void failedForwardingReplyKeepsItsCause() {
    // On failure the second token becomes the status: "fdnrestricted" keeps its own code, while
    // "ipc_error" gives GENERAL_FAILURE.
    assertEquals(LowLevelReturnCode.FDNRESTRICTED, LowLevelTILGSMServices.parseCallForwarding(
        new String[] { "tel.getcallforwarding", "fdnrestricted" }, LowLevelTILGSMServices.Bearer.voice)[0].status);
    assertEquals(LowLevelReturnCode.GENERAL_FAILURE, LowLevelTILGSMServices.parseCallForwarding(
        new String[] { "tel.getcallforwarding", "ipc_error" }, LowLevelTILGSMServices.Bearer.voice)[0].status);
  }
}
