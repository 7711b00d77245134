package com.htc.lib1.cs.push.core;

import android.content.Context;

/**
 * The requirements every push job rests on: the user's data usage agreement.
 */
public class RequirementsHelper {
    public static boolean checkRequirements(Context ctx) {
        return PnsRecords.hasDataUsageAgreement(ctx);
    }
}
