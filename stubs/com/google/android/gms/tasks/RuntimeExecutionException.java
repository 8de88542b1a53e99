// Stand-in for Play services' RuntimeExecutionException (the real library is unavailable here).
package com.google.android.gms.tasks;

public class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) { super(cause); }
}
