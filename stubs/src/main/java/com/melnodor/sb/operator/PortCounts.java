/*
 * Stand-in for the engine's pair of input and output port counts of an operator.
 */
package com.melnodor.sb.operator;

public class PortCounts {
    private final int inputPortCount;
    private final int outputPortCount;

    public PortCounts(int inputPortCount, int outputPortCount) {
        this.inputPortCount = inputPortCount;
        this.outputPortCount = outputPortCount;
    }

    public int getInputPortCount() {
        return inputPortCount;
    }

    public int getOutputPortCount() {
        return outputPortCount;
    }
}
