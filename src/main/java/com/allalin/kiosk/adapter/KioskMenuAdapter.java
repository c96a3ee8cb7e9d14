/*
 * Adapts a list of strings into RecyclerView menu rows. Each row shows one string, and tapping it
 * reports that string to the listener. The foreground colour and listener are handed to each view
 * holder when it is created. Holders made before setForegroundColor or setMenuItem keep their
 * older values, so both setters should be called before rows are laid out.
 */
package com.allalin.kiosk.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allalin.kiosk.R;

import java.util.ArrayList;
import java.util.List;

public class KioskMenuAdapter extends RecyclerView.Adapter<KioskMenuAdapter.MenuViewHolder> {

    /**
     * Stays 0, a fully transparent colour int, until setForegroundColor is called.
     */
    private int foregroundColor;
    private List<String> menuItems = new ArrayList<>();
    private Context context;
    private MenuItemSelectedListener menuItemSelectedListener;


    public KioskMenuAdapter(Context context) {
        this.context = context;
    }

    /**
     * Accepts a colour but does nothing with it.
     */
    public void setBackgroundColor(int backgroundColor) {
        // intentionally blank
    }

    public void setForegroundColor(int foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public void setMenuItem(List<String> menuItems, MenuItemSelectedListener menuItemSelectedListener) {
        // The caller's list is kept by reference, not copied.
        this.menuItems = menuItems;
        this.menuItemSelectedListener = menuItemSelectedListener;
        notifyDataSetChanged();
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Colour and listener are fixed here per holder; later binds only change the text.
        return new MenuViewHolder(foregroundColor, menuItemSelectedListener, LayoutInflater.from(context).inflate(R.layout.menu_item_cell, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(MenuViewHolder menuViewHolder, int i) {
        String menuItemString = menuItems.get(i);
        menuViewHolder.textView.setText(menuItemString);
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    public static class MenuViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;

        public MenuViewHolder(final int foregroundColor, final MenuItemSelectedListener menuItemSelectedListener, View itemView) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports whatever text the row shows now, which follows the most recent
                    // onBindViewHolder.
                    menuItemSelectedListener.menuItemSelected(textView.getText().toString());
                }
            });

            textView = (TextView) itemView.findViewById(R.id.menuTextview);
            textView.setTextColor(foregroundColor);

            View divider = itemView.findViewById(R.id.menuDivider);
            // If applying the colour throws anything, the divider falls back to white.
            try {
                divider.setBackgroundColor(foregroundColor);
            }
            catch (Throwable t) {
                divider.setBackgroundColor(Color.WHITE);
            }
        }
    }

    public interface MenuItemSelectedListener {
        void menuItemSelected(String menuItem);
    }

}
