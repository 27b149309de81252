// Stand-in for the media API client's completion callback.
package com.kaltura.client.utils.response;

public interface OnCompletion<T> {
    void onComplete(T result);
}
