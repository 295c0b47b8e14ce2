package com.briveria.trafficlight;

import android.widget.AdapterView;

/**
 * The mode menu's listener type.
 */
public interface ItemSelection extends AdapterView.OnItemSelectedListener {
}
