// Stand-in for Play services' OnCompleteListener (the real library is unavailable here).
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
