/*
 * Pairs a string key with a value of any type in public, mutable fields.
 */
package net.evsavo.JavaRESTfulEngine.util;

public class Container<T> {
    public String key;
    public T value;
    public Container(String k, T v){
        key = k;
        value = v;
    }
}
