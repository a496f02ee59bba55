/*
 * Stand-in for the engine's pair of input and output port counts of an operator.
 */
package com.melnodor.sb.operator;

public class PortCounts {
    private final int outputPortCount;

    /** The container takes its input ports from its input schemas: only the output count is kept. */
    public PortCounts(int inputPortCount, int outputPortCount) {
        this.outputPortCount = outputPortCount;
    }

    public int getOutputPortCount() {
        return outputPortCount;
    }
}
