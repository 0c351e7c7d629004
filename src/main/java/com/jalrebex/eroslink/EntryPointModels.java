/*
 * Contract for registering and removing entry-point panels and exposing the chain and goto list
 * models.
 */
package com.jalrebex.eroslink;

import javax.swing.DefaultListModel;

public interface EntryPointModels 
{
	
	public void addEntryPoint(IngredientInstancePanel entryPoint);
	
	public void removeEntryPoint(IngredientInstancePanel entryPoint);

	public DefaultListModel getChainModel();

	public DefaultListModel getGotoModel();
}
