// Stand-in for the support library's Fragment (obfuscated as g): hands on to android.app.Fragment.
package android.support.v4.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Forwards android.app.Fragment lifecycle callbacks to overridable hooks that do nothing by
 * default; C holds a Host only between attach and detach.
 */
public class g extends Fragment {

    /** The fragment's host while it is attached, null otherwise. */
    public Host C;

    public final class Host {
        public void a(Intent intent) {
            startActivity(intent);
        }
    }

    public View a(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    public void a(Context context) {
    }

    public void a(Bundle savedInstanceState) {
    }

    public void q() {
    }

    public void r() {
    }

    public final Activity i() {
        return getActivity();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container);
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        C = new Host();
        a(context);
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        C = null;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a(savedInstanceState);
    }

    @Override
    public final void onResume() {
        super.onResume();
        q();
    }

    @Override
    public final void onPause() {
        super.onPause();
        r();
    }
}
