// Stand-in for the media API client's cue point service (cuepoint_cuepoint).
package com.kaltura.client.services;

import com.kaltura.client.types.CuePoint;
import com.kaltura.client.types.CuePointFilter;
import com.kaltura.client.types.ListResponse;
import com.kaltura.client.utils.request.RequestBuilder;

public class CuePointService {
    public static RequestBuilder<ListResponse<CuePoint>> list(CuePointFilter filter) {
        return new RequestBuilder<>("cuepoint_cuepoint", "list", ListResponse.class, CuePoint.class, "filter", filter);
    }

    public static RequestBuilder<CuePoint> add(CuePoint cuePoint) {
        return new RequestBuilder<>("cuepoint_cuepoint", "add", CuePoint.class, null, "cuePoint", cuePoint);
    }

    public static RequestBuilder<CuePoint> update(String id, CuePoint cuePoint) {
        return new RequestBuilder<>("cuepoint_cuepoint", "update", CuePoint.class, null, "id", id, "cuePoint", cuePoint);
    }
}
