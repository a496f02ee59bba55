package com.melnodor.liveview.config;

import com.melnodor.liveview.config.model.lvconf.LiveviewConfiguration;

import java.util.List;

/**
 * A helper class for defining a StreamBase expression macro. It also handles
 * validating itself.
 *
 */
final class ExprMacroConfig extends AbstractConfigObject
{
    private final LiveviewConfiguration.ExprMacro expr;

    ExprMacroConfig(ValidationContext ctx, LiveviewConfiguration.ExprMacro expr, String id)
    {
        super(ctx, id);
        this.expr = expr;
    }

    LiveviewConfiguration.ExprMacro getExprMacro() {
        return expr;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getId()
    {
        // The id comes from the macro element itself, not from the id passed to the constructor.
        return expr.getId();
    }

    @Override
    void validateNode() throws ConfigExceptionType.ConfigException
    {
        push("expr-macro");
        super.validateNode();

        // Check the following invariants:
        // - parameters after a parameter with a default value must also have a default value
        // - each macro parameter name must appear in the expression.
       
        // A parameter with a default value is optional, so no required
        // parameter may follow it
        boolean defaultParamFound = false;
        // If expr has parameters
        if (expr.getParameters() != null) {
            // Parameter positions in the pushed path are 1-based.
            int i=1;
            for (LiveviewConfiguration.ExprMacro.Parameters.Parameter p : expr.getParameters().getParameter()) {
                push("parameters/parameter", i++);
                if (p.getDefaultValue() != null) 
                    defaultParamFound = true;
                else {
                    if (defaultParamFound)
                        throw ConfigExceptionType.NO_REQUIRED_PARAM_AFTER_OPTIONAL.error();
                }

                // This is a plain substring test, so a name like "fld" counts as present when the
                // expression holds only "$fld_name".
                if (!expr.getExpr().contains("$" + p.getName()))
                    throw ConfigExceptionType.PARAMETER_MISSING_FROM_MACRO.error(p.getName());

                pop();
            }

            // Finally, reject a parameter name that is a prefix of a later
            // parameter name. For example
            //   <parameter name="fld"/>
            //   <parameter name="fld_name"/>
            // is invalid, since expanding $fld would also alter $fld_name
            for (int j = 0; j < expr.getParameters().getParameter().size(); j++) {
                String name1 = expr.getParameters().getParameter().get(j).getName();
                push("parameters/parameter", j+1);
                for (int k = j + 1; k < expr.getParameters().getParameter().size(); k++) {
                    String name2 = expr.getParameters().getParameter().get(k).getName();
                    // Equal names also match startsWith, so a duplicate parameter name is rejected
                    // here as well.
                    if (name2.startsWith(name1))
                        throw ConfigExceptionType.MACRO_PARAMETER_NAME_ISSUE.error(name1, name2);
                }
                pop();
            }
        }

        pop();
    }

    /**
     * Expand the macro against the provided parameters.
     * 
     * @param call the parameters to bind
     * @return the expanded StreamBase expression string, or null
     */
    String expandMacro(MacroParser call)
    {
        String expanded;
        
        if (expr.getParameters() == null) {
            // There are no expected parameters; see if there are any passed; if there are,
            // that's a problem
            if (call.getParameterValues().isEmpty())
                return expr.getExpr().trim();
            return null;
        } else if (expr.getParameters().getParameter().size() < call.getParameterValues().size())
            return null;

        // Bind each positional argument textually to expression
        List<LiveviewConfiguration.ExprMacro.Parameters.Parameter> params = expr.getParameters().getParameter();

        // Bind parameters until all arguments are used
        List<String> paramVals = call.getParameterValues();
        expanded = expr.getExpr();
        int i = 0;
        for (; i < paramVals.size(); i++) {
            // Every occurrence is replaced textually. For example, "$a + $b" with argument "1" and
            // a default of "2" for b gives "1 + 2".
            expanded = expanded.replace("$"+params.get(i).getName(), paramVals.get(i));
        }
        // Remaining parameters use their default values; without one the macro can't be expanded.
        for (; i < params.size(); i++) {
            LiveviewConfiguration.ExprMacro.Parameters.Parameter p = params.get(i);
            if (p.getDefaultValue() == null)
                return null;
            expanded = expanded.replace("$"+p.getName(), p.getDefaultValue());
        }
        
        return expanded.trim();
    }
}
