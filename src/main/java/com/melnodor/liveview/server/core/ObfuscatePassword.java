package com.melnodor.liveview.server.core;

import org.eclipse.jetty.util.security.Password;

/**
 * This helper class prints the Jetty-obfuscated form of the password given as the first argument.
 */
public class ObfuscatePassword {

	/**
	 * Only the first argument is used. With none, args[0] throws ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) {
		System.out.println(Password.obfuscate(args[0]));
	}
}
