/*
 * Downloads the user's service route in the background and stores it locally. doInBackground posts
 * a form with the stored token and user name to the API URL through OkHttp and parses the JSON
 * reply. It hands the reply's "ServiceRoute" array and then its "RepairsList" array to
 * processServiceRouteItems, which builds ServiceRouteItem objects and saves each list with
 * db.setServiceRoute, flagged false and true respectively. The result is true only when both
 * arrays were parsed and saved; any exception is logged and yields false.
 */
package com.weldevia.autovumobile;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ServiceRouteTask extends FlexibleAsyncTask<SQLlite, Void, Boolean> {
    @Override
    protected Boolean doInBackground(SQLlite... sqLlites) {
        boolean success = false;
        SQLlite db = sqLlites[0];
        // Token and user name are read from the database's misc items on each run, so values
        // stored later are used by the next run.
        String token = db.getMiscItem("Token");
        String username = db.getMiscItem("UserName");
        // The app's version code is sent as APPver and the platform as Android.
        FormBody formBody = new FormBody.Builder()
                .add("r", "ServiceRoute")
                .add("Token", token)
                .add("UserName", username)
                .add("Platform", "Android")
                .add("APPver", String.valueOf(BuildConfig.VERSION_CODE))
                .build();
        Request request = new Request.Builder()
                .url(AutoVuUtils.getApiUrl())
                .post(formBody)
                .build();
        try {
            // execute blocks until the reply arrives, which is acceptable because this runs off
            // the UI thread; any body that is not a JSON object makes the JSONObject constructor
            // throw, ending in the catch with false.
            Response response = new OkHttpClient().newCall(request).execute();
            String responseString = response.body().string();

            JSONObject jsonObject = new JSONObject(responseString);
            // The route is saved before RepairsList is read, so if the second array is missing or
            // malformed the route stays saved while the method still returns false.
            processServiceRouteItems(db, jsonObject.getJSONArray("ServiceRoute"), false);
            processServiceRouteItems(db, jsonObject.getJSONArray("RepairsList"), true);

            success = true;
        } catch (Exception e) {
            Log.e("JobHistoryTask", e.getMessage(), e);
        }

        return success;
    }

    private void processServiceRouteItems(SQLlite db, JSONArray routeArray, boolean jobsPool) throws JSONException {
        List<ServiceRouteItem> items = new ArrayList<>(routeArray.length());
        for (int i = 0; i < routeArray.length(); i++) {
            // An element that is not a JSON object throws ClassCastException, which
            // doInBackground's catch also handles.
            JSONObject routeObject = (JSONObject) routeArray.get(i);
            // Each get call throws JSONException for a missing key, aborting the whole array
            // before anything is saved; only ContactTel (empty string), DateFormat and JobCat
            // (null) are optional, and Rejections is always null.
            items.add(new ServiceRouteItem(routeObject.getString("Address"),
                    routeObject.getInt("Age"),
                    routeObject.getString("ContractColour"),
                    routeObject.getString("ContractName"),
                    routeObject.getString("ContractorContact"),
                    routeObject.has("ContactTel") ? routeObject.getString("ContactTel") : "",
                    routeObject.getString("Customer"),
                    routeObject.optString("DateFormat", null),
                    routeObject.getString("DueDate"),
                    routeObject.getString("ExpGtee"),
                    routeObject.getString("IsoDueDate"),
                    routeObject.getString("JobName"),
                    routeObject.getInt("JobRepID"),
                    routeObject.getString("JobText"),
                    routeObject.getInt("JobType"),
                    routeObject.optString("JobCat", null),
                    routeObject.getString("LandLine"),
                    routeObject.getString("LandLine2"),
                    routeObject.getDouble("Lat"),
                    routeObject.getDouble("Lng"),
                    routeObject.getInt("LolerFrequency"),
                    routeObject.getString("LolerNotes"),
                    routeObject.getString("MainContractor"),
                    routeObject.getString("Make"),
                    routeObject.getInt("MakeID"),
                    routeObject.getString("Mobile"),
                    routeObject.getString("Mobile2"),
                    routeObject.getString("Model"),
                    routeObject.getInt("ModelID"),
                    routeObject.getString("Pcode"),
                    routeObject.getInt("ProductRef"),
                    routeObject.getInt("Ref"),
                    routeObject.getInt("Jnum"),
                    null,
                    routeObject.getString("Serial"),
                    routeObject.getString("ServAID"),
                    routeObject.getString("ServBID"),
                    routeObject.getString("SiteRisks"),
                    routeObject.getString("Surname"),
                    routeObject.getString("SWL"),
                    routeObject.getString("Tag"),
                    routeObject.getString("TimelineDate"),
                    routeObject.getString("TimelineText"),
                    routeObject.getInt("WarrantyStatus"),
                    routeObject.getString("YourRef"),
                    routeObject.getDouble("Distance")));
        }
        // Each array is saved in one call, only after all its items parse, with jobsPool telling
        // the database which list the items belong to.
        db.setServiceRoute(items, jobsPool);
    }
}
