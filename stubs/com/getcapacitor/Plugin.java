// Stand-in for Capacitor's Plugin: holds the Context that the host hands in.
package com.getcapacitor;

import android.content.Context;

public class Plugin {
    private Context context;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
