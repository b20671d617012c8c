/*
 * Result codes for low-level operations; the TIL audio calls return only SUCCESS or
 * GENERAL_FAILURE.
 */
package com.belraria.telephony;

public enum LowLevelReturnCode {

	SIMENTRYTOOLONG,
	BADPARAM,
	BADCHECKSUM,
	MEMORY_FULL,
	NOT_READY_FAILURE,
	BADSIMFILE,
	FDNRESTRICTED,
	AUTH_FAILURE,
	GENERAL_FAILURE,
	SUCCESS,
	PROVISIONED,
	NOTPROVISIONED,
	TEMPORARYRESTRICTED,
	TEMPORARYALLOWED,
	DISABLED,
	ENABLED;
}
