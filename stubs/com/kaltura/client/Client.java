// Stand-in for the media API client: its connection settings and the session (ks) each request carries.
package com.kaltura.client;

public class Client {
    private ConnectionConfiguration mConnectionConfiguration;
    private String mKs;

    public Client(ConnectionConfiguration configuration) {
        mConnectionConfiguration = configuration;
    }

    public ConnectionConfiguration getConnectionConfiguration() {
        return mConnectionConfiguration;
    }

    public void setConnectionConfiguration(ConnectionConfiguration configuration) {
        mConnectionConfiguration = configuration;
    }

    public String getKs() {
        return mKs;
    }

    public void setKs(String ks) {
        mKs = ks;
    }
}
