-- The carrier settings database (CarrierNetworkSettings.db3) that CarNetSetsService opens, as SQL.
-- Hosted, ActiveCarrierNetworkPrefs finds it at CarrierNetworkSettings/CarrierNetworkSettings.db3 under the
-- working folder; the README start (and the job tests) make that file from this script with stubs.sqlite.SqlScript.
-- It is in the ORM's own layout (its _Signature, _Master, _Class tables; record ids are the class id shifted left
-- by 40 bits plus a sequence number). One carrier, 310/260 (the IMSI of the TIL stand-in), and its APNs; the
-- supportedService/serviceDefault values are ActiveCarrierNetworkPrefs.ApnType ordinals: internet 1, mms 4, tethered 5.
-- Its MMS WAP gateway (the MMS proxy, mmscWapGateway:mmscPortNumber) is the MMSC stand-in, stubs.mmsc.MmscStandIn, on 127.0.0.1:7493.
-- Note: a lookup of an mcc/mnc that is not here finds fewer than 3 rows, which the code takes as an emptied
-- database: it deletes this file (run the script again to get it back).
PRAGMA foreign_keys=OFF;
BEGIN TRANSACTION;
CREATE TABLE _Signature (name TEXT, companyName TEXT, version INTEGER, locale TEXT);
INSERT INTO _Signature VALUES('ActiveRecord','Example Vendor',20,'en:java-17');
CREATE TABLE _ChangeTracking (id INTEGER PRIMARY KEY, name TEXT, number INTEGER);
INSERT INTO _ChangeTracking VALUES(1,'ModificationNumber',20);
CREATE TABLE _Master (id INTEGER PRIMARY KEY, _mod_num INTEGER, name TEXT UNIQUE);
INSERT INTO _Master VALUES(1,1,'com_belraria_data_carriernetworksettings_CarrierNetworkSettings');
INSERT INTO _Master VALUES(2,2,'com_belraria_data_carriernetworksettings_DataConnectionSettings');
CREATE TABLE _Class (id INTEGER PRIMARY KEY, _mod_num INTEGER, className TEXT, baseId INTEGER, backup INTEGER, version INTEGER, schema TEXT);
INSERT INTO _Class VALUES(1,1,'com.belraria.data.carriernetworksettings.CarrierNetworkSettings',1,1,2,'{"fields":[{"name":"mcc","type":"int"},{"name":"mnc","type":"int"},{"name":"qOperatorShortName","type":"String"},{"name":"qOperatorLongName","type":"String"},{"name":"gsmNumSimPDP","type":"int"},{"name":"umtsNumSimPDP","type":"int"},{"name":"smsEmailGateway","type":"String"},{"name":"smsMessageSizeLimit","type":"long"},{"name":"maxTransitUnit","type":"long"},{"name":"maxSegmentSize","type":"long"},{"name":"maxSocketIdleTime","type":"long"},{"name":"isSmscNumberOnSimCard","type":"boolean"},{"name":"smscNumber","type":"String"},{"name":"smsValidityPeriod","type":"int"},{"name":"smsMaxPartsPerMessage","type":"int"},{"name":"smsMaxRecipients","type":"long"},{"name":"smsRequestDeliveryReceiptAvailable","type":"boolean"},{"name":"smsCanSendBlank","type":"boolean"},{"name":"smsHeaderSizeLimit","type":"int"},{"name":"smsEncoding","type":"String"},{"name":"smsTransportMethods","type":"String"},{"name":"smsNumberSecondsWaitForSegment","type":"int"},{"name":"useVodaphoneVoicemail","type":"Boolean"},{"name":"voicemailNumber","type":"String"},{"name":"useGpsSettingsInCarrierDb","type":"boolean"},{"name":"gpsAllowed","type":"boolean"},{"name":"msBasedAllowed","type":"boolean"},{"name":"msAssistedAllowed","type":"int"},{"name":"agpsServerAddr","type":"String"},{"name":"msAllowedApps","type":"String"},{"name":"msfpTimerMin","type":"int"},{"name":"msfpTimerMax","type":"int"},{"name":"msfpTimerDefault","type":"int"},{"name":"msfpTimerInterval","type":"int"},{"name":"mmsApnId","type":"int"},{"name":"mmscWapGateway","type":"String"},{"name":"mmscUrl","type":"String"},{"name":"mmscPortNumber","type":"int"},{"name":"mmscMessageSizeLimit","type":"long"},{"name":"mmsMaxVideoSize","type":"long"},{"name":"mmsDefaultPageDuration","type":"long"},{"name":"mmsMaxAudioSize","type":"long"},{"name":"mmsMaxPictureHeight","type":"int"},{"name":"mmsMaxPictureWidth","type":"int"},{"name":"mmsMaxRecipients","type":"int"},{"name":"mmsProxy","type":"String"},{"name":"mmsAckMessageRead","type":"boolean"},{"name":"mmsEnableAutomaticDownloadWhenRoaming","type":"boolean"},{"name":"mmsVersionNumber","type":"int"},{"name":"mmsCanSendBlank","type":"boolean"},{"name":"mmsCcBccSupported","type":"boolean"},{"name":"mmsIsPictureResolutionLimited","type":"boolean"},{"name":"mmsIsWavSupported","type":"boolean"},{"name":"mmsRequestDeliveryReceiptAvailable","type":"boolean"},{"name":"mmsAcknowledgeMsgReceipt","type":"boolean"},{"name":"mmsSendLowResVideo","type":"boolean"},{"name":"disableAutotext","type":"boolean"},{"name":"useThisOverrideRecord","type":"boolean"}],"relationships":[{"type":"HasMany","class":"com.belraria.data.carriernetworksettings.DataConnectionSettings"}]}');
INSERT INTO _Class VALUES(2,7,'com.belraria.data.carriernetworksettings.DataConnectionSettings',2,1,1,'{"fields":[{"name":"apnid","type":"int"},{"name":"supportedService","type":"int"},{"name":"serviceDefault","type":"int"},{"name":"regionName","type":"String"},{"name":"apn","type":"String"},{"name":"cshnUserName","type":"String"},{"name":"cshnPassword","type":"String"}],"relationships":[{"type":"BelongsTo","class":"com.belraria.data.carriernetworksettings.CarrierNetworkSettings"}]}');
CREATE TABLE _ClassSequence (id INTEGER PRIMARY KEY, number INTEGER);
CREATE TABLE _ClassTree (id INTEGER PRIMARY KEY, _mod_num INTEGER, parent_id INTEGER, child_id INTEGER);
INSERT INTO _ClassTree VALUES(1,3,1,1);
INSERT INTO _ClassTree VALUES(2,9,2,2);
CREATE TABLE com_belraria_data_carriernetworksettings_CarrierNetworkSettings (mcc INTEGER, mnc INTEGER, qOperatorShortName TEXT, qOperatorLongName TEXT, gsmNumSimPDP INTEGER, umtsNumSimPDP INTEGER, smsEmailGateway TEXT, smsMessageSizeLimit INTEGER, maxTransitUnit INTEGER, maxSegmentSize INTEGER, maxSocketIdleTime INTEGER, isSmscNumberOnSimCard INTEGER, smscNumber TEXT, smsValidityPeriod INTEGER, smsMaxPartsPerMessage INTEGER, smsMaxRecipients INTEGER, smsRequestDeliveryReceiptAvailable INTEGER, smsCanSendBlank INTEGER, smsHeaderSizeLimit INTEGER, smsEncoding TEXT, smsTransportMethods TEXT, smsNumberSecondsWaitForSegment INTEGER, useVodaphoneVoicemail INTEGER, voicemailNumber TEXT, useGpsSettingsInCarrierDb INTEGER, gpsAllowed INTEGER, msBasedAllowed INTEGER, msAssistedAllowed INTEGER, agpsServerAddr TEXT, msAllowedApps TEXT, msfpTimerMin INTEGER, msfpTimerMax INTEGER, msfpTimerDefault INTEGER, msfpTimerInterval INTEGER, mmsApnId INTEGER, mmscWapGateway TEXT, mmscUrl TEXT, mmscPortNumber INTEGER, mmscMessageSizeLimit INTEGER, mmsMaxVideoSize INTEGER, mmsDefaultPageDuration INTEGER, mmsMaxAudioSize INTEGER, mmsMaxPictureHeight INTEGER, mmsMaxPictureWidth INTEGER, mmsMaxRecipients INTEGER, mmsProxy TEXT, mmsAckMessageRead INTEGER, mmsEnableAutomaticDownloadWhenRoaming INTEGER, mmsVersionNumber INTEGER, mmsCanSendBlank INTEGER, mmsCcBccSupported INTEGER, mmsIsPictureResolutionLimited INTEGER, mmsIsWavSupported INTEGER, mmsRequestDeliveryReceiptAvailable INTEGER, mmsAcknowledgeMsgReceipt INTEGER, mmsSendLowResVideo INTEGER, disableAutotext INTEGER, useThisOverrideRecord INTEGER, id INTEGER PRIMARY KEY, _class_id INTEGER, _mod_num INTEGER, _flags INTEGER);
CREATE TABLE com_belraria_data_carriernetworksettings_DataConnectionSettings (apnid INTEGER, supportedService INTEGER, serviceDefault INTEGER, regionName TEXT, apn TEXT, cshnUserName TEXT, cshnPassword TEXT, com_belraria_data_carriernetworksettings_CarrierNetworkSettings_id INTEGER, id INTEGER PRIMARY KEY, _class_id INTEGER, _mod_num INTEGER, _flags INTEGER);
CREATE VIEW _CurrentModificationNumber_view AS SELECT number FROM _ChangeTracking WHERE id = 1 LIMIT 1;
CREATE INDEX parent_id_idx__ClassTree ON _ClassTree (parent_id);
CREATE INDEX child_id_idx__ClassTree ON _ClassTree (child_id);
CREATE UNIQUE INDEX parent_id_child_id_idx__ClassTree ON _ClassTree (parent_id, child_id);
CREATE TRIGGER com_belraria_data_carriernetworksettings_CarrierNetworkSettings_seq_trg AFTER INSERT ON com_belraria_data_carriernetworksettings_CarrierNetworkSettings BEGIN UPDATE _ClassSequence SET number = (NEW.id & 1099511627775) WHERE id = 1 AND number < (NEW.id & 1099511627775); END;
CREATE TRIGGER com_belraria_data_carriernetworksettings_DataConnectionSettings_seq_trg AFTER INSERT ON com_belraria_data_carriernetworksettings_DataConnectionSettings BEGIN UPDATE _ClassSequence SET number = (NEW.id & 1099511627775) WHERE id = 2 AND number < (NEW.id & 1099511627775); END;
INSERT INTO _ClassSequence VALUES(1,0);
INSERT INTO _ClassSequence VALUES(2,0);

-- the carrier
INSERT INTO com_belraria_data_carriernetworksettings_CarrierNetworkSettings (id, _class_id, _mod_num,
  mcc, mnc, qOperatorShortName, qOperatorLongName, gsmNumSimPDP, umtsNumSimPDP,
  maxTransitUnit, maxSegmentSize, maxSocketIdleTime,
  smsEmailGateway, smsMessageSizeLimit, isSmscNumberOnSimCard, smscNumber, smsValidityPeriod, smsMaxPartsPerMessage,
  smsMaxRecipients, smsRequestDeliveryReceiptAvailable, smsCanSendBlank, smsHeaderSizeLimit, smsEncoding,
  smsTransportMethods, smsNumberSecondsWaitForSegment, useVodaphoneVoicemail, voicemailNumber,
  useGpsSettingsInCarrierDb, gpsAllowed, msBasedAllowed, msAssistedAllowed, agpsServerAddr, msAllowedApps,
  msfpTimerMin, msfpTimerMax, msfpTimerDefault, msfpTimerInterval,
  mmsApnId, mmscWapGateway, mmscUrl, mmscPortNumber, mmscMessageSizeLimit, mmsMaxVideoSize, mmsDefaultPageDuration,
  mmsMaxAudioSize, mmsMaxPictureHeight, mmsMaxPictureWidth, mmsMaxRecipients, mmsProxy, mmsAckMessageRead,
  mmsEnableAutomaticDownloadWhenRoaming, mmsVersionNumber, mmsCanSendBlank, mmsCcBccSupported,
  mmsIsPictureResolutionLimited, mmsIsWavSupported, mmsRequestDeliveryReceiptAvailable, mmsAcknowledgeMsgReceipt,
  mmsSendLowResVideo, disableAutotext, useThisOverrideRecord)
VALUES (1099511627777, 1, 19,
  310, 260, 'Stand-in', 'Stand-in Mobile', 1, 3,
  1500, 1460, 600,
  '500', 160, 0, '+15550000000', 255, 10,
  20, 1, 0, 0, 'gsm',
  'gsm', 60, 0, '+15550009999',
  0, 1, 1, 1, 'supl.standin.example:7275', NULL,
  1, 30, 15, 1,
  4, '127.0.0.1', 'http://mms.standin.example/mms', 7493, 300, 295, 5000,
  295, 480, 640, 20, NULL, 0,
  0, 12, 0, 1,
  0, 0, 1, 0,
  1, 0, 0);

-- its APNs: apnid, supportedService, serviceDefault, regionName, apn, user name, password
INSERT INTO com_belraria_data_carriernetworksettings_DataConnectionSettings (id, _class_id, _mod_num, com_belraria_data_carriernetworksettings_CarrierNetworkSettings_id,
  apnid, supportedService, serviceDefault, regionName, apn, cshnUserName, cshnPassword) VALUES
  (2199023255553, 2, 11, 1099511627777, 1, 1, 1, 'US', 'internet.standin', '', ''),
  (2199023255554, 2, 13, 1099511627777, 2, 1, 0, 'US', 'internet2.standin', '', ''),
  (2199023255555, 2, 15, 1099511627777, 4, 4, 4, 'US', 'mms.standin', 'mms', 'mms'),
  (2199023255556, 2, 17, 1099511627777, 5, 5, 5, 'US', 'tether.standin', '', '');
COMMIT;
