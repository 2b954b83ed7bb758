/*
 * Manages a stack of WebViews hosted in the view's container. createWebView configures a web view,
 * pushes it onto webViews, adds it to the container and keeps the first one in the webView field.
 * The top of the list is the current page, used for back and forward state, and
 * removeCurrentWebView pops and destroys it. The navigation icon shows dismiss while web views
 * exist and close when the list becomes empty. The lifecycle methods pause or resume JavaScript
 * timers through the first web view, and setDesktopMode rewrites that web view's user agent.
 */
package eu.quamera.pia.ui.webview.base;

import app.sdk.internal.ui.base.BaseProcessView;
import internal.pia.sdk.ui.webview.base.SecureWebView;
import internal.pia.sdk.ui.webview.base.SecureWebViewBasePresenter;
import internal.pia.sdk.ui.webview.base.WebChromeClientImpl;
import internal.pia.sdk.ui.webview.base.WebViewClientImpl;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import eu.quamera.pia.R;
import eu.quamera.pia.utils.FileLogger;
import eu.quamera.pia.utils.StringUtils;

import java.util.ArrayList;

public class SecureWebViewBasePresenterImpl implements SecureWebViewBasePresenter {
    
    public final static String TAG = "SecureWebViewBasePresenterImpl";
    public SecureWebView view;
    /**
     * Acts as a stack: the last element is the current web view, and both creation and removal
     * work only at the end.
     */
    public ArrayList<WebView> webViews = new ArrayList<>();
    /**
     * The first web view ever created. It is set only while the list is empty, and the lifecycle
     * and desktop-mode methods act on it.
     */
    public WebView webView;
    public boolean busy;
    
    public SecureWebViewBasePresenterImpl(SecureWebView view) {
        this.view = view;
    }
    
    @Override
    public void onResume(BaseProcessView baseProcessView) {
        FileLogger.log(TAG, "OnResume", "--");
        if(webView != null) {
            webView.resumeTimers();
            FileLogger.log(TAG, "OnResume", "resume timers");
        }
    }
    
    @Override
    public void onStop() {
        FileLogger.log(TAG, "onStop", "--");
        if(webView != null) {
            webView.resumeTimers();
            FileLogger.log(TAG, "OnResume", "resume timers");
        }
    }
    
    @Override
    public void onPause() {
        FileLogger.log(TAG, "onPause", "--");
        if(webView != null) {
            // WebView.pauseTimers pauses JavaScript timers for all web views in the process, not
            // only this one.
            webView.pauseTimers();
            FileLogger.log(TAG, "onPause", "pause timers");
        }
    }
    
    public void setNavigationIcon(int navigationIcon) {
        if (view != null) {
            view.setNavigationIcon(navigationIcon);
        }
    }
    
    public void setBackEnabled(boolean enabled) {
        if (view != null) {
            view.setBackEnabled(enabled);
        }
    }
    
    // Desktop mode swaps the platform part of the user agent for a Linux desktop one
    public void setDesktopMode(boolean enabled) {
        // Needs webView to be set, meaning createWebView has run at least once; otherwise
        // getSettings throws.
        String desktopString = webView.getSettings().getUserAgentString();
        
        if (enabled) {
            try {
                String androidString = webView.getSettings().getUserAgentString();
                
                String platformString = StringUtils.safeSubString(webView.getSettings().getUserAgentString()
                        , androidString.indexOf("(")
                        , androidString.indexOf(")") + 1);
                
                desktopString = webView.getSettings().getUserAgentString().replace(platformString, "(X11; Linux x86_64)");
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Setting a null user agent makes WebSettings fall back to the default one, which
            // undoes an earlier switch to desktop mode.
            desktopString = null;
        }
        
        webView.getSettings().setUserAgentString(desktopString);
        webView.getSettings().setUseWideViewPort(enabled);
        webView.getSettings().setLoadWithOverviewMode(enabled);
        // Reloading makes the new user agent and viewport settings take effect on the page that is
        // already loaded.
        webView.reload();
    }
    
    public void updateNavigationState() {
        setBackEnabled((getCurrentWebView() != null) && getCurrentWebView().canGoBack());
        boolean forwardEnabled = (getCurrentWebView() != null) && getCurrentWebView().canGoForward();
        if (view != null) {
            view.setForwardEnabled(forwardEnabled);
        }
    }
    
    public WebView getCurrentWebView() {
        
        int size = webViews.size();
        if (size > 0) {
            return webViews.get(size - 1);
        }
        return null;
    }
    
    public void removeCurrentWebView() {
        if (view == null) {
            return;
        }
        
        int size = webViews.size();
        if (size > 0) {
            WebView webView = webViews.get(size - 1);
            if (webView != null) {
                view.getContainer().removeView(webView);
                // If the top entry is null, it is neither destroyed nor removed, and the list
                // keeps its size.
                webView.destroy();
                webViews.remove(size - 1);
            }
        }
        
        if (webViews.size() == 0) {
            setNavigationIcon(R.drawable.pia_ic_close);
        }
        
        updateNavigationState();
    }
    
    public static WebView createWebView(SecureWebViewBasePresenterImpl secureWebViewBasePresenter) {
        
        WebView webView = null;
        if (secureWebViewBasePresenter.view != null && secureWebViewBasePresenter.view.getContainer() != null) {
            // The cast requires the SecureWebView implementation to be a Context, as an activity
            // is.
            webView = new WebView(((Context) secureWebViewBasePresenter.view));
            
            WebSettings settings = webView.getSettings();
            settings.setDomStorageEnabled(true);
            settings.setJavaScriptEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setSupportMultipleWindows(true);
            settings.setBuiltInZoomControls(true);
    
            // Pages in this web view can call window.HTMLInterceptor.showHTML(...) from
            // JavaScript; only methods annotated @JavascriptInterface are reachable.
            webView.addJavascriptInterface(secureWebViewBasePresenter.new HTMLInterceptor(), "HTMLInterceptor");
            
            if (secureWebViewBasePresenter.webViews.isEmpty()) secureWebViewBasePresenter.webView = webView;
            secureWebViewBasePresenter.webViews.add(webView);
            secureWebViewBasePresenter.view.getContainer().addView(webView);
            secureWebViewBasePresenter.setNavigationIcon(R.drawable.pia_ic_dismiss);
            
            webView.setWebChromeClient(new WebChromeClientImpl(secureWebViewBasePresenter));
            webView.setWebViewClient(new WebViewClientImpl(secureWebViewBasePresenter));
            secureWebViewBasePresenter.updateNavigationState();
        }
        
        // Returns null without changing any state when there is no view or no container.
        return webView;
    }
    
    // Logs HTML passed in from the page's JavaScript
    public class HTMLInterceptor {
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void showHTML(String html) {
            FileLogger.log(TAG, "showHTML", "-------------------------------------------------------------------------------------------");
            FileLogger.log(TAG, "showHTML", "HTML loaded", html);
            FileLogger.log(TAG, "showHTML", "-------------------------------------------------------------------------------------------");
        }
    }
    
}
