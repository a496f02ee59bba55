/*
 * Stand-in for the engine's base of generated data classes: here only the type of the keys that
 * identify the groups of an aggregate accumulator (runtime.dynagg); keys are compared by value.
 */
package com.melnodor.sb.dataclass.activevoice;

public abstract class DataClassBase {
}
