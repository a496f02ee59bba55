/*
 * Turns an ANTLR tree for a LiveView query into a LiveViewQueryImpl. liveviewquery picks the
 * delete path or the continuous select path, and each clause rule fills the query through its
 * setters as it matches that clause's subtree. Expressions are rebuilt as unbound SBExpr objects
 * by mutually recursive rules rooted at expr; function literals also build schema and field-type
 * IR objects. Every rule starts at the current node and leaves the node after what it matched in
 * the shared _retTree field, which the caller must copy back into its own cursor before matching
 * anything else. Actions run only when inputState.guessing is zero, so the one trial lookahead in
 * unary_expr builds nothing.
 */
package com.melnodor.liveview.server.liveviewexpr.gen;

import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.TreeParser;
import antlr.collections.AST;
import antlr.collections.impl.BitSet;

import com.melnodor.liveview.server.liveviewexpr.LiveViewExprException;
import com.melnodor.liveview.server.liveviewexpr.LiveViewExprUtil;
import com.melnodor.liveview.server.liveviewexpr.LiveViewQuery;
import com.melnodor.liveview.server.liveviewexpr.LiveViewQueryImpl;
import com.melnodor.sb.DataType;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.AsTarget;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprToken;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.NamedAsTarget;
import com.melnodor.sb.expr.QualifiedAsTarget;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.StarTarget;
import com.melnodor.sb.expr.Sugar;
import com.melnodor.sb.expr.UnboundAs;
import com.melnodor.sb.expr.UnboundCaptureNull;
import com.melnodor.sb.expr.UnboundDefExpr;
import com.melnodor.sb.expr.UnboundElementReference;
import com.melnodor.sb.expr.UnboundExpr;
import com.melnodor.sb.expr.UnboundFieldReference;
import com.melnodor.sb.expr.UnboundFunctionBody;
import com.melnodor.sb.expr.UnboundFunctionCall;
import com.melnodor.sb.expr.UnboundFunctionLiteral;
import com.melnodor.sb.expr.UnboundListLiteral;
import com.melnodor.sb.expr.UnboundMemberReference;
import com.melnodor.sb.expr.UnboundOp;
import com.melnodor.sb.expr.UnboundStar;
import com.melnodor.sb.ir.ParentSchemaIr;
import com.melnodor.sb.ir.ParentSchemasIr;
import com.melnodor.sb.ir.ReturnTypeIr;
import com.melnodor.sb.ir.SchemaFieldIr;
import com.melnodor.sb.ir.SchemaFieldTypeIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.SchemaListElementTypeIr;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Tree parser whose token type numbers are positions in _tokenNames: for example 81 is "delete",
 * 93 is "select" and 96 is "where". Read each switch case against that table.
 */
public class LiveViewExprWalker extends TreeParser implements LiveViewExprWalkerTokenTypes
{
	/**
	 * Installs the name table so that TreeParser error messages show token names rather than bare
	 * numbers.
	 */
	public LiveViewExprWalker() {
		tokenNames = _tokenNames;
	}
	
	/**
	 * Entry rule. The root must be a "delete" (81) or "select" (93) node, optionally followed by a
	 * SEMICOLON (26) sibling, and then the tree must end with EOF (1); any other shape raises
	 * NoViableAltException or a mismatch. originalQuery is only passed on to the LiveViewQueryImpl
	 * constructor.
	 */
	public final LiveViewQuery  liveviewquery(AST _t,
		String originalQuery
	) throws RecognitionException, LiveViewExprException, ExprException {
		LiveViewQuery ret = null;
		
		AST liveviewquery_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		
		{
		// A null cursor is replaced by ASTNULL, whose type is NULL_TREE_LOOKAHEAD (3), so getType
		// can be called safely at the end of a sibling chain; the same guard recurs before every
		// switch below.
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 81:
		{
			ret = liveviewDeleteExpr(_t,originalQuery);
			_t = _retTree;
			break;
		}
		case 93:
		{
			ret = liveviewContinuousExpr(_t,originalQuery);
			_t = _retTree;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		{
		// The optional trailing semicolon is consumed only here; qualifying_exprs checks for it
		// but leaves it in place.
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 26:
		{
			match(_t,26);
			_t = _t.getNextSibling();
			break;
		}
		case 1:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		// Requires end of input, so any node after the query and its optional semicolon is a
		// mismatch.
		match(_t,1);
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Matches a "delete" subtree. Its first child must be the FROM subtree, and WHERE, ORDER BY
	 * and LIMIT may then follow in any order. Each seen flag is passed to its clause rule, which
	 * throws LiveViewExprException on a second occurrence; two WHERE children fail on the second
	 * one.
	 */
	public final LiveViewQueryImpl  liveviewDeleteExpr(AST _t,
		String originalQuery
	) throws RecognitionException, LiveViewExprException, ExprException {
		LiveViewQueryImpl ret = null;
		
		AST liveviewDeleteExpr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		
		ret = new LiveViewQueryImpl(originalQuery);
		boolean whereSeen = false;
		boolean orderBySeen = false;
		boolean limitSeen = false;
		AST __t268 = _t;
		AST tmp3_AST_in = (AST)_t;
		match(_t,81);
		_t = _t.getFirstChild();
		from_table(_t,ret);
		_t = _retTree;
		{
		// The loop stops at the first child that is none of the three clauses.
		_loop270:
		do {
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 96:
			{
				where_clause(_t,ret,whereSeen);
				_t = _retTree;
				if ( inputState.guessing==0 ) {
					whereSeen = true;
				}
				break;
			}
			case 90:
			{
				order_by_clause(_t,ret,orderBySeen);
				_t = _retTree;
				if ( inputState.guessing==0 ) {
					orderBySeen = true;
				}
				break;
			}
			case 88:
			{
				limit_clause(_t,ret,limitSeen);
				_t = _retTree;
				if ( inputState.guessing==0 ) {
					limitSeen = true;
				}
				break;
			}
			default:
			{
				break _loop270;
			}
			}
		} while (true);
		}
		// Resets the cursor to the delete node itself and then steps to its sibling, so the caller
		// resumes after the whole subtree however far into the children the loop read.
		_t = __t268;
		_t = _t.getNextSibling();
		// The query type is set only after every clause has matched, so a duplicate-clause
		// exception leaves it unset.
		if ( inputState.guessing==0 ) {
			ret.setExprType(LiveViewQuery.LiveViewExprType.DELETE);
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Select form, in which the select, FROM and clause nodes are siblings rather than children of
	 * one root. projection consumes the select node and marks the query SELECT, from_table
	 * consumes the FROM node, and qualifying_exprs handles every clause that follows.
	 */
	public final LiveViewQueryImpl  liveviewContinuousExpr(AST _t,
		String originalQuery
	) throws RecognitionException, LiveViewExprException, ExprException {
		LiveViewQueryImpl ret = null;
		
		AST liveviewContinuousExpr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		
		ret = new LiveViewQueryImpl(originalQuery);
		projection(_t,ret);
		_t = _retTree;
		from_table(_t,ret);
		_t = _retTree;
		qualifying_exprs(_t,ret);
		_t = _retTree;
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Matches the "select" (93) subtree, whose children are the projected expressions, each
	 * possibly aliased with "as". outerLoc is passed as null here, while the clause rules pass
	 * Location.NOWHERE.
	 */
	public final void projection(AST _t,
		LiveViewQueryImpl query
	) throws RecognitionException, LiveViewExprException, ExprException {
		
		AST projection_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		List<SBExpr> exprs = null;
		
		AST __t290 = _t;
		AST tmp7_AST_in = (AST)_t;
		match(_t,93);
		_t = _t.getFirstChild();
		exprs=expr_list(_t,null);
		_t = _retTree;
		_t = __t290;
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			query.setExprType(LiveViewQuery.LiveViewExprType.SELECT);
			query.setProjection(exprs);
		}
		_retTree = _t;
	}
	
	/**
	 * Matches a "from" (84) subtree holding exactly one IDENTIFIER child and stores that child's
	 * text as the table name; for example, a FROM node over trades sets the table name "trades".
	 */
	public final void from_table(AST _t,
		LiveViewQueryImpl ret
	) throws RecognitionException {
		
		AST from_table_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST tbName = null;
		
		AST __t272 = _t;
		AST tmp4_AST_in = (AST)_t;
		match(_t,84);
		_t = _t.getFirstChild();
		tbName = (AST)_t;
		match(_t,18);
		_t = _t.getNextSibling();
		_t = __t272;
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			ret.setTableName(tbName.getText());
		}
		_retTree = _t;
	}
	
	/**
	 * Matches a "where" (96) subtree whose child is optional. With no child the lookahead is
	 * NULL_TREE_LOOKAHEAD (3), whereExpr stays null, and the predicate is set to null. The
	 * duplicate check runs after the expression is walked, so an error inside the expression is
	 * reported before a duplicate clause.
	 */
	public final void where_clause(AST _t,
		LiveViewQueryImpl ret, boolean seen
	) throws RecognitionException, LiveViewExprException, ExprException {
		
		AST where_clause_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST w = null;
		SBExpr whereExpr = null;
		
		AST __t274 = _t;
		w = (_t == ASTNULL) ? null :(AST)_t;
		match(_t,96);
		_t = _t.getFirstChild();
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 3:
		{
			break;
		}
		// These are exactly the token types that the first switch in expr accepts, that is, every
		// token that can start an expression.
		case 4:
		case 5:
		case 7:
		case 8:
		case 14:
		case 15:
		case 17:
		case 18:
		case 20:
		case 27:
		case 28:
		case 29:
		case 30:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
		case 54:
		case 58:
		{
			whereExpr=expr(_t,Location.NOWHERE);
			_t = _retTree;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		if ( inputState.guessing==0 ) {
			if(seen){
								// Do not support two where clause
								throw new LiveViewExprException("Duplicate WHERE clause", w.getLine(), w.getColumn());
								}
								ret.setPredicate(whereExpr);
		}
		_t = __t274;
		_t = _t.getNextSibling();
		_retTree = _t;
	}
	
	/**
	 * Matches an "order" (90) subtree with one or more IDENTIFIER element children. Unlike
	 * where_clause, it checks for a duplicate before reading any element. The elements are copied
	 * into an array in the order seen and wrapped in an OrderDefinition whose first argument is
	 * always true here.
	 */
	public final void order_by_clause(AST _t,
		LiveViewQueryImpl ret, boolean seen
	) throws RecognitionException, LiveViewExprException {
		
		AST order_by_clause_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST  o = null;
		
				LinkedList<OrderDefinition.OrderElement> elements =
					new LinkedList<OrderDefinition.OrderElement>();
				OrderDefinition.OrderElement element = null;
			
		
		AST __t279 = _t;
		o = (_t == ASTNULL) ? null :(AST)_t;
		match(_t,90);
		_t = _t.getFirstChild();
		if ( inputState.guessing==0 ) {
			if(seen){
				throw new LiveViewExprException("Duplicate ORDER BY clause", o.getLine(), o.getColumn());
			}
		}
		{
		// _cnt281 counts the elements, so a clause with no IDENTIFIER child throws
		// NoViableAltException instead of yielding an empty ordering.
		int _cnt281=0;
		_loop281:
		do {
			if (_t==null) _t=ASTNULL;
			if ((_t.getType()==18)) {
				element=order_by_element(_t);
				_t = _retTree;
				if ( inputState.guessing==0 ) {
					elements.add(element);
				}
			}
			else {
				if ( _cnt281>=1 ) { break _loop281; } else {throw new NoViableAltException(_t);}
			}
			
			_cnt281++;
		} while (true);
		}
		_t = __t279;
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			OrderDefinition.OrderElement[] elementArray =
				elements.toArray(new OrderDefinition.OrderElement[elements.size()]);
				
				ret.setOrderBy(new OrderDefinition(true, elementArray));
		}
		_retTree = _t;
	}
	
	/**
	 * Reads one IDENTIFIER node whose own children are an optional second IDENTIFIER and an
	 * optional "asc" (79) or "desc" (82) marker. The field name joins the two identifiers with a
	 * dot, and the direction defaults to ascending. For example, node t with children price and
	 * desc gives OrderElement("t.price", DESCENDING), while a bare node t gives ("t", ASCENDING).
	 */
	public final OrderDefinition.OrderElement  order_by_element(AST _t) throws RecognitionException {
		OrderDefinition.OrderElement ret = null;
		
		AST order_by_element_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST ident1 = null;
		AST ident2 = null;
		
					Direction direction = Direction.ASCENDING;
				
		
		AST __t283 = _t;
		ident1 = (_t == ASTNULL) ? null :(AST)_t;
		match(_t,18);
		_t = _t.getFirstChild();
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 18:
		{
			ident2 = (AST)_t;
			match(_t,18);
			_t = _t.getNextSibling();
			break;
		}
		// No qualifier: the next child is already the direction marker, or the end of the children
		// (3).
		case 79:
		case 82:
		case 3:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 79:
		{
			match(_t,79);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				direction = Direction.ASCENDING;
			}
			break;
		}
		case 82:
		{
			match(_t,82);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				direction = Direction.DESCENDING;
			}
			break;
		}
		case 3:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		_t = __t283;
		_t = _t.getNextSibling();
		// ident1 cannot be null here because the IDENTIFIER match above succeeded; ident2 is null
		// when there is no qualifier.
		if ( inputState.guessing==0 ) {
			String field = ident1.getText() + ((ident2 == null) ?
			"" :("." + ident2.getText()));
			ret = new OrderDefinition.OrderElement(field, direction);
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Matches a "limit" (88) subtree holding one expression. The duplicate check runs before the
	 * expression is walked. The limit is stored as an unevaluated SBExpr, so any expression shape
	 * is accepted at this stage.
	 */
	public final void limit_clause(AST _t,
		LiveViewQueryImpl ret, boolean seen
	) throws RecognitionException, LiveViewExprException, ExprException {
		
		AST limit_clause_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST  l = null;
		SBExpr limitExpr = null;
		
		AST __t287 = _t;
		l = (_t == ASTNULL) ? null :(AST)_t;
		match(_t,88);
		_t = _t.getFirstChild();
		if ( inputState.guessing==0 ) {
			if(seen){
				throw new LiveViewExprException("Duplicate LIMIT clause", l.getLine(), l.getColumn());
			};
		}
		limitExpr=expr(_t,Location.NOWHERE);
		_t = _retTree;
		if ( inputState.guessing==0 ) {
			ret.setLimit(limitExpr);
		}
		_t = __t287;
		_t = _t.getNextSibling();
		_retTree = _t;
	}
	
	/**
	 * Matches a "having" (86) subtree holding one expression, and checks for a duplicate only
	 * after the expression is walked. qualifying_exprs reaches it at most once, and always with
	 * havingSeen false.
	 */
	public final void having_clause(AST _t,
		LiveViewQueryImpl ret, boolean seen
	) throws RecognitionException, LiveViewExprException, ExprException {
		
		AST having_clause_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST  w = null;
		SBExpr havingExpr = null;
		
		AST __t277 = _t;
		w = (_t == ASTNULL) ? null :(AST)_t;
		match(_t,86);
		_t = _t.getFirstChild();
		havingExpr=expr(_t,Location.NOWHERE);
		_t = _retTree;
		if ( inputState.guessing==0 ) {
			if(seen){
							throw new LiveViewExprException("Duplicate HAVING clause", w.getLine(), w.getColumn());
							}
						ret.setHaving(havingExpr);
		}
		_t = __t277;
		_t = _t.getNextSibling();
		_retTree = _t;
	}
	
	/**
	 * Walks the sibling clauses after FROM. WHERE, WHEN, ORDER BY, LIMIT, GROUP BY, FOR and PIVOT
	 * may come in any order, each allowed once through its seen flag. An optional HAVING may
	 * follow them, and after it only a LIMIT. The rule ends by requiring EOF (1) or SEMICOLON (26)
	 * as lookahead without consuming it, leaving that to liveviewquery.
	 */
	public final void qualifying_exprs(AST _t,
		LiveViewQueryImpl ret
	) throws RecognitionException, LiveViewExprException, ExprException {
		
		AST qualifying_exprs_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		
		boolean whereSeen = false;
		boolean whenSeen = false;
		boolean orderBySeen = false;
		boolean limitSeen = false;
		boolean groupBySeen = false;
		boolean forSeen = false;
		boolean pivotSeen = false;
		boolean havingSeen = false;
		{
		// The loop stops at the first sibling that is not one of the seven repeatable clauses, so
		// a HAVING must come after all of them.
		_loop296:
		do {
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 96:
			{
				where_clause(_t,ret,whereSeen);
				_t = _retTree;
				if ( inputState.guessing==0 ) {
					whereSeen = true;
				}
				break;
			}
			case 97:
			{
				when_clause(_t,ret,whenSeen);
				_t = _retTree;
				if ( inputState.guessing==0 ) {
					whenSeen = true;
				}
				break;
			}
			case 90:
			{
				order_by_clause(_t,ret,orderBySeen);
				_t = _retTree;
				if ( inputState.guessing==0 ) {
					orderBySeen = true;
				}
				break;
			}
			case 88:
			{
				limit_clause(_t,ret,limitSeen);
				_t = _retTree;
				if ( inputState.guessing==0 ) {
					limitSeen = true;
				}
				break;
			}
			case 85:
			{
				groupby_clause(_t,ret,groupBySeen);
				_t = _retTree;
				if ( inputState.guessing==0 ) {
					groupBySeen = true;
				}
				break;
			}
			case 83:
			{
				for_clause(_t,ret,forSeen);
				_t = _retTree;
				if ( inputState.guessing==0 ) {
					forSeen = true;
				}
				break;
			}
			case 91:
			{
				pivot_clause(_t,ret,pivotSeen);
				_t = _retTree;
				if ( inputState.guessing==0 ) {
					pivotSeen = true;
				}
				break;
			}
			default:
			{
				break _loop296;
			}
			}
		} while (true);
		}
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		// After HAVING only a LIMIT or the end may follow; for example, HAVING followed by WHERE
		// throws NoViableAltException. The LIMIT here reuses limitSeen, so a LIMIT both before and
		// after HAVING is reported as a duplicate.
		case 86:
		{
			having_clause(_t,ret,havingSeen);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				havingSeen = true;
			}
			{
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 88:
			{
				limit_clause(_t,ret,limitSeen);
				_t = _retTree;
				if ( inputState.guessing==0 ) {
					limitSeen = true;
				}
				break;
			}
			case 1:
			case 26:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
			}
			break;
		}
		case 1:
		case 26:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		if ( inputState.guessing==0 ) {
		}
		_retTree = _t;
	}
	
	/**
	 * Collects one or more expressions separated by COMMA (21) siblings into a LinkedList in
	 * source order. Each item may carry an "as" alias through optional_as_expr.
	 */
	public final List<SBExpr>  expr_list(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		List<SBExpr> exprs;
		
		AST expr_list_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		
				exprs = new LinkedList<SBExpr>();
				SBExpr child = null;
			
		
		// The first item is matched unconditionally, so the list always has at least one element,
		// and an empty list fails inside expr.
		child=optional_as_expr(_t,outerLoc);
		_t = _retTree;
		if ( inputState.guessing==0 ) {
			exprs.add(child);
		}
		{
		_loop301:
		do {
			if (_t==null) _t=ASTNULL;
			if ((_t.getType()==21)) {
				match(_t,21);
				_t = _t.getNextSibling();
				child=optional_as_expr(_t,outerLoc);
				_t = _retTree;
				if ( inputState.guessing==0 ) {
					exprs.add(child);
				}
			}
			else {
				break _loop301;
			}
			
		} while (true);
		}
		_retTree = _t;
		return exprs;
	}
	
	/**
	 * Matches a "when" (97) subtree with three children in order: an IDENTIFIER naming the column,
	 * a "between" (37) node holding the start expression, and an "and" (28) node holding the end
	 * expression. The three values go to setTimeWindow. A second WHEN throws before any child is
	 * read.
	 */
	public final void when_clause(AST _t,
		LiveViewQueryImpl ret, boolean seen
	) throws RecognitionException, LiveViewExprException, ExprException {
		
		AST when_clause_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST  w = null;
		AST id = null;
		
				SBExpr startE = null;
				SBExpr endE = null;
			
		
		AST __t297 = _t;
		w = (_t == ASTNULL) ? null :(AST)_t;
		match(_t,97);
		_t = _t.getFirstChild();
		if ( inputState.guessing==0 ) {
			if(seen){
							throw new LiveViewExprException("Duplicate WHEN clause", w.getLine(), w.getColumn());
							}
		}
		id = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		// Here "between" and "and" act only as wrappers around one expression each, not as the
		// operators that between_expr and infix_operator_expr build.
		AST __t298 = _t;
		AST tmp9_AST_in = (AST)_t;
		match(_t,37);
		_t = _t.getFirstChild();
		startE=expr(_t,Location.NOWHERE);
		_t = _retTree;
		_t = __t298;
		_t = _t.getNextSibling();
		AST __t299 = _t;
		AST tmp10_AST_in = (AST)_t;
		match(_t,28);
		_t = _t.getFirstChild();
		endE=expr(_t,Location.NOWHERE);
		_t = _retTree;
		_t = __t299;
		_t = _t.getNextSibling();
		_t = __t297;
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
				ret.setTimeWindow(id.getText(), startE, endE);
		}
		_retTree = _t;
	}
	
	/**
	 * Matches a "group" (85) subtree whose children form an expression list, so grouping keys may
	 * carry "as" aliases. The duplicate check runs after the list is walked.
	 */
	public final void groupby_clause(AST _t,
		LiveViewQueryImpl ret, boolean seen
	) throws RecognitionException, LiveViewExprException, ExprException {
		
		AST groupby_clause_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST  g = null;
		List<SBExpr> exprs = null;
		
		AST __t301 = _t;
		g = (_t == ASTNULL) ? null :(AST)_t;
		match(_t,85);
		_t = _t.getFirstChild();
		exprs=expr_list(_t,Location.NOWHERE);
		_t = _retTree;
		_t = __t301;
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			if(seen){
							throw new LiveViewExprException("Duplicate GROUP BY clause", g.getLine(), g.getColumn());
			}
			ret.setGroupByExprs(exprs);
		}
		_retTree = _t;
	}
	
	/**
	 * Matches a "for" (83) subtree with an INTEGER (45) or LONG (46) amount and an IDENTIFIER
	 * unit. The amount is passed as the raw text of whichever node matched, and the unit text goes
	 * through LiveViewExprUtil.normaliseUnit; for example, children 5 and seconds call
	 * setDelay("5", normaliseUnit("seconds")).
	 */
	public final void for_clause(AST _t,
		LiveViewQueryImpl ret, boolean seen
	) throws RecognitionException, LiveViewExprException {
		
		AST for_clause_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST  f = null;
		AST unitNodeA = null;
		AST unitNodeB = null;
		AST unit = null;
		
		AST __t303 = _t;
		f = (_t == ASTNULL) ? null :(AST)_t;
		match(_t,83);
		_t = _t.getFirstChild();
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 45:
		{
			unitNodeA = (AST)_t;
			match(_t,45);
			_t = _t.getNextSibling();
			break;
		}
		case 46:
		{
			unitNodeB = (AST)_t;
			match(_t,46);
			_t = _t.getNextSibling();
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		unit = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		_t = __t303;
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			if(seen){
							throw new LiveViewExprException("Duplicate FOR clause", f.getLine(), f.getColumn());
							}
						// Exactly one of unitNodeA and unitNodeB is set, because the switch above
						// throws unless one of them matched.
						ret.setDelay((unitNodeA == null)?  unitNodeB.getText() : unitNodeA.getText(), LiveViewExprUtil.normaliseUnit(unit.getText()));
		}
		_retTree = _t;
	}
	
	/**
	 * Matches a "pivot" (91) subtree with three parts: an expression list of aggregates, an
	 * optional "for" subtree naming the pivot column, and a "values" (87) subtree listing the
	 * pivot values. colName stays null when the "for" part is absent. A duplicate PIVOT is
	 * reported only after all children have been walked.
	 */
	public final void pivot_clause(AST _t,
		LiveViewQueryImpl ret, boolean seen
	) throws RecognitionException, LiveViewExprException, ExprException {
		
		AST pivot_clause_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST  p = null;
		List<SBExpr> pivotAggExprs = null;
		List<SBExpr> valueExprs = null;
		String colName = null;
		
		AST __t306 = _t;
		p = (_t == ASTNULL) ? null :(AST)_t;
		match(_t,91);
		_t = _t.getFirstChild();
		pivotAggExprs=expr_list(_t,Location.NOWHERE);
		_t = _retTree;
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 83:
		{
			colName=pivot_for_clause(_t);
			_t = _retTree;
			break;
		}
		case 87:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		valueExprs=pivot_in_clause(_t);
		_t = _retTree;
		_t = __t306;
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			if(seen){
			throw new LiveViewExprException("Duplicate PIVOT clause", p.getLine(), p.getColumn());
			}
			ret.setPivot(colName, pivotAggExprs, valueExprs);
		}
		_retTree = _t;
	}
	
	/**
	 * Reads the "for" (83) subtree inside a pivot and returns the text of its single IDENTIFIER
	 * child; it returns null while guessing, because the assignment is an action.
	 */
	public final String  pivot_for_clause(AST _t) throws RecognitionException {
		String colName;
		
		AST pivot_for_clause_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST col = null;
		colName = null;
		
		AST __t309 = _t;
		AST tmp11_AST_in = (AST)_t;
		match(_t,83);
		_t = _t.getFirstChild();
		col = (AST)_t;
		match(_t,18);
		_t = _t.getNextSibling();
		_t = __t309;
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			colName=col.getText();
		}
		_retTree = _t;
		return colName;
	}
	
	/**
	 * Matches a "values" (87) subtree whose children are LBRACKET (42), an expression list and
	 * RBRACKET (43), all as siblings. It returns the list, and both bracket nodes must be present.
	 */
	public final List<SBExpr>  pivot_in_clause(AST _t) throws RecognitionException, LiveViewExprException, ExprException {
		List<SBExpr> ret;
		
		AST pivot_in_clause_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		ret = null;
		
		AST __t311 = _t;
		AST tmp12_AST_in = (AST)_t;
		match(_t,87);
		_t = _t.getFirstChild();
		AST tmp13_AST_in = (AST)_t;
		match(_t,42);
		_t = _t.getNextSibling();
		ret=expr_list(_t,Location.NOWHERE);
		_t = _retTree;
		AST tmp14_AST_in = (AST)_t;
		match(_t,43);
		_t = _t.getNextSibling();
		_t = __t311;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Central expression rule. It dispatches on the root token to the rule that builds that kind
	 * of node, then keeps applying postfix selectors while the next sibling is FUNCTIONCALL (6),
	 * DOT (19) or LBRACKET (42). Each selector wraps the previous result, so a.b[0] becomes an
	 * element reference whose base is the member reference a.b.
	 */
	public final SBExpr  expr(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr ret = null;
		
		AST expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 5:
		{
			ret=unary_expr(_t,outerLoc);
			_t = _retTree;
			break;
		}
		case 45:
		case 46:
		case 4:
		case 47:
		case 48:
		case 49:
		case 50:
		{
			ret=constant(_t,outerLoc);
			_t = _retTree;
			break;
		}
		case 7:
		{
			ret=capturenull_expr(_t,outerLoc);
			_t = _retTree;
			break;
		}
		case 18:
		case 8:
		case 58:
		{
			ret=variable_expr(_t,outerLoc);
			_t = _retTree;
			break;
		}
		case 51:
		{
			ret=if_expr(_t,outerLoc);
			_t = _retTree;
			break;
		}
		case 15:
		{
			ret=literal_list(_t,outerLoc);
			_t = _retTree;
			break;
		}
		case 20:
		{
			ret=as_expr(_t,outerLoc);
			_t = _retTree;
			break;
		}
		case 37:
		{
			ret=between_expr(_t,outerLoc);
			_t = _retTree;
			break;
		}
		case 54:
		{
			ret=function_creation(_t,outerLoc);
			_t = _retTree;
			break;
		}
		case 14:
		case 17:
		case 27:
		case 28:
		case 29:
		case 30:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 38:
		case 39:
		case 40:
		case 41:
		{
			ret=infix_operator_expr(_t,outerLoc);
			_t = _retTree;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		{
		_loop271:
		do {
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 6:
			case 19:
			case 42:
			{
				ret=selector_expr(_t,ret,outerLoc);
				_t = _retTree;
				break;
			}
			default:
			{
				break _loop271;
			}
			}
		} while (true);
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Matches a UNARY (5) subtree: a PLUS (38), MINUS (39) or "not" (44) node followed by the
	 * operand as its sibling. It builds an UnboundOp with that token, the single operand and the
	 * fixed value 100 as the last argument, located at the whole UNARY node.
	 */
	public final SBExpr  unary_expr(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr ret;
		
		AST unary_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST uplus = null;
		AST uminus = null;
		AST iival = null;
		AST unot = null;
		
				SBExpr r = null;
				ExprToken type = null;
				SBExpr negated = null;
				Location loc = LocUtil.fromAST(outerLoc, unary_expr_AST_in);
			
		
		AST __t348 = _t;
		AST tmp31_AST_in = (AST)_t;
		match(_t,5);
		_t = _t.getFirstChild();
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 38:
		{
			uplus = (AST)_t;
			match(_t,38);
			_t = _t.getNextSibling();
			r=expr(_t,outerLoc);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				type = new ExprToken(38);
			}
			break;
		}
		case 39:
		{
			uminus = (AST)_t;
			match(_t,39);
			_t = _t.getNextSibling();
			{
			// a minus directly in front of an integer literal is folded into a negative constant
			boolean synPredMatched352 = false;
			if (_t==null) _t=ASTNULL;
			if (((_t.getType()==45))) {
				// Syntactic predicate: with guessing raised, the INTEGER is matched on trial and
				// the cursor is rewound whatever the outcome, so only the yes-or-no decision
				// survives.
				AST __t352 = _t;
				synPredMatched352 = true;
				inputState.guessing++;
				try {
					{
					match(_t,45);
					_t = _t.getNextSibling();
					}
				}
				catch (RecognitionException pe) {
					synPredMatched352 = false;
				}
				_t = __t352;
				inputState.guessing--;
			}
			if ( synPredMatched352 ) {
				iival = (AST)_t;
				match(_t,45);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					// Sign and digits are joined before parsing; for example, MINUS over INTEGER
					// 42 hands the string "-42" to makeIntOrLong. A LONG literal after a minus
					// does not take this path and becomes a negation operator instead.
					negated = ExprUtil.makeIntOrLong(LocUtil.wrap("-" + iival.getText(), LocUtil.fromAST(outerLoc, iival)));
				}
			}
			else if ((_tokenSet_0.member(_t.getType()))) {
				// _tokenSet_0 is the set of token types that may start an expression; it is
				// checked wherever an expr is optional or repeated.
				r=expr(_t,outerLoc);
				_t = _retTree;
				if ( inputState.guessing==0 ) {
					type = new ExprToken(39);
				}
			}
			else {
				throw new NoViableAltException(_t);
			}
			
			}
			break;
		}
		case 44:
		{
			unot = (AST)_t;
			match(_t,44);
			_t = _t.getNextSibling();
			r=expr(_t,outerLoc);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				type = new ExprToken(44);
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		if ( inputState.guessing==0 ) {
			// negated is already set only on the folded-literal path; every other path wraps r in
			// an operator here.
			if (negated == null) {
				negated = new UnboundOp(type, Arrays.asList(r), loc, null, 100);
			}
		}
		_t = __t348;
		_t = _t.getNextSibling();
		_retTree = _t;
		ret = negated;
		return ret;
	}
	
	/**
	 * Applies one postfix selector to aggr, the expression built so far. DOT followed by STAR or
	 * IDENTIFIER gives a star or member reference on aggr. LBRACKET, an expression and RBRACKET
	 * give an element reference. FUNCTIONCALL followed by argument expressions up to RPAREN (25)
	 * gives a call whose callee is aggr.
	 */
	public final SBExpr  selector_expr(AST _t,
		SBExpr aggr,Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr ret = null;
		
		AST selector_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST id = null;
		AST s = null;
		AST rp = null;
		
				SBExpr idx = null;
			
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 19:
		{
			match(_t,19);
			_t = _t.getNextSibling();
			{
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 8:
			{
				s = (AST)_t;
				match(_t,8);
				_t = _t.getNextSibling();
				break;
			}
			case 18:
			{
				id = (AST)_t;
				match(_t,18);
				_t = _t.getNextSibling();
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
			}
			if ( inputState.guessing==0 ) {
				// s is set only when STAR matched; otherwise id holds the IDENTIFIER. For example,
				// t.* yields UnboundStar(t) and t.x yields a member reference named x.
				ret = (s == null)?
			new UnboundMemberReference(aggr, LocUtil.wrap(id.getText(), LocUtil.fromAST(outerLoc, id))) :
			new UnboundStar(aggr, LocUtil.fromAST(outerLoc, s));
			}
			break;
		}
		case 42:
		{
			match(_t,42);
			_t = _t.getNextSibling();
			idx=expr(_t,outerLoc);
			_t = _retTree;
			AST tmp45_AST_in = (AST)_t;
			match(_t,43);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				ret = new UnboundElementReference(aggr, idx);
			}
			break;
		}
		case 6:
		{
			match(_t,6);
			_t = _t.getNextSibling();
			
								ArrayList<SBExpr> args = new ArrayList<SBExpr>();
							
			{
			// Arguments are sibling expressions with no separator nodes in the tree. The loop
			// stops at the first node that is not an expression, which must be the RPAREN, so a
			// call with no arguments gets an empty list.
			_loop376:
			do {
				if (_t==null) _t=ASTNULL;
				if ((_tokenSet_0.member(_t.getType()))) {
					SBExpr arg = null;
					arg=expr(_t,outerLoc);
					_t = _retTree;
					if ( inputState.guessing==0 ) {
						args.add(arg);
					}
				}
				else {
					break _loop376;
				}
				
			} while (true);
			}
			rp = (AST)_t;
			match(_t,25);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
			 	
				            // The call's location is the superset of every argument, the callee
				            // and the closing parenthesis, so it spans from the callee to the
				            // RPAREN.
				            List<LocatedItem> locs = new ArrayList<LocatedItem>(args);
							locs.add(aggr);
							locs.add(LocUtil.fromAST(outerLoc, rp));
							ret = new UnboundFunctionCall(args, aggr, Location.superSet(locs));
				
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Turns a literal node into a CValue by its token type. INTEGER, LONG, DOUBLE (4),
	 * STRING_LITERAL, "true", "false" and "null" each go to the matching ExprUtil parse method
	 * along with outerLoc and the node; any other token throws NoViableAltException.
	 */
	public final CValue  constant(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		CValue ret = null;
		
		AST constant_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST ival = null;
		AST lval = null;
		AST fval = null;
		AST sval = null;
		AST tokenTrue = null;
		AST tokenFalse = null;
		AST nullToken = null;
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 45:
		{
			ival = (AST)_t;
			match(_t,45);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				ret = ExprUtil.parseInt(outerLoc, ival);
			}
			break;
		}
		case 46:
		{
			lval = (AST)_t;
			match(_t,46);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				ret = ExprUtil.parseLong(outerLoc, lval);
			}
			break;
		}
		case 4:
		{
			fval = (AST)_t;
			match(_t,4);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				ret = ExprUtil.parseDouble(outerLoc, fval);
			}
			break;
		}
		case 47:
		{
			sval = (AST)_t;
			match(_t,47);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				ret = ExprUtil.parseString(outerLoc, sval);
			}
			break;
		}
		case 48:
		{
			tokenTrue = (AST)_t;
			match(_t,48);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				ret = ExprUtil.parseTrue(outerLoc, tokenTrue);
			}
			break;
		}
		case 49:
		{
			tokenFalse = (AST)_t;
			match(_t,49);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				ret = ExprUtil.parseFalse(outerLoc, tokenFalse);
			}
			break;
		}
		case 50:
		{
			nullToken = (AST)_t;
			match(_t,50);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				ret = ExprUtil.parseNull(outerLoc, nullToken);
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Matches a "between" (37) subtree whose children are, in order, the tested value, the lower
	 * bound and the upper bound. Both comparisons use LE (34), are joined by "and" (28), and take
	 * 60 as their last argument. They share a Sugar that holds the three original operands.
	 * setStringRep gives the result a text form built from the tested value, the between token,
	 * the lower bound, AND and the upper bound, in parentheses.
	 */
	public final SBExpr  between_expr(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr ret = null;
		
		AST between_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST betweenToken = null;
		
				Location loc = LocUtil.fromAST(outerLoc, between_expr_AST_in);
			
		
		AST __t344 = _t;
		betweenToken = (_t == ASTNULL) ? null :(AST)_t;
		match(_t,37);
		_t = _t.getFirstChild();
		SBExpr middle = expr(_t, outerLoc);
		_t = _retTree;
		SBExpr left = expr(_t, outerLoc);
		_t = _retTree;
		SBExpr	right = expr(_t, outerLoc);
		_t = _retTree;
		_t = __t344;
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			
							// a BETWEEN b AND c is rewritten as (b <= a) and (a <= c)
							Sugar sugar = new Sugar(betweenToken.getText(), new SBExpr[]{middle, left, right});
						  	SBExpr comp1 = new UnboundOp(new ExprToken(34), Arrays.asList(left, middle) , loc, sugar, 60);
							SBExpr comp2 = new UnboundOp(new ExprToken(34), Arrays.asList(middle, right) , loc, sugar, 60);
							ret = new UnboundOp(new ExprToken(28), Arrays.asList(comp1, comp2), loc, sugar, 60);
							ret.setStringRep("(" + middle + " " + betweenToken + " "  + left + " AND " + right + ")");
								
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Matches an "if" (51) subtree whose children are the condition, the then-branch and the
	 * else-branch. It builds one three-operand UnboundOp with token 51 and 20 as the last
	 * argument. All three children are required, so there is no if without an else.
	 */
	public final SBExpr  if_expr(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr ret = null;
		
		AST if_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST ifToken = null;
		AST iff = if_expr_AST_in;
		Location loc = LocUtil.fromAST(outerLoc, iff);
		
		AST __t346 = _t;
		ifToken = (_t == ASTNULL) ? null :(AST)_t;
		match(_t,51);
		_t = _t.getFirstChild();
		SBExpr l = expr(_t, outerLoc);
		_t = _retTree;
		SBExpr r = expr(_t, outerLoc);
		_t = _retTree;
		SBExpr e = expr(_t, outerLoc);
		_t = _retTree;
		_t = __t346;
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			ret = new UnboundOp(new ExprToken(51), Arrays.asList(l, r, e), loc, null, 20);
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Matches a LITERAL_LIST (15) subtree with zero or more expression children; an empty list is
	 * valid and yields an UnboundListLiteral with no elements.
	 */
	public final SBExpr  literal_list(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr ret = null;
		
		AST literal_list_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		
		List <SBExpr> expressions = new ArrayList<SBExpr>();
		SBExpr e = null;
		UnboundListLiteral literal = null;
		
		
		AST __t336 = _t;
		AST tmp36_AST_in = (AST)_t;
		match(_t,15);
		_t = _t.getFirstChild();
		{
		_loop338:
		do {
			if (_t==null) _t=ASTNULL;
			if ((_tokenSet_0.member(_t.getType()))) {
				e=expr(_t,outerLoc);
				_t = _retTree;
				if ( inputState.guessing==0 ) {
					
									expressions.add(e);
								
				}
			}
			else {
				break _loop338;
			}
			
		} while (true);
		}
		_t = __t336;
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			
								literal = new UnboundListLiteral(LocUtil.fromAST(outerLoc, literal_list_AST_in), expressions);
							ret = literal;
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Handles leaf references. An IDENTIFIER becomes a field reference and a lone STAR (8) becomes
	 * an UnboundStar with no base. DOLLARCURLY (58) followed by an IDENTIFIER throws ExprException
	 * naming that parameter whenever actions run, so every such reference fails during the walk.
	 */
	public final SBExpr  variable_expr(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr ret = null;
		
		AST variable_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST id = null;
		AST name = null;
		
				Location loc = LocUtil.fromAST(outerLoc, variable_expr_AST_in);
			
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 18:
		{
			id = (AST)_t;
			match(_t,18);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				ret = new UnboundFieldReference(LocUtil.wrap(outerLoc, id));
			}
			break;
		}
		case 8:
		{
			match(_t,8);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				ret = new UnboundStar(null, loc);
			}
			break;
		}
		case 58:
		{
			match(_t,58);
			_t = _t.getNextSibling();
			name = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				throw new ExprException(Msg.format("Reference to undefined parameter: \"{0}\"", new Object[]{name.getText()}), LocUtil.fromAST(outerLoc, name));
						
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Matches an "as" (20) subtree: the expression child first, then the alias read by
	 * qualified_name. The expression then builds its own targeted form through
	 * unconditionallyCreateTargetedExpr.
	 */
	public final SBExpr  as_expr(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr ret = null;
		
		AST as_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST ast = as_expr_AST_in;
		LocUtil.fromAST(outerLoc, ast);
		SBExpr child = null;
		AsTarget name = null;
		
		AST __t357 = _t;
		match(_t,20);
		_t = _t.getFirstChild();
		child=expr(_t,outerLoc);
		_t = _retTree;
		name=qualified_name(_t,outerLoc);
		_t = _retTree;
		_t = __t357;
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			ret = child.unconditionallyCreateTargetedExpr(name);
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Matches a CAPTURENULL (7) subtree with one IDENTIFIER child and wraps that identifier,
	 * located relative to outerLoc, in an UnboundCaptureNull.
	 */
	public final SBExpr  capturenull_expr(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr ret = null;
		
		AST capturenull_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST idx = null;
		UnboundCaptureNull ucn = null;
		LocUtil.fromAST(outerLoc, capturenull_expr_AST_in);
		
		AST __t379 = _t;
		match(_t,7);
		_t = _t.getFirstChild();
		idx = _t;
		match(_t,18);
		_t = _t.getNextSibling();
		_t = __t379;
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			ucn = new UnboundCaptureNull(LocUtil.wrap(outerLoc, idx));
			ret = ucn;
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Builds a binary UnboundOp from an operator subtree whose two children are the left and right
	 * operands. The last argument p depends on the operator: 80 for TIMES, DIV and MOD; 70 for
	 * PLUS and MINUS; 60 for LANGLE, LE, RANGLE and GE; 55 for EQ and EQ3; 50 for NE; 45 for
	 * GENERAL_INFIX; 40 for "and"; and 30 for "or".
	 */
	public final SBExpr  infix_operator_expr(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr ret = null;
		
		AST infix_operator_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST iof = infix_operator_expr_AST_in;
		// The initial token carries only the node's type; the GENERAL_INFIX (14) branch replaces
		// it with a token that also carries the node's text.
		ExprToken type = new ExprToken(iof.getType());
		// Every branch that matches assigns p in an action, so this starting value survives only
		// while guessing, when no operator is built.
		double p = Double.MAX_VALUE;
		SBExpr  l = null;
		SBExpr  r = null;
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 14:
		{
			AST __t358 = _t;
			match(_t,14);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				type = new ExprToken(iof.getType(), iof.getText());
				p = 45;
			}
			_t = __t358;
			_t = _t.getNextSibling();
			break;
		}
		case 38:
		{
			AST __t359 = _t;
			match(_t,38);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t359;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				p = 70;
			}
			break;
		}
		case 39:
		{
			AST __t360 = _t;
			match(_t,39);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t360;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				p = 70;
			}
			break;
		}
		case 17:
		{
			AST __t361 = _t;
			match(_t,17);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t361;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				p = 80;
			}
			break;
		}
		case 40:
		{
			AST __t362 = _t;
			match(_t,40);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t362;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				p = 80;
			}
			break;
		}
		case 41:
		{
			AST __t363 = _t;
			match(_t,41);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t363;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				p = 80;
			}
			break;
		}
		case 30:
		{
			AST __t364 = _t;
			match(_t,30);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t364;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				p = 55;
			}
			break;
		}
		case 32:
		{
			AST __t366 = _t;
			match(_t,32);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t366;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				p = 55;
			}
			break;
		}
		case 29:
		{
			AST __t367 = _t;
			match(_t,29);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t367;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				p = 50;
			}
			break;
		}
		case 33:
		{
			AST __t368 = _t;
			match(_t,33);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t368;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				p = 60;
			}
			break;
		}
		case 34:
		{
			AST __t369 = _t;
			match(_t,34);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t369;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				p = 60;
			}
			break;
		}
		case 35:
		{
			AST __t370 = _t;
			match(_t,35);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t370;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				p = 60;
			}
			break;
		}
		case 36:
		{
			AST __t371 = _t;
			match(_t,36);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t371;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				p = 60;
			}
			break;
		}
		case 28:
		{
			AST __t375 = _t;
			match(_t,28);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t375;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				p = 40;
			}
			break;
		}
		case 27:
		{
			AST __t377 = _t;
			match(_t,27);
			_t = _t.getFirstChild();
			l=expr(_t,outerLoc);
			_t = _retTree;
			r=expr(_t,outerLoc);
			_t = _retTree;
			_t = __t377;
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				p = 30;
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		if ( inputState.guessing==0 ) {
			// The location comes from the operator node alone, unlike a function call, whose
			// location spans all of its parts.
			ret = new UnboundOp(type, Arrays.asList(l, r) ,
											LocUtil.fromAST(outerLoc, iof), null, p);
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Matches a "function" (54) subtree in four parts. An optional AT (22) "cacheable" (55) pair
	 * sets isCompilable. Next comes either an inline schema definition, or an IDENTIFIER name
	 * followed by a schema. An optional "then" (52) return type follows, and last a body between
	 * LCURLY (56) and RCURLY (57). All parts go to UnboundFunctionLiteral, with name null when the
	 * schema came first.
	 */
	public final SBExpr  function_creation(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr ret = null;
		
		AST function_creation_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST functionToken = null;
		AST name = null;
		
				Location loc = LocUtil.fromAST(outerLoc, function_creation_AST_in);
				SBExpr body = null;
				UnboundFunctionLiteral literal = null;
				SchemaIr scm = null;
				SchemaFieldTypeIr returnType = null;
				boolean isCompilable = false;
			
		
		AST __t382 = _t;
		functionToken = (_t == ASTNULL) ? null :(AST)_t;
		match(_t,54);
		_t = _t.getFirstChild();
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 22:
		{
			match(_t,22);
			_t = _t.getNextSibling();
			match(_t,55);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				isCompilable = true;
			}
			break;
		}
		case 18:
		case 16:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		// The schema part is required. An IDENTIFIER here is the function's name, not a schema
		// reference.
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 16:
		{
			scm=schema_def(_t, outerLoc, null);
			_t = _retTree;
			break;
		}
		case 18:
		{
			name = (AST)_t;
			match(_t,18);
			_t = _t.getNextSibling();
			// After a name, the schema may be inline or a bare identifier to look up, through
			// schema_ir; without a name only an inline definition is accepted.
			scm = schema_ir(_t,outerLoc,null);
			_t = _retTree;
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 52:
		{
			match(_t,52);
			_t = _t.getNextSibling();
			returnType=field_type(_t,outerLoc);
			_t = _retTree;
			break;
		}
		case 56:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		// LCURLY must follow whether or not a return type was given.
		match(_t,56);
		_t = _t.getNextSibling();
		{
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 4:
		case 5:
		case 7:
		case 8:
		case 14:
		case 15:
		case 17:
		case 18:
		case 20:
		case 22:
		case 27:
		case 28:
		case 29:
		case 30:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
		case 54:
		case 58:
		{
			body=body_expr(_t,outerLoc);
			_t = _retTree;
			break;
		}
		// RCURLY directly after LCURLY means an empty body, and body stays null.
		case 57:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		}
		match(_t,57);
		_t = _t.getNextSibling();
		_t = __t382;
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			
						literal = new UnboundFunctionLiteral(loc, LocUtil.wrap(outerLoc, name), scm, returnType, body,  isCompilable);		
						ret = literal;
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Reads one or more statements of a function body, each either an expression or a define block
	 * starting with AT (22). Each statement may be followed by any number of SEMICOLON (26)
	 * siblings. The statements, in order, become the children of an UnboundFunctionBody whose
	 * location is taken from the first statement node.
	 */
	public final SBExpr  body_expr(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr ret = null;
		
		AST body_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		
				Location loc = LocUtil.fromAST(outerLoc, body_expr_AST_in);
				SBExpr child = null;
				List<SBExpr> kids = new LinkedList<SBExpr>();
				UnboundFunctionBody body = null;
			
		
		{
		// _cnt366 makes at least one statement mandatory. function_creation calls this rule only
		// when a statement start is seen, so an empty body never reaches it.
		int _cnt366=0;
		_loop366:
		do {
			if (_t==null) _t=ASTNULL;
			if ((_tokenSet_1.member(_t.getType()))) {
				{
				if (_t==null) _t=ASTNULL;
				switch ( _t.getType()) {
				case 4:
				case 5:
				case 7:
				case 8:
				case 14:
				case 15:
				case 17:
				case 18:
				case 20:
				case 27:
				case 28:
				case 29:
				case 30:
				case 32:
				case 33:
				case 34:
				case 35:
				case 36:
				case 37:
				case 38:
				case 39:
				case 40:
				case 41:
				case 45:
				case 46:
				case 47:
				case 48:
				case 49:
				case 50:
				case 51:
				case 54:
				case 58:
				{
					child=expr(_t,outerLoc);
					_t = _retTree;
					break;
				}
				case 22:
				{
					child=def_expr(_t,outerLoc);
					_t = _retTree;
					break;
				}
				default:
				{
					throw new NoViableAltException(_t);
				}
				}
				}
				if ( inputState.guessing==0 ) {
					kids.add(child);
				}
				{
				_loop365:
				do {
					if (_t==null) _t=ASTNULL;
					// Extra semicolons are skipped, so statements may be separated by none, one or
					// several of them.
					if ((_t.getType()==26)) {
						match(_t,26);
						_t = _t.getNextSibling();
					}
					else {
						break _loop365;
					}
					
				} while (true);
				}
			}
			else {
				if ( _cnt366>=1 ) { break _loop366; } else {throw new NoViableAltException(_t);}
			}
			
			_cnt366++;
		} while (true);
		}
		if ( inputState.guessing==0 ) {
			body = new UnboundFunctionBody(loc, kids);
			ret = body;
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Reads a define block from a run of siblings, not from a subtree: AT (22), "define" (23),
	 * LPAREN (24), one or more "as" subtrees separated by COMMA (21), then RPAREN (25). Each entry
	 * must be an "as" subtree, so every definition carries a name; the entries become the kids of
	 * an UnboundDefExpr.
	 */
	public final SBExpr  def_expr(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr ret = null;
		
		AST def_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST ast = def_expr_AST_in;
		
				Location loc = LocUtil.fromAST(outerLoc, ast);
				SBExpr child = null;
				List<SBExpr> kids = new LinkedList<SBExpr>();
				UnboundDefExpr def = null;
			
		
		match(_t,22);
		_t = _t.getNextSibling();
		match(_t,23);
		_t = _t.getNextSibling();
		match(_t,24);
		_t = _t.getNextSibling();
		child=as_expr(_t,outerLoc);
		_t = _retTree;
		if ( inputState.guessing==0 ) {
			kids.add(child);
		}
		{
		_loop393:
		do {
			if (_t==null) _t=ASTNULL;
			if ((_t.getType()==21)) {
				match(_t,21);
				_t = _t.getNextSibling();
				child=as_expr(_t,outerLoc);
				_t = _retTree;
				if ( inputState.guessing==0 ) {
					kids.add(child);
				}
			}
			else {
				break _loop393;
			}
			
		} while (true);
		}
		match(_t,25);
		_t = _t.getNextSibling();
		if ( inputState.guessing==0 ) {
			def = new UnboundDefExpr(loc, kids);
			ret = def;
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Walks an expression for use as a target. A bound result is returned as it is. An unbound
	 * star with no name becomes an UnboundAs with a StarTarget at the star's location, while a
	 * star that already has a name throws ExprException. Any other unbound expression is returned
	 * unchanged.
	 */
	public final SBExpr  target(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr ret = null;
		
		AST target_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		
		SBExpr t = expr(_t,outerLoc);
		_t = _retTree;
		if ( inputState.guessing==0 ) {
			if (t.isBound()) {
				ret = t;
			} else {
				UnboundExpr unbound = (UnboundExpr) t;
				LocatedString name = unbound.getName();
				if (unbound.isStarExpr()) {
					if (name != null) {
						throw new ExprException("Alias for * must contain *", t.getLocation());
					}
					ret = new UnboundAs(unbound, new StarTarget(unbound.getLocation()));
				} else {
					ret = unbound;
				}
			}
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Walks an expression and binds it at once against ctxt. It throws ExprException at the
	 * expression's location for a star expression, for a list, and for anything bindSingle does
	 * not report as a simple expression; otherwise it returns the bound CExpr.
	 */
	public final CExpr  simple_expr(AST _t,
		ExprContext ctxt,Location outerLoc
	) throws RecognitionException, ExprException {
		CExpr ret = null;
		
		AST simple_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		SBExpr unbound = null;
		
		unbound=expr(_t,outerLoc);
		_t = _retTree;
		if ( inputState.guessing==0 ) {
			
							if (unbound.isStarExpr()) {
								throw new ExprException("Wildcard expressions are only appropriate when there is a substitution context.", unbound.getLocation());
							}
							if (unbound.isList()) {
								throw new ExprException("Wildcard rules are only appropriate in contexts that expect lists of expressions.", unbound.getLocation());
							}
							AggregateExpr agg = unbound.bindSingle(ctxt);
							if (!agg.isSimpleExpr()) {
								throw new ExprException("Not a valid simple expression", agg.getLocation());
							}
							ret = (CExpr)agg;
				
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Reads the last part of an alias. An IDENTIFIER gives a NamedAsTarget after
	 * wrapValidIdentifier. Otherwise an optional PREFIX (11), a STAR (8) and an optional SUFFIX
	 * (12) give a StarTarget carrying whichever affixes were present, with the others null.
	 */
	public final AsTarget  base_name(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		AsTarget ret = null;
		
		AST base_name_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST name = null;
		AST pre = null;
		AST suf = null;
		
				Location loc = LocUtil.fromAST(outerLoc, base_name_AST_in);
				LocatedString prefix = null;
				LocatedString suffix = null;
			
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 18:
		{
			name = (AST)_t;
			match(_t,18);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				ret = new NamedAsTarget(LocUtil.wrapValidIdentifier(outerLoc, name));
			}
			break;
		}
		case 8:
		case 11:
		{
			{
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 8:
			{
				break;
			}
			case 11:
			{
				pre = (AST)_t;
				match(_t,11);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					prefix = LocUtil.wrap(outerLoc, pre);
				}
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
			}
			match(_t,8);
			_t = _t.getNextSibling();
			{
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 12:
			{
				suf = (AST)_t;
				match(_t,12);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					suffix = LocUtil.wrap(outerLoc, suf);
				}
				break;
			}
			// Tokens that may follow a star target when there is no suffix: end of children, "as",
			// COMMA, RBRACKET, "for" and "values". These are the places where an expression list
			// can end inside pivot and values clauses.
			case 3:
			case 20:
			case 21:
			case 43:
			case 83:
			case 87:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
			}
			if ( inputState.guessing==0 ) {
				ret = new StarTarget(loc, prefix, suffix);
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Walks an expression followed by zero or more "as" (20) siblings, each with a qualified name.
	 * Only the last name is kept, so x as a as b is targeted to b. Without any alias the
	 * expression is returned unwrapped.
	 */
	public final SBExpr  optional_as_expr(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SBExpr ret;
		
		AST optional_as_expr_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST ast = optional_as_expr_AST_in;
				Location loc = LocUtil.fromAST(outerLoc, ast);
				ret = null;
				SBExpr child = null;
				AsTarget name = null;
			
		
		child=expr(_t,outerLoc);
		_t = _retTree;
		{
		_loop388:
		do {
			if (_t==null) _t=ASTNULL;
			if ((_t.getType()==20)) {
				match(_t,20);
				_t = _t.getNextSibling();
				name=qualified_name(_t,outerLoc);
				_t = _retTree;
			}
			else {
				break _loop388;
			}
			
		} while (true);
		}
		if ( inputState.guessing==0 ) {
			
						if (name == null) {
							ret = child;
						} else {
							ret = child.unconditionallyCreateTargetedExpr(name);
						}
			
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Builds an alias target. A QUALIFIER (13) subtree holds an IDENTIFIER and a nested
	 * qualified_name, and the rule recurses into it, so QUALIFIER(a, QUALIFIER(b, STAR)) becomes
	 * QualifiedAsTarget(a, QualifiedAsTarget(b, StarTarget)). All other forms go to base_name.
	 */
	public final AsTarget  qualified_name(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		AsTarget ret = null;
		
		AST qualified_name_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST left = null;
		AsTarget right = null;
		
				Location loc = LocUtil.fromAST(outerLoc, qualified_name_AST_in);
			
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 18:
		case 11:
		case 8:
		{
			ret=base_name(_t,outerLoc);
			_t = _retTree;
			break;
		}
		case 13:
		{
			AST __t395 = _t;
			AST tmp67_AST_in = (AST)_t;
			match(_t,13);
			_t = _t.getFirstChild();
			left = (AST)_t;
			match(_t,18);
			_t = _t.getNextSibling();
			right=qualified_name(_t,outerLoc);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				ret = new QualifiedAsTarget(LocUtil.wrap(outerLoc, left), right);
			}
			_t = __t395;
			_t = _t.getNextSibling();
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Reads a schema field from two siblings, an IDENTIFIER name and its field_type. It fills a
	 * SchemaFieldIr whose location spans the name node and the type; the name and type slots each
	 * also record their own location.
	 */
	public final SchemaFieldIr  schema_field(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SchemaFieldIr ret = null;
		
		AST schema_field_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST fname = null;
		
		SchemaFieldTypeIr ftype = null;
		
		
		fname = (AST)_t;
		match(_t,18);
		_t = _t.getNextSibling();
		ftype=field_type(_t,outerLoc);
		_t = _retTree;
		if ( inputState.guessing==0 ) {
			ret = new SchemaFieldIr(Location.superSet(LocUtil.fromAST(outerLoc, schema_field_AST_in), ftype));
			ret.name().set(fname);
			ret.name().setLocation(LocUtil.fromAST(fname));
			ret.fieldType().set(ftype);
			ret.fieldType().setLocation(ftype);
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Returns either an inline SCHEMA_DEFINITION (16), named after the caller's name when that is
	 * non-null, or, for a bare IDENTIFIER, a SchemaIr holding only that identifier's text as its
	 * name.
	 */
	public final SchemaIr  schema_ir(AST _t,
		Location outerLoc, String name
	) throws RecognitionException, ExprException {
		SchemaIr ret = null;
		
		AST schema_ir_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST id = null;
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 16:
		{
			ret=schema_def(_t,outerLoc, name);
			_t = _retTree;
			break;
		}
		case 18:
		{
			id = (AST)_t;
			match(_t,18);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				// a bare identifier refers to a named schema that is looked up later
				ret = new SchemaIr(LocUtil.fromAST(outerLoc, schema_ir_AST_in));
				ret.name().set(id.getText());
				ret.lookup().set(true);
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Matches a SCHEMA_DEFINITION (16) subtree: an optional parent list starting with EXTENDS
	 * (59), then LPAREN (24), zero or more fields each starting with an IDENTIFIER, and RPAREN
	 * (25). The SchemaIr is created before matching, so the caller's name is set first. Fields are
	 * appended in source order, and an empty field list is allowed.
	 */
	public final SchemaIr  schema_def(AST _t,
		Location outerLoc, String name
	) throws RecognitionException, ExprException {
		SchemaIr ret;
		
		AST schema_def_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST schema =  schema_def_AST_in;
		
				ret = new SchemaIr(LocUtil.fromAST(outerLoc, schema));
				if (name != null) {
					ret.name().set(name);
				}
				ParentSchemasIr parentSchemas = null;
			
		
		AST __t397 = _t;
		schema = (_t == ASTNULL) ? null :(AST)_t;
		match(_t,16);
		_t = _t.getFirstChild();
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 59:
		{
			parentSchemas=parent_schemas_list(_t,outerLoc);
			_t = _retTree;
			if ( inputState.guessing==0 ) {
				ret.parentSchemas().set(parentSchemas);
			}
			break;
		}
		case 24:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		match(_t,24);
		_t = _t.getNextSibling();
		{
		_loop399:
		do {
			if (_t==null) _t=ASTNULL;
			if ((_t.getType()==18)) {
				SchemaFieldIr field = null;
				field=schema_field(_t,outerLoc);
				_t = _retTree;
				if ( inputState.guessing==0 ) {
					ret.fields().add(field);
				}
			}
			else {
				break _loop399;
			}
			
		} while (true);
		}
		match(_t,25);
		_t = _t.getNextSibling();
		_t = __t397;
		_t = _t.getNextSibling();
		_retTree = _t;
		return ret;
	}
	
	/**
	 * After the EXTENDS marker, reads one or more parents. Each is either an inline schema
	 * definition, recorded with that schema's name and location, or an IDENTIFIER naming a schema.
	 * A missing parent after EXTENDS throws NoViableAltException through the _cnt405 check.
	 */
	public final ParentSchemasIr  parent_schemas_list(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		ParentSchemasIr ret;
		
		AST parent_schemas_list_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST scm_ast = null;
		AST lookup = null;
		
				ret = new ParentSchemasIr(LocUtil.wrap(parent_schemas_list_AST_in));
				SchemaIr scm = null;
				ParentSchemaIr par = null;
			
		
		inheritance(_t);
		_t = _retTree;
		{
		int _cnt405=0;
		_loop405:
		do {
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 16:
			{
				scm_ast = (_t == ASTNULL) ? null : (AST)_t;
				scm=schema_def(_t,outerLoc, null);
				_t = _retTree;
				if ( inputState.guessing==0 ) {
					par = new ParentSchemaIr(LocUtil.wrap(scm_ast), LocUtil.wrap(scm.getName(), scm.getLocation()));
				}
				break;
			}
			case 18:
			{
				lookup = (AST)_t;
				match(_t,18);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					par = new ParentSchemaIr(LocUtil.wrap(lookup), LocUtil.wrap(lookup));
				}
				break;
			}
			default:
			{
				if ( _cnt405>=1 ) { break _loop405; } else {throw new NoViableAltException(_t);}
			}
			}
			if ( inputState.guessing==0 ) {
				ret.add(par);
			}
			_cnt405++;
		} while (true);
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Parses a field type into a SchemaFieldTypeIr. An inline schema becomes TUPLE, or FUNCTION
	 * when "then" and a return type follow. AT with an IDENTIFIER becomes CAPTURE with that name.
	 * A type name may take one parenthesized parameter, either an INTEGER size or a nested field
	 * type, plus an optional "then" return type.
	 */
	public final SchemaFieldTypeIr  field_type(AST _t,
		Location outerLoc
	) throws RecognitionException, ExprException {
		SchemaFieldTypeIr ret;
		
		AST field_type_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST type = null;
		
				ret = new SchemaFieldTypeIr(LocUtil.fromAST(outerLoc, field_type_AST_in));
				SchemaIr  schema = null;
				SchemaFieldTypeIr typeParam = null;
				SchemaFieldTypeIr returnType = null;
				AST elemAst = null;
				AST sizeAst = null;
			
		
		if (_t==null) _t=ASTNULL;
		switch ( _t.getType()) {
		case 16:
		case 18:
		{
			{
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 16:
			{
				schema=schema_def(_t,outerLoc,null);
				_t = _retTree;
				{
				if (_t==null) _t=ASTNULL;
				switch ( _t.getType()) {
				case 18:
				case 25:
				case 56:
				{
					break;
				}
				case 52:
				{
					match(_t,52);
					_t = _t.getNextSibling();
					returnType=field_type(_t,outerLoc);
					_t = _retTree;
					break;
				}
				default:
				{
					throw new NoViableAltException(_t);
				}
				}
				}
				if ( inputState.guessing==0 ) {
					
										if (returnType == null) {
											ret.dataType().set(DataType.TUPLE);
											ret.tupleSchemaRef().setSchemaIr(schema);
										} else {
											ret.dataType().set(DataType.FUNCTION);
											ret.returnType().set(new ReturnTypeIr(returnType));
											ret.argumentSchemaRef().setSchemaIr(schema);
										}
								
				}
				break;
			}
			case 18:
			{
				type = (AST)_t;
				match(_t,18);
				_t = _t.getNextSibling();
				{
				if (_t==null) _t=ASTNULL;
				switch ( _t.getType()) {
				case 24:
				{
					match(_t,24);
					_t = _t.getNextSibling();
					{
					if (_t==null) _t=ASTNULL;
					switch ( _t.getType()) {
					case 45:
					{
						sizeAst = (AST)_t;
						match(_t,45);
						_t = _t.getNextSibling();
						break;
					}
					case 16:
					case 18:
					case 22:
					{
						// elemAst keeps the parameter node so that the errors below can point at
						// it.
						elemAst = (_t == ASTNULL) ? null : (AST)_t;
						typeParam=field_type(_t,outerLoc);
						_t = _retTree;
						break;
					}
					default:
					{
						throw new NoViableAltException(_t);
					}
					}
					}
					match(_t,25);
					_t = _t.getNextSibling();
					break;
				}
				case 18:
				case 25:
				case 52:
				case 56:
				{
					break;
				}
				default:
				{
					throw new NoViableAltException(_t);
				}
				}
				}
				{
				if (_t==null) _t=ASTNULL;
				switch ( _t.getType()) {
				case 52:
				{
					match(_t,52);
					_t = _t.getNextSibling();
					returnType=field_type(_t,outerLoc);
					_t = _retTree;
					break;
				}
				case 18:
				case 25:
				case 56:
				{
					break;
				}
				default:
				{
					throw new NoViableAltException(_t);
				}
				}
				}
				if ( inputState.guessing==0 ) {
					
								// The type name is compared in lower case against each DataType's
								// SSQL name, and BOOL also accepts its plain name. string may take
								// a size but not an element type. list needs an element type, so
								// list(int) gives LIST with an int element. Any other name takes
								// neither. An unknown name is read as a schema reference: TUPLE,
								// or FUNCTION with that argument schema when a return type
								// follows.
								String tt = type.getText().toLowerCase();
								ret.dataType().setLocation(LocUtil.fromAST(type));
				               
				               if(tt.equals(DataType.STRING.getSSQLName())){
				               		
				               		if(typeParam != null){
				               			throw new ExprException(Msg.format("\"string\" type cannot be parameterized"), LocUtil.fromAST(elemAst));
				               		} 
				               		
				                    ret.dataType().set(DataType.STRING);
								} else if(tt.equals(DataType.LIST.getSSQLName())){
									
									if(typeParam == null){
				               			throw new ExprException(Msg.format("\"list\" type must be parameterized by an element type"), LocUtil.fromAST(type));
				               		}
				               		
									ret.dataType().set(DataType.LIST);
									SchemaListElementTypeIr eltType = new SchemaListElementTypeIr(LocUtil.wrap(outerLoc, elemAst), typeParam);
									ret.elementType().set(eltType);
								} else {
									if(typeParam != null || sizeAst!= null){
				               			throw new ExprException(Msg.format("\"{0}\" type cannot be parameterized", new Object[]{tt}), LocUtil.fromAST(elemAst));
				               		}
									
									if(tt.equals(DataType.INT.getSSQLName())){
										ret.dataType().set(DataType.INT);
									} else if(tt.equals(DataType.DOUBLE.getSSQLName())){
										ret.dataType().set(DataType.DOUBLE);
									} else if(tt.equals(DataType.LONG.getSSQLName())){
										ret.dataType().set(DataType.LONG);
									} else if(tt.equals(DataType.BOOL.getSSQLName()) || tt.equals(DataType.BOOL.getName())){
										ret.dataType().set(DataType.BOOL);
									} else if(tt.equals(DataType.TIMESTAMP.getSSQLName())){
										ret.dataType().set(DataType.TIMESTAMP);
									} else if(tt.equals(DataType.BLOB.getSSQLName())){
										ret.dataType().set(DataType.BLOB);
									} else if(returnType == null) {
										ret.dataType().set(DataType.TUPLE);
										ret.tupleSchemaRef().setRefName(LocUtil.wrap(outerLoc, type));
									} else {
										ret.dataType().set(DataType.FUNCTION);
										ret.returnType().set(new ReturnTypeIr(returnType));
										ret.argumentSchemaRef().setRefName(LocUtil.wrap(outerLoc, type));
									}
									
									// Only a schema-named type may take a return type; for
									// example, int then string first sets INT and then throws
									// here.
									if(ret.dataType().get() != DataType.FUNCTION && returnType != null) {
										throw new ExprException(Msg.format("Functions must declare a schema for input, not a raw type like {0}", new Object[]{ret.dataType().get()}), LocUtil.fromAST(outerLoc, type));
					                }
								}
								
				}
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
			}
			break;
		}
		case 22:
		{
			AST  param = null;
			match(_t,22);
			_t = _t.getNextSibling();
			param = _t;
			match(_t,18);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				// CAPTURE types carry no schema or element type; only the captured name is
				// recorded.
				ret.dataType().set(DataType.CAPTURE);
								ret.captureName().set(LocUtil.wrap(param));
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(_t);
		}
		}
		_retTree = _t;
		return ret;
	}
	
	/**
	 * Consumes the single EXTENDS (59) node that opens a parent schema list.
	 */
	public final void inheritance(AST _t) throws RecognitionException {
		
		AST inheritance_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		
		AST tmp69_AST_in = (AST)_t;
		match(_t,59);
		_t = _t.getNextSibling();
		_retTree = _t;
	}
	
	
	/**
	 * Token names indexed by token type, used by TreeParser in error messages. The case numbers in
	 * the switches above are positions in this array, so it must stay in step with
	 * LiveViewExprWalkerTokenTypes.
	 */
	public static final String[] _tokenNames = {
		"<0>",
		"EOF",
		"<2>",
		"NULL_TREE_LOOKAHEAD",
		"DOUBLE",
		"UNARY",
		"FUNCTIONCALL",
		"CAPTURENULL",
		"STAR",
		"AS_STAR",
		"NO_FIX",
		"PREFIX",
		"SUFFIX",
		"QUALIFIER",
		"GENERAL_INFIX",
		"LITERAL_LIST",
		"SCHEMA_DEFINITION",
		"TIMES",
		"IDENTIFIER",
		"DOT",
		"\"as\"",
		"COMMA",
		"AT",
		"\"define\"",
		"LPAREN",
		"RPAREN",
		"SEMICOLON",
		"\"or\"",
		"\"and\"",
		"NE",
		"EQ",
		"EQ1",
		"EQ3",
		"LANGLE",
		"LE",
		"RANGLE",
		"GE",
		"\"between\"",
		"PLUS",
		"MINUS",
		"DIV",
		"MOD",
		"LBRACKET",
		"RBRACKET",
		"\"not\"",
		"INTEGER",
		"LONG",
		"STRING_LITERAL",
		"\"true\"",
		"\"false\"",
		"\"null\"",
		"\"if\"",
		"\"then\"",
		"\"else\"",
		"\"function\"",
		"\"cacheable\"",
		"LCURLY",
		"RCURLY",
		"DOLLARCURLY",
		"EXTENDS",
		"SL_COMMENT",
		"ML_COMMENT",
		"WS",
		"THEN_ARROW",
		"CLIKE_AND",
		"CLIKE_OR",
		"CLIKE_NOT",
		"DIGIT",
		"HEX_DIGIT",
		"HEX_INTEGER_LITERAL",
		"BIN_INTEGER_LITERAL",
		"OCT_INTEGER_LITERAL",
		"DEC_INTEGER_LITERAL",
		"LITERAL_SUFFIX",
		"LITERAL_CONTENTS",
		"NEWLINE_IN_STRING",
		"ESCAPED_CHAR",
		"ALPHA",
		"EXPONENT",
		"\"asc\"",
		"\"by\"",
		"\"delete\"",
		"\"desc\"",
		"\"for\"",
		"\"from\"",
		"\"group\"",
		"\"having\"",
		"\"values\"",
		"\"limit\"",
		"\"on\"",
		"\"order\"",
		"\"pivot\"",
		"\"predicate\"",
		"\"select\"",
		"\"size\"",
		"\"table\"",
		"\"where\"",
		"\"when\"",
		"ARROW",
		"APPLY_JDBC",
		"TABLE_DEFINITION",
		"COLUMN",
		"COLUMN_LIST",
		"DOTSTAR",
		"INSTANCES",
		"ID",
		"TARGET_LIST",
		"PARAM_DEF",
		"PARTIAL",
		"PIVOT_AGG",
		"PROJ",
		"SELECT_WITH_PATTERN",
		"SELECT_WITH_TABLE",
		"SELECT_WITH_TUPLE_JOIN",
		"SOURCE",
		"SOURCE_WITH_WINDOW_DECL",
		"FUNCTIONCALL_STAR",
		"TIME",
		"OPEN",
		"CLOSE",
		"EMIT",
		"TABLE_SCHEMA"
	};
	
	/**
	 * Bit set over token types, tested with _t.getType() to decide whether an expression can start
	 * at the cursor.
	 */
	private static final long[] mk_tokenSet_0() {
		long[] data = { 310717585682776496L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_0 = new BitSet(mk_tokenSet_0());
	/**
	 * Counterpart of _tokenSet_0 for body_expr, where a statement may be an expression or a define
	 * block that starts with AT.
	 */
	private static final long[] mk_tokenSet_1() {
		long[] data = { 310717585686970800L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_1 = new BitSet(mk_tokenSet_1());
	
}
