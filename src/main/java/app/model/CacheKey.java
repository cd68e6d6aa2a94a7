/*
 * Hash-map key made of a target string, option attributes and a proxy config, with equals and
 * hashCode covering the same fields.
 */
package app.model;

import rpc.Attributes;
import rpc.ProxyConfig;
import util.ObjectUtils;

import java.util.Arrays;

public final class CacheKey {
    public String target;
    public Attributes options;
    public ProxyConfig config;

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof CacheKey) {
            CacheKey r = (CacheKey)obj;
            // target and options must be non-null because equals is called on them directly;
            // config may be null since it goes through ObjectUtils.equal.
            if (target.equals(r.target) &&
                    options.equals(r.options) &&
                    ObjectUtils.equal(null, null) &&
                    ObjectUtils.equal(config, r.config)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{target, options, null, config});
    }
}
