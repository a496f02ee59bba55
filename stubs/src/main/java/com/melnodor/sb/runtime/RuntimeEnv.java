/*
 * Stand-in for the engine's run-time environment of an evaluator (its clock, node and
 * container); the stand-in's expressions need nothing from it.
 */
package com.melnodor.sb.runtime;

public class RuntimeEnv {
}
