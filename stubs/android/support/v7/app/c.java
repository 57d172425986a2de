// Stand-in for the support library's alert dialog (obfuscated as android.support.v7.app.c): builds a framework android.app.AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * The alert dialog whose builder, {@link a}, the activity uses.
 */
public class c {

    /**
     * The builder's settings; the field names are those the callers use.
     */
    public static class Params {
        /** The context the dialog is built in. */
        public Context a;
        /** The title. */
        public CharSequence f;
        /** The negative button's text (no negative button when null). */
        public CharSequence l;
        /** The negative button's listener. */
        public DialogInterface.OnClickListener n;

        CharSequence message;
        View view;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnCancelListener cancelListener;
    }

    /**
     * Builder: each setter returns the builder, {@link #a()} creates the dialog.
     */
    public static class a {
        public final Params a = new Params();

        public a(Context context) {
            a.a = context;
        }

        /** Sets the message. */
        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** Sets the positive (OK) button's listener. */
        public a a(DialogInterface.OnClickListener listener) {
            a.positiveListener = listener;
            return this;
        }

        /** Sets the content view. */
        public a a(View view) {
            a.view = view;
            return this;
        }

        /** Sets the listener called when the dialog is cancelled. */
        public a a(DialogInterface.OnCancelListener listener) {
            a.cancelListener = listener;
            return this;
        }

        /** Creates the dialog; the buttons pass the framework's {@code which} to their listeners. */
        public Dialog a() {
            AlertDialog.Builder builder = new AlertDialog.Builder(a.a);
            if (a.f != null) {
                builder.setTitle(a.f);
            }
            if (a.message != null) {
                builder.setMessage(a.message);
            }
            if (a.view != null) {
                builder.setView(a.view);
            }
            builder.setPositiveButton(android.R.string.ok, a.positiveListener);
            if (a.l != null) {
                builder.setNegativeButton(a.l, a.n);
            }
            if (a.cancelListener != null) {
                builder.setOnCancelListener(a.cancelListener);
            }
            return builder.create();
        }
    }
}
