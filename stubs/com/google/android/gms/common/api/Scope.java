// Stand-in for Play services' Scope (the real library is unavailable here): every scope is granted, so none is kept.
package com.google.android.gms.common.api;

public final class Scope {
    public Scope(String uri) {}
}
