/*
 * Defines the error codes and message texts of the telephony layer, pairing each ECODE_ constant
 * with the ETEXT_ constant of the same suffix. The first block holds codes shared by all commands.
 * Each later block belongs to one command family and reuses the small numbers 2 to 10, so a code
 * can be read only together with the command that produced it. The shared codes (-1, 1 and 99 to
 * 110) never fall in the 2 to 10 range, so they stay distinct from every per-command code.
 */
package com.belraria.telephony;

/**
 * Holds only static constants: there are no instance fields or methods, and nothing here maps a
 * code to its text, so a caller must pick both constants by their shared suffix.
 */
public class StandardClientErrorCodes {
    // standard error codes
    public static final int ECODE_TELNOTINIT        = -1;
    public static final String ETEXT_TELNOTINIT        = "Telephony layer not ready";
    /**
     * 1 is below every per-command code, since each command group starts at 2, so it cannot be
     * confused with a command-specific result.
     */
    public static final int ECODE_PHONEOFF          = 1;
    public static final String ETEXT_PHONEOFF          = "Phone modem is off";
    /**
     * From here the shared codes form one contiguous block from 99 to 110; a new shared code must
     * stay outside 2 to 10 to keep clear of the command groups.
     */
    public static final int ECODE_NOSUCHMETHOD      = 99;
    public static final String ETEXT_NOSUCHMETHOD      = "Unknown method";
    public static final int ECODE_BADPARAM          = 100;
    public static final String ETEXT_BADPARAM          = "One of more parameters are invalid";
    public static final int ECODE_GENERROR          = 101;
    public static final String ETEXT_GENERROR          = "General error";
    public static final int ECODE_NETERROR          = 102;
    public static final String ETEXT_NETERROR          = "Carrier network returned failure";
    public static final int ECODE_NOTSUPPORTED      = 103;
    public static final String ETEXT_NOTSUPPORTED      = "Not supported by this network type";
    public static final int ECODE_AUTHFAILED        = 104;
    public static final String ETEXT_AUTHFAILED        = "Authorization invalid";
    /**
     * 105 is the shared code whose text reports that a simbook is not yet ready.
     */
    public static final int ECODE_SIMBOOKNOTREADY   = 105;
    public static final String ETEXT_SIMBOOKNOTREADY   = "Simbook not ready";
    public static final int ECODE_SIMBADFILE        = 106;
    public static final String ETEXT_SIMBADFILE        = "Sim has bad file";
    public static final int ECODE_TIMEOUT           = 107;
    public static final String ETEXT_TIMEOUT           = "Command timeout";
    public static final int ECODE_FDNRESTRICTED     = 108;
    public static final String ETEXT_FDNRESTRICTED     = "FDN restricted. Operation not permitted.";
    public static final int ECODE_MEMORYFULL        = 109;
    public static final String ETEXT_MEMORYFULL        = "SIM memory full";
    public static final int ECODE_SIMENTRYTOOLONG   = 110;
    public static final String ETEXT_SIMENTRYTOOLONG   = "SIM entry too long";

    //============================================================
    public static final int ECODE_CFDIAL_PINPUK               = 2;
    public static final String ETEXT_CFDIAL_PINPUK               = "Telephony security lock is in effect";
    public static final int ECODE_CFDIAL_NONETWORK            = 3;
    public static final String ETEXT_CFDIAL_NONETWORK            = "No network available";
    /**
     * Dial code 4 and shared code 108 both carry fixed-dialing texts but are separate numbers, so
     * a check for one does not match the other.
     */
    public static final int ECODE_CFDIAL_FDN                  = 4;
    public static final String ETEXT_CFDIAL_FDN                  = "Fixed-dialing is active, and the specified number is not allowed";
    public static final int ECODE_CFDIAL_EMMODE               = 5;
    public static final String ETEXT_CFDIAL_EMMODE               = "Emergency mode is acive, and the specified number is not allowed";
    public static final int ECODE_CFDIAL_NOFREELINES          = 6;
    public static final String ETEXT_CFDIAL_NOFREELINES          = "No free lines are available";
    /**
     * Dial codes 7 and 8 each name a single lock type, while code 2 above covers the combined
     * PIN/PUK case with its own text.
     */
    public static final int ECODE_CFDIAL_PIN                  = 7;
    public static final String ETEXT_CFDIAL_PIN                  = "PIN security lock is in effect";
    public static final int ECODE_CFDIAL_PUK                  = 8;
    public static final String ETEXT_CFDIAL_PUK                  = "PUK security lock is in effect";
    public static final int ECODE_CFDIAL_PINPERMBLOCKED       = 9;
    public static final String ETEXT_CFDIAL_PINPERMBLOCKED       = "SIM permanently blocked";
    public static final int ECODE_CFDIAL_OTASPBLOCKED         = 10;
    public static final String ETEXT_CFDIAL_OTASPBLOCKED         = "OTASP calls blocked until reboot";
    //============================================================
    public static final int ECODE_CFENPIN_BADPINFORMAT        = 2;
    public static final String ETEXT_CFENPIN_BADPINFORMAT        = "Bad PIN code parameter (format) or incorrect PIN";
    public static final int ECODE_CFENPIN_PUKLOCK             = 3;
    public static final String ETEXT_CFENPIN_PUKLOCK             = "Puklock in effect";
    public static final int ECODE_CFENPIN_SIMLOCK             = 4;
    public static final String ETEXT_CFENPIN_SIMLOCK             = "SIMlock in effect";
    //============================================================
    public static final int ECODE_CFDISABLEPIN_BADPINFORMAT   = 2;
    public static final String ETEXT_CFDISABLEPIN_BADPINFORMAT   = "Bad PIN code parameter (format) or incorrect PIN";
    public static final int ECODE_CFDISABLEPIN_PUKLOCK        = 3;
    public static final String ETEXT_CFDISABLEPIN_PUKLOCK        = "Puklock in effect";
    public static final int ECODE_CFDISABLEPIN_SIMLOCK        = 4;
    public static final String ETEXT_CFDISABLEPIN_SIMLOCK        = "SIMlock in effect";
    //============================================================
    public static final int ECODE_CFCHANGEPIN1_BADPINFORMAT   = 2;
    public static final String ETEXT_CFCHANGEPIN1_BADPINFORMAT   = "Bad PIN code parameter (format) or incorrect PIN";
    public static final int ECODE_CFCHANGEPIN1_PUKLOCK        = 3;
    public static final String ETEXT_CFCHANGEPIN1_PUKLOCK        = "Puklock in effect";
    public static final int ECODE_CFCHANGEPIN1_SIMLOCK        = 4;
    public static final String ETEXT_CFCHANGEPIN1_SIMLOCK        = "SIMlock in effect";
    public static final int ECODE_CFCHANGEPIN1_PINENABLE      = 5;
    public static final String ETEXT_CFCHANGEPIN1_PINENABLE      = "PIN must be enabled in order to change it";
    public static final int ECODE_CFCHANGEPIN1_PINSDONTMATCH  = 6;
    public static final String ETEXT_CFCHANGEPIN1_PINSDONTMATCH  = "New PIN and re-entered new PIN don't match.";
    //============================================================
    public static final int ECODE_CFCHANGEPIN2_BADPINFORMAT   = 2;
    public static final String ETEXT_CFCHANGEPIN2_BADPINFORMAT   = "Bad PIN code parameter (format) or incorrect PIN";
    public static final int ECODE_CFCHANGEPIN2_PUKLOCK        = 3;
    public static final String ETEXT_CFCHANGEPIN2_PUKLOCK        = "PUKlock in effect";
    public static final int ECODE_CFCHANGEPIN2_SIMLOCK        = 4;
    public static final String ETEXT_CFCHANGEPIN2_SIMLOCK        = "SIMlock in effect";
    public static final int ECODE_CFCHANGEPIN2_PINENABLE      = 5;
    public static final String ETEXT_CFCHANGEPIN2_PINENABLE      = "Pin must be enabled in order to change it";
    public static final int ECODE_CFCHANGEPIN2_PINSDONTMATCH  = 6;
    public static final String ETEXT_CFCHANGEPIN2_PINSDONTMATCH  = "New PIN and re-entered new PIN don't match.";
    //============================================================
    public static final int ECODE_CFUNBLOCK_BADPUK            = 2;
    public static final String ETEXT_CFUNBLOCK_BADPUK            = "Bad PUK code parameter (format) or incorrect PUK";
    public static final int ECODE_CFUNBLOCK_BADPINFORMAT      = 3;
    public static final String ETEXT_CFUNBLOCK_BADPINFORMAT      = "Bad (new) PIN code parameter (format)";
    public static final int ECODE_CFUNBLOCK_SIMLOCK           = 4;
    public static final String ETEXT_CFUNBLOCK_SIMLOCK           = "SIMlock in effect";
    public static final int ECODE_CFUNBLOCK_PINSDONTMATCH     = 5;
    public static final String ETEXT_CFUNBLOCK_PINSDONTMATCH     = "New PIN and re-entered new PIN don't match.";
    //============================================================
    public static final int ECODE_CFVERIFYPIN_BADPIN          = 2;
    public static final String ETEXT_CFVERIFYPIN_BADPIN          = "Bad PIN code parameter (format) or incorrect PIN";
    public static final int ECODE_CFVERIFYPIN_PUKLOCK         = 3;
    public static final String ETEXT_CFVERIFYPIN_PUKLOCK         = "Puklock in effect";
    public static final int ECODE_CFVERIFYPIN_SIMLOCK         = 4;
    public static final String ETEXT_CFVERIFYPIN_SIMLOCK         = "SIMlock in effect";
    //============================================================
    public static final int ECODE_CFANSWERCALL_BADID          = 2;
    public static final String ETEXT_CFANSWERCALL_BADID          = "No such call (id) in progress";
    //============================================================
    public static final int ECODE_CFHOLDSWAP_BADSTATE         = 2;
    public static final String ETEXT_CFHOLDSWAP_BADSTATE         = "Must have an active call and on-hold call to swap/hold";
    //============================================================
    public static final int ECODE_CFCONFCALLS_BADSTATE        = 2;
    public static final String ETEXT_CFCONFCALLS_BADSTATE        = "Must have an active call and on-hold call to conference";
    //============================================================
    public static final int ECODE_CFEXTRACTCALL_NOSUCHCALL    = 2;
    public static final String ETEXT_CFEXTRACTCALL_NOSUCHCALL    = "No conferenced call with specified id";
    /**
     * Code 3 is the only second entry among the call-control groups; its text speaks of extracting
     * more than one call.
     */
    public static final int ECODE_CFEXTRACTCALL_BADSTATE      = 3;
    public static final String ETEXT_CFEXTRACTCALL_BADSTATE      = "Cannot extract more than 1 call";
    //============================================================
    public static final int ECODE_CFFORWARDREGISTER_INVALIDNUMBER = 2;
    public static final String ETEXT_CFFORWARDREGISTER_INVALIDNUMBER = "Phone number must be 10 digits";
    //============================================================
    public static final int ECODE_CFPROVISIONQUERYFAIL        = 2;
    public static final String ETEXT_CFPROVISIONQUERYFAIL        = "Retrieval of provisioning status failed";
    //============================================================
    public static final int ECODE_CFAKEYBADCHECKSUM           = 2;
    public static final String ETEXT_CFAKEYBADCHECKSUM           = "Akey and checksum are not correct";
}
