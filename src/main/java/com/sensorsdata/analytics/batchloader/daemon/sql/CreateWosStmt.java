/*
 * Parses the text of a CREATE TABLE statement with the generated lexer and parser and keeps the
 * pieces it finds: table name, ordered column definitions, primary key names, partition clause
 * text, table properties and syntax error positions. parse() runs the parser with
 * ParseErrorInfoExtractor attached, then walks the resulting tree with SqlInfoExtractor, and both
 * write into this object's lists. The tree is walked even when errors were reported, so the
 * collected pieces may be partial and parse() returns false in that case. Each parse() call
 * appends to the same lists, so an instance is meant to be parsed once and then read through its
 * getters.
 */
package com.sensorsdata.analytics.batchloader.daemon.sql;

import com.sensorsdata.analytics.batchloader.daemon.sql.parser.CreateWosTableBaseListener;
import com.sensorsdata.analytics.batchloader.daemon.sql.parser.CreateWosTableLexer;
import com.sensorsdata.analytics.batchloader.daemon.sql.parser.CreateWosTableParser;
import com.sensorsdata.analytics.common.error.MetaDataException;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CodePointCharStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.UnbufferedTokenStream;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateWosStmt {
    private static final Logger logger = LoggerFactory.getLogger(CreateWosStmt.class);

    /**
     * Mutable holder for one column definition, filled field by field as the tree walk enters the
     * column's sub-rules; fields the statement does not mention keep their empty-string or false
     * defaults.
     */
    public static class ColumnDefStruct {
        public String getCompressionName() {
            return compressionName;
        }

        public void setCompressionName(String compressionName) {
            this.compressionName = compressionName;
        }

        public String getEncodingName() {
            return encodingName;
        }

        public void setEncodingName(String encodingName) {
            this.encodingName = encodingName;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Boolean getNullable() {
            return nullable;
        }

        public void setNullable(Boolean nullable) {
            this.nullable = nullable;
        }

        public String getTypeName() {
            return typeName;
        }

        public void setTypeName(String typeName) {
            this.typeName = typeName;
        }

        private String name = "";
        private String typeName = "";
        private String encodingName = "";
        private String compressionName = "";
        private Boolean nullable = false;
    }

    private String source = "";
    private String tableName = "";
    /**
     * Columns in statement order, each paired with its own name; callers index into this by
     * position.
     */
    private List<Pair<String, ColumnDefStruct>> fields = new ArrayList<>();
    private List<String> primaryKeys = new ArrayList<>();
    private String partitionStmt = "";
    private List<Pair<String, String>> tblProperties = new ArrayList<>();
    /**
     * One (line, column) pair per reported syntax error, with line starting at 1; any entry makes
     * hasError() true and parse() return false.
     */
    private List<Pair<Integer, Integer>> syntaxErrorPositions = new ArrayList<>();

    public CreateWosStmt(String source) {
        this.source = source;
    }

    public boolean hasError() {
        return getSyntaxErrorPositions().size() > 0;
    }

    /**
     * Tree-walk listener that copies matched rule text into the given statement. A column is built
     * across several callbacks: enterColumn_def starts a fresh holder, the nested
     * name/type/nullable/encoding/compression callbacks fill it, and exitColumn_def appends it to
     * the fields list. The nested callbacks rely on enterColumn_def having already run for the
     * current column.
     */
    public static class SqlInfoExtractor extends CreateWosTableBaseListener {
        private ColumnDefStruct currentColumnDef;
        private CreateWosStmt stmt;

        public SqlInfoExtractor(CreateWosStmt stmt) {
            this.stmt = stmt;
        }

        @Override
        public void enterTable_name(CreateWosTableParser.Table_nameContext ctx) {
            stmt.setTableName(ctx.getText());
        }

        @Override
        public void enterColumn_def(CreateWosTableParser.Column_defContext ctx) {
            currentColumnDef = new ColumnDefStruct();
        }

        @Override
        public void enterColumn_name(CreateWosTableParser.Column_nameContext ctx) {
            currentColumnDef.setName(ctx.getText());
        }

        @Override
        public void enterType_name(CreateWosTableParser.Type_nameContext ctx) {
            currentColumnDef.setTypeName(ctx.getText());
        }

        @Override
        public void enterColumn_nullable(CreateWosTableParser.Column_nullableContext ctx) {
            // Nullable is true exactly when the nullable rule matched with a single child; a
            // column with no such rule keeps the default false.
            currentColumnDef.setNullable((ctx.getChildCount() == 1));
        }

        @Override
        public void enterEncoding_name(CreateWosTableParser.Encoding_nameContext ctx) {
            currentColumnDef.setEncodingName(ctx.getText());
        }

        @Override
        public void enterCompression_name(CreateWosTableParser.Compression_nameContext ctx) {
            currentColumnDef.setCompressionName(ctx.getText());
        }

        @Override
        public void exitColumn_def(CreateWosTableParser.Column_defContext ctx) {
            // Appending on exit instead of enter means the holder is added only after every nested
            // rule has filled it.
            stmt.getFields().add(new ImmutablePair<>(currentColumnDef.getName(), currentColumnDef));
        }

        @Override
        public void enterIndexed_name(CreateWosTableParser.Indexed_nameContext ctx) {
            // Each indexed name under the key rule is appended in source order; duplicates are
            // kept here and only collapse later if a caller puts them into a set.
            stmt.getPrimaryKeys().add(ctx.getText());
        }

        @Override
        public void enterPartition_clause(CreateWosTableParser.Partition_clauseContext ctx) {
            stmt.setPartitionStmt(ctx.getText());
        }

        @Override
        public void enterTblproperty_pair(CreateWosTableParser.Tblproperty_pairContext ctx) {
            // StringUtils.strip removes every leading and trailing single quote, so a key written
            // as 'kudu.table_name' is stored as kudu.table_name; quotes inside the text are kept.
            String key = StringUtils.strip(ctx.tblproperty_key().getText(), "'");
            String value = StringUtils.strip(ctx.tblproperty_value().getText(), "'");
            stmt.getTblProperties().add(new ImmutablePair<>(key, value));
        }
    }

    /**
     * Parser error listener that logs each syntax error, logs a caret marker under the offending
     * token, and records its position in the statement so parse() can report failure.
     */
    public static class ParseErrorInfoExtractor extends BaseErrorListener {
        private CreateWosStmt stmt;

        public ParseErrorInfoExtractor(CreateWosStmt stmt) {
            this.stmt = stmt;
        }

        @Override
        public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
                                int charPositionInLine, String msg, RecognitionException e) {
            logger.error("sql parsing got syntax error at line:{}, position:{}, msg:{}", line, charPositionInLine, msg);

            // The cast to Token holds because this listener is attached to the parser, whose
            // offending symbols are tokens.
            underlineError(recognizer, (Token)offendingSymbol, line, charPositionInLine);
            stmt.getSyntaxErrorPositions().add(new ImmutablePair<>(line, charPositionInLine));
        }

        protected void underlineError(Recognizer recognizer,
                                      Token offendingToken, int line,
                                      int charPositionInLine) {
            // Recovers the full source text through the token stream's lexer input, then picks the
            // error line; line is 1-based, hence line - 1, and split with -1 keeps trailing empty
            // lines so the index still lines up at the end of the text.
            UnbufferedTokenStream tokens = (UnbufferedTokenStream)recognizer.getInputStream();
            String input = tokens.getTokenSource().getInputStream().toString();
            String[] lines = input.split("\n", -1);
            String errorLine = lines[line - 1];
            logger.debug("error at : {}", errorLine);

            StringBuilder expression = new StringBuilder();
            // Builds the marker line: one space per column before the token, then one caret per
            // character from start to stop index inclusive; a token at column 4 spanning indices
            // 10 to 12 yields four spaces then "^^^". When either index is negative only the
            // spaces are built.
            for (int i = 0; i < charPositionInLine; i++) expression.append(" ");
            int start = offendingToken.getStartIndex();
            int stop = offendingToken.getStopIndex();
            if ( start>=0 && stop>=0 ) {
                int i = start;
                do {
                    expression.append("^");
                } while (++i <= stop);
            }

            logger.debug("error at : {}", expression.toString());
        }
    }

    /**
     * Order matters: the error listener must be added before parser.parse() so errors land in
     * syntaxErrorPositions, and the extractor walk runs afterwards on whatever tree was produced.
     */
    public boolean parse() throws MetaDataException {
        CodePointCharStream charStream = CharStreams.fromString(source);
        CreateWosTableLexer lexer = new CreateWosTableLexer(charStream);
        UnbufferedTokenStream tokens = new UnbufferedTokenStream(lexer);
        CreateWosTableParser parser = new CreateWosTableParser(tokens);

        ParseErrorInfoExtractor errorListener = new ParseErrorInfoExtractor(this);
        parser.addErrorListener(errorListener);

        CreateWosTableParser.ParseContext tree = parser.parse();
        CreateWosStmt.SqlInfoExtractor extractor = new CreateWosStmt.SqlInfoExtractor(this);
        ParseTreeWalker walker = ParseTreeWalker.DEFAULT;
        walker.walk(extractor, tree);

        // Success is decided only by whether the error listener recorded anything during parsing.
        return !hasError();
    }

    public String genSql() {
        return "";
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public List<Pair<String, CreateWosStmt.ColumnDefStruct>> getFields() {
        return fields;
    }

    public List<String> getPrimaryKeys() {
        return primaryKeys;
    }

    public String getPartitionStmt() {
        return partitionStmt;
    }

    public void setPartitionStmt(String partitionStmt) {
        this.partitionStmt = partitionStmt;
    }

    public List<Pair<String, String>> getTblProperties() {
        return tblProperties;
    }

    public List<Pair<Integer, Integer>> getSyntaxErrorPositions() {
        return syntaxErrorPositions;
    }
}
