// Stand-in for the device framework's debug-flag class (com.htc.lib0.htcdebugflag), which only
// exists on the maker's devices. A build outside them has the debug flag off.
package com.htc.lib0.htcdebugflag;

public class HtcWrapHtcDebugFlag {
    public static final boolean Htc_DEBUG_flag = false;
}
