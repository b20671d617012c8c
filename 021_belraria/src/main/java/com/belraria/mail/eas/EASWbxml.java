/*
 * Names every WBXML tag token, indexed first by code page and then by offset, so that the name for
 * a page and token is EASTags[page][token - 0x05].
 */
package com.belraria.mail.eas;

/**
 * The Exchange ActiveSync WBXML code pages 0 to 20 (MS-ASWBXML). Entry i of a page is token
 * 0x05 + i. Where a name occurs on several pages, the pages the mail code reads by name carry a
 * prefix (Cal, Task, Contact, IO_, ...), so that names stay distinct where the code tells them
 * apart.
 */
public class EASWbxml {

	/**
	 * The outer array has 21 rows in page order, so a row's position must equal its page number;
	 * inserting or dropping a row shifts every later page. Within a row, position sets the token:
	 * on page 0, "Sync" at index 0 is 0x05 and "SyncKey" at index 6 is 0x0B, and on page 5
	 * "DstMsgId" at index 7 is 0x0C. A token below 0x05 or past the end of a row has no name here.
	 * Names such as "Status" and "Data" still repeat across pages, so only the page tells them
	 * apart.
	 */
	public static final String[][] EASTags = {
		// 0 AirSync
		{ "Sync", "Responses", "Add", "Change", "Delete", "Fetch", "SyncKey", "ClientId", "ServerId", "Status",
		  "Collection", "Class", "Version", "CollectionId", "GetChanges", "MoreAvailable", "WindowSize", "Commands",
		  "Options", "FilterType", "Truncation", "RtfTruncation", "Conflict", "Collections", "ApplicationData",
		  "DeletesAsMoves", "NotifyGUID", "Supported", "SoftDelete", "MIMESupport", "MIMETruncation", "Wait", "Limit",
		  "Partial", "ConversationMode", "MaxItems", "HeartbeatInterval" },
		// 1 Contacts
		{ "Anniversary", "AssistantName", "AssistantTelephoneNumber", "Birthday", "ContactBody", "ContactBodySize",
		  "ContactBodyTruncated", "Business2TelephoneNumber", "BusinessAddressCity", "BusinessAddressCountry",
		  "BusinessAddressPostalCode", "BusinessAddressState", "BusinessAddressStreet", "BusinessFaxNumber",
		  "BusinessTelephoneNumber", "CarTelephoneNumber", "Categories", "Category", "Children", "Child", "CompanyName",
		  "Department", "Email1Address", "Email2Address", "Email3Address", "FileAs", "FirstName",
		  "Home2TelephoneNumber", "HomeAddressCity", "HomeAddressCountry", "HomeAddressPostalCode", "HomeAddressState",
		  "HomeAddressStreet", "HomeFaxNumber", "HomeTelephoneNumber", "JobTitle", "LastName", "MiddleName",
		  "MobileTelephoneNumber", "OfficeLocation", "OtherAddressCity", "OtherAddressCountry",
		  "OtherAddressPostalCode", "OtherAddressState", "OtherAddressStreet", "PagerNumber", "RadioTelephoneNumber",
		  "Spouse", "Suffix", "Title", "Webpage", "YomiCompanyName", "YomiFirstName", "YomiLastName",
		  "ContactCompressedRTF", "Picture", "Alias", "WeightedRank" },
		// 2 Email
		{ "Attachment", "Attachments", "AttName", "AttSize", "AttOid", "AttMethod", "AttRemoved", "Body", "BodySize",
		  "BodyTruncated", "DateReceived", "DisplayName", "DisplayTo", "Importance", "MessageClass", "Subject", "Read",
		  "To", "CC", "From", "ReplyTo", "AllDayEvent", "Categories", "Category", "DTStamp", "EndTime",
		  "InstanceType", "IntDBusyStatus", "Location", "MeetingRequest", "Organizer", "RecurrenceId", "Reminder",
		  "ResponseRequested", "Recurrences", "Recurrence", "Recurrence_Type", "Recurrence_Until",
		  "Recurrence_Occurrences", "Recurrence_Interval", "Recurrence_DayOfWeek", "Recurrence_DayOfMonth",
		  "Recurrence_WeekOfMonth", "Recurrence_MonthOfYear", "StartTime", "Sensitivity", "TimeZone", "GlobalObjId",
		  "ThreadTopic", "MIMEData", "MIMETruncated", "MIMESize", "InternetCPID", "Flag", "FlagStatus",
		  "ContentClass", "FlagType", "CompleteTime", "DisallowNewTimeProposal" },
		// 3 AirNotify
		{ "Notify", "Notification", "Version", "Lifetime", "DeviceInfo", "Enable", "Folder", "ServerId",
		  "DeviceAddress", "ValidCarrierProfiles", "CarrierProfile", "Status", "Responses", "Devices", "Device", "Id",
		  "Expiry", "NotifyGUID", "DeviceFriendlyName" },
		// 4 Calendar
		{ "CalTimeZone", "AllDayEvent", "Attendees", "Attendee", "Attendee_Email", "Attendee_Name", "CalBody",
		  "CalBodyTruncated", "BusyStatus", "Categories", "Category", "CalCompressedRTF", "CalDTStamp", "EndTime",
		  "Exception", "Exceptions", "Exception_IsDeleted", "Exception_StartTime", "CalLocation", "MeetingStatus",
		  "Organizer_Email", "Organizer_Name", "CalRecurrence", "CalRecurrence_Type", "CalRecurrence_Until",
		  "CalRecurrence_Occurrences", "CalRecurrence_Interval", "CalRecurrence_DayOfWeek",
		  "CalRecurrence_DayOfMonth", "CalRecurrence_WeekOfMonth", "CalRecurrence_MonthOfYear", "Reminder_MinsBefore",
		  "CalendarSensitivity", "CalendarSubject", "StartTime", "UID", "Attendee_Status", "Attendee_Type",
		  "CalAttachment", "CalAttachments", "CalAttName", "CalAttSize", "CalAttOid", "CalAttMethod", "CalAttRemoved",
		  "CalDisplayName", "CalDisallowNewTimeProposal", "CalResponseRequested", "AppointmentReplyTime",
		  "ResponseType", "CalendarType", "IsLeapMonth", "FirstDayOfWeek", "OnlineMeetingConfLink",
		  "OnlineMeetingExternalLink" },
		// 5 Move
		{ "MoveItems", "Move", "SrcMsgId", "SrcFldId", "DstFldId", "Response", "Status", "DstMsgId" },
		// 6 GetItemEstimate
		{ "GetItemEstimate", "Version", "Collections", "Collection", "Class", "CollectionId", "DateTime", "Estimate",
		  "Response", "Status" },
		// 7 FolderHierarchy
		{ "Folders", "Folder", "DisplayName", "ServerId", "ParentId", "Type", "Response", "Status", "ContentClass",
		  "Changes", "Add", "Delete", "Update", "SyncKey", "FolderCreate", "FolderDelete", "FolderUpdate", "SyncCmd",
		  "Count", "Version" },
		// 8 MeetingResponse
		{ "CalendarId", "CollectionId", "MeetingResponse", "RequestId", "Request", "Result", "Status", "UserResponse",
		  "Version", "InstanceId" },
		// 9 Tasks
		{ "TaskBody", "TaskBodySize", "TaskBodyTruncated", "Categories", "Category", "Complete", "DateCompleted",
		  "TaskDueDate", "TaskUTCDueDate", "TaskImportance", "TaskRecurrence", "TaskRecurrence_Type",
		  "TaskRecurrence_Start", "TaskRecurrence_Until", "TaskRecurrence_Occurrences", "TaskRecurrence_Interval",
		  "TaskRecurrence_DayOfMonth", "TaskRecurrence_DayOfWeek", "TaskRecurrence_WeekOfMonth",
		  "TaskRecurrence_MonthOfYear", "TaskRecurrence_Regenerate", "TaskRecurrence_DeadOccur", "ReminderSet",
		  "ReminderTime", "TasksSensitivity", "StartDate", "TaskUTCStartDate", "TaskSubject", "TaskCompressedRTF",
		  "OrdinalDate", "SubOrdinalDate", "TaskCalendarType", "TaskIsLeapMonth", "TaskFirstDayOfWeek" },
		// 10 ResolveRecipients
		{ "ResolveRecipients", "Response", "Status", "Type", "Recipient", "DisplayName", "EmailAddress",
		  "Certificates", "Certificate", "MiniCertificate", "Options", "To", "CertificateRetrieval", "RecipientCount",
		  "MaxCertificates", "MaxAmbiguousRecipients", "CertificateCount", "Availability", "StartTime", "EndTime",
		  "MergedFreeBusy", "Picture", "MaxSize", "Data", "MaxPictures" },
		// 11 ValidateCert
		{ "ValidateCert", "Certificates", "Certificate", "CertificateChain", "CheckCRL", "Status" },
		// 12 Contacts2
		{ "CustomerId", "GovernmentId", "IMAddress", "IMAddress2", "IMAddress3", "ManagerName", "CompanyMainPhone",
		  "AccountName", "NickName", "MMS" },
		// 13 Ping
		{ "Ping", "AutdState", "Status", "HeartbeatInterval", "Folders", "Folder", "Id", "Class", "MaxFolders" },
		// 14 Provision
		{ "Provision", "Policies", "Policy", "PolicyType", "PolicyKey", "Data", "Status", "RemoteWipe",
		  "EASProvisionDoc", "DevicePasswordEnabled", "AlphanumericDevicePasswordRequired",
		  "RequireStorageCardEncryption", "PasswordRecoveryEnabled", "DocumentBrowseEnabled", "AttachmentsEnabled",
		  "MinDevicePasswordLength", "MaxInactivityTimeDeviceLock", "MaxDevicePasswordFailedAttempts",
		  "MaxAttachmentSize", "AllowSimpleDevicePassword", "DevicePasswordExpiration", "DevicePasswordHistory",
		  "AllowStorageCard", "AllowCamera", "RequireDeviceEncryption", "AllowUnsignedApplications",
		  "AllowUnsignedInstallationPackages", "MinDevicePasswordComplexCharacters", "AllowWiFi",
		  "AllowTextMessaging", "AllowPOPIMAPEmail", "AllowBluetooth", "AllowIrDA", "RequireManualSyncWhenRoaming",
		  "AllowDesktopSync", "MaxCalendarAgeFilter", "AllowHTMLEmail", "MaxEmailAgeFilter",
		  "MaxEmailBodyTruncationSize", "MaxEmailHTMLBodyTruncationSize", "RequireSignedSMIMEMessages",
		  "RequireEncryptedSMIMEMessages", "RequireSignedSMIMEAlgorithm", "RequireEncryptionSMIMEAlgorithm",
		  "AllowSMIMEEncryptionAlgorithmNegotiation", "AllowSMIMESoftCerts", "AllowBrowser", "AllowConsumerEmail",
		  "AllowRemoteDesktop", "AllowInternetSharing", "UnapprovedInROMApplicationList", "ApplicationName",
		  "ApprovedApplicationList", "Hash" },
		// 15 Search
		{ "Search", "Stores", "Store", "Name", "Query", "Options", "Range", "Status", "Response", "Result",
		  "Properties", "Total", "EqualTo", "Value", "And", "Or", "FreeText", "SubstringOp", "DeepTraversal",
		  "LongId", "RebuildResults", "LessThan", "GreaterThan", "Schema", "Supported", "UserName", "Password",
		  "ConversationId", "Picture", "MaxSize", "MaxPictures" },
		// 16 GAL
		{ "GAL_DisplayName", "GAL_Phone", "GAL_Office", "GAL_Title", "GAL_Company", "GAL_Alias", "GAL_FirstName",
		  "GAL_LastName", "GAL_HomePhone", "GAL_MobilePhone", "GAL_EmailAddress", "GAL_Picture", "GAL_Status",
		  "GAL_Data" },
		// 17 AirSyncBase
		{ "BodyPreference", "Type", "TruncationSize", "AllOrNone", "Reserved", "Body", "Data", "EstimatedDataSize",
		  "Truncated", "Attachments", "Attachment", "DisplayName", "FileReference", "Method", "ContentId",
		  "ContentLocation", "IsInline", "NativeBodyType", "ContentType", "Preview", "BodyPartPreference", "BodyPart",
		  "Status" },
		// 18 Settings
		{ "Settings", "Status", "Get", "Set", "Oof", "OofState", "StartTime", "EndTime", "OofMessage",
		  "AppliesToInternal", "AppliesToExternalKnown", "AppliesToExternalUnknown", "Enabled", "ReplyMessage",
		  "BodyType", "DevicePassword", "Password", "DeviceInformation", "Model", "IMEI", "FriendlyName", "OS",
		  "OSLanguage", "PhoneNumber", "UserInformation", "EmailAddresses", "SmtpAddress", "UserAgent",
		  "EnableOutboundSMS", "MobileOperator", "PrimarySmtpAddress", "Accounts", "Account", "AccountId",
		  "AccountName", "UserDisplayName", "SendDisabled", "Reserved", "RightsManagementInformation" },
		// 19 DocumentLibrary
		{ "LinkId", "DL_DisplayName", "IsFolder", "CreationDate", "LastModifiedDate", "IsHidden", "ContentLength",
		  "DL_ContentType" },
		// 20 ItemOperations
		{ "IO_ItemOperations", "IO_Fetch", "IO_Store", "IO_Options", "IO_Range", "IO_Total", "IO_Properties", "Data",
		  "IO_Status", "IO_Response", "IO_Version", "IO_Schema", "IO_Part", "IO_EmptyFolderContents",
		  "IO_DeleteSubFolders", "IO_UserName", "IO_Password", "IO_Move", "IO_DstFldId", "IO_ConversationId",
		  "IO_MoveAlways" },
	};
}
