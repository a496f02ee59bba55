/*
 * Recursive-descent parser with two tokens of lookahead that turns a token stream into an ANTLR
 * AST for LiveView queries and expressions. liveviewQuery picks a delete or select form by its
 * first token. The clause rules hang a keyword node over their parts, and the expression rules
 * descend one precedence level per method from "or" down to primary_expr, building
 * left-associative operator trees. Each rule builds its subtree in a local ASTPair and hands it
 * back through the inherited returnAST field, which the caller must read before calling another
 * rule. Actions such as retyping nodes run only while inputState.guessing is zero.
 */
package com.melnodor.liveview.server.liveviewexpr.gen;

import antlr.ASTFactory;
import antlr.ASTPair;
import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.ParserSharedInputState;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenBuffer;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.collections.AST;
import antlr.collections.impl.ASTArray;
import antlr.collections.impl.BitSet;

import com.melnodor.liveview.server.liveviewexpr.LiveViewExprException;
import com.melnodor.liveview.server.liveviewexpr.LiveViewExprUtil;
import com.melnodor.sb.streamsql.SSQLUtil;
import com.melnodor.sb.util.Util;

/**
 * Keyword tokens are referenced by their numeric token types, as listed in _tokenNames.
 */
public class LiveViewExprParser extends LLkParser       implements LiveViewExprParserTokenTypes
 {

/**
 * Builds a parser over an explicit token buffer with k tokens of lookahead. The type-to-class map
 * must be built before the ASTFactory is created, because the factory takes the map when it is
 * constructed; every constructor repeats these three steps in this order.
 */
protected LiveViewExprParser(TokenBuffer tokenBuf, int k) {
  super(tokenBuf,k);
  tokenNames = _tokenNames;
  buildTokenTypeASTClassMap();
  astFactory = new ASTFactory(getTokenTypeToASTClassMap());
}

/**
 * Fixes lookahead at two tokens, which the many LA(2) tests in the rules below depend on.
 */
public LiveViewExprParser(TokenBuffer tokenBuf) {
  this(tokenBuf,2);
}

/**
 * Same setup as the buffer constructor, except that the superclass reads tokens from the lexer's
 * stream.
 */
protected LiveViewExprParser(TokenStream lexer, int k) {
  super(lexer,k);
  tokenNames = _tokenNames;
  buildTokenTypeASTClassMap();
  astFactory = new ASTFactory(getTokenTypeToASTClassMap());
}

public LiveViewExprParser(TokenStream lexer) {
  this(lexer,2);
}

/**
 * Shares an existing ParserSharedInputState, so this parser continues from the same input position
 * and guessing depth as anything else holding that state. Lookahead is again two.
 */
public LiveViewExprParser(ParserSharedInputState state) {
  super(state,2);
  tokenNames = _tokenNames;
  buildTokenTypeASTClassMap();
  astFactory = new ASTFactory(getTokenTypeToASTClassMap());
}

/**
 * The top-level rule in the LiveView expression grammar. This is what the parser
 * is invoked to parse.
 */
	public final void liveviewQuery() throws RecognitionException, TokenStreamException,LiveViewExprException {
		
		// Token 81 is the "delete" entry and 93 the "select" entry of _tokenNames; any other first
		// token fails at once with NoViableAltException. Example: "delete from t" yields
		// delete(from(t)) followed by the EOF node as its sibling, while "select a from t" yields
		// the flat chain select(a), from(t), EOF.
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST liveviewQuery_AST = null;
		
		{
		switch ( LA(1)) {
		case 81:
		{
			liveviewDeleteExpr();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case 93:
		{
			liveviewContinuousExpr();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		// The EOF token is kept as a real node after the query tree, so it is always the last
		// sibling. Any token left over after the clauses makes this match fail.
		AST tmp64_AST = null;
		tmp64_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp64_AST);
		match(Token.EOF_TYPE);
		liveviewQuery_AST = (AST)currentAST.root;
		returnAST = liveviewQuery_AST;
	}
	
	/**
	 * The delete node is made root before anything else is parsed, so from(...) and each qualifier
	 * clause become its children: "delete from t where x limit 5" yields delete(from(t), where(x),
	 * limit(5)).
	 */
	public final void liveviewDeleteExpr() throws RecognitionException, TokenStreamException,LiveViewExprException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST liveviewDeleteExpr_AST = null;
		
		AST tmp65_AST = null;
		tmp65_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp65_AST);
		match(81);
		fromTable();
		astFactory.addASTChild(currentAST, returnAST);
		delete_qualifying_exprs();
		astFactory.addASTChild(currentAST, returnAST);
		liveviewDeleteExpr_AST = (AST)currentAST.root;
		returnAST = liveviewDeleteExpr_AST;
	}
	
	/**
	 * Unlike the delete form, nothing is made root here. select(...), from(...) and each qualifier
	 * clause are chained as siblings, and the select node heads the chain handed back to
	 * liveviewQuery.
	 */
	public final void liveviewContinuousExpr() throws RecognitionException, TokenStreamException,LiveViewExprException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST liveviewContinuousExpr_AST = null;
		
		projection();
		astFactory.addASTChild(currentAST, returnAST);
		fromTable();
		astFactory.addASTChild(currentAST, returnAST);
		qualifying_exprs();
		astFactory.addASTChild(currentAST, returnAST);
		liveviewContinuousExpr_AST = (AST)currentAST.root;
		returnAST = liveviewContinuousExpr_AST;
	}
	
	/**
	 * Expects token 84 ("from") and then exactly one IDENTIFIER, giving from(name). The name is
	 * matched directly rather than through identifier(), so it keeps its raw token text without
	 * the #-stripping and unquoting that identifier() performs.
	 */
	public final void fromTable() throws RecognitionException, TokenStreamException,LiveViewExprException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST fromTable_AST = null;
		
		AST tmp66_AST = null;
		tmp66_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp66_AST);
		match(84);
		AST tmp67_AST = null;
		tmp67_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp67_AST);
		match(IDENTIFIER);
		fromTable_AST = (AST)currentAST.root;
		returnAST = fromTable_AST;
	}
	
	/**
	 * Accepts token 88 ("limit"), 90 ("order") and 96 ("where") clauses in any order and any
	 * number, including repeats such as two where clauses; each becomes a sibling in the returned
	 * chain. Any other token ends the loop without an error, which leaves liveviewQuery's EOF
	 * match to reject leftovers. With no clauses at all, returnAST is null.
	 */
	public final void delete_qualifying_exprs() throws RecognitionException, TokenStreamException,LiveViewExprException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST delete_qualifying_exprs_AST = null;
		boolean doneFlag165 = false;
		
		while ( !doneFlag165) {
			switch ( LA(1)) {
			case 88:
			{
				limit_clause();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case 90:
			{
				order_by_clause();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case 96:
			{
				where_clause();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			default:
			{
				doneFlag165 = true;
			}
			}
		}
		delete_qualifying_exprs_AST = (AST)currentAST.root;
		returnAST = delete_qualifying_exprs_AST;
	}
	
	/**
	 * Token 93 ("select") becomes the root and the whole expression list its children. Commas from
	 * expr_list stay in the tree, so "select a, b" yields select(a, COMMA, b).
	 */
	public final void projection() throws RecognitionException, TokenStreamException,LiveViewExprException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST projection_AST = null;
		
		AST tmp68_AST = null;
		tmp68_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp68_AST);
		match(93);
		expr_list();
		astFactory.addASTChild(currentAST, returnAST);
		projection_AST = (AST)currentAST.root;
		returnAST = projection_AST;
	}
	
	/**
	 * The loop takes for (83), group (85), limit (88), order (90), pivot (91), where (96) and when
	 * (97) clauses in any order and any count. After it, only token 86 ("having") or end of input
	 * may follow. A having clause may be followed by one limit clause and must then reach end of
	 * input, so "... where a having b limit 3" parses, while "... having b where a" fails at
	 * "where".
	 */
	public final void qualifying_exprs() throws RecognitionException, TokenStreamException,LiveViewExprException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST qualifying_exprs_AST = null;
		boolean doneFlag168 = false;
		
		while ( !doneFlag168) {
			switch ( LA(1)) {
			case 83:
			{
				for_clause();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case 85:
			{
				groupby_clause();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case 88:
			{
				limit_clause();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case 90:
			{
				order_by_clause();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case 91:
			{
				pivot_clause();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case 96:
			{
				where_clause();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case 97:
			{
				when_clause();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			default:
			{
				doneFlag168 = true;
			}
			}
		}
		// Any token other than "having" or end of input that stopped the loop is rejected here
		// with NoViableAltException rather than being left for the caller.
		switch ( LA(1)) {
		case 86:
		{
			having_clause();
			astFactory.addASTChild(currentAST, returnAST);
			{
			switch ( LA(1)) {
			case 88:
			{
				limit_clause();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case EOF:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			break;
		}
		case EOF:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		qualifying_exprs_AST = (AST)currentAST.root;
		returnAST = qualifying_exprs_AST;
	}
	
	/**
	 * The condition is optional. When token 96 ("where") is followed directly by another clause
	 * keyword or by end of input, the where node is returned with no children. A token that can
	 * neither start an expression nor end the clause raises NoViableAltException.
	 */
	public final void where_clause() throws RecognitionException, TokenStreamException,LiveViewExprException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST where_clause_AST = null;
		
		AST tmp69_AST = null;
		tmp69_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp69_AST);
		match(96);
		{
		switch ( LA(1)) {
		case DOUBLE:
		case TIMES:
		case IDENTIFIER:
		case AT:
		case LPAREN:
		case MINUS:
		case LBRACKET:
		case 44:
		case INTEGER:
		case LONG:
		case STRING_LITERAL:
		case 48:
		case 49:
		case 50:
		case 51:
		case 54:
		case DOLLARCURLY:
		{
			logical_or_expr();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case 83:
		case 85:
		case 86:
		case 88:
		case 90:
		case 91:
		case 96:
		case 97:
		case EOF:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		where_clause_AST = (AST)currentAST.root;
		returnAST = where_clause_AST;
	}
	
	/**
	 * Builds when(name, between(low), and(high)) from "when name between low and high". Unlike the
	 * between form in rel_op_expr, both keywords stay as nodes here: when_start roots the low
	 * bound under token 37, and when_end roots the high bound under token 28.
	 */
	public final void when_clause() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST when_clause_AST = null;
		
		AST tmp70_AST = null;
		tmp70_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp70_AST);
		match(97);
		identifier();
		astFactory.addASTChild(currentAST, returnAST);
		when_start();
		astFactory.addASTChild(currentAST, returnAST);
		when_end();
		astFactory.addASTChild(currentAST, returnAST);
		when_clause_AST = (AST)currentAST.root;
		returnAST = when_clause_AST;
	}
	
	/**
	 * Token 80 ("by") is matched but not turned into a node, so "order by a desc, b" yields
	 * order(a(desc), b), where each field carries its direction as a child.
	 */
	public final void order_by_clause() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST order_by_clause_AST = null;
		
		AST tmp71_AST = null;
		tmp71_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp71_AST);
		match(90);
		match(80);
		order_by_field_list();
		astFactory.addASTChild(currentAST, returnAST);
		order_by_clause_AST = (AST)currentAST.root;
		returnAST = order_by_clause_AST;
	}
	
	/**
	 * The count is any full expression, not just a literal: unnamed_expr parses a complete
	 * or-expression, so "limit n + 1" yields limit(PLUS(n, 1)).
	 */
	public final void limit_clause() throws RecognitionException, TokenStreamException,LiveViewExprException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST limit_clause_AST = null;
		
		AST tmp74_AST = null;
		tmp74_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp74_AST);
		match(88);
		unnamed_expr();
		astFactory.addASTChild(currentAST, returnAST);
		limit_clause_AST = (AST)currentAST.root;
		returnAST = limit_clause_AST;
	}
	
	/**
	 * "by" is dropped here too, but the list comes from expr_list, so commas and any "as" aliases
	 * stay in the tree: "group by a, b" yields group(a, COMMA, b).
	 */
	public final void groupby_clause() throws RecognitionException, TokenStreamException,LiveViewExprException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST groupby_clause_AST = null;
		
		AST tmp75_AST = null;
		tmp75_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp75_AST);
		match(85);
		match(80);
		expr_list();
		astFactory.addASTChild(currentAST, returnAST);
		groupby_clause_AST = (AST)currentAST.root;
		returnAST = groupby_clause_AST;
	}
	
	/**
	 * Parses token 83 ("for"), an INTEGER or LONG count and a unit name into for(count, unit). The
	 * count must be a plain numeric literal; any other token there raises NoViableAltException.
	 */
	public final void for_clause() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST for_clause_AST = null;
		AST time_unit_AST = null;
		
		AST tmp79_AST = null;
		tmp79_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp79_AST);
		match(83);
		{
		switch ( LA(1)) {
		case INTEGER:
		{
			AST tmp80_AST = null;
			tmp80_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp80_AST);
			match(INTEGER);
			break;
		}
		case LONG:
		{
			AST tmp81_AST = null;
			tmp81_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp81_AST);
			match(LONG);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		identifier();
		time_unit_AST = (AST)returnAST;
		astFactory.addASTChild(currentAST, returnAST);
		{
		// The unit check runs only outside predicate guessing. It passes the text of LT(0) to
		// LiveViewExprUtil.isValidTimeUnit, and when that returns false it throws a
		// RecognitionException that carries the text and LT(0)'s line and column.
		if ( inputState.guessing==0 ) {
				if (!LiveViewExprUtil.isValidTimeUnit(LT(0).getText())) {
				throw new RecognitionException("Invalid time unit \"" + LT(0).getText() + "\"",
				"",
				LT(0).getLine(),
				LT(0).getColumn());
				}
			
		}
		}
		for_clause_AST = (AST)currentAST.root;
		returnAST = for_clause_AST;
	}
	
	/**
	 * Parses "pivot list [for name] values [list]" into pivot(items..., for(name), values(...)).
	 * After the list only token 83 ("for") or 87 ("values") may follow. The for part is optional
	 * but the values part is not, so "pivot a for b" with no values fails inside pivot_in_clause.
	 */
	public final void pivot_clause() throws RecognitionException, TokenStreamException,LiveViewExprException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST pivot_clause_AST = null;
		
		AST tmp82_AST = null;
		tmp82_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp82_AST);
		match(91);
		expr_list();
		astFactory.addASTChild(currentAST, returnAST);
		{
		switch ( LA(1)) {
		case 83:
		{
			pivot_for_clause();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case 87:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		pivot_in_clause();
		astFactory.addASTChild(currentAST, returnAST);
		pivot_clause_AST = (AST)currentAST.root;
		returnAST = pivot_clause_AST;
	}
	
	/**
	 * The condition is required, unlike in where_clause, because logical_or_expr is called
	 * unconditionally after token 86.
	 */
	public final void having_clause() throws RecognitionException, TokenStreamException,LiveViewExprException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST having_clause_AST = null;
		
		AST tmp84_AST = null;
		tmp84_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp84_AST);
		match(86);
		logical_or_expr();
		astFactory.addASTChild(currentAST, returnAST);
		having_clause_AST = (AST)currentAST.root;
		returnAST = having_clause_AST;
	}
	
	/**
	 * This is the lowest-precedence rule. Each "or" (token 27) becomes the new root over
	 * everything parsed so far, which makes chains left-associative: "a or b or c" yields or(or(a,
	 * b), c). Operands come from logical_and_expr, so "a or b and c" yields or(a, and(b, c)).
	 */
	public final void logical_or_expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST logical_or_expr_AST = null;
		
		logical_and_expr();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop179:
		do {
			// The operator is consumed only when the token after it is in _tokenSet_0. Otherwise
			// the loop stops and leaves the "or" for an enclosing rule.
			if ((LA(1)==27) && (_tokenSet_0.member(LA(2)))) {
				AST tmp86_AST = null;
				tmp86_AST = astFactory.create(LT(1));
				astFactory.makeASTRoot(currentAST, tmp86_AST);
				match(27);
				logical_and_expr();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop179;
			}
			
		} while (true);
		}
		logical_or_expr_AST = (AST)currentAST.root;
		returnAST = logical_or_expr_AST;
	}
	
	/**
	 * Matches one IDENTIFIER and returns it as a single node. Outside predicate guessing, text
	 * that starts with "#" loses the "#" and has the rest passed through Util.unquote; any other
	 * text is kept unchanged.
	 */
	public final void identifier() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST identifier_AST = null;
		Token  id = null;
		AST id_AST = null;
		
		id = LT(1);
		id_AST = astFactory.create(id);
		astFactory.addASTChild(currentAST, id_AST);
		match(IDENTIFIER);
		{
		if ( inputState.guessing==0 ) {
			identifier_AST = (AST)currentAST.root;
			
				// strip the leading # and unquote the rest
				if (id_AST.getText().startsWith("#")) {
					id_AST.setText(Util.unquote(id_AST.getText().substring(1)));
				}
			
				identifier_AST = id_AST;
			
			// Re-seats the pair on the edited node and moves child to the end of its siblings, so
			// the caller receives the renamed node as this rule's result.
			currentAST.root = identifier_AST;
			currentAST.child = identifier_AST!=null &&identifier_AST.getFirstChild()!=null ?
				identifier_AST.getFirstChild() : identifier_AST;
			currentAST.advanceChildToEnd();
		}
		}
		identifier_AST = (AST)currentAST.root;
		returnAST = identifier_AST;
	}
	
	/**
	 * Builds between(low) from token 37 and an additive expression. Because the bound is only an
	 * add_expr, comparisons and logical operators cannot appear in it without parentheses, and the
	 * following "and" is left for when_end.
	 */
	public final void when_start() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST when_start_AST = null;
		
		AST tmp87_AST = null;
		tmp87_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp87_AST);
		match(37);
		add_expr();
		astFactory.addASTChild(currentAST, returnAST);
		when_start_AST = (AST)currentAST.root;
		returnAST = when_start_AST;
	}
	
	/**
	 * Builds and(high) from token 28 and an additive expression. Here the "and" is a tree node,
	 * unlike the one that rel_op_expr matches and drops.
	 */
	public final void when_end() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST when_end_AST = null;
		AST rval_AST = null;
		
		AST tmp88_AST = null;
		tmp88_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp88_AST);
		match(28);
		add_expr();
		rval_AST = (AST)returnAST;
		astFactory.addASTChild(currentAST, returnAST);
		when_end_AST = (AST)currentAST.root;
		returnAST = when_end_AST;
	}
	
	/**
	 * Left-associative PLUS and MINUS over mult_expr operands: each operator becomes the root over
	 * the tree so far, so "a - b + c" yields PLUS(MINUS(a, b), c). The operator is taken only when
	 * the next token is in _tokenSet_0; otherwise the loop ends and the sign is left to the
	 * caller.
	 */
	public final void add_expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST add_expr_AST = null;
		
		mult_expr();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop192:
		do {
			if ((LA(1)==PLUS||LA(1)==MINUS) && (_tokenSet_0.member(LA(2)))) {
				{
				switch ( LA(1)) {
				case PLUS:
				{
					AST tmp89_AST = null;
					tmp89_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp89_AST);
					match(PLUS);
					break;
				}
				case MINUS:
				{
					AST tmp90_AST = null;
					tmp90_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp90_AST);
					match(MINUS);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				mult_expr();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop192;
			}
			
		} while (true);
		}
		add_expr_AST = (AST)currentAST.root;
		returnAST = add_expr_AST;
	}
	
	/**
	 * Parses one or more expressions, each possibly aliased, separated by commas. Each COMMA is
	 * kept as a node between items, and everything stays a flat sibling chain, so "a as x, b"
	 * yields as(a, x), COMMA, b. A comma must be followed by another expression, so a trailing
	 * comma fails.
	 */
	public final void expr_list() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST expr_list_AST = null;
		
		optional_as_expr();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop199:
		do {
			if ((LA(1)==COMMA)) {
				AST tmp92_AST = null;
				tmp92_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp92_AST);
				match(COMMA);
				optional_as_expr();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop199;
			}
			
		} while (true);
		}
		expr_list_AST = (AST)currentAST.root;
		returnAST = expr_list_AST;
	}
	
	/**
	 * Parses comma-separated identifiers into a flat chain; unlike expr_list, the commas are
	 * dropped. Inside the loop a comma is taken only if an IDENTIFIER follows, so one trailing
	 * comma is accepted, after which only end of input may come.
	 */
	public final void field_list() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST field_list_AST = null;
		
		identifier();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop202:
		do {
			if ((LA(1)==COMMA) && (LA(2)==IDENTIFIER)) {
				match(COMMA);
				identifier();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop202;
			}
			
		} while (true);
		}
		{
		switch ( LA(1)) {
		case COMMA:
		{
			match(COMMA);
			break;
		}
		case EOF:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		field_list_AST = (AST)currentAST.root;
		returnAST = field_list_AST;
	}
	
	/**
	 * Produces for(name) from token 83 and one identifier, which forms the optional name part of a
	 * pivot clause.
	 */
	public final void pivot_for_clause() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST pivot_for_clause_AST = null;
		
		AST tmp94_AST = null;
		tmp94_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp94_AST);
		match(83);
		identifier();
		astFactory.addASTChild(currentAST, returnAST);
		pivot_for_clause_AST = (AST)currentAST.root;
		returnAST = pivot_for_clause_AST;
	}
	
	/**
	 * Parses token 87 ("values") and a bracketed expression list into values(LBRACKET, items...,
	 * RBRACKET). The bracket tokens are kept as sibling nodes around the list, and the commas
	 * inside it are kept as well.
	 */
	public final void pivot_in_clause() throws RecognitionException, TokenStreamException,LiveViewExprException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST pivot_in_clause_AST = null;
		
		AST tmp95_AST = null;
		tmp95_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp95_AST);
		match(87);
		AST tmp97_AST = null;
		tmp97_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp97_AST);
		match(LBRACKET);
		expr_list();
		astFactory.addASTChild(currentAST, returnAST);
		AST tmp98_AST = null;
		tmp98_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp98_AST);
		match(RBRACKET);
		pivot_in_clause_AST = (AST)currentAST.root;
		returnAST = pivot_in_clause_AST;
	}
	
	/**
	 * Accepts one literal (INTEGER, LONG, STRING_LITERAL, DOUBLE, or tokens 48, 49 and 50, listed
	 * as "true", "false" and "null"), an identifier, or a ${...} reference. No operators are
	 * parsed, so for "1 + 2" it returns after the 1 and leaves the PLUS in the input.
	 */
	public final void constant_expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST constant_expr_AST = null;
		
		switch ( LA(1)) {
		case INTEGER:
		{
			AST tmp99_AST = null;
			tmp99_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp99_AST);
			match(INTEGER);
			constant_expr_AST = (AST)currentAST.root;
			break;
		}
		case LONG:
		{
			AST tmp100_AST = null;
			tmp100_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp100_AST);
			match(LONG);
			constant_expr_AST = (AST)currentAST.root;
			break;
		}
		case STRING_LITERAL:
		{
			AST tmp101_AST = null;
			tmp101_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp101_AST);
			match(STRING_LITERAL);
			constant_expr_AST = (AST)currentAST.root;
			break;
		}
		case DOUBLE:
		{
			AST tmp102_AST = null;
			tmp102_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp102_AST);
			match(DOUBLE);
			constant_expr_AST = (AST)currentAST.root;
			break;
		}
		case 48:
		{
			AST tmp104_AST = null;
			tmp104_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp104_AST);
			match(48);
			constant_expr_AST = (AST)currentAST.root;
			break;
		}
		case 49:
		{
			AST tmp105_AST = null;
			tmp105_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp105_AST);
			match(49);
			constant_expr_AST = (AST)currentAST.root;
			break;
		}
		case 50:
		{
			AST tmp103_AST = null;
			tmp103_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp103_AST);
			match(50);
			constant_expr_AST = (AST)currentAST.root;
			break;
		}
		case IDENTIFIER:
		{
			identifier();
			astFactory.addASTChild(currentAST, returnAST);
			constant_expr_AST = (AST)currentAST.root;
			break;
		}
		case DOLLARCURLY:
		{
			unexpanded_parameter_reference();
			astFactory.addASTChild(currentAST, returnAST);
			constant_expr_AST = (AST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = constant_expr_AST;
	}
	
	/**
	 * Parses "${name}" into the DOLLARCURLY node followed by the IDENTIFIER node as siblings; the
	 * closing RCURLY is matched but dropped. The name is taken raw, so identifier()'s #-handling
	 * does not apply.
	 */
	public final void unexpanded_parameter_reference() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST unexpanded_parameter_reference_AST = null;
		
		AST tmp106_AST = null;
		tmp106_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp106_AST);
		match(DOLLARCURLY);
		AST tmp107_AST = null;
		tmp107_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp107_AST);
		match(IDENTIFIER);
		match(RCURLY);
		unexpanded_parameter_reference_AST = (AST)currentAST.root;
		returnAST = unexpanded_parameter_reference_AST;
	}
	
	/**
	 * Commas between order fields are matched but not kept, so the result is a plain chain of
	 * field nodes, each carrying its own direction child.
	 */
	public final void order_by_field_list() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST order_by_field_list_AST = null;
		
		order_by_field();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop140:
		do {
			if ((LA(1)==COMMA)) {
				match(COMMA);
				order_by_field();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop140;
			}
			
		} while (true);
		}
		order_by_field_list_AST = (AST)currentAST.root;
		returnAST = order_by_field_list_AST;
	}
	
	/**
	 * Parses a field name with an optional token 79 ("asc") or 82 ("desc"). The direction is first
	 * appended as a sibling of the name, and the action below then moves it under the name. Any
	 * token outside the listed followers, such as a stray identifier, raises NoViableAltException.
	 */
	public final void order_by_field() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST order_by_field_AST = null;
		AST id_AST = null;
		Token  a = null;
		AST a_AST = null;
		Token  d = null;
		AST d_AST = null;
		
		identifier();
		id_AST = (AST)returnAST;
		astFactory.addASTChild(currentAST, returnAST);
		{
		switch ( LA(1)) {
		case 79:
		{
			a = LT(1);
			a_AST = astFactory.create(a);
			astFactory.addASTChild(currentAST, a_AST);
			match(79);
			break;
		}
		case 82:
		{
			d = LT(1);
			d_AST = astFactory.create(d);
			astFactory.addASTChild(currentAST, d_AST);
			match(82);
			break;
		}
		case EOF:
		case COMMA:
		case 83:
		case 85:
		case 86:
		case 88:
		case 90:
		case 91:
		case 96:
		case 97:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		// With no direction the name has no next sibling, so its first child becomes null and the
		// field stands alone. The sibling link must be copied into the child slot before it is
		// cleared, or the direction node would be lost.
		if ( inputState.guessing==0 ) {
			
			// move the optional asc/desc token under the field identifier
			id_AST.setFirstChild(id_AST.getNextSibling());
			id_AST.setNextSibling(null);
			
		}
		}
		order_by_field_AST = (AST)currentAST.root;
		returnAST = order_by_field_AST;
	}
	
	/**
	 * Wraps logical_or_expr so callers get a complete expression with no "as" alias. This is the
	 * form used by limit, having, bracket indexes and if/then/else.
	 */
	public final void unnamed_expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST unnamed_expr_AST = null;
		
		logical_or_expr();
		astFactory.addASTChild(currentAST, returnAST);
		unnamed_expr_AST = (AST)currentAST.root;
		returnAST = unnamed_expr_AST;
	}
	
	/**
	 * Parses the entire input as one aliased expression and appends the EOF node, so any trailing
	 * tokens make the EOF match fail.
	 */
	public final void expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST expr_AST = null;
		
		as_expr();
		astFactory.addASTChild(currentAST, returnAST);
		AST tmp109_AST = null;
		tmp109_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp109_AST);
		match(Token.EOF_TYPE);
		expr_AST = (AST)currentAST.root;
		returnAST = expr_AST;
	}
	
	/**
	 * An expression followed by any number of "as" (token 20) aliases, each rooting the tree so
	 * far: "x as a" yields as(x, a), and "x as a as b" yields as(as(x, a), b). Alias names go
	 * through qualified_name, so dotted and starred forms are accepted.
	 */
	public final void as_expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST as_expr_AST = null;
		
		unnamed_expr();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop218:
		do {
			if ((LA(1)==20)) {
				AST tmp110_AST = null;
				tmp110_AST = astFactory.create(LT(1));
				astFactory.makeASTRoot(currentAST, tmp110_AST);
				match(20);
				qualified_name();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop218;
			}
			
		} while (true);
		}
		as_expr_AST = (AST)currentAST.root;
		returnAST = as_expr_AST;
	}
	
	/**
	 * Outside guessing, the TIMES node is retyped to STAR, so later stages can tell a wildcard
	 * from multiplication, which keeps type TIMES in mult_expr.
	 */
	public final void star() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST star_AST = null;
		
		AST tmp111_AST = null;
		tmp111_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp111_AST);
		match(TIMES);
		{
		if ( inputState.guessing==0 ) {
			star_AST = (AST)currentAST.root;
			
			star_AST.setType(LiveViewExprParserTokenTypes.STAR);
			
		}
		}
		star_AST = (AST)currentAST.root;
		returnAST = star_AST;
	}
	
	/**
	 * An IDENTIFIER retyped to PREFIX; base_name uses it for the name written before a star.
	 */
	public final void prefix() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST prefix_AST = null;
		
		AST tmp112_AST = null;
		tmp112_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp112_AST);
		match(IDENTIFIER);
		{
		if ( inputState.guessing==0 ) {
			prefix_AST = (AST)currentAST.root;
			prefix_AST.setType(LiveViewExprParserTokenTypes.PREFIX);
		}
		}
		prefix_AST = (AST)currentAST.root;
		returnAST = prefix_AST;
	}
	
	/**
	 * An IDENTIFIER retyped to SUFFIX; base_name uses it for the name written after a star.
	 */
	public final void suffix() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST suffix_AST = null;
		
		AST tmp113_AST = null;
		tmp113_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp113_AST);
		match(IDENTIFIER);
		{
		if ( inputState.guessing==0 ) {
			suffix_AST = (AST)currentAST.root;
			suffix_AST.setType(LiveViewExprParserTokenTypes.SUFFIX);
		}
		}
		suffix_AST = (AST)currentAST.root;
		returnAST = suffix_AST;
	}
	
	/**
	 * Chooses among three forms with syntactic predicates: a star with an optional suffix, a
	 * prefix then a star with an optional suffix, or a plain identifier. "p*s" yields the sibling
	 * chain PREFIX p, STAR, SUFFIX s, and "*" alone yields STAR. Each predicate marks the input,
	 * increments guessing, test-matches, then rewinds and decrements guessing, so the trial
	 * consumes nothing and runs no actions. If no predicate succeeds, NoViableAltException is
	 * thrown.
	 */
	public final void base_name() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST base_name_AST = null;
		
		boolean synPredMatched232 = false;
		if (((LA(1)==TIMES))) {
			int _m232 = mark();
			synPredMatched232 = true;
			inputState.guessing++;
			try {
				{
				match(TIMES);
				}
			}
			catch (RecognitionException pe) {
				synPredMatched232 = false;
			}
			rewind(_m232);
			inputState.guessing--;
		}
		if ( synPredMatched232 ) {
			star();
			astFactory.addASTChild(currentAST, returnAST);
			{
			// After the star, an IDENTIFIER is taken as a suffix. The listed followers end the
			// name with no suffix, and any other token is an error.
			switch ( LA(1)) {
			case IDENTIFIER:
			{
				suffix();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case EOF:
			case 20:
			case 86:
			case 88:
			case 90:
			case 85:
			case 91:
			case 87:
			case 83:
			case RPAREN:
			case 84:
			case COMMA:
			case RBRACKET:
			case 96:
			case 97:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			base_name_AST = (AST)currentAST.root;
		}
		else {
			boolean synPredMatched235 = false;
			if (((LA(1)==IDENTIFIER) && (LA(2)==TIMES))) {
				int _m235 = mark();
				synPredMatched235 = true;
				inputState.guessing++;
				try {
					{
					match(IDENTIFIER);
					match(TIMES);
					}
				}
				catch (RecognitionException pe) {
					synPredMatched235 = false;
				}
				rewind(_m235);
				inputState.guessing--;
			}
			if ( synPredMatched235 ) {
				prefix();
				astFactory.addASTChild(currentAST, returnAST);
				star();
				astFactory.addASTChild(currentAST, returnAST);
				{
				switch ( LA(1)) {
				case IDENTIFIER:
				{
					suffix();
					astFactory.addASTChild(currentAST, returnAST);
					break;
				}
				case EOF:
				case 20:
				case 86:
				case 88:
				case 90:
				case 85:
				case 91:
				case 87:
				case 83:
				case RPAREN:
				case 84:
				case COMMA:
				case RBRACKET:
				case 96:
				case 97:
				{
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				base_name_AST = (AST)currentAST.root;
			}
			else {
				boolean synPredMatched238 = false;
				if (((LA(1)==IDENTIFIER) && (_tokenSet_1.member(LA(2))))) {
					int _m238 = mark();
					synPredMatched238 = true;
					inputState.guessing++;
					try {
						{
						match(IDENTIFIER);
						}
					}
					catch (RecognitionException pe) {
						synPredMatched238 = false;
					}
					rewind(_m238);
					inputState.guessing--;
				}
				if ( synPredMatched238 ) {
					identifier();
					astFactory.addASTChild(currentAST, returnAST);
					base_name_AST = (AST)currentAST.root;
				}
				else {
					throw new NoViableAltException(LT(1), getFilename());
				}
			}
		}
		returnAST = base_name_AST;
	}
	
	public final void qualified_name() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST qualified_name_AST = null;
		
		// Two tokens decide the form: IDENTIFIER followed by DOT selects the dotted form.
		// Otherwise the second token must be in _tokenSet_2 to hand off to base_name; failing both
		// raises NoViableAltException.
		if ((LA(1)==IDENTIFIER) && (LA(2)==DOT)) {
			identifier();
			astFactory.addASTChild(currentAST, returnAST);
			match(DOT);
			qualified_name();
			astFactory.addASTChild(currentAST, returnAST);
			{
			if ( inputState.guessing==0 ) {
				qualified_name_AST = (AST)currentAST.root;
				// Each dotted level is wrapped in a QUALIFIER node and the DOT is dropped. The
				// right side recurses, so "a.b.c" yields QUALIFIER(a, QUALIFIER(b, c)); an
				// undotted name from base_name gets no wrapper.
				qualified_name_AST = (AST)astFactory.make( (new ASTArray(2)).add((AST)astFactory.create(LiveViewExprParserTokenTypes.QUALIFIER,"QUALIFIER")).add(qualified_name_AST));
				currentAST.root = qualified_name_AST;
				currentAST.child = qualified_name_AST!=null &&qualified_name_AST.getFirstChild()!=null ?
					qualified_name_AST.getFirstChild() : qualified_name_AST;
				currentAST.advanceChildToEnd();
			}
			}
			qualified_name_AST = (AST)currentAST.root;
		}
		else if ((LA(1)==TIMES||LA(1)==IDENTIFIER) && (_tokenSet_2.member(LA(2)))) {
			base_name();
			astFactory.addASTChild(currentAST, returnAST);
			qualified_name_AST = (AST)currentAST.root;
		}
		else {
			throw new NoViableAltException(LT(1), getFilename());
		}
		
		returnAST = qualified_name_AST;
	}
	
	/**
	 * Same shape as as_expr: an expression with any number of "as" aliases, each rooting the tree
	 * so far. expr_list uses this form for its items.
	 */
	public final void optional_as_expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST optional_as_expr_AST = null;
		
		unnamed_expr();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop245:
		do {
			if ((LA(1)==20)) {
				AST tmp115_AST = null;
				tmp115_AST = astFactory.create(LT(1));
				astFactory.makeASTRoot(currentAST, tmp115_AST);
				match(20);
				qualified_name();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop245;
			}
			
		} while (true);
		}
		optional_as_expr_AST = (AST)currentAST.root;
		returnAST = optional_as_expr_AST;
	}
	
	/**
	 * Parses "@", token 23 ("define"), "(", one or more aliased expressions and ")" into a flat
	 * chain. Every token, including each comma and both parentheses, is kept as a node.
	 */
	public final void def_expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST def_expr_AST = null;
		
		AST tmp116_AST = null;
		tmp116_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp116_AST);
		match(AT);
		AST tmp117_AST = null;
		tmp117_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp117_AST);
		match(23);
		AST tmp118_AST = null;
		tmp118_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp118_AST);
		match(LPAREN);
		as_expr();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop260:
		do {
			if ((LA(1)==COMMA)) {
				AST tmp119_AST = null;
				tmp119_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp119_AST);
				match(COMMA);
				as_expr();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop260;
			}
			
		} while (true);
		}
		AST tmp120_AST = null;
		tmp120_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp120_AST);
		match(RPAREN);
		def_expr_AST = (AST)currentAST.root;
		returnAST = def_expr_AST;
	}
	
	/**
	 * Parses one or more statements, each an expression or a define form, and each followed by
	 * zero or more semicolons, which are kept as nodes. The loop runs while the current token is
	 * in _tokenSet_0. _cnt265 counts the statements, and a count of zero raises
	 * NoViableAltException, so an empty body must be handled by the caller, as function_creation
	 * does.
	 */
	public final void body_expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST body_expr_AST = null;
		
		{
		int _cnt265=0;
		while (_tokenSet_0.member(LA(1))) {
			// An expression is tried first and is chosen when the second token is in _tokenSet_3.
			// Only otherwise does AT followed by token 23 select the define form; if neither
			// holds, NoViableAltException is raised.
			if ((_tokenSet_0.member(LA(1))) && (_tokenSet_3.member(LA(2)))) {
				unnamed_expr();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else if ((LA(1)==AT) && (LA(2)==23)) {
				def_expr();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				throw new NoViableAltException(LT(1), getFilename());
			}
			
			{
			_loop264:
			do {
				if ((LA(1)==SEMICOLON)) {
					AST tmp121_AST = null;
					tmp121_AST = astFactory.create(LT(1));
					astFactory.addASTChild(currentAST, tmp121_AST);
					match(SEMICOLON);
				}
				else {
					break _loop264;
				}
				
			} while (true);
			}
			_cnt265++;
		}
		if ( _cnt265>=1 ) { }
		else {throw new NoViableAltException(LT(1), getFilename());}
		}
		body_expr_AST = (AST)currentAST.root;
		returnAST = body_expr_AST;
	}
	
	/**
	 * Left-associative "and" (token 28) over general_infix_identifier operands, binding tighter
	 * than "or": "a and b and c" yields and(and(a, b), c). The operator is taken only when the
	 * next token is in _tokenSet_0.
	 */
	public final void logical_and_expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST logical_and_expr_AST = null;
		
		general_infix_identifier();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop184:
		do {
			if ((LA(1)==28) && (_tokenSet_0.member(LA(2)))) {
				AST tmp123_AST = null;
				tmp123_AST = astFactory.create(LT(1));
				astFactory.makeASTRoot(currentAST, tmp123_AST);
				match(28);
				general_infix_identifier();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop184;
			}
			
		} while (true);
		}
		logical_and_expr_AST = (AST)currentAST.root;
		returnAST = logical_and_expr_AST;
	}
	
	/**
	 * Lets a bare identifier act as a binary operator between not_equal_expr operands when three
	 * tests pass: it is an IDENTIFIER, the next token is in _tokenSet_0, and
	 * SSQLUtil.fairGameForInfix accepts its text. The identifier then roots the tree so far and,
	 * outside guessing, is retyped GENERAL_INFIX, so "a op b" yields GENERAL_INFIX op(a, b),
	 * chaining left-associatively.
	 */
	public final void general_infix_identifier() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST general_infix_identifier_AST = null;
		Token  id = null;
		AST id_AST = null;
		
		not_equal_expr();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop187:
		do {
			if ((LA(1)==IDENTIFIER) && (_tokenSet_0.member(LA(2))) && (SSQLUtil.fairGameForInfix(LT(1).getText())) ) {
				id = LT(1);
				id_AST = astFactory.create(id);
				astFactory.makeASTRoot(currentAST, id_AST);
				match(IDENTIFIER);
				{
				if ( inputState.guessing==0 ) {
					id_AST.setType(LiveViewExprParserTokenTypes.GENERAL_INFIX);
				}
				}
				not_equal_expr();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop187;
			}
			
		} while (true);
		}
		general_infix_identifier_AST = (AST)currentAST.root;
		returnAST = general_infix_identifier_AST;
	}
	
	/**
	 * Left-associative NE over equal_expr operands. Because this rule sits above equal_expr,
	 * equality binds tighter: a sequence shaped a EQ b NE c yields NE(EQ(a, b), c).
	 */
	public final void not_equal_expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST not_equal_expr_AST = null;
		
		equal_expr();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop190:
		do {
			if ((LA(1)==NE) && (_tokenSet_0.member(LA(2)))) {
				AST tmp125_AST = null;
				tmp125_AST = astFactory.create(LT(1));
				astFactory.makeASTRoot(currentAST, tmp125_AST);
				match(NE);
				equal_expr();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop190;
			}
			
		} while (true);
		}
		not_equal_expr_AST = (AST)currentAST.root;
		returnAST = not_equal_expr_AST;
	}
	
	/**
	 * Left-associative equality over rel_op_expr operands. The range test accepts EQ through EQ3,
	 * which _tokenNames lists as three consecutive types. Outside guessing, EQ1 is retyped to EQ
	 * so later stages see one type for both tokens, while EQ3 keeps its own type.
	 */
	public final void equal_expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST equal_expr_AST = null;
		Token  eq1 = null;
		AST eq1_AST = null;
		Token  eq3 = null;
		AST eq3_AST = null;
		
		rel_op_expr();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop194:
		do {
			if (((LA(1) >= EQ && LA(1) <= EQ3)) && (_tokenSet_0.member(LA(2)))) {
				{
				switch ( LA(1)) {
				case EQ:
				{
					AST tmp126_AST = null;
					tmp126_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp126_AST);
					match(EQ);
					break;
				}
				case EQ1:
				{
					eq1 = LT(1);
					eq1_AST = astFactory.create(eq1);
					astFactory.makeASTRoot(currentAST, eq1_AST);
					match(EQ1);
					{
					if ( inputState.guessing==0 ) {
						eq1_AST.setType(LiveViewExprParserTokenTypes.EQ);
					}
					}
					break;
				}
				case EQ3:
				{
					eq3 = LT(1);
					eq3_AST = astFactory.create(eq3);
					astFactory.makeASTRoot(currentAST, eq3_AST);
					match(EQ3);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				rel_op_expr();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop194;
			}
			
		} while (true);
		}
		equal_expr_AST = (AST)currentAST.root;
		returnAST = equal_expr_AST;
	}
	
	/**
	 * Handles the consecutive range LANGLE, LE, RANGLE, GE and the between form over add_expr
	 * operands, looping so that they chain left-associatively. For "x between lo and hi", token 37
	 * roots the tree and both bounds become children, while the "and" is matched and dropped,
	 * giving between(x, lo, hi). The "and" is consumed here, before logical_and_expr can see it.
	 */
	public final void rel_op_expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST rel_op_expr_AST = null;
		AST cval_AST = null;
		AST lval_AST = null;
		AST rval_AST = null;
		
		add_expr();
		cval_AST = (AST)returnAST;
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop197:
		do {
			if (((LA(1) >= LANGLE && LA(1) <= GE)) && (_tokenSet_0.member(LA(2)))) {
				{
				switch ( LA(1)) {
				case LANGLE:
				{
					AST tmp127_AST = null;
					tmp127_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp127_AST);
					match(LANGLE);
					break;
				}
				case LE:
				{
					AST tmp128_AST = null;
					tmp128_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp128_AST);
					match(LE);
					break;
				}
				case RANGLE:
				{
					AST tmp129_AST = null;
					tmp129_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp129_AST);
					match(RANGLE);
					break;
				}
				case GE:
				{
					AST tmp130_AST = null;
					tmp130_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp130_AST);
					match(GE);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				add_expr();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else if ((LA(1)==37) && (_tokenSet_0.member(LA(2)))) {
				AST tmp131_AST = null;
				tmp131_AST = astFactory.create(LT(1));
				astFactory.makeASTRoot(currentAST, tmp131_AST);
				match(37);
				add_expr();
				lval_AST = (AST)returnAST;
				astFactory.addASTChild(currentAST, returnAST);
				match(28);
				add_expr();
				rval_AST = (AST)returnAST;
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop197;
			}
			
		} while (true);
		}
		rel_op_expr_AST = (AST)currentAST.root;
		returnAST = rel_op_expr_AST;
	}
	
	/**
	 * Left-associative TIMES, DIV and MOD over unary_expr operands, binding tighter than add_expr:
	 * "a + b * c" yields PLUS(a, TIMES(b, c)). A TIMES token keeps its type here; only star()
	 * retypes it to STAR.
	 */
	public final void mult_expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST mult_expr_AST = null;
		
		unary_expr();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop205:
		do {
			if ((LA(1)==TIMES||LA(1)==DIV||LA(1)==MOD) && (_tokenSet_0.member(LA(2)))) {
				{
				switch ( LA(1)) {
				case TIMES:
				{
					AST tmp132_AST = null;
					tmp132_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp132_AST);
					match(TIMES);
					break;
				}
				case DIV:
				{
					AST tmp133_AST = null;
					tmp133_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp133_AST);
					match(DIV);
					break;
				}
				case MOD:
				{
					AST tmp134_AST = null;
					tmp134_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp134_AST);
					match(MOD);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				unary_expr();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop205;
			}
			
		} while (true);
		}
		mult_expr_AST = (AST)currentAST.root;
		returnAST = mult_expr_AST;
	}
	
	/**
	 * Either a primary expression followed by postfix parts, or a prefix operator applied
	 * recursively. Postfix parts are appended as a flat sibling chain after the primary rather
	 * than rooting it. "f(x, y)" yields f, FUNCTIONCALL, x, y, RPAREN, with the opening
	 * parenthesis retyped and the commas dropped; "a.b" yields a, DOT, b; "a[i]" yields a,
	 * LBRACKET, i, RBRACKET.
	 */
	public final void unary_expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST unary_expr_AST = null;
		Token  lp = null;
		AST lp_AST = null;
		
		switch ( LA(1)) {
		case TIMES:
		case IDENTIFIER:
		case INTEGER:
		case STRING_LITERAL:
		case 48:
		case 49:
		case LBRACKET:
		case 54:
		case LPAREN:
		case AT:
		case LONG:
		case DOUBLE:
		case 50:
		case 51:
		case DOLLARCURLY:
		{
			primary_expr();
			astFactory.addASTChild(currentAST, returnAST);
			{
			_loop210:
			do {
				// A postfix part is taken only when the token after DOT, LPAREN or LBRACKET is in
				// _tokenSet_4. Otherwise the primary ends and that token is left to the caller.
				if ((LA(1)==DOT||LA(1)==LPAREN||LA(1)==LBRACKET) && (_tokenSet_4.member(LA(2)))) {
					switch ( LA(1)) {
					case DOT:
					{
						AST tmp135_AST = null;
						tmp135_AST = astFactory.create(LT(1));
						astFactory.addASTChild(currentAST, tmp135_AST);
						match(DOT);
						variable_expr();
						astFactory.addASTChild(currentAST, returnAST);
						break;
					}
					case LPAREN:
					{
						lp = LT(1);
						lp_AST = astFactory.create(lp);
						astFactory.addASTChild(currentAST, lp_AST);
						match(LPAREN);
						{
						if ( inputState.guessing==0 ) {
							lp_AST.setType(LiveViewExprParserTokenTypes.FUNCTIONCALL);
						}
						}
						{
						switch ( LA(1)) {
						case DOUBLE:
						case TIMES:
						case IDENTIFIER:
						case AT:
						case LPAREN:
						case MINUS:
						case LBRACKET:
						case 44:
						case INTEGER:
						case LONG:
						case STRING_LITERAL:
						case 48:
						case 49:
						case 50:
						case 51:
						case 54:
						case DOLLARCURLY:
						{
							as_expr();
							astFactory.addASTChild(currentAST, returnAST);
							{
							_loop213:
							do {
								if ((LA(1)==COMMA) && (_tokenSet_0.member(LA(2)))) {
									match(COMMA);
									as_expr();
									astFactory.addASTChild(currentAST, returnAST);
								}
								else {
									break _loop213;
								}
								
							} while (true);
							}
							{
							// One trailing comma is allowed after the arguments, so "f(a,)" gives
							// the same tree as "f(a)". Any token other than a comma or RPAREN at
							// this point is an error.
							switch ( LA(1)) {
							case COMMA:
							{
								match(COMMA);
								break;
							}
							case RPAREN:
							{
								break;
							}
							default:
							{
								throw new NoViableAltException(LT(1), getFilename());
							}
							}
							}
							break;
						}
						// An empty argument list is allowed: "f()" yields f, FUNCTIONCALL, RPAREN.
						case RPAREN:
						{
							break;
						}
						default:
						{
							throw new NoViableAltException(LT(1), getFilename());
						}
						}
						}
						AST tmp140_AST = null;
						tmp140_AST = astFactory.create(LT(1));
						astFactory.addASTChild(currentAST, tmp140_AST);
						match(RPAREN);
						break;
					}
					case LBRACKET:
					{
						AST tmp141_AST = null;
						tmp141_AST = astFactory.create(LT(1));
						astFactory.addASTChild(currentAST, tmp141_AST);
						match(LBRACKET);
						unnamed_expr();
						astFactory.addASTChild(currentAST, returnAST);
						AST tmp142_AST = null;
						tmp142_AST = astFactory.create(LT(1));
						astFactory.addASTChild(currentAST, tmp142_AST);
						match(RBRACKET);
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
				}
				else {
					break _loop210;
				}
			} while (true);
			}
			unary_expr_AST = (AST)currentAST.root;
			break;
		}
		// Token 44 ("not") and MINUS apply to a recursively parsed unary_expr, and the operator
		// and operand are wrapped together in a UNARY node. So "-x" yields UNARY(MINUS, x), and
		// "not not a" nests as UNARY(not, UNARY(not, a)).
		case 44:
		case MINUS:
		{
			unary_op();
			astFactory.addASTChild(currentAST, returnAST);
			unary_expr();
			astFactory.addASTChild(currentAST, returnAST);
			{
			if ( inputState.guessing==0 ) {
				unary_expr_AST = (AST)currentAST.root;
				unary_expr_AST = (AST)astFactory.make( (new ASTArray(2)).add((AST)astFactory.create(LiveViewExprParserTokenTypes.UNARY,"UNARY")).add(unary_expr_AST));
				currentAST.root = unary_expr_AST;
				currentAST.child = unary_expr_AST!=null &&unary_expr_AST.getFirstChild()!=null ?
					unary_expr_AST.getFirstChild() : unary_expr_AST;
				currentAST.advanceChildToEnd();
			}
			}
			unary_expr_AST = (AST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = unary_expr_AST;
	}
	
	/**
	 * Dispatches on the first token to a literal leaf, a name or star, a parenthesised expression,
	 * a list literal, a ${...} reference, a form starting with AT, if/then/else, or a function
	 * definition. Parentheses are matched but not kept, so "(a + b)" yields the same PLUS(a, b) as
	 * the bare text, and the inner expression may carry an "as" alias.
	 */
	public final void primary_expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST primary_expr_AST = null;
		
		switch ( LA(1)) {
		case 50:
		{
			AST tmp143_AST = null;
			tmp143_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp143_AST);
			match(50);
			primary_expr_AST = (AST)currentAST.root;
			break;
		}
		case TIMES:
		case IDENTIFIER:
		{
			variable_expr();
			astFactory.addASTChild(currentAST, returnAST);
			primary_expr_AST = (AST)currentAST.root;
			break;
		}
		case INTEGER:
		{
			AST tmp144_AST = null;
			tmp144_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp144_AST);
			match(INTEGER);
			primary_expr_AST = (AST)currentAST.root;
			break;
		}
		case LONG:
		{
			AST tmp145_AST = null;
			tmp145_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp145_AST);
			match(LONG);
			primary_expr_AST = (AST)currentAST.root;
			break;
		}
		case DOUBLE:
		{
			AST tmp146_AST = null;
			tmp146_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp146_AST);
			match(DOUBLE);
			primary_expr_AST = (AST)currentAST.root;
			break;
		}
		case STRING_LITERAL:
		{
			AST tmp147_AST = null;
			tmp147_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp147_AST);
			match(STRING_LITERAL);
			primary_expr_AST = (AST)currentAST.root;
			break;
		}
		case 48:
		{
			AST tmp149_AST = null;
			tmp149_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp149_AST);
			match(48);
			primary_expr_AST = (AST)currentAST.root;
			break;
		}
		case 49:
		{
			AST tmp150_AST = null;
			tmp150_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp150_AST);
			match(49);
			primary_expr_AST = (AST)currentAST.root;
			break;
		}
		case LPAREN:
		{
			match(LPAREN);
			as_expr();
			astFactory.addASTChild(currentAST, returnAST);
			match(RPAREN);
			primary_expr_AST = (AST)currentAST.root;
			break;
		}
		case LBRACKET:
		{
			list_literal();
			astFactory.addASTChild(currentAST, returnAST);
			primary_expr_AST = (AST)currentAST.root;
			break;
		}
		case DOLLARCURLY:
		{
			unexpanded_parameter_reference();
			astFactory.addASTChild(currentAST, returnAST);
			primary_expr_AST = (AST)currentAST.root;
			break;
		}
		case AT:
		{
			capture_null();
			astFactory.addASTChild(currentAST, returnAST);
			primary_expr_AST = (AST)currentAST.root;
			break;
		}
		case 51:
		{
			if_then_expr();
			astFactory.addASTChild(currentAST, returnAST);
			primary_expr_AST = (AST)currentAST.root;
			break;
		}
		case 54:
		{
			function_creation();
			astFactory.addASTChild(currentAST, returnAST);
			primary_expr_AST = (AST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = primary_expr_AST;
	}
		
	/**
	 * A name or a star. The name goes through identifier(), so a leading "#" is handled there, and
	 * a star becomes a STAR node.
	 */
	public final void variable_expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST variable_expr_AST = null;
		
		switch ( LA(1)) {
		case IDENTIFIER:
		{
			identifier();
			astFactory.addASTChild(currentAST, returnAST);
			variable_expr_AST = (AST)currentAST.root;
			break;
		}
		case TIMES:
		{
			star();
			astFactory.addASTChild(currentAST, returnAST);
			variable_expr_AST = (AST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = variable_expr_AST;
	}
	
	/**
	 * Returns the MINUS or token 44 ("not") node alone; unary_expr then wraps it together with its
	 * operand.
	 */
	public final void unary_op() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST unary_op_AST = null;
		
		switch ( LA(1)) {
		case MINUS:
		{
			AST tmp152_AST = null;
			tmp152_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp152_AST);
			match(MINUS);
			unary_op_AST = (AST)currentAST.root;
			break;
		}
		case 44:
		{
			AST tmp153_AST = null;
			tmp153_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp153_AST);
			match(44);
			unary_op_AST = (AST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = unary_op_AST;
	}
	
	public final void capture_null() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST capture_null_AST = null;
		AST id_AST = null;
		
		match(AT);
		identifier();
		id_AST = (AST)returnAST;
		astFactory.addASTChild(currentAST, returnAST);
		match(LPAREN);
		match(RPAREN);
		{
		if ( inputState.guessing==0 ) {
			capture_null_AST = (AST)currentAST.root;
			capture_null_AST = (AST)astFactory.make( (new ASTArray(2)).add((AST)astFactory.create(LiveViewExprParserTokenTypes.CAPTURENULL,"CAPTURENULL")).add(capture_null_AST));
			currentAST.root = capture_null_AST;
			currentAST.child = capture_null_AST!=null &&capture_null_AST.getFirstChild()!=null ?
				capture_null_AST.getFirstChild() : capture_null_AST;
			currentAST.advanceChildToEnd();
		}
		}
		capture_null_AST = (AST)currentAST.root;
		returnAST = capture_null_AST;
	}
	
	/**
	 * The opening bracket becomes the root, retyped LITERAL_LIST outside guessing, and each item
	 * becomes its child; commas and the closing bracket are dropped. Empty lists and one trailing
	 * comma are accepted: "[]" yields an empty LITERAL_LIST, and "[1, 2,]" yields LITERAL_LIST(1,
	 * 2).
	 */
	public final void list_literal() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST list_literal_AST = null;
		Token  lb = null;
		AST lb_AST = null;
		
		lb = LT(1);
		lb_AST = astFactory.create(lb);
		astFactory.makeASTRoot(currentAST, lb_AST);
		match(LBRACKET);
		{
		if ( inputState.guessing==0 ) {
			lb_AST.setType(LiveViewExprParserTokenTypes.LITERAL_LIST);
		}
		}
		{
		switch ( LA(1)) {
		case DOUBLE:
		case TIMES:
		case IDENTIFIER:
		case AT:
		case LPAREN:
		case MINUS:
		case LBRACKET:
		case 44:
		case INTEGER:
		case LONG:
		case STRING_LITERAL:
		case 48:
		case 49:
		case 50:
		case 51:
		case 54:
		case DOLLARCURLY:
		{
			as_expr();
			astFactory.addASTChild(currentAST, returnAST);
			{
			_loop278:
			do {
				if ((LA(1)==COMMA) && (_tokenSet_0.member(LA(2)))) {
					match(COMMA);
					as_expr();
					astFactory.addASTChild(currentAST, returnAST);
				}
				else {
					break _loop278;
				}
				
			} while (true);
			}
			{
			switch ( LA(1)) {
			case COMMA:
			{
				match(COMMA);
				match(RBRACKET);
				list_literal_AST = (AST)currentAST.root;
				break;
			}
			case RBRACKET:
			{
				match(RBRACKET);
				list_literal_AST = (AST)currentAST.root;
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			break;
		}
		case RBRACKET:
		{
			match(RBRACKET);
			list_literal_AST = (AST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		returnAST = list_literal_AST;
	}
	
	/**
	 * Parses "if c then a else b" into if(c, a, b), dropping tokens 52 and 53 ("then" and "else").
	 * The else part is required, and each part is a full expression without an alias.
	 */
	public final void if_then_expr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST if_then_expr_AST = null;
		
		AST tmp161_AST = null;
		tmp161_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp161_AST);
		match(51);
		unnamed_expr();
		astFactory.addASTChild(currentAST, returnAST);
		match(52);
		unnamed_expr();
		astFactory.addASTChild(currentAST, returnAST);
		match(53);
		unnamed_expr();
		astFactory.addASTChild(currentAST, returnAST);
		if_then_expr_AST = (AST)currentAST.root;
		returnAST = if_then_expr_AST;
	}
	
	/**
	 * Parses token 54 ("function"), an optional "@" with token 55, then either a name followed by
	 * a second name or a schema, or a schema alone, then an optional token 52 with a result type,
	 * and finally a braced body that may be empty. Example: "function f(x int) then int { x + 1 }"
	 * yields function(f, SCHEMA(LPAREN, x, int, RPAREN), then, int, LCURLY, PLUS(x, 1), RCURLY).
	 */
	public final void function_creation() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST function_creation_AST = null;
		
		AST tmp164_AST = null;
		tmp164_AST = astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, tmp164_AST);
		match(54);
		{
		switch ( LA(1)) {
		case AT:
		{
			AST tmp165_AST = null;
			tmp165_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp165_AST);
			match(AT);
			AST tmp166_AST = null;
			tmp166_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp166_AST);
			match(55);
			break;
		}
		case LPAREN:
		case IDENTIFIER:
		case EXTENDS:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		// When a name comes first, the next token decides: another IDENTIFIER is taken as a second
		// name, while EXTENDS or LPAREN starts a schema. So both "function f g {}" and "function
		// f(x int) {}" parse.
		switch ( LA(1)) {
		case IDENTIFIER:
		{
			identifier();
			astFactory.addASTChild(currentAST, returnAST);
			{
			switch ( LA(1)) {
			case IDENTIFIER:
			{
				identifier();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case EXTENDS:
			case LPAREN:
			{
				schema_def();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			break;
		}
		case EXTENDS:
		case LPAREN:
		{
			schema_def();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1)) {
		case 52:
		{
			AST tmp169_AST = null;
			tmp169_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp169_AST);
			match(52);
			field_type();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case LCURLY:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		AST tmp171_AST = null;
		tmp171_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp171_AST);
		match(LCURLY);
		{
		// The tokens listed here, which can start an expression, hand off to body_expr. RCURLY
		// straight after LCURLY gives an empty body, which body_expr itself would reject.
		switch ( LA(1)) {
		case DOUBLE:
		case TIMES:
		case IDENTIFIER:
		case AT:
		case LPAREN:
		case MINUS:
		case LBRACKET:
		case 44:
		case INTEGER:
		case LONG:
		case STRING_LITERAL:
		case 48:
		case 49:
		case 50:
		case 51:
		case 54:
		case DOLLARCURLY:
		{
			body_expr();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case RCURLY:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		AST tmp173_AST = null;
		tmp173_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp173_AST);
		match(RCURLY);
		function_creation_AST = (AST)currentAST.root;
		returnAST = function_creation_AST;
	}
	
	/**
	 * Parses an optional EXTENDS list of schemas, then a parenthesised and possibly empty
	 * comma-separated list of field declarations, and wraps the result in a SCHEMA_DEFINITION node
	 * whose text is "SCHEMA". EXTENDS and both parentheses stay as nodes, while commas are
	 * dropped: "extends s (a int)" yields SCHEMA(EXTENDS, s, LPAREN, a, int, RPAREN).
	 */
	public final void schema_def() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST schema_def_AST = null;
		
		switch ( LA(1)) {
		case EXTENDS:
		{
			AST tmp175_AST = null;
			tmp175_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp175_AST);
			match(EXTENDS);
			schema();
			astFactory.addASTChild(currentAST, returnAST);
			{
			_loop300:
			do {
				if ((LA(1)==COMMA)) {
					match(COMMA);
					schema();
					astFactory.addASTChild(currentAST, returnAST);
				}
				else {
					break _loop300;
				}
				
			} while (true);
			}
			break;
		}
		case LPAREN:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		AST tmp177_AST = null;
		tmp177_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp177_AST);
		match(LPAREN);
		{
		switch ( LA(1)) {
		case IDENTIFIER:
		{
			field_declaration();
			astFactory.addASTChild(currentAST, returnAST);
			{
			_loop305:
			do {
				if ((LA(1)==COMMA)) {
					match(COMMA);
					field_declaration();
					astFactory.addASTChild(currentAST, returnAST);
				}
				else {
					break _loop305;
				}
				
			} while (true);
			}
			break;
		}
		case RPAREN:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		AST tmp179_AST = null;
		tmp179_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp179_AST);
		match(RPAREN);
		{
		if ( inputState.guessing==0 ) {
			schema_def_AST = (AST)currentAST.root;
			schema_def_AST = (AST)astFactory.make( (new ASTArray(2)).add((AST)astFactory.create(LiveViewExprParserTokenTypes.SCHEMA_DEFINITION,"SCHEMA")).add(schema_def_AST));
			currentAST.root = schema_def_AST;
			currentAST.child = schema_def_AST!=null &&schema_def_AST.getFirstChild()!=null ?
				schema_def_AST.getFirstChild() : schema_def_AST;
			currentAST.advanceChildToEnd();
		}
		}
		schema_def_AST = (AST)currentAST.root;
		returnAST = schema_def_AST;
	}
	
	/**
	 * A type is one of three forms: a name with an optional parenthesised nested type or INTEGER,
	 * then optionally token 52 and another type; "@" and a name; or an inline schema, again
	 * optionally followed by token 52 and a type. Recursion lets chains such as "a then b then c"
	 * nest to any depth, and every token is kept as a sibling node: "string(20)" yields string,
	 * LPAREN, 20, RPAREN.
	 */
	private final void field_type() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST field_type_AST = null;
		AST type_AST = null;
		
		switch ( LA(1)) {
		case IDENTIFIER:
		{
			identifier();
			type_AST = (AST)returnAST;
			astFactory.addASTChild(currentAST, returnAST);
			{
			// Only RPAREN, LCURLY, COMMA or token 52 may follow a bare type name; these are the
			// places where a type can end inside a schema or a function header.
			switch ( LA(1)) {
			case LPAREN:
			{
				AST tmp180_AST = null;
				tmp180_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp180_AST);
				match(LPAREN);
				{
				switch ( LA(1)) {
				case AT:
				case EXTENDS:
				case LPAREN:
				case IDENTIFIER:
				{
					field_type();
					astFactory.addASTChild(currentAST, returnAST);
					break;
				}
				case INTEGER:
				{
					AST tmp181_AST = null;
					tmp181_AST = astFactory.create(LT(1));
					astFactory.addASTChild(currentAST, tmp181_AST);
					match(INTEGER);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				AST tmp182_AST = null;
				tmp182_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp182_AST);
				match(RPAREN);
				break;
			}
			case RPAREN:
			case LCURLY:
			case COMMA:
			case 52:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			{
			switch ( LA(1)) {
			case 52:
			{
				AST tmp183_AST = null;
				tmp183_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp183_AST);
				match(52);
				field_type();
				astFactory.addASTChild(currentAST, returnAST);
				field_type_AST = (AST)currentAST.root;
				break;
			}
			case LCURLY:
			case RPAREN:
			case COMMA:
			{
				field_type_AST = (AST)currentAST.root;
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			break;
		}
		case AT:
		{
			AST tmp184_AST = null;
			tmp184_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp184_AST);
			match(AT);
			identifier();
			astFactory.addASTChild(currentAST, returnAST);
			field_type_AST = (AST)currentAST.root;
			break;
		}
		case EXTENDS:
		case LPAREN:
		{
			schema_def();
			astFactory.addASTChild(currentAST, returnAST);
			{
			switch ( LA(1)) {
			case RPAREN:
			case LCURLY:
			case COMMA:
			{
				field_type_AST = (AST)currentAST.root;
				break;
			}
			case 52:
			{
				AST tmp188_AST = null;
				tmp188_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp188_AST);
				match(52);
				field_type();
				astFactory.addASTChild(currentAST, returnAST);
				field_type_AST = (AST)currentAST.root;
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = field_type_AST;
	}
	
	/**
	 * A schema is either named by an identifier or written inline through schema_def; schema_def's
	 * EXTENDS list uses this rule for each entry.
	 */
	public final void schema() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST schema_AST = null;
		
		switch ( LA(1)) {
		case IDENTIFIER:
		{
			identifier();
			astFactory.addASTChild(currentAST, returnAST);
			schema_AST = (AST)currentAST.root;
			break;
		}
		case EXTENDS:
		case LPAREN:
		{
			schema_def();
			astFactory.addASTChild(currentAST, returnAST);
			schema_AST = (AST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = schema_AST;
	}
	
	/**
	 * A field name followed by its type, returned as siblings with no wrapper, so each declaration
	 * adds a name node and then its type nodes to the schema's chain.
	 */
	public final void field_declaration() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST field_declaration_AST = null;
		AST name_AST = null;
		
		identifier();
		name_AST = (AST)returnAST;
		astFactory.addASTChild(currentAST, returnAST);
		field_type();
		astFactory.addASTChild(currentAST, returnAST);
		field_declaration_AST = (AST)currentAST.root;
		returnAST = field_declaration_AST;
	}
	
	
	/**
	 * Display names indexed by token type, installed as tokenNames by every constructor and used
	 * by the parser library when it names tokens in errors. Quoted entries are keywords; for
	 * example, index 81 is "delete" and 93 is "select", the numbers tested in liveviewQuery.
	 * Entries must stay in token-type order, or messages would name the wrong token.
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
 * Leaves the type-to-class map null, so the ASTFactory built in each constructor has no per-type
 * node classes and creates every node with its default class.
 */
protected void buildTokenTypeASTClassMap() {
	tokenTypeToASTClassMap=null;
};
	
	/**
	 * Each _tokenSet is a BitSet over token types built from longs, with bit n standing for type
	 * n: the first long covers types 0 to 63 and the next covers 64 to 127. The rules test LA(1)
	 * or LA(2) against these sets with member() to decide whether an operator, postfix part or
	 * statement continues.
	 */
	private static final long[] mk_tokenSet_0() {
		long[] data = { 310735729926209552L, 0L};
		return data;
	}
	/**
	 * Static and shared by every parser instance, so each set is built once when the class loads
	 * and must not be modified.
	 */
	public static final BitSet _tokenSet_0 = new BitSet(mk_tokenSet_0());
	private static final long[] mk_tokenSet_1() {
		long[] data = { 8796129722370L, 13119258624L, 0L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_1 = new BitSet(mk_tokenSet_1());
	private static final long[] mk_tokenSet_2() {
		long[] data = { 8796130115586L, 13119258624L, 0L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_2 = new BitSet(mk_tokenSet_2());
	private static final long[] mk_tokenSet_3() {
		long[] data = { 1031324314622623760L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_3 = new BitSet(mk_tokenSet_3());
	private static final long[] mk_tokenSet_4() {
		long[] data = { 310735729959763984L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_4 = new BitSet(mk_tokenSet_4());
	
	}
