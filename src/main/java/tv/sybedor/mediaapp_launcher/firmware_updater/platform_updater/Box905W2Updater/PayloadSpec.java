/*
 * Holds a URL string, two long values and a list of strings in final fields of a Serializable
 * value object. Callers chain the nested Builder's setters in any order, then call build, which
 * hands the builder to the constructor to copy its current values.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater.Box905W2Updater;

import java.io.Serializable;
import java.util.List;

public class PayloadSpec implements Serializable {
    private final String mUrl;
    private final long mOffset;
    private final long mSize;
    private final List<String> mProperties;

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Copies the builder's values as they are at that moment, so later setter calls on the same
     * builder leave this instance unchanged; the property list itself is kept by reference, not
     * duplicated.
     */
    public PayloadSpec(Builder builder) {
        mUrl = builder.mUrl;
        mOffset = builder.mOffset;
        mSize = builder.mSize;
        mProperties = builder.mProperties;
    }

    public String getUrl() {
        return mUrl;
    }

    public long getOffset() {
        return mOffset;
    }

    public long getSize() {
        return mSize;
    }

    public List<String> getProperties() {
        return mProperties;
    }

    /**
     * Unset fields stay null for url and properties and 0 for offset and size, and nothing is
     * checked, so build() on a fresh Builder yields an all-default spec.
     */
    public static class Builder {
        private String mUrl;
        private long mOffset;
        private long mSize;
        private List<String> mProperties;

        public Builder url(String url) {
            mUrl = url;
            return this;
        }

        public Builder offset(long offset) {
            mOffset = offset;
            return this;
        }

        public Builder size(long size) {
            mSize = size;
            return this;
        }

        public Builder properties(List<String> properties) {
            mProperties = properties;
            return this;
        }

        /**
         * Each call creates a new PayloadSpec, so one Builder can be adjusted and built again to
         * produce several specs.
         */
        public PayloadSpec build() {
            return new PayloadSpec(this);
        }
    }
}
