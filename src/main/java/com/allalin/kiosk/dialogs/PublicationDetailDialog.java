/*
 * Shows a detail dialog for one Product with title, description, tagline, file size and cover. Its
 * positive button's label and action depend on the purchase and download state. The constructor
 * tags the screen, creates a DownloadHandler with the online flag, and builds and shows the dialog
 * at once, while show only redisplays it. Both buttons route to onClick. The dialog sits in a
 * static field, so each new instance replaces the reference.
 */
package com.allalin.kiosk.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.tasks.DownloadHandler;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.R;
import com.allalin.kiosk.analytics.LocalyticsHelper;

import java.io.File;

public class PublicationDetailDialog implements DialogInterface.OnClickListener {
    public static AlertDialog alertDialog;
    private final DownloadHandler downloadHandler;
    private final Product mProduct;
    private KioskActivity mActivity;
    private boolean mIsOnline;

    public PublicationDetailDialog(KioskActivity activity, Product product, boolean isOnline) {
        mProduct = product;
        mActivity = activity;
        mIsOnline = isOnline;
        // The handler receives the same online flag that chooses between the update and read
        // labels.
        downloadHandler = new DownloadHandler(activity, isOnline);
        LocalyticsHelper.tagScreen("IssueDetails");


        initGui();
    }

    private void initGui() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        View alertLayout = inflater.inflate(R.layout.publication_detail_dialog, null);

        TextView textViewTitle = (TextView) alertLayout.findViewById(R.id.textViewPublicationTitle);
        TextView textViewDescription = (TextView) alertLayout.findViewById(R.id.textViewPublicationDetail);
        TextView textViewSizeAndDate = (TextView) alertLayout.findViewById(R.id.textViewPublicationSizeAndDate);
        ImageView imageViewCover = (ImageView) alertLayout.findViewById(R.id.imageViewPublicationCover);

        textViewTitle.setText(mProduct.getTitle());
        textViewDescription.setText(mProduct.getDescription());
        // Joins the tagline and file size with a bullet, for example "Spring issue • 12 MB".
        textViewSizeAndDate.setText(String.format("%s \u2022 %s", mProduct.getTagline(), mProduct.getFileSize()));

        File coverFile = mProduct.getCoverImageFile();
        // Without a cover file the image view keeps whatever image the layout gives it.
        if (coverFile != null) {
            Picasso.with(mActivity).load(coverFile).into(imageViewCover);
        }

        builder.setView(alertLayout);
        alertDialog = builder.create();

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getDownloadBuyText(), this);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.done), this);

        alertDialog.show();


    }

    /**
     * Chooses the positive label. A downloaded item that is not currently downloading shows update
     * when its versions differ and the app is online, and read otherwise. A free item shows
     * download. A paid item with an empty price shows the buy string with colons removed.
     * Otherwise the label is the buy string, a space and the price: a buy string "Buy:" with price
     * "2.99" gives "Buy: 2.99".
     */
    private String getDownloadBuyText() {
        // get right text (buy, buy - price, download, update or read)
        String text;

        // if the item is already downloaded
        if (mProduct.downloaded() && !DownloadHandler.isBusyDownloading(mProduct.getIdentifier())) {

            // Any difference between the two version strings counts, not only a newer one;
            // offline, the user can still read the downloaded copy.
            String serverversion = mProduct.getVersion();
            String downloadedversion = mProduct.getDownloadedPublicationVersion();

            // options for updating or reading
            if (!downloadedversion.equals(serverversion)) {
                text = mIsOnline ? mActivity.getResources().getString(R.string.update) : mActivity.getResources().getString(R.string.read);
            } else {
                text = mActivity.getResources().getString(R.string.read);
            }

        } else {
            text = mProduct.isFree() ? mActivity.getResources().getString(R.string.download) : mProduct.getPrice().equals("") ? mActivity.getResources().getString(R.string.buy).replace(":", "") : mActivity.getResources().getString(R.string.buy) + " " + mProduct.getPrice();
        }
        return text;
    }

    public void show() {
        if (alertDialog != null) {
            alertDialog.show();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // The handler decides whether to read, buy or download, mirroring the label
                // computed in getDownloadBuyText.
                downloadHandler.readBuyDownloadItem(mProduct, mActivity);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                dialog.dismiss();
                break;

        }
    }
}
