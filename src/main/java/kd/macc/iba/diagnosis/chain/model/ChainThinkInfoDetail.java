/*
 * One key/value line within a chain step, with flags for showing a percentage and a line. It is a
 * mutable holder that ChainThinkInfo fills in and serializes.
 */
package kd.macc.iba.diagnosis.chain.model;

public class ChainThinkInfoDetail {

    /**
     * ChainThinkInfo overwrites this on every build for its known categories, so a value set here
     * beforehand is replaced.
     */
    private boolean showPercent;

    /**
     * ChainThinkInfo never sets this. It is passed through to showLine as given and defaults to
     * false.
     */
    private boolean showLine;

    private String thinkKey;

    private String thinkValue;

    public ChainThinkInfoDetail() {
    }

    public ChainThinkInfoDetail(String thinkKey, String thinkValue) {
        this.thinkKey = thinkKey;
        this.thinkValue = thinkValue;
    }

    /**
     * Leaves thinkKey null so that ChainThinkInfo can fill in its category's default key.
     */
    public ChainThinkInfoDetail(String thinkValue) {
        this.thinkValue = thinkValue;
    }

    public boolean isShowPercent() {
        return showPercent;
    }

    public void setShowPercent(boolean showPercent) {
        this.showPercent = showPercent;
    }

    public boolean isShowLine() {
        return showLine;
    }

    public void setShowLine(boolean showLine) {
        this.showLine = showLine;
    }

    public String getThinkKey() {
        return thinkKey;
    }

    public void setThinkKey(String thinkKey) {
        this.thinkKey = thinkKey;
    }

    public String getThinkValue() {
        return thinkValue;
    }

    public void setThinkValue(String thinkValue) {
        this.thinkValue = thinkValue;
    }
}
