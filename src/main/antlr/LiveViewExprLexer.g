// Lexer of the LiveView query language. The parser and walker beside it (gen/) read its tokens by
// number, so the tokens section below lists every token in the order of
// LiveViewExprLexerTokenTypes: ANTLR numbers them from 4 in that order. The build deletes the
// generated LiveViewExprLexerTokenTypes.java, because the committed one is the same.
header {
package com.melnodor.liveview.server.liveviewexpr.gen;
}

class LiveViewExprLexer extends Lexer;

options {
    k = 2;
    charVocabulary = '\u0000'..'\uFFFE';
    exportVocab = LiveViewExprLexer;
    testLiterals = false;
    caseSensitiveLiterals = false;
}

tokens {
    DOUBLE; UNARY; FUNCTIONCALL; CAPTURENULL; STAR; AS_STAR; NO_FIX; PREFIX; SUFFIX; QUALIFIER;
    GENERAL_INFIX; LITERAL_LIST; SCHEMA_DEFINITION; TIMES; IDENTIFIER; DOT; AS = "as"; COMMA; AT;
    DEFINE = "define"; LPAREN; RPAREN; SEMICOLON; OR = "or"; AND = "and"; NE; EQ; EQ1; EQ3;
    LANGLE; LE; RANGLE; GE; BETWEEN = "between"; PLUS; MINUS; DIV; MOD; LBRACKET; RBRACKET;
    NOT = "not"; INTEGER; LONG; STRING_LITERAL; TOKEN_TRUE = "true"; TOKEN_FALSE = "false";
    NULL = "null"; IF = "if"; THEN = "then"; ELSE = "else"; FUNCTION = "function";
    CACHEABLE = "cacheable"; LCURLY; RCURLY; DOLLARCURLY; EXTENDS; SL_COMMENT; ML_COMMENT; WS;
    THEN_ARROW; CLIKE_AND; CLIKE_OR; CLIKE_NOT; DIGIT; HEX_DIGIT; HEX_INTEGER_LITERAL;
    BIN_INTEGER_LITERAL; OCT_INTEGER_LITERAL; DEC_INTEGER_LITERAL; LITERAL_SUFFIX;
    LITERAL_CONTENTS; NEWLINE_IN_STRING; ESCAPED_CHAR; ALPHA; EXPONENT;
    ASC = "asc"; BY = "by"; DELETE = "delete"; DESC = "desc"; FOR = "for"; FROM = "from";
    GROUP = "group"; HAVING = "having"; VALUES = "values"; LIMIT = "limit"; ON = "on";
    ORDER = "order"; PIVOT = "pivot"; PREDICATE = "predicate"; SELECT = "select"; SIZE = "size";
    TABLE = "table"; WHERE = "where"; WHEN = "when"; ARROW;
}

WS : ( ' ' | '\t' | '\f' | '\r' | '\n' { newline(); } )+ { $setType(Token.SKIP); } ;

SL_COMMENT : "//" ( ~('\n' | '\r') )* { $setType(Token.SKIP); } ;

ML_COMMENT
    : "/*" ( options { greedy = false; } : '\n' { newline(); } | ~('\n') )* "*/"
      { $setType(Token.SKIP); }
    ;

// A name, a keyword (looked up in the literals table, any case) or #name / #"any text".
IDENTIFIER options { testLiterals = true; }
    : ( ALPHA | '_' ) ( ALPHA | '_' | DIGIT )*
    | '#' ( '"' ( ESCAPED_CHAR | ~('"' | '\\') )* '"' | ( ALPHA | '_' ) ( ALPHA | '_' | DIGIT )* )
    ;

// 12 is an int, 12L a long; 1.5, 1e3, .5 and 2D are doubles; 0x1F is a hexadecimal int.
INTEGER
    : ( '0' ( 'x' | 'X' ) ) => '0' ( 'x' | 'X' ) ( HEX_DIGIT )+ ( LITERAL_SUFFIX { $setType(LONG); } )?
    | ( DIGIT )+
      ( LITERAL_SUFFIX { $setType(LONG); }
      | ( 'd' | 'D' ) { $setType(DOUBLE); }
      | '.' ( DIGIT )* ( EXPONENT )? { $setType(DOUBLE); }
      | EXPONENT { $setType(DOUBLE); }
      )?
    ;

DOT : '.' ( ( DIGIT )+ ( EXPONENT )? { $setType(DOUBLE); } )? ;

STRING_LITERAL
    : '"' ( ESCAPED_CHAR | ~('"' | '\\' | '\n' | '\r') )* '"'
    | '\'' ( ESCAPED_CHAR | ~('\'' | '\\' | '\n' | '\r') )* '\''
    ;

TIMES : '*' ;
COMMA : ',' ;
AT : '@' ;
LPAREN : '(' ;
RPAREN : ')' ;
SEMICOLON : ';' ;
PLUS : '+' ;
MINUS : '-' ;
DIV : '/' ;
MOD : '%' ;
LBRACKET : '[' ;
RBRACKET : ']' ;
LCURLY : '{' ;
RCURLY : '}' ;
DOLLARCURLY : "${" ;

// = is EQ, == is EQ1 and === is EQ3.
EQ : '=' ( '=' { $setType(EQ1); } ( '=' { $setType(EQ3); } )? )? ;
LANGLE : '<' ( '=' { $setType(LE); } | '>' { $setType(NE); } )? ;
RANGLE : '>' ( '=' { $setType(GE); } )? ;
CLIKE_NOT : '!' ( '=' { $setType(NE); } | { $setType(NOT); } ) ;
CLIKE_AND : "&&" { $setType(AND); } ;
CLIKE_OR : "||" { $setType(OR); } ;

protected DIGIT : '0'..'9' ;
protected HEX_DIGIT : '0'..'9' | 'a'..'f' | 'A'..'F' ;
protected ALPHA : 'a'..'z' | 'A'..'Z' | '\u00c0'..'\ufffe' ;
protected EXPONENT : ( 'e' | 'E' ) ( '+' | '-' )? ( DIGIT )+ ;
protected LITERAL_SUFFIX : 'l' | 'L' ;
protected ESCAPED_CHAR : '\\' ~('\n' | '\r') ;
