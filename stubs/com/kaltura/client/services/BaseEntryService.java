// Stand-in for the media API client's entry service (baseentry).
package com.kaltura.client.services;

import com.kaltura.client.types.BaseEntry;
import com.kaltura.client.types.BaseEntryFilter;
import com.kaltura.client.types.ListResponse;
import com.kaltura.client.utils.request.RequestBuilder;

public class BaseEntryService {
    public static RequestBuilder<BaseEntry> get(String entryId) {
        return new RequestBuilder<>("baseentry", "get", BaseEntry.class, null, "entryId", entryId);
    }

    public static RequestBuilder<ListResponse<BaseEntry>> list(BaseEntryFilter filter) {
        return new RequestBuilder<>("baseentry", "list", ListResponse.class, BaseEntry.class, "filter", filter);
    }
}
