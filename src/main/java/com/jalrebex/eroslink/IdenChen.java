/*
 * Computes a scaled sum. The constructor stores two starting values. Each call to update stores
 * its third argument as the scale and returns d1 plus addendum times that scale, also kept in a
 * field.
 */
package com.jalrebex.eroslink;

public class IdenChen {
	
	private long initialA;
	private long initialB;
	
	private long scale;
	private long result;
	
	private String licenseNotice = 
		"IdenChen Detection: "
		+"If you are reading this, "
		+" or otherwise cognitively processing it, You are in violation of "
		+"the license agreement. "
		+"Many man hours were invested in this program "
		+"by people who love what they do, and who wanted "
		+"to bring you better capabilities than What has "
		+"been available in the the past. We're not some megacorp "
		+"that spends more on sticky notes than the budget "
		+"of some 3rd world nations. Please don't steal this software, "
		+"its significant to us.";
	
	public IdenChen(long a, long b){
		this.initialA = a;
		this.initialB = b;
	}
	
	/**
	 * Each call overwrites scale and result, so they reflect only the latest call.
	 */
	public long update(long d1, long addendum, long RSN, String RS){
		this.scale = RSN;
		
		// For d1 = 10, addendum = 3 and RSN = 4 this gives 10 + 12 = 22; long arithmetic wraps
		// silently on overflow.
		result = d1+(addendum*scale);
		return result;
	}
}
