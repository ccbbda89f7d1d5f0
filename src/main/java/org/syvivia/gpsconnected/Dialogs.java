package org.syvivia.gpsconnected;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * The dialogs that MainActivity.updateOpenCounter shows: rate the app, buy the pro version, and
 * thanks for the pro version.
 */
public class Dialogs {

    /**
     * The store URI takes its package name from the context when the button is clicked, so it
     * follows the package the app runs under.
     */
    public static void rateApp(final Context context) {
        final AlertDialog.Builder builder = closableDialog(context, R.string.rate_title, R.string.rate_text);
        builder.setNeutralButton(R.string.rate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Opens the store listing for this app.
                Uri marketUri = Uri.parse("market://details?id=" + context.getPackageName());
                context.startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
            }
        });
        builder.create().show();
    }

    /**
     * Same shape as rateApp, but the target package id is fixed in the string rather than read
     * from the context.
     */
    public static void buyPro(final Context context) {
        final AlertDialog.Builder builder = closableDialog(context, R.string.buy_pro_title, R.string.about_text_buy_pro);
        builder.setNeutralButton(R.string.buy, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Uri marketUri = Uri.parse("market://details?id=org.syvivia.gpsconnectedpro");
                context.startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
            }
        });
        builder.create().show();
    }

    /**
     * With no extra button, Close or cancelling are the only ways out.
     */
    public static void thanksBuyPro(Context context) {
        closableDialog(context, R.string.thanks_title, R.string.thanks_text).create().show();
    }

    /** A cancelable dialog with the given title and message and a Close button. */
    private static AlertDialog.Builder closableDialog(Context context, int titleId, int messageId) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleId);
        builder.setMessage(context.getString(messageId));
        // Cancelable lets the back key dismiss the dialog; the Close button also calls cancel, so
        // both paths end the dialog the same way.
        builder.setCancelable(true);
        builder.setPositiveButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        // The builder is returned unbuilt so callers can add buttons before calling create().
        return builder;
    }
}
