/*
 * Stand-in for the engine's editor hints of an operator property (the tab it is shown on).
 */
package com.melnodor.sb.operator.parameter;

public class UIHints {
    private String tab;

    public static UIHints create() {
        return new UIHints();
    }

    public UIHints setTab(String tab) {
        this.tab = tab;
        return this;
    }
}
