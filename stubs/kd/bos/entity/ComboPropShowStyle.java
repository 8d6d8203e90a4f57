/*
 * Stand-in for the platform's drop-down display style (kd.bos.entity.ComboPropShowStyle): a choice
 * shows its title, its image, or both; each style has a stored value.
 */
package kd.bos.entity;

public enum ComboPropShowStyle {
    Title(0),
    Image(1),
    TitleAndImage(2);

    private final int value;

    ComboPropShowStyle(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
