/*
 * Edits one workout record held in the training field. onCreate loads the training whose id comes
 * in the arguments, or builds a blank manual one from preference defaults, and onViewCreated binds
 * its fields to the form. save checks manual input, copies the form into training, updates or
 * inserts it in the tracks database and then uploads it. The upload reply's popups are shown, and
 * the record id and training id go to the rating step. Photos are added through addPhoto and the
 * gallery result, and confirmLeaveNew asks before the activity finishes.
 */
package com.miviria.ionsport.frgs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.miviria.ionsport.R;
import com.miviria.ionsport.RecordEditActivity;
import com.miviria.ionsport.contents.MyTracksProviderUtils;
import com.miviria.ionsport.contents.Training;
import com.miviria.ionsport.datas.PhotoItem;
import com.miviria.ionsport.datas.PopupEvent;
import com.miviria.ionsport.datas.Shoes;
import com.miviria.ionsport.frgs.utils.AlertCaller;
import com.miviria.ionsport.frgs.utils.FragUtils;
import com.miviria.ionsport.frgs.utils.MwApiTask;
import com.miviria.ionsport.utils.UtilsMgr;
import com.miviria.ionsport.utils.consts.Consts;
import com.miviria.ionsport.utils.prefs.MwPref;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows and edits a workout record: the training the workout screen stored (its id and workout
 * type come as extras) or, without them, one entered by hand. Save stores it in the tracks
 * database, uploads it, shows the server's popups and goes on to rating.
 */
public class RecordEditFragment extends Fragment {
    private static final String TAG = "RecordEditFragment";
    /**
     * This number only pairs the gallery request with its result in onActivityResult.
     */
    private static final int REQUEST_CHOOSE_PHOTO = 3003;

    /**
     * This is true from confirmLeaveNew until the user answers the dialog.
     */
    public boolean _is_confirm_dlg_showing = false;

    private MyTracksProviderUtils providerUtils;
    private MwPref mwPref;
    /**
     * This one object is edited in place by every step, and save fills in its id after an insert.
     */
    private Training training;
    private boolean isManual;
    private View manualLayout;
    private EditText textDistance, textMinutes, textDescription, textPlace;
    private Spinner spinnerWeather, spinnerPrivacy;
    private TextView textShoes, textPhotos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        providerUtils = MyTracksProviderUtils.Factory.get(getActivity());
        mwPref = new MwPref(getActivity());
        Bundle args = getArguments();
        // No arguments, or no id, yields -1. The key is read exactly as spelled, so a caller must
        // use the same spelling.
        long trainingId = args != null ? args.getLong("view_trining_record_trainingid", -1) : -1;
        training = trainingId > 0 ? providerUtils.getTraining(trainingId) : null;
        // A lookup that returns no training also falls back to manual entry.
        isManual = training == null;
        if (isManual) {
            // Id 0 marks it as unsaved, so save inserts it rather than updating it.
            training = new Training(0);
            training.setWorkoutType(mwPref.getGPSWorkoutTypeSelected());
            training.setTimeDiff(Consts.getCurrentTimeDiff());
            training.setViewLevel(mwPref.getUserPrivacy());
        } else if (args.containsKey("view_training_record_workout_type")) {
            training.setWorkoutType(args.getInt("view_training_record_workout_type"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_record_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        manualLayout = view.findViewById(R.id.recordEdit_manual);
        textDistance = view.findViewById(R.id.recordEdit_distance);
        textMinutes = view.findViewById(R.id.recordEdit_minutes);
        textDescription = view.findViewById(R.id.recordEdit_description);
        textPlace = view.findViewById(R.id.recordEdit_place);
        spinnerWeather = view.findViewById(R.id.recordEdit_weather);
        spinnerPrivacy = view.findViewById(R.id.recordEdit_privacy);
        textShoes = view.findViewById(R.id.recordEdit_shoes);
        textPhotos = view.findViewById(R.id.recordEdit_photos);

        TextView summary = view.findViewById(R.id.recordEdit_summary);
        summary.setVisibility(isManual ? View.GONE : View.VISIBLE);
        manualLayout.setVisibility(isManual ? View.VISIBLE : View.GONE);
        // The date is passed in seconds and the interval is split into minutes and seconds, so
        // 3725 seconds shows as 62 and 5. It is computed for manual records too, though hidden.
        summary.setText(getString(R.string.record_summary, Consts.getDateFormatWithType(training.getDateTime() / 1000, 1),
                training.getDistance(), training.getInterval() / 60, training.getInterval() % 60));
        textDescription.setText(training.getDescription());
        textPlace.setText(training.getPlace());
        // The stored weather and view level are used directly as spinner positions, so they must
        // lie within the spinners' entries.
        spinnerWeather.setSelection(training.getWeather());
        spinnerPrivacy.setSelection(training.getViewLevel());
        // This shows any photos added before the view existed.
        refreshPhotos();

        textShoes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseShoes();
            }
        });
        view.findViewById(R.id.recordEdit_takePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RecordEditActivity) getActivity()).replaceFragment(FragUtils.FragID.CHAT_TAKE_PICTURE, null);
            }
        });
        view.findViewById(R.id.recordEdit_choosePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_CHOOSE_PHOTO);
            }
        });
        view.findViewById(R.id.recordEdit_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick with a content Uri is handed to UtilsMgr, and cancelled or empty
        // results are ignored.
        if (requestCode == REQUEST_CHOOSE_PHOTO && resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
            UtilsMgr.saveChosenPhoto(getActivity(), data.getData());
    }

    /**
     * Adds a photo file to the record.
     */
    public void addPhoto(String absolutePath) {
        PhotoItem photo = new PhotoItem();
        photo.urlThumbnail = absolutePath;
        // The photo is kept by its file path in urlThumbnail, and only the count of photos is
        // uploaded.
        training.getPhotoItems().add(photo);
        refreshPhotos();
    }

    private void refreshPhotos() {
        // Before onViewCreated the label does not exist yet. The photo is still stored and is
        // listed by the refresh in onViewCreated.
        if (textPhotos == null)
            return;
        StringBuilder names = new StringBuilder();
        for (PhotoItem photo : training.getPhotoItems()) {
            // Only the file name is shown, one per line, with the trailing newline trimmed.
            names.append(new File(photo.urlThumbnail).getName()).append('\n');
        }
        textPhotos.setText(names.toString().trim());
    }

    private void chooseShoes() {
        MwApiTask task = new MwApiTask(getActivity(), "get_shoes.php");
        task.setTaskCallback(new MwApiTask.TaskCallback() {
            @Override
            public void onFinish(String data) {
                final ArrayList<Shoes> shoes = Shoes.getInstances(data);
                String[] names = new String[shoes.size()];
                for (int i = 0; i < names.length; i++) {
                    // Each label is the brand and model joined by a space, at the same index as
                    // the shoe it names.
                    names[i] = shoes.get(i).getModel().getBrandName() + " " + shoes.get(i).getModel().getName();
                }
                new AlertDialog.Builder(getActivity()).setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The choice changes only the in-memory training until save stores it.
                        training.setShoesId(shoes.get(which).getId());
                        textShoes.setText(names[which]);
                    }
                }).show();
            }
        });
        task.execute();
    }

    /**
     * Asks before leaving without saving.
     */
    public void confirmLeaveNew() {
        // The flag is set before the dialog is shown and cleared on either answer.
        _is_confirm_dlg_showing = true;
        SimpleConfirmDialogFragment dialog = new SimpleConfirmDialogFragment();
        dialog.setDisplayContent(getString(R.string.record_leave), getString(R.string.record_leave_yes), getString(R.string.record_leave_no));
        dialog.setConfirmListener(new SimpleConfirmDialogFragment.ConfirmListener() {
            @Override
            public void onClick(boolean isPositive) {
                _is_confirm_dlg_showing = false;
                if (isPositive)
                    getActivity().finish();
            }
        });
        dialog.show(getParentFragmentManager(), TAG);
    }

    private void save() {
        if (isManual) {
            try {
                // An empty or non-numeric field throws NumberFormatException, which shows an alert
                // and stores nothing.
                training.setDistance(Double.parseDouble(textDistance.getText().toString()));
                // Minutes become seconds here, so 45 is stored as 2700.
                training.setInterval(Long.parseLong(textMinutes.getText().toString()) * 60);
            } catch (NumberFormatException e) {
                AlertCaller.showOkDialog(getActivity(), getString(R.string.record_manual_missing), "", null);
                return;
            }
            // A manual record is dated when it is saved, in milliseconds.
            training.setDateTime(System.currentTimeMillis());
        }
        training.setDescription(textDescription.getText().toString());
        training.setPlace(textPlace.getText().toString());
        training.setWeather(spinnerWeather.getSelectedItemPosition());
        training.setViewLevel(spinnerPrivacy.getSelectedItemPosition());
        // A loaded record keeps its id and is updated. A new one is inserted, and its id is then
        // read with getLastTrainingId so the upload sends the stored row's id.
        if (training.getId() > 0) {
            providerUtils.updateTraining(training);
        } else {
            providerUtils.insertTraining(training);
            training.setId(providerUtils.getLastTrainingId());
        }
        // The record is stored locally before the upload starts, so a failed upload still leaves
        // it in the database.
        upload();
    }

    private void upload() {
        // The date goes in seconds, and a null or empty description or place is sent as an empty
        // string.
        MwApiTask task = new MwApiTask(getActivity(), "upload_record.php",
                "training_id", String.valueOf(training.getId()),
                "workout_type", String.valueOf(training.getWorkoutType()),
                "date_time", String.valueOf(training.getDateTime() / 1000),
                "time_diff", String.valueOf(training.getTimeDiff()),
                "distance", String.valueOf(training.getDistance()),
                "interval", String.valueOf(training.getInterval()),
                "cadence", String.valueOf(training.getCadence()),
                "description", TextUtils.isEmpty(training.getDescription()) ? "" : training.getDescription(),
                "place", TextUtils.isEmpty(training.getPlace()) ? "" : training.getPlace(),
                "weather", String.valueOf(training.getWeather()),
                "view_level", String.valueOf(training.getViewLevel()),
                "shoes_id", String.valueOf(training.getShoesId()),
                "photos", String.valueOf(training.getPhotoItems().size()));
        task.setTaskCallback(new MwApiTask.TaskCallback() {
            @Override
            public void onFinish(String data) {
                try {
                    JSONObject ret = new JSONObject(data);
                    JSONArray popups = ret.optJSONArray("popups");
                    // The null check sits in the loop condition, so a reply without popups skips
                    // straight to rating.
                    for (int i = 0; popups != null && i < popups.length(); i++) {
                        showPopup(PopupEvent.newInstance(popups.getJSONObject(i)));
                    }
                    Bundle bundle = new Bundle();
                    // A reply without record_id throws here and is only logged, so the rating step
                    // never opens.
                    bundle.putLong("record_id", ret.getLong("record_id"));
                    bundle.putLong("training_id", training.getId());
                    ((RecordEditActivity) getActivity()).changeToRating(bundle);
                } catch (JSONException e) {
                    Log.e(TAG, "upload>> " + e);
                }
            }
        });
        task.execute();
    }

    private void showPopup(PopupEvent event) {
        if (event == null)
            return;
        // The title is looked up as a string resource named popup_ plus the event number, for
        // example popup_12. When no such resource exists the lookup returns 0, and the raw event
        // number is used as the title.
        int id = getResources().getIdentifier("popup_" + event.getEventNum(), "string", getActivity().getPackageName());
        String title = id != 0 ? getString(id) : event.getEventNum();
        // The distance is divided by 1000.0 and the duration is split by 60, so 5200 and 125 show
        // as 5.2, 2 and 5.
        String message = getString(R.string.popup_message, event.getDistance() / 1000.0,
                event.getDuration() / 60, event.getDuration() % 60);
        AlertCaller.showOkDialog(getActivity(), title, message, null);
    }
}
