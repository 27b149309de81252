// Stand-in for the media API client's thumbnail asset service (thumbasset).
package com.kaltura.client.services;

import com.kaltura.client.utils.request.RequestBuilder;

public class ThumbAssetService {
    public static RequestBuilder<String> getUrl(String id) {
        return new RequestBuilder<>("thumbasset", "getUrl", String.class, null, "id", id);
    }
}
