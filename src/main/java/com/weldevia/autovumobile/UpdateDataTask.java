/*
 * Synchronises the local database with the server in one background pass. It posts pending job
 * data and checklists, then uploads photos, videos and signatures as multipart forms, and can then
 * download jobs, checks, tasks, makes and models, assets, files, managing agents and settings into
 * the database. doInBackground runs the whole sequence under a static lock, so passes from
 * different instances never overlap. Each step's Result decides whether sync flags are reset and
 * whether later steps run. The stored misc item Status is shared state: while it holds "Fail",
 * saveData and fetchData stop early. Every server reply is a JSON object whose Status field is
 * mapped onto Result.
 */
package com.weldevia.autovumobile;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes no input and reports no progress, and the outcome is a Result. The otherRepJobs and fetch
 * flags are fixed at construction and choose the server request and the phases that run.
 */
public class UpdateDataTask extends FlexibleAsyncTask<Void, Void, UpdateDataTask.Result> {
	
	/**
	 * fetchData uses this to parse the stored SyncDate in the device's default time zone. A value
	 * in another layout throws ParseException, which fetchData ignores.
	 */
	private static final DateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Static, so the doInBackground of every instance, including those queued by the 2FA retry,
	 * runs one at a time. A second instance blocks in lock() until the first unlocks.
	 */
	private static final Lock LOCK = new ReentrantLock();
	
	/**
	 * Shared by saveData, saveMedia and fetchData of this instance; the per-signature upload
	 * builds its own client.
	 */
	private final OkHttpClient client = new OkHttpClient();
	
	/**
	 * Sent as Lat/Lng by saveData; onPreExecute replaces these with the stored Latitude and
	 * Longitude.
	 */
	private String latitudeSTR = "-";
	private String longitudeSTR = "-";
	
	private final Context context;
	/**
	 * When true, the GetData request asks for ShowAllJobs instead of GetDataAsync. The flag is
	 * also passed to doesItemExist, to new DiaryItems and to deleteDiaryOutOfDate.
	 */
	private final boolean otherRepJobs;
	/**
	 * When false, doInBackground skips fetchData, so the pass returns the video upload outcome
	 * instead of the fetch outcome.
	 */
	private final boolean fetch;
	
	UpdateDataTask(final Context context, final boolean otherRepJobs, final boolean fetch) {
		this.context = context;
		this.otherRepJobs = otherRepJobs;
		this.fetch = fetch;
	}

	/**
	 * Own-jobs sync with fetching on; this is the form the 2FA polling creates.
	 */
	UpdateDataTask(final Context context) {
		
		this(context, false);
	}

	UpdateDataTask(final Context context, final boolean otherRepJobs) {
		
		this(context, otherRepJobs, true);
	}

	@Override
	protected void onPreExecute() {
		
		super.onPreExecute();
		
		// Records the start of a service run and snapshots the last known position into the fields
		// that saveData sends. LastServiceDate is written whether or not the upload later
		// succeeds.
		final AutoVuApplication application = (AutoVuApplication) context.getApplicationContext();
		final SQLlite db = application.getDatabase();
		db.setMiscItem("LastServiceDate", AutoVuUtils.getUTCDateString());
		latitudeSTR = db.getMiscItem("Latitude");
		longitudeSTR = db.getMiscItem("Longitude");
	}

	@Override
	protected UpdateDataTask.Result doInBackground(final Void... args) {
		
		UpdateDataTask.Result result = Result.SUCCESS;
		
		try {
			LOCK.lock();
			
			final AutoVuApplication application = (AutoVuApplication) context.getApplicationContext();
			final SQLlite db = application.getDatabase();

			// The counts are compared before any upload, and this snapshot, not a recount, goes to
			// resetImageSyncFlags. Example: 3 uploaded of 5 total gives true.
			boolean resendImages = false;
			if (db.getPhotoUploadCount() < db.getTotalPhotoCount()) resendImages = true;

			boolean resendVideos = false;
			if (db.getVideoUploadCount() < db.getTotalVideoCount()) resendVideos = true;

			// A FAIL or ERROR here skips every later phase, including deleteDiaryOutOfDate, and
			// leaves Status untouched.
			result = saveData(db);
			
			// Only DB_VERSION stores "Fail" here; FAIL and ERROR from saveData both store
			// "Success".
			db.setMiscItem("DbVersion", result == Result.DB_VERSION ? "Fail" : "Success");
			
			if (result == Result.SUCCESS || result == Result.DB_VERSION) {
				
				// Reached only once the server accepted the job data, DbVersion replies included.
				db.resetSyncFlags();
				db.setMiscItem("SetTimeKeepingFlag", "false");
				
				// images
				final Result imageResult = saveImages(db);
				// The image outcome only gates the image flag reset; it never reaches the returned
				// result.
				if (imageResult == Result.SUCCESS || imageResult == Result.DB_VERSION) {
					
					db.resetImageSyncFlags(resendImages);
				}
				
				// videos
				result = saveVideos(db);
				// result now holds the video outcome. When fetch is true it is overwritten below,
				// so a failed video upload alone does not block signatures in a fetching pass.
				if (result == Result.SUCCESS || result == Result.DB_VERSION) db.resetVideoSyncFlags(resendVideos);
				
				if (fetch) {
					
					final boolean dataSaved = fetchData(db);
					// true also covers the cases fetchData skips: offline, a sync under two
					// seconds old, and the 2FA diversions.
					result = dataSaved ? Result.SUCCESS : Result.FAIL;
				}
				
				// Signatures go last and only after a SUCCESS. With fetch false, a DbVersion video
				// reply therefore also skips them.
				if (result == Result.SUCCESS) {
					
					result = saveSignatures(db);
				
					if (result == Result.SUCCESS || result == Result.DB_VERSION) {
						
						db.resetSignatureSyncFlags();
					}
				}
				
				// Runs on every pass that got past saveData, whatever the later steps returned.
				db.deleteDiaryOutOfDate(otherRepJobs);
				
				// Persisting Fail makes the next saveData and fetchData return at once. ERROR and
				// DB_VERSION never set it.
				if (result == Result.FAIL) {
					
					db.setMiscItem("Status", "Fail");
				}
			}
		} catch (final IOException | JSONException e) {

			// fetchData is the only call here declared to throw these. A key missing from the
			// GetData reply lands here, and the pass returns ERROR.
			Log.e("UpdateDataTask", e.getMessage(), e);
			result = Result.ERROR;
		} finally {

			// Released in finally, so an exception does not leave later passes blocked on the
			// static lock.
			LOCK.unlock();
		}
		
		return result;
	}

	/**
	 * Posts the pending job data and checklist rows as one form request. Any exception in the try,
	 * a network IOException included, becomes FAIL; saveMedia reports IOException as ERROR
	 * instead.
	 */
	private Result saveData(final SQLlite db) {
		
		// A new timestamp is sent as SyncDate. The stored SyncDate is replaced only by the
		// server's value in fetchData.
		final String newSyncDate = AutoVuUtils.getUTCDateString();
		final String syncDateGps = db.getMiscItem("SyncDateGPS");
		
		final String token = db.getMiscItem("Token");
		final String userName = db.getMiscItem("UserName");
		
		final String status = db.getMiscItem("Status");
		
		// A stored Fail or an offline device returns before the database is queried for submit
		// data.
		if (status.equals("Fail")) {

			return Result.FAIL;
		}

		if (! AutoVuUtils.isConnected(context)) {

			return Result.FAIL;
		}
		
		final JSONArray submitData = db.getSubmitData();
		
		final JSONArray checkListData = db.getCheckListData();

		try {
			final FormBody body = new FormBody.Builder()
					.add("r", "SaveDataAsync")
					.add("Token", token)
					.add("UserName", userName)
					.add("Data", submitData.toString())
					.add("Checks", checkListData.toString())
					.add("Lat", latitudeSTR)
					.add("Lng", longitudeSTR)
					.add("SyncDate", newSyncDate)
					.add("SyncDateGPS", syncDateGps)
					.add("Platform", "Android")
					.add("APPver", String.valueOf(BuildConfig.VERSION_CODE))
					.build();

			final Request request = new Request.Builder()
					.url(AutoVuUtils.getApiUrl())
					.post(body)
					.build();

			// execute blocks until the reply arrives. The body must be a JSON object with a Status
			// key, or the catch maps it to FAIL.
			final String responseBody = client.newCall(request).execute().body().string();

			final JSONObject dataObj = new JSONObject(responseBody);
			final String responseStatus = dataObj.getString("Status");

			// Any status other than Fail and DbVersion counts as SUCCESS; an unexpected value such
			// as "Pending" is treated as accepted.
			if ("Fail".equals(responseStatus)) {
				return Result.FAIL;
			} else {
				return responseStatus.equals("DbVersion") ? Result.DB_VERSION : Result.SUCCESS;
			}

		} catch (Exception exc) {
			return Result.FAIL;
		}
	}
	
	/**
	 * Uploads unsubmitted signatures one request each, in the order the database returns them, and
	 * stops at the first non-SUCCESS. Example: with three signatures where the second reply is
	 * DbVersion, the third is not sent and DB_VERSION comes back. doInBackground still resets the
	 * signature sync flags on that value.
	 */
	private Result saveSignatures(final SQLlite db) {
		
		// These read getMiscItem with "#" as the second argument. saveData instead sends the
		// position cached by onPreExecute and reads SyncDateGPS without one.
		final String syncDate = db.getMiscItem("SyncDate", "#");
		final String syncDateGps = db.getMiscItem("SyncDateGPS", "#");
		
		final String token = db.getMiscItem("Token");
		final String userName = db.getMiscItem("UserName");
		
		final String latitude = db.getMiscItem("Latitude", "#");
		final String longitude = db.getMiscItem("Longitude", "#");
		
		for (final Signatures signature : db.getUnsubmittedSignatures()) {
			
			final Result result = saveSignatures(signature, token, userName, syncDate, syncDateGps, latitude, longitude);
			
			if ( ! Result.SUCCESS.equals(result)) return result;
		}
		
		return Result.SUCCESS;
	}

	/**
	 * Sends one signature record as a multipart form of text parts and up to two PNG parts. Null
	 * dates are sent as "#", and so are a null or empty customer name or VAT exemption.
	 */
	private Result saveSignatures(final Signatures signature,
			final String token,
			final String userName,
			final String syncDate,
			final String syncDateGps,
			final String latitude,
			final String longitude) {

		try {

			final MultipartBody.Builder requestBuilder = new MultipartBody.Builder()
					.setType(MultipartBody.FORM)
					.addFormDataPart("r", "SignatureFormData")
					.addFormDataPart("Token", token)
					.addFormDataPart("UserName", userName)
					.addFormDataPart("Platform", "Android")
					.addFormDataPart("APPver", String.valueOf(BuildConfig.VERSION_CODE))
					.addFormDataPart("ServAID", signature.getServAId())
					.addFormDataPart("ServBID", signature.getServBId())
					.addFormDataPart("Lat", latitude)
					.addFormDataPart("Lng", longitude)
					.addFormDataPart("SyncDate", syncDate)
					.addFormDataPart("SyncDateGPS", syncDateGps)
					.addFormDataPart("CSDat", signature.getCustomerSignDate() == null
							? "#"
							: signature.getCustomerSignDate())
					.addFormDataPart("RPDat", signature.getRepSignDate() == null
							? "#"
							: signature.getRepSignDate())
					.addFormDataPart("NMCst",
							signature.getCustomerName() == null || signature.getCustomerName().isEmpty() ? "#" : signature.getCustomerName())
					.addFormDataPart("VATex",
							signature.getVATExemption() == null || signature.getVATExemption().isEmpty() ? "#" : signature.getVATExemption());

			final MediaType fileType = MediaType.parse("image/png");

			// Both images share the part name Signatures and differ by file name, rep.png or
			// customer.png. A record with neither image still sends its text parts.
			if (signature.getRepSignature() != null) {

				requestBuilder.addFormDataPart("Signatures",
						"rep.png",
						RequestBody.create(fileType, signature.getRepSignature()));
			}

			if (signature.getCustomerSignature() != null) {

				requestBuilder.addFormDataPart("Signatures",
						"customer.png",
						RequestBody.create(fileType, signature.getCustomerSignature()));
			}

			final RequestBody requestBody = requestBuilder.build();

			final Request request = new Request.Builder()
					.url(AutoVuUtils.getApiUrl())
					.post(requestBody)
					.build();

			// Builds a new client for each signature rather than using the shared field.
			final String responseBody = new OkHttpClient().newCall(request).execute().body().string();
			final JSONObject dataObj = new JSONObject(responseBody);
			final String status = dataObj.getString("Status");

			// Same mapping as saveData: only Fail and DbVersion are singled out.
			if (status.equals("Fail")) {

				return Result.FAIL;
			} else {

				return status.equals("DbVersion") ? Result.DB_VERSION : Result.SUCCESS;
			}

		} catch (IOException exc) {
			// An upload that never reached the server is not a refusal, so it leaves Status alone.
			return Result.ERROR;
		} catch (Exception exc) {
			// JSON errors and any other exception, such as a reply without Status, become FAIL.
			return Result.FAIL;
		}
	}
	
	/**
	 * Each photo becomes an image/jpeg part named Image, with its map key as the file name.
	 */
	private Result saveImages(final SQLlite db) {
		
		final String token = db.getMiscItem("Token");
		final String userName = db.getMiscItem("UserName");
		
		final Map<String, byte[]> photoData = db.getPhotoData();
		
		return saveMedia(token, userName, "SaveImageFormData", "Image", MediaType.parse("image/jpeg"), photoData);
	}
	
	/**
	 * Same as saveImages, but sends video/mp4 parts named Video from the video data.
	 */
	private Result saveVideos(final SQLlite db) {
		
		final String token = db.getMiscItem("Token");
		final String userName = db.getMiscItem("UserName");
		
		final Map<String, byte[]> videoData = db.getVideoData();
		
		
		return saveMedia(token, userName, "SaveVideoFormData", "Video", MediaType.parse("video/mp4"), videoData);
	}
	
	/**
	 * Posts every entry of mediaData in a single multipart request, using the key as the part's
	 * file name and the bytes as its body. An empty map sends nothing and returns SUCCESS, so the
	 * caller still resets its sync flags.
	 */
	private Result saveMedia(final String token,
			final String userName,
			final String requestType,
			final String fileFieldName,
			final MediaType fileType,
			final Map<String, byte[]> mediaData) {
		
		if (mediaData.size() > 0) {

			try {

				final MultipartBody.Builder requestBuilder = new MultipartBody.Builder()
						.setType(MultipartBody.FORM)
						.addFormDataPart("r", requestType)
						.addFormDataPart("Token", token)
						.addFormDataPart("UserName", userName)
						.addFormDataPart("Platform", "Android")
						.addFormDataPart("APPver", String.valueOf(BuildConfig.VERSION_CODE));

				// Parts follow the map's iteration order; one oversized entry makes the whole
				// request larger, because nothing is split.
				for (final Map.Entry<String, byte[]> entry : mediaData.entrySet()) {

					requestBuilder.addFormDataPart(fileFieldName,
							entry.getKey(),
							RequestBody.create(fileType, entry.getValue()));
				}

				final RequestBody requestBody = requestBuilder.build();

				final Request request = new Request.Builder()
						.url(AutoVuUtils.getApiUrl())
						.post(requestBody)
						.build();

				final String responseBody = client.newCall(request).execute().body().string();

				final JSONObject dataObj = new JSONObject(responseBody);
				final String status = dataObj.getString("Status");

				switch (status) {

					// default shares the Fail branch, so an unrecognised status is FAIL here.
					// saveData and saveSignatures treat the same reply as SUCCESS.
					default:
					case "Fail": {

						return Result.FAIL;
					}
					case "DbVersion": {

						return Result.DB_VERSION;
					}

					case "Success": {

						return Result.SUCCESS;
					}
				}

			} catch (IOException exc) {
				// ERROR makes doInBackground leave the image or video sync flags unreset.
				return Result.ERROR;
			} catch (Exception exc) {
				return Result.FAIL;
			}

		}

		return Result.SUCCESS;
	}

	/**
	 * Downloads the user's data and settings and writes them to the database. It returns false
	 * only for a stored or server Fail or an empty user name. It returns true without writing data
	 * when offline, when the last sync is under two seconds old, or when 2FA diverts the flow.
	 * Network and JSON exceptions propagate to doInBackground.
	 */
	private boolean fetchData(final SQLlite db) throws IOException, JSONException {
		
		final String un = db.getMiscItem("UserName");
		final String statusCheck = db.getMiscItem("Status");
		
		if (statusCheck.equals("Fail") || un.equals("")) return false;

		// if there's no connectivity, no data will be received
		if (! AutoVuUtils.isConnected(context)) return true;
		
		try {
			
			// Example: a stored SyncDate 1500 ms old gives 1500 < 2000, so the fetch is skipped as
			// done; at 2500 ms it proceeds. A future SyncDate gives a negative difference and is
			// also skipped.
			final Date dateOfLastSync = DATE_TIME_FORMAT.parse(db.getMiscItem("SyncDate"));
			
			if (System.currentTimeMillis() - dateOfLastSync.getTime() < 2000) return true;
			
		} catch (final ParseException e) {
			// unparsable sync date: go on with the fetch
		}

		final Request request = createGetDataRequest(db.getMiscItem("Token"), un);

		// The reply body must parse as a JSON object, otherwise JSONException reaches
		// doInBackground.
		final Response response = client.newCall(request).execute();
		final JSONObject output = new JSONObject(response.body().string());
		
		final String status = output.getString("Status");
		
		// Read before the Fail check, so a reply must carry SyncDate even when it reports Fail, or
		// getString throws.
		final String syncDate = output.getString("SyncDate");
		
		if (status.equals("Fail")) return false;

		if (output.getBoolean("Is2FA")) {
			
			final boolean isRegisteredDeviceSet = output.getBoolean("RegisteredDeviceSet");
			final String checkRegisteredDeviceID = output.getString("RegisteredDeviceID");
			
			// divert if in incorrect device
			if (isRegisteredDeviceSet && ! checkRegisteredDeviceID.equals(db.getMiscItem("RegisteredDeviceID"))) {
				
				// Listeners are told to log out, and true is returned without storing any
				// downloaded data, so the pass ends as SUCCESS and signatures are still uploaded.
				final Intent intent = new Intent("Logout2FA");
				intent.putExtra("Message", "This account has signed in on another device.");
				context.sendBroadcast(intent);
				return true;
			} else if (! isRegisteredDeviceSet) {
				
				// The first registration stores the server's id, which later replies are compared
				// against.
				db.setMiscItem("RegisteredDeviceID", checkRegisteredDeviceID);
			}
			
			final String obtained6DigitCode = output.getString("SixDigitCode");
			
			// "0" means no code is pending.
			if ( ! "0".equals(obtained6DigitCode)) {
				
				db.setMiscItem("SixDigitCode", obtained6DigitCode);
				context.sendBroadcast(new Intent("Begin2FA"));
				
				// Polls by scheduling a new own-jobs, fetching task on the main looper three
				// seconds later. Each poll reruns the whole upload chain, repeating until the
				// server stops sending a code or the device no longer matches. The new task waits
				// on LOCK while this pass still holds it.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

					@Override
					public void run() {

						new UpdateDataTask(context).execute();
					}
				}, 3000);

				return true;
			} else {
				
				// A null value clears the stored code.
				db.setMiscItem("SixDigitCode", null);
				context.sendBroadcast(new Intent("End2FA"));
			}
		} else {
			
			// An account without 2FA clears any stored device id.
			db.setMiscItem("RegisteredDeviceID", null);
		}
		
		// The read helpers run in this fixed order and each throws on a malformed entry. A throw
		// partway leaves the earlier sections written and SyncDate unchanged.
		final JSONArray jsonData = output.getJSONArray("Data");

		readJobs(db, syncDate, jsonData);
		
		final JSONArray checks = output.getJSONArray("Checks");

		readChecks(db, checks);
		
		final JSONArray tasks = output.getJSONArray("Tasks");

		readTasks(db, tasks);
		
		final JSONArray makes = output.getJSONArray("Make");
		final JSONArray models = output.getJSONArray("Model");

		readMakesAndModels(db, makes, models);
		
		final JSONArray assets = output.getJSONArray("Assets");

		readAssets(db, assets);
		
		final JSONArray files = output.getJSONArray("JobTicketFiles");

		readFiles(db, files);
		
		final JSONArray managingAgents = output.getJSONArray("ManagingAgent");

		readManagingAgents(db, managingAgents);
		
		// SyncDate is stored only after every section was read, so the two-second check keys off
		// the last complete fetch.
		db.setMiscItem("SyncDate", syncDate);
		db.setMiscItem("UserID", output.getString("UserID"));
		db.setMiscItem("PromptGPS", output.getString("PromptGPS"));
		db.setMiscItem("IsOnCall", output.getString("IsOnCall"));
		db.setMiscItem("EnforceRepSignature", output.getString("EnforceRepSignature"));
		db.setMiscItem("EnforceCustSignature", output.getString("EnforceCustSignature"));
		db.setMiscItem("AcceptSingular", output.getString("AcceptSingular"));
		db.setMiscItem("List288", output.getString("List288"));
		db.setMiscItem("List288A", output.getString("List288A"));
		db.setMiscItem("List288B", output.getString("List288B"));
		db.setMiscItem("List288C", output.getString("List288C"));
		db.setMiscItem("List535", output.getString("List535"));
		db.setMiscItem("List554", output.getString("List554"));
		db.setMiscItem("List554A", output.getString("List554A"));
		db.setMiscItem("List554B", output.getString("List554B"));
		db.setMiscItem("List554C", output.getString("List554C"));
		db.setMiscItem("List608", output.getString("List608"));
		db.setMiscItem("List608A", output.getString("List608A"));
		db.setMiscItem("List608B", output.getString("List608B"));
		db.setMiscItem("List608C", output.getString("List608C"));
		db.setMiscItem("List612", output.getString("List612"));
		db.setMiscItem("List612A", output.getString("List612A"));
		db.setMiscItem("List612B", output.getString("List612B"));
		db.setMiscItem("List612C", output.getString("List612C"));
		db.setMiscItem("List625", output.getString("List625"));
		db.setMiscItem("List931", output.getString("List931"));
		db.setMiscItem("List932", output.getString("List932"));
		// The server's Android-specific version keys are stored under the shorter names MinVer and
		// CurrentVer.
		db.setMiscItem("MinVer", output.getString("AndroidMinVer"));
		db.setMiscItem("CurrentVer", output.getString("AndroidCurrentVer"));

		final JSONArray jsonACStatement = output.getJSONArray("AcceptStatement");
		
		// Only the first element's AcceptStatement is kept; an empty array stores "".
		db.setMiscItem("AcceptStatement", jsonACStatement.length() > 0
				? jsonACStatement.getJSONObject(0).getString("AcceptStatement")
				: "");

		// ShowAllJobs is the only optional key; every other getString here throws when its key is
		// missing.
		if (output.has("ShowAllJobs")) db.setMiscItem("ShowAllJobs", output.getString("ShowAllJobs"));

		db.setMiscItem("AllowVideo", output.getString("AllowVideo"));
		db.setMiscItem("Duration", output.getString("Duration"));
		db.setMiscItem("Quality", output.getString("Quality"));
		db.setMiscItem("BookJobs", output.getString("BookJobs"));
		db.setMiscItem("AddNewSite", output.getString("AddNewSite"));
		db.setMiscItem("AddNewMA", output.getString("AddNewMA"));

		return true;
	}

	/**
	 * Builds the GetData form, with the request name chosen by otherRepJobs.
	 */
	private Request createGetDataRequest(final String token, final String username) {
		
		String deviceID = "";

		try {

			// Tasks.await blocks until the messaging token resolves and throws on the main thread.
			// Any failure is logged, and DeviceID is sent as "" while the request goes ahead.
			deviceID = Tasks.await(FirebaseMessaging.getInstance().getToken());
		} catch (final Exception exc) {

			Log.e("UpdateDataTask", exc.getMessage(), exc);
		}

		final FormBody body = new FormBody.Builder()
				.add("r", otherRepJobs ? "ShowAllJobs" : "GetDataAsync")
				.add("Token", token)
				.add("UserName", username)
				.add("Platform", "Android")
				.add("DeviceID", deviceID)
				.add("APPver", String.valueOf(BuildConfig.VERSION_CODE))
				.build();

		return new Request.Builder()
				.url(AutoVuUtils.getApiUrl())
				.post(body)
				.build();
	}

	/**
	 * Matches each job to a local diary row and either updates it or inserts a new DiaryItem.
	 * doesItemExist returns a position string in which "0" means no match. The lookup tries
	 * ServBID first, then ServAID prefixed with "-". Example: if "B7" gives "0" and "-A3" gives
	 * "12", row 12 is updated.
	 */
	private void readJobs(final SQLlite db, final String syncDate, final JSONArray jsonData)
			throws JSONException {

		for (int i = 0; i < jsonData.length(); i++) {

			final JSONObject item = jsonData.getJSONObject(i);
			final String servAId = item.getString("ServAID");
			final String servBId = item.getString("ServBID");
			final String jobType = item.getString("JobType");
			// optString returns "" for a missing key, so a missing JobName only skips insertion.
			// The update path reads it with getString and throws.
			final String jobName = item.optString("JobName");
			
			String position = db.doesItemExist(servBId, jobType, otherRepJobs);
			
			if (position.equals("0")) {
				
				position = db.doesItemExist("-" + servAId, jobType, otherRepJobs);
			}

			if (position.equals("0")) {

				// This static flag is set false whenever any job in the reply is new; nothing here
				// sets it back to true.
				FetchService.DoesItemExist = false;

				if ( ! jobName.equals("")) {
					
					// Every field is read strictly. One missing key, or a MakeID, ModelID or Jnum
					// that getInt cannot convert, aborts the fetch with JSONException.
					// CheckListBlock and RequiresPicture become booleans by comparison with
					// "true".
					final DiaryItem diaryItem = new DiaryItem(
							servBId,//ServBID
							item.getString("ServAID"),//ServAID
							jobType,//JobType
							item.getString("JobCat"),//JobCat
							item.getString("Customer"),//Customer
							item.getString("Address"),//Address
							item.getString("StartTime"),//StartTime
							item.getString("EndTime"),//EndTime
							item.getString("BookedDate"),//BookedDt
							item.getString("JobName"),//JobName
							item.getString("JobText"),//JobText
							item.getString("JobOrder"),//JobOrder
							item.getString("Pcode"),//Pcode
							item.getString("IsoBookedDate"),//BookedDt2
							syncDate,//SyncDate
							item.getString("ContractName"),//ContractName
							item.getString("ContractColour"),//ContractColour
							item.getString("NotesToEng"),//NotesToEng
							item.getString("RepInits"),//RepInits
							item.getString("RepName"),//RepName
							item.getString("Landline"),//Landline1
							item.getString("Mobile"),//Mobile1
							item.getString("JobRepID"),//JobRepID
							item.getString("JobRepName"),//JobRepName
							item.getString("ExpGtee"),//ExpGtee
							item.getString("Lat"),//Lat
							item.getString("Lng"),//Lng
							item.getString("Tag"),//Tag
							item.getString("Make"),//Make
							item.getInt("MakeID"),//MakeID
							item.getString("Model"),//Model
							item.getInt("ModelID"),//ModelID
							item.getString("Surname"),//Surname
							item.getString("Confirmed"),//Confirmed
							item.getString("Ref"),//Ref
							item.getInt("Jnum"),//Jnum
							item.getString("SerialNo"),//SerialNo
							item.getString("VatExemption"),//VatExemption
							item.getString("VatExempt"),//VatExempt
							item.getString("CollectParts"),//CollectParts
							item.getString("Mobile2"), //Mobile2
							item.getString("LandLine2"), //Landline2
							item.getString("SiteRisks"), //SiteRisks
							item.getString("MainContractor"), //MainContractor
							item.getString("ContractorContact"), //ContractorContact
							item.getString("ContactTel"), //ContactTel
							item.getString("ProductRef"), //ProductRef
							item.getString("YourRef"), //YourRef
							item.getString("PriorityLevel"), //PriorityLevel
							item.getString("CreatedBy"), //CreatedBy
							item.getString("CheckListBlock").equals("true"),//CheckListBlock blockSync
							item.getString("RequiresPicture").equals("true"),//RequiresPicture requiresPicture
							item.getString("SalesType"),//SalesType
							item.getString("SalesProbability"),//SalesProbability
							item.getString("SalesContractStage"),//SalesContractStage
							item.getString("SalesLeadsource"),//SalesLeadSource
							item.getString("SalesOther"),//SalesOther
							item.getString("ProspectRemarks"),//ProspectRemarks
							item.getString("nSalesCustomDrop1"),//nSalesCustomDrop1
							item.getString("SalesCustomDrop1"),//SalesCustomDrop1
							item.getString("nSalesCustomDrop2"),//nSalesCustomDrop2
							item.getString("SalesCustomDrop2"),//SalesCustomDrop2
							item.getString("nSalesCustomDrop3"),//nSalesCustomDrop3
							item.getString("SalesCustomDrop3"),//SalesCustomDrop3
							item.getString("nSalesCustomDrop4"),//nSalesCustomDrop4
							item.getString("SalesCustomDrop4"),//SalesCustomDrop4
							item.getString("nSalesCustomDrop5"),//nSalesCustomDrop5
							item.getString("SalesCustomDrop5"),//SalesCustomDrop5
							item.getString("nSalesFreeText1"),//nSalesFreeText1
							item.getString("SalesFreeText1"),//SalesFreeText1
							item.getString("nSalesFreeText2"),//nSalesFreeText2
							item.getString("SalesFreeText2"),//SalesFreeText2
							item.getString("nSalesFreeText3"),//nSalesFreeText3
							item.getString("SalesFreeText3"),//SalesFreeText3
							item.getString("nSalesFreeText4"),//nSalesFreeText4
							item.getString("SalesFreeText4"),//SalesFreeText4
							item.getString("nSalesFreeText5"),//nSalesFreeText5
							item.getString("SalesFreeText5"),//SalesFreeText5
							item.getString("nSalesCustomBit1"),//nSalesCustomBit1
							item.getBoolean("SalesCustomBit1"),//SalesCustomBit1
							item.getString("nSalesCustomBit2"),//nSalesCustomBit2
							item.getBoolean("SalesCustomBit2"),//SalesCustomBit2
							item.getString("nSalesCustomBit3"),//nSalesCustomBit3
							item.getBoolean("SalesCustomBit3"),//SalesCustomBit3
							item.getString("nSalesCustomBit4"),//nSalesCustomBit4
							item.getBoolean("SalesCustomBit4"),//SalesCustomBit4
							item.getString("nSalesCustomBit5"),//nSalesCustomBit5
							item.getBoolean("SalesCustomBit5"),//SalesCustomBit5
							item.getBoolean("ResendImages"),
							item.getBoolean("ResendReport"),
							otherRepJobs);

					db.addDiaryItem(diaryItem);
				}

			} else {

				// Existing rows get a smaller field set. JobCat, Ref, Jnum, SerialNo, the VAT
				// fields, CollectParts, ProductRef, PriorityLevel, CreatedBy, the block and
				// picture flags and the sales fields are not passed.
				db.updateDiaryItem(position,
						servBId,
						syncDate,
						item.getString("JobName"),
						item.getString("StartTime"),
						item.getString("EndTime"),
						item.getString("BookedDate"),
						item.getString("Customer"),
						item.getString("Address"),
						item.getString("Pcode"),
						item.getString("SiteRisks"),
						item.getString("JobText"),
						item.getString("JobOrder"),
						item.getString("IsoBookedDate"),
						jobType,
						item.getString("NotesToEng"),
						item.getString("RepInits"),
						item.getString("RepName"),
						item.getString("Mobile"),
						item.getString("Mobile2"),
						item.getString("Landline"),
						item.getString("LandLine2"),
						item.getString("JobRepID"),
						item.getString("JobRepName"),
						item.getString("ExpGtee"),
						item.getString("Lat"),
						item.getString("Lng"),
						item.getString("Tag"),
						item.getString("Make"),
						item.getInt("MakeID"),
						item.getString("Model"),
						item.getInt("ModelID"),
						item.getString("Surname"),
						item.getString("Confirmed"),
						item.getString("ContractName"),
						item.getString("ContractColour"),
						item.getString("MainContractor"),
						item.getString("ContractorContact"),
						item.getString("ContactTel"),
						item.getString("YourRef"),
						item.getBoolean("ResendImages"),
						item.getBoolean("ResendReport"));
			}
		}
	}
	
	/**
	 * addCheckItems is called only when the reply holds at least one check; an empty array makes
	 * no database call.
	 */
	private void readChecks(final SQLlite db, final JSONArray jsonData) throws JSONException {

		final List<ChecklistCheck> checkItems = new ArrayList<>();

		for (int i = 0; i < jsonData.length(); i++) {

			final JSONObject item = jsonData.getJSONObject(i);

			checkItems.add(new ChecklistCheck(
					item.getString("ListType"),
					item.getString("ServBID"),
					item.getString("Description"),
					item.getString("FieldID"),
					item.getString("SortOrder")));
		}

		if (! checkItems.isEmpty()) db.addCheckItems(checkItems);
	}

	/**
	 * Unlike checks and assets, setTasks is called even for an empty array, with an empty list.
	 */
	private void readTasks(final SQLlite db, final JSONArray jsonData) throws JSONException {

		final List<Task> tasks = new ArrayList<>(jsonData.length());

		for (int i = 0; i < jsonData.length(); i++) {

			final JSONObject taskObj = jsonData.getJSONObject(i);

			tasks.add(new Task(taskObj.getInt("RecID"),
					taskObj.getString("BookedDate"),
					taskObj.getString("IsoBookedDate"),
					taskObj.getString("StartTime"),
					taskObj.getString("EndTime"),
					taskObj.getString("By"),
					taskObj.getString("Subject"),
					taskObj.getString("Location"),
					taskObj.getString("Description"),
					taskObj.getString("Tel")));
		}

		db.setTasks(tasks);
	}

	/**
	 * Makes are indexed by ID in a SparseArray so each Model can hold its Make object. A model
	 * whose MakeID matches no make gets null, and for a duplicate make ID the mapping keeps the
	 * later one. If the makes array is empty nothing is stored, models included.
	 */
	private void readMakesAndModels(final SQLlite db, final JSONArray jsonMakes, final JSONArray jsonModels) throws JSONException {

		// MAKES

		final List<Make> makes = new ArrayList<>(jsonMakes.length());

		final SparseArray<Make> makesMapping = new SparseArray<>();

		for (int i = 0; i < jsonMakes.length(); i++) {

			final JSONObject makeObj = (JSONObject) jsonMakes.get(i);
			final int makeId = makeObj.getInt("ID");
			final Make make = new Make(makeId, makeObj.getString("Make"));
			makes.add(make);
			makesMapping.put(makeId, make);
		}

		// MODELS

		final List<Model> models = new ArrayList<>(jsonModels.length());

		for (int i = 0; i < jsonModels.length(); i++) {

			final JSONObject modelObj = (JSONObject) jsonModels.get(i);
			final int makeId = modelObj.getInt("MakeID");
			final Make make = makesMapping.get(makeId);
			models.add(new Model(make, modelObj.getInt("ID"), modelObj.getString("Model")));
		}

		if ( ! makes.isEmpty()) db.setMakesAndModels(makes, models);
	}

	/**
	 * setAssets is called only when at least one asset arrived.
	 */
	private void readAssets(final SQLlite db, final JSONArray jsonData) throws JSONException {

		final List<Asset> assets = new ArrayList<>(jsonData.length());

		for (int i = 0; i < jsonData.length(); i++) {

			final JSONObject assetObj = (JSONObject) jsonData.get(i);
			assets.add(new Asset(assetObj.getInt("RowID"),
					assetObj.getInt("ID"),
					assetObj.getString("AssetID"),
					assetObj.getString("AssetName"),
					assetObj.getString("Serial"),
					assetObj.getString("RetailPrice"),
					assetObj.getString("ManufRef"),
					assetObj.getString("SuppRef"),
					assetObj.getString("YourRef"),
					assetObj.getInt("ModelID"),
					assetObj.getInt("VanStock")));
		}

		if ( ! assets.isEmpty()) db.setAssets(assets);
	}


	/**
	 * setJobTicketFiles is always called, with an empty list for an empty array.
	 */
	private void readFiles(final SQLlite db, final JSONArray jsonData) throws JSONException {

		final List<JobTicketFile> jobTicketFiles = new ArrayList<>(jsonData.length());

		for (int i = 0; i < jsonData.length(); i++) {

			final JSONObject fileObj = (JSONObject) jsonData.get(i);
			jobTicketFiles.add(new JobTicketFile(fileObj.getString("TheFileName"),
					fileObj.getString("FileUrl"),
					fileObj.getString("ProductRef"),
					fileObj.getString("ServAID")));
		}

		db.setJobTicketFiles(jobTicketFiles);
	}

	/**
	 * setManagingAgents is called only for a non-empty array.
	 */
	private void readManagingAgents(final SQLlite db, final JSONArray jsonData) throws JSONException {

		if (jsonData.length() > 0) {

			final List<ManagingAgent> managingAgents = new ArrayList<>(jsonData.length());

			for (int i = 0; i < jsonData.length(); i++) {

				final JSONObject maObj = (JSONObject) jsonData.get(i);
				managingAgents.add(new ManagingAgent(maObj.getString("DocID"),
						maObj.getString("AuthCodeID"),
						maObj.getString("AuthCode")));
			}

			db.setManagingAgents(managingAgents);
		}
	}
	
	/**
	 * DB_VERSION mirrors the server status "DbVersion" and is handled like SUCCESS when resetting
	 * flags. ERROR comes from exceptions caught in doInBackground and from media or signature
	 * uploads that could not reach the server.
	 */
	public enum Result {
		
		SUCCESS,
		DB_VERSION,
		/**
		 * After saveData succeeds, a FAIL from the later steps makes doInBackground store Status
		 * "Fail", which then blocks later saveData and fetchData calls.
		 */
		FAIL,
		ERROR
	}
}
