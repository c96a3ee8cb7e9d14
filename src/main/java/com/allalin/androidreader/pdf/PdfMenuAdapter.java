/*
 * Feeds a RecyclerView with PDF menu rows, each showing an item's title in a shared text color
 * along with its selected state. Items and the listener are replaced together by setMenuItem, and
 * each setter redraws every row.
 */
package com.allalin.androidreader.pdf;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allalin.androidreader.R;

import java.util.ArrayList;
import java.util.List;

// the PDF's table of contents; tapping a "toc" row reports its title and position
public class PdfMenuAdapter extends RecyclerView.Adapter<PdfMenuAdapter.ViewHolder> {

    private Context context;
    /**
     * Zero until setForegroundColor is called, which as an Android color is fully transparent.
     */
    private int foregroundColor;
    private List<PdfMenuItem> menuItems = new ArrayList<PdfMenuItem>();
    private MenuItemSelectedListener listener;

    public PdfMenuAdapter(Context context) {
        this.context = context;
    }

    public void setForegroundColor(int color) {
        foregroundColor = color;
        notifyDataSetChanged();
    }

    public void setMenuItem(List<PdfMenuItem> items, MenuItemSelectedListener listener) {
        this.menuItems = items;
        this.listener = listener;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.pdf_menu_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final PdfMenuItem item = menuItems.get(position);
        holder.title.setText(item.getTitle());
        holder.title.setTextColor(foregroundColor);
        holder.itemView.setSelected(item.isSelected());
        // Rows are recycled, so the else branch must clear the listener and clickability that an
        // earlier "toc" binding left behind. A null kind throws NullPointerException here.
        if (item.getKind().equals("toc")) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position at tap time, because the bound position can be stale
                    // after changes; it is NO_POSITION (-1) when the row is gone. The listener
                    // field is also read at tap time, so a later setMenuItem takes effect.
                    if (listener != null) listener.menuItemSelected(item.getTitle(), holder.getAdapterPosition());
                }
            });
        } else {
            holder.itemView.setOnClickListener(null);
            holder.itemView.setClickable(false);
        }
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.pdfMenuTitle);
        }
    }

    public interface MenuItemSelectedListener {
        void menuItemSelected(String menuItem, int position);
    }
}
