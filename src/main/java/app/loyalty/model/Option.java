/*
 * Holds a label and an int value for one choice, with selected starting false.
 */
package app.loyalty.model;

public class Option {
    public String label;
    public int value;
    public boolean selected = false;
}
