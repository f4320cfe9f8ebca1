package com.miviria.ionsport.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miviria.ionsport.MWMainActivity;
import com.miviria.ionsport.R;
import com.miviria.ionsport.datas.AdapterSlideBanner;
import com.miviria.ionsport.datas.SlideBanner;

import java.util.ArrayList;

/**
 * Horizontal banner list that advances one item every 2000 ms on the activity's UI handler.
 */
public class SlideBannerView extends RelativeLayout {
    private static final String TAG = "SlideBanner";

    private Context mContext;
    private RecyclerView recyclerView;
    private LinearLayoutManager recyclerViewLayoutManager;

    private ArrayList<SlideBanner> mList;
    private AdapterSlideBanner adapterSlideBanner;

    private Handler handlerScroll;
    private int scrollPosition = 0;
    private boolean isUserScroll = false;
    /**
     * The runnable reposts itself on every run, so it keeps going until the view is detached.
     * While a scroll is in progress it only reschedules and does not move.
     */
    private Runnable runnableScroll = new Runnable() {
        @Override
        public void run() {
            if(!isUserScroll) {
                scrollPosition+=1;
                recyclerView.smoothScrollToPosition(scrollPosition);
            }
            if(handlerScroll!=null){
                handlerScroll.postDelayed(this, 2000);
            }
        }
    };

    public SlideBannerView(Context context, AttributeSet attrs, ArrayList<SlideBanner> mList) {
        super(context, attrs);
        inflate(context, R.layout.view_slide_banner, this);
        mContext = context;
        this.mList = mList;

        // The context must be an MWMainActivity. A null handler means the banner never
        // auto-advances.
        handlerScroll = ((MWMainActivity)mContext).getUIHandler();

        findViews();
        initViews();
    }

    private void findViews() {
        recyclerView = (RecyclerView)findViewById(R.id.viewSlideBanner_list);
    }

    private void initViews() {
        recyclerView.setHasFixedSize(true);

        adapterSlideBanner = new AdapterSlideBanner(mContext, mList);
        recyclerViewLayoutManager = new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);
        recyclerView.setAdapter(adapterSlideBanner);
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any scroll state change, including one started by smoothScrollToPosition itself,
                // pauses auto-advance until the list is idle again.
                isUserScroll = true;

                if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int firstItem = recyclerViewLayoutManager.findFirstVisibleItemPosition();
                    // After a scroll ends elsewhere, the target becomes the first visible item. For
                    // example, if item 4 is first visible, the target is set to 4, and the next run
                    // increments before scrolling, so it scrolls to 5.
                    if(firstItem!=scrollPosition) {
                        scrollPosition = firstItem;
                    }
                    isUserScroll = false;
                }
            }
        });

        if(handlerScroll!=null)
            handlerScroll.postDelayed(runnableScroll, 2000);
    }

    /**
     * A banner taken off the screen stops advancing, so the handler no longer holds it.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(handlerScroll!=null)
            handlerScroll.removeCallbacks(runnableScroll);
    }
}
