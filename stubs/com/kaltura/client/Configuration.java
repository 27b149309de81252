// Stand-in for the media API client's configuration: the service URL the requests go to.
package com.kaltura.client;

public class Configuration implements ConnectionConfiguration {
    private String mEndpoint;

    @Override
    public String getEndpoint() {
        return mEndpoint;
    }

    public void setEndpoint(String endpoint) {
        mEndpoint = endpoint;
    }
}
