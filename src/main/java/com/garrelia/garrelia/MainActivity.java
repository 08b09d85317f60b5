/*
 * Hosts the page fragment and maps its page-state reports onto the action bar's up arrow, which
 * steps the reported WebView back. onPageStateChanged must run before the arrow is pressed,
 * because it stores the WebView that onOptionsItemSelected uses.
 */
package com.garrelia.garrelia;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

public class MainActivity extends Activity
        implements MainActivityFragment.OnFragmentInteractionListener {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a restore the fragment manager recreates the fragment itself, so adding one here too
        // would stack a second page.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new MainActivityFragment()).commit();
        }
    }

    @Override
    public void onPageStateChanged(WebView webView, boolean canGoBack) {
        this.webView = webView;
        getActionBar().setDisplayHomeAsUpEnabled(canGoBack);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            webView.goBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
