package com.belraria.mail;

/** A piece of work queued on an AbstractEmailSyncProcess. */
public class SyncRequest {
}
