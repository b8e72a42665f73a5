package com.eldaro.moondrops

// Shims window.webkit.messageHandlers so web content can post messages to the Android bridge.
internal val messageHandlerJsScript = {
    "window.webkit = { messageHandlers: { jsHandler: {\n" +
            "    postMessage: function(obj) {\n" +
            "        androidBridge.handleJsMessage(JSON.stringify(obj))\n" +
            "    }\n" +
            "} } };"
}
