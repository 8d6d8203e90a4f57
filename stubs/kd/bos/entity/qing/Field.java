/*
 * Stand-in for the platform's light-analysis column (kd.bos.entity.qing.Field): a key and a name.
 */
package kd.bos.entity.qing;

public class Field {
    private String key;
    private String name;

    public Field() {
    }

    public Field(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
