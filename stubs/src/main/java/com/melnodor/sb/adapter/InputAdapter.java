/*
 * Stand-in for the engine's base class of input adapters: operators that bring data in from
 * outside, usually from a runnable they register.
 */
package com.melnodor.sb.adapter;

import com.melnodor.sb.operator.Operator;

public abstract class InputAdapter extends Operator {
}
