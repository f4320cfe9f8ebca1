/*
 * Shows the messages of one channel and order, and sends new ones. Both the initial load and each
 * send go through request, which always adds the channel and order ids. Every reply is treated as
 * the full message list and rebuilds the list view.
 */
package com.miviria.ionsport.frgs;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.miviria.ionsport.R;
import com.miviria.ionsport.datas.MyMessageChannel;
import com.miviria.ionsport.frgs.utils.MwApiTask;
import com.miviria.ionsport.frgs.utils.MWFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A channel's messages about an order, and a box to send one.
 */
public class MessageFragment extends MWFragment {
    private static final String TAG = "MessageFragment";

    /**
     * This must be set through newInstance, because the title and every request read it.
     */
    private MyMessageChannel mChannel;
    private ArrayAdapter<String> adapter;

    public static MessageFragment newInstance(MyMessageChannel channel) {
        MessageFragment fragment = new MessageFragment();
        fragment.mChannel = channel;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_message, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.messageFrag_title)).setText(mChannel.getChannelName());
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        ((ListView) view.findViewById(R.id.messageFrag_list)).setAdapter(adapter);
        final EditText text = view.findViewById(R.id.messageFrag_text);
        view.findViewById(R.id.messageFrag_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty box is ignored, so text made only of spaces is still sent.
                if (TextUtils.isEmpty(text.getText()))
                    return;
                request("send_message.php", "text", text.getText().toString());
                // The box clears as soon as the request starts, before the server answers.
                text.setText("");
            }
        });
        request("get_messages.php");
    }

    /**
     * Both apis answer with the channel's messages.
     */
    private void request(String api, String... more) {
        // The parameters alternate name and value. For example, a send for channel 7 gives
        // channel_id, 7, order_id, the order id, text, and the message text.
        String[] params = {"channel_id", String.valueOf(mChannel.getChannelId()), "order_id", mChannel.getOrderId()};
        String[] all = new String[params.length + more.length];
        System.arraycopy(params, 0, all, 0, params.length);
        System.arraycopy(more, 0, all, params.length, more.length);
        MwApiTask task = new MwApiTask(getActivity(), api, all);
        task.setTaskCallback(new MwApiTask.TaskCallback() {
            @Override
            public void onFinish(String data) {
                try {
                    JSONArray messages = new JSONArray(data);
                    // The clear happens only after the reply has parsed as an array, so a
                    // malformed reply keeps the old list. An entry without "from" or "text" stops
                    // the loop and leaves a partial list.
                    adapter.clear();
                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject m = messages.getJSONObject(i);
                        adapter.add(getString(R.string.message_line, m.getString("from"), m.getString("text")));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "messages>> " + e);
                }
            }
        });
        task.execute();
    }
}
