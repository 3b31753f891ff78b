/*
 * Formats traffic rates as upload and download speed text, either from a Traffic object or from
 * JSON read from the core.
 */
package com.mivario.clash.service.models;

import com.google.gson.Gson;

import com.mivario.clash.core.Core;

import util.AppUtils;

import service.AppHolder;

import kotlin.jvm.internal.Intrinsics;

public final class TrafficKt {
    public static final String getSpeedText(Traffic traffic) {

        Intrinsics.checkNotNullParameter(traffic, "<this>");
        // The result reads like "<up>/s↑  <down>/s↓", with two spaces between the parts.
        return AppUtils.formatTraffic(traffic.getUp()) + "/s↑  " + AppUtils.formatTraffic(traffic.getDown()) + "/s↓";
    }

    public static final String getSpeedTrafficText(Core core, boolean onlyTotal) {

        Intrinsics.checkNotNullParameter(core, "<this>");
        // Any failure, such as JSON decoding to null and failing checkNotNull, is logged and
        // yields an empty string.
        try {
            String traffic = core.getTraffic(onlyTotal);
            Traffic trafficObj = (Traffic) (new Gson()).fromJson(traffic, Traffic.class);
            Intrinsics.checkNotNull(trafficObj);
            return getSpeedText(trafficObj);
        } catch (Exception e) {
            AppHolder.logDebug("" + e.getMessage());
            return "";
        }
    }
}
