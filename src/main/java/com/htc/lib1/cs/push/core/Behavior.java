/*
 * Holds one switch, STRICT_MAIN_PROCESS_CHECKING, that follows HtcWrapHtcDebugFlag.Htc_DEBUG_flag.
 */
package com.htc.lib1.cs.push.core;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

class Behavior {
    static final boolean STRICT_MAIN_PROCESS_CHECKING = HtcWrapHtcDebugFlag.Htc_DEBUG_flag;
}
