// Stand-in for Google Play services' Api (sign-in service): names an API.
package com.google.android.gms.common.api;

public final class Api {
}
