/*
 * Turns a map of named parameters into a query string that starts with '?', and lets subclasses
 * write chosen entries themselves through isCustomParamAppend. Both builders reset the shared
 * urlparams buffer, which the hook also appends to. Both follow HashMap iteration order, so
 * parameter order is not fixed.
 */
package com.evvania.kaltura.kmssdk.Models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class KMSUrlParamsBuilder {
    Map<String, Object> paramsMap = new HashMap<>();
    StringBuilder urlparams = new StringBuilder();

    public String getEsearchUrlParams() {

        urlparams = new StringBuilder();

        for (Map.Entry<String, Object> e : paramsMap.entrySet()) {

            if (isCustomParamAppend(e)) continue;

            // Only ArrayList values expand, e.g. mediaType [a, b] gives
            // "&mediaType[]=a&mediaType[]=b"; other values use their string form.
            if (e.getValue() instanceof ArrayList) {
                urlparams.append(getMultipleParam(e.getKey(), (ArrayList<String>) e.getValue()));
            } else {
                urlparams.append("&" + e.getKey() + "=" + e.getValue());
            }
        }

        // turn the leading '&' into '?'
        if (urlparams.length() > 0)
            urlparams.replace(0, 1, "?");
        else {
            // An empty map still yields "?" alone.
            urlparams.append("?");
        }

        return urlparams.toString();
    }

    private String getMultipleParam(String parameter, ArrayList<String> list) {

        StringBuilder params = new StringBuilder();

        for (String mediatype : list) {
            params.append("&").append(parameter).append("[]=").append(mediatype);
        }
        return params.toString();
    }

    public String getUrlParams() {
        urlparams = new StringBuilder();
        for (Map.Entry<String, Object> e : paramsMap.entrySet()) {


            if (isCustomParamAppend(e)) continue;

            // No list expansion here: a list value appears as its toString text.
            urlparams.append("&").append(e.getKey()).append("=").append(e.getValue());
        }

        if (urlparams.length() > 0)
            urlparams.replace(0, 1, "?");
        else {
            urlparams.append("?");
        }

        return urlparams.toString();
    }

    public void addParam(String name, String value) {

        paramsMap.put(name, value);
    }

    protected boolean isCustomParamAppend(Map.Entry<String, Object> entry) {
        // The default writes nothing; returning true makes both builders skip their own append for
        // that entry.
        return false;
    }
}
