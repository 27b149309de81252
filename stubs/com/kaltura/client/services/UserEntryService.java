// Stand-in for the media API client's user entry service (userentry).
package com.kaltura.client.services;

import com.kaltura.client.types.ListResponse;
import com.kaltura.client.types.QuizUserEntry;
import com.kaltura.client.types.UserEntry;
import com.kaltura.client.types.UserEntryFilter;
import com.kaltura.client.utils.request.RequestBuilder;

public class UserEntryService {
    public static RequestBuilder<ListResponse<UserEntry>> list(UserEntryFilter filter) {
        return new RequestBuilder<>("userentry", "list", ListResponse.class, UserEntry.class, "filter", filter);
    }

    public static RequestBuilder<UserEntry> add(UserEntry userEntry) {
        return new RequestBuilder<>("userentry", "add", UserEntry.class, null, "userEntry", userEntry);
    }

    public static RequestBuilder<UserEntry> update(int id, UserEntry userEntry) {
        return new RequestBuilder<>("userentry", "update", UserEntry.class, null, "id", id, "userEntry", userEntry);
    }

    public static RequestBuilder<QuizUserEntry> submitQuiz(int id) {
        return new RequestBuilder<>("userentry", "submitQuiz", QuizUserEntry.class, null, "id", id);
    }
}
