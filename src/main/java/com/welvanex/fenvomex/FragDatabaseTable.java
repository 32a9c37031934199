/*
 * Shows the rows of one database table as a grid of text views and lets the user run another query
 * typed into an edit box. onCreateView takes the table name and a column name from the arguments,
 * builds a default query ordered by that column and limited to 100 rows, runs it, and wires the Go
 * button to run whatever text is in the box. RunQuery clears the horizontal scroll view and
 * rebuilds it as one vertical column per result column: a caption followed by that column's value
 * from each row.
 */
package com.welvanex.fenvomex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class FragDatabaseTable extends Fragment
{
	/**
	 * Both names come from the fragment arguments; without arguments they stay null and are
	 * concatenated into the default query as null.
	 */
	String sTableName;
	String sPKColumn;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.frag_database_table, container, false);
		
		final EditText txtQuery = (EditText)v.findViewById(R.id.txtQuery);
		
		final HorizontalScrollView hsvMain = (HorizontalScrollView)v.findViewById(R.id.hsvMain);
		
		Bundle args = getArguments(); 
		if(args != null)
		{
			sTableName = args.getString("tableName");
			sPKColumn = args.getString("pKColumn");
		}
		
		// Example: tableName "Verses" and pKColumn "_id" give "SELECT * FROM Verses ORDER BY _id
		// LIMIT 100".
		String sQuery = "SELECT * FROM " + sTableName + " ORDER BY " + sPKColumn + " LIMIT 100";
		txtQuery.setText(sQuery);
		RunQuery(sQuery, hsvMain);
		
		Button btnGo = (Button)v.findViewById(R.id.btnGo);
		btnGo.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) 
			{
				// Errors from a typed query are shown as a long toast prefixed with "err" instead
				// of propagating out of the click handler.
				try
				{
					RunQuery(txtQuery.getText().toString(), hsvMain);
				}
				catch(Exception e)
				{
					Toast.makeText(getActivity(), "err" + e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		
		});
		
		return v;
	}
	
	private void RunQuery(String sQuery, ViewGroup parent) 
	{
		// Removing the old grid first makes each run replace the previous result rather than add
		// to it.
		parent.removeAllViews();
		
		Recordset rsData = DBAccess.getInstance(getActivity()).GetRecordset(sQuery);
		
		LinearLayout llLayout = new LinearLayout(getActivity());
		llLayout.setOrientation(LinearLayout.HORIZONTAL);
	
		// The layout is built column by column, so cells in different columns only line up while
		// every cell is one line tall, which is what the single-line settings below ensure.
		for(int i = 0; i < rsData.ColumnNames.size(); i++)
		{
			LinearLayout llColumn = new LinearLayout(getActivity());
			llColumn.setOrientation(LinearLayout.VERTICAL);
			
			llColumn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			TextView tvCaption = new TextView(getActivity());
			
			tvCaption.setText(rsData.getColumnNameAtIndex(i));
			tvCaption.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			tvCaption.setPadding(5, 5, 5, 5);
			
			llColumn.addView(tvCaption);
			
			// Reads column i from every row, keeping the row order of the query result.
			for(Record r : rsData.Rows)
			{
				TextView tvData = new TextView(getActivity());
				tvData.setText(r.getData(i));
				tvData.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				tvData.setSingleLine(true);
				tvData.setLines(1);
				// Caps each cell at 700 pixels so one long value cannot make its whole column very
				// wide.
				tvData.setMaxWidth(700);
				tvData.setPadding(5, 0, 5, 0);
			
				llColumn.addView(tvData);
			}
			
			llLayout.addView(llColumn);
		}
		
		parent.addView(llLayout);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
	}
}
