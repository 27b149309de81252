// Stand-in for the media API client's quiz service (quiz_quiz).
package com.kaltura.client.services;

import com.kaltura.client.enums.QuizOutputType;
import com.kaltura.client.types.Quiz;
import com.kaltura.client.utils.request.RequestBuilder;

public class QuizService {
    public static RequestBuilder<Quiz> get(String entryId) {
        return new RequestBuilder<>("quiz_quiz", "get", Quiz.class, null, "entryId", entryId);
    }

    public static RequestBuilder<String> getUrl(String entryId, QuizOutputType quizOutputType) {
        return new RequestBuilder<>("quiz_quiz", "getUrl", String.class, null, "entryId", entryId, "quizOutputType", quizOutputType);
    }
}
