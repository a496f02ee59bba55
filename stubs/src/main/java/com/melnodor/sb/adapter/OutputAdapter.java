/*
 * Stand-in for the engine's base class of output adapters: operators that hand data to something
 * outside.
 */
package com.melnodor.sb.adapter;

import com.melnodor.sb.operator.Operator;

public abstract class OutputAdapter extends Operator {
}
