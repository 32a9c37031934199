/*
 * Shows the app's online instructions page in a WebView with JavaScript enabled, and reports load
 * errors as a long toast. An optional "jumptopage" argument is appended to the URL as a query
 * parameter.
 */
package com.welvanex.fenvomex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

public class FragInstructions extends STFragment {
  public FragmentActivity context;

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    context = getActivity();
    setTitle(getString(R.string.app_name));
    final View view = inflater.inflate(R.layout.frag_instructions, container, false);

    final WebView webView = (WebView) view.findViewById(R.id.webView);
    webView.getSettings().setJavaScriptEnabled(true);
    // Clears the cache so the page is fetched fresh each time the view is created.
    webView.clearCache(true);
    webView.setWebViewClient(new WebViewClient(){
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Toast.makeText(context, description, Toast.LENGTH_LONG).show();
        super.onReceivedError(view, errorCode, description, failingUrl);
      }
    });

    String jumpToPage = "";
    if (getArguments() != null) {
      // A missing key falls back to an empty string, which leaves the URL without a query.
      jumpToPage = getArguments().getString("jumptopage", "");
    }
    String url = "https://docs.example/OrgPages/AppHelp/AndroidAppInstructions.aspx";
    if (!jumpToPage.equals("")) {
      url += "?jumptopage=" + jumpToPage;
    }
    webView.loadUrl(url);

    return view;
  }
}
