/*
 * Builds a model of a parsed LiveView query and checks it against a cataloged table. The
 * constructor copies the query's parts out of the parsed form: projection, predicate, group by,
 * order by, limit, window, pivot and having. validate then merges the table filter and an
 * additional predicate into the where clause and binds the projection and predicate against the
 * table schema. It also sets the aggregate, calculated-column and pivot flags and the result
 * schema, and searches every expression for blacklisted functions. A having clause is rewritten by
 * tree-rebuilding visitors: it is folded into the where clause for non-aggregate queries, or kept
 * with projected expressions renamed for aggregate ones.
 */
package com.melnodor.liveview.server.query;

import antlr.RecognitionException;
import antlr.TokenStreamException;

import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.client.LiveViewQueryLanguage;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.config.QueryConfigParserUtil;
import com.melnodor.liveview.config.TableConfig;
import com.melnodor.liveview.internal.protocol.jaxb.TypedFieldType;
import com.melnodor.liveview.server.core.Util;
import com.melnodor.liveview.server.liveviewexpr.LiveViewQuery;
import com.melnodor.liveview.server.liveviewexpr.LiveViewQueryImpl;
import com.melnodor.liveview.server.table.CatalogedTable;
import com.melnodor.liveview.server.table.LiveViewQueryLanguageTable;
import com.melnodor.liveview.server.table.jdbc.JDBCTableProvider;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.UnboundAs;
import com.melnodor.sb.expr.UnboundCaptureNull;
import com.melnodor.sb.expr.UnboundFieldReference;
import com.melnodor.sb.expr.UnboundFunctionCall;
import com.melnodor.sb.expr.UnboundOp;
import com.melnodor.sb.expr.UnboundParens;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.expr.visitor.BoundExprVisitor;
import com.melnodor.sb.expr.visitor.FunctionsSearchVisitor;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.TextLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Most fields are fixed in the constructor. validate can still change predicate, having,
 * tableName, the displayable predicate and the projection list and strings, so getters can return
 * different values before and after it.
 */
public final class QueryModelImpl extends QueryModelBase {
   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(super.toString());
      sb.append("\nprojectAll: ").append(projectAll);
      sb.append("\nprojectionStr: ").append(projectionExprs);
      sb.append("\ntableName: ").append(tableName);
      sb.append("\npredicate: ").append(predicate);
      sb.append("\npredicateTimeInMillis: ").append(predicateTimeInMillis);
      sb.append("\nlimit: ").append(limit);
      sb.append("\ntimestampField: ").append(timestampField);
      sb.append("\nwindowStartExpr: ").append(windowStartExpr);
      sb.append("\nwindowEndExpr: ").append(windowEndExpr);
      sb.append("\ngroupby: ").append(groupby);
      sb.append("\norderby: ").append(orderDef);
      sb.append("\nhaving: ").append(having);
      return sb.toString();
   }
   /**
    * The query must be a LiveViewQueryImpl, otherwise the cast throws ClassCastException before
    * any field is set.
    */
   public QueryModelImpl(CatalogedTable catalogedTable, LiveViewQuery query,
      LiveViewQueryType lvqt, String blacklisted, String additionalPredicate) {

      super(catalogedTable, ((LiveViewQueryImpl) query).getOriginalQuery(), lvqt, additionalPredicate);
      this.blacklist = blacklisted;
      LiveViewQueryImpl impl = (LiveViewQueryImpl) query;
      this.projectionExprs = impl.getProjectionExprs();
      this.projectionStr = ExprUtil.toString(this.projectionExprs);
      // A delete ("delete from T ...") has no projection and takes whole rows.
      this.projectAll = projectionExprs == null || projectionExprs.size() == 1 && projectionExprs.get(0).isStarExpr();
      this.tableName = impl.getTable();
      this.predicate = impl.getPredicateExpr();
      // String forms are cached beside the expressions and are null when the part is absent, so
      // the getters never have to render an expression themselves.
      this.predicateStr = predicate != null ? predicate.getStringRep() : null;
      this.predicateTimeInMillis = impl.getTemporalPredicateComponent();
      this.groupby = impl.getGroupByExprs();
      // groupbyStr holds one string per group-by expression in the same order, and is null exactly
      // when groupby is null.
      if (groupby!=null) {
    	  this.groupbyStr = new ArrayList<String>(groupby.size());
	      for (SBExpr expr : groupby) {
	    	  groupbyStr.add(expr.getStringRep());
	      }
      } else {
    	  this.groupbyStr =null;
      }
      this.orderDef = impl.getRuntimeOrderDefinition();
      // Turns the runtime order definition into the client form field by field; any direction
      // other than ASCENDING becomes DESCENDING, so "order by a asc, b desc" yields [(ASCENDING,
      // a), (DESCENDING, b)].
      this.lvOrderDef = new com.melnodor.liveview.client.OrderDefinition();
      for (OrderDefinition.OrderElement element : orderDef.getElements()) {
         lvOrderDef.add((element.getDirection() == Direction.ASCENDING
                         ? com.melnodor.liveview.client.OrderDefinition.Direction.ASCENDING
                         : com.melnodor.liveview.client.OrderDefinition.Direction.DESCENDING),
                        element.getField());
      }
      this.limit = impl.getLimit();
      this.timestampField = impl.getTimestampField();
      this.windowStartExpr = impl.getWindowStartSBExpr();
      this.windowStartStr = windowStartExpr != null ? windowStartExpr.getStringRep() : null;
      this.windowEndExpr = impl.getWindowEndSBExpr();
      this.windowEndStr = windowEndExpr != null ? windowEndExpr.getStringRep() : null;
      this.pivotValues = impl.getPivotValueExprs();
      this.pivotValuesStr = ExprUtil.toString(pivotValues);
      this.pivotAggExprs = impl.getPivotAggExprs();
      this.pivotAggExprsStr = ExprUtil.toString(pivotAggExprs);
      this.pivotField = impl.getPivotField();
      this.hasPivot = impl.hasPivot();
      this.having = impl.getHavingExpr();
      // Both predicates start out identical; they only differ once validate merges in the table
      // filter and the additional predicate.
      this.displayablePredicate = this.predicate;
      this.displayablePredicateStr = this.predicateStr;
   }

   /**
    * Validates the query against the given table: combines and parses the predicates,
    * checks order by, limit, timestamp field, projection, having and group by, and
    * rejects blacklisted functions.
    */
   @Override
   public void validate(CatalogedTable catalogedTable, boolean includeInternal) throws LiveViewException {
      // Kept so isIncludeInternal reports the flag of the last validate call.
      this.includeInternal = includeInternal;
      if (catalogedTable == null) {
         throw LiveViewExceptionType.UNKNOWN_TABLE.error(tableName);
      }

      try {
         String filteredPredicateStr = null;
         // A filtered table is queried through its real underlying table, so the name is swapped
         // and the table's filter text is later merged into the where clause.
         if (catalogedTable.isFilteredTable()) {
            alterTableNameToFilteredTable();
            filteredPredicateStr = catalogedTable.getPredicateFilter();
         }


         if (predicate != null) {
            // The executed predicate merges query predicate, table filter and additional
            // predicate; the displayable one leaves out the additional predicate, so clients see
            // only their own clause plus the table filter.
            predicateStr = QueryUtil.processPredicate(predicate.getStringRep(), filteredPredicateStr, additionalPredictate);
            displayablePredicateStr = QueryUtil.processPredicate(predicate.getStringRep(), filteredPredicateStr);
         } else {
            predicateStr = QueryUtil.processPredicate(filteredPredicateStr, additionalPredictate);
            displayablePredicateStr = filteredPredicateStr;
         }
         // The merged text is re-parsed only when it is not blank; otherwise predicate keeps its
         // constructor value. The string rep is set to the merged text so later getStringRep calls
         // return it.
         if (predicateStr != null && !predicateStr.trim().isEmpty()) {
        	 this.predicate = ExprUtil.parseUnbound(LocatedString.wrap(predicateStr));
        	 this.predicate.setStringRep(predicateStr);
         }
         if (displayablePredicateStr != null && !displayablePredicateStr.trim().isEmpty()) {
        	 this.displayablePredicate = ExprUtil.parseUnbound(LocatedString.wrap(displayablePredicateStr));
        	 this.displayablePredicate.setStringRep(displayablePredicateStr);
         }
      } catch (Exception e) {
         // Any failure while merging or parsing, of any exception type, is reported as
         // EXPRESSION_ERROR carrying only the message.
         throw LiveViewExceptionType.EXPRESSION_ERROR.error(e.getMessage());
      }
      List<TypedFieldType> fieldList = catalogedTable.getFieldList();
      Set<String> tableFieldNames = getTableFieldNames(fieldList);
      // Order-by fields must name table columns directly; an unknown field is reported at position
      // 0, 0 because no source location is kept for it.
      OrderDefinition.OrderElement[] elements = orderDef.getElements();
      if (elements != null && elements.length>0 ) {
    	  for (OrderDefinition.OrderElement element : elements) {
	         if (!tableFieldNames.contains(element.getField())) {
	               throw LiveViewExceptionType.UNKNOWN_FIELD_AT.error(element.getField(), 0, 0);
	         }
	      }
    	  
	      // A limit of -1 means none (see hasLimit). Order by without a limit is rejected when the
	      // table lists LIVEVIEW among its query languages.
	      if (limit == -1) {
	         Set<LiveViewQueryLanguage> qls = catalogedTable.getQueryLanguages();
	         for (LiveViewQueryLanguage ql : qls) {
	            if (ql.equals(LiveViewQueryLanguage.LIVEVIEW)) {
	               throw LiveViewExceptionType.INVALID_REQUEST.error(Msg.format("order by queries must specify a limit"));
	            }
	         }
	      }
	      // An order-by query that is CONTINUOUS is rejected whatever its limit.
	      if (queryType == LiveViewQueryType.CONTINUOUS) {
	         throw LiveViewExceptionType.INVALID_REQUEST.error(Msg.format("order by queries can not be of type CONTINUOUS only"));
	      }
      }
      if (limit == 0) {
          throw LiveViewExceptionType.INVALID_REQUEST.error("Limit size may not be zero");
      }
      if (timestampField != null && !tableFieldNames.contains(timestampField)) {
         throw LiveViewExceptionType.UNKNOWN_FIELD_AT.error(timestampField, 0, 0);
      }
      // validateProjection sets isAggQuery, isCalcColumnQuery, isPivotQuery and resultSchema,
      // which the checks below read, so it must run first. A LiveViewException passes through
      // unchanged; anything else becomes INVALID_PROJECTION_EXPR.
      try {
         validateProjection(catalogedTable, includeInternal);
      } catch (LiveViewException e) {
         throw e;
      } catch (Exception e) {
         throw LiveViewExceptionType.INVALID_PROJECTION_EXPR.error(projectionExprs, e.getMessage());
      }
      if (elements.length > 0 && isAggQuery) {
         throw LiveViewExceptionType.INVALID_REQUEST.error(Msg.format("order by queries can not have aggregate functions"));
      }
      // If the query is not aggregate, a having clause is rewritten to refer to table fields and
      // then merged into both predicates. For example, with projection "a+b AS x", "x > 5" has x
      // replaced by a+b. It is then cleared, so no having step remains. For an aggregate query,
      // projected expressions are renamed to their output names instead.
      if (having != null) {
         if (!isAggQuery) {
            having = rename(new RewriterForward(), having, projectionExprs);
            if (predicate == null) {
               predicateStr = having.getStringRep();
               predicate = having;
            } else {
               // The merged text must be re-parsed because the executed predicate is bound and
               // evaluated below, not just displayed.
               predicateStr = QueryUtil.processPredicate(predicate.getStringRep(), having.getStringRep());
               try {
                  predicate = ExprUtil.parseUnbound(LocatedString.wrap(predicateStr));
               } catch (Exception e) {
                  throw LiveViewExceptionType.EXPRESSION_ERROR.error(e.getMessage());
               }
               predicate.setStringRep(predicateStr);
            }
            if (displayablePredicate == null) {
               displayablePredicateStr = having.getStringRep();
               displayablePredicate = having;
            } else {
               displayablePredicateStr = QueryUtil.processPredicate(displayablePredicate.getStringRep(), having.getStringRep());
               displayablePredicate.setStringRep(displayablePredicateStr);
            }
            having = null;
         } else {
            having = rename(new RewriterBack(), having, projectionExprs);
         }
      }
      // Runs after the having merge so that a folded having clause is type-checked as part of the
      // where clause.
      if (predicate != null && !(predicate).equals("")) {
         try {
            validatePredicate(catalogedTable, predicate);
         } catch (ExprException e) {
            throw LiveViewExceptionType.EXPRESSION_ERROR.error(e.getMessage());
         }
      }
      // Group by needs aggregate functions unless this is a pivot query; a calculated-column query
      // with group by is rejected here too.
      if (hasGroupBy() && !isPivotQuery && (!isAggQuery || isCalcColumnQuery)) {
         throw LiveViewExceptionType.INVALID_REQUEST.error(Msg.format("group by queries must use aggregate functions"));
      }
      // From here on a pivot query counts as aggregate for anyone reading isAggQuery.
      if (isPivotQuery) {
         isAggQuery = true;
      }

      // The blacklist is a comma-separated list of function names, e.g. "f,g" gives {"f", "g"}; no
      // trimming is done, so a space after a comma stays part of the next name.
      Set<String> blackListedFunctionsSet = new HashSet<String>(Arrays.asList(this.blacklist.split(",")));
      // One aggregate context built from the base schema is shared by every search below.
      AggregateContext context = (AggregateContext) ExprUtil.prepareContext(getSchema(), true);
      if (projectionExprs != null) {
         for (SBExpr expr : projectionExprs) {
            searchBlackList(expr, context, blackListedFunctionsSet);
         }
      }
      // searchBlackList returns at once for a null expression, so having, which is cleared for
      // non-aggregate queries, and absent window bounds need no guard.
      searchBlackList(predicate, context, blackListedFunctionsSet);
      searchBlackList(having, context, blackListedFunctionsSet);
      searchBlackList(windowStartExpr, context, blackListedFunctionsSet);
      searchBlackList(windowEndExpr, context, blackListedFunctionsSet);
      if (pivotAggExprs != null) {
         for (SBExpr expr : pivotAggExprs) {
            searchBlackList(expr, context, blackListedFunctionsSet);
         }
      }

   }




   /**
    * The expression is bound, then the bound tree is walked breadth first: remove(0) makes the
    * list a FIFO queue. The visitor is reset before each node, so a false from visitEnter refers
    * to that node alone and raises BLACKLISTED_FUNCTION_FOUND with the function name. An
    * ExprException at a node is logged and the walk still goes on to its children.
    */
   private void searchBlackList(SBExpr expr, AggregateContext context, Set<String> blackList) throws LiveViewException {
      if (expr == null)
         return;

      ArrayList<AggregateExpr> queue = new ArrayList<AggregateExpr>();
      FunctionsSearchVisitor visitor = new FunctionsSearchVisitor(blackList);

      try {
         queue.add(expr.bindSingle(context));
      } catch (ExprException e) {
         logger.debug("Unable to bind exception" + expr.toString());
      }

      while (!queue.isEmpty()) {
         AggregateExpr top = queue.remove(0);
         visitor.reset();

         try {
            if (!visitor.visitEnter(top)) {
               throw LiveViewExceptionType.BLACKLISTED_FUNCTION_FOUND.error(visitor.getName());
            }
         }  catch (ExprException e) {
            logger.debug("Unable to bind exception" + expr.toString());
         }

         if (top.getChildCount() > 0) {
            for (AggregateExpr newExpr : top.getChildren()) {
               queue.add(newExpr);
            }
         }
      }
   }

   /**
    * Placeholder value that rename maps plain field projections to. Both rewriters filter entries
    * by this type, so a projected field name is never replaced. The "internal.mt." prefix and the
    * -2 location set it apart from parsed text.
    */
   @SuppressWarnings("serial")
   public static class EmptyNoneExpr extends UnboundCaptureNull {

      public EmptyNoneExpr(String name) throws ExprException {
         super(new LocatedString("internal.mt."+name,
               new TextLocation("internal.mt."+name, -2, -2)));
      }

   }

   /**
    * Mutable holder that carries a name and an expression through rename's stream until they are
    * collected into a map.
    */
   public static class Pair<A,B>  {
      public Pair(A a, B b) {
         this.first = a;
         this.second = b;
      }
      A first;
      B second;
   }



   /**
    * Rewrites the given expression with the rewriter, which is initialized with a map
    * from projection names (aliases or generated expr_N names) to projected expressions.
    */
   private SBExpr rename(Rewriter rewriter, SBExpr victim, List<SBExpr> supl) {
      // A select * projection has no names to map, so the expression comes back unchanged and not
      // wrapped in parentheses.
      if (supl.size() == 1 && supl.get(0).isStarExpr()) {
         return victim;
      }
      // The one-element array lets the lambda increment a counter, which a plain local could not
      // be. Unaliased calls and operators get expr_0, expr_1 in projection order, and aliases use
      // no number. Example: "a, sum(b), c*2 AS d, x+y" gives a→placeholder, expr_0→sum(b), d→c*2,
      // expr_1→x+y.
      final int [] box = new int[1];
      try {
         return (rewriter)
            .init(supl
                    .stream()
                    .map(expr -> {
                             if (expr instanceof UnboundFieldReference) {
                                try {
                                   return new Pair<>(expr.getNameString(),
                                                     new EmptyNoneExpr(expr.getNameString()));
                                } catch (ExprException e1) {
                                   throw new RuntimeException(e1);
                                }
                             } else if (expr instanceof UnboundAs) {
                                return new Pair<>(expr.getNameString(), (SBExpr)expr.getChild(0));
                            } else if (expr instanceof UnboundFunctionCall){
                              return new Pair<>("expr_"+box[0]++, expr);
                            } else if (expr instanceof UnboundOp){
                                return new Pair<>("expr_"+box[0]++, expr);
                            }
                             // Any other kind of projection expression stops the rewrite.
                             // Collectors.toMap also throws IllegalStateException if two entries
                             // share a name, for example the same field projected twice.
                             throw new RuntimeException(expr.getClass().getSimpleName() + " was unexpected");
                          }
                          )
                    .collect(Collectors.toMap(a -> a.first, a -> (SBExpr) a.second)))
            .inject(victim);
      } catch (ExprException e) {
         // The checked ExprException from the walk is rethrown unchecked.
         throw new RuntimeException(e);
      }
   }


    /**
     * Rebuilds an expression tree bottom up during a visitor walk. visitEnter opens a child list
     * for each node with children; the two-argument visitLeave closes it and copies the node onto
     * the rebuilt children, or takes a subclass replacement, and adds the result to the parent's
     * list. Subclasses decide replacements in the one-argument visitLeave. A child-list stack plus
     * result holds one walk's state, so each rename uses a new instance.
     */
    public static abstract class Rewriter implements BoundExprVisitor {

       protected SBExpr result;
       protected boolean rooted = false;
       protected int level = 0;

      /**
       * The parentheses give the real root a parent frame, so its rebuilt copy is collected like
       * any other child. The returned result is the last node left, normally the rebuilt
       * parentheses, so "x > 5" comes back as a parenthesized rewrite.
       */
      public SBExpr inject(SBExpr in) throws ExprException {
         new UnboundParens(in.getLocation(), in)
            .accept(this);
         return result;
       }

       /**
        * Takes the name-to-expression map built by rename and returns this so inject can be
        * chained.
        */
       abstract Rewriter init(Map<String, SBExpr> collect);

       /**
        * Holds one child list per open node with children; the top list collects the rebuilt
        * children of the innermost open node.
        */
       protected final Stack<List<SBExpr>> childrenStack = new Stack<List<SBExpr>>();

       @Override
      public boolean visitEnter(SBExpr expr) throws ExprException {
         if (expr.getChildCount()>0) {
            List<SBExpr> curChildren = new ArrayList<SBExpr>(expr.getChildCount());
            childrenStack.push(curChildren);
         }
         return true;
       }
      /**
       * expr is the node to keep, maybe a replacement, and pickup is the node actually visited.
       * The pop depends on pickup's child count, matching the push made for it in visitEnter, so
       * the stack stays balanced either way.
       */
      public boolean visitLeave(SBExpr expr, SBExpr pickup) throws ExprException {
         if (pickup==expr) {
            if (expr.getChildCount()>0) {
               List<SBExpr> curChildren = childrenStack.pop();
               expr = expr.copyWithDifferentChildren2(curChildren);
            }
         } else {
            if (pickup.getChildCount()>0) {
               // the replacement is used as is, so the collected children are dropped
               childrenStack.pop();
            }
         }
         // The stack is empty only after the outermost node closes, which has no parent list to
         // join.
         if (!childrenStack.isEmpty()) {
            childrenStack.peek().add(expr);
         }
         result=expr;
         return true;
       }

      }




   /**
    * Replaces references to projection names with the projected expressions so the clause can be
    * evaluated on table rows.
    */
   public static class RewriterForward extends Rewriter {

      private Map<String, SBExpr> cc;
      private List<String> fastcheck;


      @Override
      public Rewriter init(Map<String, SBExpr> collect) {
         this.cc = collect;
         // Only names bound to real expressions can be replaced. With {a→placeholder,
         // total→sum(b)}, fastcheck is [total], so a stays a field reference.
         this.fastcheck = collect.entrySet()
            .stream()
            .filter(a -> !(a.getValue() instanceof EmptyNoneExpr))
            .map(a -> a.getKey())
            .collect(Collectors.toList());
         return this;
      }

      /**
       * Nothing to do per node; all replacement happens on leave.
       */
      public void visit(SBExpr expr) throws ExprException {}

      /*
       * Replaces a reference to a projection name with the projected expression.
       */
      @Override
      public boolean visitLeave(SBExpr expr) throws ExprException {
         SBExpr expr2 = expr;
         if (expr instanceof UnboundFieldReference) {
            // The replacement is the projected expression itself; the children collected for the
            // reference are dropped by the base visitLeave.
            if (fastcheck.contains(expr.getNameString())) {
                expr = cc.get(expr.getNameString());
            }
         }
         return super.visitLeave(expr, expr2);
      }
   }

   /**
    * Replaces projected expressions with references to their output names so an aggregate having
    * clause reads result fields, e.g. "sum(b) > 10" with "sum(b) AS total" becomes "total > 10".
    * Matching compares string reps, so only textually identical expressions match.
    */
   public static class RewriterBack extends Rewriter {
      private Map<String, String> cc;
      private List<String> fastcheck;
      private SBExpr result;

      @Override
      public Rewriter init(Map<String, SBExpr> collect) {
         // Inverts the map to expression text → name; two projections with identical text make
         // toMap throw IllegalStateException.
         this.cc = collect.entrySet()
            .stream()
            .collect(Collectors.toMap(ce -> ce.getValue().getStringRep(), ce ->ce.getKey().toString()));

         this.fastcheck = collect.entrySet()
            .stream()
            // if it was a field reference we dont try to go back and do it again
            .filter(a -> !(a.getValue() instanceof EmptyNoneExpr))
            .map(a -> a.getValue().getStringRep())
            .collect(Collectors.toList());

         return this;
      }

      public void visit(SBExpr expr) throws ExprException {}

      @Override
      public boolean visitLeave(SBExpr expr) throws ExprException {
         SBExpr o =expr;
         // Checked on every node after its children, at any depth. When an outer node matches, the
         // children rebuilt for it are dropped in favor of the single reference.
         if (fastcheck.contains(expr.getStringRep())) {
            // The new reference keeps the replaced expression's location for error reporting.
            o = new UnboundFieldReference(new LocatedString(cc.get(expr.getStringRep()), expr.getLocation()));
         }
         return super.visitLeave(o, expr);
      }

   }

   /**
    * Binds the predicate against the table schema, internal fields included, in a test typecheck
    * environment. A non-BOOL result such as a bare integer column is rejected. For CONTINUOUS and
    * SNAPSHOT_AND_CONTINUOUS queries, impure functions are rejected unless the property allows
    * them.
    */
   private void validatePredicate(CatalogedTable catalogedTable, SBExpr predicate) throws ExprException, LiveViewException {
      ExprContext ctxt = new ExprContext(TypecheckEnv.createTestTypecheckEnv());
      final TupleHandle th = new TupleHandle("checkSyntax");
      final Schema schema = Util.toSchema(catalogedTable, true);
      ctxt.addFieldReferences(null, new TupleItem() {
         @Override
         public Schema getSchema() {
            return schema;
         }
         @Override
         public TupleHandle getTupleHandle() {
            return th;
         }
      });
      AggregateExpr expression = predicate.bindSingle(ctxt);
      if (CType.BOOL != expression.getType()) {
         throw LiveViewExceptionType.PREDICATE_CAN_ONLY_BE_OF_TYPE_BOOLEAN.error(predicate);
      }

      if (!LiveViewProperties.Queries.LIVEVIEW_ALLOW_IMPURE_FUNCTION_IN_WHERE &&
            (LiveViewQueryType.CONTINUOUS == super.queryType || LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS == super.queryType)){
         if(!expression.isPurelyFunctional()){
            throw LiveViewExceptionType.PREDICATE_CANNOT_HAVE_IMPURE_FUNCTIONS.error(expression.getStringRep());
         }
      }
   }

   /**
    * Decides what kind of query this is and sets resultSchema. select * with pivot goes through
    * the pivot rewrite. select * without pivot returns the table schema and rejects group by.
    * Pivot with an explicit projection is rejected. Any other projection is classified by ExprUtil
    * and bound as aggregate or calculated.
    */
   private void validateProjection(CatalogedTable catalogedTable, boolean includeInternal) throws ExprException,
   EvalException, TupleException, LiveViewException, RecognitionException, TokenStreamException {
      Schema tableSchema = catalogedTable.getSchema(includeInternal);
      if (projectAll) {
         if (hasPivot()) {
            isPivotQuery = true;
            rewriteTheProjectionForPivotQuery(validatePivotAggregateExpressions(tableSchema),
                  validatePivotValueExpressions(tableSchema), tableSchema);
            resultSchema = checkRewriteAggregate(tableSchema);
         } else {
            resultSchema = tableSchema;
            isAggQuery = false;
            isCalcColumnQuery = false;
            if (hasGroupBy()) {
               throw LiveViewExceptionType.SELECT_STAR_INVALID_WITH_GROUPS.error();
            }
         }
      } else {
         if (hasPivot()) {
            throw LiveViewExceptionType.PIVOT_ALLOWED_ONLY_WITH_SELECT_STAR.error();
         } else {
            ExprUtil.ProjectionType projectionType = ExprUtil.ProjectionType.SIMPLE_FIELD_REFS;
            projectionType = ExprUtil.getProjectionType(projectionExprs, tableSchema, groupby);
            switch (projectionType) {
               case AGGREGATE:
                  isAggQuery = true;
                  resultSchema = checkAggregate(tableSchema);
                  break;
               case SIMPLE_FIELD_REFS:
               case SIMPLE_FIELD_ALIAS:
                  // Plain field references with group by are treated as aggregation over the
                  // groups; without group by they bind as calculated columns, and only an alias
                  // marks the query as calculated.
                  if (groupby.isEmpty()) {
                     isCalcColumnQuery = projectionType == ExprUtil.ProjectionType.SIMPLE_FIELD_ALIAS;
                     resultSchema = checkCalculated(tableSchema);
                     break;
                  } else {
                     isAggQuery = true;
                     resultSchema = checkAggregate(tableSchema);
                     break;
                  }
               case SIMPLE_CALCULATED:
                  isCalcColumnQuery = true;
                  if (!groupby.isEmpty()) {
                     throw LiveViewExceptionType.QF_GROUP_BY_NOT_ALLOWED_WITH_CALCULATED_COLUMNS.error();
                  }
                  resultSchema = checkCalculated(tableSchema);
                  break;
               default:
                  throw LiveViewExceptionType.PROJECTION_UNRESOLVABLE.error(getProjection());
            }
            // With internal fields, an aggregate result gets a long CQSInternalID field. Other
            // results get every internal table field not already projected, appended after the
            // projected fields in table order. The schema is rebuilt under tableName.
            if (includeInternal) {
               List<Schema.Field> schFields = new ArrayList<Schema.Field>(resultSchema.fields());
               if (isAggQuery) {
                  schFields.add(new Schema.Field("CQSInternalID", CompleteDataType.forLong()));
               } else {
                  Set<String> alreadyIncluded = new HashSet<String>();
                  for (Schema.Field field : resultSchema.getFields()) {
                     alreadyIncluded.add(field.getName());
                  }
                  for (Schema.Field tField : tableSchema ) {
                     if (com.melnodor.liveview.client.internal.Util.isInternalFieldName(tField.getName())
                           && !alreadyIncluded.contains(tField.getName())) {
                        schFields.add(tField);
                     }
                  }
               }
               resultSchema = new Schema(tableName, schFields);
            }
         }
      }
   }

   /**
    * Reads the base class catalogedTable field, not validate's argument. Uses the query-language
    * table name when the runtime table has one, and the real table's id otherwise.
    */
   private void alterTableNameToFilteredTable() {
      if (catalogedTable.getRealTable().getRuntimeTable() instanceof LiveViewQueryLanguageTable) {
          tableName = ((LiveViewQueryLanguageTable)catalogedTable.getRealTable().getRuntimeTable()).getLiveViewQueryLanguageTableName();
      } else {
          tableName = catalogedTable.getRealTable().getId();
      }
  }
	/**
	 * Each table field can be reached both through the "current" tuple and as a bare name, so
	 * "price * 2" binds. The result schema follows projection order.
	 */
	private Schema checkCalculated(Schema tableSchema) throws ExprException {
	      ExprContext exprContext = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
	      TupleHandle argTH = new TupleHandle("debugInfo");
	      exprContext.addFieldReferences(argTH, tableSchema, "current", new String[0]);
	      for (Schema.Field field : tableSchema) {
	         CType type = CUtil.toCType(field);
	         exprContext.addConstant(field.getName(), new TupleFieldRef(type, argTH, field.getName()));
	      }
	      AggregateExpr[] boundExprs = new AggregateExpr[projectionExprs.size()];
	      int i = 0;
	      for (SBExpr expr : projectionExprs) {
	         boundExprs[i++] = expr.bindSingle(exprContext);
	      }
	      return ExprUtil.createSchema(boundExprs);
	   }

	   /**
	    * Binds rewrittenProj, so it is valid only after rewriteTheProjectionForPivotQuery has set
	    * that text.
	    */
	   private Schema checkRewriteAggregate(Schema tableSchema) throws ExprException, EvalException,
	      RecognitionException, TokenStreamException, LiveViewException {
	      return ExprUtil.createSchema(ExprUtil.parseAndBindProjection(rewrittenProj,
	                                                                   TableConfig.prepareAggregateContext(tableSchema, groupby), true));
	   }

	   private Schema checkAggregate(Schema tableSchema) throws ExprException, EvalException, RecognitionException,
	   TokenStreamException, LiveViewException {
	      return ExprUtil.createSchema(QueryConfigParserUtil.bindAggregateExpression(projectionExprs,
	                                                                                 tableSchema, groupby));
	   }

	   private List<AggregateExpr> validatePivotAggregateExpressions(Schema tableSchema) throws ExprException,
	   EvalException, RecognitionException, TokenStreamException, LiveViewException {
	      return QueryConfigParserUtil.validatePivotAggregateExpressions(pivotAggExprs, tableSchema);
	   }

	   private List<AggregateExpr> validatePivotValueExpressions(Schema tableSchema) throws ExprException,
	   EvalException, RecognitionException, TokenStreamException, LiveViewException, TupleException {
	      return QueryConfigParserUtil.validatePivotValueExpressions(pivotField, pivotValues, tableSchema);
	   }

	   /**
	    * Stores the rewritten projection text, then replaces the contents of projectionExprs in
	    * place with its parsed form and refreshes projectionStr. getProjection prefers
	    * rewrittenProj from then on.
	    */
	   private void rewriteTheProjectionForPivotQuery(List<AggregateExpr> aggregateExpressionList,
	      List<AggregateExpr> pivotValuesList, Schema tableSchema) throws ExprException, EvalException,
	      RecognitionException, TokenStreamException {
	      this.rewrittenProj =
	         QueryConfigParserUtil.rewriteTheProjectionForPivotQuery(aggregateExpressionList, pivotValuesList,
	                                                                 tableSchema, hasGroupBy(), groupby);
	      List<SBExpr> reparsed = ExprUtil.parseExprList(rewrittenProj);
	      projectionExprs.clear();
	      projectionExprs.addAll(reparsed);
	      projectionStr = ExprUtil.toString(projectionExprs);
	   }

	   private final boolean projectAll;
	   private final List<SBExpr> projectionExprs;
	   private String tableName;
	   /**
	    * Where clause used for execution; validate replaces it with the merged, re-parsed
	    * predicate.
	    */
	   private SBExpr predicate;
	   private SBExpr having;
	   private String predicateStr;
	   private final long predicateTimeInMillis;
	   private final List<SBExpr> groupby;
	   private final com.melnodor.sb.qt.runtime.OrderDefinition orderDef;
	   private final com.melnodor.liveview.client.OrderDefinition lvOrderDef;
	   private final int limit;
	   private final String timestampField;
	   private final SBExpr windowStartExpr;
	   private final String windowStartStr;
	   private final SBExpr windowEndExpr;
	   private final String windowEndStr;
	   private final String pivotField;
	   private final List<SBExpr> pivotValues;
	   private final String pivotValuesStr;
	   private final List<SBExpr> pivotAggExprs;
	   /**
	    * False until validate runs; afterwards it holds the last value passed in.
	    */
	   public boolean isIncludeInternal() {
		return includeInternal;
	}

	private final String pivotAggExprsStr;
	   private final boolean hasPivot;
	   private boolean includeInternal;

	   @Override
	   public String getProjection() {
	      // rewrittenProj is set only by the pivot rewrite, so other queries return their own
	      // projection text.
	      return rewrittenProj != null ? rewrittenProj : projectionStr;
	   }
	   private String projectionStr;
	   private String rewrittenProj;
	   private final List<String> groupbyStr;
	   /**
	    * Where clause shown to clients: query predicate, table filter and any folded having,
	    * without the additional predicate.
	    */
	   private SBExpr displayablePredicate;
	   private String displayablePredicateStr;
	   private final String blacklist;

	   @Override
	   public boolean hasPredicate() {
	      return null != predicate;
	   }
	   @Override
	   public SBExpr getPredicateExpr() {
	      return predicate;
	   }
	   @Override
	   public boolean hasTemporalPredicate() {
	      // Only a positive value counts; zero or a negative value means no temporal predicate.
	      return predicateTimeInMillis > 0L;
	   }
	   @Override
	   public long getTemporalPredicateComponent() {
	      return predicateTimeInMillis;
	   }
	   @Override
	   public boolean hasGroupBy() {
	      return groupby.size() != 0;
	   }
	   @Override
	   public List<String> getGroupBy() {
	      return groupbyStr;
	   }
	   @Override
	   public boolean hasOrderBy() {
	      return !orderDef.isEmpty();
	   }
	   @Override
	   public String getTable() {
	      return tableName;
	   }
	   public void setTable(String tableName) {
		   this.tableName = tableName;
	   }
	   @Override
	   public boolean hasLimit() {
	      // -1 is the no-limit value; validate rejects a limit of zero.
	      return limit > -1;
	   }
	   @Override
	   public int getLimit() {
	      return limit;
	   }
	   @Override
	   public boolean hasTimeWindowedPredicate() {
	      return windowStartExpr != null || windowEndExpr != null;
	   }
	   @Override
	   public String getTimestampField() {
	      return timestampField;
	   }
		/**
		 * Collects column names into a set for membership checks; duplicate names collapse.
		 */
		private static Set<String> getTableFieldNames(List<TypedFieldType> fieldList) {
			Set<String> tableFieldNames = new HashSet<String>();
			for (TypedFieldType ft : fieldList) {
				tableFieldNames.add(ft.getName());
			}
			return tableFieldNames;
		}

		@Override
		public List<SBExpr> getProjectionExprs() {
			return projectionExprs;
		}

		@Override
		public List<SBExpr> getGroupByExprs() throws UnsupportedOperationException {
			return this.groupby;
		}

		@Override
		public com.melnodor.liveview.client.OrderDefinition getOrderDefinition() throws UnsupportedOperationException {
			return lvOrderDef;
		}
		@Override
		public OrderDefinition getRuntimeOrderDefinition() {
			return orderDef;
		}

		@Override
		public SBExpr getWindowStartSBExpr() throws UnsupportedOperationException {
			return windowStartExpr;
		}

		@Override
		public SBExpr getWindowEndSBExpr() throws UnsupportedOperationException {
			return windowEndExpr;
		}

		@Override
		public String getWindowStartExpr() {
			return windowStartStr;
		}

		@Override
		public String getWindowEndExpr() {
			return windowEndStr;
		}

		@Override
		public List<SBExpr> getPivotAggExprs() {
			return pivotAggExprs;
		}

		@Override
		public List<SBExpr> getPivotValueExprs() {
			return pivotValues;
		}

		@Override
		public boolean hasPivot() {
			return this.hasPivot;
		}

		@Override
		public String getPivotField() {
			return pivotField;
		}
		@Override
		public String getOriginalQuery() {
			return queryString;
		}
	@Override
	public LiveViewQueryLanguage getQueryLanguage() {
		// Always LIVEVIEW.
		return LiveViewQueryLanguage.LIVEVIEW;
	}

    @Override
    public String getPredicate() {
        // After validate this is the merged text including the table filter and additional
        // predicate; getDisplayablePredicate gives the form without the additional predicate.
        return predicateStr;
    }

	@Override
	public String getPivotAggExpression() {
		return pivotAggExprsStr;
	}

	@Override
	public String getPivotValues() {
		return pivotValuesStr;
	}
	public SBExpr getHavingExpr() {
		return having;
	}

	@Override
	public boolean hasHaving() {
	   // After validate, a having clause is left only on the aggregate path; on the other path it
	   // was folded into the predicate and set to null.
	   return having != null;
	}
	
	@Override
	public String getHaving() {
	   return hasHaving() ? having.getStringRep() : null;
	}
	@Override
	public String getEnhancedToString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.toString());
		sb.append("\nadditionalPredicate: ").append(additionalPredictate);
		return sb.toString();
	}
	@Override
	public String getDisplayablePredicate() {
		return displayablePredicateStr;
	}
   private Logger logger = LoggerFactory.getLogger(JDBCTableProvider.class);
}
