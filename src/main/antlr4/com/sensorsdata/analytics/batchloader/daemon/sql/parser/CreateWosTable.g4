/*
 * The CREATE TABLE statement of a Kudu table as SHOW CREATE TABLE prints it, and as SqlTools builds
 * it. Read by CreateWosStmt, which walks the tree with CreateWosTableBaseListener.
 *
 * CreateWosStmt feeds the parser through an UnbufferedTokenStream, which does not filter channels:
 * whitespace and comments are skipped, not hidden. Its listener writes column_name, type_name,
 * column_nullable, encoding_name and compression_name into the current column, so these rules
 * appear only inside column_def; key and partition columns go through any_name.
 */
grammar CreateWosTable;

parse
 : ( create_table_stmt | error )* EOF
 ;

// A character no token matches is reported to the parser's error listeners.
error
 : UNEXPECTED_CHAR
   {
     notifyErrorListeners($UNEXPECTED_CHAR, "unexpected char: " + $UNEXPECTED_CHAR.text, null);
   }
 ;

create_table_stmt
 : K_CREATE K_EXTERNAL? K_TABLE ( K_IF K_NOT K_EXISTS )? ( database_name '.' )? table_name
   '(' column_def ( ',' column_def )* ( ',' table_constrint )? ')'
   partition_clause? ( K_COMMENT STRING_LITERAL )? stored_as_kudu
   ( K_TBLPROPERTIES '(' tblproperty_pair ( ',' tblproperty_pair )* ')' )?
 ;

column_def
 : column_name type_name column_constraints*
 ;

column_constraints
 : column_nullable
 | K_ENCODING encoding_name
 | K_COMPRESSION compression_name
 | K_DEFAULT ( signed_number | STRING_LITERAL | K_NULL | any_name ( '(' signed_number ')' )? )
 | K_BLOCK_SIZE signed_number
 | K_COMMENT STRING_LITERAL
 | K_PRIMARY K_KEY
 ;

// One child for NULL, two for NOT NULL.
column_nullable
 : K_NULL
 | K_NOT K_NULL
 ;

table_constrint
 : K_PRIMARY K_KEY '(' indexed_name ( ',' indexed_name )* ')'
 ;

partition_clause
 : K_PARTITION K_BY K_HASH ( '(' hash_partition_key_name ( ',' hash_partition_key_name )* ')' )?
   K_PARTITIONS signed_number
 ;

stored_as_kudu
 : K_STORED K_AS K_KUDU
 ;

tblproperty_pair
 : tblproperty_key '=' tblproperty_value
 ;

keyword
 : K_AS
 | K_BLOCK_SIZE
 | K_BY
 | K_COMMENT
 | K_COMPRESSION
 | K_CREATE
 | K_DEFAULT
 | K_ENCODING
 | K_EXISTS
 | K_EXTERNAL
 | K_HASH
 | K_IF
 | K_KEY
 | K_KUDU
 | K_NOT
 | K_NULL
 | K_PARTITION
 | K_PARTITIONS
 | K_PRIMARY
 | K_STORED
 | K_TABLE
 | K_TBLPROPERTIES
 | impala_type
 ;

impala_type
 : K_TINYINT
 | K_SMALLINT
 | K_INT
 | K_BIGINT
 | K_BOOLEAN
 | K_FLOAT
 | K_DOUBLE
 | K_REAL
 | K_DECIMAL
 | K_STRING
 | K_VARCHAR
 | K_CHAR
 | K_TIMESTAMP
 | K_DATE
 | K_BINARY
 ;

name
 : any_name
 ;

database_name
 : any_name
 ;

table_name
 : any_name
 ;

column_name
 : any_name
 ;

encoding_name
 : any_name
 ;

compression_name
 : any_name
 ;

type_name
 : impala_type ( '(' signed_number ( ',' signed_number )? ')' )?
 ;

indexed_name
 : any_name
 ;

hash_partition_key_name
 : any_name
 ;

tblproperty_key
 : STRING_LITERAL
 ;

tblproperty_value
 : STRING_LITERAL
 ;

signed_number
 : ( '+' | '-' )? NUMERIC_LITERAL
 ;

any_name
 : IDENTIFIER
 | keyword
 | '(' any_name ')'
 ;

K_AS : A S;
K_BIGINT : B I G I N T;
K_BINARY : B I N A R Y;
K_BLOCK_SIZE : B L O C K '_' S I Z E;
K_BOOLEAN : B O O L E A N;
K_BY : B Y;
K_CHAR : C H A R;
K_COMMENT : C O M M E N T;
K_COMPRESSION : C O M P R E S S I O N;
K_CREATE : C R E A T E;
K_DATE : D A T E;
K_DECIMAL : D E C I M A L;
K_DEFAULT : D E F A U L T;
K_DOUBLE : D O U B L E;
K_ENCODING : E N C O D I N G;
K_EXISTS : E X I S T S;
K_EXTERNAL : E X T E R N A L;
K_FLOAT : F L O A T;
K_HASH : H A S H;
K_IF : I F;
K_INT : I N T;
K_KEY : K E Y;
K_KUDU : K U D U;
K_NOT : N O T;
K_NULL : N U L L;
K_PARTITION : P A R T I T I O N;
K_PARTITIONS : P A R T I T I O N S;
K_PRIMARY : P R I M A R Y;
K_REAL : R E A L;
K_SMALLINT : S M A L L I N T;
K_STORED : S T O R E D;
K_STRING : S T R I N G;
K_TABLE : T A B L E;
K_TBLPROPERTIES : T B L P R O P E R T I E S;
K_TIMESTAMP : T I M E S T A M P;
K_TINYINT : T I N Y I N T;
K_VARCHAR : V A R C H A R;

// Back-quoted names keep their quotes in getText().
IDENTIFIER
 : [a-zA-Z_] [a-zA-Z_0-9]*
 | '`' ( ~'`' | '``' )* '`'
 ;

NUMERIC_LITERAL
 : DIGIT+ ( '.' DIGIT+ )?
 ;

// Property values are printed escaped, so a backslash escapes the next character.
STRING_LITERAL
 : '\'' ( ~[\\'] | '\\' . )* '\''
 ;

SINGLE_LINE_COMMENT
 : '--' ~[\r\n]* -> skip
 ;

MULTILINE_COMMENT
 : '/*' .*? '*/' -> skip
 ;

SPACES
 : [ \u000B\t\r\n\f]+ -> skip
 ;

UNEXPECTED_CHAR
 : .
 ;

fragment DIGIT : [0-9];

fragment A : [aA];
fragment B : [bB];
fragment C : [cC];
fragment D : [dD];
fragment E : [eE];
fragment F : [fF];
fragment G : [gG];
fragment H : [hH];
fragment I : [iI];
fragment K : [kK];
fragment L : [lL];
fragment M : [mM];
fragment N : [nN];
fragment O : [oO];
fragment P : [pP];
fragment R : [rR];
fragment S : [sS];
fragment T : [tT];
fragment U : [uU];
fragment V : [vV];
fragment X : [xX];
fragment Y : [yY];
fragment Z : [zZ];
