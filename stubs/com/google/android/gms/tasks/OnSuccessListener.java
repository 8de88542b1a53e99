// Stand-in for Play services' OnSuccessListener (the real library is unavailable here).
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
