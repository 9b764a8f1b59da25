/*
 * Lets an object expose the cookie store it uses.
 */
package com.selvono.net.library.cookie.store;

public interface HasCookieStore {
	CookieStore getCookieStore();
}
