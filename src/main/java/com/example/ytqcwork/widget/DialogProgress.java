/*
 * Builds a waiting dialog from an inflated layout, with an optional message set before create. The
 * dialog cannot be cancelled by the user, so whoever shows it must also dismiss it.
 */
package com.example.ytqcwork.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.ytqcwork.R;
import com.example.ytqcwork.app.YTConstants;

/**
 * Waiting dialog: an indeterminate spinner with a message. Build it with the Builder; the caller
 * shows and cancels it.
 */
public class DialogProgress {

    public static class Builder {

        private final Context context;
        private String message;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public AlertDialog create() {
            // No parent is passed because setView places the view in the dialog's own container.
            @SuppressLint("InflateParams") View view = LayoutInflater.from(context).inflate(R.layout.dialog_progress, null);
            TextView tv_message = view.findViewById(R.id.tv_message);
            // A null message keeps whatever text the layout itself defines.
            if (message != null) tv_message.setText(message);
            AlertDialog.Builder builder = new AlertDialog.Builder(context, YTConstants.DIALOG_THEME);
            builder.setView(view);
            // Back presses and outside taps do nothing, so the caller must cancel it when the work
            // ends.
            builder.setCancelable(false);
            return builder.create();
        }
    }
}
