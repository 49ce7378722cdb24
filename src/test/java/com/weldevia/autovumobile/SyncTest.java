/*
 * Checks the sync tasks against the server's state: the full download into the database, upload of
 * local changes, sign-out on a refused token, the service route fetch and deletion of jobs booked
 * before the cutoff. sync runs UpdateDataTask on the calling thread, so a test can assert on its
 * Result right away. Most tests sign in first so the sync has a user and token to send.
 */
package com.weldevia.autovumobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

/**
 * The sync layer against the stand-in: UpdateDataTask, PasswordAuthTask and ServiceRouteTask.
 */
public class SyncTest extends ServerTestBase {

    private UpdateDataTask.Result sync() {
        // Returns the task's Result directly, so nothing runs in the background.
        return new UpdateDataTask(app()).executeSynchronously();
    }

    @Test
    public void syncDownloadsTheUsersDataIntoTheDatabase() throws Exception {
        signIn("rep1", "secret1");
        assertEquals(UpdateDataTask.Result.SUCCESS, sync());

        // Five diary jobs, read with the same false flag the other tests use.
        assertEquals(5, db().getAllDiary(false).size());
        assertEquals("Check rail fixings", db().getCheckList("554", "4001").get(0).get("Description"));
        assertEquals(3, db().getTasks().size());
        List<Make> makes = db().getMakes();
        assertEquals(3, makes.size());
        // "Not Set" first, then the makes by name; each make's models after "Not Set".
        assertEquals(2, db().getModels(makes.get(1)).size());
        assertEquals(2, db().getAssets(1).size());
        assertEquals("Service-Sheet-3001.pdf", db().getFiles("3001").get(0).getFileName());
        assertEquals(3, db().getManagingAgents().size());
        // The download also fills misc items such as the user id, list names and the BookJobs
        // setting.
        assertEquals("101", db().getMiscItem("UserID"));
        assertEquals("Service Checklist", db().getMiscItem("List554"));
        assertEquals("1", db().getMiscItem("BookJobs"));
    }

    @Test
    public void localChangesUploadAndTheStandInKeepsThem() throws Exception {
        signIn("rep1", "secret1");
        sync();
        String id = db().getJobId("4001");
        // Changes the stage, the rep report and a checklist toggle locally, so the next sync has
        // pending rows to upload.
        db().updateJobStage(id, "1");
        db().updateRepReport(id, "Replaced the worn rollers.", "Rollers", "", false, true, "SN-1", false, "", "", "");
        db().setCheckToggleItem("554", "4001", "1", "2");
        assertEquals(UpdateDataTask.Result.SUCCESS, sync());

        synchronized (server) {
            JSONObject job = find(server.state().getJSONArray("Jobs"), "ServBID", "4001");
            assertEquals("1", job.getString("JBTyp"));
            // After the stage change, Travelling no longer holds a 1900 date.
            assertFalse(job.getString("Travelling").startsWith("1900"));
            assertEquals("Replaced the worn rollers.", job.getString("RPRpt"));
            JSONObject check = find(server.state().getJSONArray("Checks"), "ServBID", "4001");
            assertEquals("2", check.getString("CheckToggleStatus"));
        }
        // Uploaded rows are no longer pending.
        assertEquals(0, db().getSubmitData().length());
    }

    @Test
    public void refusedTokenSignsTheUserOut() throws Exception {
        // A user name, a token the server never issued and a Success status make the app look
        // signed in without a sign-in.
        db().setMiscItem("UserName", "rep1");
        db().setMiscItem("Token", "not-issued");
        db().setMiscItem("Status", "Success");
        assertEquals(UpdateDataTask.Result.FAIL, sync());
        // The refused sync also leaves the diary empty.
        assertTrue(db().getAllDiary(false).isEmpty());

        // PasswordAuthTask runs in the background, so the test polls Status until it reads Fail.
        new PasswordAuthTask(db()).execute();
        waitFor(() -> db().getMiscItem("Status").equals("Fail"));
        // Signed out: the next sync sends nothing (a request to no server would give ERROR).
        System.setProperty("autovu.api", "http://127.0.0.1:9/API/AVAPI.aspx");
        assertEquals(UpdateDataTask.Result.FAIL, sync());
    }

    @Test
    public void serviceRouteStoresRouteAndPoolWithMakeModelAndCategory() throws Exception {
        signIn("rep1", "secret1");
        assertTrue(new ServiceRouteTask().executeSynchronously(db()));

        // The false and true flags read the route and the pool, and each holds two items.
        assertEquals(2, db().getServiceRoute(false, SortOrder.NONE).size());
        assertEquals(2, db().getServiceRoute(true, SortOrder.NONE).size());
        ServiceRouteItem item = db().getServiceRouteItem("3101");
        assertEquals(2, item.getMakeID());
        assertEquals(11, item.getModelID());
        assertEquals("Annual Service", item.getJobCat());
    }

    @Test
    public void jobsBookedBeforeTheCutoffAreDeleted() throws Exception {
        signIn("rep1", "secret1");
        synchronized (server) {
            // DayOffset -4 puts job 4005 before the cutoff, so after the sync 4 of the 5 jobs
            // remain.
            find(server.state().getJSONArray("Jobs"), "ServBID", "4005").put("DayOffset", -4);
        }
        sync();
        assertEquals(4, db().getAllDiary(false).size());
    }
}
