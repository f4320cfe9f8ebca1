/*
 * Shows a user's mall orders as cards, each with its number, date, first purchased item, a count
 * of the other items, the total and a status line. When the order has a return timeline, the
 * status line is replaced by a four-column timeline. The card and its buttons move to other
 * screens through the hosting MWMainActivity: order detail, return request or a new message
 * thread. Cancelling goes from confirmCancel's dialog to cancelOrder, which runs a
 * CancelOrderTask. When the task finishes, a result dialog is posted to the main thread and a
 * local ACTION_REFRESH_ORDER_LIST broadcast is sent.
 */
package com.miviria.ionsport.datas;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miviria.ionsport.MWMainActivity;
import com.miviria.ionsport.R;
import com.miviria.ionsport.frgs.DialogFragmentCancelOrder;
import com.miviria.ionsport.frgs.utils.AlertCaller;
import com.miviria.ionsport.frgs.utils.CancelOrderTask;
import com.miviria.ionsport.frgs.utils.FragUtils;
import com.miviria.ionsport.utils.consts.Consts;
import com.miviria.ionsport.utils.prefs.MwPref;

import java.util.ArrayList;

public class AdapterMallOrder extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = AdapterMallOrder.class.getSimpleName();
    private Context mContext;
    private MwPref mwPref;

    private ArrayList<MallOrder> mallOrders;
    private LayoutInflater mInflater;

    private AdapterReturnTimeLine adapterReturnTimeLine;

    public AdapterMallOrder(Context context, ArrayList<MallOrder> data) {
        this.mContext = context;
        // The context must be an MWMainActivity, since the cast is needed here and again for every
        // navigation and for the dialog's fragment manager.
        this.mwPref = ((MWMainActivity) mContext).getPref();
        this.mallOrders = data;
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same order card, so no view type is checked.
        View v = mInflater.inflate(R.layout.item_recycle_order, parent, false);
        return new OrderViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof OrderViewHolder) {
            final OrderViewHolder viewHolder = (OrderViewHolder) holder;

            final MallOrder order = mallOrders.get(position);
            final long orderId = order.getId();
            String dateCreate = order.getDateCreate();
            long paymentTotal = order.getPaymentTotal();
            final ArrayList<MallPurchaseItem> purchaseItems = order.getPurchaseItems();

            viewHolder.textViewId.setText(String.format(mContext.getString(R.string.order_number), orderId));
            viewHolder.textViewDateCreate.setText(Consts.parseDateWithoutT(dateCreate));

            // The list must hold at least one item, because the first one is read with no size
            // check to fill the summary line.
            MallPurchaseItem purchaseItem = purchaseItems.get(0);
            int itemNumber = purchaseItems.size();
            String firstItemName = purchaseItem.getName();
            long firstItemPrice = purchaseItem.getSubTotal();
            viewHolder.textViewFirstItemName.setText(firstItemName);
            // The subtotal is shown as the raw long after a fixed "NT " prefix, with no grouping
            // or decimals.
            viewHolder.textViewFirstItemPrice.setText("NT " + firstItemPrice);

            // The count excludes the item already shown. With 3 items the text gets 2, and with 1
            // item it gets 0, but then the frame below stays hidden.
            viewHolder.textViewLessNumber.setText(String.format(
                    mContext.getString(R.string.number_of_less_items), (itemNumber - 1)));
            viewHolder.textViewLessNumber.setVisibility(View.VISIBLE);

            // The frame is hidden first so that a recycled card from a multi-item order does not
            // stay visible for a single-item one.
            viewHolder.layoutLessFrame.setVisibility(View.GONE);
            if (itemNumber > 1)
                viewHolder.layoutLessFrame.setVisibility(View.VISIBLE);

            viewHolder.textViewTotalItem.setText(String.format(
                    mContext.getString(R.string.number_of_order_items), itemNumber));

            viewHolder.textViewOrderAmount.setText(String.format(
                    mContext.getString(R.string.order_total_amount), paymentTotal));

            // An order with a return timeline shows a fixed return-application status and a
            // four-column grid of its steps. Otherwise the grid is hidden and the status text
            // comes from the order's status code.
            if (order.getReturnTimeLine() != null) {
                viewHolder.recyclerViewTimeLine.setVisibility(View.VISIBLE);
                viewHolder.textViewStatus.setText(mContext.getString(R.string.item_application_for_return));

                GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 4);
                viewHolder.recyclerViewTimeLine.setLayoutManager(gridLayoutManager);
                viewHolder.recyclerViewTimeLine.setHasFixedSize(true);
                adapterReturnTimeLine = new AdapterReturnTimeLine(mContext, order.getReturnTimeLine().getTimeLines());
                viewHolder.recyclerViewTimeLine.setAdapter(adapterReturnTimeLine);
            } else {
                viewHolder.recyclerViewTimeLine.setVisibility(View.GONE);
                String status = Consts.processOrderStatus(mContext, order.getStatus());
                viewHolder.textViewStatus.setText(status);
            }

            // The detail screen receives the id as a String, while the return screen below
            // receives the long orderId.
            final String order_id = String.valueOf(orderId);
            viewHolder.layoutFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MWMainActivity) mContext).replaceFragment(
                            FragUtils.FragID.MALL_ORDER_DETAIL, false, true, order_id);
                }
            });

            viewHolder.textViewCancelOrder.setVisibility(View.GONE);
            // Cancel is offered only for the status "pending" or "processing" and only if the
            // order is not flagged non-cancelable. TextUtils.equals treats a null status as a
            // mismatch, so a null status keeps the button hidden.
            if ((TextUtils.equals(order.getStatus(), "pending") ||
                    TextUtils.equals(order.getStatus(), "processing"))
                    && !order.isNonCancelable()) {
                viewHolder.textViewCancelOrder.setVisibility(View.VISIBLE);
            }
            // The listener is attached even when the button is hidden, and a GONE view receives no
            // clicks.
            viewHolder.textViewCancelOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmCancel(viewHolder, orderId);
                }
            });

            viewHolder.textViewReturnable.setVisibility(View.GONE);
            // The returnable button's visibility follows the order's flag alone, independent of
            // its status.
            if (order.isOrderReturnable()) {
                viewHolder.textViewReturnable.setVisibility(View.VISIBLE);
            }
            viewHolder.textViewReturnable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MWMainActivity) mContext).replaceFragment(FragUtils.FragID.RETURN_ORDER,
                            false, true, orderId);
                }
            });

            viewHolder.textViewContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The message screen gets a channel with this fixed id, channel type 0, the
                    // app name as its title and the order id as a String.
                    MyMessageChannel myMessageChannel = new MyMessageChannel(716439L);
                    myMessageChannel.setChannelName(mContext.getString(R.string.app_name));
                    myMessageChannel.setChannelType(0L);
                    myMessageChannel.setOrderId(String.valueOf(orderId));
                    ((MWMainActivity) mContext).replaceFragment(FragUtils.FragID.MESSAGE_NEW,
                            false, true, myMessageChannel);
                }
            });
        }
    }

    /**
     * Shows the cancel-reason dialog on a new fragment transaction. Only onConfirm acts, so
     * dismissing through onCancel leaves the order and its button unchanged.
     */
    private void confirmCancel(final OrderViewHolder holder, final long orderId) {
        FragmentTransaction fragmentTransaction = ((MWMainActivity) mContext).getSupportFragmentManager().beginTransaction();
        DialogFragmentCancelOrder cancelOrder = new DialogFragmentCancelOrder();
        cancelOrder.setContext(mContext);
        cancelOrder.setDialogListener(new DialogFragmentCancelOrder.DialogListener() {
            @Override
            public void onConfirm(String reason) {
                // The button is hidden before the task starts, so the same order cannot be
                // submitted again from this card while the request runs.
                holder.textViewCancelOrder.setVisibility(View.GONE);
                cancelOrder(orderId, reason);
            }

            @Override
            public void onCancel() {
            }
        });
        cancelOrder.show(fragmentTransaction, "DialogFragmentCancelOrder");
    }

    /**
     * Runs the cancel request with the reason from the dialog. The title of the result dialog is
     * chosen from the boolean the task reports.
     */
    private void cancelOrder(long orderId, String reason) {
        CancelOrderTask cancelOrderTask = new CancelOrderTask(mContext, orderId, reason);
        cancelOrderTask.setTaskCallback(new CancelOrderTask.TaskCallback() {
            @Override
            public void onFinish(boolean result) {
                String title;
                if (result) {
                    title = mContext.getString(R.string.cancel_order_successful);
                } else {
                    title = mContext.getString(R.string.cancel_order_failed);
                }

                // The dialog is posted to the main looper, so it is shown on the UI thread
                // whichever thread onFinish runs on.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        AlertCaller.showOkDialog(mContext, title, "", null);
                    }
                });

                // The refresh broadcast is sent whether the cancel succeeded or failed, so
                // listeners reload the list in both cases.
                Intent intent = new Intent();
                intent.setAction("ACTION_REFRESH_ORDER_LIST");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
        });
        cancelOrderTask.execute();
    }

    @Override
    public int getItemCount() {
        return mallOrders != null ? mallOrders.size() : 0;
    }

    /**
     * Holds the card's views, each looked up once per inflated layout, so every bind only sets
     * text, visibility and listeners.
     */
    public class OrderViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout layoutFrame;
        private TextView textViewId;
        private TextView textViewDateCreate;
        private TextView textViewFirstItemName;
        private TextView textViewFirstItemPrice;
        private LinearLayout layoutLessFrame;
        private TextView textViewLessNumber;
        private TextView textViewTotalItem;
        private TextView textViewOrderAmount;
        private TextView textViewStatus;
        private TextView textViewContact;
        private TextView textViewCancelOrder;
        private TextView textViewReturnable;
        private RecyclerView recyclerViewTimeLine;

        public OrderViewHolder(View view) {
            super(view);

            layoutFrame = view.findViewById(R.id.itemRecycleOrder_frame);
            textViewId = view.findViewById(R.id.itemRecycleOrder_id);
            textViewDateCreate = view.findViewById(R.id.itemRecycleOrder_dateCreate);
            textViewFirstItemName = view.findViewById(R.id.itemRecycleOrder_firstItemName);
            textViewFirstItemPrice = view.findViewById(R.id.itemRecycleOrder_firstItemPrice);
            layoutLessFrame = view.findViewById(R.id.itemRecycleOrder_lessFrame);
            textViewLessNumber = view.findViewById(R.id.itemRecycleOrder_lessItemNumber);
            textViewTotalItem = view.findViewById(R.id.itemRecycleOrder_totalItem);
            textViewOrderAmount = view.findViewById(R.id.itemRecycleOrder_orderAmount);
            textViewStatus = view.findViewById(R.id.itemRecycleOrder_status);
            textViewContact = view.findViewById(R.id.itemRecycleOrder_contact);
            textViewCancelOrder = view.findViewById(R.id.itemRecycleOrder_cancelOrder);
            textViewReturnable = view.findViewById(R.id.itemRecycleOrder_returnable);
            recyclerViewTimeLine = view.findViewById(R.id.itemRecycleOrder_returnTimeLine);
        }
    }

    /**
     * Unlike the group adapter, this method creates its own list when none exists. data must not
     * be null, because addAll on null throws NullPointerException.
     */
    public void add(ArrayList<MallOrder> data, boolean isClearPrevious) {
        if (mallOrders == null) {
            mallOrders = new ArrayList<>();
        }
        if (isClearPrevious)
            mallOrders.clear();

        mallOrders.addAll(data);

        // Every card is rebound, because no range of changed items is reported.
        notifyDataSetChanged();
    }
}
