package com.jalrebex.eroslink;

/**
 * SKELETON: the panel of the Multi-A Ramp shelf.
 */
public class MultiARampIngredientPanel extends RampIngredientPanel {
    public MultiARampIngredientPanel() {
    }
}
