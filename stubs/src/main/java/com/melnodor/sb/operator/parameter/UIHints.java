/*
 * Stand-in for the engine's editor hints of an operator property (the tab it is shown on); no
 * editor reads them here, so they are taken and not kept.
 */
package com.melnodor.sb.operator.parameter;

public class UIHints {
    public static UIHints create() {
        return new UIHints();
    }

    public UIHints setTab(String tab) {
        return this;
    }
}
