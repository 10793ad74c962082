// Stand-in for Yandex AppMetrica's UserProfile: the attributes it was built with.
package com.yandex.metrica.profile;

import java.util.LinkedHashMap;
import java.util.Map;

public class UserProfile {
    public final Map<String, String> attributes;

    private UserProfile(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final Map<String, String> attributes = new LinkedHashMap<>();

        public Builder apply(Attribute.Update update) {
            attributes.put(update.key, update.value);
            return this;
        }

        public UserProfile build() {
            return new UserProfile(new LinkedHashMap<>(attributes));
        }
    }
}
