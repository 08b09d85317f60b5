// Stand-in for the support library's AlertDialog (obfuscated as b): its builder hands on to android.app.AlertDialog.Builder.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Each builder call passes straight to the platform's AlertDialog.Builder, and the cancelable flag
 * a.r is applied only when b() shows the dialog.
 */
public class b {

    public static class a_2 {

        /** The builder's settings. */
        public final Params a = new Params();
        private final AlertDialog.Builder builder;

        public static class Params {
            /** Whether the dialog can be cancelled. */
            public boolean r = true;
        }

        public a_2(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        public a_2 a(CharSequence title) {
            builder.setTitle(title);
            return this;
        }

        public a_2 b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        public a_2 a(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        public a_2 b(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        public AlertDialog b() {
            builder.setCancelable(a.r);
            return builder.show();
        }
    }
}
