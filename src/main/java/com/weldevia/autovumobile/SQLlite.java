/*
 * Keeps the app's local SQLite store: onCreate builds fourteen tables, and raising
 * DATABASE_VERSION drops and rebuilds them all. Bulk downloads each replace a table, or one slice
 * of it, inside a transaction, while addDiaryItem and updateDiaryItem merge single jobs into
 * Diary, found by ServBID or by Diary ID. Local edits write a job's own columns and a parallel set
 * of submit columns whose '#' default means nothing to send; getSubmitData gathers Diary rows with
 * a listed submit column changed from '#', plus rejected ServiceRoute rows, into one JSON array.
 * After an upload the reset*SyncFlags methods put those columns back to '#', and photos and videos
 * move through send flags '1' (new), '2' (picked by getMediaData) and '#' (cleared). Small
 * settings such as UserID, SyncDate and shift times live as name/value pairs in Misc.
 */
package com.weldevia.autovumobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SQLlite extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "AVAPP";
    /**
     * Any increase makes SQLiteOpenHelper call onUpgrade, which drops every table and its data;
     * the same number is also sent as the DbVer column of each row built by getSubmitData and
     * getRejectedServiceRouteData.
     */
    private static final int DATABASE_VERSION = 151;
    private static final String TABLE_SERVICE_ROUTE = "ServiceRoute";
    private static final String TABLE_DIARY = "Diary";
    private static final String TABLE_CHECKS = "Checks";
    private static final String TABLE_PHOTO = "Photo";
	private static final String TABLE_TASK = "Task";
    private static final String TABLE_VIDEO = "Video";
    private static final String TABLE_MISC = "Misc";
    private static final String TABLE_JOB_HISTORY = "JobHistory";
    private static final String TABLE_MODEL = "Model";
    private static final String TABLE_MAKE = "Make";
    private static final String TABLE_ASSET = "Asset";
    private static final String TABLE_PICKED_PART = "PickedPart";
    private static final String TABLE_JOB_TICKET_FILE = "JobTicketFile";
    private static final String TABLE_MANAGING_AGENT = "ManagingAgent";

    //Task columns
    private static final String KEY_TASK_RECORD_ID = "RecID";
    private static final String KEY_TASK_BOOKED_DATE = "BookedDate";
    /**
     * IsoBookedDate is the sort key in getTasks and the exact-match key in getTodayTaskCount, so
     * it has to be stored in the same string form that AutoVuUtils.getISODate returns or today's
     * count stays at zero.
     */
    private static final String KEY_TASK_ISO_BOOKED_DATE = "IsoBookedDate";
    private static final String KEY_TASK_START_TIME = "StartTime";
    private static final String KEY_TASK_END_TIME = "EndTime";
	private static final String KEY_TASK_BY = "TaskBy";
    private static final String KEY_TASK_SUBJECT = "Subject";
    private static final String KEY_TASK_LOCATION = "Location";
	private static final String KEY_TASK_DESCRIPTION = "Description";
	private static final String KEY_TASK_TELEPHONE = "Telephone";
    //Diary Columns
    private static final String KEY_SH_CNUM = "Cnum";
    /**
     * Jnum is an INTEGER column here, read back with getInt in getJobDetails, while most other
     * Diary fields are TEXT.
     */
    private static final String KEY_SH_JNUM = "Jnum";
    private static final String KEY_SH_SERIAL = "Serial";
    private static final String KEY_SH_COLLECTPARTS = "CollectParts";
    private static final String KEY_SH_LANDLINE = "Landline";
    private static final String KEY_SH_MAIN_CONTRACTOR = "MainContractor";
    private static final String KEY_SH_CONTRACTOR_CONTACT = "ContractorContact";
    private static final String KEY_SH_CONTACT_TEL = "ContactTel";
    private static final String KEY_SH_PRODUCT_REF = "ProductRef";
    private static final String KEY_SH_YOUR_REF = "YourRef";
    /**
     * NShow is the job's own no-show state: addDiaryItem writes "true" or "#", updateNoShow writes
     * "true" or "false". getSubmitData sends this column under the name NoShow instead of the
     * separate submit column of that name.
     */
    private static final String KEY_SH_NO_SHOW = "NShow";
    /**
     * ResendImages holds 0 or 1; when it is non-zero, every photo and video of the job counts as
     * pending in getMediaData and getMediaCount whatever their own send flag says.
     */
    private static final String KEY_SH_RESEND_IMAGES = "ResendImages";
    /**
     * ResendReport holds 0 or 1; when 1, prepareSubmitData copies the job's own report columns
     * into the submit columns before each upload, and resetSyncFlags puts it back to 0.
     */
    private static final String KEY_SH_RESEND_REPORT = "ResendReport";
    private static final String KEY_SH_PRIORITY_LEVEL = "PriorityLevel";
    private static final String KEY_SH_CREATED_BY = "CreatedBy";
    /**
     * Stored as the text "true" or "false"; when "true", areCheckListsComplete requires the fixed
     * set of check lists to be answered before the job can count as complete.
     */
    private static final String KEY_SH_CHECK_LIST_BLOCK = "CheckListBlock";
    /**
     * Stored as the text "true" or "false" by addDiaryItem and turned back into a boolean by
     * equals("true") in getJobDetails.
     */
    private static final String KEY_SH_REQUIRES_PICTURE = "RequiresPicture";
    private static final String KEY_SH_SALES_TYPE = "SalesType";
    private static final String KEY_SH_SALES_PROBABILITY = "SalesProbability";
    private static final String KEY_SH_SALES_CONTRACT_STAGE = "SalesContractStage";
    private static final String KEY_SH_SALES_LEAD_SOURCE = "SalesLeadSource";
    private static final String KEY_SH_SALES_OTHER = "SalesOther";
    private static final String KEY_SH_PROSPECT_REMARKS = "ProspectRemarks";
    /**
     * The five drop, five free-text and five bit fields are stored as name/value pairs; bit values
     * are the text "true" or "false", never 1 or 0.
     */
    private static final String KEY_SH_SALES_CUSTOM_DROP_1_NAME = "SalesCustomDrop1Name";
    private static final String KEY_SH_SALES_CUSTOM_DROP_1_VALUE = "SalesCustomDrop1Value";
    private static final String KEY_SH_SALES_CUSTOM_DROP_2_NAME = "SalesCustomDrop2Name";
    private static final String KEY_SH_SALES_CUSTOM_DROP_2_VALUE = "SalesCustomDrop2Value";
    private static final String KEY_SH_SALES_CUSTOM_DROP_3_NAME = "SalesCustomDrop3Name";
    private static final String KEY_SH_SALES_CUSTOM_DROP_3_VALUE = "SalesCustomDrop3Value";
    private static final String KEY_SH_SALES_CUSTOM_DROP_4_NAME = "SalesCustomDrop4Name";
    private static final String KEY_SH_SALES_CUSTOM_DROP_4_VALUE = "SalesCustomDrop4Value";
    private static final String KEY_SH_SALES_CUSTOM_DROP_5_NAME = "SalesCustomDrop5Name";
    private static final String KEY_SH_SALES_CUSTOM_DROP_5_VALUE = "SalesCustomDrop5Value";
    private static final String KEY_SH_SALES_FREE_TEXT_1_NAME = "SalesFreeText1Name";
    private static final String KEY_SH_SALES_FREE_TEXT_1_VALUE = "SalesFreeText1Value";
    private static final String KEY_SH_SALES_FREE_TEXT_2_NAME = "SalesFreeText2Name";
    private static final String KEY_SH_SALES_FREE_TEXT_2_VALUE = "SalesFreeText2Value";
    private static final String KEY_SH_SALES_FREE_TEXT_3_NAME = "SalesFreeText3Name";
    private static final String KEY_SH_SALES_FREE_TEXT_3_VALUE = "SalesFreeText3Value";
    private static final String KEY_SH_SALES_FREE_TEXT_4_NAME = "SalesFreeText4Name";
    private static final String KEY_SH_SALES_FREE_TEXT_4_VALUE = "SalesFreeText4Value";
    private static final String KEY_SH_SALES_FREE_TEXT_5_NAME = "SalesFreeText5Name";
    private static final String KEY_SH_SALES_FREE_TEXT_5_VALUE = "SalesFreeText5Value";
    private static final String KEY_SH_SALES_CUSTOM_BIT_1_NAME = "SalesCustomBit1Name";
    private static final String KEY_SH_SALES_CUSTOM_BIT_1_VALUE = "SalesCustomBit1Value";
    private static final String KEY_SH_SALES_CUSTOM_BIT_2_NAME = "SalesCustomBit2Name";
    private static final String KEY_SH_SALES_CUSTOM_BIT_2_VALUE = "SalesCustomBit2Value";
    private static final String KEY_SH_SALES_CUSTOM_BIT_3_NAME = "SalesCustomBit3Name";
    private static final String KEY_SH_SALES_CUSTOM_BIT_3_VALUE = "SalesCustomBit3Value";
    private static final String KEY_SH_SALES_CUSTOM_BIT_4_NAME = "SalesCustomBit4Name";
    private static final String KEY_SH_SALES_CUSTOM_BIT_4_VALUE = "SalesCustomBit4Value";
    private static final String KEY_SH_SALES_CUSTOM_BIT_5_NAME = "SalesCustomBit5Name";
    private static final String KEY_SH_SALES_CUSTOM_BIT_5_VALUE = "SalesCustomBit5Value";

    /**
     * OtherRepJob splits Diary into two sets, 1 or 0 from DiaryItem.isOtherRepJob; getAllDiary,
     * doesItemExist and the stale marking in deleteDiaryOutOfDate each work on one set at a time.
     */
    private static final String KEY_SH_OTHER_REP_JOB = "OtherRepJob";
    /**
     * SendSigs is set to 1 by updateSignatures and back to 0 by resetSignatureSyncFlags;
     * getUnsubmittedSignatures returns exactly the rows where it is 1.
     */
    private static final String KEY_SH_SEND_SIGNATURES = "SendSigs";

    private static final String KEY_SH_VATEXEMPT = "VatExempt";
    private static final String KEY_SH_VATEXEMPTION = "VatExemption";
    private static final String KEY_SH_NOTESTOENG = "NotesToEng";
    private static final String KEY_SH_REPREPORT = "RepReport";
    private static final String KEY_SH_PARTSCOLLECTED = "PartsCollected";
    private static final String KEY_SH_REPINITS = "RepInits";
    private static final String KEY_SH_PARTSUSED = "PartsUsed";
    private static final String KEY_SH_FURTHERWORK = "FurtherWork";
    private static final String KEY_SH_MOBILE2 = "Mobile2";
    private static final String KEY_SH_LANDLINE2 = "LandLine2";
    private static final String KEY_SH_LEFTSITE = "LeftSite";
    /**
     * SyncDate holds the sync stamp a job was last written with; deleteDiaryOutOfDate compares it
     * with the Misc SyncDate value to find jobs the latest download did not include.
     */
    private static final String KEY_SH_SYNCDATE = "SyncDate";
    /**
     * Complete is "0" while a job is open and "1" after updateJobStage stage "3"; getAllDiary
     * lists only "0" rows, and updateDiaryItem sets it back to "0" when the job is downloaded
     * again.
     */
    private static final String KEY_SH_COMPLETE = "Complete";
    private static final String KEY_SH_REVISIT = "ReVisit";
    private static final String KEY_SH_WORKING = "Working";
    private static final String KEY_SH_REPNAME = "RepName";
    /**
     * DeleteAfter is NULL for a live job, or an epoch-millisecond time after which
     * deleteDiaryOutOfDate removes the row. Any non-NULL value also hides the row from getAllDiary
     * and from the three job-id lookups at the end of the class.
     */
    private static final String KEY_SH_DELETEAFTER = "DeleteAfter";
    private static final String KEY_SH_MOBILE = "Mobile";
    private static final String KEY_SH_OUTOFHOURS = "OutOfHours";
    private static final String KEY_SH_PAYMENTS = "Payments";
    private static final String KEY_SH_JOBREPNAME = "JobRepName";
    private static final String KEY_SH_JOBREPID = "JobRepID";
    private static final String KEY_SH_EXPGTEE = "ExpGtee";
    private static final String KEY_SH_LAT = "Lat";
    private static final String KEY_SH_LNG = "Lng";
    /**
     * Same column name as KEY_TASK_ISO_BOOKED_DATE but in the Diary table; getAllDiary sorts on
     * it, hasBookedDateChanged compares it and deleteDiaryOutOfDate deletes by it as a string.
     */
    private static final String KEY_SH_ISOBOOKED = "IsoBookedDate";
    private static final String KEY_SH_JOBORDER = "JobOrder";
    private static final String KEY_SH_JOBTEXT = "JobText";
    private static final String KEY_SH_JOBNAME = "JobName";
    private static final String KEY_SH_BOOKED = "BookedDate";
    private static final String KEY_SH_END = "EndTime";
    private static final String KEY_SH_START = "StartTime";
    private static final String KEY_SH_CONTRACTCOLOUR = "ContractColour";
    private static final String KEY_SH_CONTRACTNAME = "ContractName";
    private static final String KEY_SH_PCODE = "Pcode";
    /**
     * Defaults to "No" and becomes "Yes" through updateBeenSeen; getAllDiary passes it through
     * unchanged.
     */
    private static final String KEY_SH_BEENVIEWED = "BeenViewed";
    private static final String KEY_SH_CONFIRMED = "Confirmed";
    private static final String KEY_SH_SHORTNAME = "ShortName";
    /**
     * ThumbsUpCount holds the accept state as text: "0" unanswered, "1" accepted by updateAccept,
     * "2" rejected by updateReject. getAllDiary turns "1" into an accepted flag so accepted jobs
     * sort ahead of others with the same date and JobOrder.
     */
    private static final String KEY_SH_THUMB = "ThumbsUpCount";
    private static final String KEY_SH_MODEL = "Model";
    private static final String KEY_SH_MODEL_ID = "MODid";
    private static final String KEY_SH_TAG = "Tag";
    private static final String KEY_SH_MAKE = "Make";
    private static final String KEY_SH_MAKE_ID = "MAKid";
    /**
     * Travelling, OnSite and LeftSite default to the sentinel "1900.01.01" until updateJobStage
     * stamps them with a UTC time; updateDiaryItem writes the sentinel back when the booked date
     * moves.
     */
    private static final String KEY_SH_TRAVELLING = "Travelling";
    private static final String KEY_SH_ONSITE = "OnSite";
    private static final String KEY_SH_ADDR = "Address";
    private static final String KEY_SH_NAME = "Customer";
    private static final String KEY_SH_JOBTYPE = "JobType";
    /**
     * ServBID identifies a booking. A row can hold "-" followed by its ServAID instead of a real
     * ServBID; addDiaryItem looks rows up that way, and getMediaData holds back media for any
     * ServBID starting with "-".
     */
    private static final String KEY_SH_SERVBID = "ServBID";
    private static final String KEY_SH_SERVAID = "ServAID";
    private static final String KEY_SH_SITE_RISKS = "SiteRisks";

    //Misc Columns
    private static final String KEY_ITEMNAME = "ItemName";
    private static final String KEY_ITEMVAL = "ItemVal";

    //Checks Columns
    private static final String KEY_CHECKLISTTYPE = "ListType";
    private static final String KEY_CHECKSERVB = "CheckServB";
    private static final String KEY_CHECKDESCRIPTION = "CheckDescription";
    /**
     * Defaults to "0"; isCheckListComplete treats a check with status "0" and no remarks as
     * unanswered.
     */
    private static final String KEY_CHECKTOGGLESTATUS = "CheckToggleStatus";
    private static final String KEY_CHECKREMARKS = "CheckRemarks";
    private static final String KEY_CHECKSORT = "SortOrder";
    /**
     * SendFlag is "1" when a check has something to upload (the column default for new rows, and
     * the value setCheckToggleItem and setCheckRemarks write) and "#" once resetSyncFlags clears
     * it.
     */
    private static final String KEY_CHECKSENDFLAG = "SendFlag";
    private static final String KEY_CHECKFIELDID = "FieldID";
    private static final String KEY_CHECKTOG2 = "SecTog";
    private static final String KEY_CHECKFIELD2 = "SecField";
    /**
     * Visible is 0 for checks missing from the latest addCheckItems batch; getCheckList,
     * getCheckListCount and getCheckListData all filter on 1, so hidden checks keep their answers
     * but are not shown, counted or sent.
     */
    private static final String KEY_CHECKVISIBLE = "Visible";
    private static final String KEY_CHECKISODATE = "IsoDate";

    //Photo Columns
    private static final String KEY_PH_JOB_ID = "JobID";
    private static final String KEY_PH_DATA = "Data";
    /**
     * Photos never get a thumbnail (insertPhoto passes null), so getAllMedia falls back to the
     * full data for them through IFNULL.
     */
    private static final String KEY_PH_THUMBNAIL = "Thumbnail";
    private static final String KEY_PH_JOBTYPE = "JobType";
    /**
     * Media send flag: "1" after insertMedia, "2" once getMediaData has picked the item for
     * upload, and "#" after resetImageSyncFlags or resetVideoSyncFlags; the column default is also
     * "#".
     */
    private static final String KEY_PH_SENDFLAG = "SendFlag";
    private static final String KEY_PH_ISODATE = "IsoDate";
    
    //History columns
    private static final String KEY_HISTORY_SERVAID = "ServAID";
    private static final String KEY_HISTORY_BOOKSTART = "BookStart";
    private static final String KEY_HISTORY_BOOKEND = "BookEnd";
    private static final String KEY_HISTORY_COMPLETE = "Complete";
    private static final String KEY_HISTORY_COMPLETION_REPORT = "CompletionReport";
    private static final String KEY_HISTORY_DURATION = "Duration";
    private static final String KEY_HISTORY_JOB_NAME = "JobName";
    private static final String KEY_HISTORY_JOB_TEXT = "JobText";
    private static final String KEY_HISTORY_REF = "Ref";
    private static final String KEY_HISTORY_REPS = "Reps";
    private static final String KEY_HISTORY_TIME = "Time";
    private static final String KEY_HISTORY_AUTH_SERV_DUE = "AuthServDue";
    private static final String KEY_HISTORY_TICKET_BOOKED = "TicketBooked";
    
    // Shared column names
    private static final String KEY_ID = "ID";
    private static final String KEY_NAME = "Customer";
    private static final String KEY_SERVAID = "ServAID";
    private static final String KEY_SERVBID = "ServBID";
    private static final String KEY_JOBTYPE = "JobType";
    private static final String KEY_JOBCAT = "JobCat";
    
    // Service Route Columns
    private static final String KEY_ROUTE_ADDRESS = "Address";
	private static final String KEY_ROUTE_AGE = "Age";
	private static final String KEY_ROUTE_CONTRACT_COLOUR = "ContractColour";
	private static final String KEY_ROUTE_CONTRACT_NAME = "ContractName";
	private static final String KEY_ROUTE_CONTRACTOR_CONTACT = "ContractorContact";
    private static final String KEY_ROUTE_CONTACT_TEL = "ContactTel";
	private static final String KEY_ROUTE_CUSTOMER = "Customer";
	private static final String KEY_ROUTE_DATE_FORMAT = "DateFormat";
	private static final String KEY_ROUTE_DUE_DATE = "DueDate";
	private static final String KEY_ROUTE_EXP_GTEE = "ExpGtee";
	private static final String KEY_ROUTE_ISO_DUE_DATE = "IsoDueDate";
	private static final String KEY_ROUTE_JOB_NAME = "JobName";
	private static final String KEY_ROUTE_JOB_REP_ID = "RepId";
	private static final String KEY_ROUTE_JOB_TEXT = "JobText";
    private static final String KEY_ROUTE_JOB_TYPE = "JobType";
    private static final String KEY_ROUTE_JOB_CAT = "JobCat";
    private static final String KEY_ROUTE_LANDLINE = "Landline";
	private static final String KEY_ROUTE_LANDLINE2 = "Landline2";
	private static final String KEY_ROUTE_LAT = "Lat";
	private static final String KEY_ROUTE_LNG = "Lng";
	private static final String KEY_ROUTE_LOLER_FREQUENCY = "LolerFrequency";
	private static final String KEY_ROUTE_LOLER_NOTES = "LolerNotes";
	private static final String KEY_ROUTE_MAIN_CONTRACTOR = "MainContractor";
	private static final String KEY_ROUTE_MAKE = "Make";
	private static final String KEY_ROUTE_MAKE_ID = "MakeID";
	private static final String KEY_ROUTE_MOBILE = "Mobile";
	private static final String KEY_ROUTE_MOBILE2 = "Mobile2";
	private static final String KEY_ROUTE_MODEL = "Model";
	private static final String KEY_ROUTE_MODEL_ID = "ModelID";
	private static final String KEY_ROUTE_PCODE = "Pcode";
	private static final String KEY_ROUTE_PRODUCT_REF = "ProductRef";
	private static final String KEY_ROUTE_REF = "Ref";
	private static final String KEY_ROUTE_JNUM = "Jnum";
	/**
	 * REJst is the same column name as KEY_SUBMIT_REJECT_REASON, so a rejected route row and a
	 * Diary row carry the reason under one JSON key; '#' means no rejection is waiting to be sent.
	 */
	private static final String KEY_ROUTE_REJECT_STRING = "REJst";
    private static final String KEY_ROUTE_SERIAL = "Serial";
	private static final String KEY_ROUTE_SERVAID = "ServAID";
	private static final String KEY_ROUTE_SERVBID = "ServBID";
	private static final String KEY_ROUTE_SITE_RISKS = "SiteRisks";
	private static final String KEY_ROUTE_SURNAME = "Surname";
	private static final String KEY_ROUTE_SWL = "SWL";
	private static final String KEY_ROUTE_TAG = "Tag";
	private static final String KEY_ROUTE_TIMELINE_DATE = "TimelineDate";
	private static final String KEY_ROUTE_TIMELINE_TEXT = "TimelineText";
	private static final String KEY_ROUTE_WARRANTY_STATUS = "WarrantyStatus";
	private static final String KEY_ROUTE_YOUR_REF = "YourRef";
	/**
	 * Distance is REAL with default -1 and is the sort key for SortOrder.DISTANCE in
	 * getServiceRoute.
	 */
	private static final String KEY_ROUTE_DISTANCE = "Distance";
	/**
	 * JobPool is 1 or 0 and splits the route into two lists that setServiceRoute replaces and
	 * getServiceRoute reads independently of each other.
	 */
	private static final String KEY_ROUTE_JOB_POOL = "JobPool";

    /**
     * Make ID 1 is reserved for the "Not Set" entry that getMakes and getModels add in code;
     * updateMakeAndModel stores an empty name for it.
     */
    private static final String KEY_MAKE_ID = "ID";
    private static final String KEY_MAKE_NAME = "Name";
    private static final String KEY_MODEL_ID = "ID";
    private static final String KEY_MODEL_NAME = "Name";
    private static final String KEY_MODEL_MAKE_ID = "MakeID";

    /**
     * RowID is the server-supplied primary key that PickedPart.AssetID references; the separate ID
     * column is what getPickedParts sends as the part ID.
     */
    private static final String KEY_ASSET_ROW_ID = "RowID";
    private static final String KEY_ASSET_ID = "ID";
    private static final String KEY_ASSET_ASSET_ID = "AssetID";
    private static final String KEY_ASSET_NAME = "Name";
    private static final String KEY_ASSET_SERIAL_NO = "SerialNo";
    private static final String KEY_ASSET_RETAIL_PRICE = "RetailPrice";
    private static final String KEY_ASSET_MANUFACTURER_REF = "ManufacturerRef";
    private static final String KEY_ASSET_SUPPLIER_REF = "SupplierRef";
    private static final String KEY_ASSET_YOUR_REF = "YourRef";
    private static final String KEY_ASSET_MODEL_ID = "ModelID";
    private static final String KEY_ASSET_VAN_STOCK = "VanStock";

    private static final String KEY_PICKED_PART_ID = "ID";
    private static final String KEY_PICKED_PART_JOB_ID = "JobID";
    private static final String KEY_PICKED_PART_ASSET_ID = "AssetID";
    private static final String KEY_PICKED_PART_QUANTITY = "Quantity";

    private static final String KEY_FILE_NAME = "FileName";
    private static final String KEY_FILE_URL = "FileURL";
    private static final String KEY_FILE_PRODUCT_REF = "ProductRef";
    private static final String KEY_FILE_SERVAID = "ServAID";

    private static final String KEY_DOC_ID = "DocID";
    private static final String KEY_AUTH_CODE_ID = "AuthCodeID";
    private static final String KEY_AUTH_CODE = "AuthCode";

    //SUBMIT Data Items
    private static final String KEY_SUBMIT_RESETMOBILE = "RESET";
    private static final String KEY_SUBMIT_NO_SHOW = "NoShow";
    private static final String KEY_SUBMIT_NO_SHOW_REPORT = "NoShowReport";
    private static final String KEY_SUBMIT_OUTOFHOURS = "OUThr";
    /**
     * Signature dates: updateSignatures sets them when a signature image is given, and
     * updateAccept resets both to "#", which the signature-required lookups read as not yet
     * signed.
     */
    private static final String KEY_SUBMIT_CUSTSIGNDATE = "CSDat";
    private static final String KEY_SUBMIT_REPSIGNDATE = "RPDat";
    private static final String KEY_SUBMIT_CUSTNAME = "NMCst";
    /**
     * Signature images are BLOBs with NULL default; updateAccept clears both so a newly accepted
     * job has to be signed again.
     */
    private static final String KEY_SUBMIT_REPSIGN = "SGRep";
    private static final String KEY_SUBMIT_CUSTSIGN = "SGCst";
    private static final String KEY_SUBMIT_REVISIT = "RPRev";
    private static final String KEY_SUBMIT_WORKING = "RPWkg";
    private static final String KEY_SUBMIT_PARTS_USED = "RPPrt";
    private static final String KEY_SUBMIT_FURTHER_WORK = "FurtherWorks";
    private static final String KEY_SUBMIT_REP_REPORT = "RPRpt";
    private static final String KEY_SUBMIT_SERIAL = "SERia";
    private static final String KEY_SUBMIT_MANUFACTURE_DATE = "ManufactureDate";
    private static final String KEY_SUBMIT_VATEXEMPTION = "VATex";
    private static final String KEY_SUBMIT_SWL = "SWL";
    private static final String KEY_SUBMIT_PAYMENTS = "PAYmt";
    private static final String KEY_SUBMIT_REJECT_REASON = "REJst";
    private static final String KEY_SUBMIT_PRODUCT_UPDATE = "PRDup";
    private static final String KEY_SUBMIT_CHECKS = "CHKsv";
    private static final String KEY_SUBMIT_TIMEKEEPING = "TIMkp";
    private static final String KEY_SUBMIT_IMAGE = "IMAge";
    private static final String KEY_SUBMIT_VIDEO = "VIDeo";

    /**
     * ARTyp is "1" for accept and "2" for reject, with ARVal holding the UTC time of the answer;
     * getSubmitData includes any row whose ARTyp is not '#'.
     */
    private static final String KEY_SUBMIT_ACCEPTREJECT_TYPE = "ARTyp";
    private static final String KEY_SUBMIT_ACCEPTREJECT_VAL = "ARVal";
    /**
     * JBTyp is the last job stage written by updateJobStage ("1", "2" or "3") and JBVal its UTC
     * time; a row is sent while JBVal differs from '#'.
     */
    private static final String KEY_SUBMIT_JOBSTAGE_TYPE = "JBTyp";
    private static final String KEY_SUBMIT_JOBSTAGE_VAL = "JBVal";

    // Diary Table Create Statement
    private static final String CREATE_TABLE_DIARY = "CREATE TABLE "
            + TABLE_DIARY + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_SH_SERVBID + " TEXT DEFAULT '', "
            + KEY_SH_SERVAID + " TEXT DEFAULT '', " + KEY_SH_JOBTYPE + " TEXT DEFAULT '', " +
			KEY_ROUTE_JOB_CAT + " TEXT DEFAULT '', " + KEY_SH_NAME + " TEXT DEFAULT '', " + KEY_SH_ADDR + " TEXT DEFAULT '', "
            + KEY_SH_START + " TEXT DEFAULT '', " + KEY_SH_END + " TEXT DEFAULT '', " + KEY_SH_BOOKED + " TEXT DEFAULT '', "
            + KEY_SH_JOBNAME + " TEXT DEFAULT '', " + KEY_SH_THUMB + " TEXT DEFAULT '0', " + KEY_SH_JOBTEXT + " TEXT DEFAULT '', "
            + KEY_SH_JOBORDER + " TEXT DEFAULT '', " + KEY_SH_PCODE + " TEXT DEFAULT '', " + KEY_SH_ISOBOOKED + " TEXT DEFAULT '', "
            + KEY_SH_SYNCDATE + " TEXT DEFAULT '', " + KEY_SH_DELETEAFTER + " LONG DEFAULT NULL, " + KEY_SH_BEENVIEWED + " TEXT DEFAULT 'No', " + KEY_SH_TRAVELLING + " TEXT DEFAULT '1900.01.01', " + KEY_SH_ONSITE + " TEXT DEFAULT '1900.01.01', "
            + KEY_SH_LEFTSITE + " TEXT DEFAULT '1900.01.01', " + KEY_SH_CONTRACTNAME + " TEXT DEFAULT '', " + KEY_SH_CONTRACTCOLOUR + " TEXT DEFAULT '', " + KEY_SH_COMPLETE + " TEXT DEFAULT '0', "
            + KEY_SH_NOTESTOENG + " TEXT DEFAULT '', " + KEY_SH_REPREPORT + " TEXT DEFAULT '', " + KEY_SH_REPINITS + " TEXT DEFAULT '', " + KEY_SH_PARTSUSED + " TEXT DEFAULT '', "
            + KEY_SH_FURTHERWORK + " TEXT DEFAULT '', " + KEY_SH_REVISIT + " TEXT DEFAULT '', " + KEY_SH_WORKING + " TEXT DEFAULT '', " + KEY_SH_REPNAME + " TEXT DEFAULT '', " + KEY_SH_LANDLINE + " TEXT DEFAULT '', "
            + KEY_SH_MOBILE + " TEXT DEFAULT '', " + KEY_SH_JOBREPID + " TEXT DEFAULT '', " + KEY_SH_JOBREPNAME + " TEXT DEFAULT '', " + KEY_SH_EXPGTEE + " TEXT DEFAULT '', "
            + KEY_SH_LAT + " TEXT DEFAULT '', " + KEY_SH_LNG + " TEXT DEFAULT '', " + KEY_SH_TAG + " TEXT DEFAULT '', " + KEY_SH_MAKE + " TEXT DEFAULT '', " + KEY_SH_MAKE_ID + " INTEGER DEFAULT 0, "
            + KEY_SH_MODEL + " TEXT DEFAULT '', " + KEY_SH_MODEL_ID + " INTEGER DEFAULT 0, " + KEY_SH_SHORTNAME + " TEXT DEFAULT '', " + KEY_SH_CONFIRMED + " TEXT DEFAULT '', "
            + KEY_SH_CNUM + " TEXT DEFAULT '', " + KEY_SH_JNUM + " INTEGER DEFAULT 0, " + KEY_SH_SERIAL + " TEXT DEFAULT '', " + KEY_SH_VATEXEMPTION + " TEXT DEFAULT '', " + KEY_SH_VATEXEMPT + " TEXT DEFAULT '', "
            + KEY_SH_COLLECTPARTS + " TEXT DEFAULT '', " + KEY_SH_PARTSCOLLECTED + " TEXT DEFAULT '', " + KEY_SH_MOBILE2 + " TEXT DEFAULT '', " + KEY_SH_LANDLINE2 + " TEXT DEFAULT '', "
            + KEY_SH_OUTOFHOURS + " TEXT DEFAULT '', " + KEY_SH_PAYMENTS + " TEXT DEFAULT '', " + KEY_SH_SITE_RISKS + " TEXT DEFAULT '', " + KEY_SH_MAIN_CONTRACTOR + " TEXT DEFAULT '', " + KEY_SH_CONTRACTOR_CONTACT + " TEXT DEFAULT '', "
            + KEY_SH_CONTACT_TEL + " TEXT DEFAULT '', " + KEY_SH_PRODUCT_REF + " TEXT DEFAULT '', " + KEY_SH_YOUR_REF + " TEXT DEFAULT '', " + KEY_SH_NO_SHOW + " TEXT DEFAULT '', " + KEY_SH_PRIORITY_LEVEL + " TEXT DEFAULT '', "
            + KEY_SH_CREATED_BY + " TEXT DEFAULT '', " + KEY_SH_CHECK_LIST_BLOCK + " TEXT DEFAULT '', " + KEY_SH_REQUIRES_PICTURE + " TEXT DEFAULT '', "
            + KEY_SH_SALES_TYPE + " TEXT DEFAULT '', " + KEY_SH_SALES_PROBABILITY + " TEXT DEFAULT '', " + KEY_SH_SALES_CONTRACT_STAGE + " TEXT DEFAULT '', "
            + KEY_SH_SALES_LEAD_SOURCE + " TEXT DEFAULT '', " + KEY_SH_SALES_OTHER + " TEXT DEFAULT '', " + KEY_SH_PROSPECT_REMARKS + " TEXT DEFAULT '', "
            + KEY_SH_SALES_CUSTOM_DROP_1_NAME + " TEXT DEFAULT '', " + KEY_SH_SALES_CUSTOM_DROP_1_VALUE + " TEXT DEFAULT '', " + KEY_SH_SALES_CUSTOM_DROP_2_NAME + " TEXT DEFAULT '', " + KEY_SH_SALES_CUSTOM_DROP_2_VALUE + " TEXT DEFAULT '', "
            + KEY_SH_SALES_CUSTOM_DROP_3_NAME + " TEXT DEFAULT '', " + KEY_SH_SALES_CUSTOM_DROP_3_VALUE + " TEXT DEFAULT '', " + KEY_SH_SALES_CUSTOM_DROP_4_NAME + " TEXT DEFAULT '', " + KEY_SH_SALES_CUSTOM_DROP_4_VALUE + " TEXT DEFAULT '', "
            + KEY_SH_SALES_CUSTOM_DROP_5_NAME + " TEXT DEFAULT '', " + KEY_SH_SALES_CUSTOM_DROP_5_VALUE + " TEXT DEFAULT '', "
            + KEY_SH_SALES_FREE_TEXT_1_NAME + " TEXT DEFAULT '', " + KEY_SH_SALES_FREE_TEXT_1_VALUE + " TEXT DEFAULT '', "
            + KEY_SH_SALES_FREE_TEXT_2_NAME + " TEXT DEFAULT '', " + KEY_SH_SALES_FREE_TEXT_2_VALUE + " TEXT DEFAULT '', "
            + KEY_SH_SALES_FREE_TEXT_3_NAME + " TEXT DEFAULT '', " + KEY_SH_SALES_FREE_TEXT_3_VALUE + " TEXT DEFAULT '', "
            + KEY_SH_SALES_FREE_TEXT_4_NAME + " TEXT DEFAULT '', " + KEY_SH_SALES_FREE_TEXT_4_VALUE + " TEXT DEFAULT '', "
            + KEY_SH_SALES_FREE_TEXT_5_NAME + " TEXT DEFAULT '', " + KEY_SH_SALES_FREE_TEXT_5_VALUE + " TEXT DEFAULT '', "
            + KEY_SH_SALES_CUSTOM_BIT_1_NAME + " TEXT DEFAULT '', " + KEY_SH_SALES_CUSTOM_BIT_1_VALUE + " TEXT DEFAULT '', "
            + KEY_SH_SALES_CUSTOM_BIT_2_NAME + " TEXT DEFAULT '', " + KEY_SH_SALES_CUSTOM_BIT_2_VALUE + " TEXT DEFAULT '', "
            + KEY_SH_SALES_CUSTOM_BIT_3_NAME + " TEXT DEFAULT '', " + KEY_SH_SALES_CUSTOM_BIT_3_VALUE + " TEXT DEFAULT '', "
            + KEY_SH_SALES_CUSTOM_BIT_4_NAME + " TEXT DEFAULT '', " + KEY_SH_SALES_CUSTOM_BIT_4_VALUE + " TEXT DEFAULT '', "
            + KEY_SH_SALES_CUSTOM_BIT_5_NAME + " TEXT DEFAULT '', " + KEY_SH_SALES_CUSTOM_BIT_5_VALUE + " TEXT DEFAULT '', "
            + KEY_SH_RESEND_IMAGES + " INTEGER DEFAULT 0, " + KEY_SH_RESEND_REPORT + " INTEGER DEFAULT 0, " + KEY_SH_OTHER_REP_JOB + " INTEGER DEFAULT 0, "
            + KEY_SH_SEND_SIGNATURES + " INTEGER DEFAULT 0, "
            + KEY_SUBMIT_OUTOFHOURS + " TEXT DEFAULT '#', " + KEY_SUBMIT_NO_SHOW + " TEXT DEFAULT '#', "
            + KEY_SUBMIT_NO_SHOW_REPORT + " TEXT DEFAULT '#', " + KEY_SUBMIT_PAYMENTS + " TEXT DEFAULT '#', " + KEY_SUBMIT_TIMEKEEPING + " TEXT DEFAULT '#', "
            + KEY_SUBMIT_CUSTSIGNDATE + " TEXT DEFAULT '#', " + KEY_SUBMIT_REPSIGNDATE + " TEXT DEFAULT '#', "
            + KEY_SUBMIT_CUSTNAME + " TEXT DEFAULT '#', " + KEY_SUBMIT_REPSIGN + " BLOB DEFAULT NULL, " + KEY_SUBMIT_CUSTSIGN + " BLOB DEFAULT NULL, "
            + KEY_SUBMIT_RESETMOBILE + " TEXT DEFAULT '#', " + KEY_SUBMIT_REVISIT + " TEXT DEFAULT '#', " + KEY_SUBMIT_WORKING + " TEXT DEFAULT '#', "
            + KEY_SUBMIT_PARTS_USED + " TEXT DEFAULT '#', " + KEY_SUBMIT_FURTHER_WORK + " TEXT DEFAULT '#', "
            + KEY_SUBMIT_REP_REPORT + " TEXT DEFAULT '#', " + KEY_SUBMIT_SERIAL + " TEXT DEFAULT '#', "
            + KEY_SUBMIT_VATEXEMPTION + " TEXT DEFAULT '#', " + KEY_SUBMIT_JOBSTAGE_VAL + " TEXT DEFAULT '#', "
            + KEY_SUBMIT_JOBSTAGE_TYPE + " TEXT DEFAULT '#', " + KEY_SUBMIT_ACCEPTREJECT_VAL + " TEXT DEFAULT '#', "
            + KEY_SUBMIT_ACCEPTREJECT_TYPE + " TEXT DEFAULT '#', " + KEY_SUBMIT_CHECKS + " TEXT DEFAULT '#', "
            + KEY_SUBMIT_IMAGE + " TEXT DEFAULT '#', " + KEY_SUBMIT_VIDEO + " TEXT DEFAULT '#', " + KEY_SUBMIT_SWL + " TEXT DEFAULT '#', "
            + KEY_SUBMIT_MANUFACTURE_DATE + " TEXT DEFAULT '#', " + KEY_SUBMIT_REJECT_REASON + " TEXT DEFAULT '#', " + KEY_SUBMIT_PRODUCT_UPDATE + " TEXT DEFAULT '#') ";

    // Checks Table Create Statement
    private static final String CREATE_TABLE_CHECKS = "CREATE TABLE "
            + TABLE_CHECKS + "(" + KEY_CHECKLISTTYPE + " TEXT DEFAULT '', " + KEY_CHECKSERVB + " TEXT DEFAULT '', "
            + KEY_CHECKDESCRIPTION + " TEXT DEFAULT '', " + KEY_CHECKTOGGLESTATUS + " TEXT DEFAULT '0', "
            + KEY_CHECKREMARKS + " TEXT DEFAULT '', " + KEY_CHECKFIELDID + " TEXT DEFAULT '', " + KEY_CHECKTOG2 + " TEXT DEFAULT '', " + KEY_CHECKFIELD2 + " TEXT DEFAULT '', " + KEY_CHECKSENDFLAG + " TEXT DEFAULT '1', " + KEY_CHECKISODATE + " TEXT DEFAULT '', " + KEY_CHECKSORT + " TEXT DEFAULT '', " + KEY_CHECKVISIBLE + " INTEGER DEFAULT 1, " +
            "PRIMARY KEY (" + KEY_CHECKLISTTYPE + ", " + KEY_CHECKSERVB + ", " + KEY_CHECKFIELDID + "))";
    
    // Photo Table Create Statement
    private static final String CREATE_TABLE_PHOTO = "CREATE TABLE "
            + TABLE_PHOTO + "(" + KEY_PH_JOB_ID + " INTEGER NOT NULL REFERENCES " + TABLE_DIARY + "(" + KEY_ID + ") ON DELETE CASCADE, " + KEY_PH_DATA + " BLOB DEFAULT NULL, " + KEY_PH_THUMBNAIL + " BLOB DEFAULT NULL, " + KEY_PH_JOBTYPE + " TEXT DEFAULT '0', " + KEY_PH_SENDFLAG + " TEXT DEFAULT '#', " + KEY_PH_ISODATE + " TEXT DEFAULT '') ";

    // Video Table Create Statement
    private static final String CREATE_TABLE_VIDEO = "CREATE TABLE "
            + TABLE_VIDEO + "(" + KEY_PH_JOB_ID + " INTEGER NOT NULL REFERENCES " + TABLE_DIARY + "(" + KEY_ID + ") ON DELETE CASCADE, " + KEY_PH_DATA + " BLOB DEFAULT NULL, " + KEY_PH_THUMBNAIL + " BLOB DEFAULT NULL, " + KEY_PH_JOBTYPE + " TEXT DEFAULT '0', " + KEY_PH_SENDFLAG + " TEXT DEFAULT '#', " + KEY_PH_ISODATE + " TEXT DEFAULT '') ";

    // Misc Table Create Statement
    private static final String CREATE_TABLE_MISC = "CREATE TABLE "
            + TABLE_MISC + "(" + KEY_ITEMNAME + " TEXT PRIMARY KEY," + KEY_ITEMVAL + " TEXT DEFAULT '') ";
    
    // History Table Create Statement
    private static final String CREATE_TABLE_HISTORY = "CREATE TABLE "
            + TABLE_JOB_HISTORY + "(" + KEY_HISTORY_SERVAID + " TEXT DEFAULT '', " + KEY_HISTORY_BOOKSTART + " TEXT DEFAULT '', " + KEY_HISTORY_BOOKEND + " TEXT DEFAULT '', "
    		+ KEY_HISTORY_COMPLETE + " TEXT DEFAULT '', " + KEY_HISTORY_COMPLETION_REPORT + " TEXT DEFAULT '', " + KEY_HISTORY_DURATION + " INTEGER, "
    		+ KEY_HISTORY_JOB_NAME + " TEXT DEFAULT '', " + KEY_HISTORY_JOB_TEXT + " TEXT DEFAULT '', " + KEY_HISTORY_REF + " INTEGER, "
    		+ KEY_HISTORY_REPS + " TEXT DEFAULT '', " + KEY_HISTORY_TIME + " TEXT DEFAULT '', " + KEY_HISTORY_AUTH_SERV_DUE + " TEXT DEFAULT '', "
    		+ KEY_HISTORY_TICKET_BOOKED + " TEXT DEFAULT '') ";
    
    // Service Route Create Statement
    private static final String CREATE_TABLE_SERVICE_ROUTE = "CREATE TABLE "
    		+ TABLE_SERVICE_ROUTE + "(" + KEY_ROUTE_ADDRESS + " TEXT DEFAULT '', "
    		+ KEY_ROUTE_AGE + " INTEGER, "
    		+ KEY_ROUTE_CONTRACT_COLOUR + " TEXT DEFAULT '', "
    		+ KEY_ROUTE_CONTRACT_NAME + " TEXT DEFAULT '', "
    		+ KEY_ROUTE_CONTRACTOR_CONTACT + " TEXT DEFAULT '', "
            + KEY_ROUTE_CONTACT_TEL + " TEXT DEFAULT '', "
    		+ KEY_ROUTE_CUSTOMER + " TEXT DEFAULT '', "
    		+ KEY_ROUTE_DATE_FORMAT + " TEXT DEFAULT '', "
    		+ KEY_ROUTE_DUE_DATE + " TEXT DEFAULT '', "
    		+ KEY_ROUTE_EXP_GTEE + " TEXT DEFAULT '', "
			+ KEY_ROUTE_ISO_DUE_DATE + " TEXT DEFAULT '', "
			+ KEY_ROUTE_JOB_NAME + " TEXT DEFAULT '', "
			+ KEY_ROUTE_JOB_REP_ID + " INTEGER, "
			+ KEY_ROUTE_JOB_TEXT + " TEXT DEFAULT '', "
			+ KEY_ROUTE_JOB_TYPE + " INTEGER, "
            + KEY_ROUTE_JOB_CAT + " TEXT DEFAULT '', "
            + KEY_ROUTE_LANDLINE + " TEXT DEFAULT '', "
			+ KEY_ROUTE_LANDLINE2 + " TEXT DEFAULT '', "
			+ KEY_ROUTE_LAT + " REAL, "
			+ KEY_ROUTE_LNG + " REAL, "
			+ KEY_ROUTE_LOLER_FREQUENCY + " INTEGER, "
			+ KEY_ROUTE_LOLER_NOTES + " TEXT DEFAULT '', "
			+ KEY_ROUTE_MAIN_CONTRACTOR + " TEXT DEFAULT '', "
			+ KEY_ROUTE_MAKE + " TEXT DEFAULT '', "
			+ KEY_ROUTE_MAKE_ID + " INTEGER DEFAULT 0, "
			+ KEY_ROUTE_MOBILE + " TEXT DEFAULT '', "
			+ KEY_ROUTE_MOBILE2 + " TEXT DEFAULT '', "
			+ KEY_ROUTE_MODEL + " TEXT DEFAULT '', "
			+ KEY_ROUTE_MODEL_ID + " INTEGER DEFAULT 0, "
			+ KEY_ROUTE_PCODE + " TEXT DEFAULT '', "
			+ KEY_ROUTE_PRODUCT_REF + " INTEGER, "
			+ KEY_ROUTE_REF + " INTEGER, "
			+ KEY_ROUTE_JNUM + " INTEGER, "
			+ KEY_ROUTE_REJECT_STRING + " TEXT DEFAULT '', "
            + KEY_ROUTE_SERIAL + " TEXT DEFAULT '', "
			+ KEY_ROUTE_SERVAID + " TEXT DEFAULT '', "
			+ KEY_ROUTE_SERVBID + " TEXT DEFAULT '', "
			+ KEY_ROUTE_SITE_RISKS + " TEXT DEFAULT '', "
			+ KEY_ROUTE_SURNAME + " TEXT DEFAULT '', "
			+ KEY_ROUTE_SWL + " TEXT DEFAULT '', "
			+ KEY_ROUTE_TAG + " TEXT DEFAULT '', "
			+ KEY_ROUTE_TIMELINE_DATE + " TEXT DEFAULT '', "
			+ KEY_ROUTE_TIMELINE_TEXT + " TEXT DEFAULT '', "
			+ KEY_ROUTE_WARRANTY_STATUS + " INTEGER, "
			+ KEY_ROUTE_YOUR_REF + " TEXT DEFAULT '', "
			+ KEY_ROUTE_DISTANCE + " REAL DEFAULT -1, "
			+ KEY_ROUTE_JOB_POOL + " INTEGER DEFAULT 0)";

    // Makes Table Create Statement
    private static final String CREATE_TABLE_MAKE = "CREATE TABLE "
            + TABLE_MAKE + "(" + KEY_MAKE_NAME + " TEXT DEFAULT '', "
            + KEY_MAKE_ID + " INTEGER DEFAULT 0) ";

    //Model Table Create Statement
    private static final String CREATE_TABLE_MODEL = "CREATE TABLE "
    		+ TABLE_MODEL + "(" + KEY_MODEL_NAME + " TEXT DEFAULT '', "
    		+ KEY_MODEL_ID + " TEXT DEFAULT 0, "
			+ KEY_MODEL_MAKE_ID + " INTEGER NOT NULL REFERENCES " + TABLE_MAKE + "(" + KEY_MAKE_ID + ") ON DELETE CASCADE)";

    //Task Table Create Statement
    private static final String CREATE_TABLE_TASK = "CREATE TABLE "
    		+ TABLE_TASK + "(" + KEY_TASK_RECORD_ID + " INTEGER PRIMARY KEY, "
    		+ KEY_TASK_BOOKED_DATE + " TEXT DEFAULT '', "
    		+ KEY_TASK_ISO_BOOKED_DATE + " TEXT DEFAULT '', "
    		+ KEY_TASK_START_TIME + " TEXT DEFAULT '', "
    		+ KEY_TASK_END_TIME + " TEXT DEFAULT '', "
			+ KEY_TASK_BY + " TEXT DEFAULT '', "
    		+ KEY_TASK_SUBJECT + " TEXT DEFAULT '', "
    		+ KEY_TASK_LOCATION + " TEXT DEFAULT '', "
			+ KEY_TASK_DESCRIPTION + " TEXT DEFAULT '', "
			+ KEY_TASK_TELEPHONE + " TEXT DEFAULT '')";

    /**
     * Asset rows are keyed by the server's RowID, which PickedPart references, and point at Model
     * through ModelID.
     */
    private static final String CREATE_TABLE_ASSET = "CREATE TABLE "
            + TABLE_ASSET + "(" + KEY_ASSET_ROW_ID + " INTEGER PRIMARY KEY, "
            + KEY_ASSET_ID + " INTEGER, "
            + KEY_ASSET_ASSET_ID + " TEXT DEFAULT '', "
            + KEY_ASSET_NAME + " TEXT DEFAULT '', "
            + KEY_ASSET_SERIAL_NO + " TEXT DEFAULT '', "
            + KEY_ASSET_RETAIL_PRICE + " TEXT DEFAULT '', "
            + KEY_ASSET_MANUFACTURER_REF + " TEXT DEFAULT '', "
            + KEY_ASSET_SUPPLIER_REF + " TEXT DEFAULT '', "
            + KEY_ASSET_YOUR_REF + " TEXT DEFAULT '', "
            + KEY_ASSET_MODEL_ID + " INTEGER NOT NULL REFERENCES " + TABLE_MODEL + "(" + KEY_MODEL_ID + ") ON DELETE CASCADE, "
            + KEY_ASSET_VAN_STOCK + " INTEGER DEFAULT 0)";

    /**
     * Each picked part links one Diary job to one Asset by RowID with a quantity; updatePickedPart
     * keeps at most one row per job and asset pair.
     */
    private static final String CREATE_TABLE_PICKED_PART = "CREATE TABLE "
            + TABLE_PICKED_PART + "(" + KEY_PICKED_PART_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + KEY_PICKED_PART_JOB_ID + " INTEGER NOT NULL REFERENCES " + TABLE_DIARY + "(" + KEY_ID + ") ON DELETE CASCADE, "
            + KEY_PICKED_PART_ASSET_ID + " INTEGER NOT NULL REFERENCES " + TABLE_ASSET + "(" + KEY_ASSET_ROW_ID + ") ON DELETE CASCADE, "
            + KEY_PICKED_PART_QUANTITY + " INTEGER DEFAULT 0)";

    /**
     * Job ticket files have no key; setJobTicketFiles replaces the whole table and getFiles reads
     * them back by ServAID.
     */
    private static final String CREATE_TABLE_JOB_TICKET_FILE = "CREATE TABLE "
            + TABLE_JOB_TICKET_FILE + "(" + KEY_FILE_NAME + " TEXT DEFAULT '', "
            + KEY_FILE_URL + " TEXT DEFAULT '', "
            + KEY_FILE_PRODUCT_REF + " TEXT DEFAULT '', "
            + KEY_FILE_SERVAID + " TEXT DEFAULT '')";

    /**
     * Managing agents have no key; setManagingAgents replaces the whole table and
     * getManagingAgents returns it sorted by AuthCode.
     */
    private static final String CREATE_TABLE_MANAGING_AGENT = "CREATE TABLE "
            + TABLE_MANAGING_AGENT + "(" + KEY_DOC_ID + " INTEGER DEFAULT 0, "
            + KEY_AUTH_CODE_ID + " INTEGER DEFAULT 0, "
            + KEY_AUTH_CODE + " TEXT DEFAULT '')";

    /**
     * The constructor opens nothing; SQLiteOpenHelper creates or upgrades the database on the
     * first getReadableDatabase or getWritableDatabase call.
     */
    public SQLlite(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs once on a fresh database. Tables that other tables reference (Diary, Make, Model,
     * Asset) are created before the tables whose REFERENCES clauses name them.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createDiaryTable(db);
        createMiscTable(db);
        createChecksTable(db);
        createPhotoTable(db);
        createVideoTable(db);
        createHistoryTable(db);
        createServiceRouteTable(db);
        createMakeTable(db);
        createModelTable(db);
        createTaskTable(db);
        createAssetTable(db);
        createPickedPartTable(db);
        createJobTicketFileTable(db);
        createManagingAgentTable(db);
    }

    /**
     * Each create helper runs one prebuilt CREATE TABLE string; they are called only from
     * onCreate, which onUpgrade reuses after dropping everything.
     */
    private void createDiaryTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_DIARY);
    }

    private void createMiscTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_MISC);
    }

    private void createChecksTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_CHECKS);
    }

    private void createPhotoTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_PHOTO);
    }

    private void createVideoTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_VIDEO);
    }

    private void createHistoryTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_HISTORY);
    }

    private void createServiceRouteTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SERVICE_ROUTE);
    }

    private void createMakeTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_MAKE);
    }

    private void createModelTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_MODEL);
    }

    private void createTaskTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_TASK);
    }

    private void createAssetTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_ASSET);
    }

    private void createPickedPartTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_PICKED_PART);
    }

    private void createJobTicketFileTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_JOB_TICKET_FILE);
    }

    private void createManagingAgentTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_MANAGING_AGENT);
    }

    /*
     * onUpgrade is for updating the SQLlite database. The previous tables are
     * dropped and the new versions created. Note that this drops all prior data
     * in the SQLlite tables.
    */

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// Misc is dropped along with the job data, so settings such as UserID, SyncDate and the
    	// shift times are empty until the next download writes them again.
    	db.execSQL("DROP TABLE IF EXISTS " + TABLE_DIARY);
    	db.execSQL("DROP TABLE IF EXISTS " + TABLE_MISC);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHECKS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHOTO);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_VIDEO);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_JOB_HISTORY);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SERVICE_ROUTE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MAKE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MODEL);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TASK);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ASSET);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PICKED_PART);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_JOB_TICKET_FILE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MANAGING_AGENT);

    	// Rebuilding through onCreate keeps an upgraded schema identical to a fresh install.
    	onCreate(db);
    }


    /*
     * Inserting/Deleting Methods
     */
    
    public long insertPhoto(long jobID, byte[] imageBlob, String jobType) {
    	// Photos are stored without a thumbnail, so getAllImages hands back their full image data.
    	return insertMedia(TABLE_PHOTO, KEY_SUBMIT_IMAGE, jobID, imageBlob, null, jobType);
    }

    /**
     * Videos carry a thumbnail, which getAllVideoThumbnails returns in place of the full video.
     */
    public long insertVideo(long jobId, byte[] data, byte[] thumbnail, String jobType) {
        return insertMedia(TABLE_VIDEO, KEY_SUBMIT_VIDEO, jobId, data, thumbnail, jobType);
    }

    /**
     * Inserts one media row with send flag "1" and the current UTC time, then sets the job's IMAge
     * or VIDeo submit column to "1" so the job appears in the next getSubmitData. Returns the new
     * ROWID, or -1 when the insert fails; the Diary update runs in either case.
     */
    private long insertMedia(String tableName, String diaryColumn, long jobID, byte[] data, byte[] thumbnail, String jobType) {
        String currentISODate = AutoVuUtils.getUTCDateString();
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_PH_JOB_ID, jobID);
        values.put(KEY_PH_DATA, data);
        // Without a thumbnail the column keeps its NULL default, which getAllMedia relies on to
        // fall back to the data.
        if (thumbnail != null) {
            values.put(KEY_PH_THUMBNAIL, thumbnail);
        }
        values.put(KEY_PH_JOBTYPE, jobType);
        values.put(KEY_PH_ISODATE, currentISODate);
        values.put(KEY_PH_SENDFLAG, "1");
        long insertId = db.insert(tableName, null, values);

        // The Diary row is matched by its ID, the same value stored in the media row's JobID.
        db.update(TABLE_DIARY, simpleContentValue(diaryColumn, "1"), simpleWhereClause(KEY_ID), new String[]{String.valueOf(jobID)});

        return insertId;
    }

    /**
     * Syncs the check list from a download in one transaction: every existing check is hidden
     * first, then each incoming check is inserted or updated and made visible again. Checks absent
     * from the list stay hidden, and a failure rolls everything back to the previous visibility.
     */
    public void addCheckItems(List<ChecklistCheck> list) {
    	SQLiteDatabase db = this.getWritableDatabase();
    	
    	db.beginTransaction();
    	try {
    		ContentValues values = new ContentValues();
    		// Hiding all rows up front is what lets checks dropped by the server disappear from
    		// the reads, which all filter on Visible = 1.
    		values.put(KEY_CHECKVISIBLE, 0);
    		db.update(TABLE_CHECKS, values, null, null);
    		
    		for (ChecklistCheck check : list) {
    			values = new ContentValues();
    			values.put(KEY_CHECKLISTTYPE, check.getListType());
    			values.put(KEY_CHECKSERVB, check.getServBID());
    			values.put(KEY_CHECKDESCRIPTION, check.getDescription());
    			values.put(KEY_CHECKFIELDID, check.getFieldID());
    			values.put(KEY_CHECKISODATE, AutoVuUtils.getUTCDateString());
				values.put(KEY_CHECKSORT, check.getSortOrder());
				values.put(KEY_CHECKVISIBLE, 1);

				// The key is (ListType, ServBID, FieldID). An ignored insert returns -1, so an
				// existing check is updated instead; that update does not touch ToggleStatus,
				// Remarks or SendFlag, so answers the user already gave survive a re-download.
				if (db.insertWithOnConflict(TABLE_CHECKS, null, values, SQLiteDatabase.CONFLICT_IGNORE) == -1) {
					db.update(TABLE_CHECKS, values, simpleWhereClause(KEY_CHECKLISTTYPE, KEY_CHECKSERVB, KEY_CHECKFIELDID),
                            new String[]{check.getListType(), check.getServBID(), check.getFieldID()});
				}
			}
			
			// Without this call endTransaction rolls back, leaving every check hidden as well as
			// the new ones unwritten.
			db.setTransactionSuccessful();
    	} finally {
    		db.endTransaction();
    	}
    }
    
    /**
     * Updates the one check matched by its full key and marks it for sending, then flags the job's
     * CHKsv submit column so getSubmitData includes the job.
     */
    public void setCheckToggleItem(String listType, String servBID, String fieldId, String toggleStatus) {
    	SQLiteDatabase db = this.getWritableDatabase();
    	
    	ContentValues values = new ContentValues();
		values.put(KEY_CHECKTOGGLESTATUS, toggleStatus);
		values.put(KEY_CHECKSENDFLAG, "1");
		db.update(TABLE_CHECKS, values, simpleWhereClause(KEY_CHECKLISTTYPE, KEY_CHECKSERVB, KEY_CHECKFIELDID),
                new String[]{listType, servBID, fieldId});
    	
    	// setCheckUpdateFlag matches Diary by ServBID, so every Diary row sharing that ServBID is
    	// flagged.
    	setCheckUpdateFlag(servBID);
    }
    
    /**
     * Same path as setCheckToggleItem but for the remarks text; a non-empty remark is also what
     * lets isCheckListComplete accept a check left at status "0".
     */
    public void setCheckRemarks(String listType, String servBID, String fieldId, String remarks) {
    	SQLiteDatabase db = this.getWritableDatabase();
    	
    	ContentValues values = new ContentValues();
		values.put(KEY_CHECKREMARKS, remarks);
		values.put(KEY_CHECKSENDFLAG, "1");
		db.update(TABLE_CHECKS, values, simpleWhereClause(KEY_CHECKLISTTYPE, KEY_CHECKSERVB, KEY_CHECKFIELDID),
                new String[]{listType, servBID, fieldId});
    	
    	setCheckUpdateFlag(servBID);
    }
    
    /**
     * Sets CHKsv to "1" for every Diary row with this ServBID; resetSyncFlags clears it after
     * upload.
     */
    public void setCheckUpdateFlag(String servBID) {
    	SQLiteDatabase db = this.getWritableDatabase();
		db.update(TABLE_DIARY, simpleContentValue(KEY_SUBMIT_CHECKS, "1"), simpleWhereClause(KEY_SH_SERVBID), new String[]{servBID});
    }

    // Add a Diary item to the database
    public String addDiaryItem(DiaryItem diaryItem) {
        // Returns the Diary ID of the updated or inserted row as a string. The count is read
        // before anything is written: when Diary is empty, the new row also gets RESET = "RESET",
        // so the first upload after an empty table carries that column.
        int totalCount = getDiaryCount();
        String servBID = diaryItem.getServBID();
        String servAID = diaryItem.getServAID();
        String jobType = diaryItem.getJobType();

        ContentValues values = new ContentValues();
        if (totalCount == 0) {
            values.put(KEY_SUBMIT_RESETMOBILE, "RESET");
        }

        values.put(KEY_SH_SERVBID, servBID);
        values.put(KEY_SH_SERVAID, servAID);
        values.put(KEY_SH_JOBTYPE, jobType);
        values.put(KEY_ROUTE_JOB_CAT, diaryItem.getJobCat());
        values.put(KEY_SH_NAME, diaryItem.getName());
        values.put(KEY_SH_ADDR, diaryItem.getAddress());
        values.put(KEY_SH_START, diaryItem.getStartTime());
        values.put(KEY_SH_END, diaryItem.getEndTime());
        values.put(KEY_SH_BOOKED, diaryItem.getBookedDate());
        values.put(KEY_SH_JOBNAME, diaryItem.getJobName());
        values.put(KEY_SH_THUMB, diaryItem.getThumbsUpCount());
        values.put(KEY_SH_JOBTEXT, diaryItem.getJobText());
        values.put(KEY_SH_JOBORDER, diaryItem.getJobOrder());
        values.put(KEY_SH_PCODE, diaryItem.getPostCode());
        values.put(KEY_SH_ISOBOOKED, diaryItem.getIsoBookedDate());

        values.put(KEY_SH_SYNCDATE, diaryItem.getSyncDate());
        // Writing NULL here revives a row that deleteDiaryOutOfDate had marked stale, because the
        // download included it again.
        values.put(KEY_SH_DELETEAFTER, (Long) null);
        values.put(KEY_SH_TRAVELLING, diaryItem.getTravelling());
        values.put(KEY_SH_ONSITE, diaryItem.getOnSite());
        values.put(KEY_SH_LEFTSITE, diaryItem.getLeftSite());
        values.put(KEY_SH_CONTRACTNAME, diaryItem.getContractName());
        values.put(KEY_SH_CONTRACTCOLOUR, diaryItem.getContractColour());
        values.put(KEY_SH_COMPLETE, diaryItem.getComplete());
        values.put(KEY_SH_NOTESTOENG, diaryItem.getNotesToEng());
        values.put(KEY_SH_REPINITS, diaryItem.getRepInits());
        values.put(KEY_SH_REPNAME, diaryItem.getRepName());
        values.put(KEY_SH_LANDLINE, diaryItem.getLandLine());
        values.put(KEY_SH_MOBILE, diaryItem.getMobile());
        values.put(KEY_SH_JOBREPID, diaryItem.getJobRepID());
        values.put(KEY_SH_JOBREPNAME, diaryItem.getJobRepName());
        values.put(KEY_SH_EXPGTEE, diaryItem.getExpGuarantee());
        values.put(KEY_SH_LAT, diaryItem.getLatitude());
        values.put(KEY_SH_LNG, diaryItem.getLongitude());
        values.put(KEY_SH_TAG, diaryItem.getTag());
        values.put(KEY_SH_MAKE, diaryItem.getMake());
        values.put(KEY_SH_MAKE_ID, diaryItem.getMakeID());
        values.put(KEY_SH_MODEL, diaryItem.getModel());
        values.put(KEY_SH_MODEL_ID, diaryItem.getModelID());
        values.put(KEY_SH_SHORTNAME, diaryItem.getShortName());
        values.put(KEY_SH_CONFIRMED, diaryItem.getConfirmed());
        values.put(KEY_SH_CNUM, diaryItem.getCustomerNumber());
        values.put(KEY_SH_JNUM, diaryItem.getJobNumber());
        values.put(KEY_SH_SERIAL, diaryItem.getSerial());
        values.put(KEY_SH_VATEXEMPTION, diaryItem.getVatExemption());
        values.put(KEY_SH_VATEXEMPT, diaryItem.getVatExempt());
        values.put(KEY_SH_COLLECTPARTS, diaryItem.getCollectParts());
        values.put(KEY_SH_MOBILE2, diaryItem.getMobile2());
        values.put(KEY_SH_LANDLINE2, diaryItem.getLandLine2());
        values.put(KEY_SH_SITE_RISKS, diaryItem.getSiteRisks());
        values.put(KEY_SH_MAIN_CONTRACTOR, diaryItem.getMainContractor());
        values.put(KEY_SH_CONTRACTOR_CONTACT, diaryItem.getContractorContact());
        values.put(KEY_SH_CONTACT_TEL, diaryItem.getContactTel());
        values.put(KEY_SH_PRODUCT_REF, diaryItem.getProductRef());
        values.put(KEY_SH_YOUR_REF, diaryItem.getYourRef());
        // "#" rather than "false" for a job that is not a no-show, matching the '#' meaning used
        // by the submit columns.
        values.put(KEY_SH_NO_SHOW, diaryItem.isNoShow() ? "true" : "#");
        values.put(KEY_SH_PRIORITY_LEVEL, diaryItem.getPriorityLevel());
        values.put(KEY_SH_CREATED_BY, diaryItem.getCreatedBy());
        values.put(KEY_SH_CHECK_LIST_BLOCK, diaryItem.isCheckListBlock() ? "true" : "false");
        values.put(KEY_SH_REQUIRES_PICTURE, diaryItem.isPictureRequired() ? "true" : "false");
        values.put(KEY_SH_SALES_TYPE, diaryItem.getSalesType());
        values.put(KEY_SH_SALES_PROBABILITY, diaryItem.getSalesProbability());
        values.put(KEY_SH_SALES_CONTRACT_STAGE, diaryItem.getSalesContractStage());
        values.put(KEY_SH_SALES_LEAD_SOURCE, diaryItem.getSalesLeadSource());
        values.put(KEY_SH_SALES_OTHER, diaryItem.getSalesOther());
        values.put(KEY_SH_PROSPECT_REMARKS, diaryItem.getProspectRemarks());
        values.put(KEY_SH_SALES_CUSTOM_DROP_1_NAME, diaryItem.getSalesCustomDrop1Name());
        values.put(KEY_SH_SALES_CUSTOM_DROP_1_VALUE, diaryItem.getSalesCustomDrop1Value());
        values.put(KEY_SH_SALES_CUSTOM_DROP_2_NAME, diaryItem.getSalesCustomDrop2Name());
        values.put(KEY_SH_SALES_CUSTOM_DROP_2_VALUE, diaryItem.getSalesCustomDrop2Value());
        values.put(KEY_SH_SALES_CUSTOM_DROP_3_NAME, diaryItem.getSalesCustomDrop3Name());
        values.put(KEY_SH_SALES_CUSTOM_DROP_3_VALUE, diaryItem.getSalesCustomDrop3Value());
        values.put(KEY_SH_SALES_CUSTOM_DROP_4_NAME, diaryItem.getSalesCustomDrop4Name());
        values.put(KEY_SH_SALES_CUSTOM_DROP_4_VALUE, diaryItem.getSalesCustomDrop4Value());
        values.put(KEY_SH_SALES_CUSTOM_DROP_5_NAME, diaryItem.getSalesCustomDrop5Name());
        values.put(KEY_SH_SALES_CUSTOM_DROP_5_VALUE, diaryItem.getSalesCustomDrop5Value());
        values.put(KEY_SH_SALES_FREE_TEXT_1_NAME, diaryItem.getSalesFreeText1Name());
        values.put(KEY_SH_SALES_FREE_TEXT_1_VALUE, diaryItem.getSalesFreeText1Value());
        values.put(KEY_SH_SALES_FREE_TEXT_2_NAME, diaryItem.getSalesFreeText2Name());
        values.put(KEY_SH_SALES_FREE_TEXT_2_VALUE, diaryItem.getSalesFreeText2Value());
        values.put(KEY_SH_SALES_FREE_TEXT_3_NAME, diaryItem.getSalesFreeText3Name());
        values.put(KEY_SH_SALES_FREE_TEXT_3_VALUE, diaryItem.getSalesFreeText3Value());
        values.put(KEY_SH_SALES_FREE_TEXT_4_NAME, diaryItem.getSalesFreeText4Name());
        values.put(KEY_SH_SALES_FREE_TEXT_4_VALUE, diaryItem.getSalesFreeText4Value());
        values.put(KEY_SH_SALES_FREE_TEXT_5_NAME, diaryItem.getSalesFreeText5Name());
        values.put(KEY_SH_SALES_FREE_TEXT_5_VALUE, diaryItem.getSalesFreeText5Value());
        values.put(KEY_SH_SALES_CUSTOM_BIT_1_NAME, diaryItem.getSalesCustomBit1Name());
        // Custom bit values become the text "true" or "false", which getJobDetails turns back with
        // equals("true").
        values.put(KEY_SH_SALES_CUSTOM_BIT_1_VALUE, diaryItem.getSalesCustomBit1Value() ? "true" : "false");
        values.put(KEY_SH_SALES_CUSTOM_BIT_2_NAME, diaryItem.getSalesCustomBit2Name());
        values.put(KEY_SH_SALES_CUSTOM_BIT_2_VALUE, diaryItem.getSalesCustomBit2Value() ? "true" : "false");
        values.put(KEY_SH_SALES_CUSTOM_BIT_3_NAME, diaryItem.getSalesCustomBit3Name());
        values.put(KEY_SH_SALES_CUSTOM_BIT_3_VALUE, diaryItem.getSalesCustomBit3Value() ? "true" : "false");
        values.put(KEY_SH_SALES_CUSTOM_BIT_4_NAME, diaryItem.getSalesCustomBit4Name());
        values.put(KEY_SH_SALES_CUSTOM_BIT_4_VALUE, diaryItem.getSalesCustomBit4Value() ? "true" : "false");
        values.put(KEY_SH_SALES_CUSTOM_BIT_5_NAME, diaryItem.getSalesCustomBit5Name());
        values.put(KEY_SH_SALES_CUSTOM_BIT_5_VALUE, diaryItem.getSalesCustomBit5Value() ? "true" : "false");

        values.put(KEY_SH_RESEND_IMAGES, diaryItem.getResendImages() ? 1 : 0);
        values.put(KEY_SH_RESEND_REPORT, diaryItem.getResendReport() ? 1 : 0);
        // The Boolean is bound as 1 or 0, the same values doesItemExist binds when it searches by
        // this column.
        values.put(KEY_SH_OTHER_REP_JOB, diaryItem.isOtherRepJob());
		values.put(KEY_SH_DELETEAFTER,(Long) null);

        SQLiteDatabase db = this.getWritableDatabase();

		// Looks up by the real ServBID first; if that finds nothing ("0"), it looks for a row
		// whose ServBID is "-" plus the ServAID. For example ServBID "7781" and ServAID "4512" try
		// "7781" and then "-4512", and flagSync records that the second lookup ran.
		String oldId = doesItemExist(servBID, jobType, diaryItem.isOtherRepJob());
		boolean flagSync = false;
		if (oldId.equals("0")) {
			oldId = doesItemExist("-" + servAID, jobType, diaryItem.isOtherRepJob());
			flagSync = true;
		}

        // A found row is overwritten in place, replacing the placeholder ServBID with the real
        // one, so the Diary ID and anything referencing it stay the same.
        if (!oldId.equals("0")) {
            db.update(TABLE_DIARY, values, simpleWhereClause(KEY_ID), new String[]{oldId});
        } else {
            // FetchService.DoesItemExist is a shared static flag; it is cleared whenever this
            // method has to insert a new row.
            if (FetchService.DoesItemExist) {
            	FetchService.DoesItemExist = false;
            }
            // A failed insert returns -1, which the caller then receives as "-1".
            long insertId = db.insert(TABLE_DIARY, null, values);
            oldId = String.valueOf(insertId);
        }

		// Only after the placeholder lookup: checks stored under "-" plus the ServAID are moved to
		// the real ServBID so they stay attached to the job. This runs even when the placeholder
		// lookup also found nothing, in which case no check rows match.
		if (flagSync) {
			db.update(TABLE_CHECKS, simpleContentValue(KEY_CHECKSERVB, servBID), simpleWhereClause(KEY_CHECKSERVB), new String[]{"-" + servAID});
		}

        return oldId;
    }

    /**
     * Replaces the whole Task table in one transaction, so a failure leaves the previous tasks in
     * place. RecID is the primary key, so a second task with the same record ID fails to insert
     * and the first one is kept.
     */
    public void setTasks(List<Task> taskList) {
    	SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

    	sqLiteDatabase.beginTransaction();
    	try {
    		sqLiteDatabase.delete(TABLE_TASK, null, null);

    		for (Task currentTask : taskList) {
    			ContentValues values = new ContentValues();
    			values.put(KEY_TASK_RECORD_ID, currentTask.getRecordId());
    			values.put(KEY_TASK_BOOKED_DATE, currentTask.getBookedDate());
    			values.put(KEY_TASK_ISO_BOOKED_DATE, currentTask.getIsoBookedDate());
    			values.put(KEY_TASK_START_TIME, currentTask.getStartTime());
    			values.put(KEY_TASK_END_TIME, currentTask.getEndTime());
    			values.put(KEY_TASK_BY, currentTask.getBy());
    			values.put(KEY_TASK_SUBJECT, currentTask.getSubject());
    			values.put(KEY_TASK_LOCATION, currentTask.getLocation());
				values.put(KEY_TASK_DESCRIPTION, currentTask.getDescription());
				values.put(KEY_TASK_TELEPHONE, currentTask.getTelephone());
    			sqLiteDatabase.insert(TABLE_TASK, null, values);
    		}

    		sqLiteDatabase.setTransactionSuccessful();
    	} finally {
    		sqLiteDatabase.endTransaction();
    	}
    }

    /**
     * Deletes only the history rows of the given ServAID, then inserts each item under its own
     * ServAID; items carrying a different ServAID are added without removing older rows for that
     * ServAID. Runs in one transaction.
     */
    public void setJobHistory(String servAID, List<HistoryItem> historyList) {
    	SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

    	sqLiteDatabase.beginTransaction();
    	try {
    		sqLiteDatabase.delete(TABLE_JOB_HISTORY, simpleWhereClause(KEY_HISTORY_SERVAID), new String[]{servAID});

    		for (HistoryItem currentHistoryItem : historyList) {
    			ContentValues values = new ContentValues();
    			values.put(KEY_HISTORY_SERVAID, currentHistoryItem.getServAID());
    			values.put(KEY_HISTORY_BOOKSTART, currentHistoryItem.getBookStart());
    			values.put(KEY_HISTORY_BOOKEND, currentHistoryItem.getBookEnd());
    			values.put(KEY_HISTORY_COMPLETE, currentHistoryItem.getComplete());
    			values.put(KEY_HISTORY_COMPLETION_REPORT, currentHistoryItem.getCompletionReport());
    			values.put(KEY_HISTORY_DURATION, currentHistoryItem.getDuration());
    			values.put(KEY_HISTORY_JOB_NAME, currentHistoryItem.getJobName());
    			values.put(KEY_HISTORY_JOB_TEXT, currentHistoryItem.getJobText());
    			values.put(KEY_HISTORY_REF, currentHistoryItem.getRef());
    			values.put(KEY_HISTORY_REPS, currentHistoryItem.getReps());
    			values.put(KEY_HISTORY_TIME, currentHistoryItem.getTime());
    			values.put(KEY_HISTORY_AUTH_SERV_DUE, currentHistoryItem.getAuthServDue());
    			values.put(KEY_HISTORY_TICKET_BOOKED, currentHistoryItem.getTicketBooked());
    			sqLiteDatabase.insert(TABLE_JOB_HISTORY, null, values);
    		}

    		sqLiteDatabase.setTransactionSuccessful();
    	} finally {
    		sqLiteDatabase.endTransaction();
    	}
    }

    /**
     * Replaces only the slice of ServiceRoute that has the same JobPool value, so the pool list
     * and the normal list are refreshed by separate calls without touching each other.
     */
    public void setServiceRoute(List<ServiceRouteItem> itemsList, boolean jobPool) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        sqLiteDatabase.beginTransaction();
        try {
            // The flag is written into the SQL as the literal 1 or 0, the same values stored in
            // JobPool below.
            sqLiteDatabase.execSQL("DELETE FROM " + TABLE_SERVICE_ROUTE + " WHERE " + KEY_ROUTE_JOB_POOL + " = " + (jobPool ? 1 : 0));

            for (ServiceRouteItem currentServiceRouteItem : itemsList) {
    			ContentValues values = new ContentValues();
    			values.put(KEY_ROUTE_ADDRESS, currentServiceRouteItem.getAddress());
    			values.put(KEY_ROUTE_AGE, currentServiceRouteItem.getAge());
    			values.put(KEY_ROUTE_CONTRACT_COLOUR, currentServiceRouteItem.getContractColour());
    			values.put(KEY_ROUTE_CONTRACT_NAME, currentServiceRouteItem.getContractName());
    			values.put(KEY_ROUTE_CONTRACTOR_CONTACT, currentServiceRouteItem.getContractorContact());
                values.put(KEY_ROUTE_CONTACT_TEL, currentServiceRouteItem.getContactTel());
                values.put(KEY_ROUTE_CUSTOMER, currentServiceRouteItem.getCustomer());
    			values.put(KEY_ROUTE_DATE_FORMAT, currentServiceRouteItem.getDateFormat());
    			values.put(KEY_ROUTE_DUE_DATE, currentServiceRouteItem.getDueDate());
    			values.put(KEY_ROUTE_EXP_GTEE, currentServiceRouteItem.getExpGtee());
    			values.put(KEY_ROUTE_ISO_DUE_DATE, currentServiceRouteItem.getIsoDueDate());
    			values.put(KEY_ROUTE_JOB_NAME, currentServiceRouteItem.getJobName());
    			values.put(KEY_ROUTE_JOB_REP_ID, currentServiceRouteItem.getJobRepId());
    			values.put(KEY_ROUTE_JOB_TEXT, currentServiceRouteItem.getJobText());
    			values.put(KEY_ROUTE_JOB_TYPE, currentServiceRouteItem.getJobType());
                values.put(KEY_ROUTE_JOB_CAT, currentServiceRouteItem.getJobCat());
                values.put(KEY_ROUTE_LANDLINE, currentServiceRouteItem.getLandline());
    			values.put(KEY_ROUTE_LANDLINE2, currentServiceRouteItem.getLandline2());
    			values.put(KEY_ROUTE_LAT, currentServiceRouteItem.getLatitude());
    			values.put(KEY_ROUTE_LNG, currentServiceRouteItem.getLongitude());
    			values.put(KEY_ROUTE_LOLER_FREQUENCY, currentServiceRouteItem.getLolerFrequency());
    			values.put(KEY_ROUTE_LOLER_NOTES, currentServiceRouteItem.getLolerNotes());
    			values.put(KEY_ROUTE_MAIN_CONTRACTOR, currentServiceRouteItem.getMainContractor());
    			values.put(KEY_ROUTE_MAKE, currentServiceRouteItem.getMake());
                values.put(KEY_ROUTE_MAKE_ID, currentServiceRouteItem.getMakeID());
    			values.put(KEY_ROUTE_MOBILE, currentServiceRouteItem.getMobile());
    			values.put(KEY_ROUTE_MOBILE2, currentServiceRouteItem.getMobile2());
    			values.put(KEY_ROUTE_MODEL, currentServiceRouteItem.getModel());
                values.put(KEY_ROUTE_MODEL_ID, currentServiceRouteItem.getModelID());
    			values.put(KEY_ROUTE_PCODE, currentServiceRouteItem.getPCode());
    			values.put(KEY_ROUTE_PRODUCT_REF, currentServiceRouteItem.getProductRef());
    			values.put(KEY_ROUTE_REF, currentServiceRouteItem.getRef());
    			values.put(KEY_ROUTE_JNUM, currentServiceRouteItem.getJNum());
    			values.put(KEY_ROUTE_REJECT_STRING, currentServiceRouteItem.getRejectString());
                values.put(KEY_ROUTE_SERIAL, currentServiceRouteItem.getSerial());
    			values.put(KEY_ROUTE_SERVAID, currentServiceRouteItem.getServAID());
    			values.put(KEY_ROUTE_SERVBID, currentServiceRouteItem.getServBID());
    			values.put(KEY_ROUTE_SITE_RISKS, currentServiceRouteItem.getSiteRisks());
    			values.put(KEY_ROUTE_SURNAME, currentServiceRouteItem.getSurname());
    			values.put(KEY_ROUTE_SWL, currentServiceRouteItem.getSwl());
    			values.put(KEY_ROUTE_TAG, currentServiceRouteItem.getTag());
    			values.put(KEY_ROUTE_TIMELINE_DATE, currentServiceRouteItem.getTimelineDate());
    			values.put(KEY_ROUTE_TIMELINE_TEXT, currentServiceRouteItem.getTimelineText());
    			values.put(KEY_ROUTE_WARRANTY_STATUS, currentServiceRouteItem.getWarrantyStatus());
    			values.put(KEY_ROUTE_YOUR_REF, currentServiceRouteItem.getYourRef());
    			values.put(KEY_ROUTE_DISTANCE, currentServiceRouteItem.getDistance());
    			values.put(KEY_ROUTE_JOB_POOL, jobPool ? 1 : 0);
    			sqLiteDatabase.insert(TABLE_SERVICE_ROUTE, null, values);
    		}

    		sqLiteDatabase.setTransactionSuccessful();
    	} finally {
    		sqLiteDatabase.endTransaction();
    	}
    }

    /**
     * Clears and refills Make and Model together in one transaction, so the two lists always come
     * from the same download; makes are inserted before the models that reference them.
     */
    public void setMakesAndModels(List<Make> makes, List<Model> models) {
        SQLiteDatabase database = getWritableDatabase();

        database.beginTransaction();
        try {
            database.delete(TABLE_MAKE, null, null);
            database.delete(TABLE_MODEL, null, null);

            for (Make make : makes) {
                ContentValues makeValues = new ContentValues();
                makeValues.put(KEY_MAKE_ID, make.getId());
                makeValues.put(KEY_MAKE_NAME, make.getName());
                database.insert(TABLE_MAKE, null, makeValues);
            }

            for (Model model : models) {
                ContentValues modelValues = new ContentValues();
                modelValues.put(KEY_MODEL_ID, model.getId());
                modelValues.put(KEY_MODEL_NAME, model.getName());
                // The model's make ID comes from its Make object, which getModels later uses to
                // filter models by the chosen make.
                modelValues.put(KEY_MODEL_MAKE_ID, model.getMake().getId());
                database.insert(TABLE_MODEL, null, modelValues);
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Replaces every asset in one transaction; RowID is the primary key, so an asset repeating a
     * RowID fails to insert and the earlier one is kept.
     */
    public void setAssets(List<Asset> assets) {
        SQLiteDatabase database = getWritableDatabase();

        database.beginTransaction();
        try {
            database.delete(TABLE_ASSET, null, null);

            for (Asset asset : assets) {
                ContentValues values = new ContentValues();
                values.put(KEY_ASSET_ROW_ID, asset.getRowId());
                values.put(KEY_ASSET_ID, asset.getId());
                values.put(KEY_ASSET_ASSET_ID, asset.getAssetId());
                values.put(KEY_ASSET_NAME, asset.getName());
                values.put(KEY_ASSET_SERIAL_NO, asset.getSerialNo());
                values.put(KEY_ASSET_RETAIL_PRICE, asset.getRetailPrice());
                values.put(KEY_ASSET_MANUFACTURER_REF, asset.getManufacturerRef());
                values.put(KEY_ASSET_SUPPLIER_REF, asset.getSupplierRef());
                values.put(KEY_ASSET_YOUR_REF, asset.getYourRef());
                values.put(KEY_ASSET_MODEL_ID, asset.getModelId());
                values.put(KEY_ASSET_VAN_STOCK, asset.getVanStock());
                database.insert(TABLE_ASSET, null, values);
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Replaces every job ticket file in one transaction; getFiles later filters them by ServAID.
     */
    public void setJobTicketFiles(List<JobTicketFile> files) {
        SQLiteDatabase database = getWritableDatabase();

        database.beginTransaction();
        try {
            database.delete(TABLE_JOB_TICKET_FILE, null, null);

            for (JobTicketFile file : files) {
                ContentValues values = new ContentValues();
                values.put(KEY_FILE_NAME, file.getFileName());
                values.put(KEY_FILE_URL, file.getFileURL());
                values.put(KEY_FILE_PRODUCT_REF, file.getProductRef());
                values.put(KEY_FILE_SERVAID, file.getServAID());
                database.insert(TABLE_JOB_TICKET_FILE, null, values);
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Replaces every managing agent in one transaction; getManagingAgents reads them back sorted
     * by auth code.
     */
    public void setManagingAgents(List<ManagingAgent> agents) {
        SQLiteDatabase database = getWritableDatabase();

        database.beginTransaction();
        try {
            database.delete(TABLE_MANAGING_AGENT, null, null);

            for (ManagingAgent agent : agents) {
                ContentValues values = new ContentValues();
                values.put(KEY_DOC_ID, agent.getDocId());
                values.put(KEY_AUTH_CODE_ID, agent.getAuthCodeId());
                values.put(KEY_AUTH_CODE, agent.getAuthCode());
                database.insert(TABLE_MANAGING_AGENT, null, values);
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Overwrites a job's downloaded fields in place by Diary ID and reopens it (Complete "0",
     * DeleteAfter NULL). Report, signature and submit columns are not in the values, so locally
     * entered work is left as it is.
     */
    public void updateDiaryItem(String id, String servBID, String syncDate, String jobName, String startTime,
								String endTime, String bookedDate, String customer, String address, String pcode,
								String siteRisks, String jobText, String jobOrder, String isoBookedDate,
								String jobType, String notesToEng, String repInits, String repName, String mobile,
								String mobile2, String landLine, String landLine2, String jobRepID, String jobRepName,
								String expGuarantee, String lat, String lng, String tag, String make,
								int makeID, String model, int modelID, String shortName, String confirmed,
								String contractName, String contractColour, String mainContractor,
								String contractorContact, String contactTel, String yourRef,
								boolean resendImages, boolean resendReport) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_SH_SERVBID, servBID);
		values.put(KEY_SH_SYNCDATE, syncDate);
		values.put(KEY_SH_DELETEAFTER, (Long)null);
		values.put(KEY_SH_COMPLETE, "0");
		
			values.put(KEY_SH_JOBNAME, jobName);
			values.put(KEY_SH_START, startTime);
			values.put(KEY_SH_END, endTime);
			values.put(KEY_SH_BOOKED, bookedDate);
			values.put(KEY_SH_NAME, customer);
			values.put(KEY_SH_ADDR, address);
			values.put(KEY_SH_PCODE, pcode);
			values.put(KEY_SH_SITE_RISKS, siteRisks);
			values.put(KEY_SH_JOBTEXT, jobText);
			values.put(KEY_SH_JOBORDER, jobOrder);
			values.put(KEY_SH_ISOBOOKED, isoBookedDate);
			values.put(KEY_SH_JOBTYPE, jobType);
			values.put(KEY_SH_NOTESTOENG, notesToEng);
			values.put(KEY_SH_REPINITS, repInits);
			values.put(KEY_SH_REPNAME, repName);
			values.put(KEY_SH_MOBILE, mobile);
			values.put(KEY_SH_MOBILE2, mobile2);
			values.put(KEY_SH_LANDLINE, landLine);
			values.put(KEY_SH_LANDLINE2, landLine2);
			values.put(KEY_SH_JOBREPID, jobRepID);
			values.put(KEY_SH_JOBREPNAME, jobRepName);
			values.put(KEY_SH_EXPGTEE, expGuarantee);
			values.put(KEY_SH_LAT, lat);
			values.put(KEY_SH_LNG, lng);
			values.put(KEY_SH_TAG, tag);
			values.put(KEY_SH_MAKE, make);
			values.put(KEY_SH_MAKE_ID, makeID);
			values.put(KEY_SH_MODEL, model);
			values.put(KEY_SH_MODEL_ID, modelID);
			values.put(KEY_SH_SHORTNAME, shortName);
			values.put(KEY_SH_CONFIRMED, confirmed);
			values.put(KEY_SH_CONTRACTNAME, contractName);
			values.put(KEY_SH_CONTRACTCOLOUR, contractColour);
			values.put(KEY_SH_MAIN_CONTRACTOR, mainContractor);
			values.put(KEY_SH_CONTRACTOR_CONTACT, contractorContact);
			values.put(KEY_SH_CONTACT_TEL, contactTel);
			values.put(KEY_SH_YOUR_REF, yourRef);
			values.put(KEY_SH_RESEND_IMAGES, resendImages ? 1 : 0);
			values.put(KEY_SH_RESEND_REPORT, resendReport ? 1 : 0);

		// Has to run before the update below, because it reads the stored date; when the booking
		// moved, the accept answer and the stage stamps start over at "0" and the "1900.01.01"
		// sentinel.
		if (hasBookedDateChanged(id, isoBookedDate)) {
			values.put(KEY_SH_THUMB, "0");
			values.put(KEY_SH_TRAVELLING, "1900.01.01");
			values.put(KEY_SH_ONSITE, "1900.01.01");
			values.put(KEY_SH_LEFTSITE, "1900.01.01");
		}

		db.update(TABLE_DIARY, values, simpleWhereClause(KEY_ID), new String[]{id});
    }

	/**
	 * Reads the stored IsoBookedDate for the row and compares it with the new one; a NULL stored
	 * value counts as changed. A missing row makes simpleQueryForString throw SQLiteDoneException,
	 * which reaches updateDiaryItem.
	 */
	private boolean hasBookedDateChanged(String diaryRecordId, String newDate) {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteStatement statement = db.compileStatement(String.format(
				"SELECT %s FROM %s WHERE %s = ?",
				KEY_SH_ISOBOOKED, TABLE_DIARY, KEY_ID));
		statement.bindString(1, diaryRecordId);
		String currentDate = statement.simpleQueryForString();

		return !newDate.equals(currentDate);
	}

    /**
     * Getting Jobs details
     */

	public DiaryItem getJobDetails(String id) {
		// Builds a DiaryItem from the row with this ID, or returns null when none matches; the
		// finally block closes the cursor on both paths. Text flags become booleans by
		// equals("true"), so '', "#" and "false" all read as false, while the integer flags read
		// as true when non-zero. Argument order must follow the DiaryItem constructor.
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor jobDetails = db.rawQuery(String.format("SELECT * FROM %s WHERE %s = ?",
				TABLE_DIARY, KEY_ID), new String[] {id});
		try {
			if (jobDetails.moveToNext()) {
				return new DiaryItem(
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_SERVBID)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_SERVAID)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_JOBTYPE)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_ROUTE_JOB_CAT)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_NAME)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_ADDR)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_START)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_END)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_BOOKED)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_JOBNAME)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_THUMB)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_JOBTEXT)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_JOBORDER)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_PCODE)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_ISOBOOKED)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_SYNCDATE)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_TRAVELLING)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_ONSITE)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_LEFTSITE)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_CONTRACTNAME)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_CONTRACTCOLOUR)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_COMPLETE)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_NOTESTOENG)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_REPREPORT)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_REPINITS)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_PARTSUSED)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_FURTHERWORK)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_REVISIT)).equals("true"),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_WORKING)).equals("true"),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_REPNAME)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_LANDLINE)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_MOBILE)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_JOBREPID)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_JOBREPNAME)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_EXPGTEE)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_LAT)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_LNG)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_TAG)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_MAKE)),
						jobDetails.getInt(jobDetails.getColumnIndex(KEY_SH_MAKE_ID)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_MODEL)),
						jobDetails.getInt(jobDetails.getColumnIndex(KEY_SH_MODEL_ID)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_SHORTNAME)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_CONFIRMED)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_CNUM)),
						jobDetails.getInt(jobDetails.getColumnIndex(KEY_SH_JNUM)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_SERIAL)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_VATEXEMPTION)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_VATEXEMPT)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_COLLECTPARTS)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_MOBILE2)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_LANDLINE2)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_OUTOFHOURS)).equals("true"),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_PAYMENTS)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_SITE_RISKS)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_MAIN_CONTRACTOR)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_CONTRACTOR_CONTACT)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_CONTACT_TEL)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_PRODUCT_REF)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_YOUR_REF)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_NO_SHOW)).equals("true"),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_PRIORITY_LEVEL)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_CREATED_BY)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_CHECK_LIST_BLOCK)).equals("true"),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_REQUIRES_PICTURE)).equals("true"),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_SALES_TYPE)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_SALES_PROBABILITY)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_SALES_CONTRACT_STAGE)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_SALES_LEAD_SOURCE)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_SALES_OTHER)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_PROSPECT_REMARKS)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_SALES_CUSTOM_DROP_1_NAME)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_SALES_CUSTOM_DROP_1_VALUE)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_SALES_CUSTOM_DROP_2_NAME)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_SALES_CUSTOM_DROP_2_VALUE)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_SALES_CUSTOM_DROP_3_NAME)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_SALES_CUSTOM_DROP_3_VALUE)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_SALES_CUSTOM_DROP_4_NAME)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_SALES_CUSTOM_DROP_4_VALUE)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_SALES_CUSTOM_DROP_5_NAME)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_SALES_CUSTOM_DROP_5_VALUE)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_SALES_FREE_TEXT_1_NAME)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_SALES_FREE_TEXT_1_VALUE)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_SALES_FREE_TEXT_2_NAME)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_SALES_FREE_TEXT_2_VALUE)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_SALES_FREE_TEXT_3_NAME)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_SALES_FREE_TEXT_3_VALUE)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_SALES_FREE_TEXT_4_NAME)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_SALES_FREE_TEXT_4_VALUE)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_SALES_FREE_TEXT_5_NAME)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_SALES_FREE_TEXT_5_VALUE)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_SALES_CUSTOM_BIT_1_NAME)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_SALES_CUSTOM_BIT_1_VALUE)).equals("true"),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_SALES_CUSTOM_BIT_2_NAME)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_SALES_CUSTOM_BIT_2_VALUE)).equals("true"),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_SALES_CUSTOM_BIT_3_NAME)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_SALES_CUSTOM_BIT_3_VALUE)).equals("true"),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_SALES_CUSTOM_BIT_4_NAME)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_SALES_CUSTOM_BIT_4_VALUE)).equals("true"),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_SALES_CUSTOM_BIT_5_NAME)),
						jobDetails.getString(jobDetails.getColumnIndex(KEY_SH_SALES_CUSTOM_BIT_5_VALUE)).equals("true"),
						(jobDetails.getInt(jobDetails.getColumnIndex(KEY_SH_RESEND_IMAGES)) != 0),
						(jobDetails.getInt(jobDetails.getColumnIndex(KEY_SH_RESEND_REPORT)) != 0),
						(jobDetails.getInt(jobDetails.getColumnIndex(KEY_SH_OTHER_REP_JOB)) != 0)
				);
			}
		} finally {
			jobDetails.close();
		}

		return null;
	}

	/**
	 * Returns the ID of the first row with this ServBID as a string; with no match
	 * simpleQueryForString throws SQLiteDoneException to the caller.
	 */
	public String getJobId(String servBId) {
		SQLiteDatabase database = getReadableDatabase();

		SQLiteStatement statement = database.compileStatement(String.format(
				"SELECT %s FROM %s WHERE %s = ?", KEY_ID, TABLE_DIARY, KEY_SH_SERVBID));
		statement.bindString(1, servBId);
		return statement.simpleQueryForString();
	}

	/**
	 * Reads the signature columns of one job by ID into a Signatures object, or returns null when
	 * no row matches.
	 */
	public Signatures getSignatures(String id) {
		SQLiteDatabase database = getReadableDatabase();

		Cursor signaturesResult = database.query(TABLE_DIARY,
				new String[]{KEY_SH_SERVAID, KEY_SH_SERVBID, KEY_SUBMIT_REPSIGN, KEY_SUBMIT_REPSIGNDATE,
						KEY_SUBMIT_CUSTSIGN, KEY_SUBMIT_CUSTSIGNDATE, KEY_SUBMIT_CUSTNAME, KEY_SUBMIT_VATEXEMPTION},
				"ID=?", new String[]{id}, null, null, null, null);
		if (signaturesResult != null) {
			if (signaturesResult.moveToFirst()) {
				Signatures result = new Signatures(signaturesResult.getString(signaturesResult.getColumnIndexOrThrow(KEY_SH_SERVAID)),
						signaturesResult.getString(signaturesResult.getColumnIndexOrThrow(KEY_SH_SERVBID)),
						signaturesResult.getBlob(signaturesResult.getColumnIndexOrThrow(KEY_SUBMIT_REPSIGN)),
						signaturesResult.getString(signaturesResult.getColumnIndexOrThrow(KEY_SUBMIT_REPSIGNDATE)),
						signaturesResult.getBlob(signaturesResult.getColumnIndexOrThrow(KEY_SUBMIT_CUSTSIGN)),
						signaturesResult.getString(signaturesResult.getColumnIndexOrThrow(KEY_SUBMIT_CUSTSIGNDATE)),
						signaturesResult.getString(signaturesResult.getColumnIndexOrThrow(KEY_SUBMIT_CUSTNAME)),
						signaturesResult.getString(signaturesResult.getColumnIndexOrThrow(KEY_SUBMIT_VATEXEMPTION)));
				signaturesResult.close();

				return result;
			}

			signaturesResult.close();
		}

		return null;
	}

	/**
	 * Collects the signature columns of every job whose SendSigs is 1, that is every job
	 * updateSignatures touched since the last resetSignatureSyncFlags.
	 */
	public List<Signatures> getUnsubmittedSignatures() {
		SQLiteDatabase database = getReadableDatabase();

		Cursor signaturesResult = database.query(TABLE_DIARY,
				new String[] {KEY_SH_SERVAID, KEY_SH_SERVBID, KEY_SUBMIT_REPSIGN, KEY_SUBMIT_REPSIGNDATE,
						KEY_SUBMIT_CUSTSIGN, KEY_SUBMIT_CUSTSIGNDATE, KEY_SUBMIT_CUSTNAME, KEY_SUBMIT_VATEXEMPTION},
				simpleWhereClause(KEY_SH_SEND_SIGNATURES),
				new String[] {"1"},
				null, null, null, null);
		List<Signatures> results = new ArrayList<>();

		while (signaturesResult.moveToNext()) {
			final Signatures current = new Signatures(signaturesResult.getString(signaturesResult.getColumnIndexOrThrow(KEY_SH_SERVAID)),
					signaturesResult.getString(signaturesResult.getColumnIndexOrThrow(KEY_SH_SERVBID)),
					signaturesResult.getBlob(signaturesResult.getColumnIndexOrThrow(KEY_SUBMIT_REPSIGN)),
					signaturesResult.getString(signaturesResult.getColumnIndexOrThrow(KEY_SUBMIT_REPSIGNDATE)),
					signaturesResult.getBlob(signaturesResult.getColumnIndexOrThrow(KEY_SUBMIT_CUSTSIGN)),
					signaturesResult.getString(signaturesResult.getColumnIndexOrThrow(KEY_SUBMIT_CUSTSIGNDATE)),
					signaturesResult.getString(signaturesResult.getColumnIndexOrThrow(KEY_SUBMIT_CUSTNAME)),
					signaturesResult.getString(signaturesResult.getColumnIndexOrThrow(KEY_SUBMIT_VATEXEMPTION)));
			results.add(current);
		}

		signaturesResult.close();

		return results;
	}

	/**
	 * The servBID argument is matched against ServBID, not the row ID. The result is the first matching
	 * row ID, or "0" when there is none. The otherRep flag is bound as "1" or "0", matching how
	 * OtherRepJob is stored.
	 */
	public String doesItemExist(String servBID, String jobType, boolean otherRep) {
		// The default query leaves out rows of job type '349', so an ordinary job and a 349 job
		// sharing a ServBID are kept as separate rows.
		String query = String.format("SELECT %s FROM %s WHERE (%s != '349') AND (%s = ?) AND (%s = ?)",
				KEY_ID, TABLE_DIARY, KEY_SH_JOBTYPE,
				KEY_SH_SERVBID, KEY_SH_OTHER_REP_JOB);

		// Job type 349 is only matched against other 349 entries
		if(jobType.equals("349")){
			query = String.format("SELECT %s FROM %s WHERE (%s = '349') and (%s = ?) AND (%s = ?)",
					KEY_ID, TABLE_DIARY, KEY_SH_JOBTYPE,
					KEY_SH_SERVBID, KEY_SH_OTHER_REP_JOB);
		}

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(query, new String[] {servBID, otherRep ? "1" : "0"});
		String result;

		// Only the first matching row is used; any further rows with the same ServBID and flag are
		// ignored.
		if (cursor != null && cursor.moveToFirst()) {
			result = cursor.getString(cursor.getColumnIndex(KEY_ID));
		} else {
			result = "0";
		}

		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	/**
	 * Builds the diary list: one map per open job, keyed mostly by column names, with the Misc
	 * UserID copied into every map.
	 */
	public ArrayList<HashMap<String, String>> getAllDiary(boolean otherRep) {
	    String userId = getMiscItem("UserID");

        SQLiteDatabase db = this.getWritableDatabase();
		// Lists jobs that are open (Complete '0'), have a job type, are not marked for deletion
		// and belong to the requested OtherRepJob set. Sorting runs by date, then JobOrder, then
		// accepted jobs first, then start time, all compared as text.
		Cursor diarycursor = db.rawQuery("SELECT *, (CASE " + KEY_SH_THUMB + " WHEN '1' THEN 1 ELSE 0 END) " +
				"AS accepted FROM " + TABLE_DIARY + " WHERE " + KEY_SH_COMPLETE + "='0'" + " AND " + KEY_SH_JOBTYPE + " <> ''" + " AND " + KEY_SH_DELETEAFTER + " IS NULL" +
				" AND " + KEY_SH_OTHER_REP_JOB + "=" + (otherRep ? 1 : 0) +
				" ORDER BY " + KEY_SH_ISOBOOKED + ", " +
				KEY_SH_JOBORDER + ", accepted DESC, " +

				KEY_SH_START, null);

		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

		while (diarycursor.moveToNext()) {
			HashMap<String, String> map = new HashMap<String, String>();

			map.put(KEY_ID, diarycursor.getString(diarycursor.getColumnIndex(KEY_ID)));
			map.put(KEY_SH_SERVBID, diarycursor.getString(diarycursor.getColumnIndex(KEY_SH_SERVBID)));
			map.put(KEY_SH_SERVAID, diarycursor.getString(diarycursor.getColumnIndex(KEY_SH_SERVAID)));
			map.put(KEY_SH_JOBTYPE, diarycursor.getString(diarycursor.getColumnIndex(KEY_SH_JOBTYPE)));
			map.put(KEY_SH_ADDR, diarycursor.getString(diarycursor.getColumnIndex(KEY_SH_ADDR)));
			map.put(KEY_SH_START, diarycursor.getString(diarycursor.getColumnIndex(KEY_SH_START)));
			map.put(KEY_SH_END, diarycursor.getString(diarycursor.getColumnIndex(KEY_SH_END)));
			map.put(KEY_SH_BOOKED, diarycursor.getString(diarycursor.getColumnIndex(KEY_SH_BOOKED)));
			map.put(KEY_SH_JOBNAME, diarycursor.getString(diarycursor.getColumnIndex(KEY_SH_JOBNAME)));
			map.put(KEY_SH_CONFIRMED, diarycursor.getString(diarycursor.getColumnIndex(KEY_SH_CONFIRMED)));
			map.put(KEY_SH_THUMB, diarycursor.getString(diarycursor.getColumnIndex(KEY_SH_THUMB)));
			map.put(KEY_SH_JOBORDER, diarycursor.getString(diarycursor.getColumnIndex(KEY_SH_JOBORDER)));
			map.put(KEY_SH_PCODE, diarycursor.getString(diarycursor.getColumnIndex(KEY_SH_PCODE)));
			map.put(KEY_SH_ISOBOOKED, diarycursor.getString(diarycursor.getColumnIndex(KEY_SH_ISOBOOKED)));
			map.put(KEY_SH_BEENVIEWED, diarycursor.getString(diarycursor.getColumnIndex(KEY_SH_BEENVIEWED)));
			// The Customer key carries the ShortName column, not the full customer name.
			map.put(KEY_SH_NAME, diarycursor.getString(diarycursor.getColumnIndex(KEY_SH_SHORTNAME)));
			map.put(KEY_SH_COLLECTPARTS, diarycursor.getString(diarycursor.getColumnIndex(KEY_SH_COLLECTPARTS)));
			map.put(KEY_SH_PARTSCOLLECTED, diarycursor.getString(diarycursor.getColumnIndex(KEY_SH_PARTSCOLLECTED)));
			map.put(KEY_SH_JOBREPID, diarycursor.getString(diarycursor.getColumnIndex(KEY_SH_JOBREPID)));
			map.put("UserID", userId);
			map.put(KEY_SH_MAKE, diarycursor.getString(diarycursor.getColumnIndex(KEY_SH_MAKE)));
			map.put(KEY_SH_MODEL, diarycursor.getString(diarycursor.getColumnIndex(KEY_SH_MODEL)));
			map.put(KEY_SH_TAG, diarycursor.getString(diarycursor.getColumnIndex(KEY_SH_TAG)));
			// JobDescription is an extra key carrying JobText.
			map.put("JobDescription", diarycursor.getString(diarycursor.getColumnIndex(KEY_SH_JOBTEXT)));

			list.add(map);
		}

		diarycursor.close();

		return list;
	}

	/**
	 * Returns the visible checks of one list for one booking in numeric SortOrder, so "10" follows
	 * "9"; each map keeps its keys in insertion order.
	 */
	public List<Map<String, String>> getCheckList(String listType, String serviceBId) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor checksCursor = db.rawQuery("SELECT * FROM " + TABLE_CHECKS +
				" WHERE " + KEY_CHECKLISTTYPE + " = ? " +
				"AND " + KEY_CHECKSERVB + " = ? " +
				"AND " + KEY_CHECKVISIBLE + " = 1 " +
				"ORDER BY CAST(" + KEY_CHECKSORT + " AS INTEGER)",
                new String[] {listType, serviceBId});

		List<Map<String, String>> list = new ArrayList<>();

		while (checksCursor.moveToNext()) {
			Map<String, String> map = new LinkedHashMap<>();

			map.put("ListType", checksCursor.getString(checksCursor.getColumnIndex(KEY_CHECKLISTTYPE)));
			map.put("ServBID", checksCursor.getString(checksCursor.getColumnIndex(KEY_CHECKSERVB)));
			map.put("Description", checksCursor.getString(checksCursor.getColumnIndex(KEY_CHECKDESCRIPTION)));
			map.put("ToggleStatus", checksCursor.getString(checksCursor.getColumnIndex(KEY_CHECKTOGGLESTATUS)));
			map.put("Remarks", checksCursor.getString(checksCursor.getColumnIndex(KEY_CHECKREMARKS)));
			map.put("FieldID", checksCursor.getString(checksCursor.getColumnIndex(KEY_CHECKFIELDID)));
			
			list.add(map);
		}
		
		checksCursor.close();
		
		return list;
	}

	/**
	 * Returns the history of one ServAID, newest AuthServDue first and then newest TicketBooked,
	 * both compared as text.
	 */
	public List<HistoryItem> getJobHistory(String ServAID) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor historyCursor = db.rawQuery("SELECT * FROM " + TABLE_JOB_HISTORY +
				" WHERE " + KEY_HISTORY_SERVAID + " = ? " +
				"ORDER BY " + KEY_HISTORY_AUTH_SERV_DUE + " DESC, " + KEY_HISTORY_TICKET_BOOKED + " DESC, " +
				KEY_HISTORY_SERVAID + " DESC",
				new String[] {ServAID});

		List<HistoryItem> list = new ArrayList<>(historyCursor.getCount());

		while (historyCursor.moveToNext()) {
			HistoryItem item = new HistoryItem(
					historyCursor.getString(historyCursor.getColumnIndex(KEY_HISTORY_SERVAID)),
					historyCursor.getString(historyCursor.getColumnIndex(KEY_HISTORY_BOOKSTART)),
					historyCursor.getString(historyCursor.getColumnIndex(KEY_HISTORY_BOOKEND)),
					historyCursor.getString(historyCursor.getColumnIndex(KEY_HISTORY_COMPLETE)),
					historyCursor.getString(historyCursor.getColumnIndex(KEY_HISTORY_COMPLETION_REPORT)),
					historyCursor.getInt(historyCursor.getColumnIndex(KEY_HISTORY_DURATION)),
					historyCursor.getString(historyCursor.getColumnIndex(KEY_HISTORY_JOB_NAME)),
					historyCursor.getString(historyCursor.getColumnIndex(KEY_HISTORY_JOB_TEXT)),
					historyCursor.getInt(historyCursor.getColumnIndex(KEY_HISTORY_REF)),
					historyCursor.getString(historyCursor.getColumnIndex(KEY_HISTORY_REPS)),
					historyCursor.getString(historyCursor.getColumnIndex(KEY_HISTORY_TIME)),
					historyCursor.getString(historyCursor.getColumnIndex(KEY_HISTORY_AUTH_SERV_DUE)),
					historyCursor.getString(historyCursor.getColumnIndex(KEY_HISTORY_TICKET_BOOKED)));

			list.add(item);
		}

		historyCursor.close();

		return list;
	}

	/**
	 * Returns one JobPool slice of the route in the chosen order; every sort key is a plain
	 * column, so PCode and Surname sort as text and Distance as a number.
	 */
	public List<ServiceRouteItem> getServiceRoute(boolean jobPool, SortOrder sortBy) {
		SQLiteDatabase db = this.getReadableDatabase();
		String rowOrderBy;

		switch (sortBy) {
			case POSTCODE_AZ:
				rowOrderBy = KEY_ROUTE_PCODE + " ASC ";
				break;
			case POSTCODE_ZA:
				rowOrderBy = KEY_ROUTE_PCODE + " DESC";
				break;
			case DISTANCE:
				rowOrderBy = KEY_ROUTE_DISTANCE + " ASC";
				break;
			case CUSTOMER:
				rowOrderBy = KEY_ROUTE_SURNAME + " ASC";
				break;
			default:
				// Without a chosen order, ROWID keeps the order in which setServiceRoute inserted
				// the download.
				rowOrderBy = "ROWID ASC";
				break;
		}

		Cursor serviceRouteCursor = db.rawQuery("SELECT * FROM " + TABLE_SERVICE_ROUTE +
				" WHERE " + KEY_ROUTE_JOB_POOL + " = ? " +
				"ORDER BY " + rowOrderBy, new String[] {String.valueOf(jobPool ? 1 : 0)});

		List<ServiceRouteItem> serviceRouteList = new ArrayList<>(serviceRouteCursor.getCount());

		while (serviceRouteCursor.moveToNext()) {
			serviceRouteList.add(readServiceRouteItem(serviceRouteCursor));
		}

		serviceRouteCursor.close();

		return serviceRouteList;
	}

	/**
	 * Returns the first route row with this ServAID, or null when there is none; the cursor is
	 * closed in finally on both paths.
	 */
	public ServiceRouteItem getServiceRouteItem(String ServAID) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor serviceRouteCursor = db.rawQuery("SELECT * FROM " + TABLE_SERVICE_ROUTE + " WHERE " +
				KEY_ROUTE_SERVAID + " = ?", new String[] {ServAID});
		try {
			if (serviceRouteCursor.moveToNext()) {
				return readServiceRouteItem(serviceRouteCursor);
			} else {
				return null;
			}
		} finally {
			serviceRouteCursor.close();
		}
	}

	/**
	 * Reads the cursor's current row; the argument order has to match the ServiceRouteItem
	 * constructor exactly, and the columns must be present, as SELECT * ensures.
	 */
	private ServiceRouteItem readServiceRouteItem(Cursor source) {
		return new ServiceRouteItem(
				source.getString(source.getColumnIndex(KEY_ROUTE_ADDRESS)),
				source.getInt(source.getColumnIndex(KEY_ROUTE_AGE)),
				source.getString(source.getColumnIndex(KEY_ROUTE_CONTRACT_COLOUR)),
				source.getString(source.getColumnIndex(KEY_ROUTE_CONTRACT_NAME)),
				source.getString(source.getColumnIndex(KEY_ROUTE_CONTRACTOR_CONTACT)),
				source.getString(source.getColumnIndex(KEY_ROUTE_CONTACT_TEL)),
				source.getString(source.getColumnIndex(KEY_ROUTE_CUSTOMER)),
				source.getString(source.getColumnIndex(KEY_ROUTE_DATE_FORMAT)),
				source.getString(source.getColumnIndex(KEY_ROUTE_DUE_DATE)),
				source.getString(source.getColumnIndex(KEY_ROUTE_EXP_GTEE)),
				source.getString(source.getColumnIndex(KEY_ROUTE_ISO_DUE_DATE)),
				source.getString(source.getColumnIndex(KEY_ROUTE_JOB_NAME)),
				source.getInt(source.getColumnIndex(KEY_ROUTE_JOB_REP_ID)),
				source.getString(source.getColumnIndex(KEY_ROUTE_JOB_TEXT)),
				source.getInt(source.getColumnIndex(KEY_ROUTE_JOB_TYPE)),
                source.getString(source.getColumnIndex(KEY_ROUTE_JOB_CAT)),
				source.getString(source.getColumnIndex(KEY_ROUTE_LANDLINE)),
				source.getString(source.getColumnIndex(KEY_ROUTE_LANDLINE2)),
				source.getDouble(source.getColumnIndex(KEY_ROUTE_LAT)),
				source.getDouble(source.getColumnIndex(KEY_ROUTE_LNG)),
				source.getInt(source.getColumnIndex(KEY_ROUTE_LOLER_FREQUENCY)),
				source.getString(source.getColumnIndex(KEY_ROUTE_LOLER_NOTES)),
				source.getString(source.getColumnIndex(KEY_ROUTE_MAIN_CONTRACTOR)),
				source.getString(source.getColumnIndex(KEY_ROUTE_MAKE)),
				source.getInt(source.getColumnIndex(KEY_ROUTE_MAKE_ID)),
				source.getString(source.getColumnIndex(KEY_ROUTE_MOBILE)),
				source.getString(source.getColumnIndex(KEY_ROUTE_MOBILE2)),
				source.getString(source.getColumnIndex(KEY_ROUTE_MODEL)),
				source.getInt(source.getColumnIndex(KEY_ROUTE_MODEL_ID)),
				source.getString(source.getColumnIndex(KEY_ROUTE_PCODE)),
				source.getInt(source.getColumnIndex(KEY_ROUTE_PRODUCT_REF)),
				source.getInt(source.getColumnIndex(KEY_ROUTE_REF)),
				source.getInt(source.getColumnIndex(KEY_ROUTE_JNUM)),
				source.getString(source.getColumnIndex(KEY_ROUTE_REJECT_STRING)),
                source.getString(source.getColumnIndex(KEY_ROUTE_SERIAL)),
				source.getString(source.getColumnIndex(KEY_ROUTE_SERVAID)),
				source.getString(source.getColumnIndex(KEY_ROUTE_SERVBID)),
				source.getString(source.getColumnIndex(KEY_ROUTE_SITE_RISKS)),
				source.getString(source.getColumnIndex(KEY_ROUTE_SURNAME)),
				source.getString(source.getColumnIndex(KEY_ROUTE_SWL)),
				source.getString(source.getColumnIndex(KEY_ROUTE_TAG)),
				source.getString(source.getColumnIndex(KEY_ROUTE_TIMELINE_DATE)),
				source.getString(source.getColumnIndex(KEY_ROUTE_TIMELINE_TEXT)),
				source.getInt(source.getColumnIndex(KEY_ROUTE_WARRANTY_STATUS)),
				source.getString(source.getColumnIndex(KEY_ROUTE_YOUR_REF)),
				source.getDouble(source.getColumnIndex(KEY_ROUTE_DISTANCE)));
	}

	/**
	 * Returns all tasks sorted by IsoBookedDate as text.
	 */
	public List<Task> getTasks() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor taskCursor = db.rawQuery("SELECT * FROM " + TABLE_TASK +
				" ORDER BY " + KEY_TASK_ISO_BOOKED_DATE + " ASC", null);
		List<Task> list = new ArrayList<>(taskCursor.getCount() + 1);

		while (taskCursor.moveToNext()) {
			Task task = new Task(taskCursor.getInt(taskCursor.getColumnIndex(KEY_TASK_RECORD_ID)),
					taskCursor.getString(taskCursor.getColumnIndex(KEY_TASK_BOOKED_DATE)),
					taskCursor.getString(taskCursor.getColumnIndex(KEY_TASK_ISO_BOOKED_DATE)),
					taskCursor.getString(taskCursor.getColumnIndex(KEY_TASK_START_TIME)),
					taskCursor.getString(taskCursor.getColumnIndex(KEY_TASK_END_TIME)),
					taskCursor.getString(taskCursor.getColumnIndex(KEY_TASK_BY)),
					taskCursor.getString(taskCursor.getColumnIndex(KEY_TASK_SUBJECT)),
					taskCursor.getString(taskCursor.getColumnIndex(KEY_TASK_LOCATION)),
					taskCursor.getString(taskCursor.getColumnIndex(KEY_TASK_DESCRIPTION)),
					taskCursor.getString(taskCursor.getColumnIndex(KEY_TASK_TELEPHONE)));

			list.add(task);
		}

		taskCursor.close();

		return list;
	}

	/**
	 * Counts every stored task regardless of date.
	 */
	public int getTaskCount() {
		SQLiteDatabase db = this.getReadableDatabase();
		SQLiteStatement stmt = db.compileStatement("SELECT COUNT(*) FROM " + TABLE_TASK);
		int taskCount = (int) stmt.simpleQueryForLong();
		stmt.close();

		return taskCount;
	}

	/**
	 * Counts tasks whose IsoBookedDate equals today's AutoVuUtils.getISODate string exactly.
	 */
	public int getTodayTaskCount() {
		String todaysDate = AutoVuUtils.getISODate();
		SQLiteDatabase db = this.getReadableDatabase();
		SQLiteStatement stmt = db.compileStatement("SELECT COUNT(*) FROM " + TABLE_TASK
				+ " WHERE " + KEY_TASK_ISO_BOOKED_DATE + "= ?");
		stmt.bindString(1, todaysDate);
		int taskCount = (int) stmt.simpleQueryForLong();
		stmt.close();

		return taskCount;
	}

	/**
	 * Returns the makes sorted by name, with a "Not Set" make of ID 1 always first.
	 */
	public List<Make> getMakes() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor makeCursor = db.rawQuery("SELECT * FROM " + TABLE_MAKE + " ORDER BY " + KEY_MAKE_NAME + " ASC", null);
		List<Make> list = new ArrayList<>(makeCursor.getCount() + 1);
		list.add(new Make(1, "Not Set"));

		while (makeCursor.moveToNext()) {
			list.add(new Make(makeCursor.getInt(makeCursor.getColumnIndex(KEY_MAKE_ID)),
					makeCursor.getString(makeCursor.getColumnIndex(KEY_MAKE_NAME))));
		}

		makeCursor.close();

		return list;
	}

	/**
	 * Make ID 1 is the "Not Set" make, so it gets only the matching "Not Set" model without a
	 * query; other makes get "Not Set" first and then their models sorted by name.
	 */
	public List<Model> getModels(Make make) {
		Model notSet = new Model(new Make(1, "Not Set"), 1, "Not Set");
		if (make.getId() == 1) {
			return Collections.singletonList(notSet);
		}

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor modelCursor = db.rawQuery("SELECT * FROM " + TABLE_MODEL + " WHERE " +
				KEY_MODEL_MAKE_ID + " = ?" + " ORDER BY " + KEY_MODEL_NAME + " ASC", new String[] {String.valueOf(make.getId())});
		List<Model> list = new ArrayList<>(modelCursor.getCount() + 1);

		list.add(notSet);

		while (modelCursor.moveToNext()) {
			list.add(new Model(make,
					modelCursor.getInt(modelCursor.getColumnIndex(KEY_MODEL_ID)),
					modelCursor.getString(modelCursor.getColumnIndex(KEY_MODEL_NAME))));
		}

		modelCursor.close();

		return list;
	}

	/**
	 * Returns the assets of one model sorted by name; an unknown model ID gives an empty list.
	 */
	public List<Asset> getAssets(int modelId) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor assetCursor = db.rawQuery("SELECT * FROM " + TABLE_ASSET + " WHERE " +
				KEY_ASSET_MODEL_ID + " = ?" + " ORDER BY " + KEY_ASSET_NAME + " ASC", new String[] { String.valueOf(modelId) });
		List<Asset> assets = new ArrayList<>(assetCursor.getCount());

		while (assetCursor.moveToNext()) {
			assets.add(new Asset(assetCursor.getInt(assetCursor.getColumnIndex(KEY_ASSET_ROW_ID)),
									assetCursor.getInt(assetCursor.getColumnIndex(KEY_ASSET_ID)),
									assetCursor.getString(assetCursor.getColumnIndex(KEY_ASSET_ASSET_ID)),
									assetCursor.getString(assetCursor.getColumnIndex(KEY_ASSET_NAME)),
									assetCursor.getString(assetCursor.getColumnIndex(KEY_ASSET_SERIAL_NO)),
									assetCursor.getString(assetCursor.getColumnIndex(KEY_ASSET_RETAIL_PRICE)),
									assetCursor.getString(assetCursor.getColumnIndex(KEY_ASSET_MANUFACTURER_REF)),
									assetCursor.getString(assetCursor.getColumnIndex(KEY_ASSET_SUPPLIER_REF)),
									assetCursor.getString(assetCursor.getColumnIndex(KEY_ASSET_YOUR_REF)),
									assetCursor.getInt(assetCursor.getColumnIndex(KEY_ASSET_MODEL_ID)),
									assetCursor.getInt(assetCursor.getColumnIndex(KEY_ASSET_VAN_STOCK))));
		}

		assetCursor.close();

		return assets;
	}

	/**
	 * Returns every job ticket file stored for this ServAID, in table order.
	 */
	public List<JobTicketFile> getFiles(String servAId) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor fileCursor = db.rawQuery("SELECT * FROM " + TABLE_JOB_TICKET_FILE + " WHERE "
                + KEY_FILE_SERVAID + " = ?", new String[] { servAId });
		List<JobTicketFile> files = new ArrayList<>(fileCursor.getCount());

		while (fileCursor.moveToNext()) {
			files.add(new JobTicketFile(fileCursor.getString(fileCursor.getColumnIndex(KEY_FILE_NAME)),
										fileCursor.getString(fileCursor.getColumnIndex(KEY_FILE_URL)),
										fileCursor.getString(fileCursor.getColumnIndex(KEY_FILE_PRODUCT_REF)),
										fileCursor.getString(fileCursor.getColumnIndex(KEY_FILE_SERVAID))));
		}

		fileCursor.close();

		return files;
	}

	/**
	 * Maps each photo's ROWID to its image data for the job with this Diary ID, in table order.
	 */
	public Map<Long, byte[]> getAllImages(long id) {
		return getAllMedia(TABLE_PHOTO, id);
	}
	
	/**
	 * Maps each video's ROWID to its thumbnail for the job with this Diary ID.
	 */
	public Map<Long, byte[]> getAllVideoThumbnails(long id) {
		return getAllMedia(TABLE_VIDEO, id);
	}

	/**
	 * Selects ROWID and the thumbnail, or the full data when the thumbnail is NULL, for one job;
	 * the LinkedHashMap keeps the cursor's order.
	 */
	private Map<Long, byte[]> getAllMedia(String tableName, long id) {
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT ROWID, IFNULL(" + KEY_PH_THUMBNAIL + ", "
				+ KEY_PH_DATA + ") FROM " + tableName + " WHERE  " + KEY_PH_JOB_ID + "=" + id;

		Map<Long, byte[]> media = new LinkedHashMap<>();

		Cursor c = db.rawQuery(selectQuery, null);
		while (c.moveToNext()) {
			media.put(c.getLong(0), c.getBlob(1));
		}

		c.close();

		return media;
	}

	/**
	 * The argument is the photo's ROWID, as used for the keys of getAllImages, not a Diary ID.
	 */
	public byte[] getImage(long id) {
		return getMedia(TABLE_PHOTO, id);
	}

	/**
	 * The argument is the video's ROWID from getAllVideoThumbnails.
	 */
	public byte[] getVideo(long id) {
		return getMedia(TABLE_VIDEO, id);
	}

	/**
	 * Returns the full data of the row with this ROWID, or null when there is none.
	 */
	private byte[] getMedia(String tableName, long id) {
		SQLiteDatabase db = this.getReadableDatabase();
		String constructQuery = "SELECT %1$s FROM %2$s WHERE ROWID = %3$s";
		String selectQuery = String.format(constructQuery, KEY_PH_DATA, tableName, id);

		byte[] media = null;
		Cursor c = db.rawQuery(selectQuery, null);

		if (c.moveToNext()) {
			media = c.getBlob(0);
		}

		c.close();

		return media;
	}

	/**
	 * Counts the photos stored for the job with this Diary ID, whatever their send flag.
	 */
	public int getPhotoCount(long id) {
		SQLiteDatabase db = this.getReadableDatabase();
		SQLiteStatement stmt = db.compileStatement("SELECT COUNT(*) FROM " + TABLE_PHOTO + " WHERE  " + KEY_PH_JOB_ID + "=" + id);
		int photoCount = (int) stmt.simpleQueryForLong();
		stmt.close();
		
		return photoCount;
	}

    /**
     * Counts every Diary row, including rows marked for deletion and the timekeeping row;
     * addDiaryItem uses zero to decide on the RESET marker.
     */
    public int getDiaryCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_DIARY, null);

	    int count = cursor.getCount();
        cursor.close();

        return count;
    }

    /**
     * Counts the visible checks of one list for one booking.
     */
    public int getCheckListCount(String checkList, String servBID) {
		SQLiteDatabase db = this.getReadableDatabase();
		SQLiteStatement stmt = db.compileStatement("SELECT COUNT(*) FROM " + TABLE_CHECKS + " WHERE "
				+ KEY_CHECKSERVB + " = ? AND " + KEY_CHECKLISTTYPE + " = ? AND " + KEY_CHECKVISIBLE + " = 1");
		stmt.bindString(1, servBID);
		stmt.bindString(2, checkList);
		int checkCount = (int) stmt.simpleQueryForLong();
		stmt.close();

		return checkCount;
	}

    /**
     * Returns every managing agent sorted by AuthCode as text; each value is read back as a
     * string.
     */
    public List<ManagingAgent> getManagingAgents() {
		SQLiteDatabase database = getReadableDatabase();

		Cursor agentsResult = database.query(TABLE_MANAGING_AGENT,
				new String[] { KEY_DOC_ID, KEY_AUTH_CODE_ID, KEY_AUTH_CODE },
				null,
				null,
				null, null, KEY_AUTH_CODE + " ASC", null);
		List<ManagingAgent> results = new ArrayList<>(agentsResult.getCount());

		while (agentsResult.moveToNext()) {
			final ManagingAgent current = new ManagingAgent(agentsResult.getString(agentsResult.getColumnIndex(KEY_DOC_ID)),
					agentsResult.getString(agentsResult.getColumnIndex(KEY_AUTH_CODE_ID)),
					agentsResult.getString(agentsResult.getColumnIndex(KEY_AUTH_CODE)));
			results.add(current);
		}

		agentsResult.close();

		return results;
	}

	/**
	 * Sets BeenViewed to "Yes" for the job with this ID.
	 */
	public void updateBeenSeen(String id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.update(TABLE_DIARY, simpleContentValue(KEY_SH_BEENVIEWED, "Yes"), simpleWhereClause(KEY_ID), new String[]{id});
	}
	
	/**
	 * Records an accept: ARTyp "1" with the current UTC time, ThumbsUpCount "1", and both
	 * signatures and their dates reset so the job has to be signed again. getAlreadyAcceptedJobId
	 * finds such jobs until a rep signature date is stored.
	 */
	public void updateAccept(String id) {
		String currentDate = AutoVuUtils.getUTCDateString();

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_SUBMIT_ACCEPTREJECT_TYPE, "1");
		values.put(KEY_SUBMIT_ACCEPTREJECT_VAL, currentDate);
        values.put(KEY_SH_THUMB, "1");
        values.put(KEY_SUBMIT_CUSTSIGN, (byte[]) null);
		values.put(KEY_SUBMIT_CUSTSIGNDATE, "#");
		values.put(KEY_SUBMIT_REPSIGN, (byte[]) null);
		values.put(KEY_SUBMIT_REPSIGNDATE, "#");
		db.update(TABLE_DIARY, values, simpleWhereClause(KEY_ID), new String[]{id});
	}
	
	/**
	 * Records a reject: ARTyp "2" with the current UTC time, ThumbsUpCount "2" and the reason in
	 * REJst, all picked up by the next getSubmitData.
	 */
	public void updateReject(String id, String rejectReason) {
		String currentDate = AutoVuUtils.getUTCDateString();

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_SUBMIT_ACCEPTREJECT_TYPE, "2");
		values.put(KEY_SUBMIT_ACCEPTREJECT_VAL, currentDate);
		values.put(KEY_SH_THUMB, "2");
		values.put(KEY_SUBMIT_REJECT_REASON, rejectReason);
		
        db.update(TABLE_DIARY, values, simpleWhereClause(KEY_ID), new String[]{id});
	}

	/**
	 * Turns a route item into a diary job booked for today: start now, end fifteen minutes later,
	 * date formatted with the item's own pattern or dd/MM/yyyy. The job is added through
	 * addDiaryItem, the route row is deleted, and the new job is then accepted; returns its Diary
	 * ID.
	 */
	public String updateAcceptServiceRoute(String servAId) {
    	ServiceRouteItem serviceRouteItem = getServiceRouteItem(servAId);

    	SimpleDateFormat dateFormatter;
		if (serviceRouteItem.hasDateFormat())
		    dateFormatter = new SimpleDateFormat(serviceRouteItem.getDateFormat());
		else
		    dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
    	String currentDate = dateFormatter.format(new Date());

    	String newId = addDiaryItem(new DiaryItem(serviceRouteItem.getServBID(),
				serviceRouteItem.getServAID(),
				String.valueOf(serviceRouteItem.getJobType()),
				serviceRouteItem.getJobCat(),
				serviceRouteItem.getCustomer(),
				serviceRouteItem.getAddress(),
				AutoVuUtils.getCurrentTime(),
				AutoVuUtils.getTimeInFifteenMinutes(),
				currentDate,
				serviceRouteItem.getJobName(),
				serviceRouteItem.getJobText(),
				serviceRouteItem.getPCode(),
				getMiscItem("SyncDate"),
				AutoVuUtils.getISODate(),
				serviceRouteItem.getContractName(),
				serviceRouteItem.getContractColour(),
				serviceRouteItem.getLandline(),
				serviceRouteItem.getMobile(),
				String.valueOf(serviceRouteItem.getJobRepId()),
				serviceRouteItem.getExpGtee(),
				String.valueOf(serviceRouteItem.getLatitude()),
				String.valueOf(serviceRouteItem.getLongitude()),
				serviceRouteItem.getTag(),
				serviceRouteItem.getMake(),
				serviceRouteItem.getMakeID(),
				serviceRouteItem.getModel(),
				serviceRouteItem.getModelID(),
				serviceRouteItem.getSurname(),
				String.valueOf(serviceRouteItem.getRef()),
				serviceRouteItem.getJNum(),
				serviceRouteItem.getSerial(),
				serviceRouteItem.getMobile2(),
				serviceRouteItem.getLandline2(),
				serviceRouteItem.getSiteRisks(),
				serviceRouteItem.getMainContractor(),
				serviceRouteItem.getContractorContact(),
				serviceRouteItem.getContactTel(),
				String.valueOf(serviceRouteItem.getProductRef()),
				serviceRouteItem.getYourRef()));

		SQLiteDatabase database = getWritableDatabase();
		// The route row is deleted only after addDiaryItem has copied its data into Diary.
		database.delete(TABLE_SERVICE_ROUTE, simpleWhereClause(KEY_ROUTE_SERVAID), new String[] { servAId });

		// Accepting the new job sets ARTyp "1", so the accept is part of the next upload.
		updateAccept(newId);

		return newId;
	}

	/**
	 * Stores the reason in the route row's REJst; getRejectedServiceRouteData sends it, and
	 * resetSyncFlags sets it back to '#'. The row stays until the next setServiceRoute replaces
	 * its slice.
	 */
	public void updateRejectServiceRoute(String servAId, String rejectReason) {
    	SQLiteDatabase database = getWritableDatabase();

    	database.update(TABLE_SERVICE_ROUTE, simpleContentValue(KEY_ROUTE_REJECT_STRING, rejectReason),
                simpleWhereClause(KEY_ROUTE_SERVAID), new String[]{servAId});
	}
	
	/**
	 * Stamps a stage change: JBTyp and JBVal always, plus the matching stage column. Stages 1 and
	 * 2 also move the job's start to now, and stage 3 marks the job complete, which removes it
	 * from getAllDiary.
	 */
	public void updateJobStage(String id, String jobStage) {
		String currentDate = AutoVuUtils.getUTCDateString();
		String now = AutoVuUtils.getCurrentTime();
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(KEY_SUBMIT_JOBSTAGE_TYPE, jobStage);
		values.put(KEY_SUBMIT_JOBSTAGE_VAL, currentDate);
		
		DiaryItem currentJob = getJobDetails(id);
		String jobEndTime = currentJob.getEndTime();
		// Times are compared as strings; with zero-padded 24-hour values, an end of "09:00"
		// against now "10:15" sorts lower, so the end is pushed to fifteen minutes from now.
		if (jobEndTime.compareTo(now) < 0) {
			// Our end time is earlier than now but we've marked the job as travelling, on site or
			// complete. Keep the user happy and let things continue.
			jobEndTime = AutoVuUtils.getTimeInFifteenMinutes();
		}

		// Stages: 1 = travelling, 2 = on site, 3 = complete
		switch (jobStage) {
			case "1":
				values.put(KEY_SH_TRAVELLING, currentDate);
                values.put(KEY_SH_START, now);
                values.put(KEY_SH_END, jobEndTime);
				break;
			case "2":
				values.put(KEY_SH_ONSITE, currentDate);
                values.put(KEY_SH_START, now);
                values.put(KEY_SH_END, jobEndTime);
				break;
			case "3":
				values.put(KEY_SH_LEFTSITE, currentDate);
				values.put(KEY_SH_COMPLETE, "1");
				break;
		}
		
        db.update(TABLE_DIARY, values, simpleWhereClause(KEY_ID), new String[]{id});
	}
	
	/**
	 * Saves the rep's report in two places: the submit columns that getSubmitData sends and the
	 * job's own columns that getJobDetails reads back.
	 */
	public void updateRepReport(String id, String reportText, String partsUsed, String furtherWork, boolean isRevisit, 
								boolean isWorking, String serial, boolean outOfHours, String payments, String swl, String manufactureDate) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(KEY_SUBMIT_REP_REPORT, reportText);
		values.put(KEY_SUBMIT_PARTS_USED, partsUsed);
		values.put(KEY_SUBMIT_FURTHER_WORK, furtherWork);
		values.put(KEY_SUBMIT_SERIAL, serial);
		// Booleans go into the submit columns as 1 or 0, while the job's own columns below get
		// "true" or "false".
		values.put(KEY_SUBMIT_REVISIT, isRevisit);
		values.put(KEY_SUBMIT_WORKING, isWorking);
		values.put(KEY_SUBMIT_OUTOFHOURS, outOfHours);
		values.put(KEY_SUBMIT_PAYMENTS, payments);
		// A null SWL or manufacture date becomes "#", so that field alone does not mark the job
		// for sending.
		values.put(KEY_SUBMIT_SWL, swl == null ? "#" : swl);
		values.put(KEY_SUBMIT_MANUFACTURE_DATE, manufactureDate == null ? "#" : manufactureDate);

		// Also keep the values in the job's own columns.
		values.put(KEY_SH_REPREPORT, reportText);
		values.put(KEY_SH_PARTSUSED, partsUsed);
		values.put(KEY_SH_FURTHERWORK, furtherWork);
		values.put(KEY_SH_SERIAL, serial);
		values.put(KEY_SH_REVISIT, isRevisit ? "true" : "false");
		values.put(KEY_SH_WORKING, isWorking ? "true" : "false");
        values.put(KEY_SH_OUTOFHOURS, outOfHours ? "true" : "false");
        values.put(KEY_SH_PAYMENTS, payments);

        db.update(TABLE_DIARY, values, simpleWhereClause(KEY_ID), new String[]{id});
	}
	
	/**
	 * Writes the no-show choice to both NShow and the NoShow submit column; since "false" also
	 * differs from '#', any call here makes getSubmitData pick the job.
	 */
	public void updateNoShow(String id, boolean noShow, String noShowText) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(KEY_SH_NO_SHOW, noShow ? "true" : "false");
		values.put(KEY_SUBMIT_NO_SHOW, noShow ? "true" : "false");
		values.put(KEY_SUBMIT_NO_SHOW_REPORT, noShowText);
		
		db.update(TABLE_DIARY, values, simpleWhereClause(KEY_ID), new String[]{id});
	}

	/**
	 * Saves the customer name, VAT text and any given signatures, then copies the job's current
	 * report fields into the submit columns so the same upload carries them. A null signature
	 * array leaves the stored signature and its date unchanged. Reads the job before writing, so
	 * the values copied are the stored ones.
	 */
	public void updateSignatures(String id, String repSignatureDate, String customerSignatureDate, String customerName,
                                 byte[] repSignatureBytes, byte[] customerSignatureBytes, String vatExemptionText) {
		DiaryItem currentJob = getJobDetails(id);
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_SUBMIT_CUSTNAME, customerName);
		values.put(KEY_SUBMIT_VATEXEMPTION, vatExemptionText);

		values.put(KEY_SH_VATEXEMPTION, vatExemptionText);

		if (repSignatureBytes != null) {
			values.put(KEY_SUBMIT_REPSIGNDATE, repSignatureDate);
			values.put(KEY_SUBMIT_REPSIGN, repSignatureBytes);
		}

		if (customerSignatureBytes != null) {
			values.put(KEY_SUBMIT_CUSTSIGNDATE, customerSignatureDate);
			values.put(KEY_SUBMIT_CUSTSIGN, customerSignatureBytes);
		}

		values.put(KEY_SUBMIT_REP_REPORT, currentJob.getRepReport());
		values.put(KEY_SUBMIT_PARTS_USED, currentJob.getPartsUsed());
		values.put(KEY_SUBMIT_FURTHER_WORK, currentJob.getFurtherWork());
		values.put(KEY_SUBMIT_WORKING, currentJob.isWorking());
		values.put(KEY_SUBMIT_REVISIT, currentJob.isRevisitRequired());
		values.put(KEY_SUBMIT_OUTOFHOURS, currentJob.isOutOfHours());
		values.put(KEY_SUBMIT_SERIAL, currentJob.getSerial());
		String payments = currentJob.getPayments();
		// Empty or missing payments are sent as "0.00".
		values.put(KEY_SUBMIT_PAYMENTS, payments == null || payments.equals("") ? "0.00" : payments);

		// Marks the job for getUnsubmittedSignatures.
		values.put(KEY_SH_SEND_SIGNATURES, 1);

        db.update(TABLE_DIARY, values, simpleWhereClause(KEY_ID), new String[]{id});
	}

	/**
	 * Stores the chosen make and model on the job; the "Not Set" entries (ID 1) store an empty
	 * name but keep ID 1.
	 */
	public void updateMakeAndModel(String id, Make make, Model model) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_SH_MAKE, make.getId() == 1 ? "" : make.getName());
		values.put(KEY_SH_MAKE_ID, make.getId());
		values.put(KEY_SH_MODEL, model.getId() == 1 ? "" : model.getName());
		values.put(KEY_SH_MODEL_ID, model.getId());
		// PRDup becomes "1" only when both a real make and a real model are chosen; for example
		// make 12 with model 1 stores "#", so no product update is sent.
		values.put(KEY_SUBMIT_PRODUCT_UPDATE, make.getId() == 1 || model.getId() == 1 ? "#" : "1");

		db.update(TABLE_DIARY, values, simpleWhereClause(KEY_ID), new String[] { id });
	}

	/**
	 * Sets the picked quantity of one asset on one job by deleting any existing row for that pair
	 * and inserting a new one, inside one transaction; a quantity of 0 still leaves a row.
	 */
	public void updatePickedPart(String jobId, int assetId, int quantity) {
		SQLiteDatabase database = getWritableDatabase();

		database.beginTransaction();
		try {
			database.delete(TABLE_PICKED_PART, simpleWhereClause(KEY_PICKED_PART_JOB_ID, KEY_PICKED_PART_ASSET_ID),
					new String[] { jobId, String.valueOf(assetId)});

			ContentValues values = new ContentValues();
			values.put(KEY_PICKED_PART_JOB_ID, jobId);
			values.put(KEY_PICKED_PART_ASSET_ID, assetId);
			values.put(KEY_PICKED_PART_QUANTITY, quantity);
			database.insert(TABLE_PICKED_PART, null, values);

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	public void deleteDiaryOutOfDate(boolean otherRepJobs) {
		String lastSyncDate = getMiscItem("SyncDate");
		// The cutoffs take the dotted layout of the stored dates (yyyy.MM.dd HH:mm:ss).
		String checkListCutoff = AutoVuUtils.previousDateTimeISO(2).replace('-', '.');
		// Both cutoffs are built before the transaction; the checklist cutoff reaches less far
		// back than the diary cutoff.
		String diaryCutoff = AutoVuUtils.previousDateTimeISO(3).replace('-', '.');

		SQLiteDatabase db = this.getWritableDatabase();

		// All deletes and the marking run in one transaction, so a failure leaves Diary and Checks
		// as they were.
		db.beginTransaction();
		try {
			// A Diary row is deleted when its DeleteAfter has passed, or when its ISO booked date
			// is at or before the three-day cutoff. The cutoff is compared as a string in the same
			// dotted layout.
			db.execSQL("DELETE FROM " + TABLE_DIARY +
                    " WHERE (" + KEY_SH_DELETEAFTER + " IS NOT NULL AND " + KEY_SH_DELETEAFTER + " < " + System.currentTimeMillis() + ")" +
					" OR " + KEY_SH_ISOBOOKED + " <= '" + diaryCutoff + "'");
			// Delete old checks that no longer belong to a diary entry
			String checkListDeleteCutoffSql = "DELETE FROM " + TABLE_CHECKS +
					" WHERE " + KEY_CHECKISODATE + " < '" + checkListCutoff + "'" +
					" AND " + KEY_CHECKSERVB + " NOT IN (SELECT " + KEY_SH_SERVBID + " FROM " + TABLE_DIARY + ")";
			// Runs after the Diary delete, so checks of jobs removed just above qualify as no
			// longer belonging to a job.
			db.execSQL(checkListDeleteCutoffSql);

            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, 2);

            // Rows of the kind the latest download fetched (own or other reps' jobs) whose SyncDate
            // differs from the last stored sync date were not in it. Those not yet stamped get a
            // DeleteAfter time two days ahead, in epoch milliseconds. For example, now =
            // 1,000,000,000,000 ms gives 1,000,172,800,000. A later run deletes them once that time
            // has passed.
            db.update(TABLE_DIARY, simpleContentValue(KEY_SH_DELETEAFTER, cal.getTime().getTime()),
                    KEY_SH_SYNCDATE + " <> ? AND " + KEY_SH_OTHER_REP_JOB + " = ? AND " + KEY_SH_DELETEAFTER + " IS NULL",
                    new String[] { lastSyncDate, otherRepJobs ? "1" : "0" });

			db.execSQL(checkListDeleteCutoffSql);

			// Without this call endTransaction rolls back every delete and the DeleteAfter
			// marking.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
    }

    /**
     * Clears the pending markers after a successful upload: most Diary submit columns,
     * ResendReport, every check's send flag and every route REJst go back to '#' or 0. Images,
     * videos and signatures keep their markers for their own reset methods.
     */
    public void resetSyncFlags(){
    	SQLiteDatabase db = getWritableDatabase();

    	ContentValues values = new ContentValues();
		values.put(KEY_SUBMIT_NO_SHOW,"#");
		values.put(KEY_SUBMIT_NO_SHOW_REPORT,"#");
		values.put(KEY_SUBMIT_OUTOFHOURS,"#");
		values.put(KEY_SUBMIT_PAYMENTS,"#");
		values.put(KEY_SUBMIT_SWL,"#");
		values.put(KEY_SUBMIT_MANUFACTURE_DATE,"#");
		values.put(KEY_SUBMIT_TIMEKEEPING, "#");
		// Clearing RESET means the reset marker set by addDiaryItem is sent only once.
		values.put(KEY_SUBMIT_RESETMOBILE, "#");
		values.put(KEY_SUBMIT_REVISIT,"#");
		values.put(KEY_SUBMIT_WORKING,"#");
		values.put(KEY_SUBMIT_PARTS_USED,"#");
		values.put(KEY_SUBMIT_FURTHER_WORK,"#");
		values.put(KEY_SUBMIT_REP_REPORT,"#");
		values.put(KEY_SUBMIT_SERIAL,"#");
		values.put(KEY_SUBMIT_JOBSTAGE_TYPE,"#");
		values.put(KEY_SUBMIT_JOBSTAGE_VAL,"#");
		values.put(KEY_SUBMIT_ACCEPTREJECT_TYPE,"#");
		values.put(KEY_SUBMIT_CHECKS,"#");
		values.put(KEY_SUBMIT_REJECT_REASON,"#");
		values.put(KEY_SUBMIT_PRODUCT_UPDATE,"#");
		values.put(KEY_SH_RESEND_REPORT, 0);
		db.update(TABLE_DIARY, values, null,null);

		// Checks with send flag "#" drop out of getCheckListData until they are changed again.
		ContentValues checkValues = simpleContentValue(KEY_CHECKSENDFLAG, "#");
		db.update(TABLE_CHECKS, checkValues, null, null);

        // Rejections of route rows are sent once and then stop appearing in
        // getRejectedServiceRouteData.
        ContentValues routeValues = simpleContentValue(KEY_ROUTE_REJECT_STRING, "#");
		db.update(TABLE_SERVICE_ROUTE, routeValues, null, null);
    }
    
    /**
     * Clears VATex and SendSigs on every job once signatures are uploaded, so
     * getUnsubmittedSignatures returns nothing until updateSignatures runs again.
     */
    public void resetSignatureSyncFlags(){
    	SQLiteDatabase db = getWritableDatabase();

    	ContentValues values = new ContentValues();
    	values.put(KEY_SUBMIT_VATEXEMPTION,"#");
		values.put(KEY_SH_SEND_SIGNATURES, 0);

    	db.update(TABLE_DIARY, values, null,null);
    }

	/**
	 * Turns photos picked by getMediaData (flag "2") into sent ("#"); photos still at "1" stay
	 * pending. Unless deletedOnly is true, the IMAge submit column of every job is cleared as
	 * well.
	 */
	public void resetImageSyncFlags(boolean deletedOnly) {
    	SQLiteDatabase db = getWritableDatabase();
    	        	
    	if(!deletedOnly){
	    	ContentValues values = new ContentValues();
			values.put(KEY_SUBMIT_IMAGE, "#");
	    	
	    	db.update(TABLE_DIARY, values, null,null); 
    	}
    	    	
    	db.update(TABLE_PHOTO, simpleContentValue(KEY_PH_SENDFLAG, "#"),
                simpleWhereClause(KEY_PH_SENDFLAG), new String[]{"2"});
	}

	/**
	 * Same as resetImageSyncFlags for the Video table and the VIDeo submit column.
	 */
	public void resetVideoSyncFlags(boolean deletedOnly) {
		SQLiteDatabase db = getWritableDatabase();

		if(!deletedOnly){
			ContentValues values = new ContentValues();
			values.put(KEY_SUBMIT_VIDEO, "#");

			db.update(TABLE_DIARY, values, null,null);
		}

		db.update(TABLE_VIDEO, simpleContentValue(KEY_PH_SENDFLAG, "#"),
				simpleWhereClause(KEY_PH_SENDFLAG), new String[]{"2"});
	}

	/**
	 * For jobs with ResendReport = 1, copies the job's own report, serial, parts, further work,
	 * revisit, working, out-of-hours and payment columns into the submit columns. An own column
	 * left at '' still differs from '#', so such jobs are picked up by getSubmitData.
	 */
	private void prepareSubmitData() {
    	SQLiteDatabase db = getWritableDatabase();

    	SQLiteStatement statement = db.compileStatement("UPDATE " + TABLE_DIARY +
				" SET " + KEY_SUBMIT_REP_REPORT + " = " + KEY_SH_REPREPORT +
                " , " + KEY_SUBMIT_REP_REPORT + " = " + KEY_SH_REPREPORT +
                " , " + KEY_SUBMIT_SERIAL + " = " + KEY_SH_SERIAL +
                " , " + KEY_SUBMIT_PARTS_USED + " = " + KEY_SH_PARTSUSED +
                " , " + KEY_SUBMIT_FURTHER_WORK + " = " + KEY_SH_FURTHERWORK +
                " , " + KEY_SUBMIT_REVISIT + " = " + KEY_SH_REVISIT +
                " , " + KEY_SUBMIT_WORKING + " = " + KEY_SH_WORKING +
                " , " + KEY_SUBMIT_OUTOFHOURS + " = " + KEY_SH_OUTOFHOURS +
                " , " + KEY_SUBMIT_PAYMENTS + " = " + KEY_SH_PAYMENTS +
                " WHERE " + KEY_SH_RESEND_REPORT + " = 1");
    	statement.execute();
    }
    /**
     * Builds the upload payload: one JSON object per Diary row with a listed submit column other
     * than '#', then one per rejected route row. It first runs prepareSubmitData so jobs flagged
     * for a report resend are included.
     */
    public JSONArray getSubmitData(){
    	prepareSubmitData();
    	
    	String TK1 = getMiscItem("ShiftStart");
    	String TK2 = getMiscItem("BreakStart");
    	String TK3 = getMiscItem("BreakEnd");
    	String TK4 = getMiscItem("ShiftEnd");
    	SQLiteDatabase db = getReadableDatabase();
        // The four shift times from Misc and the schema version are added as constant columns, so
        // every row object carries TK1 to TK4 and DbVer.
        String query = "SELECT '" + TK1 + "' As TK1, '" + TK2 + "' As TK2, '" + TK3 + "' As TK3, '" + TK4 +"' As TK4," +
                       " " + DATABASE_VERSION + " As DbVer," +
                       " " + KEY_SH_SERVBID + ", " +
                       " " + KEY_SH_SERVAID + ", " +
                       " " + KEY_SH_PRODUCT_REF + ", " +
                       " " + KEY_SH_JOBTYPE + "," +

                       " " + KEY_SUBMIT_RESETMOBILE + "," +
                       " " + KEY_SUBMIT_REVISIT + "," +
                       " " + KEY_SUBMIT_WORKING + "," +
                       " " + KEY_SUBMIT_PARTS_USED + "," +
                       " " + KEY_SUBMIT_FURTHER_WORK + "," +
                       " " + KEY_SUBMIT_REP_REPORT + "," +
                       " " + KEY_SUBMIT_SERIAL + "," +
                       " " + KEY_SUBMIT_ACCEPTREJECT_VAL + "," +
                       " " + KEY_SUBMIT_ACCEPTREJECT_TYPE + "," +
                       " " + KEY_SUBMIT_JOBSTAGE_TYPE + "," +
                       " " + KEY_SUBMIT_CHECKS + "," +
                       " " + KEY_SUBMIT_IMAGE + "," +
                       " " + KEY_SUBMIT_VIDEO + "," +
					   " " + KEY_SUBMIT_TIMEKEEPING + "," +
					   " " + KEY_SUBMIT_OUTOFHOURS + "," +
					   " " + KEY_SH_NO_SHOW + " AS " + KEY_SUBMIT_NO_SHOW + "," +
					   " " + KEY_SUBMIT_NO_SHOW_REPORT + "," +
					   " " + KEY_SUBMIT_PAYMENTS + "," +
					   " " + KEY_SUBMIT_SWL + "," +
					   " " + KEY_SUBMIT_MANUFACTURE_DATE + "," +
					   " " + KEY_SUBMIT_REJECT_REASON + "," +
					   " " + KEY_SUBMIT_PRODUCT_UPDATE + "," +
					   " " + KEY_SH_MAKE_ID + "," +
					   " " + KEY_SH_MODEL_ID + "," +
					   " " + KEY_SH_TRAVELLING + "," +
					   " " + KEY_SH_ONSITE + "," +
					   " " + KEY_SH_LEFTSITE + "," +
					   " " + KEY_SUBMIT_JOBSTAGE_VAL +
                " FROM " + TABLE_DIARY +
                " WHERE " + KEY_SUBMIT_ACCEPTREJECT_TYPE + " <> '#'" +
                " OR " + KEY_SUBMIT_JOBSTAGE_VAL + " <> '#'" +
                " OR " + KEY_SUBMIT_OUTOFHOURS + " <> '#'" +
                " OR " + KEY_SUBMIT_NO_SHOW + " <> '#'" +
                " OR " + KEY_SUBMIT_NO_SHOW_REPORT + " <> '#'" +
                " OR " + KEY_SUBMIT_PAYMENTS + " <> '#'" +
                " OR " + KEY_SUBMIT_SWL + " <> '#'" +
                " OR " + KEY_SUBMIT_MANUFACTURE_DATE + " <> '#'" +
                " OR " + KEY_SUBMIT_REP_REPORT + " <> '#'" +
                " OR " + KEY_SUBMIT_PARTS_USED + " <> '#'" +
                " OR " + KEY_SUBMIT_FURTHER_WORK + " <> '#'" +
                " OR " + KEY_SUBMIT_SERIAL + " <> '#'" +
                " OR " + KEY_SUBMIT_REVISIT + " <> '#'" +
                " OR " + KEY_SUBMIT_WORKING + " <> '#'" +
                " OR " + KEY_SUBMIT_RESETMOBILE + " <> '#'" +
                " OR " + KEY_SUBMIT_CHECKS + " <> '#'" +
                " OR " + KEY_SUBMIT_IMAGE + " <> '#'" +
                " OR " + KEY_SUBMIT_VIDEO + " <> '#'" +
				" OR " + KEY_SUBMIT_TIMEKEEPING + " <> '#'" +
                " OR " + KEY_SUBMIT_PRODUCT_UPDATE + " <> '#'";

		JSONArray jsonDiaryMainObject = new JSONArray();
    	
	    Cursor diarycursor = db.rawQuery(query, null);
	    try {
            while (diarycursor.moveToNext()) {
                // Every column is copied under its own name or alias, and a NULL value becomes an
                // empty string.
                int colCount = diarycursor.getColumnCount();
                JSONObject obj = new JSONObject();
                for (int i = 0; i < colCount; i++) {
                    if (diarycursor.getColumnName(i) != null) {
                        if (diarycursor.getString(i) != null) {
                            obj.put(diarycursor.getColumnName(i), diarycursor.getString(i));
                        } else {
                            obj.put(diarycursor.getColumnName(i), "");
                        }
                    }
                }
                // PartsPicker is an array built by getPickedParts, looked up with this row's
                // ServBID.
                obj.put("PartsPicker", getPickedParts(diarycursor.getString(diarycursor.getColumnIndex(KEY_SH_SERVBID))));
                jsonDiaryMainObject.put(obj);
            }
	    }catch(JSONException e) {
            // A JSONException stops the loop; rows already added stay in the array, and the
            // rejected route rows are still appended.
            Log.e("SQLlite", e.getMessage(), e);
        } finally {
            diarycursor.close();
        }

	    // Rejected route rows come after all Diary rows in the same array.
	    getRejectedServiceRouteData(jsonDiaryMainObject);

	    return jsonDiaryMainObject;
    }

    /**
     * Returns one {"ID", "Qty"} object per picked part whose JobID equals the given value; ID is
     * the asset's ID column, reached through the join on RowID.
     */
    private JSONArray getPickedParts(String serviceBId) throws JSONException {
		JSONArray parts = new JSONArray();
		SQLiteDatabase database = getReadableDatabase();

		Cursor picked = database.rawQuery("SELECT a." + KEY_ASSET_ID + ", p." + KEY_PICKED_PART_QUANTITY + " FROM " + TABLE_PICKED_PART + " p LEFT OUTER JOIN " + TABLE_ASSET + " a ON p." + KEY_PICKED_PART_ASSET_ID + " = a." + KEY_ASSET_ROW_ID + " WHERE " + KEY_PICKED_PART_JOB_ID + " = ?", new String[] { serviceBId });
		try {
			while (picked.moveToNext()) {
				JSONObject currentPart = new JSONObject();
				currentPart.put("ID", picked.getInt(0));
				currentPart.put("Qty", picked.getInt(1));

				parts.put(currentPart);
			}
		} finally {
			picked.close();
		}

		return parts;
	}

	/**
	 * Appends one object per route row with REJst other than '#', shaped like a Diary upload row:
	 * ARTyp '2', ARVal the current UTC time, the reject reason under REJst and '#' in the other
	 * submit fields.
	 */
	private void getRejectedServiceRouteData(JSONArray jsonDiaryMainObject) {
		String TK1 = getMiscItem("ShiftStart");
		String TK2 = getMiscItem("BreakStart");
		String TK3 = getMiscItem("BreakEnd");
		String TK4 = getMiscItem("ShiftEnd");
		SQLiteDatabase db = getReadableDatabase();
		String query = "SELECT '" + TK1 + "' As TK1, '" + TK2 + "' As TK2, '" + TK3 + "' As TK3, '" + TK4 + "' As TK4," +
				" " + DATABASE_VERSION + " As DbVer," +
				" " + KEY_SH_SERVAID + ", " +
				" " + KEY_SH_SERVBID + ", " +
				" " + KEY_SH_PRODUCT_REF + ", " +
				" " + KEY_SH_JOBTYPE + "," +

				" '#' AS " + KEY_SUBMIT_RESETMOBILE + "," +
				" '#' AS " + KEY_SUBMIT_REVISIT + "," +
				" '#' AS " + KEY_SUBMIT_WORKING + "," +
				" '#' AS " + KEY_SUBMIT_PARTS_USED + "," +
				" '#' AS " + KEY_SUBMIT_FURTHER_WORK + "," +
				" '#' AS " + KEY_SUBMIT_REP_REPORT + "," +
				" '#' AS " + KEY_SUBMIT_SERIAL + "," +
				" '" + AutoVuUtils.getUTCDateString() + "' AS " + KEY_SUBMIT_ACCEPTREJECT_VAL + "," +
				" '2' AS " + KEY_SUBMIT_ACCEPTREJECT_TYPE + "," +
				" '#' AS " + KEY_SUBMIT_CHECKS + "," +
				" '#' AS " + KEY_SUBMIT_IMAGE + "," +
				" '#' AS " + KEY_SUBMIT_VIDEO + "," +
				" '#' AS " + KEY_SUBMIT_TIMEKEEPING + "," +
				" '#' AS " + KEY_SUBMIT_OUTOFHOURS + "," +
				" '#' AS " + KEY_SUBMIT_PAYMENTS + "," +
				" '#' AS " + KEY_SUBMIT_SWL + "," +
				" '#' AS " + KEY_SUBMIT_MANUFACTURE_DATE + "," +
				" " + KEY_ROUTE_REJECT_STRING + "," +
				" '#' AS " + KEY_SUBMIT_JOBSTAGE_VAL +
				" FROM " + TABLE_SERVICE_ROUTE +
				" WHERE " + KEY_ROUTE_REJECT_STRING + " <> '#'";

		// Columns are copied the same way as in getSubmitData, with NULL values sent as empty
		// strings.
		Cursor diaryCursor = db.rawQuery(query, null);
		while (diaryCursor.moveToNext()) {
			int colCount = diaryCursor.getColumnCount();
			JSONObject obj = new JSONObject();
			try {
				for (int i = 0; i < colCount; i++) {
					if (diaryCursor.getColumnName(i) != null) {
						if (diaryCursor.getString(i) != null) {
							obj.put(diaryCursor.getColumnName(i), diaryCursor.getString(i));
						} else {
							obj.put(diaryCursor.getColumnName(i), "");
						}
					}
				}
			} catch (Exception e) {
				diaryCursor.close();
			}

			jsonDiaryMainObject.put(obj);
		}

		diaryCursor.close();
    }
    
    /**
     * Keeps a single timekeeping row in Diary (JobType and ServBID both "0") with TIMkp = 1, so
     * the next getSubmitData includes it and, through it, the shift times.
     */
    public void setTimeKeepingFlag(){
    	SQLiteDatabase db = getWritableDatabase();
    	//deletes the old timekeeping record
    	db.delete(TABLE_DIARY, simpleWhereClause(KEY_SH_JOBTYPE, KEY_SH_SERVBID), new String[]{"0","0"});
        //adds the new one with the timekeeping flag set
    	ContentValues values = new ContentValues();
    	// The integer values land in TEXT columns and are stored as '1' and '0', which is what the
    	// delete above matches on the next call.
    	values.put(KEY_SUBMIT_TIMEKEEPING, 1);
    	values.put(KEY_SH_JOBTYPE, 0);
    	values.put(KEY_SH_SERVBID,0);
    	db.insert(TABLE_DIARY, null, values);
    	//set a misc flag for earlier checking
    	setMiscItem("SetTimeKeepingFlag", "true");
    }
    
    /**
     * Returns every visible check still marked for sending, which includes new checks, because
     * their SendFlag default is '1'. SortOrder is compared as text here, unlike getCheckList.
     */
    public JSONArray getCheckListData() {
    	SQLiteDatabase db = getReadableDatabase();

    	String query = "SELECT " + KEY_CHECKLISTTYPE + ", " + KEY_CHECKSERVB + ", " +
					   KEY_CHECKTOGGLESTATUS + ", " + KEY_CHECKREMARKS + ", " +
					   KEY_CHECKTOG2 + ", " + KEY_CHECKFIELD2 + ", " + KEY_CHECKFIELDID +
					   " FROM " + TABLE_CHECKS +
                       " WHERE " + KEY_CHECKSENDFLAG + " <> '#'" + " AND " + KEY_CHECKVISIBLE + " = 1" + " ORDER BY " + KEY_CHECKSORT;
    	Cursor cursor = db.rawQuery(query, null);

		JSONArray jsonDiaryMainObject = new JSONArray();
    	while (cursor.moveToNext()) {
    		int colCount = cursor.getColumnCount();
    		JSONObject obj = new JSONObject();
    		try {
    			for (int i = 0; i < colCount; i++) {
                    if (cursor.getColumnName(i) != null) {
                        if (cursor.getString(i) != null) {
                            obj.put(cursor.getColumnName(i), cursor.getString(i));
                        } else {
                            obj.put(cursor.getColumnName(i), "");
                        }
                    }
                }
    		} catch (Exception e) {
    			cursor.close();
    		}
    		
			jsonDiaryMainObject.put(obj);
		}
    	cursor.close();   	

    	return jsonDiaryMainObject;
    }

	/**
	 * Photo file names take the form Image-<ServAID>-<ROWID>-<JobType>.jpg.
	 */
	public Map<String, byte[]> getPhotoData() {
		return getMediaData(TABLE_PHOTO, "Image", "jpg");
	}

	/**
	 * Video file names take the form Video-<ServAID>-<ROWID>-<JobType>.mp4.
	 */
	public Map<String, byte[]> getVideoData() {
		return getMediaData(TABLE_VIDEO, "Video", "mp4");
	}

    /**
     * Picks up to five media items to upload, keyed by file name, and marks them with send flag
     * "2". Items qualify when their flag is not '#' or their job has ResendImages set, and jobs
     * whose ServBID starts with "-" are skipped. Flag "2" sorts before "1", so items picked before
     * but not yet confirmed come first.
     */
    private Map<String, byte[]> getMediaData(String tableName, String nameString, String filetype) {
    	final String query = "SELECT p.ROWID, d.%1$s, d.%2$s, p.%3$s, p.%4$s FROM %5$s p " +
                             "INNER JOIN %6$s d ON p.%7$s = d.%8$s " +
                             "WHERE (p.%9$s <> '#' OR d.%10$s != 0) AND NOT d.%11$s LIKE '-%%' " +
                             "ORDER BY p.%12$s DESC, p.ROWID ASC " +
                             "LIMIT 5";
		// Twelve positional arguments; the '%%' in the pattern becomes a single '%' so LIKE sees
		// '-%'.
		String sql = String.format(query, KEY_SH_SERVBID, KEY_SH_SERVAID, KEY_PH_JOBTYPE, KEY_PH_DATA, tableName,
                                   TABLE_DIARY, KEY_PH_JOB_ID, KEY_ID,
                                   KEY_PH_SENDFLAG, KEY_SH_RESEND_IMAGES,
                                   KEY_SH_SERVBID, KEY_PH_SENDFLAG);
    	
    	SQLiteDatabase db = getReadableDatabase();
    	Cursor cursor = db.rawQuery(sql, null);

		Map<String, byte[]> photoData = new LinkedHashMap<>();
		// One slot per returned row, filled by cursor position.
		long[] rowIds = new long[cursor.getCount()];
    	try {
    		while (cursor.moveToNext()) {
    			long rowId = cursor.getLong(0);
    			rowIds[cursor.getPosition()] = rowId;

				String name = cursor.getString(2);
				// A ServAID with a leading "-" is stripped of it so the file name holds only the
				// number.
				if (name.startsWith("-")) {
					name = name.substring(1);
				}

				// For example ServAID "-4512", ROWID 17 and JobType "0" give
				// "Image-4512-17-0.jpg".
				String fileName = String.format("%1$s-%2$s-%3$d-%4$s.%5$s", nameString, name, rowId, cursor.getString(3), filetype);
				photoData.put(fileName, cursor.getBlob(4));
			}

    		// Mark the selected media as being sent
    		for (long rowId : rowIds) {
    			// Every selected row moves to "2"; resetImageSyncFlags or resetVideoSyncFlags
    			// later turns "2" into "#".
    			db.update(tableName, simpleContentValue(KEY_PH_SENDFLAG, "2"),
                        simpleWhereClause("ROWID"), new String[]{String.valueOf(rowId)});
    		}
    	} catch (Exception e) {}
    	finally {
    		cursor.close();
    	}
    	
    	return photoData;
    }

    /**
     * Caps at five, the LIMIT used by getMediaData.
     */
    public int getPhotoUploadCount() {
    	return Math.min(5, getTotalPhotoCount());
    }
    
    public int getTotalPhotoCount() {
    	return getMediaCount(TABLE_PHOTO);
    }

	/**
	 * Caps at one video, whatever the total.
	 */
	public int getVideoUploadCount() {
		return Math.min(1, getTotalVideoCount());
	}

	public int getTotalVideoCount() {
		return getMediaCount(TABLE_VIDEO);
	}

	/**
	 * Counts media whose flag is not '#' or whose job has ResendImages set, without the "-"
	 * ServBID filter and without the LIMIT of getMediaData.
	 */
	private int getMediaCount(String tableName) {
		final String query = "SELECT COUNT(*) FROM %1$s p INNER JOIN %2$s d ON p.%3$s = d.%4$s WHERE %5$s <> '#' OR %6$s != 0";
		String sql = String.format(query, tableName, TABLE_DIARY, KEY_PH_JOB_ID, KEY_ID, KEY_PH_SENDFLAG, KEY_SH_RESEND_IMAGES);

    	SQLiteDatabase db = getReadableDatabase();
    	SQLiteStatement stmt = db.compileStatement(sql);
    	long mediaCount;
    	
    	try {
    		mediaCount = stmt.simpleQueryForLong();
    	} finally {
    		stmt.close();
    	}

    	return (int)mediaCount;
	}

	/**
	 * Returns the PartsCollected value of the job, or "" when there is none: with no matching row
	 * moveToFirst fails, getString throws, and the empty catch leaves the default.
	 */
	public String getPartsCollected(String id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor PartsCollectedCursor = db.rawQuery("SELECT " + KEY_SH_PARTSCOLLECTED + " FROM " + TABLE_DIARY + " WHERE (" + KEY_ID + " = ?)", new String[]{String.valueOf(id)});
        String result = "";
        try {
        	if(PartsCollectedCursor!=null){
        		PartsCollectedCursor.moveToFirst();
        		result = PartsCollectedCursor.getString(PartsCollectedCursor.getColumnIndex(KEY_SH_PARTSCOLLECTED));  			
        	}
        } catch (Exception e) {}       
        finally{
        	PartsCollectedCursor.close();
        }
        return result;
    }
    
    /**
     * Sets PartsCollected to "Yes" for the job with this ID.
     */
    public void setPartsCollected(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
		db.update(TABLE_DIARY, simpleContentValue(KEY_SH_PARTSCOLLECTED, "Yes"), simpleWhereClause(KEY_ID), new String[]{id});
    }
    
    /*
     * MISC Table
     */
    public void setMiscItem(String name, String itemVal) {
    	// REPLACE on the ItemName primary key inserts a new pair or overwrites the old value;
    	// String.valueOf turns a null name or value into the text "null".
    	SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("REPLACE INTO " + TABLE_MISC + "('" + KEY_ITEMNAME + "' ,'"
                + KEY_ITEMVAL + "') VALUES (? , ?)", new Object[]{String.valueOf(name), String.valueOf(itemVal)});
    }
    
    /**
     * Returns the stored value, or "" when the name is not present, because the cursor access
     * throws and the empty catch keeps the default.
     */
    public String getMiscItem(String name) {
        SQLiteDatabase db = this.getReadableDatabase();        
        Cursor miscCursor = db.rawQuery("SELECT " + KEY_ITEMVAL + " FROM " + TABLE_MISC + " WHERE (" + KEY_ITEMNAME + " = ?)", new String[]{String.valueOf(name)});
        String result = "";
        try {
        	if(miscCursor!=null){
        		miscCursor.moveToFirst();
        		result = miscCursor.getString(miscCursor.getColumnIndex(KEY_ITEMVAL));
        	}
        } catch (Exception e) {}       
        finally{
        	miscCursor.close();
        }
        return result;
    }
    
    /**
     * Falls back to the default when the item is missing, NULL or empty.
     */
    public String getMiscItem(String key, String defaultValue) {
        final String item = getMiscItem(key);
        if (item == null || item.isEmpty()) {
            return defaultValue;
        }

        return item;
    }

	/**
	 * Enforced when the Misc value is "True" in any case, or "1"; a missing value reads as "" and
	 * so as not enforced.
	 */
	public boolean isRepSignatureEnforced() {
		final String value = getMiscItem("EnforceRepSignature");
		return value.equalsIgnoreCase("True") || value.equals("1");
	}

	/**
	 * Same rule as isRepSignatureEnforced for the EnforceCustSignature setting.
	 */
	public boolean isCustomerSignatureEnforced() {
		final String value = getMiscItem("EnforceCustSignature");
		return value.equalsIgnoreCase("True") || value.equals("1");
	}

    /**
     * Same rule for AcceptSingular, which gates getAlreadyAcceptedJobId.
     */
    public boolean isAcceptSingularEnforced() {
        final String value = getMiscItem("AcceptSingular");
        return value.equalsIgnoreCase("True") || value.equals("1");
    }

	/**
	 * Maps asset RowID to picked quantity for one job; try-with-resources closes the cursor, and a
	 * repeated asset would keep the last quantity read.
	 */
	public Map<Integer, Integer> getPickedPartQuantities(String jobId) {
		Map<Integer, Integer> result = new HashMap<>();
		SQLiteDatabase database = getReadableDatabase();

		try (Cursor picked = database.rawQuery("SELECT * FROM " + TABLE_PICKED_PART + " WHERE " + KEY_PICKED_PART_JOB_ID + " = ?", new String[] { jobId })) {
			while (picked.moveToNext()) {
				int currentAssetId = picked.getInt(picked.getColumnIndex(KEY_PICKED_PART_ASSET_ID));
				int currentQuantity = picked.getInt(picked.getColumnIndex(KEY_PICKED_PART_QUANTITY));

				result.put(currentAssetId, currentQuantity);
			}
		}

		return result;
	}

	/**
	 * Returns false only when the job has CheckListBlock "true" and one of the fixed check lists
	 * has an unanswered check; a missing job or an unblocked job counts as complete.
	 */
	public boolean areCheckListsComplete(String diaryId) {
		final SQLiteDatabase db = getReadableDatabase();
		final Cursor findJobBlockResult = db.rawQuery(String.format("SELECT %s, %s FROM %s WHERE %s= ?",
				KEY_SH_SERVBID, KEY_SH_CHECK_LIST_BLOCK, TABLE_DIARY, KEY_ID),
				new String[] { diaryId });
		if (findJobBlockResult.moveToFirst()) {
			final boolean blockCompletion = findJobBlockResult.getString(1).equals("true");
			final String lookupId = findJobBlockResult.getString(0);
			findJobBlockResult.close();

			if (blockCompletion) {
				// Lists are checked in array order, and the first incomplete one ends the search.
				final String[] checkListIds = { "554", "288", "535", "612", "625", "608", "931", "932" };
				for (String currentCheckListId : checkListIds) {
					if (!isCheckListComplete(currentCheckListId, lookupId)) {
						return false;
					}
				}
			}
		}

		return true;
	}

	/**
	 * A list with no visible checks counts as complete.
	 */
	public boolean isCheckListComplete(String checkListId, String serviceBId) {
		List<Map<String, String>> remainingChecks = getCheckList(checkListId, serviceBId);
		if (!remainingChecks.isEmpty()) {
			for (Map<String, String> currentCheckItem : remainingChecks) {
				String status = currentCheckItem.get("ToggleStatus");
				String remarks = currentCheckItem.get("Remarks");
				// A check is unanswered only while its status is "0" and it has no remark; either
				// a toggle or a remark completes it.
				if ("0".equals(status) && (remarks == null || remarks.isEmpty())) {
					return false;
				}
			}
		}

		return true;
	}

	private ContentValues simpleContentValue(String key, String value) {
		ContentValues values = new ContentValues();
		values.put(key, value);

		return values;
	}

	private ContentValues simpleContentValue(String key, long value) {
		ContentValues values = new ContentValues();
		values.put(key, value);

		return values;
	}

	/**
	 * Joins one "col = ?" term per column with AND; for example ("ListType", "ServBID") gives
	 * "ListType = ? AND ServBID = ?", and no columns give "".
	 */
	private String simpleWhereClause(String... columns) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < columns.length; i++) {
			result.append(columns[i]).append(" = ?");
			if (i < columns.length - 1) {
				result.append(" AND ");
			}
		}

		return result.toString();
	}

	/**
	 * When rep signatures are enforced, returns the ID of a live job that has a report but no rep
	 * signature date ("#"), or null when none exists or enforcement is off; no ORDER BY is given,
	 * so with several matches any one may come back.
	 */
	public String getRepSignatureRequiredJobId() {
    	String result;

		try {
			if (isRepSignatureEnforced()) {
				SQLiteDatabase database = getReadableDatabase();
				result = String.valueOf(database.compileStatement("SELECT " + KEY_ID + " FROM " + TABLE_DIARY + " WHERE " + KEY_SH_REPREPORT + " != \"\" AND " +
						KEY_SH_REPREPORT + " IS NOT NULL AND " + KEY_SUBMIT_REPSIGNDATE + " = \"#\" AND " + KEY_SH_DELETEAFTER + " IS NULL").simpleQueryForLong());
			} else {
				result = null;
			}
		} catch (SQLiteDoneException e) {
			result = null;
		}

		return result;
	}

	/**
	 * Same lookup for a missing customer signature date, under the customer-signature setting.
	 */
	public String getCustomerSignatureRequiredJobId() {
		String result;

		try {
			if (isCustomerSignatureEnforced()) {
				SQLiteDatabase database = getReadableDatabase();
				result = String.valueOf(database.compileStatement("SELECT " + KEY_ID + " FROM " + TABLE_DIARY + " WHERE " + KEY_SH_REPREPORT + " != \"\" AND " +
						KEY_SUBMIT_CUSTSIGNDATE + " = \"#\" AND " + KEY_SH_DELETEAFTER + " IS NULL").simpleQueryForLong());
			} else {
				result = null;
			}
		} catch (SQLiteDoneException e) {
			result = null;
		}

		return result;
	}

    /**
     * When only one accepted job is allowed, returns the ID of a live accepted job (ThumbsUpCount
     * "1") without a rep signature date, or null when none exists or the rule is off.
     */
    public String getAlreadyAcceptedJobId() {
        String result;

        try {
            if (isAcceptSingularEnforced()) {
                SQLiteDatabase database = getReadableDatabase();
                result = String.valueOf(database.compileStatement("SELECT " + KEY_ID + " FROM " + TABLE_DIARY + " WHERE " + KEY_SH_THUMB + " = \"1\" AND " +
                        KEY_SUBMIT_REPSIGNDATE + " = \"#\" AND " + KEY_SH_DELETEAFTER + " IS NULL").simpleQueryForLong());
            } else {
                result = null;
            }
        } catch (SQLiteDoneException e) {
            result = null;
        }

        return result;
    }
}
