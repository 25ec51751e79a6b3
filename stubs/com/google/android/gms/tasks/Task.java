// Stand-in for the Play services Task: the outcome of an operation, here always already finished.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
    /** The result, or the failure thrown as the given type (any other failure as a RuntimeException). */
    public abstract <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X;
}
