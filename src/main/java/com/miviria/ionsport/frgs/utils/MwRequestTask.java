package com.miviria.ionsport.frgs.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.miviria.ionsport.connects.mwapiv1.MwBase;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * One request to the app's server, sent off the main thread; onPostExecute gets the answer's data
 * on the main thread, or null when the request failed.
 */
public abstract class MwRequestTask extends AsyncTask<Void, Void, String> {
    private final Context mContext;
    private final String mApi;
    private final List<NameValuePair> mParams = new ArrayList<>();

    protected MwRequestTask(Context context, String api) {
        mContext = context.getApplicationContext();
        mApi = api;
    }

    protected void addParam(String name, String value) {
        mParams.add(new BasicNameValuePair(name, value));
    }

    @Override
    protected String doInBackground(Void... voids) {
        return MwBase.request(mContext, mApi, mParams);
    }
}
