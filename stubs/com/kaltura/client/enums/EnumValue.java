// Stand-in for the media API client's enum contract: each constant's value in the protocol.
package com.kaltura.client.enums;

public interface EnumValue {
    Object getValue();
}
