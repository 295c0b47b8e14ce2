/*
 * Shows box_dialog without a title bar and routes both of its buttons to onClick. The rate button
 * opens this app's store details link, but only when some activity can handle market links. Every
 * click, rate or not, then dismisses the dialog.
 */
package com.briveria.trafficlight;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * Asks the user to rate the app: the rate button opens the store page, the other one only closes.
 */
public class BoxDialog extends Dialog implements View.OnClickListener {

    /**
     * Supplies the package name and the package manager, and starts the store page; the dialog's
     * window itself is built on the separate context.
     */
    private Activity activity;

    public BoxDialog(Activity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, because the window rejects feature
        // requests once content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.box_dialog);
        findViewById(R.id.box_rate).setOnClickListener(this);
        findViewById(R.id.box_later).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.box_rate) {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity.getPackageName()));
            // startActivity would throw ActivityNotFoundException with no handler, so without a
            // store the click only closes the dialog.
            if (rateIntent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(rateIntent);
            }
        }
        dismiss();
    }
}
