// Stand-in for the player SDK's cast media builder: its settings are for the cast device's player, which the stand-in
// does not rebuild, so they are taken and not kept.
package com.kaltura.playkit.plugins.googlecast;

public abstract class BasicCastBuilder<T extends BasicCastBuilder<T>> {
    public enum StreamType { VOD }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T setMwEmbedUrl(String mwEmbedUrl) {
        return self();
    }

    public T setPartnerId(String partnerId) {
        return self();
    }

    public T setUiConfId(String uiConfId) {
        return self();
    }

    public T setStreamType(StreamType streamType) {
        return self();
    }
}
