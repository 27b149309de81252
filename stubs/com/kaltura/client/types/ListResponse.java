// Stand-in for the media API client's list answer: a page of objects.
package com.kaltura.client.types;

import java.util.List;

public class ListResponse<T> extends ObjectBase {
    // Set by ObjectBase.fromAnswer: the declared type of the objects.
    Class<?> mItemType = ObjectBase.class;

    @SuppressWarnings("unchecked")
    public List<T> getObjects() {
        return (List<T>) getList("objects", mItemType);
    }
}
