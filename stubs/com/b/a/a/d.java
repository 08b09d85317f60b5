// Replacement for the HTTP client library's response handler (obfuscated as com.b.a.a.d).
package com.b.a.a;

public abstract class d {

    /** The body of an HTTP 200 answer, as a String. */
    public abstract void a(Object result);

    /** Any other status, or an error. */
    public abstract void a();
}
