/*
 * Shows a dialog that the user cannot cancel, whose two text views are filled from the
 * constructor's title and subtitle once the dialog builds its content.
 */
package com.garvinor.sportstoto;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

/**
 * A dialog on custom_loading with a title and a subtitle, shown while a request runs.
 */
public class LoadingDialog extends Dialog {
    private final String title;
    private final String subtitle;

    public LoadingDialog(Context context, String title, String subtitle) {
        super(context);
        this.title = title;
        this.subtitle = subtitle;
        // Back presses and outside taps do not dismiss it, so the caller must dismiss it.
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_loading);
        ((TextView) findViewById(R.id.loadingMessage)).setText(title);
        ((TextView) findViewById(R.id.loadingSubtitle)).setText(subtitle);
    }
}
