/*
 * Builds the filter form in code: two radio groups and a set of check boxes. Each is driven by a
 * pair of parallel arrays in which index i of the value array goes with index i of the name array.
 * Radio button ids encode that index, so on OK the checked id maps straight back to a value. Only
 * the current sort is passed in. The field group always opens on its first choice and no media box
 * starts checked, so those two choices are not restored from one opening to the next.
 */
package com.evvania.kaltura.kmsapplication.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Search filters: the sort (recent, views, likes, alpha), the field searched (type: all, name,
 * description) and the media types wanted (none checked means all). OK reports the three choices,
 * cancel or back reports a cancel.
 */
public class SearchFilterDialog extends Dialog {

    /**
     * Parallel to SORT_NAMES: the label at each index sends the value at the same index.
     */
    private static final String[] SORT_VALUES = {"recent", "views", "likes", "alpha"};
    private static final int[] SORT_NAMES = {R.string.recently_added_sort_option, R.string.browse_most_viewed,
            R.string.browse_most_liked, R.string.alphabetically_a_to_z};
    private static final String[] TYPE_VALUES = {"", "name", "description"};
    private static final int[] TYPE_NAMES = {R.string.browse_all_fields, R.string.browse_title_field, R.string.browse_description_field};
    /**
     * Paired by index with MEDIA_TYPE_NAMES; the boxes are created in that order, so box i sends
     * the value at i.
     */
    private static final String[] MEDIA_TYPE_VALUES = {"1", "5", "2", "201"};
    private static final int[] MEDIA_TYPE_NAMES = {R.string.video, R.string.audio, R.string.image, R.string.live};

    public interface OnDialogListener {
        void onDialogOkCallback(String sortValue, String type, ArrayList<String> entryTypesList);

        void onDialogCancelCallback();
    }

    private final String mSortValue;
    private final OnDialogListener mListener;

    public SearchFilterDialog(Activity activity, String sortValue, OnDialogListener listener) {
        super(activity);
        mSortValue = sortValue;
        mListener = listener;
        // Back and the cancel button both end in cancel(), so this one listener reports both.
        setOnCancelListener(dialog -> mListener.onDialogCancelCallback());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which is called at the end of onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = Utils.dpToPx(16);
        layout.setPadding(padding, padding, padding, padding);

        final RadioGroup sortGroup = addChoices(layout, R.string.sort, SORT_NAMES, SORT_VALUES, mSortValue);
        final RadioGroup typeGroup = addChoices(layout, R.string.browse_search_in, TYPE_NAMES, TYPE_VALUES, "");
        addTitle(layout, R.string.browse_media_type);
        final ArrayList<CheckBox> mediaTypeBoxes = new ArrayList<>();
        for (int name : MEDIA_TYPE_NAMES) {
            CheckBox box = new CheckBox(getContext());
            box.setText(name);
            layout.addView(box);
            mediaTypeBoxes.add(box);
        }

        LinearLayout buttons = new LinearLayout(getContext());
        Button cancel = new Button(getContext());
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener(v -> cancel());
        Button ok = new Button(getContext());
        ok.setText(R.string.ok);
        ok.setOnClickListener(v -> {
            ArrayList<String> mediaTypes = new ArrayList<>();
            // Collects the checked boxes in display order; with none checked, an empty list is
            // reported.
            for (int i = 0; i < mediaTypeBoxes.size(); i++) {
                if (mediaTypeBoxes.get(i).isChecked()) {
                    mediaTypes.add(MEDIA_TYPE_VALUES[i]);
                }
            }
            dismiss();
            // Ids are index + 1, so subtracting one gives the array index: the third sort button
            // has id 3 and yields SORT_VALUES[2]. A group always has one button checked, because
            // addChoices checks one.
            mListener.onDialogOkCallback(SORT_VALUES[sortGroup.getCheckedRadioButtonId() - 1],
                    TYPE_VALUES[typeGroup.getCheckedRadioButtonId() - 1], mediaTypes);
        });
        buttons.addView(cancel);
        buttons.addView(ok);
        layout.addView(buttons);
        setContentView(layout);
    }

    private void addTitle(LinearLayout layout, int title) {
        TextView titleView = new TextView(getContext());
        titleView.setText(title);
        titleView.setAllCaps(true);
        titleView.setTextColor(Utils.getAppColor(getContext()));
        layout.addView(titleView);
    }

    /**
     * A titled group with one button per value; each button's id is its value's index + 1.
     */
    private RadioGroup addChoices(LinearLayout layout, int title, int[] names, String[] values, String checkedValue) {
        addTitle(layout, title);
        RadioGroup group = new RadioGroup(getContext());
        for (int i = 0; i < names.length; i++) {
            RadioButton button = new RadioButton(getContext());
            button.setId(i + 1);
            button.setText(names[i]);
            group.addView(button);
        }
        // An unknown checkedValue gives indexOf -1, which max raises to 0, so the first button is
        // checked. For example, "likes" checks id 3 and an unrecognised value checks id 1.
        group.check(Math.max(0, Arrays.asList(values).indexOf(checkedValue)) + 1);
        layout.addView(group);
        return group;
    }
}
