/*
 * Command-line tool that takes exactly one argument, a password, prints it Base64-encoded with
 * Base64Coder, and warns that an encoded password needs plainTextPassword=false.
 */
package com.zenvalia.realtimebiz.admin;

import com.zenvalia.kiron.Base64Coder;

/**
 * This class is for obfuscating passwords
 */

public class AuthFileObfuscator 
{

	public static void main( String[] args )
	{
		// No arguments or extra arguments print only the usage message.
		if ( args.length != 1 )
		{
			System.out.println( "Wrong number of parameters. Use only one parameter, the password you want to obfuscate" );
			return;
		}
		
		System.out.println( "!ATTENTION! If you are using an obfuscated password you must set plainTextPassword=false" );
		System.out.println( "Your obfuscated password is:" );
		System.out.println( Base64Coder.encodeString( args[ 0 ] 	));
	}
}
