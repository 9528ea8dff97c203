package com.dalvetor.app

import com.getcapacitor.Bridge
import com.getcapacitor.BridgeWebViewClient

/** Capacitor's client, so the bridge keeps serving the local page and telling its WebView listeners. */
class DalvetorWebViewClient(bridge: Bridge) : BridgeWebViewClient(bridge)
