package com.eldaro.moondrops

import android.webkit.WebChromeClient

/**
 * Default WebChromeClient for the main webview.
 */
internal class MainWebChromeClient: WebChromeClient()
