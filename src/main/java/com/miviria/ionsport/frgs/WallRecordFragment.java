/*
 * Loads the records of the tab's type from the server into a list, lets the user pick one, and
 * posts a typed comment with an optional photo to the picked record. The list click, the composer,
 * the send action and the load callback share the selected index, the photo file and the loaded
 * records. refreshComposer redraws the target line, the photo line and the list from that state.
 * Choosing or taking a photo goes out through WallRecordEvent, whose owner hands the file back
 * through prepareLeaveComment. A post the server accepts clears the composer and reloads the list.
 */
package com.miviria.ionsport.frgs;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.miviria.ionsport.R;
import com.miviria.ionsport.datas.WallRecord;
import com.miviria.ionsport.frgs.utils.MwApiTask;
import com.miviria.ionsport.views.RecordView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * One tab of the wall: the server's records of its type, and a composer that comments on the
 * chosen record, with a photo chosen or taken through the wall.
 */
public class WallRecordFragment extends Fragment {
    private static final String TAG = WallRecordFragment.class.getSimpleName();

    /**
     * Each call passes the tab that asked for the photo.
     */
    public interface WallRecordEvent {
        void choosePhoto(WallRecordFragment which);

        void takePicture(WallRecordFragment which);
    }

    // Read by WallFragment's adapter, which hands it on to a tab restored after a recreation.
    WallRecordEvent wallRecordEvent = null;
    private final ArrayList<WallRecord> records = new ArrayList<>();
    /**
     * Index into records of the record being commented on. It starts at the first row and is
     * checked against records.size() before use, because a reload can shrink the list.
     */
    private int selected = 0;
    /**
     * The photo to attach, or null. It is set by prepareLeaveComment and cleared after an accepted
     * post.
     */
    private File photo = null;
    /**
     * These views and the adapter are all set in onViewCreated before any refresh, which is why
     * refreshComposer checks only textTarget.
     */
    private RecordAdapter adapter;
    private EditText textComment;
    private TextView textTarget, textPhoto;

    public static WallRecordFragment newInstance(RecordView.RecordType type) {
        WallRecordFragment fragment = new WallRecordFragment();
        // In the arguments, so a tab restored after a recreation keeps its type.
        Bundle args = new Bundle();
        args.putString("type", type.name());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Until an event is set, the choose and take buttons ignore clicks.
     */
    public void setupWallRecordEvent(WallRecordEvent event) {
        wallRecordEvent = event;
    }

    /**
     * Attaches the photo to the composer, with the comment when one is given.
     */
    public void prepareLeaveComment(String comment, File photoFile) {
        // If the view does not exist yet, the photo is still kept but a given comment is dropped,
        // because textComment is null.
        photo = photoFile;
        if (comment != null && textComment != null)
            textComment.setText(comment);
        refreshComposer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_wall_record, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView list = view.findViewById(R.id.wallRecord_list);
        textComment = view.findViewById(R.id.wallRecord_text);
        textTarget = view.findViewById(R.id.wallRecord_target);
        textPhoto = view.findViewById(R.id.wallRecord_photo);
        adapter = new RecordAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Selecting only moves the index; refreshComposer then redraws the target and the
                // list, so the row highlight follows the selection.
                selected = position;
                refreshComposer();
            }
        });
        view.findViewById(R.id.wallRecord_choosePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wallRecordEvent != null) wallRecordEvent.choosePhoto(WallRecordFragment.this);
            }
        });
        view.findViewById(R.id.wallRecord_takePicture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wallRecordEvent != null) wallRecordEvent.takePicture(WallRecordFragment.this);
            }
        });
        view.findViewById(R.id.wallRecord_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        // Drawn before the load, so the target is blank and the photo line matches photo until
        // records arrive.
        refreshComposer();
        load();
    }

    private void load() {
        // The type is the enum constant's name, stored in the arguments by newInstance.
        MwApiTask task = new MwApiTask(getActivity(), "get_wall_records.php", "type", getArguments().getString("type"));
        task.setTaskCallback(new MwApiTask.TaskCallback() {
            @Override
            public void onFinish(String data) {
                // Replaced rather than appended, so each load shows only the list from the latest
                // answer.
                records.clear();
                records.addAll(WallRecord.getInstances(data));
                adapter.notifyDataSetChanged();
                // The selected index is kept across a reload. For example, with selected at 2 and
                // a reload that returns two records, the target goes blank and send does nothing
                // until a row is picked.
                refreshComposer();
            }
        });
        task.execute();
    }

    private void refreshComposer() {
        // An answer may come after the tab has gone, as on a rotation.
        if (textTarget == null || !isAdded())
            return;
        // For example, with records A and B and selected at 1, the target shows the
        // wall_comment_on text with B's title; with no records it is empty.
        textTarget.setText(selected < records.size()
                ? getString(R.string.wall_comment_on, records.get(selected).getTitle()) : "");
        textPhoto.setVisibility(photo != null ? View.VISIBLE : View.GONE);
        textPhoto.setText(photo != null ? getString(R.string.record_photo, photo.getName()) : "");
        // Also redraws the list, since the adapter marks the row at selected.
        adapter.notifyDataSetChanged();
    }

    /**
     * Posts the comment, and its photo, to the chosen record; only a post the server takes clears
     * the composer.
     */
    private void send() {
        String text = textComment.getText().toString().trim();
        // Nothing is sent when the comment is blank after trimming or when no record is in range.
        // A photo is never posted on its own.
        if (TextUtils.isEmpty(text) || selected >= records.size())
            return;
        // Built as alternating names and values, then turned into the array that MwApiTask takes.
        ArrayList<String> params = new ArrayList<>();
        params.add("record_id");
        params.add(String.valueOf(records.get(selected).getId()));
        params.add("text");
        params.add(text);
        if (photo != null) {
            try {
                params.add("photo");
                // The whole file is read into memory and sent as one Base64 string with no line
                // breaks, with the file name sent alongside it.
                params.add(Base64.encodeToString(Files.readAllBytes(photo.toPath()), Base64.NO_WRAP));
                params.add("photo_name");
                params.add(photo.getName());
            } catch (IOException e) {
                Log.e(TAG, "photo>> " + e);
                return;
            }
        }
        MwApiTask task = new MwApiTask(getActivity(), "post_wall_comment.php", params.toArray(new String[0]));
        task.setTaskCallback(new MwApiTask.TaskCallback() {
            @Override
            public void onFinish(String data) {
                // Skipped once the tab is detached, since textComment then belongs to a view that
                // is gone.
                if (!isAdded())
                    return;
                textComment.setText("");
                photo = null;
                // The reload's callback calls refreshComposer, which is what hides the photo line
                // after photo is cleared above.
                load();
            }
        });
        task.execute();
    }

    /**
     * Works directly on the outer records list and selected index, not on a copy.
     */
    private class RecordAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return records.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The last argument marks the selected row; RecordView is given the recycled view to
            // reuse.
            return new RecordView(getActivity(), convertView, records.get(position), position == selected).getView();
        }
    }
}
