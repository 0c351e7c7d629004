package com.jalrebex.eroslink;

import javax.swing.DefaultListModel;

/**
 * Shared lists of entry points, with panels added to and removed from them.
 */
public interface EntryPointModels 
{
	
	public void addEntryPoint(IngredientInstancePanel localPoint);
	
	public void removeEntryPoint(IngredientInstancePanel localPoint);

	public DefaultListModel getChainModel();

	public DefaultListModel getGotoModel();
}
