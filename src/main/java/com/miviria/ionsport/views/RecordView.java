/*
 * Fills an item_record row for one wall record: the user, a title line that combines title,
 * distance and likes, and a block with one line per comment. A row is inflated only when none is
 * passed, and every bind sets all of these parts, so a recycled row keeps nothing from the record
 * it showed before.
 */
package com.miviria.ionsport.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.miviria.ionsport.R;
import com.miviria.ionsport.datas.WallRecord;

/**
 * Binds one WallRecord to an item_record row, reusing a passed-in row when given: who, what, the
 * likes and the comments with their photos.
 */
public class RecordView {
    private static final String TAG = RecordView.class.getSimpleName();

    /**
     * The wall's tabs: new, local, friends, experience.
     */
    public enum RecordType {
        HOT,
        LOCATE,
        FRIEND,
        EVENT_SHARE
    }

    private final View mView;

    public RecordView(Context context, View v, WallRecord record, boolean isSelected) {
        if (v == null)
            v = LayoutInflater.from(context).inflate(R.layout.item_record, null);
        mView = v;
        ((TextView) v.findViewById(R.id.itemRecord_user)).setText(record.getUserName());
        ((TextView) v.findViewById(R.id.itemRecord_title)).setText(
                context.getString(R.string.record_title, record.getTitle(), record.getDistance(), record.getLikes()));
        // Each comment adds a message_line of sender and text, a record_photo part when it has a
        // photo, and a newline.
        StringBuilder comments = new StringBuilder();
        for (WallRecord.Comment comment : record.getComments()) {
            comments.append(context.getString(R.string.message_line, comment.getFrom(), comment.getText()));
            if (comment.getPhoto() != null)
                comments.append(" ").append(context.getString(R.string.record_photo, comment.getPhoto()));
            comments.append('\n');
        }
        TextView commentsView = v.findViewById(R.id.itemRecord_comments);
        // trim removes the newline that follows the last comment.
        commentsView.setText(comments.toString().trim());
        // Length is checked before the trim, but each comment adds at least a newline, so the view
        // is gone only when the record has no comments.
        commentsView.setVisibility(comments.length() > 0 ? View.VISIBLE : View.GONE);
        // Selection is set on every bind, so a recycled row does not keep the previous record's
        // selected state.
        v.setSelected(isSelected);
    }

    public View getView() {
        return mView;
    }
}
