/*
 * Checks rules the messaging jobs depend on. MMS PDU headers are decoded with jWAP's WSPDecoder
 * and CWSPHeaders using MmsWapCodePageForJWap, and are also built with that page's encode and read
 * back. Other tests cover splitting rich-message recipients, unformatting IM addresses, and which
 * SMS send errors count as errors and may be retried.
 */
package com.belraria.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belraria.formatter.IMAddressFormatter;
import com.belraria.messaging.data.RichMessageRecipient;
import com.belraria.messaging.data.SMSMessageError;
import com.belraria.messaging.data.SMSMessageErrorParams;
import com.belraria.messaging.mms.MmsWapCodePageForJWap;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;

import net.sourceforge.jwap.wsp.WSPDecoder;
import net.sourceforge.jwap.wsp.pdu.CWSPHeaders;

import org.junit.Test;

/** The rules the messaging jobs rest on: MMS PDU headers, addresses, SMS send errors. */
public class MessagingRulesTest {
  /** The M-Notification.ind that mms/addFakeMmsMessage injects. */
  private static final String NOTIFICATION_IND = "jIKYV00wMzExMjE0MjMyMTAwMDAzMDAwMDAwMDAwAI2QiRiAKzE0MDg1MDc0Mjk2L1RZUEU9UExNTgCKgI4CgACIBYEDAxOAg2h0dHA6Ly9tbXNjLmNpbmd1bGFyLmNvbS8wMzExMjE0MjMyMTAwMDAzMDAwMDAwMDAwAA==";

  @Test
  public void mmsHeadersDecodeAndRoundTrip() throws Exception {
    MmsWapCodePageForJWap page = new MmsWapCodePageForJWap();
    // The base64 PDU is turned into bytes, and headers are read up to and including Content-Type,
    // which is the name passed to the constructor.
    WSPDecoder in = new WSPDecoder(Base64.getDecoder().decode(NOTIFICATION_IND));
    CWSPHeaders ind = new CWSPHeaders(in, in.getRemainingOctets(), "Content-Type", page);
    assertEquals("130", ind.getHeader("Message-Type"));
    assertEquals("1.0", ind.getHeader("MMS-Version"));
    assertEquals("+14085074296/TYPE=PLMN", ind.getHeader("From"));
    assertEquals("32768", ind.getHeader("Message-Size"));
    assertEquals("http://mmsc.cingular.com/0311214232100003000000000", ind.getHeader("Content-Location"));

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Headers are encoded one at a time in send order. Repeating To adds a second header instead
    // of replacing the first, as the count of 2 below shows.
    out.write(page.encode("Message-Type", "128"));
    out.write(page.encode("MMS-Version", "1.2"));
    out.write(page.encode("To", "+14085551234/TYPE=PLMN"));
    out.write(page.encode("To", "+14085555678/TYPE=PLMN"));
    // Date is encoded from seconds and read back in milliseconds: 1170266082 becomes
    // "1170266082000".
    out.write(page.encode("Date", "1170266082"));
    out.write(page.encode("From", "+14085550000/TYPE=PLMN"));
    out.write(page.encode("Content-Type", "application/vnd.wap.multipart.related; Type=application/smil; Start=<p>"));
    // This octet follows the headers. Reading it back last shows that header parsing consumed
    // exactly the header bytes.
    out.write(2); // the body: two parts
    WSPDecoder req = new WSPDecoder(out.toByteArray());
    CWSPHeaders sent = new CWSPHeaders(req, req.getRemainingOctets(), "Content-Type", page);
    assertEquals("128", sent.getHeader("Message-Type"));
    assertEquals("1.2", sent.getHeader("MMS-Version"));
    assertEquals(2, java.util.Collections.list(sent.getHeaders("To")).size());
    assertEquals("1170266082000", sent.getHeader("Date"));
    assertEquals("+14085550000/TYPE=PLMN", sent.getHeader("From"));
    assertEquals("application/vnd.wap.multipart.related; Type=application/smil; Start=<p>", sent.getHeader("Content-Type"));
    assertEquals("the headers stop at Content-Type", 2, req.getOctet());
  }

  @Test
  public void addressesAreSplitAndUnformatted() {
    // Addresses are split on commas and semicolons. With 2 as the second argument, three addresses
    // give two recipients, and the second is the e-mail address.
    List<RichMessageRecipient> r = RichMessageRecipient.parseAddresses("4085550101, bob@example.com; 4085550102", 2);
    assertEquals(2, r.size());
    assertEquals("bob@example.com", r.get(1).getAddressString(false));
    // Unformatting lower-cases the whole IM address.
    assertEquals("alice@aim", IMAddressFormatter.unformat("Alice@AIM"));
  }

  @Test
  public void onlyTimeoutsAndTemporaryNetworkErrorsAreRetried() {
    SMSMessageErrorParams p = SMSMessageErrorParams.getInstance();
    // A router timeout with -1 codes is retried, and so is "failed" with codes 41 and 1. "failed"
    // with 21 and 0 is not retried, and neither is "success".
    assertTrue(p.canRetryError("routertimeout", -1, -1));
    assertTrue(p.canRetryError("failed", 41, 1));
    assertFalse(p.canRetryError("failed", 21, 0));
    assertFalse(p.canRetryError("success", 0, 0));
    assertFalse(new SMSMessageError("success", 0, 0).hasError());
    // A plain error text with -1 codes still counts as an error, while "success" with zero codes
    // does not.
    assertTrue(new SMSMessageError("Error: No reply from TIL", -1, -1).hasError());
  }
}
