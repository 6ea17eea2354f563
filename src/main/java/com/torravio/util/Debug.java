package com.torravio.util;

/**
 * Plain console log used by every class.
 */
public class Debug {
	public static void info(String message) {
		System.out.println(message);
	}

	/**
	 * Prints to standard error, unlike info, which uses standard output.
	 */
	public static void error(Throwable e) {
		e.printStackTrace();
	}
}
