// Stand-in for the media API client's connection settings: where the API answers.
package com.kaltura.client;

public interface ConnectionConfiguration {
    String getEndpoint();
}
