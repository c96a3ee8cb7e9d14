/*
 * Fills a list with subscription rows, each with a title, a description and a buy button. The
 * adapter is the one click handler for every buy button. Each button carries its Subscription as a
 * tag, so a tap knows which row it came from. An empty price marks a subscription as unavailable:
 * its label drops the colon and a tap shows an info dialog. A subscription with a price is handed
 * to KioskActivity.purchaseSubscription.
 */
package com.allalin.kiosk.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.allalin.kiosk.IAP.model.Subscription;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.R;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionsAdapter extends ArrayAdapter<Subscription> implements View.OnClickListener {
    ArrayList<Subscription> mSubscriptions = new ArrayList<Subscription>();
    private String TAG = SubscriptionsAdapter.class.getCanonicalName();
    KioskActivity kioskActivity;

    public SubscriptionsAdapter(KioskActivity context, int resource, int textViewResourceId, List<Subscription> objects) {
        super(context, resource, textViewResourceId, objects);
        // The list passed in must be an ArrayList, or this cast throws; it is the same list
        // ArrayAdapter holds, so a change made through either shows in both.
        mSubscriptions = (ArrayList<Subscription>) objects;
        this.kioskActivity = context;
    }

    @Override
    public int getCount() {
        return mSubscriptions.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.subscription_cell, null);

            holder.bBuy = (Button) convertView.findViewById(R.id.bBuySubscription);
            // The listener is attached only once, when the view is inflated, and reused views keep
            // it.
            holder.bBuy.setOnClickListener(this);

            holder.tvTitle = (TextView) convertView.findViewById(R.id.tvSubscriptionTitle);
            holder.tvDuration = (TextView) convertView.findViewById(R.id.tvSubscriptionDuration);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // get subscription
        Subscription s = mSubscriptions.get(position);
        holder.tvTitle.setText(s.getName());
        holder.tvDuration.setText(s.getDescription());

        // The tag is set again on every bind, so a recycled button points at the subscription now
        // shown.
        holder.bBuy.setTag(s);
        // If the buy string were "Buy:", an empty price shows "Buy" and a price of 4.99 shows
        // "Buy: 4.99".
        if (s.getPrice().equals("")) holder.bBuy.setText(kioskActivity.getResources().getString(R.string.buy).replace(":", ""));
        else {
            holder.bBuy.setText(kioskActivity.getResources().getString(R.string.buy) + " " + s.getPrice());
        }

        return convertView;
    }

    static class ViewHolder {
        Button bBuy;
        TextView tvTitle;
        TextView tvDuration;
    }

    @Override
    public void onClick(View v) {
        // The id check makes sure only taps on a buy button are handled.
        if (v.getId() == R.id.bBuySubscription) {
            Subscription s = (Subscription) v.getTag();
            // This is the same empty-price test used for the label, so a button without a price
            // never starts a purchase.
            if (s.getPrice().equals("")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(kioskActivity);
                builder.setMessage(R.string.subscription_not_available);
                // The dialog title and button text are fixed strings, not string resources.
                builder.setTitle("Info");
                builder.setCancelable(true);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();

            } else {
                // The activity carries out the purchase flow for the tapped subscription.
                kioskActivity.purchaseSubscription(s);
            }

        }

    }

}
