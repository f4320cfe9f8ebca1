/*
 * Offers convenience-store shipping methods in a spinner and shows the chosen store below it.
 * initViews inserts a prompt entry at index 0 of the list it is given, which changes the caller's
 * list. Picking any later entry sends the host app a command to open a store-choosing web page for
 * that method. updateByShippingHistory copies a saved store into the order's store fields and
 * selects the matching method while popupWeb is false, so that selection opens no page. The
 * selection callback then sets the flag back.
 */
package com.miviria.ionsport.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.miviria.ionsport.R;
import com.miviria.ionsport.datas.AdapterSpinnerCvstype;
import com.miviria.ionsport.datas.CvsType;
import com.miviria.ionsport.datas.MallOrderInfo;
import com.miviria.ionsport.datas.ShippingStore;
import com.miviria.ionsport.utils.UtilsMgr;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SpinnerViewCvsType extends RelativeLayout {
    private static final String TAG = SpinnerViewCvsType.class.getSimpleName();

    private Context mContext;
    private MallOrderInfo orderInfo;

    private TextView textViewTitle;
    private Spinner spinner;

    private LinearLayout layoutSub;
    private TextView textViewCvsInfo;

    private ArrayList<CvsType> mList;
    private AdapterSpinnerCvstype adapterSpinnerCvstype;

    /**
     * True means a selection should open the store page. It is false only between
     * updateByShippingHistory and the next selection callback.
     */
    private boolean popupWeb = true;

    public SpinnerViewCvsType(Context context, AttributeSet attrs, MallOrderInfo info, ArrayList<CvsType> list) {
        super(context, attrs);
        inflate(getContext(), R.layout.spinner_view_payment, this);

        mContext = context;
        orderInfo = info;
        mList = list;

        findViews();
        initViews();
    }

    private void findViews() {
        textViewTitle = (TextView)findViewById(R.id.viewSpinnerPayment_title);
        spinner = (Spinner) findViewById(R.id.viewSpinnerPayment_item);

        layoutSub = (LinearLayout)findViewById(R.id.viewSpinnerPayment_sub);
        textViewCvsInfo = (TextView)findViewById(R.id.viewSpinnerPayment_subContent);
    }

    private void initViews() {
        textViewTitle.setText(mContext.getString(R.string.item_cvs_method));

        //insert first fake item
        CvsType fakeItem = new CvsType();
        fakeItem.setTitle(mContext.getString(R.string.item_cvs_method));
        // With the prompt at position 0, spinner positions match indices in mList.
        mList.add(0, fakeItem);

        adapterSpinnerCvstype = new AdapterSpinnerCvstype(mContext, mList);
        spinner.setAdapter(adapterSpinnerCvstype);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the prompt, so only a real method recolors the text and may open
                // the page.
                if(position > 0) {
                    ((TextView) parent.getChildAt(0)).setTextColor(Color.BLACK);
                    updateCvstype(position);
                }

                // The flag resets after every callback, including one for the prompt, so only the
                // one selection made by updateByShippingHistory is skipped.
                if(popupWeb==false){
                    popupWeb = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Goes back to the prompt and hides the store line. Selecting position 0 opens no page.
     */
    public void resetCvsType() {
        spinner.setSelection(0);
        showCvsReturn("");
    }

    private void updateCvstype(int idx){
        if(mList!=null && popupWeb) {
            CvsType item = mList.get(idx);

            if (item != null) {
                Gson gson = new Gson();
                Log.e(TAG, "updateCvstype " + gson.toJson(item));
                chooseCvsType(item.getMethod());
            }
        }
    }

    /**
     * An empty store ID selects the prompt without animation and leaves the order info and the
     * store line unchanged.
     */
    public void updateByShippingHistory(ShippingStore shipStore) {
        if("".equals(shipStore.getStoreId())){
            spinner.setSelection(0, false);
            return;
        }

        orderInfo.setCvs_store_id(shipStore.getStoreId());
        orderInfo.setCvs_store_name(shipStore.getStoreName());
        orderInfo.setCvs_store_addr(shipStore.getStoreAddress());
        orderInfo.setCvs_store_phone(shipStore.getStorePhone());
        orderInfo.setCvs_subtype(shipStore.getStoreType());

        showCvsReturn(shipStore.getStoreName() +", "+ shipStore.getStoreAddress());
        popupWeb = false;
        int shownIdx = spinner.getSelectedItemPosition();
        // The method title is chosen by a marker in the store type. A type without that marker
        // maps to the other title.
        if(shipStore.getStoreType().contains("UNIMART")){
            spinner.setSelection(getIdx("7-11"), false); //7-11
        }else{
            spinner.setSelection(getIdx("全家"), false); //全家
        }
        // A spinner that already shows that method reports no selection, so nothing would set
        // popupWeb back.
        if(spinner.getSelectedItemPosition() == shownIdx){
            popupWeb = true;
        }
    }

    /**
     * Returns the last entry whose title equals method. If none matches it returns 1, the first
     * real method after the prompt.
     */
    private int getIdx(String method){
        int position = 1; //default set first item
        if (mList != null) {
            for (int i = 0; i < mList.size(); i++) {
                if(mList.get(i).getTitle().equals(method)){  //check index based on "method" value = 全家 or 7-11
                    position = i;
                }
            }
        }
        return position;
    }

    /**
     * Builds an object with cmd, url, auth and params, where params holds the nested object as a
     * JSON string. It is sent with the mwapp: prefix. A null method sends nothing, and on a
     * JSONException the trace is printed and nothing is sent.
     */
    private void chooseCvsType(String cvsType){
        if(cvsType!=null) {
            JSONObject command = new JSONObject();
            try {
                command.put("cmd", "webview");
                command.put("url", "https://www.sportsapp.example/api/wc_v1/chooseCVSStore.php"); //取得門市
                command.put("auth", "1");

                JSONObject params = new JSONObject();
                params.put("cvs", cvsType);
                command.put("params", params.toString() );

                UtilsMgr.sendMwAppCmd(mContext, "mwapp:" + command.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An empty or null message hides the store line.
     */
    public void showCvsReturn(String msg){
        if(!TextUtils.isEmpty(msg)){
            layoutSub.setVisibility(View.VISIBLE);
        }else{
            layoutSub.setVisibility(View.GONE);
        }
        textViewCvsInfo.setText(msg);
    }

    /**
     * Opens the dropdown. After initViews the list holds at least the prompt, so the size check
     * passes whenever the adapter exists.
     */
    public void letUserSelectShipMethod(){ //let user click CVS Method
        if(adapterSpinnerCvstype != null){
            if(mList != null){
                if(mList.size() > 0){
                    spinner.performClick();
                }
            }
        }
    }
}
