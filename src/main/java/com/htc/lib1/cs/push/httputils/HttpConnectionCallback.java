/*
 * Callback whose run method receives an HttpConnectionFuture typed T.
 */
package com.htc.lib1.cs.push.httputils;

public interface HttpConnectionCallback<T> {

    void run(HttpConnectionFuture<T> future);

}
