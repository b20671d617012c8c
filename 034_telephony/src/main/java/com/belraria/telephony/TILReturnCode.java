/*
 * Lists the TIL result and status values as one flat enum, grouped by comments from plain success
 * or failure through error detail, security states and status words. The grouping is only in the
 * comments: ordinals follow declaration order, so inserting a constant shifts every later ordinal.
 */
package com.belraria.telephony;

public enum TILReturnCode {
    // simplified return codes
    success, failure, 
    // coarse-grained error detail
    notallowed, otaspnotallowed, 
    phoneoff, authfailed, noservice, phoneinuse,
    ipc_error, 
    // fine-grained error detail
    notsupported, badparam, noresponsefrommodem, 
    firmwaremismatch, unknown,
    timeout, modemlinkerror, modemrejected,
    hciversionmismatch, memoryfailure, radionotresponding,
    radiocmdfailed, nvreadfailed, bad_file_on_sim,
    // security error detail
    badpin, badstate, puklocked, simlocked,
    pin2required, puk2required,
    // other
    pinready, simready, simnotready, simnotfound, siminvalid, 
    networklocked, providerlocked, fdnrestricted, badcode, pinpermblocked, pin2permblocked, 
    // TIL status strings
    locked, unlocked, autolockenabled, autolockdisabled, enable, disable,
    enabled, disabled, yes, no, on, off,
    available, notavailable, attached, notattached, allowed, blocked,
    provisioned, notprovisioned, temporaryrestricted, temporaryallowed,
    // oddballs
    badchecksum, nocallsfound,
    callnotfound, gsminternal,
    badpdu, texttoolong, numbertoolong, unknownaudioprofile
}
