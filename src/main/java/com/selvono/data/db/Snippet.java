/*
 * Holds an empty main method, so running it does nothing.
 */
package com.selvono.data.db;

public class Snippet {

	public static void main(String[] args) {
	}
}
