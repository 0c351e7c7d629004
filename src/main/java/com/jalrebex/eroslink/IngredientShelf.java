package com.jalrebex.eroslink;

/**
 * A kind of ingredient: creates its panel and recognizes its ingredients.
 *
 */
public interface IngredientShelf {
    public IngredientPanel createPanel(EntryPointModels entryPointModels);

    /**
     * Every object already inherits toString, so this declaration adds no compiler-enforced
     * requirement.
     */
    public String toString ();

    public String getDescription ();

    public boolean isShelf (Ingredient ingredient);
}
