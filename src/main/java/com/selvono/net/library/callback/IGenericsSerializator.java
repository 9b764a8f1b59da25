/*
 * Converts a response string into an object of the given class.
 */
package com.selvono.net.library.callback;

public interface IGenericsSerializator {
    <T> T transform(String response, Class<T> classOfT);
}
