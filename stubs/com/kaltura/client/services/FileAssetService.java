// Stand-in for the media API client's file asset service (fileasset).
package com.kaltura.client.services;

import com.kaltura.client.types.FileAsset;
import com.kaltura.client.types.FileAssetFilter;
import com.kaltura.client.types.ListResponse;
import com.kaltura.client.utils.request.RequestBuilder;

public class FileAssetService {
    public static RequestBuilder<ListResponse<FileAsset>> list(FileAssetFilter filter) {
        return new RequestBuilder<>("fileasset", "list", ListResponse.class, FileAsset.class, "filter", filter);
    }

    // Answers the file's text as is.
    public static RequestBuilder<String> serve(long id) {
        return new RequestBuilder<>("fileasset", "serve", String.class, null, "id", id);
    }
}
