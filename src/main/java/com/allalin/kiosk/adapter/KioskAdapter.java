package com.allalin.kiosk.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.tasks.CoverTask;
import com.allalin.kiosk.IAP.tasks.DownloadHandler;
import com.allalin.kiosk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid of products with a title, tagline or price, cover poster, and a progress bar or download
 * icon per cell.
 */
public class KioskAdapter extends ArrayAdapter<Product> implements View.OnClickListener {
    private ArrayList<Product> mProducts = new ArrayList<Product>();
    private Context mContext;
    IProductSelectedListener productSelectedListener;
    Activity mActivity;

    public static final String PROGRESS_TAG = "progress";
    public static final String DOWNLOADICON_TAG = "downloadicon";

    public KioskAdapter(Activity activity, int textViewResourceId, List<Product> publications, IProductSelectedListener productSelectedListener) {
        super(activity.getApplicationContext(), textViewResourceId, publications);
        // The list must be an ArrayList or this cast throws. The same list backs ArrayAdapter, so
        // removals here change both.
        this.mProducts = (ArrayList<Product>) publications;
        this.mContext = activity.getApplicationContext();
        this.mActivity = activity;
        this.productSelectedListener = productSelectedListener;

    }

    @Override
    public int getCount() {
        return this.mProducts.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.gridcell, null);
            holder = new ViewHolder();
            holder.bindWithView(mContext, convertView);
            // Views are looked up once per inflated cell; recycled cells reuse the holder from the
            // tag.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Product product = mProducts.get(position);

        boolean busyDownloading = DownloadHandler.isBusyDownloading(product.getIdentifier());
        // A product still downloading does not count as fully downloaded, even if files exist.
        boolean isFullyDownloaded = (product.downloaded() && !busyDownloading);

        int textColor = Util.getColorFromStringWithOpacity(PlistProperties.getStoreTextColor(), 1.0);

        holder.pubName.setText(product.getTitle());
        holder.pubName.setTextColor(textColor);
        holder.downloadIcon.setColorFilter(textColor);

        // The tags tie these views to the product identifier, e.g. "progress" + id and
        // "downloadicon" + id.
        holder.pbProgress.setTag(PROGRESS_TAG + product.getIdentifier());
        holder.downloadIcon.setTag(DOWNLOADICON_TAG + product.getIdentifier());

        holder.pbProgress.setVisibility(busyDownloading ? View.VISIBLE : View.GONE);

        holder.downloadIcon.setVisibility(busyDownloading ? View.GONE : View.VISIBLE);

        // A free product, or one with an empty price, shows only the tagline.
        if (product.isFree() || product.getPrice().equals("")) {
            holder.pubPublishDateAndStatus.setText(product.getTagline());
        } else {
            holder.pubPublishDateAndStatus.setText(product.getTagline() + " • " + product.getPrice());
        }
        holder.pubPublishDateAndStatus.setTextColor(textColor);

        // Setting the poster
        holder.poster.setImageDrawable(null);
        // The poster was just cleared, so setImageToPoster's drawable check only passes when the
        // product has no cover file. A recycled cell also stops showing the previous cover.
        setImageToPoster(holder, product);

        // These visibility writes override the one above. Whenever the price is non-empty the icon
        // ends up hidden, whatever the download state.
        if (!product.isFree() && !TextUtils.isEmpty(product.getPrice()))
            holder.downloadIcon.setVisibility(View.GONE);
        else
            holder.downloadIcon.setVisibility(isFullyDownloaded ? View.GONE : View.VISIBLE);

        if (!TextUtils.isEmpty(product.getPrice()))
            holder.downloadIcon.setVisibility(View.GONE);

        View.OnClickListener productClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                productSelectedListener.itemSelected(product);
            }
        };

        holder.poster.setOnClickListener(productClickListener);

        convertView.setOnClickListener(productClickListener);

        return convertView;
    }

    /**
     * Method to set the cover to the poster.
     * we decide which one to use given the version of the poster, and the one the user already possess.
     *
     * @param holder - the holder that keeps all the auxiliary views
     * @param p      - the product whose cover is shown
     */
    private void setImageToPoster(ViewHolder holder, Product p) {
        // With no drawable and no cover file, the cover is fetched. Otherwise the versions decide
        // between fetching and loading the local file.
        if (holder.poster.getDrawable() == null && p.getCoverImageFile() == null) {
            getCover(holder, p);//user doesnt have a cover
        } else {
            String meta_data = p.getVersionMetadata();//the version the server gave
            String downloaded_thumbnail_version = p.getDownloadedThumbnailsVersion();//the version the user has in the phone

            // The local file is loaded when the server version equals the downloaded one, or
            // nothing has been recorded locally. A null server version always fetches.
            if ((meta_data != null)
                    &&
                    ((meta_data.equals(downloaded_thumbnail_version)) || (downloaded_thumbnail_version.equals("")))
                    )
                loadCover(holder.poster, p);//just load the cover to the view
            else getCover(holder, p);// fetch the cover, then load it
        }
    }


    /**
     * This is triggered when the user clicks on a view tagged with a product.
     */
    @Override
    public void onClick(View v) {

        // Acts only on views whose tag is a Product; any other tag is ignored.
        if (productSelectedListener != null) {
            Object object = v.getTag();
            if (object instanceof Product) {
                Product p = (Product) object;
                productSelectedListener.itemSelected(p);
            }
        }
    }

    /**
     * Remove a product from the adapter
     *
     * @param product - the product that have to be removed
     * @return true if empty
     */
    public boolean removeProduct(Product product) {
        if (mProducts != null) {
            mProducts.remove(product);
            return mProducts.isEmpty();
        }
        return true;
    }


    /**
     * Get a product by its identifier.
     *
     * @param identifier - the product ID.
     * @return - the Product object, or null
     */
    public Product getProductByIdentifier(String identifier) {
        if (mProducts != null) {
            for (Product product : mProducts) {
                // Case-insensitive; the first match wins.
                if (product.getIdentifier().equalsIgnoreCase(identifier)) {
                    return product;
                }
            }
        }
        return null;
    }


    /**
     * Method to load the cover file into the poster with Picasso.
     */
    private void loadCover(ImageView iv_image, Product p) {
        // Nothing is loaded when the product has no image file.
        File coverFile = p.getCoverImageFile();
        if (coverFile != null) {
            Picasso.with(mContext)
                    .load("file://" + coverFile.toString())
                    .into(iv_image);
        }
    }


    /**
     * Method to fetch the cover with a CoverTask, and then load it.
     */
    private void getCover(ViewHolder holder, Product p) {
        // The task's fields are set in onPreExecute, which runs on the UI thread before the
        // background work. Once it finishes, the cover is loaded into this holder's poster if the
        // holder still shows this product.
        CoverTask covertask = new CoverTask() {

            @Override
            protected void onPreExecute() {
                this.mContext = KioskAdapter.this.mContext;
                this.mProduct = p;
                this.pb = holder.pbProgress;
            }

            @Override
            protected void onPostExecute(Void result) {
                // a cell recycled for another product meanwhile keeps that product's cover
                if ((PROGRESS_TAG + p.getIdentifier()).equals(holder.pbProgress.getTag())) {
                    KioskAdapter.this.loadCover(holder.poster, p);
                }
            }
        };
        // Runs on the thread pool, so several cover fetches can proceed in parallel.
        covertask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    static class ViewHolder {
        public RelativeLayout rootContainer;
        RelativeLayout posterContainer;
        TextView pubName;
        ProgressBar pbProgress;
        ImageView poster;
        TextView pubPublishDateAndStatus;
        ImageView downloadIcon;

        public void bindWithView(Context mContext, View convertView) {
            rootContainer = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutProductGridRoot);
            posterContainer = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutPosterContainer);
            pubName = (TextView) convertView.findViewById(R.id.tvPubName);
            pbProgress = (ProgressBar) convertView.findViewById(R.id.pbDownloadProgressKiosk);
            poster = (ImageView) convertView.findViewById(R.id.ivGridCell);
            pubPublishDateAndStatus = (TextView) convertView.findViewById(R.id.tvPubDateAndStatus);
            downloadIcon = (ImageView) convertView.findViewById(R.id.gridCellDownloadIcon);
        }
    }
}
