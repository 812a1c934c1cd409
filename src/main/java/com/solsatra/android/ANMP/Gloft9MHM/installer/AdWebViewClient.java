package com.solsatra.android.ANMP.Gloft9MHM.installer;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// The ad view is loaded invisible and shows once its page has loaded.
final class AdWebViewClient extends WebViewClient {
	private GameInstaller installer;

	AdWebViewClient(GameInstaller installer) {
		this.installer = installer;
	}

	@Override
	public final void onPageFinished(WebView view, String url) {
		view.setVisibility(View.VISIBLE);
	}
}
