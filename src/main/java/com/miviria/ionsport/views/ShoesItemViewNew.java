/*
 * Builds or rebinds one row of a shoe list from a Shoes record. The constructor either inflates a
 * fresh row and keeps its child views in a ViewHolder stored as the view's tag, or reads that
 * holder back from a recycled view. Both paths then run initViews, which picks the header style
 * from the shoe's header type and fills the name, distance and age texts through three private
 * formatters. A click on the content area passes the bound Shoes to the listener given to
 * setShoesItemListener.
 */
package com.miviria.ionsport.views;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miviria.ionsport.MWMainActivity;
import com.miviria.ionsport.R;
import com.miviria.ionsport.datas.Shoes;
import com.miviria.ionsport.utils.MwTextView;
import com.miviria.ionsport.utils.prefs.MwPref;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ShoesItemViewNew {
    private static final String TAG = ShoesItemViewNew.class.getSimpleName();
    private static final Boolean DEBUG = true;

    private Context mContext;
    private RelativeLayout parentLayout;
    private Shoes mShoes;
    /**
     * Read from the user preferences once, at construction. The value 2 selects miles in
     * getDistance; any other value selects kilometres.
     */
    private int unitType;
    private MwPref mwPref;

    private ViewHolder viewHolder;

    private ShoesItemListener listener = null;

    public interface ShoesItemListener {
        void onClick(Shoes shoes);
    }

    public void setShoesItemListener(ShoesItemListener listener) {
        this.listener = listener;
    }

    /**
     * The context is cast to MWMainActivity to reach its preferences, so any other context type
     * throws ClassCastException. A non-null v must be a RelativeLayout whose tag is a ViewHolder,
     * which is true of views returned by getView.
     */
    public ShoesItemViewNew(Context mContext, View v, Shoes mShoes) {
        this.mContext = mContext;
        this.mShoes = mShoes;

        mwPref = ((MWMainActivity) mContext).getPref();
        unitType = mwPref.getUserDistanceUnit();

        if(v==null){
            v = LayoutInflater.from(this.mContext).inflate(R.layout.item_shoes_view, null);
            viewHolder = new ViewHolder();
            parentLayout = (RelativeLayout)v;
            findViews();
            v.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder)v.getTag();
            parentLayout = (RelativeLayout)v;
        }

        initViews();
    }
    
    public View getView(){
        return parentLayout;
    }

    void findViews() {
        viewHolder.layoutHeader = (LinearLayout)parentLayout.findViewById(R.id.itemShoesView_header);
        viewHolder.headerText = (TextView)parentLayout.findViewById(R.id.itemShoesView_headerText);
        viewHolder.layoutContent = (LinearLayout)parentLayout.findViewById(R.id.itemShoesView_content);
        viewHolder.layoutDetail = (LinearLayout)parentLayout.findViewById(R.id.itemShoesView_detail);
        viewHolder.shoesDefaultImage = (ImageView)parentLayout.findViewById(R.id.itemShoesView_image);
        viewHolder.textViewShoesName = (TextView)parentLayout.findViewById(R.id.itemShoesView_name);
        viewHolder.textViewValue = (MwTextView)parentLayout.findViewById(R.id.itemShoesView_value);
        viewHolder.textViewUseTime = (TextView)parentLayout.findViewById(R.id.itemShoesView_useTime);
    }

    /**
     * Every visibility is reset first because a recycled row can still carry the header or image
     * state of the shoe it showed before. The click listener is replaced on each bind so that it
     * reports the shoe shown now.
     */
    void initViews() {
        viewHolder.layoutContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null){
                    listener.onClick(mShoes);
                }
            }
        });

        viewHolder.layoutHeader.setVisibility(View.GONE);
        viewHolder.shoesDefaultImage.setVisibility(View.GONE);
        viewHolder.layoutContent.setVisibility(View.VISIBLE);
        viewHolder.layoutDetail.setVisibility(View.VISIBLE);

        // A header type of -1 shows no header. Types 1 and 2 show a section title over a normal
        // row. Any other value shows the default title and the image, and hides the detail block.
        int headerType = mShoes.getHeaderType();
        if(headerType!=-1){
            viewHolder.layoutHeader.setVisibility(View.VISIBLE);
            switch(headerType){
                case 1:
                    viewHolder.headerText.setText(mContext.getString(R.string.tab_shoes_active));
                    break;

                case 2:
                    viewHolder.headerText.setText(mContext.getString(R.string.tab_shoes_retired));
                    break;

                default:
                    viewHolder.shoesDefaultImage.setVisibility(View.VISIBLE);
                    viewHolder.layoutDetail.setVisibility(View.GONE);
                    viewHolder.headerText.setText(mContext.getString(R.string.tab_shoes_default));
                    break;
            }
        }

        viewHolder.textViewShoesName.setText(getName());
        viewHolder.textViewValue.setText(getDistance());
        viewHolder.textViewUseTime.setText(getUseTime());
    }

    /**
     * Type 3 rows show the shoe's own name. All other rows use the model's brand and model name,
     * so they need a non-null model.
     */
    private String getName(){
        String result;
        if(mShoes.getHeaderType()==3){
            result = mShoes.getName();
        }else{
            result = mShoes.getModel().getBrandName() + " " + mShoes.getModel().getName();
        }
        return result;
    }

    /**
     * A missing, empty or unparsable total counts as 0 and shows as "0.0km". The total is taken as
     * kilometres, so 10 shows as "10.0km", or in miles 10 × 0.621371192 = 6.21, which formats as
     * "6.2mi".
     */
    private String getDistance(){
        String result = "";
        double dist;
        DecimalFormat df = new DecimalFormat("0.0");

        if(mShoes.getTotalDist() == null || TextUtils.isEmpty(mShoes.getTotalDist())) {
            dist = 0;
        }else {
            try {
                dist = Double.parseDouble(mShoes.getTotalDist());
            }catch(NumberFormatException e){
                e.printStackTrace();
                dist = 0;
            }
        }

        // 2 = miles
        if(unitType==2){
            result = df.format(dist*0.621371192) + "mi";
        }else{
            result = df.format(dist) + "km";
        }

        return result;
    }

    /**
     * Returns the time since the owner date as localized parts, or an empty string when getOwnDate
     * is null. A month difference of -2 becomes 10 months, with one year taken off.
     */
    private String getUseTime(){
        String useTime = "";

        if(mShoes.getOwnDate()!=null) {
            Calendar c1 = new GregorianCalendar();
            c1.setTime(mShoes.getOwnerDate());
            Calendar c2 = new GregorianCalendar();
            c2.setTime(new Date());
            int year = c2.get(Calendar.YEAR) - c1.get(Calendar.YEAR);
            int month = c2.get(Calendar.MONTH) - c1.get(Calendar.MONTH);
            if (month < 0) {
                month += 12;
                year -= 1;
            }
            // A negative day difference borrows a month counted as 31 days. For example, from the
            // 20th to the 5th gives -15, which becomes 16. A month taken from 0 borrows a year.
            int day = c2.get(Calendar.DAY_OF_MONTH) - c1.get(Calendar.DAY_OF_MONTH);
            if(day < 0){
                day += 31;
                month -= 1;
                if (month < 0) {
                    month += 12;
                    year -= 1;
                }
            }

            // From one full year up, only years and months are shown and days are dropped. Under a
            // year, months and days are shown.
            if (year >= 1) {
                useTime = String.valueOf(year) + mContext.getString(R.string.year);
                if(month >= 1){
                    useTime += String.valueOf(month) + mContext.getString(R.string.months);
                }
            } else {
                if(month >= 1) {
                    useTime = String.valueOf(month) + mContext.getString(R.string.months);
                }
                if(day >= 1) {
                    useTime += String.valueOf(day) + mContext.getString(R.string.day);
                }
            }

            // When every part is zero, the shoe shows one day instead of an empty label.
            if(useTime.isEmpty()){
                useTime = "1" + mContext.getResources().getString(R.string.day);
            }
        }
        return useTime;
    }

    class ViewHolder {
        LinearLayout layoutHeader;
        TextView headerText;
        LinearLayout layoutContent;
        LinearLayout layoutDetail;
        ImageView shoesDefaultImage;
        TextView textViewShoesName, textViewUseTime;
        MwTextView textViewValue;
    }
}
