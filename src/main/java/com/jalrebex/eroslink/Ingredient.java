package com.jalrebex.eroslink;

import java.io.Serializable;

import javax.swing.DefaultListModel;

/**
 * The interface for all Ingredient classes, which provides some methods that are common between
 * all the <code>Ingredient</code>s.
 *
 */
public interface Ingredient
    extends Serializable {

  /**
   * Returns the name of this instance of the <code>Ingredient</code>.
   *
   * @return Name of this instance of the <code>Ingredient</code>.
   */
    public String getInstanceName();

  /**
   * Sets the name of this instance of the <code>Ingredient</code>.
   *
   * @param instanceName Name of this instance of the <code>Ingredient</code>.
   */
    public void setInstanceName(String instanceName);

  /**
   * Returns the instance name of the <code>Ingredient</code> that
   * is 'also done' along with this one.
   *
   * @return The instance name of the <code>Ingredient</code> that
   *   is 'also done'.
   */
    public String getAlsoDoIngredientName();

  /**
   * Sets the instance name of the <code>Ingredient</code> that
   * is 'also done' along with this one.
   *
   * @param alsoDoIngredientName The instance name of the <code>Ingredient</code> that
   *   is 'also done'.
   *
   * @see #getAlsoDoIngredientName()
   */
    public void setAlsoDoIngredientName(String alsoDoIngredientName);

    /**
     * Sets whether to use the default background color in the GUI.
     *
     * @param useDefaultBackgroundColor Whether to use the default background color.
     */
    public void setUseDefaultBackgroundColor(boolean useDefaultBackgroundColor);

    /**
     * Returns whether to use the default background color in the GUI.
     *
     * @return Whether to use the default background color.
     */
    public boolean isUseDefaultBackgroundColor();

    /**
     * Sets the custom background color for this <code>Ingredient</code>.
     *
     * @param backgroundColor Background color for this <code>Ingredient</code>.
     * */
    public void setBackgroundColor(int backgroundColor);

    /**
     * Returns the custom background color for this <code>Ingredient</code>.
     *
     * @return Background color for this <code>Ingredient</code>.
     */
  public int getBackgroundColor();

  /**
   * Generates the low level <code>Trigger</code>s that implement this function.
   *
   * @param umbilicalDotDotInstanceName Name of the umbilical, and its instance number.
   * @param triggers <code>DefaultListModel</code> that receives generated <code>Trigger</code>s.
   * @param parameterSets <code>DefaultListModel</code> that receives generated <code>ParameterSet</code>s.
   */
  public void genLowLevel(String umbilicalDotDotInstanceName,
                          DefaultListModel triggers, DefaultListModel parameterSets);
}
