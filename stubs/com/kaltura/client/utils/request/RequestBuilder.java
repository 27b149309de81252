// Stand-in for the media API client's request builder: one service action, its params and its completion.
package com.kaltura.client.utils.request;

import com.kaltura.client.Client;
import com.kaltura.client.utils.response.OnCompletion;
import com.kaltura.client.utils.response.base.Response;

public class RequestBuilder<T> {
    final String mService;
    final String mAction;
    final Class<?> mType;
    final Class<?> mItemType;
    final Object[] mParams;
    OnCompletion<Response<T>> mCompletion;

    /** itemType is the type of a list answer's objects (null for other answers); params are name, value pairs. */
    public RequestBuilder(String service, String action, Class<?> type, Class<?> itemType, Object... params) {
        mService = service;
        mAction = action;
        mType = type;
        mItemType = itemType;
        mParams = params;
    }

    public RequestBuilder<T> setCompletion(OnCompletion<Response<T>> completion) {
        mCompletion = completion;
        return this;
    }

    public RequestElement<T> build(Client client) {
        return new RequestElement<>(this, client.getConnectionConfiguration(), client.getKs());
    }
}
