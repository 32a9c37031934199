/*
 * Holds one row of string values, whose columns are found by name through the owning Recordset
 * using lower-cased names.
 */
package com.welvanex.fenvomex;

import java.io.Serializable;
import java.util.ArrayList;

public class Record implements Serializable {
	public Recordset recordset;
	public ArrayList<String> data;
	
	public Record(Recordset recordset) {
		this.recordset = recordset;
		data = new ArrayList<String>();
	}
	
	public int getIndexForColumn(String column) {
		return recordset.getIndexForColumn(column.toLowerCase());
	}
	
	public void addData(String data) {
		this.data.add(data);
	}
	
	public void addData(int pos, String data) {
		// Pads with nulls up to pos so that values can be filled out of order.
		while(this.data.size() <= pos) {
			this.data.add(null);
		}
		
		this.data.set(pos, data);
	}
	
	public String getData(String key) {
		int index = getIndexForColumn(key);
		
		return index == -1 ? null : data.get(index);
	}

	public String getData(int index) {
		return data.get(index);
	}
	
	public Record cloneFor(Recordset target) {
		Record r = new Record(target);
		
		// The copy shares this record's data list, so a change made through either record shows in
		// both.
		r.data = data;
		
		return r;
	}
}
