package com.sensorsdata.analytics.batchloader.daemon.sql.parser;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link CreateWosTableParser}.
 */
public interface CreateWosTableListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link CreateWosTableParser#parse}.
	 * @param ctx the parse tree
	 */
	void enterParse(CreateWosTableParser.ParseContext ctx);
	/**
	 * Exit a parse tree produced by {@link CreateWosTableParser#parse}.
	 * @param ctx the parse tree
	 */
	void exitParse(CreateWosTableParser.ParseContext ctx);
	/**
	 * Enter a parse tree produced by {@link CreateWosTableParser#error}.
	 * @param ctx the parse tree
	 */
	void enterError(CreateWosTableParser.ErrorContext ctx);
	/**
	 * Exit a parse tree produced by {@link CreateWosTableParser#error}.
	 * @param ctx the parse tree
	 */
	void exitError(CreateWosTableParser.ErrorContext ctx);
	/**
	 * Enter a parse tree produced by {@link CreateWosTableParser#create_table_stmt}.
	 * @param ctx the parse tree
	 */
	void enterCreate_table_stmt(CreateWosTableParser.Create_table_stmtContext ctx);
	/**
	 * Exit a parse tree produced by {@link CreateWosTableParser#create_table_stmt}.
	 * @param ctx the parse tree
	 */
	void exitCreate_table_stmt(CreateWosTableParser.Create_table_stmtContext ctx);
	/**
	 * Enter a parse tree produced by {@link CreateWosTableParser#column_def}.
	 * @param ctx the parse tree
	 */
	void enterColumn_def(CreateWosTableParser.Column_defContext ctx);
	/**
	 * Exit a parse tree produced by {@link CreateWosTableParser#column_def}.
	 * @param ctx the parse tree
	 */
	void exitColumn_def(CreateWosTableParser.Column_defContext ctx);
	/**
	 * Enter a parse tree produced by {@link CreateWosTableParser#column_constraints}.
	 * @param ctx the parse tree
	 */
	void enterColumn_constraints(CreateWosTableParser.Column_constraintsContext ctx);
	/**
	 * Exit a parse tree produced by {@link CreateWosTableParser#column_constraints}.
	 * @param ctx the parse tree
	 */
	void exitColumn_constraints(CreateWosTableParser.Column_constraintsContext ctx);
	/**
	 * Enter a parse tree produced by {@link CreateWosTableParser#column_nullable}.
	 * @param ctx the parse tree
	 */
	void enterColumn_nullable(CreateWosTableParser.Column_nullableContext ctx);
	/**
	 * Exit a parse tree produced by {@link CreateWosTableParser#column_nullable}.
	 * @param ctx the parse tree
	 */
	void exitColumn_nullable(CreateWosTableParser.Column_nullableContext ctx);
	/**
	 * Enter a parse tree produced by {@link CreateWosTableParser#table_constrint}.
	 * @param ctx the parse tree
	 */
	void enterTable_constrint(CreateWosTableParser.Table_constrintContext ctx);
	/**
	 * Exit a parse tree produced by {@link CreateWosTableParser#table_constrint}.
	 * @param ctx the parse tree
	 */
	void exitTable_constrint(CreateWosTableParser.Table_constrintContext ctx);
	/**
	 * Enter a parse tree produced by {@link CreateWosTableParser#partition_clause}.
	 * @param ctx the parse tree
	 */
	void enterPartition_clause(CreateWosTableParser.Partition_clauseContext ctx);
	/**
	 * Exit a parse tree produced by {@link CreateWosTableParser#partition_clause}.
	 * @param ctx the parse tree
	 */
	void exitPartition_clause(CreateWosTableParser.Partition_clauseContext ctx);
	/**
	 * Enter a parse tree produced by {@link CreateWosTableParser#stored_as_kudu}.
	 * @param ctx the parse tree
	 */
	void enterStored_as_kudu(CreateWosTableParser.Stored_as_kuduContext ctx);
	/**
	 * Exit a parse tree produced by {@link CreateWosTableParser#stored_as_kudu}.
	 * @param ctx the parse tree
	 */
	void exitStored_as_kudu(CreateWosTableParser.Stored_as_kuduContext ctx);
	/**
	 * Enter a parse tree produced by {@link CreateWosTableParser#tblproperty_pair}.
	 * @param ctx the parse tree
	 */
	void enterTblproperty_pair(CreateWosTableParser.Tblproperty_pairContext ctx);
	/**
	 * Exit a parse tree produced by {@link CreateWosTableParser#tblproperty_pair}.
	 * @param ctx the parse tree
	 */
	void exitTblproperty_pair(CreateWosTableParser.Tblproperty_pairContext ctx);
	/**
	 * Enter a parse tree produced by {@link CreateWosTableParser#keyword}.
	 * @param ctx the parse tree
	 */
	void enterKeyword(CreateWosTableParser.KeywordContext ctx);
	/**
	 * Exit a parse tree produced by {@link CreateWosTableParser#keyword}.
	 * @param ctx the parse tree
	 */
	void exitKeyword(CreateWosTableParser.KeywordContext ctx);
	/**
	 * Enter a parse tree produced by {@link CreateWosTableParser#impala_type}.
	 * @param ctx the parse tree
	 */
	void enterImpala_type(CreateWosTableParser.Impala_typeContext ctx);
	/**
	 * Exit a parse tree produced by {@link CreateWosTableParser#impala_type}.
	 * @param ctx the parse tree
	 */
	void exitImpala_type(CreateWosTableParser.Impala_typeContext ctx);
	/**
	 * Enter a parse tree produced by {@link CreateWosTableParser#name}.
	 * @param ctx the parse tree
	 */
	void enterName(CreateWosTableParser.NameContext ctx);
	/**
	 * Exit a parse tree produced by {@link CreateWosTableParser#name}.
	 * @param ctx the parse tree
	 */
	void exitName(CreateWosTableParser.NameContext ctx);
	/**
	 * Enter a parse tree produced by {@link CreateWosTableParser#database_name}.
	 * @param ctx the parse tree
	 */
	void enterDatabase_name(CreateWosTableParser.Database_nameContext ctx);
	/**
	 * Exit a parse tree produced by {@link CreateWosTableParser#database_name}.
	 * @param ctx the parse tree
	 */
	void exitDatabase_name(CreateWosTableParser.Database_nameContext ctx);
	/**
	 * Enter a parse tree produced by {@link CreateWosTableParser#table_name}.
	 * @param ctx the parse tree
	 */
	void enterTable_name(CreateWosTableParser.Table_nameContext ctx);
	/**
	 * Exit a parse tree produced by {@link CreateWosTableParser#table_name}.
	 * @param ctx the parse tree
	 */
	void exitTable_name(CreateWosTableParser.Table_nameContext ctx);
	/**
	 * Enter a parse tree produced by {@link CreateWosTableParser#column_name}.
	 * @param ctx the parse tree
	 */
	void enterColumn_name(CreateWosTableParser.Column_nameContext ctx);
	/**
	 * Exit a parse tree produced by {@link CreateWosTableParser#column_name}.
	 * @param ctx the parse tree
	 */
	void exitColumn_name(CreateWosTableParser.Column_nameContext ctx);
	/**
	 * Enter a parse tree produced by {@link CreateWosTableParser#encoding_name}.
	 * @param ctx the parse tree
	 */
	void enterEncoding_name(CreateWosTableParser.Encoding_nameContext ctx);
	/**
	 * Exit a parse tree produced by {@link CreateWosTableParser#encoding_name}.
	 * @param ctx the parse tree
	 */
	void exitEncoding_name(CreateWosTableParser.Encoding_nameContext ctx);
	/**
	 * Enter a parse tree produced by {@link CreateWosTableParser#compression_name}.
	 * @param ctx the parse tree
	 */
	void enterCompression_name(CreateWosTableParser.Compression_nameContext ctx);
	/**
	 * Exit a parse tree produced by {@link CreateWosTableParser#compression_name}.
	 * @param ctx the parse tree
	 */
	void exitCompression_name(CreateWosTableParser.Compression_nameContext ctx);
	/**
	 * Enter a parse tree produced by {@link CreateWosTableParser#type_name}.
	 * @param ctx the parse tree
	 */
	void enterType_name(CreateWosTableParser.Type_nameContext ctx);
	/**
	 * Exit a parse tree produced by {@link CreateWosTableParser#type_name}.
	 * @param ctx the parse tree
	 */
	void exitType_name(CreateWosTableParser.Type_nameContext ctx);
	/**
	 * Enter a parse tree produced by {@link CreateWosTableParser#indexed_name}.
	 * @param ctx the parse tree
	 */
	void enterIndexed_name(CreateWosTableParser.Indexed_nameContext ctx);
	/**
	 * Exit a parse tree produced by {@link CreateWosTableParser#indexed_name}.
	 * @param ctx the parse tree
	 */
	void exitIndexed_name(CreateWosTableParser.Indexed_nameContext ctx);
	/**
	 * Enter a parse tree produced by {@link CreateWosTableParser#hash_partition_key_name}.
	 * @param ctx the parse tree
	 */
	void enterHash_partition_key_name(CreateWosTableParser.Hash_partition_key_nameContext ctx);
	/**
	 * Exit a parse tree produced by {@link CreateWosTableParser#hash_partition_key_name}.
	 * @param ctx the parse tree
	 */
	void exitHash_partition_key_name(CreateWosTableParser.Hash_partition_key_nameContext ctx);
	/**
	 * Enter a parse tree produced by {@link CreateWosTableParser#tblproperty_key}.
	 * @param ctx the parse tree
	 */
	void enterTblproperty_key(CreateWosTableParser.Tblproperty_keyContext ctx);
	/**
	 * Exit a parse tree produced by {@link CreateWosTableParser#tblproperty_key}.
	 * @param ctx the parse tree
	 */
	void exitTblproperty_key(CreateWosTableParser.Tblproperty_keyContext ctx);
	/**
	 * Enter a parse tree produced by {@link CreateWosTableParser#tblproperty_value}.
	 * @param ctx the parse tree
	 */
	void enterTblproperty_value(CreateWosTableParser.Tblproperty_valueContext ctx);
	/**
	 * Exit a parse tree produced by {@link CreateWosTableParser#tblproperty_value}.
	 * @param ctx the parse tree
	 */
	void exitTblproperty_value(CreateWosTableParser.Tblproperty_valueContext ctx);
	/**
	 * Enter a parse tree produced by {@link CreateWosTableParser#signed_number}.
	 * @param ctx the parse tree
	 */
	void enterSigned_number(CreateWosTableParser.Signed_numberContext ctx);
	/**
	 * Exit a parse tree produced by {@link CreateWosTableParser#signed_number}.
	 * @param ctx the parse tree
	 */
	void exitSigned_number(CreateWosTableParser.Signed_numberContext ctx);
	/**
	 * Enter a parse tree produced by {@link CreateWosTableParser#any_name}.
	 * @param ctx the parse tree
	 */
	void enterAny_name(CreateWosTableParser.Any_nameContext ctx);
	/**
	 * Exit a parse tree produced by {@link CreateWosTableParser#any_name}.
	 * @param ctx the parse tree
	 */
	void exitAny_name(CreateWosTableParser.Any_nameContext ctx);
}
