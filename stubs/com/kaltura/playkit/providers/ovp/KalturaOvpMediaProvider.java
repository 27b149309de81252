// Stand-in for the player SDK's OVP media provider: gets an entry through the media API client (baseentry.get) and
// gives a PKMediaEntry whose one source is the entry's data URL, or the API's error. The completion runs on the main thread.
package com.kaltura.playkit.providers.ovp;

import android.os.Handler;
import android.os.Looper;

import com.kaltura.client.APIOkRequestsExecutor;
import com.kaltura.client.Client;
import com.kaltura.client.Configuration;
import com.kaltura.client.services.BaseEntryService;
import com.kaltura.client.types.BaseEntry;
import com.kaltura.client.types.LiveStreamEntry;
import com.kaltura.client.types.MediaEntry;
import com.kaltura.client.utils.response.base.Response;
import com.kaltura.playkit.PKMediaEntry;
import com.kaltura.playkit.PKMediaFormat;
import com.kaltura.playkit.PKMediaSource;

import java.util.Collections;

public class KalturaOvpMediaProvider {
    public interface Completion {
        void onComplete(Result result);
    }

    public static class LoadError {
        private final String mCode;
        private final String mName;
        private final String mMessage;

        LoadError(String code, String name, String message) {
            mCode = code;
            mName = name;
            mMessage = message;
        }

        /** The API's error code, e.g. ENTRY_ID_NOT_FOUND or INVALID_KS. */
        public String getCode() {
            return mCode;
        }

        /** APIError for an error the API gave, NoSourceError for an entry without a playable source. */
        public String getName() {
            return mName;
        }

        public String getMessage() {
            return mMessage;
        }
    }

    public static class Result {
        private final PKMediaEntry mResponse;
        private final LoadError mError;

        Result(PKMediaEntry response, LoadError error) {
            mResponse = response;
            mError = error;
        }

        public boolean isSuccess() {
            return mError == null;
        }

        public PKMediaEntry getResponse() {
            return mResponse;
        }

        public LoadError getError() {
            return mError;
        }
    }

    private final String mServiceUrl;
    private final String mKs;
    private String mEntryId;

    public KalturaOvpMediaProvider(String serviceUrl, String ks) {
        mServiceUrl = serviceUrl;
        mKs = ks;
    }

    public KalturaOvpMediaProvider setEntryId(String entryId) {
        mEntryId = entryId;
        return this;
    }

    /**
     * Unlike the SDK's provider, this stub sends the request even with no entry id set, and makes
     * its one source from the entry's data URL rather than from the playback context's flavors.
     */
    public void load(Completion completion) {
        Configuration configuration = new Configuration();
        configuration.setEndpoint(mServiceUrl);
        Client client = new Client(configuration);
        client.setKs(mKs);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        APIOkRequestsExecutor.getExecutor().queue(BaseEntryService.get(mEntryId).setCompletion(response -> {
            Result result = toResult(response);
            mainHandler.post(() -> completion.onComplete(result));
        }).build(client));
    }

    private Result toResult(Response<BaseEntry> response) {
        if (response.error != null) {
            return new Result(null, new LoadError(response.error.getCode(), "APIError", response.error.getMessage()));
        }
        BaseEntry entry = response.results;
        String url = entry == null ? null : entry.getDataUrl();
        if (url == null) {
            return new Result(null, new LoadError("NO_SOURCE", "NoSourceError", "Entry " + mEntryId + " has no playable source"));
        }
        long duration = 0;
        if (entry instanceof MediaEntry) {
            MediaEntry media = (MediaEntry) entry;
            duration = media.getMsDuration() != null ? media.getMsDuration()
                    : media.getDuration() != null ? media.getDuration() * 1000L : 0;
        }
        PKMediaSource source = new PKMediaSource().setId(entry.getId()).setUrl(url).setMediaFormat(PKMediaFormat.valueOfUrl(url));
        PKMediaEntry.MediaEntryType type = entry instanceof LiveStreamEntry ? PKMediaEntry.MediaEntryType.Live : PKMediaEntry.MediaEntryType.Unknown;
        return new Result(new PKMediaEntry().setId(entry.getId()).setSources(Collections.singletonList(source)).setDuration(duration).setMediaType(type), null);
    }
}
