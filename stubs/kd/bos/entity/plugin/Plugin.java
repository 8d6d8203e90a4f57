/*
 * Stand-in for the platform's plug-in registration (kd.bos.entity.plugin.Plugin): the class a form,
 * list or operation runs, and whether it is on.
 */
package kd.bos.entity.plugin;

public class Plugin {

    private String className;
    private boolean enabled = true;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
