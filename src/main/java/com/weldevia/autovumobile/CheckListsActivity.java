/*
 * Shows one job's check list of a given type, taking the job id and list type from the starting
 * intent. loadChecks looks up the job's service item and loads its checks. It then picks a row
 * layout and button labels by list type and hands them to CheckListAdapter, which saves edits to
 * the database as they are made. Every pause also starts an UpdateDataTask in the background.
 */
package com.weldevia.autovumobile;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import java.util.List;
import java.util.Map;

public class CheckListsActivity extends AbstractActionBarActivity {

    /**
     * Both default to "0" and are replaced from the intent extras before loadChecks runs.
     */
    private String itemID = "0";
    private String listType = "0";

    public CheckListsActivity() {
        super(R.layout.lay_checklist);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        Bundle extras = getIntent().getExtras();
        // With no extras there is no job to show, so the activity closes at once.
        if ( extras != null) {
            this.itemID = extras.getString("ItemID");
            this.listType = extras.getString("ListType");
            loadChecks();
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        // This runs on every pause, including when the activity is finishing, so an UpdateDataTask
        // starts each time this screen leaves the foreground.
        super.onPause();

        //Update local db in background
        new UpdateDataTask(getApplicationContext()).execute();
    }

    private void loadChecks(){

        SQLlite database = getDatabase();
        // A stored status of "Fail" sends the user back to MainActivity instead of showing any
        // checks.
        if (database.getMiscItem("Status").equals("Fail")) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            DiaryItem job = database.getJobDetails(itemID);
            String ServBID = job.getServBID();
            List<Map<String, String>> checkList = database.getCheckList(this.listType, ServBID);
            ListView checklist = findViewById(R.id.checklist);

            // Types 554, 612, 608 and 288 get three button labels read from misc items named after
            // the type, for example List612A to List612C. Types 931, 625, 932 and 535 get no
            // labels. Any other type sets no adapter, leaving the list empty.
            switch (this.listType) {
                case "554":
                    checklist.setAdapter(new CheckListAdapter(this, R.layout.lay_checklist_checkitem, checkList,
                            database.getMiscItem("List554A"), database.getMiscItem("List554B"), database.getMiscItem("List554C")));
                    break;
                case "931":
                    checklist.setAdapter(new CheckListAdapter(this, R.layout.lay_checklist_readingitem, checkList));
                    break;
                case "625":
                    checklist.setAdapter(new CheckListAdapter(this, R.layout.lay_checklist_readingitem, checkList));
                    break;
                case "932":
                    checklist.setAdapter(new CheckListAdapter(this, R.layout.lay_checklist_readingitem, checkList));
                    break;
                case "612":
                    checklist.setAdapter(new CheckListAdapter(this, R.layout.lay_checklist_questionitem, checkList,
                            database.getMiscItem("List612A"), database.getMiscItem("List612B"), database.getMiscItem("List612C")));
                    break;
                case "608":
                    checklist.setAdapter(new CheckListAdapter(this, R.layout.lay_checklist_questionitem, checkList,
                            database.getMiscItem("List608A"), database.getMiscItem("List608B"), database.getMiscItem("List608C")));
                    break;
                case "535":
                    checklist.setAdapter(new CheckListAdapter(this, R.layout.lay_checklist_readingitem, checkList));
                    break;
                case "288":
                    checklist.setAdapter(new CheckListAdapter(this, R.layout.lay_checklist_faultitem, checkList,
                            database.getMiscItem("List288A"), database.getMiscItem("List288B"), database.getMiscItem("List288C")));
                    break;
            }
        }
    }
}
