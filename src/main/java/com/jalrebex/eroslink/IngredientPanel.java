package com.jalrebex.eroslink;

import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * Base panel for an ingredient; holds the entry point models it works with.
 *
 */
public class IngredientPanel extends JPanel
{
    private EntryPointModels entryPointModels;

    public EntryPointModels getEntryPointModels() {
        return entryPointModels;
    }

    public void setEntryPointModels(EntryPointModels entryPointModels) {
        this.entryPointModels = entryPointModels;
    }

    /**
     * This base version returns null, and setPartial does nothing.
     */
    Ingredient getPartialIngredient ()
    {
        return null;
    }

    void setPartial (Ingredient ingredient)
    {
    }

    /**
     * Choose the ingredient to show now, based on its name
     *
     * @param target The name of the ingredient to show
     */

    static void setComboBox(JComboBox source, String target)
    {
        // A null name leaves the current selection alone. So does a name that matches no item.
        if (target == null)
        {
            return;
        }
        for (int ith = 0; ith < source.getItemCount (); ++ith)
        {
            Object item = source.getItemAt (ith);

            // The first item whose text equals the target wins.
            if (target.compareTo (item.toString ()) == 0)
            {
                source.setSelectedIndex (ith);
                break;
            }
        }
    }
}
