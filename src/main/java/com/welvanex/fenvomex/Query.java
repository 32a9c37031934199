/*
 * Builds a SQL statement from chained calls and runs it through DBAccess, with ? placeholders
 * bound in order. A static factory picks the statement type, INTO or FROM sets the table, and each
 * SET, WHERE, AND, OR or parenthesis call queues a QueryArgument. Every Execute method and
 * ShowQuery first rebuilds the text and parameter list from that queue and the stored GROUP BY,
 * ORDER BY and LIMIT values. For that reason, only the order of the clause calls matters, and it
 * must match the order the SQL should read.
 */
package com.welvanex.fenvomex;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;

public class Query {
	/**
	 * Clauses in call order; BuildQuery walks this list once to write the text after the table
	 * name.
	 */
	private ArrayList<QueryArgument> lQueryArguments = new ArrayList<QueryArgument>();
	/**
	 * Values bound to each ?, rebuilt by BuildQuery in the same order that the placeholders are
	 * written.
	 */
	private ArrayList<String> lsParameters = new ArrayList<String>();
	private String sColumnList, sQueryType, sOrderBy, sGroupBy, sTableNames, sSQL = "";
	private String[] asValues;
	/**
	 * An iLimit of 0, the default, means no LIMIT clause.
	 */
	private int iLimit, iArgIndex;
	
	public static Query SELECT(String sColumnList) {
		Query q = new Query();
		q.sQueryType = "SELECT";
		q.sColumnList = sColumnList;
		
		return q;
	}
	
	public static Query INSERT(String sColumnList) {
		Query q = new Query();
		q.sQueryType = "INSERT";
		q.sColumnList = sColumnList;
		
		return q;
	}
	
	public static Query UPDATE(String sTableNames) {
		Query q = new Query();
		q.sQueryType = "UPDATE";
		q.sTableNames = sTableNames;
		
		return q;
	}
	
	public static Query DELETE(String sTableNames) {
		Query q = new Query();
		q.sQueryType = "DELETE";
		q.sTableNames = sTableNames;
		
		return q;
	}
	
	public Query INTO(String sTableNames) {
		this.sTableNames = sTableNames;
		
		return this;
	}
	
	public Query FROM(String sTableNames) {
		this.sTableNames = sTableNames;
		
		return this;
	}
	
	/**
	 * AND calls made after a SET are joined as further assignments with commas.
	 */
	public Query SET(CharSequence sKey, CharSequence sValue) {
		lQueryArguments.add(new QueryArgument("SET", sKey.toString(), sValue.toString()));
		
		return this;
	}
	
	/**
	 * Required before executing an INSERT, because BuildQuery reads this array to write one
	 * placeholder per value.
	 */
	public Query VALUES(String... asValues) {
		this.asValues = asValues;
		
		return this;
	}
	
	public Query WHERE(CharSequence sKey, CharSequence sValue) {
		// A null or empty value is bound as an empty string.
		lQueryArguments.add(new QueryArgument("WHERE", sKey.toString(), TextUtils.isEmpty(sValue) ? "" : sValue.toString()));
		
		return this;
	}
	
	/**
	 * The text is appended as written, with no placeholder or bound value.
	 */
	public Query WHERE(CharSequence sArg1) {
		lQueryArguments.add(new QueryArgument("WHEREETC", "", TextUtils.isEmpty(sArg1) ? "" : sArg1.toString()));
		
		return this;
	}
	
	public Query WHERE(String sArg1, String sOperator, String sValue) {
		lQueryArguments.add(new QueryArgument("WHERE", sArg1, sValue, sOperator));
		
		return this;
	}
	
	public Query GROUPBY(String sGroupBy) {
		this.sGroupBy = sGroupBy;
		
		return this;
	}
	
	public Query ORDERBY(String sOrderBy) {
		this.sOrderBy = sOrderBy;
		
		return this;
	}
	
	public Query LIMIT(int iLimit) {
		this.iLimit = iLimit;
		
		return this;
	}
	
	/**
	 * ETC variants insert raw SQL text without a placeholder, and a null argument becomes an empty
	 * string.
	 */
	public Query AND(CharSequence sArg1) {
		lQueryArguments.add(new QueryArgument("ANDETC", "", sArg1 != null ? sArg1.toString() : ""));
		
		return this;
	}
	
	public Query AND(CharSequence sArg1, CharSequence sArg2) {
		lQueryArguments.add(new QueryArgument("AND", sArg1.toString(), sArg2 != null ? sArg2.toString() : ""));
		
		return this;
	}
	
	public Query AND(CharSequence sArg1, CharSequence sComparison, CharSequence sArg2) {
		lQueryArguments.add(new QueryArgument("AND", sArg1.toString(), sArg2 != null ? sArg2.toString() : "", sComparison.toString()));
		
		return this;
	}
	
	public Query OR(CharSequence sArg1) {
		lQueryArguments.add(new QueryArgument("ORETC", "", sArg1 != null ? sArg1.toString() : ""));
		
		return this;
	}
	
	public Query OR(CharSequence sArg1, CharSequence sArg2) {
		lQueryArguments.add(new QueryArgument("OR", sArg1.toString(), sArg2 != null ? sArg2.toString() : ""));
		
		return this;
	}
	
	public Query OR(CharSequence sArg1, CharSequence sComparison, CharSequence sArg2) {
		lQueryArguments.add(new QueryArgument("OR", sArg1.toString(), sArg2 != null ? sArg2.toString() : "", sComparison.toString()));
		
		return this;
	}
	
	public Query OR_LPAREN(String sArg1, String sArg2) {
		lQueryArguments.add(new QueryArgument("OR (", sArg1, sArg2));
		
		return this;
	}
	
	public Query OR_LPAREN(String sArg1, String sComparison, String sArg2) {
		lQueryArguments.add(new QueryArgument("OR (", sArg1, sArg2, sComparison));
		
		return this;
	}
	
	public Query OR_LPAREN(String sArg2) {
		lQueryArguments.add(new QueryArgument("ORETC (", "", sArg2));
		
		return this;
	}
	
	public Query AND_LPAREN(String sArg2) {
		lQueryArguments.add(new QueryArgument("ANDETC (", "", sArg2));
		
		return this;
	}
	
	public Query AND_LPAREN(String sArg1, String sArg2) {
		lQueryArguments.add(new QueryArgument("AND (", sArg1, sArg2));
		
		return this;
	}
	
	public Query AND_LPAREN(String sArg1, String sComparison, String sArg2) {
		lQueryArguments.add(new QueryArgument("AND (", sArg1, sArg2, sComparison));
		
		return this;
	}
	
	public Query LPAREN() {
		// Bare parentheses carry no key or value and are matched after the main branch chain in
		// BuildQuery.
		lQueryArguments.add(new QueryArgument("LPAREN", null, null));
		
		return this;
	}
	
	public Query RPAREN() {
		lQueryArguments.add(new QueryArgument("RPAREN", null, null));
		
		return this;
	}
	
	/**
	 * Each Execute method rebuilds the statement, so repeated calls or an earlier ShowQuery do not
	 * duplicate parameters.
	 */
	public String ExecuteString(Context context) {
		BuildQuery();
		DBAccess db = DBAccess.getInstance(context);
		String sReturn = db.getStringForQuery(sSQL, lsParameters.toArray(new String[lsParameters.size()]));
		
		return sReturn;
	}
	
	public int GetCount(Context context) {
		BuildQuery();
		DBAccess db = DBAccess.getInstance(context);
		int iCount = db.GetRecordCount(sSQL, lsParameters.toArray(new String[lsParameters.size()]), true);
		
		return iCount;
	}
	
	public Cursor ExecuteCursor(Context context) {
		BuildQuery();
		DBAccess db = DBAccess.getInstance(context);
		Cursor d = db.GetCursorForQuery(sSQL, lsParameters.toArray(new String[lsParameters.size()]));
		
		return d;
	}
	
	public Recordset ExecuteRecordset(Context context) {
		BuildQuery();
		DBAccess db = DBAccess.getInstance(context);
		Recordset r = db.GetRecordset(sSQL, lsParameters.toArray(new String[lsParameters.size()]));
		
		return r;
	}
	
	public void ExecuteNonQuery(Context context) {
		BuildQuery();
		DBAccess db = DBAccess.getInstance(context);
		db.executeSQL(sSQL, lsParameters.toArray(new String[lsParameters.size()]));
	}
	
	public String ShowQuery() {
		BuildQuery();
		
		return sSQL;
	}
	
	private void BuildQuery() {
		// After a SET, following AND arguments are joined as further assignments with ", ".
		Boolean bPreviousSet = false;
		
		// Reset on every build so that the parameters match only the placeholders written this
		// time.
		lsParameters = new ArrayList<String>();
		sSQL = sQueryType + " ";
		
		if(sQueryType.equals("SELECT")) {
			this.sSQL += sColumnList + " FROM " + sTableNames;
		} else if(sQueryType.equals("INSERT")) {
			this.sSQL += "INTO " + sTableNames + " (" + sColumnList + ") VALUES (";
			
			// Writes one ? per value, then swaps the trailing comma for the closing parenthesis,
			// so two values give VALUES (?,?).
			for(int i = 0; i < asValues.length; i++) {
				this.sSQL += "?,";
				lsParameters.add(asValues[i]);
			}
			
			this.sSQL = this.sSQL.substring(0, this.sSQL.length() - 1) + ")";
		} else if(sQueryType.equals("UPDATE")) {
			this.sSQL += sTableNames;
		} else if(sQueryType.equals("DELETE")) {
			this.sSQL += "FROM " + sTableNames;
		}
		
		if(lQueryArguments.size() > 0) {
			// For
			// UPDATE("MemoryVerses").SET("CurrentBucket","3").AND("ModifiedOn",t).WHERE("CurrentBucket",">","3").AND("UserName",u),
			// this loop writes SET CurrentBucket = ?, ModifiedOn  =  ? WHERE CurrentBucket > ? AND
			// UserName  =  ? with parameters 3, t, 3, u. The WHERE resets bPreviousSet, so the
			// last AND joins with AND.
			for(QueryArgument ayQueryArgument : lQueryArguments) {
				if(ayQueryArgument.argumentType.equals("WHERE")) {
					// The default comparison carries its own spaces, so two-argument forms render
					// as key  =  ?.
					this.sSQL += " WHERE " + ayQueryArgument.key + " " + ayQueryArgument.comparison + " ?";
					lsParameters.add(ayQueryArgument.value);
					bPreviousSet = false;
				} else if(ayQueryArgument.argumentType.equals("WHEREETC")) {
					this.sSQL += " WHERE " + ayQueryArgument.value + " ";
					bPreviousSet = false;
				} else if(ayQueryArgument.argumentType.equals("SET")) {
					this.sSQL += " SET " + ayQueryArgument.key + " = ?";
					lsParameters.add(ayQueryArgument.value);
					bPreviousSet = true;
				} else if(ayQueryArgument.argumentType.equals("AND")) {
					// Only the SET and WHERE branches change bPreviousSet, so a run of ANDs after
					// a SET stays comma-joined.
					this.sSQL += (bPreviousSet ? ", " : " AND ") + ayQueryArgument.key + " " + ayQueryArgument.comparison + " ?";
					lsParameters.add(ayQueryArgument.value);
				} else if(ayQueryArgument.argumentType.equals("ANDETC")) {
					this.sSQL += (bPreviousSet ? ", " : " AND ") + ayQueryArgument.value + " ";
				} else if(ayQueryArgument.argumentType.equals("ANDETC (")) {
					// The open parenthesis is closed only by a later RPAREN call.
					this.sSQL += " AND (" + ayQueryArgument.value + " ";
				} else if(ayQueryArgument.argumentType.equals("OR")) {
					this.sSQL += " OR " + ayQueryArgument.key + " " + ayQueryArgument.comparison + " ?";
					lsParameters.add(ayQueryArgument.value);
				} else if(ayQueryArgument.argumentType.equals("ORETC")) {
					this.sSQL += (bPreviousSet ? ", " : " OR ") + ayQueryArgument.value + " ";
				} else if(ayQueryArgument.argumentType.equals("ORETC (")) {
					this.sSQL += " OR (" + ayQueryArgument.value + " ";
				} else if(ayQueryArgument.argumentType.equals("OR (")) {
					this.sSQL += " OR (" + ayQueryArgument.key + " " + ayQueryArgument.comparison + " ?";
					lsParameters.add(ayQueryArgument.value);
				} else if(ayQueryArgument.argumentType.equals("AND (")) {
					this.sSQL += " AND (" + ayQueryArgument.key + " " + ayQueryArgument.comparison + " ?";
					lsParameters.add(ayQueryArgument.value);
				}
				
				// Checked separately from the chain above, because LPAREN and RPAREN match none of
				// its types.
				if(ayQueryArgument.argumentType.equals("LPAREN")) {
					this.sSQL += " (";
				}
				
				if(ayQueryArgument.argumentType.equals("RPAREN")) {
					this.sSQL += ") ";
				}
			}
		}
		
		if(sGroupBy != null) {
			this.sSQL += " GROUP BY " + sGroupBy;
		}
			
		if(sOrderBy != null) {
			this.sSQL += " ORDER BY " + sOrderBy;
		}
		
		// Zero or negative limits add nothing.
		if(iLimit > 0) {
			this.sSQL += " LIMIT " + Integer.toString(iLimit);
		}
	}
	
	/**
	 * One queued clause; the three-argument constructor sets the comparison to " = ".
	 */
	private class QueryArgument {
		public String key;
		public String value;
		public String argumentType;
		public String comparison;
		
		public QueryArgument(String argumentType, String key, String value) {
			this(argumentType, key, value, " = ");
		}
		
		public QueryArgument(String argumentType, String key, String value, String comparison) {
			this.argumentType = argumentType;
			this.key = key;
			this.value = value;
			this.comparison = comparison;
		}
	}
}
