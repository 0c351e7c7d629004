package com.jalrebex.eroslink;

//This interface currently implies nothing, it's a place holder.
public interface FactoryIngredient {
	//No methods
}
