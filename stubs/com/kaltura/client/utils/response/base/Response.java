// Stand-in for the media API client's answer: the result, or the error the API gave.
package com.kaltura.client.utils.response.base;

import com.kaltura.client.utils.APIException;

public class Response<T> {
    public T results;
    public APIException error;

    public Response(T results, APIException error) {
        this.results = results;
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }
}
