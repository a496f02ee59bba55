/*
 * Stand-in for the engine's unbound function call "name(args)", scalar or aggregate.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class UnboundFunctionCall extends UnboundExpr {
    private final List<SBExpr> args;
    private final SBExpr function;

    public UnboundFunctionCall(List<SBExpr> args, SBExpr function, Location location) {
        super(location);
        this.args = args;
        this.function = function;
    }

    @Override
    public List<SBExpr> getChildren() { return args; }

    @Override
    public UnboundExpr copyWithDifferentChildren(List<SBExpr> children) {
        return new UnboundFunctionCall(children, function, getLocation());
    }

    /** True when this calls an aggregate function, as far as its name and arguments tell. */
    boolean callsAggregate() {
        if (!(function instanceof UnboundFieldReference)) {
            return false;
        }
        Builtins.Fn fn = Builtins.function(function.getNameString(), args.size());
        return fn != null && fn.aggregate;
    }

    @Override
    AggregateExpr bind(ExprContext ctxt) throws ExprException {
        if (!(function instanceof UnboundFieldReference)) {
            throw new ExprException(function + " is not a function", getLocation());
        }
        return bindCall(ctxt, ((UnboundFieldReference) function).getReferenceName(), args, this);
    }

    /** Binds a call of the named function (also used for "a name b" operators). */
    static AggregateExpr bindCall(ExprContext ctxt, LocatedString name, List<SBExpr> args, SBExpr at) throws ExprException {
        Builtins.Fn fn = ctxt.getTypecheckEnv().function(name.getString(), args.size());
        if (fn == null) {
            throw new ExprException((Builtins.isFunctionName(name.getString()) ? "Wrong number of arguments to function "
                    : "Unknown function ") + name, at.getLocation());
        }
        if (fn.aggregate && !ctxt.allowsAggregates()) {
            throw new ExprException("Aggregate function " + fn.name + " is not allowed here", at.getLocation());
        }
        if (fn.aggregate && ctxt.inAggregate) {
            throw new ExprException("Aggregate function " + fn.name + " may not be nested in another", at.getLocation());
        }
        boolean outer = ctxt.inAggregate;
        ctxt.inAggregate = outer || fn.aggregate;
        try {
            List<AggregateExpr> bound = new ArrayList<>();
            for (SBExpr arg : args) {
                bound.add(arg.bindSingle(ctxt));
            }
            return CCall.function(fn, bound, at);
        } finally {
            ctxt.inAggregate = outer;
        }
    }

    @Override
    protected String render() {
        return operand(function, ATOM, false) + "(" + args.stream().map(SBExpr::getStringRep).collect(Collectors.joining(", ")) + ")";
    }
}
