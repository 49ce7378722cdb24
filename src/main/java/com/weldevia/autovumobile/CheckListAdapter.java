package com.weldevia.autovumobile;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.weldevia.autovumobile.utils.TextAdapter;

import java.util.List;
import java.util.Map;

/**
 * One row per check, with a description, up to three option buttons and a remarks field. Every
 * change is saved to the database immediately.
 */
public class CheckListAdapter extends ArrayAdapter<Map<String,String>> {

    private final Context context;
    private final int layoutResourceId;
    /**
     * This is the same list the base class holds. Handlers update its maps in place, so re-bound
     * rows show the latest status and remarks.
     */
    private final List<Map<String,String>> checkList;
    private final String[] buttonLabels;

    public CheckListAdapter(Context context, int layoutResourceId, List<Map<String,String>> checkList, String... buttonLabels) {
        super(context, layoutResourceId, checkList);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.checkList = checkList;
        this.buttonLabels = buttonLabels;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get data row for the list at index 'position'
        Map<String,String> currentCheck = checkList.get(position);

        // The reference to the visual Views from the recycled view
        ViewHolder holder;

        // We recycle convertView for memory efficiency
        View row;

        // Recycle?
        if (convertView == null) {
            // No, create a new 'view holder'
            holder = new ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(context);
            // With a null parent, the layout's root layout parameters are not applied.
            row = inflater.inflate(layoutResourceId, null);

            // Get references to the view elements we need to store
            holder.description = row.findViewById(R.id.textdesc);
            holder.option1 = row.findViewById(R.id.option1);
            holder.option2 = row.findViewById(R.id.option2);
            holder.option3 = row.findViewById(R.id.option3);
            holder.remarksField = row.findViewById(R.id.editTextRemarks);

            // Store the holder into the view's 'tag' so this can be recalled later
            row.setTag(holder);
        } else {
            // Recycle existing view
            holder = (ViewHolder)convertView.getTag();
            // The previous item's watcher must come off before the remarks text is set below.
            // Otherwise the new item's remarks would be saved against the old item's check.
            holder.remarksField.removeTextChangedListener(holder.textWatcher);
            row = convertView;
        }

        // "0" means no option selected, and "1" to "3" mark the matching button green. Any other
        // value leaves the recycled row's colours. A missing key is null, and switching on a null
        // string throws NullPointerException.
        String toggleStatus = currentCheck.get("ToggleStatus");
        switch (toggleStatus) {
            case "0":
                holder.option1.setBackgroundResource(R.drawable.button_blue);
                holder.option2.setBackgroundResource(R.drawable.button_blue);
                holder.option3.setBackgroundResource(R.drawable.button_blue);
                break;
            case "1":
                holder.option1.setBackgroundResource(R.drawable.button_green);
                holder.option2.setBackgroundResource(R.drawable.button_blue);
                holder.option3.setBackgroundResource(R.drawable.button_blue);
                break;
            case "2":
                holder.option1.setBackgroundResource(R.drawable.button_blue);
                holder.option2.setBackgroundResource(R.drawable.button_green);
                holder.option3.setBackgroundResource(R.drawable.button_blue);
                break;
            case "3":
                holder.option1.setBackgroundResource(R.drawable.button_blue);
                holder.option2.setBackgroundResource(R.drawable.button_blue);
                holder.option3.setBackgroundResource(R.drawable.button_green);
                break;
            default:
                break;
        }

        // The number of button labels passed to the constructor will determine
        // the number of these views that are in use.  The first button must
        // always be filled in.
        if (buttonLabels.length > 0) {
            // Labels beyond the third are ignored. Buttons without a label keep their layout text.
            holder.option1.setText(buttonLabels[0]);
            if (buttonLabels.length > 1) {
                holder.option2.setText(buttonLabels[1]);
                if (buttonLabels.length > 2)
                    holder.option3.setText(buttonLabels[2]);
            }
        }

        holder.description.setText(currentCheck.get("Description"));
        // This runs before the watcher is attached, so showing stored remarks does not write them
        // back.
        holder.remarksField.setText(currentCheck.get("Remarks"));

        // Identifiers of the check displayed in this row
        String ListType = currentCheck.get("ListType");
        String ServBID  = currentCheck.get("ServBID");
        String FieldID  = currentCheck.get("FieldID");

        // Set up click events on the three buttons
        holder.option1.setOnClickListener(view -> {
            // The status is read from the map at click time. Tapping the already selected option
            // clears it to "0", and tapping another option moves the selection.
            boolean turnOff = "1".equals(currentCheck.get("ToggleStatus"));
            holder.option1.setBackgroundResource(turnOff ? R.drawable.button_blue : R.drawable.button_green);
            holder.option2.setBackgroundResource(R.drawable.button_blue);
            holder.option3.setBackgroundResource(R.drawable.button_blue);
            // The database is written before the map. The map then drives the next click and any
            // later re-bind.
            buttonClicked(view, ListType, ServBID, FieldID, turnOff ?  "0" : "1");
            currentCheck.put("ToggleStatus", turnOff ? "0" : "1");
        });

        holder.option2.setOnClickListener(view -> {
            boolean turnOff = "2".equals(currentCheck.get("ToggleStatus"));
            holder.option1.setBackgroundResource(R.drawable.button_blue);
            holder.option2.setBackgroundResource(turnOff ? R.drawable.button_blue : R.drawable.button_green);
            holder.option3.setBackgroundResource(R.drawable.button_blue);
            buttonClicked(view, ListType, ServBID, FieldID, turnOff ?  "0" : "2");
            currentCheck.put("ToggleStatus", turnOff ? "0" : "2");
        });

        holder.option3.setOnClickListener(view -> {
            boolean turnOff = "3".equals(currentCheck.get("ToggleStatus"));
            holder.option1.setBackgroundResource(R.drawable.button_blue);
            holder.option2.setBackgroundResource(R.drawable.button_blue);
            holder.option3.setBackgroundResource(turnOff ? R.drawable.button_blue : R.drawable.button_green);
            buttonClicked(view, ListType, ServBID, FieldID, turnOff ?  "0" : "3");
            currentCheck.put("ToggleStatus", turnOff ? "0" : "3");
        });

        // Text watcher on remarks field (removed when 'recycled' views are reassigned to other items)
        holder.textWatcher = new TextAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                // Every keystroke writes the whole remarks text to the database and the map.
                String remarks = holder.remarksField.getText().toString();
                ((AutoVuApplication)context.getApplicationContext()).getDatabase().setCheckRemarks(ListType, ServBID, FieldID, remarks);
                currentCheck.put("Remarks", remarks);
            }
        };
        holder.remarksField.addTextChangedListener(holder.textWatcher);

        return row;
    }

    /**
     * Event handler called when any of the three buttons are clicked.  We simply want to record
     * the change in status of the check.
     * @param view Reference to the view that is the origin of the button click.
     * @param listType What is essentially a code for the type of check list being displayed.
     * @param servBID The reference for the service catalogue item.
     * @param fieldID The unique identifier of the check.
     * @param toggleStatus The new status of the toggle switches.
     */
    private void buttonClicked(View view,String listType, String servBID, String fieldID, String toggleStatus){

        // Store the new toggle setting in the DB
        ((AutoVuApplication)this.context.getApplicationContext()).getDatabase().setCheckToggleItem(listType, servBID, fieldID, toggleStatus);

        // Create a new animation from Alpha 0.3f to 1.0f within a short amount of time.
        Animation mAnimation = new AlphaAnimation(0.3f, 1f);
        // A 400 ms fade in from 30% opacity acts as tap feedback.
        mAnimation.setDuration(400);
        view.startAnimation(mAnimation);
    }

    /**
     * View holder as a wrapper for the views in each row of a check list.  The reason for this is
     * that keeping a reference to the 'non-recycled' view is basically cheaper than performing a
     * findViewById() call for each element in each row that wasn't recycled.
     */
    private static class ViewHolder {
        TextView description;
        Button option1;
        Button option2;
        Button option3;
        EditText remarksField;
        /**
         * The listener currently attached to remarksField, kept so it can be removed when the row
         * is recycled.
         */
        TextWatcher textWatcher;
    }
}
