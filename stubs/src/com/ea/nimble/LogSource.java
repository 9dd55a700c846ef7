// Stand-in for EA Nimble's log source contract (com.ea.nimble.LogSource), not served here.
package com.ea.nimble;

public interface LogSource {
    String getLogSourceTitle();
}
