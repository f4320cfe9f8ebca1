/*
 * Shows the privacy terms page in a WebView inside the host MWMainActivity, with a back control
 * that pops the fragment back stack and a loading view that is hidden once a page finishes.
 * initViews sets up the WebView and starts loading the bare address. onResume runs after
 * onViewCreated and then loads the same address with auth, token, user id and language query
 * parameters, which genUserTermPath builds from the preferences taken in onAttach. Links followed
 * inside the page open in the same WebView.
 */
package com.miviria.ionsport.frgs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.miviria.ionsport.MWMainActivity;
import com.miviria.ionsport.R;
import com.miviria.ionsport.connects.mwapiv1.MwBase;
import com.miviria.ionsport.datas.UserProfile;
import com.miviria.ionsport.frgs.utils.MWFragment;
import com.miviria.ionsport.utils.prefs.MwPref;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class UserTermFragment extends MWFragment {
    private static final String TAG = UserTermFragment.class.getSimpleName();

    private static final String URL = "https://www.sportportal.example/artapp/privacy_policy_app.php?";

    private Context mContext = null;
    private LinearLayout layoutBack;
    private WebView webView;
    private LinearLayout layoutLoading;
    /**
     * Set in onAttach from the host activity; genUserTermPath reads the signature, password and
     * uid from it, so it must be set before onResume runs.
     */
    MwPref mwPref = null;

    public static UserTermFragment newInstance() {
        UserTermFragment fragment = new UserTermFragment();
        return fragment;
    }

    public UserTermFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        // The cast requires the host activity to be an MWMainActivity; any other host throws
        // ClassCastException here.
        mwPref = ((MWMainActivity)getActivity()).getPref();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.frag_user_term, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findViews(view);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MWMainActivity)getActivity()).addFrag(this);
        webView.loadUrl(genUserTermPath());
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MWMainActivity)getActivity()).removeFrag(this);
    }

    @Override
    public void msgDispatch(Message msg) {

    }

    @Override
    public int msgId() {
        return 602196;
    }

    private void findViews(View view) {
        layoutBack = view.findViewById(R.id.fragUserTerm_back);
        webView = view.findViewById(R.id.fragUserTerm_webView);
        layoutLoading = view.findViewById(R.id.fragUserTerm_loading);
    }

    private void initViews() {
        layoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        layoutLoading.setVisibility(View.VISIBLE);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        // Clearing the cache and history before the first load makes each opening fetch the page
        // again instead of showing a cached copy, and leaves no earlier pages to go back to.
        webView.clearCache(true);
        webView.clearHistory();
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link here and returning true keeps navigation inside this WebView
                // instead of handing the link to another app.
                webView.loadUrl(url);

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hides the loading view shown in initViews once a page has finished; nothing
                // shows it again.
                layoutLoading.setVisibility(View.GONE);
            }
        });

        webView.loadUrl(URL);
    }

    private String genUserTermPath() {
        List<NameValuePair> list = new ArrayList<>();
        list.add(new BasicNameValuePair("auth", MwBase.getAuth()));
        list.add(new BasicNameValuePair("token", MwBase.getToken(mwPref.getSignature(), mwPref.getPassword())));
        list.add(new BasicNameValuePair("uid", mwPref.getUid()));
        int lang = UserProfile.getDefaultLanguageId();
        list.add(new BasicNameValuePair("lang", String.valueOf(lang)));

        // URLEncodedUtils.format joins the pairs with '&' and form-encodes each name and value as
        // UTF-8, so uid 42 and language 1 end the string as ...&uid=42&lang=1, and a space in a
        // value becomes '+'.
        String url = "https://www.sportportal.example/artapp/privacy_policy_app.php?" + URLEncodedUtils.format(list, "UTF-8");

        return url;
    }
}
