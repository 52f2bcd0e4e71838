// Stand-in for Google Play services' Api (sign-in service): names an API and the scopes it needs.
package com.google.android.gms.common.api;

import java.util.Arrays;
import java.util.List;

public final class Api {
    final String name;
    final List<Scope> requiredScopes;

    public Api(String name, Scope... requiredScopes) {
        this.name = name;
        this.requiredScopes = Arrays.asList(requiredScopes);
    }

    @Override
    public String toString() {
        return name;
    }
}
