/*
 * Runs a user-supplied Java class as an alert action. doAction substitutes tuple fields into the
 * configured class name and checks the result against whitelist globs from a system property. It
 * then loads and instantiates the class and builds a copy of the action with substituted parameter
 * keys and values. Finally it calls the class's action method reflectively through one of two
 * supported interfaces and returns the Boolean result. validateAction only checks that a class
 * name is present.
 */
package com.melnodor.liveview.server.alert;

import com.melnodor.liveview.client.AbstractTupleEvent;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.TupleAddedEvent;
import com.melnodor.liveview.client.alert.ExecuteJavaAction;
import com.melnodor.liveview.client.alert.IExecJavaAction;
import com.melnodor.liveview.client.alert.actions.ExecJavaAction;
import com.melnodor.liveview.client.internal.AlertRuleImpl;
import com.melnodor.liveview.client.internal.AlertUtil;
import com.melnodor.liveview.client.internal.ExecuteJavaActionImpl;
import com.melnodor.liveview.internal.protocol.jaxb.AlertRule;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Invokes the user code to execute arbitrary action
 *
 */
public class ExecJavaImpl implements IAction {

    private Logger logger = LoggerFactory.getLogger(ExecJavaImpl.class);

    /**
     * Semicolon-separated globs; the default ends in *, which matches a single name segment, so
     * only classes directly inside that package pass, not subpackages.
     */
    private final String classWhiteList = Util.getSystemProperty("liveview.alert.execjava.class.whitelist.glob", "com.tibco.ldm.sample.*");
    /**
     * Compiled on the first check by any instance and then reused by every instance.
     */
    private static volatile List<Pattern> patternClasses = null;

    private void isClassOK(String className) throws LiveViewException {
        // lazy, only parse the whitelist the first time it is needed
        if (patternClasses == null) {
            // an empty whitelist allows no class
            if (classWhiteList.isEmpty()) {
                // With an empty whitelist patternClasses stays null, so every call comes back here
                // and is rejected.
                logger.debug(String.format("liveview.alert.execjava.class.whitelist is empty, so failing %s", className));
                throw LiveViewExceptionType.ALERT_EXEC_JAVA_CLASS_NOT_ALLOWED.error(className);
            }

            List<Pattern> patterns = new ArrayList<>();
            String[] classNameArray = classWhiteList.split(";");
            for (String c : classNameArray) {

                // Dots are escaped before ? is turned into a regex dot, so ? matches any one
                // character and * becomes [\w]+; for example, a.b.* becomes a\.b\.[\w]+.
                String regEx = c.replace(".", "\\.");
                regEx = regEx.replace("?", ".");
                regEx = regEx.replace("*","[\\w]+");
                Pattern p = Pattern.compile(regEx);
                patterns.add(p);
            }
            patternClasses = patterns;
        }

        // every time the provided class MUST match ONE of the patterns
        for (Pattern p : patternClasses) {
            // matches() requires the whole name to match, so a.b.* accepts a.b.C but rejects
            // a.b.C.D.
            Matcher matcher = p.matcher(className);
            if (matcher.matches()) {
                // looks good. PASS
                return;
            }
        }

        // the provided className failed all the tests. bounce it.
        logger.debug(String.format("class %s failed all patterns", className));
        throw LiveViewExceptionType.ALERT_EXEC_JAVA_CLASS_NOT_ALLOWED.error(className);

    }

    @Override
    public boolean doAction(AlertRule alertRule, AlertRule.Actions.Action action, AbstractTupleEvent event)
            throws LiveViewException {
        // className
        String className = action.getExecJava().getClazz();
        Tuple tuple = event.getTuple();

        // Substitution happens before the whitelist check, so the name that is checked is the one
        // that gets loaded.
        className = AlertUtil.parseFields(alertRule, tuple, className);

        isClassOK(className);

        // Load this class and create an instance
        Class<?> actionClass = null;
        try {
            // Loaded through the class loader that defined this class.
            actionClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            logger.debug("ExecJavaImpl: Load class", e);
            throw LiveViewExceptionType.error(e);
        }

        logger.debug(Msg.format("ExecJavaImpl: doing {0}", className));
        // The copy holds only an ExecJava with a fresh parameter list, so substitution never
        // changes the rule's own action.
        AlertRule.Actions.Action newAction = new AlertRule.Actions.Action();
        AlertRule.Actions.Action.ExecJava newExecJava = new AlertRule.Actions.Action.ExecJava();
        newAction.setExecJava(newExecJava);
        AlertRule.Actions.Action.ExecJava.Parameters newParams = new AlertRule.Actions.Action.ExecJava.Parameters();
        newAction.getExecJava().setParameters(newParams);

        // assume these are unmutable - so we can deep copy the parameters with field substitution if available
        AlertRule.Actions.Action.ExecJava.Parameters params = action.getExecJava().getParameters();
        List<AlertRule.Actions.Action.ExecJava.Parameters.Parameter> convertedParam = new ArrayList<>();
        if (params != null) {
            for (AlertRule.Actions.Action.ExecJava.Parameters.Parameter p : params.getParameter()) {
                AlertRule.Actions.Action.ExecJava.Parameters.Parameter newP = new AlertRule.Actions.Action.ExecJava.Parameters.Parameter();
                newP.setKey(AlertUtil.parseFields(alertRule, tuple, p.getKey()));
                newP.setValue(AlertUtil.parseFields(alertRule, tuple, p.getValue()));
                convertedParam.add(newP);
            }
            newAction.getExecJava().getParameters().getParameter().addAll(convertedParam);
        } else {
            // Without parameters, the original action object is passed on unchanged instead of the
            // copy.
            newAction =  action;
        }
        // ready to execute user code
        Method execJavaMethod = null;
        // Starts as false, so the method returns false when the class implements neither supported
        // interface.
        Object ret = false;
        try {
            // A new instance is created for every action, which requires an accessible no-argument
            // constructor.
            Object newExec = actionClass.newInstance();
            // getMethod finds public "action" methods declared on the class or inherited from a
            // superclass.
            if (IExecJavaAction.class.isAssignableFrom(actionClass)) {
                // IExecJavaAction is checked first, so a class implementing both interfaces is
                // called through this three-argument signature.
                execJavaMethod = actionClass.getMethod("action", new Class<?>[] { AlertRule.class, AlertRule.Actions.Action.class, TupleAddedEvent.class });
                ret = execJavaMethod.invoke(newExec, alertRule, newAction, event);
            } else if (ExecJavaAction.class.isAssignableFrom(actionClass)) {
                // This interface takes client-side wrappers of the rule and the substituted action
                // instead of the raw protocol objects.
                AlertRuleImpl alertRuleImpl = new AlertRuleImpl(alertRule);
                ExecuteJavaActionImpl executeJavaActionImpl = new ExecuteJavaActionImpl(newAction);
                execJavaMethod = actionClass.getMethod("action", new Class<?>[] { com.melnodor.liveview.client.alert.AlertRule.class, ExecuteJavaAction.class, AbstractTupleEvent.class });
                ret = execJavaMethod.invoke(newExec, alertRuleImpl, executeJavaActionImpl, event);
            } else {
                logger.warn("Java Class name and implementation error for ExecJava");
            }

            // A null or non-Boolean result fails here and is wrapped by the catch below, like any
            // reflection or user-code error.
            return (Boolean) ret;
        } catch (Exception e) {
            logger.debug("ExecJavaImpl: Invoke", e);
            throw LiveViewExceptionType.error(e);
        }
    }

    @Override
    public void cleanUp() {
        // no-op
    }

    @Override
    public void validateAction(AlertRule.Actions.Action action) throws LiveViewException {
        AlertRule.Actions.Action.ExecJava execJava = action.getExecJava();
        String className = execJava.getClazz();
        // Only the class name's presence is checked; the whitelist is applied when the action
        // runs.
        if (className == null || className.isEmpty()) {
            throw LiveViewExceptionType.ALERT_VALIDATION_ERROR.error("Class name missing in Exec Java action");
        }
    }

}
