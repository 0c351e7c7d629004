/*
 * Every instance hashes to 7; equality remains the identity-based default.
 */
package com.jalrebex.eroslink;

class ErosLinkHash
{
	public int hashCode()
	{
		return 7;
	}
}
