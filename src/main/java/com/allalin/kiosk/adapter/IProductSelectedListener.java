/*
 * Callback through which the grid reports the tapped issue; KioskActivity opens that issue's
 * detail dialog in response.
 */
package com.allalin.kiosk.adapter;

import com.allalin.kiosk.IAP.model.Product;

public interface IProductSelectedListener {
    void itemSelected(Product product);
}
