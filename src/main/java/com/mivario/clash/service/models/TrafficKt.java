package com.mivario.clash.service.models;

import json.JsonParser;

import com.mivario.clash.core.Core;

import util.AppUtils;

import service.AppHolder;

import checks.Check;

public final class TrafficKt {
    public static final String getSpeedText(Traffic traffic) {

        Check.checkNotNullParameter(traffic, "<this>");
        // Layout is "<up>/s↑  <down>/s↓", with two spaces between the parts.
        return AppUtils.formatTraffic(traffic.getUp()) + "/s↑  " + AppUtils.formatTraffic(traffic.getDown()) + "/s↓";
    }

    public static final String getSpeedTrafficText(Core core, boolean onlyTotal) {

        Check.checkNotNullParameter(core, "<this>");
        // Any failure, including a null parse result from checkNotNull, is logged and gives ""
        // instead of throwing.
        try {
            String traffic = core.getTraffic(onlyTotal);
            Traffic trafficObj = (Traffic) (new JsonParser()).fromJson(Traffic.class, traffic);
            Check.checkNotNull(trafficObj);
            return getSpeedText(trafficObj);
        } catch (Exception e) {
            AppHolder.logDebug("" + e.getMessage());
            return "";
        }
    }
}
