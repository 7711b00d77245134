/*
 * The four HTTP request methods: GET, POST, PUT and DELETE.
 */
package com.htc.lib1.cs.push.httputils;

public enum HttpMethod {
    GET,
    POST,
    PUT,
    DELETE
}
