// Stand-in for Play services' Continuation (the real library is unavailable here).
package com.google.android.gms.tasks;

public interface Continuation<T, R> {
    R then(Task<T> task) throws Exception;
}
