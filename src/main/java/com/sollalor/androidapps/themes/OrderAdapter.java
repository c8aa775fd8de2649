/*
 * Supplies a list of Order objects to an Android list view, building each row from the orders_list
 * layout with up and down buttons that move a row by one place. The adapter changes the List it
 * was given, so each swap is also visible to the caller. After each swap every position is written
 * to the database, then the view is told to redraw.
 */
package com.sollalor.androidapps.themes;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class OrderAdapter extends BaseAdapter implements ListAdapter {
    private List<Order> orders;
    private Context context;
    /**
     * A value of 3 makes rows show the receiver instead of the shipper; the two-argument
     * constructor uses 0.
     */
    private int statusType;

    public OrderAdapter(Context context, List<Order> orders) {
        this.orders = orders;
        this.context = context;
        this.statusType = 0;
    }

    public OrderAdapter(Context context, List<Order> orders, int statusType) {
        this.orders = orders;
        this.context = context;
        this.statusType = statusType;
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public Object getItem(int pos) {
        return orders.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Several Order constructors leave id at 0, so item ids can repeat.
        return orders.get(pos).getId();
    }

    /**
     * Writes each order's current index as its sorting order, keyed by order_id. Swapping rows 2
     * and 3 of a five-row list therefore rewrites all five rows, not just two, and each call opens
     * a new Database.
     */
    private void updateSortingOrdersInDatabase() {
        Database db = new Database(this.context);
        for (int i = 0; i < getCount(); i++) {
            db.updateOrderSortingOrder(((Order) getItem(i)).getOrder_id(), i);
        }
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh view is inflated on every call and convertView is ignored, so the listeners
        // below always capture this call's position, and the background needs no reset.
        View view = vi.inflate(R.layout.orders_list, null);

        Order order = orders.get(position);
        int order_id = order.getOrder_id();
        String shipper_name = order.getShipper_name();
        String shipper_address = order.getShipper_address();

        // Show the receiver instead of the shipper for status type 3 and for these shippers
        if (this.statusType == 3 || shipper_name.contains("APOTEX") || shipper_name.contains("MEDICAL MART")) {
            shipper_name = order.getReceiver_name();
            shipper_address = order.getReceiver_address();
        }
        String body = shipper_name + ", " + shipper_address;
        String service = order.getService();

        RelativeLayout parentLayout = view.findViewById(R.id.parent);
        TextView txtListBody = (TextView) view.findViewById(R.id.list_order_body);
        TextView txtListId = (TextView) view.findViewById(R.id.list_order_id);
        TextView txtListTimeStamp = (TextView) view.findViewById(R.id.list_order_timestamp);
        if (order.getIs_sorted() == 1) {
            parentLayout.setBackgroundColor(Color.parseColor("#E0EAFB"));
        }
        // The length test counts name and address without the ", " separator. A 20-character name
        // and 15-character address give 35 > 33, so the first 33 characters of body plus "..." are
        // shown. A 32-character total is shown in full as 34 characters.
        txtListBody.setText((shipper_name + shipper_address).length() > 33 ? body.substring(0, 33) + "..." : body);
        txtListId.setText("" + order_id);
        // Relies on getPickup_date_ddmm, so pickup_date must be set and contain a "/".
        txtListTimeStamp.setText(order.getPickup_date_ddmm() + " " + order.getPickup_time() + " " + service);

        View buttonUp = view.findViewById(R.id.sort_up);
        View buttonDown = view.findViewById(R.id.sort_down);

        buttonUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The top row cannot move up. Otherwise the row swaps with the one above, all
                // positions are saved, and notifyDataSetChanged rebuilds rows so their listeners
                // pick up the new positions.
                if (position == 0) {
                    Toast.makeText(context, "Cannot move up, already at top position.", Toast.LENGTH_LONG).show();
                } else {
                    Order top = (Order) getItem(position - 1);
                    Order curr = (Order) getItem(position);
                    orders.set(position - 1, curr);
                    orders.set(position, top);
                    updateSortingOrdersInDatabase();
                    notifyDataSetChanged();
                }
            }
        });

        buttonDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the up button: the last row, at getCount() - 1, cannot move down.
                if (position == getCount() - 1) {
                    Toast.makeText(context, "Cannot move cown, already at bottom position.", Toast.LENGTH_LONG).show();
                } else {
                    Order bottom = (Order) getItem(position + 1);
                    Order curr = (Order) getItem(position);
                    orders.set(position + 1, curr);
                    orders.set(position, bottom);
                    updateSortingOrdersInDatabase();
                    notifyDataSetChanged();
                }
            }
        });
        return view;
    }
}
