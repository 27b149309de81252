package com.evvania.kaltura.kmsapplication.utils;

import com.kaltura.client.Client;
import com.kaltura.client.Configuration;
import com.evvania.kaltura.kmsapplication.KMSApplication;
import com.evvania.kaltura.kmssdk.KMS;

/**
 * Clients of the media API.
 */
public class ApiHelper {

    /**
     * A client for the portal's media API (the config's service URL) that sends the given session.
     */
    public static Client getClient(String ks) {
        return getClient(KMS.getInstance(KMSApplication.get()).getConfig().getServiceUrl(), ks);
    }

    public static Client getClient(String serviceUrl, String ks) {
        Configuration configuration = new Configuration();
        configuration.setEndpoint(serviceUrl);
        Client client = new Client(configuration);
        client.setKs(ks);
        return client;
    }
}
