// Stand-in for the outside ad and dialog helper library (package com.bsoft.core); not the real one.
// It shows no ads.
package com.bsoft.core;

public interface ExitCallback {
    void onExit();
}
