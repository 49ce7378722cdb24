/*
 * Records shift and break times. Four buttons stamp the current time for shift start, break start,
 * break end or shift end, and four more move the stamped hour or minute. Each stamp is stored
 * twice in the database's misc items, as a local display string from Date.toString() and as a UTC
 * string, with ShiftStatus naming the latest step. After a change the time-keeping flag is set and
 * an UpdateDataTask runs. The ShiftStatus field mirrors the stored status and picks which pair of
 * values AlterTime edits, so PageSetup or a stamp handler must have set it first.
 */
package com.weldevia.autovumobile;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import java.util.Date;

public class TimeKeepingActivity extends AbstractActionBarActivity {

    /**
     * Mirrors the stored ShiftStatus item. PageSetup replaces this starting value with the
     * database's, and each stamp handler updates both together.
     */
    private String ShiftStatus = "ShiftEnd";
    /**
     * Set by the four nudge handlers just before AlterTime reads it; it selects which of the four
     * adjustments is applied.
     */
    private String TimeAlter = "";

    public TimeKeepingActivity() {
        super(R.layout.lay_timekeeping);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Time Keeping");
        PageSetup();
    }

    /**
     * Restores the screen from storage: the button for the stored status turns green and the
     * status text shows that step's local time. The checks are separate ifs, but a status matches
     * at most one; a value matching none leaves every button and the text as laid out.
     */
    public void PageSetup() {

        SQLlite sqlLite = getDatabase();
        ShiftStatus = sqlLite.getMiscItem("ShiftStatus");

        Button ButtonShiftStart = findViewById(R.id.shiftstart_button);
        Button ButtonBreakStart = findViewById(R.id.breakstart_button);
        Button ButtonBreakEnd = findViewById(R.id.breakend_button);
        Button ButtonShiftEnd = findViewById(R.id.shiftend_button);
        TextView TextViewStatus = findViewById(R.id.time_status);

        if (ShiftStatus.equals("ShiftStart")) {
            ButtonShiftStart.setBackgroundResource(R.drawable.button_green);
            TextViewStatus.setText(sqlLite.getMiscItem("ShiftStartLocalDate"));
        }
        if (ShiftStatus.equals("BreakStart")) {
            ButtonBreakStart.setBackgroundResource(R.drawable.button_green);
            TextViewStatus.setText(sqlLite.getMiscItem("BreakStartLocalDate"));
        }
        if (ShiftStatus.equals("BreakEnd")) {
            ButtonBreakEnd.setBackgroundResource(R.drawable.button_green);
            TextViewStatus.setText(sqlLite.getMiscItem("BreakEndLocalDate"));
        }
        if (ShiftStatus.equals("ShiftEnd")) {
            ButtonShiftEnd.setBackgroundResource(R.drawable.button_green);
            TextViewStatus.setText(sqlLite.getMiscItem("ShiftEndLocalDate"));
        }
    }

    /**
     * Stamps the shift start. The status is saved before the same-day check, so a second press on
     * the same day switches the status back to ShiftStart but keeps the earlier time and skips the
     * flag and the update.
     */
    public void shiftstart_Action(View v) {
        doAnimation(v);
        String UTCDate = AutoVuUtils.getUTCDateString();
        // Date.toString() has the form "EEE MMM dd HH:mm:ss zzz yyyy", so the first 16 characters
        // keep weekday, month, day, hour and minute. Characters 0 to 9 give the day part used in
        // the same-day check below.
        String LOCALDate = new Date().toString().substring(0, 16);
        SQLlite sqlLite = getDatabase();
        sqlLite.setMiscItem("ShiftStatus", "ShiftStart");
        ShiftStatus = "ShiftStart";
        String tempDate = sqlLite.getMiscItem("ShiftStartLocalDate");

        // Only weekday, month and day are compared, not the year. An empty stored value means
        // there is no earlier stamp, and the check stops there before calling substring on it.
        if (!tempDate.equals("") &&
                LOCALDate.substring(0, 10).equals(tempDate.substring(0, 10))) {
            TextView TextViewStatus = findViewById(R.id.time_status);
            TextViewStatus.setText(tempDate);
            return;
        }

        sqlLite.setMiscItem("ShiftStartLocalDate", LOCALDate);
        sqlLite.setMiscItem("ShiftStart", UTCDate);
        sqlLite.setMiscItem("ShiftStatusDate", LOCALDate);
        sqlLite.setMiscItem("ShiftStartLocalDate", LOCALDate);
        TextView TextViewStatus = findViewById(R.id.time_status);
        TextViewStatus.setText(LOCALDate);

        // Only a new stamp reaches these two steps; the same-day return above skips both.
        sqlLite.setTimeKeepingFlag();

        new UpdateDataTask(this).execute();
    }

    /**
     * Same steps as shiftstart_Action, applied to the BreakStart status and its
     * BreakStartLocalDate and BreakStart items.
     */
    public void breakstart_Action(View v) {
        doAnimation(v);
        String UTCDate = AutoVuUtils.getUTCDateString();
        String LOCALDate = new Date().toString().substring(0, 16);
        SQLlite sqlLite = getDatabase();
        sqlLite.setMiscItem("ShiftStatus", "BreakStart");
        ShiftStatus = "BreakStart";
        String tempDate = sqlLite.getMiscItem("BreakStartLocalDate");

        if (!tempDate.equals("") &&
                LOCALDate.substring(0, 10).equals(tempDate.substring(0, 10))) {
            TextView TextViewStatus = findViewById(R.id.time_status);
            TextViewStatus.setText(tempDate);
            return;
        }

        sqlLite.setMiscItem("BreakStartLocalDate", LOCALDate);
        sqlLite.setMiscItem("BreakStart", UTCDate);
        sqlLite.setMiscItem("ShiftStatusDate", LOCALDate);
        sqlLite.setMiscItem("BreakStartLocalDate", LOCALDate);
        TextView TextViewStatus = findViewById(R.id.time_status);
        TextViewStatus.setText(LOCALDate);

        sqlLite.setTimeKeepingFlag();

        new UpdateDataTask(this).execute();
    }

    /**
     * Same steps as shiftstart_Action, applied to the BreakEnd status and its BreakEndLocalDate
     * and BreakEnd items.
     */
    public void breakend_Action(View v) {
        doAnimation(v);
        String UTCDate = AutoVuUtils.getUTCDateString();
        String LOCALDate = new Date().toString().substring(0, 16);
        SQLlite sqlLite = getDatabase();
        sqlLite.setMiscItem("ShiftStatus", "BreakEnd");
        ShiftStatus = "BreakEnd";
        String tempDate = sqlLite.getMiscItem("BreakEndLocalDate");

        if (!tempDate.equals("") &&
                LOCALDate.substring(0, 10).equals(tempDate.substring(0, 10))) {
            TextView TextViewStatus = findViewById(R.id.time_status);
            TextViewStatus.setText(tempDate);
            return;
        }

        sqlLite.setMiscItem("BreakEndLocalDate", LOCALDate);
        sqlLite.setMiscItem("BreakEnd", UTCDate);
        sqlLite.setMiscItem("ShiftStatusDate", LOCALDate);
        sqlLite.setMiscItem("BreakEndLocalDate", LOCALDate);
        TextView TextViewStatus = findViewById(R.id.time_status);
        TextViewStatus.setText(LOCALDate);

        sqlLite.setTimeKeepingFlag();

        new UpdateDataTask(this).execute();
    }

    /**
     * Same steps as shiftstart_Action, applied to the ShiftEnd status and its ShiftEndLocalDate
     * and ShiftEnd items.
     */
    public void shiftend_Action(View v) {
        doAnimation(v);
        String UTCDate = AutoVuUtils.getUTCDateString();
        String LOCALDate = new Date().toString().substring(0, 16);
        SQLlite sqlLite = getDatabase();
        sqlLite.setMiscItem("ShiftStatus", "ShiftEnd");
        ShiftStatus = "ShiftEnd";
        String tempDate = sqlLite.getMiscItem("ShiftEndLocalDate");

        if (!tempDate.equals("") &&
                LOCALDate.substring(0, 10).equals(tempDate.substring(0, 10))) {
            TextView TextViewStatus = findViewById(R.id.time_status);
            TextViewStatus.setText(tempDate);
            return;
        }

        sqlLite.setMiscItem("ShiftEndLocalDate", LOCALDate);
        sqlLite.setMiscItem("ShiftEnd", UTCDate);
        sqlLite.setMiscItem("ShiftStatusDate", LOCALDate);
        sqlLite.setMiscItem("ShiftEndLocalDate", LOCALDate);
        TextView TextViewStatus = findViewById(R.id.time_status);
        TextViewStatus.setText(LOCALDate);

        sqlLite.setTimeKeepingFlag();

        new UpdateDataTask(this).execute();
    }


    /**
     * Each nudge handler records its choice in TimeAlter and hands over to AlterTime, which works
     * on the step named by ShiftStatus.
     */
    public void HourMinus(View v) {
        TimeAlter = "HourMinus";
        AlterTime(v);
    }

    public void HourPlus(View v) {
        TimeAlter = "HourPlus";
        AlterTime(v);
    }

    public void MinMinus(View v) {
        TimeAlter = "MinMinus";
        AlterTime(v);
    }

    public void MinPlus(View v) {
        TimeAlter = "MinPlus";
        AlterTime(v);
    }

    /**
     * Moves the current step's stamp by one hour or one minute in both the local and UTC copies,
     * then saves them and starts an update. It needs a non-empty status text and a ShiftStatus
     * that has a stored stamp. The date part of each string is kept, so wrapping past midnight
     * changes only the time of day.
     */
    public void AlterTime(View v) {

        // The nudge buttons get the same 400 ms blink as the stamp buttons, without the colour
        // change.
        Animation anim = new AlphaAnimation(0.3f, 1.0f);
        anim.setDuration(400); //You can manage the time of the blink with this parameter
        v.startAnimation(anim);

        TextView TextViewStatus = findViewById(R.id.time_status);
        if (TextViewStatus == null) return;
        CharSequence csStatus = TextViewStatus.getText();
        // An empty status text means there is no shown stamp to adjust, so nothing changes.
        if (csStatus.equals("")) return;

        int localHourNum = 0;
        int localMinNum = 0;
        int utcHourNum = 0;
        int utcMinNum = 0;

        SQLlite sqlLite = getDatabase();
        if (ShiftStatus.equals("")) return;
        String utcTime = "";
        String localTime = "";
        if (ShiftStatus.equals("ShiftStart")) {
            localTime = sqlLite.getMiscItem("ShiftStartLocalDate");
            utcTime = sqlLite.getMiscItem("ShiftStart");
        }
        if (ShiftStatus.equals("BreakStart")) {
            localTime = sqlLite.getMiscItem("BreakStartLocalDate");
            utcTime = sqlLite.getMiscItem("BreakStart");
        }
        if (ShiftStatus.equals("BreakEnd")) {
            localTime = sqlLite.getMiscItem("BreakEndLocalDate");
            utcTime = sqlLite.getMiscItem("BreakEnd");
        }
        if (ShiftStatus.equals("ShiftEnd")) {
            localTime = sqlLite.getMiscItem("ShiftEndLocalDate");
            utcTime = sqlLite.getMiscItem("ShiftEnd");
        }

        // Characters 11-12 and 14-15 hold the hour and minute in both strings; for a local value
        // ending "09:30" they give "09" and "30".
        String localHour = localTime.substring(11, 13);
        String localMin = localTime.substring(14, 16);
        String utcHour = utcTime.substring(11, 13);
        String utcMin = utcTime.substring(14, 16);


        // localHourNum and localMinNum come from the local value, utcHourNum and utcMinNum from the
        // UTC value. A field that fails to parse becomes 0.
        try {
            localHourNum = Integer.parseInt(localHour);
        } catch (NumberFormatException e) {
            localHourNum = 0;
        }

        try {
            localMinNum = Integer.parseInt(localMin);
        } catch (NumberFormatException e) {
            localMinNum = 0;
        }

        try {
            utcHourNum = Integer.parseInt(utcHour);
        } catch (NumberFormatException e) {
            utcHourNum = 0;
        }

        try {
            utcMinNum = Integer.parseInt(utcMin);
        } catch (NumberFormatException e) {
            utcMinNum = 0;
        }


        // Hours wrap within 0 to 23 and minutes within 0 to 59, without carrying into the next
        // field: HourMinus at "00:15" gives "23:15", and MinPlus at "09:59" gives "09:00". In each
        // branch only one of the two range checks can fire.
        if (TimeAlter.equals("HourMinus")) {
            localHourNum--;
            if (localHourNum < 0) localHourNum = 23;
            if (localHourNum > 23) localHourNum = 0;
            utcHourNum--;
            if (utcHourNum < 0) utcHourNum = 23;
            if (utcHourNum > 23) utcHourNum = 0;
        }

        if (TimeAlter.equals("HourPlus")) {
            localHourNum++;
            if (localHourNum < 0) localHourNum = 23;
            if (localHourNum > 23) localHourNum = 0;
            utcHourNum++;
            if (utcHourNum < 0) utcHourNum = 23;
            if (utcHourNum > 23) utcHourNum = 0;
        }

        if (TimeAlter.equals("MinMinus")) {
            localMinNum--;
            if (localMinNum < 0) localMinNum = 59;
            if (localMinNum > 59) localMinNum = 0;
            utcMinNum--;
            if (utcMinNum < 0) utcMinNum = 59;
            if (utcMinNum > 59) utcMinNum = 0;
        }

        if (TimeAlter.equals("MinPlus")) {
            localMinNum++;
            if (localMinNum < 0) localMinNum = 59;
            if (localMinNum > 59) localMinNum = 0;
            utcMinNum++;
            if (utcMinNum < 0) utcMinNum = 59;
            if (utcMinNum > 59) utcMinNum = 0;
        }

        // Single digits are padded so the fixed positions read above stay valid for the next
        // nudge; 8 becomes "08".
        String newLocalHour = String.valueOf(localHourNum);
        String newLocalMin = String.valueOf(localMinNum);
        String newUtcHour = String.valueOf(utcHourNum);
        String newUtcMin = String.valueOf(utcMinNum);
        if (newLocalHour.length() == 1) newLocalHour = "0" + newLocalHour;
        if (newLocalMin.length() == 1) newLocalMin = "0" + newLocalMin;
        if (newUtcHour.length() == 1) newUtcHour = "0" + newUtcHour;
        if (newUtcMin.length() == 1) newUtcMin = "0" + newUtcMin;

        // The UTC value keeps its first 11 characters, takes the new hour and minute, and has its
        // seconds reset to ":00".
        String UTCDate = utcTime.substring(0, 11) + newUtcHour + ":" + newUtcMin + ":00";
        // The adjusted local string has the same "EEE MMM dd HH:mm" shape as LOCALDate.
        String newLocalTime = localTime.substring(0, 11) + newLocalHour + ":" + newLocalMin;
        // The future check compares the adjusted UTC value with the current one, both in the same
        // year-first layout. If it sorts after now, both copies are replaced with the current time.
        String LOCALDate = new Date().toString().substring(0, 16);
        String currentUTCDate = AutoVuUtils.getUTCDateString();

        // check future
        if (UTCDate.compareTo(currentUTCDate) > 0) {
            newLocalTime = LOCALDate;
            UTCDate = currentUTCDate;
        }

        // The status is written back unchanged, and ShiftStatusDate follows the adjusted local
        // time.
        sqlLite.setMiscItem("ShiftStatus", ShiftStatus);
        sqlLite.setMiscItem("ShiftStatusDate", newLocalTime);

        // The same status picks which pair of items receives the adjusted values, matching the
        // pair read at the start.
        if (ShiftStatus.equals("ShiftStart")) {
            sqlLite.setMiscItem("ShiftStartLocalDate", newLocalTime);
            sqlLite.setMiscItem("ShiftStart", UTCDate);
        }
        if (ShiftStatus.equals("BreakStart")) {
            sqlLite.setMiscItem("BreakStartLocalDate", newLocalTime);
            sqlLite.setMiscItem("BreakStart", UTCDate);
        }
        if (ShiftStatus.equals("BreakEnd")) {
            sqlLite.setMiscItem("BreakEndLocalDate", newLocalTime);
            sqlLite.setMiscItem("BreakEnd", UTCDate);
        }
        if (ShiftStatus.equals("ShiftEnd")) {
            sqlLite.setMiscItem("ShiftEndLocalDate", newLocalTime);
            sqlLite.setMiscItem("ShiftEnd", UTCDate);
        }
        // The status text now shows the adjusted or clamped local time, matching what was stored.
        TextViewStatus.setText(newLocalTime);


        sqlLite.setTimeKeepingFlag();

        new UpdateDataTask(this).execute();
    }


    /**
     * Shared by the four stamp handlers: every stamp button is reset to blue and only the tapped
     * view turns green, then it blinks from 30% to full opacity over 400 ms.
     */
    public void doAnimation(View v) {

        Button ButtonShiftStart = findViewById(R.id.shiftstart_button);
        Button ButtonBreakStart = findViewById(R.id.breakstart_button);
        Button ButtonBreakEnd = findViewById(R.id.breakend_button);
        Button ButtonShiftEnd = findViewById(R.id.shiftend_button);

        ButtonShiftStart.setBackgroundResource(R.drawable.button_blue);
        ButtonBreakStart.setBackgroundResource(R.drawable.button_blue);
        ButtonBreakEnd.setBackgroundResource(R.drawable.button_blue);
        ButtonShiftEnd.setBackgroundResource(R.drawable.button_blue);
        v.setBackgroundResource(R.drawable.button_green);

        Animation anim = new AlphaAnimation(0.3f, 1.0f);
        anim.setDuration(400); //You can manage the time of the blink with this parameter
        v.startAnimation(anim);

    }
}
